package sampleplugin;

import PrileRio.FxUtils;
import PrileRio.ScGraph.ScTime;
import PrileRio.ScUtils;
import PrileRio.SeisPlugin;

import java.io.File;
import java.time.LocalDateTime;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Sample SeisPlugin. It can also be started on its own through main(), which runs start().
 */
public class SamplePlugin extends Application implements SeisPlugin {

	SampleSettingController	set_controller;
	SampleViewController 	view_controller;
	Setting			setting = new Setting();
	String			setting_name;
	String			setting_path;

	Stage 			set_stage = null;
	Stage			view_stage = null;

	/**
 	*	コンストラクタ
 	*/
	public SamplePlugin() {
		// An empty setting_name means no setting is known. ShowSetting and ShowView then return
		// -1.
		setting_name = "";
		setting_path = "";
	}

        @Override
	public void start(Stage stage) throws Exception {
		setting = new Setting();
		// When the load fails (after its error dialog), the defaults are saved so that a file
		// exists for the next start.
		if(!LoadSetting(stage, "setting/test", "single テスト")){
			SaveSetting(stage, "setting/test", "single テスト");
		}

		ShowSetting(stage);
		// The setting is saved only when the dialog was closed with OK.
		if(set_controller.Result){
			SaveSetting(stage, "setting/test", "single テスト");
		}

		ShowView(stage);

		// The Timeline runs on the FX thread and pushes the current time into the view every 1000
		// ms until the application exits.
		Timeline timer = new Timeline(
                    			new KeyFrame(Duration.millis(1000),
                        		new EventHandler<ActionEvent>() {
                            			@Override public void handle(ActionEvent event) {
                                			SetViewTime(LocalDateTime.now());
                            			}
                        		}));
        	timer.setCycleCount(Animation.INDEFINITE); //無限に繰り返す設定
        	timer.play(); //アニメーション開始

	}

	/**
 	*	@param args the command line arguments
 	*/
    	public static void main(String[] args) { launch(args); }


	/**
	*	プラグイン名称呼び出し
	*	@return プラグイン名称
	*/
	public String GetName(){
		return "Sample Plugin";
	}

	/**
	*	バージョン情報呼び出し
	*	@return プラグインバージョン
	*/
	public String GetVersion(){
		return "1.1.0";
	}

	/**
	*	AMED での動作可否
	*	@return アクティブの有無
	*/
	public boolean isActivePresents(){
		// Returning false means SetActive and the callback setters do nothing here.
		return false;
	}

	/**
	*	AMED でのアクティブ動作指示
	*/
	public void SetActive(){
	}

	/**
	*	Perform Loading Setting
	*
	*	@param owner Base Stage
	*	@param path Save Path
	*	@param name Setting File Name
	*	@return boolean
	*/
	public boolean LoadSetting(Stage owner, String path, String name){
		// Path and name are stored even when the load fails, so setting_name is non-empty
		// afterwards.
		setting_path = path;
		setting_name = name;

		String			fname;
		// The file name is path/name_SamplePlugin.xml, e.g. "setting/test/t_SamplePlugin.xml".
		fname = path + File.separator + name + "_SamplePlugin.xml";
		Setting s = (Setting)ScUtils.ReadXML(fname);
		if(s == null){
			FxUtils.ErrorDialog(owner.getOwner(), setting_name, "設定読み込みに失敗しました。");
			return false;
		}

		// The current setting is replaced only on success; a failed load keeps the old one.
		setting = s;
		return true;
	}

	/**
	*	Perform Saving Setting
	*
	*	@param owner Base Stage
	*	@param path Save Path
	*	@param name Setting File Name
	*	@return boolean
	*/
	public boolean SaveSetting(Stage owner, String path, String name){
		setting_path = path;
		setting_name = name;

		// The window position is recorded only while the view is shown in a normal state.
		// Otherwise the last saved position is kept.
		if(( view_stage != null )&&(!view_stage.isIconified())&&(view_stage.isShowing())&&(!view_stage.isMaximized())){
			Rectangle pos = new Rectangle(view_stage.getX(), view_stage.getY(), view_stage.getWidth(), view_stage.getHeight());
			setting.setWinPos(pos);
		}

		String			fname;
		fname = path + File.separator + name + "_SamplePlugin.xml";
		if(!ScUtils.WriteXML(fname, setting)){
			FxUtils.ErrorDialog(owner.getOwner(), setting_name, "設定保存に失敗しました。");
			return false;
		}
		return true;
	}

	/**
	*	Show Setting Dialog
	*
	*	@param owner Base Stage
	*	@return int at fail -1, not change 0, change 1, already open 2
	*/
	public int ShowSetting(Stage owner){
		int result = 0;

		if(setting_name.isEmpty()){
			FxUtils.ErrorDialog(owner.getOwner(), GetName(), "設定情報がありません。");
			return -1;
		}

		// A second call while the dialog is open returns 2 and only focuses it.
		if(set_stage != null){
			set_stage.requestFocus();
			return 2;
		}

		try{
			FXMLLoader loader = new FXMLLoader(getClass().getResource("SampleSetting.fxml"));
			loader.load();
			set_controller = loader.getController();
			Scene scene = new Scene(loader.getRoot());
			set_stage = new Stage(StageStyle.UTILITY);
			set_stage.setScene(scene);
			set_stage.initModality(Modality.NONE);
			set_stage.setTitle(setting_name + " : Sample Setting");
			set_controller.setSetting(setting);
			// Blocks until the dialog closes, so the method must be called on the FX thread.
			set_stage.showAndWait();

			if(set_controller.Result){
				result = 1;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			return -1;
		}
		finally{
			// Cleared on success and on failure alike, so the next call opens a fresh dialog.
			set_stage = null;
		}
		return result;
	}

	/**
	*	Close Setting Dialog for Always Top
	*/
	public void CloseSetting(){
		if(set_stage != null)
			set_stage.close();
	}

	/**
	*	Show Observe Plugin View
	*
	*	@param owner Base Stage
	*	@return int at fail -1, success 0
	*/
	public int ShowView(Stage owner){
		if(setting_name.isEmpty()){
			FxUtils.ErrorDialog(owner.getOwner(), GetName(), "設定情報がありません。");
			return -1;
		}

		try{
			FXMLLoader loader = new FXMLLoader(getClass().getResource("SampleView.fxml"));
			loader.load();
			view_controller = loader.getController();
			Scene scene = new Scene(loader.getRoot());
			view_stage = new Stage(StageStyle.DECORATED);
			view_stage.setScene(scene);
			view_stage.initModality(Modality.NONE);
			view_stage.setTitle(setting_name + " : Sample View");
			view_controller.setSetting(setting);

                	// The saved position and size are restored only when one exists.
                	Rectangle pos = setting.getWinPos();
                	if(pos != null){
                        	view_stage.setX(pos.getX());
                        	view_stage.setY(pos.getY());
                        	view_stage.setWidth(pos.getWidth());
                        	view_stage.setHeight(pos.getHeight());
                	}

			view_stage.show();
			return 0;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return -1;
		}
	}

	/**
	*	Observe Plugin View is Showing ?
	*
	*	@return boolean
	*/
	public boolean isView(){
		if((view_stage != null)&&(view_stage.isShowing())){
			System.out.println("viewing");
			return true;
		}
		else{
			return false;
		}
	}

	/**
	*	Close Observe Plugin View
	*/
	public void CloseView(){
		if(view_stage != null){
			view_stage.close();
			// Cleared so that isView returns false and SaveSetting stops recording the position.
			view_stage = null;
		}
	}

	/**
	*	Recieve Moving Time Information from AMED for updating Observe Plugin View
	*
	*	@param date Now A Time Value ( for Time Master )
	*	@return 0 OK
	*/
	public int SetViewTime(LocalDateTime date){
		// ScTime.dtf gives text such as "26/01/02 03:04:05".
		String txt = ScTime.dtf.format(date);
		view_controller.SetLabelText(txt);
		return 0;
	}

	/**
	*	Recieve MarkerCallbacks from AMED
	*
	*	@param listener MarkerCallbacks interface
	*/
	public void SetMarkerCallbacks(MarkerCallbacks listener){
	}

	/**
	*	Recieve TimeLengthCallbacks from AMED
	*
	*	@param listener TimeLengthCallbacks interface
	*/
	public void SetTimeLengthCallbacks(TimeLengthCallbacks listener){
	}

	/**
	*	Recieve Changing Screen Time Length from AMED for updating Start-Time in Observe Plugin View
	*
	*	@param last Latest Time Value
	*	@param milli Time Length [ms]
	*/
	public void SetTimeLength(LocalDateTime last, long milli){
	}

}
