/*
 * Plugs an image viewer into a host through SeisPlugin: it loads and saves a Setting as XML, opens
 * a settings dialog and a viewer window, and forwards requested times to the viewer. The Setting
 * object is shared by reference with both controllers, so OK in the settings dialog changes it in
 * place and the next save writes those values. LoadSetting or SaveSetting must run first, because
 * both window methods refuse to open while setting_name is empty. Run standalone, start drives the
 * same sequence against a test settings file and a fixed sample time.
 */
package imgviewer;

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

public class ImgViewer extends Application implements SeisPlugin {

    ImgViewController view_controller;
    ImgSettingController set_controller;
    Setting setting = new Setting();
    String setting_name;
    String setting_path;
    /**
     * A non-null set_stage means the settings dialog is open. view_stage tracks the viewer window
     * and is also used to record its position.
     */
    Stage set_stage = null;
    Stage view_stage = null;

    public ImgViewer() {
        setting_name = "";
        setting_path = "";
    }

    @Override
    public void start(Stage stage) throws Exception {

        setting = new Setting();

        // If the file cannot be read, the defaults are written so the next run finds a file.
        if (LoadSetting(stage, "setting/test", "imgviewテスト") == false) {
            SaveSetting(stage, "setting/test", "imgviewテスト");
        }

        if (ShowSetting(stage) == 1) {
            SaveSetting(stage, "setting/test", "imgviewテスト");
        }

        ShowView(stage);
        view_controller.SetViewTime(LocalDateTime.of(2014, 2, 1, 0, 35, 0));
        
        // Saved again after the viewer is shown, so the viewer's window position is stored too.
        SaveSetting(stage, "setting/test", "imgviewテスト");
    }

    // Plugin Functions ********************************************************************************************
    @Override
    public String GetName() {
        return "Image View";
    }

    @Override
    public String GetVersion() {
        return "1.1.0";
    }

    @Override
    public boolean isActivePresents() {
        return false;
    }

    @Override
    public void SetActive() {
    }

    @Override
    public boolean LoadSetting(Stage owner, String path, String name) {
        setting_path = path;
        setting_name = name;

        // Settings live at path/name_ImgView.xml. The current Setting is replaced only when
        // reading succeeds; on failure the previous object stays.
        String fname = path + File.separator + name + "_ImgView.xml";
        Setting s = (Setting) ScUtils.ReadXML(fname);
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

        // Window geometry is stored only while the viewer is showing in its normal state, so
        // minimized or maximized sizes never overwrite the saved position.
        if (view_stage != null
                && view_stage.isIconified() == false
                && view_stage.isShowing() == true
                && view_stage.isMaximized() == false) {
            Rectangle pos = new Rectangle(view_stage.getX(), view_stage.getY(), view_stage.getWidth(), view_stage.getHeight());
            setting.setWinPos(pos);
        }

        String fname = path + File.separator + name + "_ImgView.xml";
        if (ScUtils.WriteXML(fname, setting) == false) {
            FxUtils.ErrorDialog(owner.getOwner(), setting_name, "設定保存に失敗しました。");
            return false;
        }
        return true;
    }

    /**
     * Returns -1 when no settings are loaded or the dialog fails, and 2 when the dialog is already
     * open, in which case it is only focused. It returns 1 after OK and 0 after Cancel.
     * showAndWait blocks until the dialog hides, and finally clears set_stage whether the dialog
     * ends normally or by an exception, so it can be opened again.
     */
    @Override
    public int ShowSetting(Stage owner) {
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
            FXMLLoader loader = new FXMLLoader(getClass().getResource("ImgSetting.fxml"));
            Parent root = loader.load();
            set_controller = loader.getController();

            Scene scene = new Scene(root);
            set_stage = new Stage(StageStyle.UTILITY);
            set_stage.setScene(scene);
            set_stage.initModality(Modality.NONE);
            set_stage.setTitle(setting_name + " : ImageView Setting");
            set_controller.setSetting(setting);

            set_stage.showAndWait();

            if (set_controller.Result == true) {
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
        if (set_stage != null) {
            set_stage.close();
        }
    }

    @Override
    public int ShowView(Stage owner) {
        if (setting_name.isEmpty()) {
            FxUtils.ErrorDialog(owner.getOwner(), GetName(), "設定情報がありません。");
            return -1;
        }

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("ImgView.fxml"));
            Parent root = loader.load();
            view_controller = loader.getController();

            Scene scene = new Scene(root);
            view_stage = new Stage(StageStyle.DECORATED);
            view_stage.setScene(scene);
            view_stage.initModality(Modality.NONE);
            view_stage.setTitle(setting_name + " : Image View");
            // The viewer controller applies the setting only here, so settings changed later take
            // effect on the next ShowView.
            view_controller.setSetting(setting);

            // A null WinPos leaves window placement and size to JavaFX.
            Rectangle pos = setting.getWinPos();
            if (pos != null) {
                view_stage.setX(pos.getX());
                view_stage.setY(pos.getY());
                view_stage.setWidth(pos.getWidth());
                view_stage.setHeight(pos.getHeight());
            }
            view_stage.show();

        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        return 0;
    }

    @Override
    public boolean isView() {
        if (view_stage != null && view_stage.isShowing() == true) {
            System.out.println("img viewing");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void CloseView() {
        if (view_stage != null) {
            view_stage.close();
            view_stage = null;
        }
    }

    @Override
    public void SetMarkerCallbacks(MarkerCallbacks listener) {
    }

    @Override
    public void SetTimeLengthCallbacks(TimeLengthCallbacks listener) {
    }

    @Override
    public void SetTimeLength(LocalDateTime last, long milli){
    }

    @Override
    public int SetViewTime(LocalDateTime date) {
        // 画面表示中にSetViewTime()イベント発行された場合のみ表示範囲を移動。
        if (view_stage != null) {
            view_controller.SetViewTime(date);
        }
        return 0;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        launch(args);
    }

}
