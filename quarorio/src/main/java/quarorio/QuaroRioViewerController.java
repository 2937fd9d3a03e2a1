/*
 * Drives a JavaFX viewer that draws time-series data from files through a QuaroRioPlot placed in
 * canvasPane, and lets the user navigate it in time. initialize sets up the play-interval spinner
 * and the tick chooser, and each tick choice sets the scrollbar step sizes. setSetting must run
 * after the view is attached to a scene. It builds the plot, loads online or offline files and
 * maps the scrollbar value to milliseconds after a start time. Moving the scrollbar then moves the
 * plot's time window. In active mode, the plot's marker and window changes go out through the
 * registered callbacks. Otherwise, SetMarker and SetTimeLength apply changes that come from
 * outside.
 */
package quarorio;

import PrileRio.FxUtils;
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
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.AnchorPane;
import javafx.util.Duration;

public class QuaroRioViewerController implements Initializable {
    
    private Label label;
    @FXML private AnchorPane canvasPane;
    @FXML private Spinner<Integer> playSpinner;
    @FXML private Button playButton;
    @FXML private ChoiceBox<String> timeTick;
    @FXML private ScrollBar timeScroll;
    @FXML private Label stsLabel;
    @FXML private Tab timeAxisTab;

    private FxUtils fxUtils;
    /**
     * Base time of a fixed time range; in that mode the scrollbar value is milliseconds after this
     * time.
     */
    private LocalDateTime stTime;
    
    QuaroRioPlot plot;
    Setting setting;
    /**
     * Created anew on each Play press; it is stopped by the Stop press, by reaching zero, or by
     * Clear.
     */
    Timeline timer;
    
    // Callbacks
    private SeisPlugin.MarkerCallbacks eventCallback = null;
    /**
     * The plot's lambdas read these fields when an event fires, so a listener registered after
     * setSetting still receives events; null means nobody is notified.
     */
    private SeisPlugin.TimeLengthCallbacks tmeventCallback = null;
    
    private void handleButtonAction(ActionEvent event) {
        System.out.println("You clicked me!");
        label.setText("Hello World!");
    }
    
    public void Clear() {
        // The button reads "Stop" only while a playback timer exists, so timer is non-null here.
        if (playButton.getText().equals("Stop")) { timer.stop(); }
        plot.ClearData(); canvasPane.getChildren().clear();
        // Until setSetting runs again, plot stays null.
        plot = null;
    }
    
    public void SetMarkerCallbacks(SeisPlugin.MarkerCallbacks listener){
        eventCallback = listener;
    }
    
    public void SetMarker(LocalDateTime date) {
        // In active mode this viewer's own marker is sent outward through eventCallback, so
        // incoming markers are ignored.
        if (setting.getActiveMode()) {
            return;
        }
        plot.setMarker(date);
    }
    
    public void SetTimeLengthCallbacks(SeisPlugin.TimeLengthCallbacks listener){
        tmeventCallback = listener;
    }

    public void SetTimeLength(LocalDateTime last, long milli) {
        if (setting.getActiveMode()) {
            return;
        }
        if (!setting.getViewTimeSync()) { // image and data are not syncronous.
            return;
        }

        // After the plot changes, the scroll thumb is moved to match: its value is milliseconds
        // from the base time to last, e.g. base 10:00:00 and last 10:00:05 give 5000.
        plot.SetTimeLength(last, milli);
        if (setting.getTimeRangeFix()) { // TYFile的には更新されないのでこちらで設定する.
            long lt = ChronoUnit.MILLIS.between(setting.getStTimeRange(), last);
            timeScroll.setValue(lt);
        } else { // TYFile...
            long lt = ChronoUnit.MILLIS.between(plot.timeFiles.getFirstTime(), last);
            timeScroll.setValue(lt);
        }
    }
    
    // Settingを渡す
    public void setSetting(Setting setting) {
        this.setting = setting;
        // getScene() must be non-null here, so the pane has to be in a scene before this call.
        this.fxUtils = new FxUtils(canvasPane.getScene().getWindow());

        plot = new QuaroRioPlot(canvasPane, this.setting.getActiveMode());
        plot.SetStsLabel(stsLabel);
        plot.SetImageInfo(setting.getClipImage(), setting.getClip(), setting.getYMaxLabel(), setting.getYMinLabel(), setting.getYUnitLabel());

        // set marker
        if (this.setting.getActiveMode()) {
            playButton.setDisable(false);
            playSpinner.setDisable(false);
            plot.setMarker(setting.getMarkerMilli(), setting.getMarkerColor());
            plot.SetMarkerCallbacks((dt) -> {
                if (eventCallback != null)
                    eventCallback.Changed(dt);
            });
            plot.SetTimeLengthCallbacks((last, milli) -> {
                if (tmeventCallback != null) {
                    tmeventCallback.Changed(last, milli);
                }
            });
        } else { 
            plot.setMarker(-1, setting.getMarkerColor());
        }

        // Count returned by file loading; zero or less disables the time scrollbar in offline
        // mode.
        int cnt;
        // set file
        if (setting.getOnlineMode()) { // online mode
            cnt = plot.SetRealTimeFile(setting.getRootPath(), setting.getFilePattern(), setting.getImgTimeLengthMilli(), setting.getTimeLengthMilli());
        } else { // offline mode
            cnt = plot.SetTimeFile(setting.getRootPath(), setting.getFilePattern(), setting.getImgTimeLengthMilli(),
                    setting.getTimeRangeFix(), setting.getStTimeRange(), setting.getEnTimeRange());
        }

        if (setting.getOnlineMode()) { // online mode has no time axis control
            timeAxisTab.setDisable(true);
        } else if (cnt <= 0) { // file load error...disable time control feature
            timeScroll.setDisable(true);
        } else if (setting.getTimeRangeFix()) { // Time range指定がある場合、そちらに従う
            stTime = setting.getStTimeRange();
            // The scrollbar spans the whole fixed range in milliseconds, e.g. a one-hour range
            // gives a max of 3600000.
            long lt = ChronoUnit.MILLIS.between(setting.getStTimeRange(), setting.getEnTimeRange());
            timeScroll.setMax(lt);
            lt = ChronoUnit.MILLIS.between(setting.getStTimeRange(), setting.getLastTime());
            // The value is set before the listener below is added, so this initial position does
            // not trigger a plot update.
            timeScroll.setValue(lt);
            
            timeScroll.valueProperty().addListener((ObservableValue<? extends Number> observ, Number oldVal, Number newVal) -> {
                long nv = newVal.longValue();
                // Turns the thumb position back into a time, e.g. stTime 00:00 and value 90000
                // give 00:01:30.
                LocalDateTime st = ChronoUnit.MILLIS.addTo(stTime,nv);
                plot.SetTimeLength(st, 0);
            });
        } else { // TYFile...
            // Without a fixed range, the scale runs from the first loaded file's time over the
            // plot's total file range.
            timeScroll.setMax(plot.timeFiles.getTimeRangeMilli()); // 差し引き分(millisec)
            long lt = ChronoUnit.MILLIS.between(plot.timeFiles.getFirstTime(), this.setting.getLastTime());
            timeScroll.setValue(lt);
            timeScroll.valueProperty().addListener((ObservableValue<? extends Number> observ, Number oldVal, Number newVal) -> {
                long nv = newVal.longValue();
                LocalDateTime st = ChronoUnit.MILLIS.addTo(plot.timeFiles.getFirstTime(), nv);
                plot.SetTimeLength(st, 0);

                // TYFile... no callback...
            });
        }

        if ( ! setting.getOnlineMode()) { // ここでTYFileの表示範囲を指定
            // Applied last, so the window and length from the settings win over anything the
            // scroll setup did.
            plot.SetTimeLength(this.setting.getLastTime(),this.setting.getTimeLengthMilli());
        }
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        playSpinner.setEditable(true);
        // The play step interval is in milliseconds, from 1 to 60000, with a default of 1000.
        SpinnerValueFactory<Integer> spfac =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1,60000,1000);
        playSpinner.setValueFactory(spfac);
        TextFormatter<Integer> formatter = new TextFormatter(spfac.getConverter(), spfac.getValue()); //誤入力対策
        playSpinner.getEditor().setTextFormatter(formatter);
        // The two-way binding keeps the text formatter and the factory value in step, so typed
        // input reaches getValue().
        spfac.valueProperty().bindBidirectional(formatter.valueProperty()); // これが伴うと↑も変化するんか

        timeTick.setItems(FXCollections.observableArrayList(TimeTick.getArray()));
        timeTick.getSelectionModel().selectedItemProperty()
                .addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                    // The block step is the next-larger tick and the unit step is the chosen tick,
                    // e.g. "1hour" gives a unit of 3600000 and a block of 21600000.
                    timeScroll.setBlockIncrement(TimeTick.getTickNextMilli(newValue));
                    timeScroll.setUnitIncrement(TimeTick.getTickMilli(newValue));
                });
        // Index 7 is "1hour" in TimeTick's array; selecting it fires the listener above, so step
        // sizes exist from the start.
        timeTick.getSelectionModel().select(7); // 1hour
    }
    
    @FXML
    private void zoomOutButtonAction(ActionEvent event) {
        // Widens the window by one unit step, e.g. a 2-hour range with the 1hour tick becomes 3
        // hours.
        long milli = plot.xaxis.rangeMilli + (long)timeScroll.getUnitIncrement();
        plot.SetTimeLength(null, milli);
    }

    @FXML
    private void zoomInButtonAction(ActionEvent event) {
        long milli = plot.xaxis.rangeMilli - (long)timeScroll.getUnitIncrement();
        // Refuses to shrink to zero or below, e.g. a 1-hour range with the 1hour tick stays as it
        // is.
        if (milli <= 0) { return; }
        plot.SetTimeLength(null, milli);
    }

    @FXML
    private void rwdButtonAction(ActionEvent event) {
        // Block-size steps are clamped to the scrollbar bounds; setValue fires the value listener,
        // which moves the plot.
        double nx = timeScroll.getValue() - timeScroll.getBlockIncrement();
        if (nx < timeScroll.getMin()) { nx = timeScroll.getMin(); }
        timeScroll.setValue(nx);
    }

    @FXML
    private void fwdButtonAction(ActionEvent event) {
        double nx = timeScroll.getValue() + timeScroll.getBlockIncrement();
        if (nx > timeScroll.getMax()) { nx = timeScroll.getMax(); }
        timeScroll.setValue(nx);
    }

    @FXML
    private void prevButtonAction(ActionEvent event) {
        // These are unit-size steps, clamped the same way as the block steps.
        double nx = timeScroll.getValue() - timeScroll.getUnitIncrement();
        if (nx < timeScroll.getMin()) { nx = timeScroll.getMin(); }
        timeScroll.setValue(nx);
    }

    @FXML
    private void nextButtonAction(ActionEvent event) {
        double nx = timeScroll.getValue() + timeScroll.getUnitIncrement();
        if (nx > timeScroll.getMax()) { nx = timeScroll.getMax(); }
        timeScroll.setValue(nx);
    }

    @FXML
    private void playButtonAction(ActionEvent event) {
        
        if (playButton.getText().equals("Play")) {
            int pm = playSpinner.getValue();
            
            // Each play step lowers markMilli toward 0, so a marker already at 0 has nothing to
            // play.
            if (plot.markMilli == 0) {
                fxUtils.WarningDialog("Play", "最終時刻なので再生出来ません。"); return;
            }
            playButton.setText("Stop");
            timer = new Timeline(new KeyFrame(Duration.millis(pm), (ActionEvent playEvent) -> {
                // Pausing during the step keeps a new cycle from starting until the marker update
                // is done.
                timer.pause();
                long mark = plot.markMilli - (long)timeScroll.getUnitIncrement(); // easy down.
                // Stops at 0, e.g. markMilli 2500 with a unit of 1000 gives 1500, then 500, then
                // -500, which is clamped to 0 and ends playback.
                if (mark < 0) {
                    mark = 0; plot.setMarker(mark, null); timer.stop(); playButton.setText("Play");
                } else {
                    plot.setMarker(mark, null);
                    timer.play();
                }
            }));
            // Runs until a step reaches 0 or the user presses Stop.
            timer.setCycleCount(Timeline.INDEFINITE);
            timer.play();
        } else {
            timer.stop(); playButton.setText("Play");
        }
    }
}
