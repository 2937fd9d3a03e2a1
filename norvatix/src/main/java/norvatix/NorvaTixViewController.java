/*
 * JavaFX controller for a time-series plot view whose FXML-injected controls drive an ScPlotGraph.
 * initialize only wires the spinner and the tick choice. setSetting must then be called once the
 * pane is in a window: it builds the plot, loads data according to the file selection mode and
 * maps the time scrollbar to a millisecond offset from a base time. The buttons change the Y
 * range, the magnification, the visible time span and the scroll position, and a Timeline steps
 * the marker for playback. In active mode, marker and time-span changes from the plot are
 * forwarded to the registered callbacks, and calls from outside to set them are ignored.
 */
package norvatix;

import PrileRio.FxUtils;
import PrileRio.MaxMinData;
import PrileRio.ScGraph.ScChAxis;
import PrileRio.ScGraph.ScChannel;
import PrileRio.ScGraph.ScPlotGraph;
import PrileRio.ScUtils;
import PrileRio.SeisPlugin;

import java.net.URL;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ObservableValue;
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

public class NorvaTixViewController implements Initializable {
    
    @FXML
    private AnchorPane canvasPane;
    @FXML
    private ScrollBar timeScroll;
    @FXML
    private ChoiceBox<String> timeTick;
    @FXML
    private Button playButton;
    @FXML
    private Spinner<Integer> playSpinner;
    @FXML
    private TextField yMagText;
    @FXML
    private TextField yMinText;
    @FXML
    private TextField yMaxText;
    @FXML
    private CheckBox zeroCheck;
    @FXML
    private Label stsLabel;
    @FXML
    private Tab timeAxisTab;
    
    private FxUtils fxUtils;
    
    private LocalDateTime stTime;  // 全体のスタート時刻
    
    ScPlotGraph plot;
    Setting setting;
    Timeline timer;
    
    public void Clear () {
        // A timer exists only after Play was pressed, and the button reads "Stop" exactly while it
        // runs, so it is stopped before the plot goes away. After Clear, plot stays null until
        // setSetting builds a new one.
        if (playButton.getText().equals("Stop")) { timer.stop(); }
        plot.ClearData();
        canvasPane.getChildren().clear();
        plot = null;
    }
    
    // マーカーが変更された時に呼ばれる関数の登録
    private SeisPlugin.MarkerCallbacks eventCallback = null;
    public void SetMarkerCallbacks (SeisPlugin.MarkerCallbacks listener) {
        eventCallback = listener;
    }
    // マーカーを外部から設定する場合
    public void SetMarker (LocalDateTime date) {
        // In active mode this view sets the marker itself and passes it out through eventCallback,
        // so a marker set from outside is dropped.
        if (setting.getActiveMode()) { return; }
        plot.setMarker(date);
    }
    
    // 時刻軸が変更された時に呼ばれる関数の登録
    private SeisPlugin.TimeLengthCallbacks tmeventCallback = null;
    public void SetTimeLengthCallbacks (SeisPlugin.TimeLengthCallbacks listener) {
        tmeventCallback = listener;
    }
    // 時刻軸を外部から設定する場合
    public void SetTimeLength (LocalDateTime last, long milli) {
        if (setting.getActiveMode()) { return; }
        // Besides the active-mode check, outside changes to the time span apply only when view
        // time sync is on.
        if (!setting.getViewTimeSync()) { return; }
        plot.SetTimeLength(last, milli);
        // Scrollbarを移動させる
        if (setting.getFileSelMode() != Setting.SelectMode.Pattern) {
            long lt = ChronoUnit.MILLIS.between(plot.winStTime, last);
            timeScroll.setValue(lt);
        } else if (setting.getTimeRangeFix()) {
            long lt = ChronoUnit.MILLIS.between(setting.getStTimeRange(), last);
            timeScroll.setValue(lt);            
        } else {
            long lt = ChronoUnit.MILLIS.between(plot.timeFiles.getFirstTime(), last);
            timeScroll.setValue(lt);            
        }   
    }
    
    public void setSetting (Setting setting) {
        this.setting = setting;

        // Y Range の設定
        yMagText.setText(Double.toString(setting.getYMag()));
        yMaxText.setText(Double.toString(setting.getYManual().maxValue));
        yMinText.setText(Double.toString(setting.getYManual().minValue));
        
        // canvasPane must already belong to a scene with a window, otherwise getScene() returns
        // null here.
        fxUtils = new FxUtils(canvasPane.getScene().getWindow());
        plot = new ScPlotGraph(canvasPane, this.setting.getActiveMode(), setting.getFilterUse());
        plot.SetStsLabel(stsLabel);
        
        for (ScChannel sch : setting.getChMap().values()) {
            plot.AddChannel(sch);
        }
        // Only active mode enables playback and links the plot's marker and time-span callbacks to
        // the listeners set from outside. Otherwise the marker is created with -1.
        if (this.setting.getActiveMode()) {
            playButton.setDisable(false);
            playSpinner.setDisable(false);
            plot.setMarker(setting.getMarkerMilli(), setting.getMarkerColor());
            plot.SetMarkerCallbacks(dt -> {
                if (eventCallback != null) { eventCallback.Changed(dt); }
            });
            plot.SetTimeLengthCallbacks((last, milli) -> {
                if (tmeventCallback != null) { tmeventCallback.Changed(last, milli); }
            });

        } else {
            plot.setMarker(-1L, setting.getMarkerColor());
        } 
        plot.SetBaseline(setting.getBaselineUse(), setting.getBaselineColor());
        plot.SetRange(setting.getYRange(), setting.getYManual(), setting.getZeroCenter());
        plot.SetMagnification(setting.getYMag());
        zeroCheck.setSelected(setting.getZeroCenter());

        // File Set
        int cnt;
        // cnt is the value returned by the chosen loader. Pattern and any other mode go through
        // the default branch, which splits on online mode.
        switch (setting.getFileSelMode()) {
            case WINBinary:
                cnt = plot.SetWINFile(setting.getFilePath());                
                break;
            case WINText:
                cnt = plot.SetWINTextFile(setting.getTxtFilePath(), setting.getTxtEncode());                
                break;
            case Pattern:
            default:
                if (setting.getOnlineMode()) {
                    cnt = plot.SetRealTimeFile(setting.getRootPath(), setting.getFilePattern(), setting.getTimeLengthMilli());                    
                } else {
                    cnt = plot.SetTimeFile(setting.getRootPath(), setting.getFilePattern(), 
                                            setting.getTimeRangeFix(), 
                                            setting.getStTimeRange(), setting.getEnTimeRange());                    
                }
                break;
        }

        // Online mode disables the whole time-axis tab. Offline with cnt <= 0 disables only the
        // scrollbar and registers no listener.
        if (setting.getOnlineMode()) {
            timeAxisTab.setDisable(true);            
        }
        else if (cnt <= 0) {
            timeScroll.setDisable(true);
        }
        else {
            // 時間軸の処理
            if (setting.getFileSelMode() != Setting.SelectMode.Pattern) {

                // For example, with winStTime 10:00:00 and winEnTime 10:05:00 the max is 300000. A
                // last time of 10:02:00 gives the value 120000.
                long lt = ChronoUnit.MILLIS.between(plot.winStTime, plot.winEnTime);
                timeScroll.setMax(lt);
                
                lt = ChronoUnit.MILLIS.between(plot.winStTime, setting.getLastTime());
                timeScroll.setValue(lt);
                
                // The listener turns the scrollbar offset back into a time, so a value of 120000
                // maps to winStTime plus two minutes. That time is passed with a length of 0.
                timeScroll.valueProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                    if (oldValue == newValue) { return; }
                    long nv = newValue.longValue();
                    LocalDateTime st = ChronoUnit.MILLIS.addTo(plot.winStTime, nv);                    
                    plot.SetTimeLength(st, 0L);
                });

            } else if (setting.getTimeRangeFix()) {

                // The listener below reads this field when it runs, not the setting.
                stTime = setting.getStTimeRange();   // 後で使うので保持
                long lt = ChronoUnit.MILLIS.between(setting.getStTimeRange(), setting.getEnTimeRange());
                timeScroll.setMax(lt);
                
                lt = ChronoUnit.MILLIS.between(setting.getStTimeRange(), setting.getLastTime());
                timeScroll.setValue(lt);
                
                timeScroll.valueProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                    if (oldValue == newValue) { return; }
                    long nv = newValue.longValue();
                    LocalDateTime st = ChronoUnit.MILLIS.addTo(stTime, nv);                    
                    plot.SetTimeLength(st, 0L);
                });
                
            } else {
                // The range spans all the time files, and offsets count from their first time.
                timeScroll.setMax(plot.timeFiles.getTimeRangeMilli());
                long lt = ChronoUnit.MILLIS.between(plot.timeFiles.getFirstTime(), setting.getLastTime());
                timeScroll.setValue(lt);

                timeScroll.valueProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                    if (oldValue == newValue) { return; }
                    long nv = newValue.longValue();
                    LocalDateTime st = ChronoUnit.MILLIS.addTo(plot.timeFiles.getFirstTime(), nv);                    
                    plot.SetTimeLength(st, 0L);
                });
                
            }
                        
        }

        // 時間軸をsettingにあわせる
        if (!setting.getOnlineMode()) {
            // The scrollbar values above were set before their listeners were added, so no
            // listener fired. This call applies the stored last time and length to the plot. It is
            // skipped in online mode.
            plot.SetTimeLength(setting.getLastTime(), setting.getTimeLengthMilli());            
        }
    }
    
    // 表示時間幅を広げる
    @FXML
    private void zoomOutButtonAction(ActionEvent event) {
        // Widens the span by one unit increment, which the tick choice sets: 60000 ms with a 10000
        // ms tick becomes 70000. A null time is passed with the new length.
        long milli = plot.xaxis.rangeMilli + (long)timeScroll.getUnitIncrement();
        plot.SetTimeLength(null, milli);
    }

    // 表示時間幅を狭める
    @FXML
    private void zoomInButtonAction(ActionEvent event) {
        long milli = plot.xaxis.rangeMilli - (long)timeScroll.getUnitIncrement();
        // Narrowing is refused when it would reach zero or below, so 10000 with a 10000 tick stays
        // as it is.
        if (milli <= 0L) { return; }
        plot.SetTimeLength(null, milli);
    }    
    
    private void handleButtonAction(ActionEvent event) {
        System.out.println("You clicked me!");
        stsLabel.setText(ScUtils.GetGCMemStr());
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Tick Set
        playSpinner.setEditable(true);
        // The frame interval for playback, in milliseconds: 1 to 60000, default 1000.
        SpinnerValueFactory<Integer> spfac = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 60000, 1000);
        playSpinner.setValueFactory(spfac);
        // The formatter shares the factory's converter, and the bidirectional binding keeps typed
        // text and the spinner value in step.
        TextFormatter<Integer> formatter = new TextFormatter<>(spfac.getConverter(), spfac.getValue());
        playSpinner.getEditor().setTextFormatter(formatter);
        spfac.valueProperty().bindBidirectional(formatter.valueProperty());
        
        // Tickサイズ
        timeTick.setItems(FXCollections.observableArrayList(TimeTick.getArray()));
        // The chosen tick sets both scrollbar steps: the block increment from getTickNextMilli and
        // the unit increment from getTickMilli. These steps drive rwd/fwd, prev/next, zoom and
        // playback.
        timeTick.getSelectionModel().selectedItemProperty().addListener(( observable,  oldValue,  newValue) -> {            
            timeScroll.setBlockIncrement(TimeTick.getTickNextMilli(newValue));            
            timeScroll.setUnitIncrement(TimeTick.getTickMilli(newValue));            
        });
        // Selecting index 3 fires the listener, so the increments are set before any button is
        // used. The array needs at least four entries.
        timeTick.getSelectionModel().select(3);

    }    

    @FXML
    private void playButtonAction(ActionEvent event) {
        if (playButton.getText().equals("Play")) {
            int pm = playSpinner.getValue();
            // A marker value of 0 is reported as being at the last time, where playback has
            // nowhere to go.
            if (plot.markMilli == 0L) {
                fxUtils.WarningDialog("Play", "Marker is last time.");
                return;
            }
            playButton.setText("Stop");
            timer = new Timeline(new KeyFrame(Duration.millis(pm), frameEvent -> {
                // The timer is paused while the marker moves and resumed only if more steps
                // remain. Example: markMilli 5000 with a 2000 tick gives 3000, then 1000, then
                // -1000, which is clamped to 0, set, and ends playback.
                timer.pause();
                long mark = plot.markMilli - (long)timeScroll.getUnitIncrement();
                if (mark < 0L) { 
                    mark = 0L; 
                    plot.setMarker(mark, null);
                    timer.stop();
                    playButton.setText("Play");
                } else {
                    plot.setMarker(mark, null);
                    timer.play();
                }
            }));
            timer.setCycleCount(Timeline.INDEFINITE);
            timer.play();

        } else {
            timer.stop();
            playButton.setText("Play");            
        }
    }
    
    @FXML
    private void manualButtonAction(ActionEvent event) {
        // Both fields must pass CheckDouble over the whole finite double range before they are
        // parsed.
        if (!fxUtils.CheckDouble("Y Max", yMaxText.getText(), -Double.MAX_VALUE, Double.MAX_VALUE)) { return; } 
        if (!fxUtils.CheckDouble("Y Min", yMinText.getText(), -Double.MAX_VALUE, Double.MAX_VALUE)) { return; } 
        
        double max = Double.parseDouble(yMaxText.getText());
        double min = Double.parseDouble(yMinText.getText());
        // Equal max and min are accepted. Only an inverted range is rejected.
        if (max < min) {
            fxUtils.WarningDialog("Y Range", "Y Max should be set larger than Y Min");
            return;
        }
        // The zero-center checkbox is read at each press and passed with every range mode.
        plot.SetRange(ScChAxis.YRange.Manual, new MaxMinData(max, min), zeroCheck.isSelected());        
    }

    @FXML
    private void narrowButtonAction(ActionEvent event) {
        double mag = plot.GetMagnification();
        // Each press divides by √2, so two presses halve the magnification: 4 → 2.83 → 2.
        plot.SetMagnification(mag / Math.sqrt(2.0));
    }

    @FXML
    private void wideButtonAction(ActionEvent event) {
        double mag = plot.GetMagnification();
        // The inverse of narrow: two presses double the magnification.
        plot.SetMagnification(mag * Math.sqrt(2.0));
    }

    @FXML
    private void autoButtonAction(ActionEvent event) {
        plot.SetRange(ScChAxis.YRange.Auto, null, zeroCheck.isSelected());                
    }

    @FXML
    private void autoCHButtonAction(ActionEvent event) {
        plot.SetRange(ScChAxis.YRange.AutoByCH, null, zeroCheck.isSelected());        
    }

    @FXML
    private void rwdButtonAction(ActionEvent event) {
        // Steps back one block increment, clamped at the scrollbar minimum. Once setSetting has
        // added its listener, setValue moves the plot through it.
        double nx = timeScroll.getValue() - timeScroll.getBlockIncrement();
        if (nx < timeScroll.getMin()) { nx = timeScroll.getMin(); }
        timeScroll.setValue(nx);
     }

    @FXML
    private void fwdButtonAction(ActionEvent event) {
        // Steps forward one block increment, clamped at the scrollbar maximum.
        double nx = timeScroll.getValue() + timeScroll.getBlockIncrement();
        if (nx > timeScroll.getMax()) { nx = timeScroll.getMax(); }
        timeScroll.setValue(nx);
    }

    @FXML
    private void prevButtonAction(ActionEvent event) {
        // Fine step back by the unit increment, clamped at the minimum.
        double nx = timeScroll.getValue() - timeScroll.getUnitIncrement();
        if (nx < timeScroll.getMin()) { nx = timeScroll.getMin(); }
        timeScroll.setValue(nx);
    }

    @FXML
    private void nextButtonAction(ActionEvent event) {    
        // Fine step forward by the unit increment, clamped at the maximum.
        double nx = timeScroll.getValue() + timeScroll.getUnitIncrement();
        if (nx > timeScroll.getMax()) { nx = timeScroll.getMax(); }
        timeScroll.setValue(nx);        
    }

    @FXML
    private void yMagButtonAction(ActionEvent event) {
        String txt = yMagText.getText();
        // An empty field and unparsable text each show a warning and leave the magnification
        // unchanged.
        if (txt.isEmpty()) {
            fxUtils.WarningDialog("y magnification", "please input magnification.");
            return;
        }
        double mag;
        try {
            mag = Double.parseDouble(txt);
        }
        catch (NumberFormatException e) {
            fxUtils.WarningDialog("y magnification", "magnification number is incorrect.");
            return;
        }
        plot.SetMagnification(mag);
    }    
    
}
