/*
 * Runs the epicenter plugin as a JavaFX application and as a SeisPlugin, keeping one Setting
 * object that is read from and written to an XML file named after a path and setting name.
 * LoadSetting and SaveSetting record that path and name, and ShowSetting and ShowView refuse to
 * open until a name has been recorded. The setting dialog blocks until closed, while the viewer
 * window stays open and receives view times through SetViewTime. SaveSetting also copies the
 * viewer window's bounds into the setting, so ShowView can restore them next time.
 */
package epicenter;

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

/**
 * Epicenter Plugin class
 * 
 */
public class EpiCenter extends Application implements SeisPlugin {

    /**
     * Taken from the FXML loader each time a window is created, so these controllers belong to the
     * most recently opened viewer and setting dialog.
     */
    EpiCenterViewerController view_controller;
    EpiCenterSettingController set_controller;
    Setting setting = new Setting();
    /**
     * Empty until LoadSetting or SaveSetting runs; ShowSetting and ShowView treat an empty name as
     * "no setting loaded" and return -1.
     */
    String setting_name, setting_path;
    /**
     * Non-null only while the setting dialog is open; ShowSetting uses it to detect a second open
     * request, and its finally block clears it.
     */
    Stage set_stage = null;
    Stage view_stage = null;
    
    public EpiCenter() {
        setting_name = "";
        setting_path = "";
    }

    @Override
    public void start(Stage stage) throws Exception {
        // Reset to defaults first, so a failed load leaves a fresh Setting that the following save
        // writes out as the initial file.
        setting = new Setting();
        if (!LoadSetting(stage, "setting/test", "epicenterテスト")) {
            SaveSetting(stage, "setting/test", "epicenterテスト");
        }
        // ShowSetting blocks in showAndWait until the dialog closes, so the Result read next is
        // the user's final choice.
        ShowSetting(stage);
        if (set_controller.Result) {
            SaveSetting(stage, "setting/test", "epicenterテスト");
        }
        
        // The viewer opens only after the dialog has closed, so it is built from any settings
        // accepted there.
        ShowView(stage);
        view_controller.SetViewTime(LocalDateTime.of(2011, 1, 1, 0, 0));
        // Saving again while the viewer is showing stores its current window bounds in the setting
        // file.
        SaveSetting(stage, "setting/test", "epicenterテスト");
    }

    @Override
    public String GetName() {
        return "Epicenter";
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

    /**
     * Load setting xml file
     * 
     * @param owner Parent window
     * @param path Setting path
     * @param name Setting name
     * @return true:OK, false:Failed
     */
    @Override
    public boolean LoadSetting(Stage owner, String path, String name) {
        // Path and name are recorded before the read, so a failed load still leaves setting_name
        // set and later dialogs can open and save under it.
        setting_path = path;
        setting_name = name;
        
        String fname = path + File.separator + name + "_Epicenter.xml";
        // A null result covers any failed read; the current setting is then left unchanged.
        Setting s = (Setting)ScUtils.ReadXML(fname);
        if (s == null) {
            FxUtils.ErrorDialog(owner.getOwner(), setting_name, "設定読み込みに失敗しました。");
            return false;
        }
        setting = s;
        return true;
    }

    /**
     * Save setting xml file
     * 
     * @param owner Parent window
     * @param path Setting path
     * @param name Setting name
     * @return true:OK, false:Failed
     */
    @Override
    public boolean SaveSetting(Stage owner, String path, String name) {
        setting_path = path;
        setting_name = name;
        // update setting info
        if (view_stage != null && !view_stage.isIconified() && view_stage.isShowing() && !view_stage.isMaximized()) {
            Rectangle pos = new Rectangle(view_stage.getX(), view_stage.getY(), view_stage.getWidth(), view_stage.getHeight());
            setting.setWinPos(pos);
        }
        // set filename and write to xml file
        String fname = path + File.separator + name + "_Epicenter.xml";
        if (!ScUtils.WriteXML(fname, setting)) {
            FxUtils.ErrorDialog(owner.getOwner(), setting_name, "設定保存に失敗しました。");
            return false;
        }
        return true;
    }

    /**
     * Show setting dialog
     * 
     * @param owner Parent window
     * @return 0:Cancel, 1:OK, 2:Already open, -1:Error
     */
    @Override
    public int ShowSetting(Stage owner) {
        // Stays 0 (cancel) unless the controller reports Result as true after the dialog closes.
        int result = 0;
        
        if (setting_name.isEmpty()) {
            FxUtils.ErrorDialog(owner.getOwner(), GetName(), "設定情報がありません。");
            return -1;
        }        
        if (set_stage != null) {
            // Already open
            set_stage.requestFocus();
            return 2;
        }        
        try {
            // Create setting dialog
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("EpiCenterSetting.fxml"));
            Parent root = loader.load();  // *** This code must be called before getController() ***
            set_controller = loader.getController();
            Scene scene = new Scene(root);
            set_stage = new Stage(StageStyle.UTILITY);
            set_stage.setScene(scene);
            set_stage.initModality(Modality.NONE);
            set_stage.setTitle(setting_name + " : Epicenter Setting");
            // Show setting dialog
            set_controller.setSetting(setting);
            // Blocks until the user closes the dialog or CloseSetting closes it; either way the
            // code below then runs.
            set_stage.showAndWait();
            if (set_controller.Result) {
                result = 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            // Clearing here, on success or exception, lets the next ShowSetting call build a new
            // dialog instead of returning 2.
            set_stage = null;
        }
        return result;
    }

    /**
     * Close setting dialog
     */
    @Override
    public void CloseSetting() {
        // Closing ends the showAndWait in ShowSetting, whose finally block then clears set_stage.
        if (set_stage != null) {
            set_stage.close();
        }
    }

    /**
     * Show epicenter frame
     * 
     * @param owner Parent window
     * @return 0:OK, -1:Error
     */
    @Override
    public int ShowView(Stage owner) {
        if (setting_name.isEmpty()) {
            FxUtils.ErrorDialog(owner.getOwner(), GetName(), "設定情報がありません。");
            return -1;
        }
        // Any existing viewer is closed first, so at most one view window is open.
        CloseView();
        try {
            // Load epicenter frame
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("EpiCenterViewer.fxml"));
            Parent root = loader.load();  // *** This code must be called before getController() ***
            view_controller = loader.getController();
            Scene scene = new Scene(root);
            view_stage = new Stage(StageStyle.DECORATED);
            view_stage.setScene(scene);
            view_stage.initModality(Modality.NONE);
            view_stage.setTitle(setting_name + " : Epicenter View");
            // Set screen position
            view_controller.setSetting(setting);
            // Null when no bounds were ever saved; the stage then keeps the size and position
            // JavaFX gives it.
            Rectangle pos = setting.getWinPos();
            if (pos != null) {
                view_stage.setX(pos.getX());
                view_stage.setY(pos.getY());
                view_stage.setWidth(pos.getWidth());
                view_stage.setHeight(pos.getHeight());
            }
            // Show epicenter frame
            view_stage.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Return if epicenter frame is showing
     * @return true:active, false:inactive
     */
    @Override
    public boolean isView() {
        if (view_stage != null && view_stage.isShowing()){
            System.out.println("epi viewing");
            return true;
        }
        return false;
    }
    
    /**
     * Close epicenter frame
     */
    @Override
    public void CloseView(){
        // Nulling the stage makes isView and SetViewTime treat the viewer as closed.
        if (view_stage != null) {
            view_stage.close();
            view_stage = null;
        }
    }

    /**
     * Set point in time for epicenter
     * 
     * @param date point
     * @return 0:OK
     */
    @Override
    public int SetViewTime(LocalDateTime date) {
        // Ignored while no viewer exists, yet 0 is still returned.
        if(view_stage != null) {
            view_controller.SetViewTime(date);
        }
        return 0;
    }

    @Override
    public void SetMarkerCallbacks(SeisPlugin.MarkerCallbacks listener) {
    }

    @Override
    public void SetTimeLength(LocalDateTime last, long milli) {
    }

    @Override
    public void SetTimeLengthCallbacks(SeisPlugin.TimeLengthCallbacks listener) {
    }

    /**
     * Test sequence
     * 
     * @param args 
     */
    public static void main(String[] args) {
        // JavaFX then calls start on its application thread, which runs the load, dialog, view and
        // save sequence.
        launch(args);
    }
}
