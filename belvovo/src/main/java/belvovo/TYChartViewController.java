/*
 * Runs the chart view window. setSetting copies a Setting into the controls, builds a TYChart on
 * canvasPane, loads the text data file and links the time scroll bar to the chart's displayed
 * time. The buttons change the Y range, the magnification, the time span and the scroll position.
 * The scroll bar's unit and block increments come from the selected time tick, and they set the
 * step for zooming, stepping and playback. setSetting has to run after FXML loading, once the pane
 * belongs to a window, because it reads that window and the handlers use plot. In active mode,
 * chart marker and span changes go out through the stored callbacks; otherwise SetMarker and
 * SetTimeLength bring them in.
 */
package belvovo;

import PrileRio.FxUtils;
import PrileRio.MaxMinData;
import PrileRio.ScGraph.ScYAxis;
import PrileRio.ScUtils;
import PrileRio.SeisPlugin;

import java.net.URL;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.AnchorPane;
import javafx.util.Duration;

public class TYChartViewController implements Initializable {
    
    /**
     * Created in setSetting with the view's window as the owner of its dialogs.
     */
    private FxUtils fxUtils;
    private TYChart plot;   //キャンバスヘッダ
    private Setting setting;  //設定クラス
    /**
     * A new Timeline is built on each Play and runs only while the play button reads "Stop".
     */
    private Timeline timer;  //タイマークラスインスタンス
    @FXML
    private AnchorPane canvasPane;
    @FXML 
    private Tab timeAxisTab;
    @FXML
    private Spinner<Integer> playSpinner;  
    @FXML
    private Button playButton;
    @FXML
    private ChoiceBox<String> timeTick;
    @FXML
    private ScrollBar timeScroll;
    @FXML
    private TextField yMagText;
    @FXML
    private TextField yMinText;
    @FXML
    private TextField yMaxText;
    @FXML
    private CheckBox zeroCheck;
    @FXML
    private Label stsLabel;  //ステータスラベル
    /**
     * The chart lambdas read these fields when they fire, so a callback set after setSetting still
     * takes effect.
     */
    private SeisPlugin.MarkerCallbacks eventCallback = null;
    private SeisPlugin.TimeLengthCallbacks tmeventCallback = null;
    /**
     * キャンバス、チャートやデータ等クリア
     */
    public void Clear() {
        // Playback state is tracked only by the button text; "Stop" means the timer is running.
        if(playButton.getText().equals("Stop")) {  //Play中
            timer.stop();
        }
        plot.ClearData();
        canvasPane.getChildren().clear();
        // After this, plot is null, so this controller has to be rebuilt through setSetting before
        // it is used again.
        plot = null;
        
    }
    /**
     * マーカー動作時の呼び出し先(callback)をセットする
     * @param listener 
     */
    public void SetMarkerCallbacks(SeisPlugin.MarkerCallbacks listener) {
        eventCallback=listener;
    }
    
    /**
     * 指定した時刻へマーカーを移動 （外部→本クラス）
     * @param date 
     */
    public void SetMarker(LocalDateTime date) {
        // In active mode the marker is not moved from outside.
        if(setting.getActiveMode()) return;  //アクティブ時は無効
        plot.setMarker(date);
    }
    
    /**
     * 本クラスで時間軸調整の呼び出し先(callback)をセットする
     * @param listener 
     */
    public void SetTimeLengthCallbacks(SeisPlugin.TimeLengthCallbacks listener) {
        tmeventCallback=listener;
    }
    
    /**
     * 指定した時間長、時刻、中心時刻へ変更 （外部→本クラス）
     * @param last
     * @param milli 
     */
    public void SetTimeLength(LocalDateTime last, long milli) {
        if(setting.getActiveMode()) return;
        // Outside time is applied only when view time sync is on in the setting.
        if(!setting.getViewTimeSync()) return;
        plot.SetTimeLength(last, milli);
        // The scroll value is the number of milliseconds since the first data time; for example,
        // stTime 10:00:00 and last 10:00:05 give 5000. A change fires the scroll listener, which
        // calls SetTimeLength with stTime plus 5000 and a span of 0.
        long lt = ChronoUnit.MILLIS.between(plot.stTime, last);
        timeScroll.setValue(lt);
    }
    
    /**
     * 時刻形式文字列からJAVA形式の時刻形式に変換する
     *
     * @param dtformat 時刻形式文字列
     * @return Java DateTimeFormatter string
     */
    private String convertTimePattern(String dtformat) {
        // Each % token is replaced literally and no output contains %, so the order of the
        // replacements does not change the result; "%Y/%M/%D %h:%m:%s.%S" becomes "yyyy/MM/dd
        // HH:mm:ss.SSS".
        String str = dtformat;
        
        str=str.replace("%Y","yyyy");
        str=str.replace("%y","yy");
        str=str.replace("%M","MM");
        str=str.replace("%D","dd");
        str=str.replace("%h","HH");
        str=str.replace("%m","mm");
        str=str.replace("%s","ss");
        str=str.replace("%S","SSS");
        
        return str;
    }
    
    /**
     * 初期化時に設定情報とGUI表示を同期して使用する（必ず実行する） 
     * @param setting 
     */
    public void setSetting(Setting setting) {
        this.setting=setting;
        yMagText.setText(Double.toString(setting.getYMag()));
        yMaxText.setText(Double.toString(setting.getYManual().maxValue));
        yMinText.setText(Double.toString(setting.getYManual().minValue));
        // canvasPane must already be in a scene that is attached to a window; ShowView sets the
        // stage's scene before it calls this method.
        fxUtils = new FxUtils(canvasPane.getScene().getWindow());
        plot = new TYChart(canvasPane, this.setting.getActiveMode());  //キャンバスヘッダ表示
        plot.SetStsLabel(stsLabel);  //ステータスラベル指定
        plot.SetYAxis(setting.getValUnit(), setting.getYFormat());  //Y軸設定
        plot.SetTYPointParam(setting.getChartType(), setting.getCircleColor(), setting.getCircleRadius(), setting.getBarColor(), setting.getBarStart());
        // Active mode enables the play controls, sets the marker from the saved position and
        // passes chart marker and span changes to the stored callbacks.
        if(this.setting.getActiveMode()) {
            playButton.setDisable(false);
            playSpinner.setDisable(false);
            plot.setMarker(setting.getMarkerMilli(), setting.getMarkerColor());
            plot.SetMarkerCallbacks((LocalDateTime dt) -> {if(eventCallback != null) eventCallback.Changed(dt);} );
            plot.SetTimeLengthCallbacks((last, milli) -> {
                if(tmeventCallback != null) tmeventCallback.Changed(last, milli);
            });
        } else {
            plot.setMarker(-1, setting.getMarkerColor());
        }
        plot.SetRange(setting.getYRange(), setting.getYManual(), setting.getZeroCenter());
        plot.SetMagnification(setting.getYMag());
        zeroCheck.setSelected(setting.getZeroCenter());
        
        String tpat = null;
        // When the final-pattern flag is set, tpat stays null and is passed on as is; otherwise
        // the % pattern is converted first.
        if(!setting.getFinalPattern()) {
            tpat = convertTimePattern(setting.getTimePattern());  //形式文字列変換
        }
        int cnt = plot.SetTextTYFile(setting.getTxtFilePath(), setting.getTxtEncode(), tpat, setting.getTxtSeparate(), setting.getValColumn());
        // When no rows load (a count of zero or less), the scroll bar is disabled and gets no
        // listener.
        if(cnt <= 0) {
            timeScroll.setDisable(true);
        } else {
            // The scroll range runs from 0 to the data span in milliseconds; data from 10:00:00 to
            // 10:01:00 gives a max of 60000.
            long lt = ChronoUnit.MILLIS.between(plot.stTime, plot.enTime);
            timeScroll.setMax(lt);
            lt = ChronoUnit.MILLIS.between(plot.stTime, setting.getLastTime());
            // The value is set before the listener is added, so this initial position does not
            // redraw the chart.
            timeScroll.setValue(lt);
            // Moving the bar shows the chart at stTime plus the scroll value, with a span of 0.
            timeScroll.valueProperty().addListener((observ, oldVal, newVal) -> {
                if (oldVal == newVal) return;
                long nv = newVal.longValue();
                LocalDateTime st = ChronoUnit.MILLIS.addTo(plot.stTime, nv);
                plot.SetTimeLength(st, 0);
            });
        }
        
        // The saved last time and span are applied once, after the scroll bar is set up.
        plot.SetTimeLength(setting.getLastTime(), setting.getTimeLengthMilli());  //プロパティに変更
    }
    
    @FXML
    private void zoomOutButtonAction(ActionEvent event) { //zoom out
        // Zoom out widens the span by one unit increment; a 10000 ms span with the "1sec" tick
        // becomes 11000.
        long milli = plot.xaxis.rangeMilli + (long)timeScroll.getUnitIncrement();
        plot.SetTimeLength(null, milli);
    }
    
    @FXML
    private void zoomInButtonAction(ActionEvent event) {  //zoom in
        long milli = plot.xaxis.rangeMilli - (long)timeScroll.getUnitIncrement();
        // Zoom in is refused when the result would be zero or negative; with a 1000 ms span and a
        // 1000 ms step nothing changes.
        if(milli <= 0) return;
        plot.SetTimeLength(null, milli);
    }
    
    private void handleButtonAction(ActionEvent event) {
        System.out.println("You clicked me!");
        stsLabel.setText(ScUtils.GetGCMemStr());
    }

    
    /**
     * 初期化コード
     * @param url
     * @param rb 
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        playSpinner.setEditable(true);
        // The playback interval runs from 1 to 60000 ms, with 1000 as the default.
        SpinnerValueFactory<Integer> spfac = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 60000, 1000);
        playSpinner.setValueFactory(spfac);
        TextFormatter<Integer> formatter = new TextFormatter<>(spfac.getConverter(), spfac.getValue());
        playSpinner.getEditor().setTextFormatter(formatter);
        // Binding the formatter both ways sends typed text into the spinner value, so a typed
        // interval is used when Play is pressed.
        spfac.valueProperty().bindBidirectional(formatter.valueProperty());
        timeTick.setItems(FXCollections.observableArrayList(TimeTick.getArray()));
        // The unit increment becomes the selected tick's length and the block increment becomes
        // the next larger tick's; "1sec" gives unit 1000 and block 10000.
        timeTick.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            timeScroll.setBlockIncrement(TimeTick.getTickNextMilli(newValue));
            timeScroll.setUnitIncrement(TimeTick.getTickMilli(newValue));
        });
        // Index 3 is "1sec" in TimeTick's list, and selecting it fires the listener, so the
        // increments are set at startup.
        timeTick.getSelectionModel().select(3);  // = 1sec
    }

    /**
     * Play button動作
     * @param event 
     */
    @FXML
    private void playButtonAction(ActionEvent event) {
        if(playButton.getText().equals("Play")) {
            int pm = playSpinner.getValue();
            // Playback does not start when markMilli is 0.
            if(plot.markMilli == 0) {  //最終時刻の翌ミリ秒の場合
                fxUtils.WarningDialog("Play", "Marker is last time.");
                return;
            }
            playButton.setText("Stop");
            // Each frame pauses the timer and lowers markMilli by one unit increment. With
            // markMilli 2500 and a unit of 1000 the steps are 1500 and 500; then -500 is clamped
            // to 0, the timer stops and the button returns to "Play".
            timer = new Timeline(new KeyFrame(
                Duration.millis(pm),
                keyFrameEvent -> { //アニメーションを実行するためのイベント
                    timer.pause();
                    long mark = plot.markMilli - (long)timeScroll.getUnitIncrement();  //次時刻を取得
                    if(mark < 0) {
                        mark = 0;
                        plot.setMarker(mark, null);
                        timer.stop();
                        playButton.setText("Play");
                    } else {
                        plot.setMarker(mark, null);
                        timer.play();
                    }
                    
                }
            ));
            timer.setCycleCount(Timeline.INDEFINITE);  // 繰り返しの回数
            timer.play();
        } else {
            timer.stop();
            playButton.setText("Play");
        }
    }

    @FXML
    private void manualButtonAction(ActionEvent event) {
        // Both fields are checked before parsing, so parseDouble gets valid numbers; max equal to
        // min is accepted.
        if(!fxUtils.CheckDouble("Y Max",yMaxText.getText(),-Double.MAX_VALUE, Double.MAX_VALUE)) return;
        if(!fxUtils.CheckDouble("Y Min",yMinText.getText(),-Double.MAX_VALUE, Double.MAX_VALUE)) return;
        double max = Double.parseDouble(yMaxText.getText());
        double min = Double.parseDouble(yMinText.getText());
        if(max < min) {
            fxUtils.WarningDialog("Y Range","Y Max should be set larger than Y Min");
            return;
        }
        // Applying the values switches the Y range to Manual and uses the checkbox's zero-center
        // choice.
        plot.SetRange(ScYAxis.YRange.Manual, new MaxMinData(max, min), zeroCheck.isSelected());
    }

    @FXML
    private void narrowButtonAction(ActionEvent event) {
        double mag = plot.GetMagnification();
        // Each step divides or multiplies by the square root of 2, so two steps halve or double;
        // 1.0 goes to about 1.414 and then 2.0.
        plot.SetMagnification(mag/Math.sqrt(2));
    }

    @FXML
    private void wideButtonAction(ActionEvent event) {
        double mag = plot.GetMagnification();
        plot.SetMagnification(mag*Math.sqrt(2));
    }

    @FXML
    private void autoButtonAction(ActionEvent event) {
        plot.SetRange(ScYAxis.YRange.Auto, null, zeroCheck.isSelected());
    }

    @FXML
    private void autoZeroButtonAction(ActionEvent event) {
        plot.SetRange(ScYAxis.YRange.AutoZero, null, zeroCheck.isSelected());
    }

    @FXML
    private void rwdButtonAction(ActionEvent event) {
        // Rewind and forward move by the block increment, clamped to the bar's range; setValue
        // then fires the listener, which redraws the chart.
        double nx = timeScroll.getValue() - timeScroll.getBlockIncrement();
        if(nx < timeScroll.getMin()) {
            nx = timeScroll.getMin();
        }
        timeScroll.setValue(nx);
    }

    @FXML
    private void fwdButtonAction(ActionEvent event) {
        double nx = timeScroll.getValue() + timeScroll.getBlockIncrement();
        if(nx > timeScroll.getMax()) {
            nx = timeScroll.getMax();
        }
        timeScroll.setValue(nx);
    }

    @FXML
    private void prevButtonAction(ActionEvent event) {
        // Previous and next move by the unit increment, clamped the same way.
        double nx = timeScroll.getValue() - timeScroll.getUnitIncrement();
        if(nx < timeScroll.getMin()) {
            nx = timeScroll.getMin();
        }
        timeScroll.setValue(nx);
    }

    @FXML
    private void nextButtonAction(ActionEvent event) {
        double nx = timeScroll.getValue() + timeScroll.getUnitIncrement();
        if(nx > timeScroll.getMax()) {
            nx = timeScroll.getMax();
        }
        timeScroll.setValue(nx);
    }

    @FXML
    private void yMagButtonAction(ActionEvent event) {
        String txt = yMagText.getText();
        // Empty or non-numeric text gets a warning; any other number is passed to the chart
        // without a range check.
        if(txt.isEmpty()) {
            fxUtils.WarningDialog("y magnification", "please input magnification.");
            return;
        }
        double mag;
        try {
            mag = Double.parseDouble(txt);
        } catch(NumberFormatException e) {
            fxUtils.WarningDialog("y magnification", "magnification number is incorrect.");
            return;
        }
        plot.SetMagnification(mag);
    }
}
