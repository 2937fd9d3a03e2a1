/*
 * Hosts a plot viewer as a plugin: the host loads or saves a Setting through an XML file named
 * from a path and a name, opens a settings dialog and a plot window from FXML, and pushes marker
 * times or time spans into that window. The one Setting object is handed to both controllers, so
 * edits made in the dialog reach the view and the next save. Its active flag decides direction:
 * when set, marker and time-length callbacks handed in are passed to each new view; when clear,
 * SetViewTime and SetTimeLength forward values into an open view. Run as an application, start
 * drives the same calls against a fixed test setting.
 */
package norvatix;

import PrileRio.FxUtils;
import PrileRio.ScUtils;
import PrileRio.SeisPlugin;

import java.io.File;
import java.time.LocalDateTime;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class NorvaTix extends Application implements SeisPlugin {

    /**
     * Set by ShowView and cleared together with view_stage; SetViewTime and SetTimeLength test
     * only view_stage before using this controller.
     */
    NorvaTixViewController view_controller;
    NorvaTixSettingController set_controller;
    Setting setting;
    /**
     * Empty until LoadSetting or SaveSetting runs; ShowSetting and ShowView refuse to open while
     * it is empty.
     */
    String setting_name;
    String setting_path;
    /**
     * Non-null only while the settings dialog is open; ShowSetting uses it to detect a second
     * request and resets it in its finally block.
     */
    Stage set_stage;
    Stage view_stage;
    /**
     * Stored only when the setting is in active mode at registration time, then attached to each
     * view created afterwards.
     */
    private SeisPlugin.MarkerCallbacks eventCallback = null;
    private SeisPlugin.TimeLengthCallbacks tmeventCallback = null;

    public NorvaTix() {
        //新規設置を設定(コンストラクター)
        setting = new Setting();
        set_stage = null;
        view_stage = null;
        setting_name = "";
        setting_path = "";
    }

    @Override
    public void start(Stage root) throws Exception {
        //デバッグ
        setting = new Setting();
        setting.setActiveMode(true);
        // When no file can be read, the defaults are written so the file exists for the next run.
        if (!LoadSetting(root, "setting/test", "winplotテスト")) {
            SaveSetting(root, "setting/test", "winplotテスト");
        }
        // ShowSetting blocks in showAndWait until the dialog closes, so Result is final when it is
        // read below.
        ShowSetting(root);
        if (set_controller.Result) {
            SaveSetting(root, "setting/test", "winplotテスト");
        }
        // show does not wait, so the save that follows runs with the view open and records its
        // window position.
        ShowView(root);
        SaveSetting(root, "setting/test", "winplotテスト");
    }

    @Override
    public String GetName() {
        return "WIN Plot";
    }

    @Override
    public String GetVersion() {
        return "1.1.0";
    }

    @Override
    public boolean isActivePresents() {
        return true;
    }

    @Override
    public void SetActive() {
        setting.setActiveMode(true);
    }

    @Override
    public boolean LoadSetting(Stage owner, String path, String name) {
        setting_path = path;
        setting_name = name;
        // For path "setting/test" and name "winplotテスト" this gives setting/test, the platform
        // separator, then winplotテスト_NorvaTix.xml; SaveSetting builds the same name.
        String fname = path + File.separator + name + "_NorvaTix.xml";
        Setting s = (Setting) ScUtils.ReadXML(fname);
        // On a failed read the previous Setting stays in place, although the path and name have
        // already been replaced.
        if (s == null) {
            FxUtils.ErrorDialog(owner.getOwner(), setting_name, "設定読み込みに失敗しました。");
            return false;
        }
        setting = s;
        return true;
    }

    @Override
    public boolean SaveSetting(Stage owner, String path, String name) {
        setting_path = path;
        setting_name = name;

        // The rectangle is captured only for a visible view that is neither minimized nor
        // maximized, so that geometry is not stored for the next ShowView.
        if (view_stage != null && !view_stage.isIconified() && view_stage.isShowing() && !view_stage.isMaximized()) {
            Rectangle pos = new Rectangle(view_stage.getX(), view_stage.getY(), view_stage.getWidth(), view_stage.getHeight());
            setting.setWinPos(pos);
        }

        String fname = path + File.separator + name + "_NorvaTix.xml";
        if (!ScUtils.WriteXML(fname, setting)) {
            FxUtils.ErrorDialog(owner.getOwner(), setting_name, "設定保存に失敗しました。");
            return false;
        }
        return true;
    }

    @Override
    public int ShowSetting(Stage owner) {
        // Returns -1 without a name or on a load error, 2 when the dialog is already open and only
        // gets focus, 1 when the controller reports Result, otherwise 0.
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
            FXMLLoader loader = new FXMLLoader(getClass().getResource("NorvaTixSetting.fxml"));
            loader.load();
            set_controller = loader.getController();
            Scene scene = new Scene(loader.getRoot());
            set_stage = new Stage(StageStyle.UTILITY);
            set_stage.setScene(scene);
            set_stage.initModality(Modality.NONE);
            set_stage.setTitle(setting_name + " : Win Plot Setting");
            set_controller.setSetting(setting);
            // Blocks until the dialog closes; the controller works on the shared Setting passed
            // just above.
            set_stage.showAndWait();
            if (set_controller.Result) {
                result = 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            // Runs on every exit path, errors included, so a later call can open the dialog again.
            set_stage = null;
        }

        return result;
    }

    @Override
    public void CloseSetting() {
        // Closing the dialog releases showAndWait in ShowSetting, which then clears set_stage.
        if (set_stage != null) {
            set_stage.close();
        }
    }

    /*
        ウィンドウを表示する時に実行される処理を実装する
     */
    @Override
    public int ShowView(Stage owner) {
        if (setting_name.isEmpty()) {
            FxUtils.ErrorDialog(owner.getOwner(), GetName(), "設定情報がありません。");
            return -1;
        }
        try {
            //新しいウィンドウを開くための処理
            FXMLLoader loader = new FXMLLoader(getClass().getResource("NorvaTixView.fxml"));
            loader.load();
            view_controller = loader.getController();
            Scene scene = new Scene(loader.getRoot());
            view_stage = new Stage(StageStyle.DECORATED);
            view_stage.setScene(scene);
            view_stage.initModality(Modality.NONE);
            if (setting.getActiveMode()) {
                view_stage.setTitle(setting_name + " : WIN Plot View (Active)");
            } else {
                view_stage.setTitle(setting_name + " : WIN Plot View");
            }

            // Only callbacks kept while active mode was on reach the view.
            if (eventCallback != null) {
                view_controller.SetMarkerCallbacks(eventCallback);
            }
            if (tmeventCallback != null) {
                view_controller.SetTimeLengthCallbacks(tmeventCallback);
            }

            view_controller.setSetting(setting);
            view_stage.setMinWidth(640);
            view_stage.setMinHeight(320);
            // A rectangle saved by SaveSetting restores place and size; with none, the stage keeps
            // its default placement within the 640 by 320 minimum.
            Rectangle pos = setting.getWinPos();
            if (pos != null) {
                view_stage.setX(pos.getX());
                view_stage.setY(pos.getY());
                view_stage.setWidth(pos.getWidth());
                view_stage.setHeight(pos.getHeight());
            }
            // Closing through the window frame drops both references so isView, SetViewTime and
            // SetTimeLength see no view; memory figures before and after the gc request go to
            // standard output.
            view_stage.setOnCloseRequest((WindowEvent event) -> {
                System.out.println(ScUtils.GetGCMemStr());
                view_controller.Clear();
                view_controller = null;
                view_stage = null;
                System.out.println(ScUtils.GetGCMemStr());
                System.gc();
                System.out.println(ScUtils.GetGCMemStr());
            });

            view_stage.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        return 0;
    }

    @Override
    public boolean isView() {
        if (view_stage != null) {
            if (view_stage.isShowing() == true) {
                System.out.println("plot viewing");
                return true;
            }
        }
        return false;
    }

    @Override
    public void CloseView() {

        // Stage.close does not fire the close-request handler, so the clean-up done there is
        // repeated here, controller first.
        if (view_controller != null) {
            view_controller.Clear();
            view_controller = null;
        }
        if (view_stage != null) {
            view_stage.close();
            view_stage = null;
        }
    }

    @Override
    public int SetViewTime(LocalDateTime date) {
        // Values are pushed in only when the plugin is passive and a view exists; otherwise the
        // call is ignored, and 0 is returned either way.
        if (setting.getActiveMode() == false && view_stage != null) {
            view_controller.SetMarker(date);
        }
        return 0;
    }

    /*
        SetMarkerCallbacksはSeisPluginインターフェースで定義されているので、中身が必要
     */
    @Override
    public void SetMarkerCallbacks(MarkerCallbacks listener) {
        //システムのactiveモードがONの時のみ適用するような設定だからこのif文
        if (setting.getActiveMode()) {
            //コールバックとして返すイベント設定を自身の変数にコピー
            //このときイベント自身はMarkerCallback型
            eventCallback = listener;
        }
    }

    @Override
    public void SetTimeLengthCallbacks(TimeLengthCallbacks listener) {

        // A listener given while active mode is off is dropped, and a later SetActive does not
        // bring it back.
        if (setting.getActiveMode()) {
            tmeventCallback = listener;
        }

    }

    @Override
    public void SetTimeLength(LocalDateTime last, long milli) {
        // Same passive-and-open rule as SetViewTime; otherwise ignored.
        if (setting.getActiveMode() == false && view_stage != null) {
            view_controller.SetTimeLength(last, milli);
        }
    }

    /**
     * Starts JavaFX, which creates an instance and calls start on the application thread.
     */
    public static void main(String[] args) {
        launch(args);
    }

}
