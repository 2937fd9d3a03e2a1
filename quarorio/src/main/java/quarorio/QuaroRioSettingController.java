/*
 * Runs a modal JavaFX dialog that edits a Setting object. It copies the setting into the controls,
 * keeps their enabled states in line with the chosen time mode and checkboxes, and on OK validates
 * every input before writing the values back. setSetting must be called after the FXML load,
 * because it builds the FxUtils dialog helper from this scene's window and then fills the
 * controls. PatternCheck searches the root path with TimeFiles and keeps one found file as
 * imgPath, which the image point dialog shows so the user can pick clip corners. The caller reads
 * Result after the window hides to learn whether OK closed it.
 */
package quarorio;

import PrileRio.FxUtils;
import PrileRio.ScGraph.ScTime;
import PrileRio.TimeFiles;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * FXML Controller class
 */
public class QuaroRioSettingController implements Initializable {

    /**
     * Reset to false by setSetting; set to true only when OK passes validation and the write-back
     * finishes, and set to false on cancel.
     */
    public boolean Result;
    /**
     * The object being edited in place; GUIToSetting changes it only after all checks pass.
     */
    private Setting setting;
    /**
     * Created in setSetting from the dialog's window and used for every warning, error and input
     * check, so handlers depend on setSetting having run.
     */
    private FxUtils fxUtils;
    /**
     * Set by each successful PatternCheck from TimeFiles.getClosestPastFile(now);
     * ShowImagePointDialog loads this file as the image to click on.
     */
    private Path imgPath;
    
    @FXML
    private TextField rootPathText;
    @FXML
    private TextField filePatternText;
    @FXML
    private CheckBox timeRangeCheck;
    @FXML
    private Label stTimeLabel;
    @FXML
    private TextField stTimeText;
    @FXML
    private Label enTimeLabel;
    @FXML
    private TextField enTimeText;
    @FXML
    private CheckBox clipCheck;
    @FXML
    private Label clipXLabel;
    @FXML
    private TextField clipTopText;
    @FXML
    private Label clipYLabel;
    @FXML
    private TextField clipLeftText;
    @FXML
    private TextField clipRightText;
    @FXML
    private TextField clipBottomText;
    @FXML
    private Button ulButton;
    @FXML
    private Button lrButton;
    @FXML
    private TextField yScaleMaxText;
    @FXML
    private TextField yScaleMinText;
    @FXML
    private TextField yScaleUnitText;
    @FXML
    private TextField lastTimeText;
    @FXML
    private TextField timeLengthText;
    /**
     * This and the other two unit choice boxes are filled with every ScTime.Unit value in
     * initialize.
     */
    @FXML
    private ChoiceBox<ScTime.Unit> timeUnitChoice;
    @FXML
    private Label markerPosLabel;
    @FXML
    private TextField markerPosText;
    @FXML
    private ChoiceBox<ScTime.Unit> markerUnitChoice;
    @FXML
    private ColorPicker markerColorPick;
    @FXML
    private TextField imgTimeLengthText;
    @FXML
    private ChoiceBox<ScTime.Unit> imgTimeUnitChoice;
    /**
     * Items depend on the setting's active mode and are set in makeTimeModeChoice, not in
     * initialize.
     */
    @FXML
    private ChoiceBox<String> timeModeChoice;
    
    /**
     * The scene must already belong to a window, because that window is passed to FxUtils.
     * makeTimeModeChoice runs before SettingToGUI, so the mode listener is in place when
     * SettingToGUI selects the initial mode, and that selection sets the enabled states.
     */
    public void setSetting(Setting setting) {
        Result = false;
        this.setting = setting;
        fxUtils = new FxUtils(rootPathText.getScene().getWindow());
        makeTimeModeChoice();
        SettingToGUI();
    }

    /**
     * Keeps the checkbox and the clip controls in step: the four edge fields, their labels and
     * both corner-pick buttons are usable only while clipping is on.
     */
    private void SetClipImage(boolean clip) {
        clipCheck.setSelected(clip);
        boolean disable = !clip;
        clipTopText.setDisable(disable);
        clipLeftText.setDisable(disable);
        clipRightText.setDisable(disable);
        clipBottomText.setDisable(disable);
        clipXLabel.setDisable(disable);
        clipYLabel.setDisable(disable);
        ulButton.setDisable(disable);
        lrButton.setDisable(disable);
    }
    
    /**
     * The start and end fields are enabled only when the checkbox is both enabled and selected. So
     * when a mode disables the checkbox, the range fields are disabled too, even if the box stays
     * ticked.
     */
    private void TimeRangeChanged() {
        if (timeRangeCheck.isDisable() || !timeRangeCheck.isSelected()) {
            stTimeLabel.setDisable(true);
            stTimeText.setDisable(true);
            enTimeLabel.setDisable(true);
            enTimeText.setDisable(true);
        } else {
            stTimeLabel.setDisable(false);
            stTimeText.setDisable(false);
            enTimeLabel.setDisable(false);
            enTimeText.setDisable(false);
        }
    }
    
    /**
     * With active mode on, only Normal and Online are offered; otherwise SyncActive is offered as
     * well.
     */
    private void makeTimeModeChoice() {
        if (setting.getActiveMode())
            timeModeChoice.setItems(FXCollections.observableArrayList("Normal", "Online"));
        else
            timeModeChoice.setItems(FXCollections.observableArrayList("Normal", "SyncActive", "Online"));
        
        // Normal enables last time, length, unit and range. Online disables last time and the
        // range checkbox but keeps length and unit. Any other value (SyncActive) disables last
        // time, length and unit but keeps the range checkbox.
        timeModeChoice.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            switch (newValue) {
                case "Normal":
                    lastTimeText.setDisable(false);
                    timeLengthText.setDisable(false);
                    timeUnitChoice.setDisable(false);
                    timeRangeCheck.setDisable(false);
                    break;
                case "Online":
                    lastTimeText.setDisable(true);
                    timeLengthText.setDisable(false);
                    timeUnitChoice.setDisable(false);
                    timeRangeCheck.setDisable(true);
                    break;
                default:
                    lastTimeText.setDisable(true);
                    timeLengthText.setDisable(true);
                    timeUnitChoice.setDisable(true);
                    timeRangeCheck.setDisable(false);
                    break;
            }
            // Called after each mode change because the checkbox's disabled state may have just
            // changed, and the range fields follow it.
            TimeRangeChanged();
        });
    }
    
    private void SettingToGUI() {
        rootPathText.setText(setting.getRootPath());
        filePatternText.setText(setting.getFilePattern());
        // The range strings are copied even when range fixing is off, so ticking the box later
        // shows the stored values.
        stTimeText.setText(setting.getStTimeRangeStr());
        enTimeText.setText(setting.getEnTimeRangeStr());
        timeRangeCheck.setSelected(setting.getTimeRangeFix());
        TimeRangeChanged();
        
        // Online mode takes priority over view time sync when both flags are set.
        if (setting.getOnlineMode())
            timeModeChoice.setValue("Online");
        else if (setting.getViewTimeSync())
            timeModeChoice.setValue("SyncActive");
        else
            timeModeChoice.setValue("Normal");
        
        lastTimeText.setText(setting.getLastTimeStr());
        timeLengthText.setText(Long.toString(setting.getTimeLength()));
        timeUnitChoice.getSelectionModel().select(setting.getTimeUnit());
        
        // Marker position and unit are filled only in active mode. Otherwise they stay disabled,
        // and GUIToSetting neither checks nor stores them.
        markerColorPick.valueProperty().setValue(setting.getMarkerColor());
        if (setting.getActiveMode()) {
            markerPosText.setText(Long.toString(setting.getMarkerVal()));
            markerUnitChoice.getSelectionModel().select(setting.getMarkerUnit());
        }
        else {
            markerPosLabel.setDisable(true);
            markerPosText.setDisable(true);
            markerUnitChoice.setDisable(true);
        }
        
        SetClipImage(setting.getClipImage());
        // The rectangle holds x, y, width and height, while the fields show inclusive corner
        // pixels. For example, x=10, y=20, w=100, h=50 shows left 10, top 20, right 109, bottom
        // 69; GUIToSetting turns 109-10+1 back into 100.
        Rectangle rect = setting.getClip();
        clipLeftText.setText(Integer.toString((int)rect.getX()));
        clipTopText.setText(Integer.toString((int)rect.getY()));
        clipRightText.setText(Integer.toString((int)rect.getX() + (int)rect.getWidth() - 1));
        clipBottomText.setText(Integer.toString((int)rect.getY() + (int)rect.getHeight() - 1));
        
        imgTimeLengthText.setText(Long.toString(setting.getImgTimeLength()));
        imgTimeUnitChoice.getSelectionModel().select(setting.getImgTimeUnit());
        
        yScaleMaxText.setText(setting.getYMaxLabel());
        yScaleMinText.setText(setting.getYMinLabel());
        yScaleUnitText.setText(setting.getYUnitLabel());
    }
    
    /**
     * Validates every input first and only then writes, so a failed check shows a warning, returns
     * false and leaves the setting unchanged. PatternCheck also checks the start and end time
     * formats under the same range condition, so the parses below only see text that has already
     * been checked.
     */
    private boolean GUIToSetting() {
        if (!PatternCheck(false, false)) return false;
        if (!lastTimeText.isDisable()) {
            if (!fxUtils.CheckTime("Last Time", lastTimeText.getText())) return false;
        }
        if (!timeRangeCheck.isDisable() && timeRangeCheck.isSelected()) {
            LocalDateTime st = LocalDateTime.parse(stTimeText.getText(), ScTime.dtf);
            LocalDateTime en = LocalDateTime.parse(enTimeText.getText(), ScTime.dtf);
            // When last time is editable (Normal mode), it must lie within start..end inclusive.
            // When it is not editable (SyncActive), the only rule is that the end must be strictly
            // after the start.
            if (!lastTimeText.isDisable()) {
                LocalDateTime lt = LocalDateTime.parse(lastTimeText.getText(), ScTime.dtf);
                if (lt.isBefore(st) || lt.isAfter(en)) {
                    fxUtils.WarningDialog("Last Time", "Please set the last time in the time range.");
                    return false;
                }
            }
            else {
                if (!en.isAfter(st)) {
                    fxUtils.WarningDialog("Last Time", "Please set the start time to the past from the end time.");
                    return false;
                }
            }
        }
        // Checked only when the field is editable, that is in Normal or Online mode; any long
        // value is accepted.
        if (!timeLengthText.isDisable()) {
            if (!fxUtils.CheckLong("Time Length", timeLengthText.getText(), Long.MIN_VALUE, Long.MAX_VALUE)) return false;
        }
        if (setting.getActiveMode()) {
            // The marker position may be -1 or any larger value.
            if (!fxUtils.CheckLong("Marker Position", markerPosText.getText(), -1, Long.MAX_VALUE)) return false;
        }
        
        // Each edge must be a non-negative int, and right and bottom must be strictly greater than
        // left and top. For example, left 10 with right 10 is rejected, so a saved clip is always
        // at least 2 pixels wide and tall.
        if (clipCheck.isSelected()) {
            if (!fxUtils.CheckInt("Clipping Left", clipLeftText.getText(), 0, Integer.MAX_VALUE)) return false;
            if (!fxUtils.CheckInt("Clipping Right", clipRightText.getText(), 0, Integer.MAX_VALUE)) return false;
            if (!fxUtils.CheckInt("Clipping Upper", clipTopText.getText(), 0, Integer.MAX_VALUE)) return false;
            if (!fxUtils.CheckInt("Clipping Lower", clipBottomText.getText(), 0, Integer.MAX_VALUE)) return false;
            
            int x1 = Integer.parseInt(clipLeftText.getText());
            int y1 = Integer.parseInt(clipTopText.getText());
            int x2 = Integer.parseInt(clipRightText.getText());
            int y2 = Integer.parseInt(clipBottomText.getText());
            if (x2 <= x1) {
                fxUtils.WarningDialog("Clipping X pixel", "Clipping Right should be set larger than Clipping Left.");
                return false;
            }
            if (y2 <= y1) {
                fxUtils.WarningDialog("Clipping X pixel", "Clipping Lower should be set larger than Clipping Upper.");
                return false;
            }
        }
        
        // Writing starts here; every value written after this point has already passed its check
        // above.
        setting.setRootPath(rootPathText.getText());
        setting.setFilePattern(filePatternText.getText());
        
        // Maps the chosen mode back to the two flags; the default branch covers SyncActive.
        switch (timeModeChoice.getValue()) {
            case "Normal":
                setting.setViewTimeSync(false);
                setting.setOnlineMode(false);
                break;
            case "Online":
                setting.setViewTimeSync(false);
                setting.setOnlineMode(true);
                break;
            default:
                setting.setViewTimeSync(true);
                setting.setOnlineMode(false);
                break;
        }
        
        // In Online mode the range flag and range strings are left as they were. Otherwise the
        // strings are stored only when range fixing is on.
        if (!setting.getOnlineMode()) {
            setting.setTimeRangeFix(timeRangeCheck.isSelected());
            if (setting.getTimeRangeFix()) {
                setting.setStTimeRangeStr(stTimeText.getText());
                setting.setEnTimeRangeStr(enTimeText.getText());
            }
        }
        
        // Last time is stored only in Normal mode. Length and unit are stored in Normal and
        // Online, matching the fields the mode listener enables.
        if (!setting.getOnlineMode() && !setting.getViewTimeSync()) setting.setLastTimeStr(lastTimeText.getText());
        if (!setting.getViewTimeSync()) {
            setting.setTimeLength(Long.parseLong(timeLengthText.getText()));
            setting.setTimeUnit(timeUnitChoice.getSelectionModel().getSelectedItem());
        }
        if (setting.getActiveMode()) {
            setting.setMarkerVal(Long.parseLong(markerPosText.getText()));
            setting.setMarkerUnit(markerUnitChoice.getSelectionModel().getSelectedItem());
        }
        setting.setMarkerColor(markerColorPick.getValue());
        setting.setClipImage(clipCheck.isSelected());
        // When clipping is off, the flag is cleared but the previous rectangle is kept.
        if (setting.getClipImage()) {
            int x1 = Integer.parseInt(clipLeftText.getText());
            int y1 = Integer.parseInt(clipTopText.getText());
            int x2 = Integer.parseInt(clipRightText.getText());
            int y2 = Integer.parseInt(clipBottomText.getText());
            setting.setClip(new Rectangle(x1, y1, x2 - x1 + 1, y2 - y1 + 1));
        }
        // Safe to parse here because PatternCheck already checked the image time length with
        // CheckLong.
        setting.setImgTimeLength(Long.parseLong(imgTimeLengthText.getText()));
        setting.setImgTimeUnit(imgTimeUnitChoice.getSelectionModel().getSelectedItem());
        setting.setYMaxLabel(yScaleMaxText.getText());
        setting.setYMinLabel(yScaleMinText.getText());
        setting.setYUnitLabel(yScaleUnitText.getText());
        return true;
    }
    
    /**
     * Hides the window; the code that opened the dialog then reads Result.
     */
    private void handleCloseAction(boolean result) {
        Result = result;
        rootPathText.getScene().getWindow().hide();
    }
    
    /**
     * Checks, in order, that the root path is non-empty and a directory, that the pattern is
     * non-empty, that the image time length is a long, and, when the range is active, that start
     * and end are valid times. It then runs TimeFiles.Search. The values -1, -2 and -3 become
     * warnings; any other value is reported as the count of files found.
     */
    private boolean PatternCheck(boolean showFound, boolean imgflag) {
        String pathstr = rootPathText.getText();
        if (pathstr.isEmpty()) {
            fxUtils.WarningDialog("Pattern Check", "Please input File Root Path.");
            return false;
        }
        if (!Files.isDirectory(Paths.get(pathstr))) {
            fxUtils.WarningDialog("Pattern Check", "File Root Path is not directory.");
            return false;
        }
        String pattern = filePatternText.getText();
        if (pattern.isEmpty()) {
            fxUtils.WarningDialog("Pattern Check", "Please input File Name Pattern.");
            return false;
        }
        
        if (!fxUtils.CheckLong("Image Time Length", imgTimeLengthText.getText(), Long.MIN_VALUE, Long.MAX_VALUE))
            return false;
        
        long imgmil = Long.parseLong(imgTimeLengthText.getText());
        LocalDateTime st = null, en = null;
        // This uses the same condition as TimeRangeChanged, so the range limits the search only
        // when its fields are usable.
        boolean trange = !timeRangeCheck.isDisable() && timeRangeCheck.isSelected();
        if (trange) {
            if (!fxUtils.CheckTime("Start Time", stTimeText.getText())) return false;
            if (!fxUtils.CheckTime("End Time", enTimeText.getText())) return false;
            st = LocalDateTime.parse(stTimeText.getText(), ScTime.dtf);
            en = LocalDateTime.parse(enTimeText.getText(), ScTime.dtf);
        }
        TimeFiles tf = new TimeFiles();
        int ret = tf.Search(pathstr, pattern, imgmil, trange, st, en);
        switch (ret) {
            case -1:
                fxUtils.WarningDialog("Pattern Check", "File Root Path is not directory.");
                return false;
            case -2:
                fxUtils.WarningDialog("Pattern Check", "File Name Pattern format error.");
                return false;
            case -3:
                fxUtils.WarningDialog("Pattern Check", "File Not Found.");
                return false;
            default:
                if (showFound) fxUtils.InformationDialog("Pattern Check", Integer.toString(ret) + " file found.");
                // Stores the file returned for the current time so the image point dialog has an
                // image to load.
                imgPath = tf.getClosestPastFile(LocalDateTime.now());
                return true;
        }
    }
    
    /**
     * Runs during the FXML load, before setSetting, so the unit lists already hold their items
     * when SettingToGUI selects from them.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        timeUnitChoice.setItems(FXCollections.observableArrayList(ScTime.Unit.values()));
        markerUnitChoice.setItems(FXCollections.observableArrayList(ScTime.Unit.values()));
        imgTimeUnitChoice.setItems(FXCollections.observableArrayList(ScTime.Unit.values()));
    }    

    @FXML
    private void refButtonAction(ActionEvent event) {
        FxUtils.DirSelectDialog("Root Path Select", rootPathText);
    }

    @FXML
    private void patternButtonAction(ActionEvent event) {
        // Runs the same search as OK, but shows the count of files found.
        PatternCheck(true, false);
    }

    @FXML
    private void okButtonAction(ActionEvent event) {
        // The dialog stays open if validation fails, so the user can correct the input.
        if (!GUIToSetting()) return;
        handleCloseAction(true);
    }

    @FXML
    private void cancelButtonAction(ActionEvent event) {
        handleCloseAction(false);
    }

    @FXML
    private void clipAction(ActionEvent event) {
        SetClipImage(clipCheck.isSelected());
    }

    @FXML
    private void timeRangeCheckAction(ActionEvent event) {
        TimeRangeChanged();
    }

    @FXML
    private void ulButtonAction(ActionEvent event) {
        ShowImagePointDialog(true);
    }

    @FXML
    private void lrButtonAction(ActionEvent event) {
        ShowImagePointDialog(false);
    }

    /**
     * Runs PatternCheck first so imgPath refers to a found file. It then loads ImagePoint.fxml
     * into a window-modal dialog owned by this window and blocks in showAndWait. If the picker
     * reports success, its x and y go to left/top for the upper-left corner or right/bottom for
     * the lower-right corner.
     */
    private void ShowImagePointDialog(boolean ul) {
        if (!PatternCheck(false, true)) return;
        try {
            FXMLLoader loader;
            loader = new FXMLLoader(getClass().getResource("ImagePoint.fxml"));
            Parent root = loader.load();
            ImagePointController controller = loader.getController();
            
            Scene scene = new Scene(root);
            Stage addDialog = new Stage(StageStyle.DECORATED);
            addDialog.setScene(scene);
            addDialog.initOwner(rootPathText.getScene().getWindow());
            addDialog.initModality(Modality.WINDOW_MODAL);
            if (ul) {
                addDialog.setTitle("Upper Left Setting");
            }
            else {
                addDialog.setTitle("Lower Right Setting");
            }
            
            // The image is loaded before the dialog is shown; if loading fails, a warning appears
            // and the dialog is never opened.
            if (!controller.SetImage(imgPath.toString())) {
                fxUtils.WarningDialog("Image Point Setting", "Map image load failed. ");
                return;
            }
            addDialog.showAndWait();   
            
            if (controller.Result) {
                if (ul) {
                    clipLeftText.setText(String.valueOf(controller.xPos));
                    clipTopText.setText(String.valueOf(controller.yPos));
                }
                else {
                    clipRightText.setText(String.valueOf(controller.xPos));
                    clipBottomText.setText(String.valueOf(controller.yPos));
                }
            }
        }
        catch (Exception ex) {
            // Any exception from loading the FXML, building the stage or running the picker is
            // shown as an error, and the clip fields stay unchanged.
            fxUtils.ErrorDialog("Image Point Setting", "Dialog create failed. " + ex.getMessage());
        }
    }
}
