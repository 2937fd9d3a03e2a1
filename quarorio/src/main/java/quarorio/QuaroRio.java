/*
 * Adapts an image viewer to the SeisPlugin interface. It keeps one Setting object, reads and
 * writes it as an XML file named from a path and a name, and opens a settings window and a viewer
 * window from FXML. LoadSetting or SaveSetting must run first, because they record setting_name,
 * and both Show methods refuse to open while it is empty. In active mode the plugin hands
 * callbacks to the viewer controller; otherwise incoming view times and time lengths are forwarded
 * to an open viewer. start runs this same sequence as a standalone application.
 */
package quarorio;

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

/**
 * 波形ビューア用 プラグイン
 * 
 * @version 1.1.0
 */
public class QuaroRio extends Application implements SeisPlugin  {

    /**
     * Non-null only while a viewer is open; the close handler and CloseView set it back to null.
     */
    QuaroRioViewerController view_controller;
    QuaroRioSettingController set_controller;
    Setting setting;

    String setting_name;
    String setting_path;

    /**
     * A non-null set_stage means the settings window is open, which ShowSetting uses to avoid
     * opening a second one.
     */
    Stage set_stage;
    Stage view_stage;

    public QuaroRio() {
        setting = new Setting();
        set_stage  = null;
        view_stage = null;
        setting_name = "";
        setting_path = "";
    }

    @Override
    public void start(Stage stage) throws Exception {
        setting = new Setting();
        // This flag applies to the fresh default Setting; if LoadSetting succeeds below, it
        // replaces the object, so the loaded file's ActiveMode wins.
        setting.setActiveMode(true);

        String path = "setting/test";
        String name = "tyimageテスト";  
        
        if ( !LoadSetting(stage,path,name) ){  // 設定読み込み、できなければ既定値を保存
            SaveSetting(stage,path,name);
        }

        ShowSetting(stage);
        if ( set_controller.Result ) {    // 設定成功
            SaveSetting(stage,path,name);  // save setting
        }

        ShowView(stage);       // show view
        // ShowView returns as soon as the window is shown, so view_stage is showing here and
        // SaveSetting also records its current bounds.
        SaveSetting(stage,path,name);  // save setting on close
    }

    public static void main(String[] args) {
        launch(args);
    }

    // プラグイン設定 ////////////////////////////////////////////////////////////////////////
    @Override
    public String GetName() {
        return "T-Y-Image View";
    }

    @Override
    public String GetVersion() {
        return "1.1.0";
    }
    
    /**
     * 
     * @return  false, true
     */
    @Override
    public boolean isActivePresents() {
        return true;
    }
    
    /**
     * アクティブモードを設定
     */
    @Override
    public void SetActive(){
        setting.setActiveMode(true);
    }

    // プラグイン主処理 //////////////////////////////////////////////////////////////////////
    @Override
    public boolean LoadSetting(Stage owner, String path, String name ) {

        setting_path = path;
        setting_name = name;
        
        // For example, path "setting/test" and name "abc" give setting/test/abc_QuaroRio.xml where
        // the separator is a slash.
        String fname = path + File.separator + name + "_QuaroRio.xml";
        // A null result from the reader is taken as a failed load, and the current setting is kept
        // unchanged.
        Setting s = (Setting) ScUtils.ReadXML(fname);
        if (s == null) {
            // The dialog is owned by the owner stage's own owner window, not by the stage passed
            // in.
            FxUtils.ErrorDialog(owner.getOwner(), setting_name, "設定読み込みに失敗しました。");
            return false;
        }
        setting = s;

        return true;
    }

    @Override
    public boolean SaveSetting(Stage owner,String path,String name) {
                     
        setting_path = path;
        setting_name = name;

        // check windows position
        if (view_stage!=null) {
            // Bounds are captured only from a visible, normal-sized window, so a minimized or
            // maximized window does not overwrite the last normal position that ShowView restores.
            if ( !view_stage.isIconified() && view_stage.isShowing() && !view_stage.isMaximized() ) {
                Rectangle pos = new Rectangle(view_stage.getX(),view_stage.getY(),
                                view_stage.getWidth(),view_stage.getHeight());
                setting.setWinPos(pos);
            }
        }

        String fname = path + File.separator + name + "_QuaroRio.xml";
        if (!ScUtils.WriteXML(fname, setting)) {
            FxUtils.ErrorDialog(owner.getOwner(), setting_name, "設定保存に失敗しました。");
            return false;
        }

        return true;
    }

    /**
     *
     * @param owner
     * @return 確認:1, 既表示:2, 未設定エラー:-1
     */
    @Override
    public int ShowSetting(Stage owner) {

        // Stays 0 when the window closes without the controller reporting success.
        int result = 0;
        if (setting_name.isEmpty()) {
            FxUtils.ErrorDialog(owner.getOwner(), GetName(), "設定情報がありません。");
            return -1;
        }

        if (set_stage != null) {
            // Reached when ShowSetting is entered again while the window is still open, e.g. from
            // another event handler during showAndWait; the open window is focused instead.
            set_stage.requestFocus();
            return 2;
        }

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("QuaroRioSetting.fxml"));
            loader.load();
            set_controller = loader.getController();

            Scene scene = new Scene(loader.getRoot());
            set_stage = new Stage(StageStyle.UTILITY);

            set_stage.setScene(scene);
            set_stage.initModality(Modality.NONE);
            set_stage.setTitle(setting_name + " : T-Y-Image View Setting");
            set_controller.setSetting(setting);

            // showAndWait blocks until the window is hidden, so Result is read only after the user
            // has closed it.
            set_stage.showAndWait();
            
            if ( set_controller.Result ) result = 1;
            
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }finally{
            // Cleared on every exit path, including a load failure, so the next call can open the
            // window again.
            set_stage =null;
        }
        return result;
    }
    
    public void CloseSetting(){
        if (set_stage != null) {
            set_stage.close();
        }
    }

    // ビューア表示 //////////////////////////////////////////////////////////////////////////
    @Override
    public int ShowView(Stage owner) {

        if (setting_name.isEmpty()) {
            FxUtils.ErrorDialog(owner.getOwner(), GetName(), "設定情報がありません。");
            return -1;
        }

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("QuaroRioViewer.fxml"));
            loader.load();
            view_controller = loader.getController();

            Scene scene = new Scene(loader.getRoot());
            view_stage = new Stage(StageStyle.DECORATED);
            view_stage.setScene(scene);
            view_stage.initModality(Modality.NONE);
            
            if ( setting.getActiveMode() ) view_stage.setTitle(setting_name + " : T-Y-Image View (Active)");
            else view_stage.setTitle(setting_name + " : T-Y-Image View");

            view_stage.setMinWidth(640);
            view_stage.setMinHeight(300);
            
            // 窓の位置
            Rectangle pos = setting.getWinPos();
            if ( pos!=null ){
                view_stage.setX(pos.getX());
                view_stage.setY(pos.getY());
                view_stage.setWidth(pos.getWidth());
                view_stage.setHeight(pos.getHeight());
            }
            
            // Callbacks are stored only in active mode, so a viewer in inactive mode receives
            // none.
            if ( eventCallback !=null ) view_controller.SetMarkerCallbacks(eventCallback);
            if ( tmeventCallback !=null ) view_controller.SetTimeLengthCallbacks(tmeventCallback);
            view_controller.setSetting(setting);

            // Closing from the title bar drops the controller and stage references, so isView,
            // SetViewTime and SetTimeLength treat the view as closed; memory figures are printed
            // before and after the garbage collection request.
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
    
    /**
     * 
     * @return 表示 true / 非表示 false
     */
    @Override
    public boolean isView() { 
        if ( view_stage==null ) return false;
        // A non-null stage counts as viewing only while it is actually showing.
        if ( view_stage.isShowing() ) {
            System.out.println("img viewing");
            return true;
        }
        return false;
    }
    
    /**
     * 内部ストアしているものを消して画面を閉じる
     */
    @Override
    public void CloseView(){
        // Clear runs before the references are dropped; with nothing open this method does
        // nothing.
        if ( view_controller!= null ) {
            view_controller.Clear();
            view_controller = null;
        }
        if ( view_stage!= null ) {
            view_stage.close();
            view_stage = null;
        }
    }

    private SeisPlugin.MarkerCallbacks eventCallback = null;

    /**
     * 受け取り関数
     * @param date
     * @return
     */
    @Override
    public int SetViewTime(LocalDateTime date) {
        // Only a plugin in inactive mode with an open viewer receives times; the return value is
        // always 0.
        if ( !setting.getActiveMode() && view_stage != null) {// 非アクティブモードかつ画面表示中
            view_controller.SetMarker(date);
        }
        return 0;
    }

    /**
     * 送り出し関数１設定
     * @param listener
     */
    @Override
    public void SetMarkerCallbacks(SeisPlugin.MarkerCallbacks listener) {
        // Outside active mode the listener is ignored, and any listener stored earlier stays.
        if ( setting.getActiveMode() ) // アクティブモードの時
            eventCallback = listener;
    }
    
    private SeisPlugin.TimeLengthCallbacks tmeventCallback = null;
 
    /**
     * 送り出し関数２設定
     * @param listener
     */
    @Override
    public void SetTimeLengthCallbacks(SeisPlugin.TimeLengthCallbacks listener) {
        if ( setting.getActiveMode() )  // アクティブモードの時のみ
            tmeventCallback = listener;
    }
    
    /**
     * 
     * @param last
     * @param milli
     */
    @Override
    public void SetTimeLength(LocalDateTime last, long milli){
        // Same rule as SetViewTime: forwarded only in inactive mode with a viewer open.
        if ( !setting.getActiveMode() && view_stage != null)// 非アクティブモードかつ画面表示中
            view_controller.SetTimeLength(last,milli);
    }
}
