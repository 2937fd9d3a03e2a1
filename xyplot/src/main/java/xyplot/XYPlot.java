/*
 * Provides the X-Y plot as a plugin through SeisPlugin, and as a JavaFX application whose start
 * runs a test sequence. A Setting object is loaded from and saved to an XML file named from the
 * given path and name. ShowSetting opens a blocking settings window over that object, and ShowView
 * opens a non-blocking viewer over it. setting_name must be set by LoadSetting or SaveSetting
 * before either window opens, and the viewer's window bounds are written back into the setting
 * when it is saved.
 */
package xyplot;

import PrileRio.FxUtils;
import PrileRio.ScUtils;
import PrileRio.SeisPlugin;

import java.io.File;
import java.time.LocalDateTime;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class XYPlot extends Application implements SeisPlugin {

    XYPlotViewerController view_controller;
    XYPlotSettingController set_controller;

    Setting setting = new Setting();

    public XYPlot() {
        setting_name = "";
        setting_path = "";
    }

    @Override
    public void start(Stage stage) throws Exception {
        // Test sequence: load the settings file or create it, show the settings window and save if
        // it was accepted, open the viewer at the current time, then save again to record the
        // viewer's window position.
        setting = new Setting();        //for test

        if (!LoadSetting(stage, "setting/test", "xyplotテスト")) { //for test
            SaveSetting(stage, "setting/test", "xyplotテスト");
        }

        ShowSetting(stage);
        if (set_controller.Result) {
            SaveSetting(stage, "setting/test", "xyplotテスト");
        }

        ShowView(stage);
        view_controller.SetViewTime(LocalDateTime.now());

        SaveSetting(stage, "setting/test", "xyplotテスト");
    }

    @Override
    public String GetName() {
        return "X-Y Plot";
    }

    @Override
    public String GetVersion() {
        return "1.1.0";
    }

    Stage set_stage = null;
    Stage view_stage = null;
    String setting_name;
    String setting_path;

    /**
     * XMLファイル保存場所<br> path, nameは、保存場所・ファイル名を設定する。読み込み書き出し時に使用。
     */
    @Override
    public boolean LoadSetting(Stage owner, String path, String name) {
        setting_path = path;
        setting_name = name;
        // For path "setting/test" and name "a" on a system using '/', this is
        // setting/test/a_XYPlot.xml.
        String fname = path + File.separator + name + "_XYPlot.xml";

        Setting loadedSetting = (Setting) ScUtils.ReadXML(fname);
        // On a failed read the previous setting object is kept, but path and name have already
        // been updated.
        if (loadedSetting == null) {
            FxUtils.ErrorDialog(owner.getOwner(), setting_name, "設定読み込みに失敗しました。");
            return false;
        }

        setting = loadedSetting;
        return true;
    }

    @Override
    public boolean SaveSetting(Stage owner, String path, String name) {
        setting_path = path;
        setting_name = name;

        // Fills in a default color bar before writing if the bar has no first entry.
        if( setting.getVCBar().getFirstVColor() == null ) {
            setting.getVCBar().SetDefault();
        }

        // Bounds are recorded only from a visible viewer that is neither minimized nor maximized,
        // so the restored size is its normal window size.
        if ((view_stage != null)
                && !view_stage.isIconified()
                && view_stage.isShowing()
                && !view_stage.isMaximized()) {
            Rectangle pos = new Rectangle(
                    view_stage.getX(),
                    view_stage.getY(),
                    view_stage.getWidth(),
                    view_stage.getHeight());
            setting.setWinPos(pos);
        }

        String fname = path + File.separator + name + "_XYPlot.xml";
        if (!ScUtils.WriteXML(fname, setting)) {
            FxUtils.ErrorDialog(owner.getOwner(), setting_name, "設定保存に失敗しました。");
            return false;
        }
        return true;
    }

    @Override
    public int ShowSetting(Stage owner) {
        // Returns -1 when there is no setting name or on failure, 2 if the window is already open
        // (it only gets focus), 1 when closed with OK, and 0 otherwise. It blocks in showAndWait
        // even though the window is not modal, and set_stage is cleared in finally so the next
        // call can open a new window.
        int result = 0;
        if (setting_name.isEmpty()) {
            FxUtils.ErrorDialog(owner.getOwner(), GetName(), "設定情報がありません。");
            return -1;
        }

        if (set_stage != null) {
            set_stage.requestFocus();
            return 2;
        }

        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("XYPlotSetting.fxml"));
            loader.load();

            set_controller = loader.getController();

            Scene scene = new Scene(loader.getRoot());
            set_stage = new Stage(StageStyle.UTILITY);
            set_stage.setScene(scene);
            set_stage.initModality(Modality.NONE);
            set_stage.setTitle(setting_name + " : X-Y Plot Setting");

            set_controller.setSetting(setting);

            set_stage.showAndWait();
            if (set_controller.Result) {
                result = 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            set_stage = null;
        }

        return result;
    }

    @Override
    public void CloseSetting() {
        // Closing the window also ends the showAndWait in ShowSetting.
        if (set_stage != null) {
            set_stage.close();
        }
    }

    @Override
    public int ShowView(Stage owner) {

        // Unlike ShowSetting, this does not check for an open viewer; each call makes a new stage,
        // and view_stage points to the latest one.
        if (setting_name.isEmpty()) {
            FxUtils.ErrorDialog(owner.getOwner(), GetName(), "設定情報がありません。");
            return -1;
        }

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("XYPlotViewer.fxml"));
            loader.load();

            view_controller = loader.getController();

            Scene scene = new Scene(loader.getRoot());
            view_stage = new Stage(StageStyle.DECORATED);
            view_stage.setScene(scene);
            view_stage.initModality(Modality.NONE);
            view_stage.setTitle(setting_name + " : X-Y Plot View");

            view_controller.setSetting(setting);

            // Restores the bounds recorded by SaveSetting, if any.
            Rectangle pos = setting.getWinPos();
            if (pos != null) {
                view_stage.setX(pos.getX());
                view_stage.setY(pos.getY());
                view_stage.setWidth(pos.getWidth());
                view_stage.setHeight(pos.getHeight());
            }

            // show does not block, so this returns 0 while the viewer stays open.
            view_stage.show();

        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        return 0;
    }

    @Override
    public boolean isView() {
        if( view_stage!=null && view_stage.isShowing() ) {
            System.out.println("xyplot viewing");
            return true;
        }
        return false;
    }

    @Override
    public void CloseView() {
        // Clearing the field makes isView and SetViewTime treat the viewer as gone.
        if (view_stage != null) {
            view_stage.close();
            view_stage = null;
        }
    }

    /**
     * 再描画をする。開始時刻をセットし、計算・描画開始
     */
    @Override
    public int SetViewTime(LocalDateTime date) {
        // Without an open viewer the time is ignored; 0 is returned either way.
        if (view_stage != null) {
            view_controller.SetViewTime(date);
        }
        return 0;
    }

    @Override
    public boolean isActivePresents() {
        // Active state is not supported: this always reports false, and the callback and
        // time-length methods below do nothing.
        return false;
    }

    @Override
    public void SetActive() {
    }

    @Override
    public void SetMarkerCallbacks(MarkerCallbacks listener) {
    }

    @Override
    public void SetTimeLengthCallbacks(TimeLengthCallbacks listener) {
    }

    @Override
    public void SetTimeLength(LocalDateTime last, long milli) {
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Starts the JavaFX runtime, which calls start with the primary stage.
        launch(args);
    }

}
