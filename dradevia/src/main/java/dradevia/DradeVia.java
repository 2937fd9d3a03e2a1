/*
 * Plugs a text-data plot into a host through the SeisPlugin interface, and can also run alone as a
 * JavaFX application. One Setting object is shared by the settings dialog, the plot window and the
 * XML file it is loaded from and saved to. The folder and name for that file are remembered by
 * LoadSetting or SaveSetting. ShowSetting and ShowView refuse to run until one of those has
 * recorded a setting name. Marker and time-length callbacks are kept only in active mode and are
 * handed to the view controller when ShowView builds the window, so SetActive and the callback
 * setters must come before ShowView.
 */
package dradevia;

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

public class DradeVia extends Application implements SeisPlugin
{
	/**
	 * Non-null only while a plot window exists; both the close handler and CloseView clear it
	 * together with viewStage.
	 */
	TxtPlotViewController viewController;
	TxtPlotSettingController settingController;
	Setting setting;
	private MarkerCallbacks eventCallback = null;
	private TimeLengthCallbacks tmeventCallback = null;

	/**
	 * Non-null only while the settings dialog is open; ShowSetting uses it to detect a second
	 * request.
	 */
	Stage settingStage;
	Stage viewStage;

	/**
	 * Stays empty until LoadSetting or SaveSetting runs, and ShowSetting and ShowView refuse to
	 * open while it is empty.
	 */
	String settingName;
	String settingPath;

	public DradeVia()
	{
		this.setting = new Setting();
		this.settingStage = null;
		this.viewStage = null;
		this.settingName = "";
		this.settingPath = "";
	}

	@Override
	public void start(Stage stage) throws Exception
	{
		// Runs the standalone sequence: load or create the test settings, edit them in a blocking
		// dialog, then open the plot window and save again. A failed load still records the name,
		// so the default settings are written and the dialogs can open.
		this.setting = new Setting();
		this.setting.setActiveMode(true);
		// テストプログラム, 設定読み込み
		if (LoadSetting(stage, "setting/test", "txtdataplot" + "テスト") == false)
			SaveSetting(stage, "setting/test", "txtdataplot" + "テスト");

		// テストプログラム, 設定表示
		ShowSetting(stage);
		// Result is read from the dialog controller, which still holds its value after ShowSetting
		// has returned.
		if (settingController.Result)
			SaveSetting(stage, "setting/test", "txtdataplot" + "テスト");

		// テストプログラム, データ表示
		ShowView(stage);

		// 設定保存
		SaveSetting(stage, "setting/test", "txtdataplot" + "テスト");
	}

	@Override
	public String GetName()
	{
		return "Text Data Plot";
	}

	@Override
	public String GetVersion()
	{
		return "1.1.0";
	}

	@Override
	public boolean isActivePresents()
	{
		return true;
	}

	@Override
	public void SetActive()
	{
		this.setting.setActiveMode(true);
	}

	@Override
	public boolean LoadSetting(Stage owner, String path, String name)
	{
		// The path and name are stored before reading, so they remain set even when the read
		// fails.
		this.settingPath = path;
		this.settingName = name;
		// For example, path "setting/test" with name "a" gives setting/test/a_DradeVia.xml where
		// the separator is a slash.
		String fname = path + File.separator + name + "_" + "DradeVia.xml";

		Setting s = (Setting) ScUtils.ReadXML(fname);
		if (s == null)
		{
			FxUtils.ErrorDialog(owner.getOwner(), this.settingName, "設定読み込みに失敗しました。");
			return false;
		}
		// The loaded object replaces the current one as a whole, including its active-mode flag.
		this.setting = s;
		return true;
	}

	@Override
	public boolean SaveSetting(Stage owner, String path, String name)
	{
		this.settingPath = path;
		this.settingName = name;

		// Geometry is captured only from a visible, normal-sized window, so a minimized or
		// maximized state never overwrites the last normal position.
		if (this.viewStage != null)
			if (!this.viewStage.isIconified())
				if (this.viewStage.isShowing())
					if (!this.viewStage.isMaximized())
					{
						Rectangle pos = new Rectangle(this.viewStage.getX(), this.viewStage.getY(),
								this.viewStage.getWidth(), this.viewStage.getHeight());
						this.setting.setWinPos(pos);
					}

		String fname = path + File.separator + name + "_" + "DradeVia.xml";
		if (ScUtils.WriteXML(fname, this.setting) == false)
		{
			FxUtils.ErrorDialog(owner.getOwner(), this.settingName, "設定保存に失敗しました。");
			return false;
		}
		return true;
	}

	@Override
	public int ShowSetting(Stage owner)
	{
		// Returns -1 when no setting name is recorded or loading fails, 2 when the dialog is
		// already open, 1 when the dialog reports Result, otherwise 0.
		int result = 0;

		if (this.settingName.isEmpty())
		{
			FxUtils.ErrorDialog(owner.getOwner(), GetName(), "設定情報がありません。");
			return -1;
		}

		if (this.settingStage != null)
		{
			this.settingStage.requestFocus();
			return 2;
		}

		try
		{
			FXMLLoader loader = new FXMLLoader(getClass().getResource("TxtPlotSetting.fxml"));
			loader.load();

			this.settingController = loader.getController();

			Scene scene = new Scene(loader.getRoot());

			this.settingStage = new Stage(StageStyle.UTILITY);
			this.settingStage.setScene(scene);
			this.settingStage.initModality(Modality.NONE);
			this.settingStage.setTitle(this.settingName + " : " + "Text Data Plot" + " Setting");
			this.settingController.setSetting(this.setting);
			// Blocks until the dialog is closed, by the user or by CloseSetting.
			this.settingStage.showAndWait();
			if (this.settingController.Result)
				result = 1;

		} catch (Exception ex)
		{
			ex.printStackTrace();
			return -1;
		} finally
		{
			// Cleared on every exit path so the next call builds a fresh dialog instead of
			// returning 2.
			this.settingStage = null;
		}
		return result;
	}

	@Override
	public void CloseSetting()
	{
		if (this.settingStage != null)
			this.settingStage.close();
	}

	@Override
	public int ShowView(Stage owner)
	{
		// Each call loads a new window and controller; returns -1 when no setting name is recorded
		// or loading fails, otherwise 0 right after the non-blocking show.
		if (this.settingName.isEmpty())
		{
			FxUtils.ErrorDialog(owner.getOwner(), GetName(), "設定情報がありません。");
			return -1;
		}

		try
		{
			FXMLLoader loader = new FXMLLoader(getClass().getResource("TxtPlotView.fxml"));
			loader.load();

			this.viewController = loader.getController();
			Scene scene = new Scene(loader.getRoot());
			this.viewStage = new Stage(StageStyle.DECORATED);
			this.viewStage.setScene(scene);
			this.viewStage.initModality(Modality.NONE);
			if (this.setting.getActiveMode())
				this.viewStage.setTitle(this.settingName + " : " + "Text Data Plot" + " View (Active)");
			else
				this.viewStage.setTitle(this.settingName + " : " + "Text Data Plot" + " View");
			// The callbacks are non-null only if registered in active mode, and they reach the
			// controller only here, when the window is built.
			if(eventCallback != null) this.viewController.SetMarkerCallbacks(this.eventCallback); 
			if(tmeventCallback != null) this.viewController.SetTimeLengthCallbacks(this.tmeventCallback); 
			this.viewController.setSetting(setting);
			this.viewStage.setMinWidth(640);
			this.viewStage.setMinHeight(320);
			// A geometry saved by SaveSetting overrides the default size and position.
			Rectangle pos = this.setting.getWinPos();
			if (pos != null)
			{
				this.viewStage.setX(pos.getX());
				this.viewStage.setY(pos.getY());
				this.viewStage.setWidth(pos.getWidth());
				this.viewStage.setHeight(pos.getHeight());
			}
			// イベントハンドラの設定
			this.viewStage.setOnCloseRequest((WindowEvent e) ->
			{
				// Prints heap usage before and after releasing the plot data and requesting
				// garbage collection.
				System.out.println(ScUtils.GetGCMemStr());

				// 全グラフ情報を破棄
				this.viewController.Clear();
				// Nulling both references makes isView report false and keeps SetViewTime and
				// SetTimeLength away from the discarded controller.
				this.viewController = null;

				// ウィンドウ破棄
				this.viewStage = null;

				System.out.println(ScUtils.GetGCMemStr());
				System.gc();
				System.out.println(ScUtils.GetGCMemStr());
			});

			// ウィンドウ表示
			this.viewStage.show();

		} catch (Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}

		return 0;
	}

	@Override
	public boolean isView()
	{
		// True only while a window exists and is showing; each true result also prints a trace
		// line.
		if (this.viewStage != null)
			if (this.viewStage.isShowing())
			{
				System.out.println("plot viewing");
				return true;
			}
		return false;
	}

	@Override
	public void CloseView()
	{
		// Stage.close does not fire the close-request handler, so the same cleanup is repeated
		// here before closing.
		if (this.viewController != null)
		{
			this.viewController.Clear();
			this.viewController = null;
		}
		if (this.viewStage != null)
		{
			this.viewStage.close();
			this.viewStage = null;
		}
	}

	@Override
	public int SetViewTime(LocalDateTime date)
	{
		// アクティブモードではタイムマーカーは設定できない
		if (!this.setting.getActiveMode() && this.viewStage != null)
			this.viewController.SetMarker(date);

		// Always reports 0, whether or not the marker was forwarded; checking viewStage suffices
		// because it is nulled together with viewController.
		return 0;
	}

	@Override
	public void SetMarkerCallbacks(MarkerCallbacks listener)
	{
		// Ignored outside active mode; the stored listener reaches only windows opened afterwards
		// by ShowView.
		if (this.setting.getActiveMode())
			this.eventCallback = listener;
	}
	@Override
	public void SetTimeLengthCallbacks(TimeLengthCallbacks listener)
	{
		// Same rule as the marker callbacks: kept only in active mode and applied at the next
		// ShowView.
		if (this.setting.getActiveMode())
			this.tmeventCallback = listener;
	}
	@Override
	public void SetTimeLength(LocalDateTime last, long milli)
	{
		// Forwarded only to an open window outside active mode, as SetViewTime does.
		if (!this.setting.getActiveMode() && this.viewStage != null)
		{
			this.viewController.SetTimeLength(last, milli);
		}
	}
	
	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args)
	{
		// launch starts the JavaFX runtime and calls start with the primary stage.
		launch(args);
	}

}
