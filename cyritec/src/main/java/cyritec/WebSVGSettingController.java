/*
 * Backs the settings dialog. It copies a Setting into the form, validates the form against the
 * file system and a real file search, and writes the form back only on a successful OK. Every
 * validation failure shows a warning and leaves the Setting untouched. Result tells the caller
 * whether OK closed the dialog, and hiding the window ends the caller's blocking wait.
 */
package cyritec;

import PrileRio.FxUtils;
import PrileRio.ScGraph.ScTime;
import PrileRio.TimeFiles;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * FXML Controller class
 */
public class WebSVGSettingController implements Initializable {
    
    /**
     * False unless OK passed validation. It is reset on every setSetting, so closing the window
     * any other way reads as cancel.
     */
    public boolean Result;
    private Setting setting;
    private FxUtils fxUtils;
    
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
    
    /**
     * Must be called after the scene is attached to its stage, because the dialog helper is built
     * from this field's window.
     */
    public void setSetting(Setting setting) {
        Result = false;
        this.setting = setting;
        fxUtils = new FxUtils(rootPathText.getScene().getWindow());
        SettingToGUI();
    }
    
    /**
     * The start and end fields are enabled only while the fixed-range box is ticked.
     */
    private void TimeRangeChanged() {
        if (timeRangeCheck.isSelected()) {
            stTimeLabel.setDisable(false);
            stTimeText.setDisable(false);
            enTimeLabel.setDisable(false);
            enTimeText.setDisable(false);
        } else {
            stTimeLabel.setDisable(true);
            stTimeText.setDisable(true);
            enTimeLabel.setDisable(true);
            enTimeText.setDisable(true);
        }
    }
    
    private void SettingToGUI() {
        rootPathText.setText(setting.getRootPath());
        filePatternText.setText(setting.getFilePattern());
        stTimeText.setText(setting.getStTimeRangeStr());
        enTimeText.setText(setting.getEnTimeRangeStr());
        timeRangeCheck.setSelected(setting.getTimeRangeFix());
        TimeRangeChanged();
    }
    
    /**
     * Validation runs first, so a rejected form changes nothing in setting.
     */
    private boolean GUIToSetting() {
        if (!PatternCheck(false)) {
            return false;
        }

        setting.setRootPath(rootPathText.getText());
        setting.setFilePattern(filePatternText.getText());
        setting.setTimeRangeFix(timeRangeCheck.isSelected());
        // With the box unticked, the stored range is kept as it was rather than overwritten from
        // the disabled fields.
        if (setting.getTimeRangeFix()) {
            setting.setStTimeRangeStr(stTimeText.getText());
            setting.setEnTimeRangeStr(enTimeText.getText());
        }
        
        return true;
    }
    
    private void handleCloseAction(boolean result) {
        Result = result;
        // Hiding the window ends showAndWait in the caller.
        rootPathText.getScene().getWindow().hide();
    }
    
    /**
     * Checks run in order: the root path must be present and a directory, then the pattern must be
     * present, then both times are checked when the range box is ticked, and finally a file search
     * is run. When showFound is true, the hit count is reported.
     */
    private boolean PatternCheck(boolean showFound) {
        String pathstr = rootPathText.getText();
        if (pathstr.isEmpty()) {
            fxUtils.WarningDialog("Pattern Check","Please input File Root Path.");
            return false;
        }
        if (!Files.isDirectory(Paths.get(pathstr))) {
            fxUtils.WarningDialog("Pattern Check","File Root Path is not directory.");
            return false;
        }
        
        String pattern = filePatternText.getText();
        if (pattern.isEmpty()) {
            fxUtils.WarningDialog("Pattern Check","Please input File Name Pattern.");
            return false;
        }
        
        LocalDateTime st = null;
        LocalDateTime en = null;
        boolean trange = timeRangeCheck.isSelected();
        if (trange) {
            if (!fxUtils.CheckTime("Start Time", stTimeText.getText())) return false;
            if (!fxUtils.CheckTime("End Time", enTimeText.getText())) return false;
            // These parses are reached only when both CheckTime calls returned true.
            st = LocalDateTime.parse(stTimeText.getText(), ScTime.dtf);
            en = LocalDateTime.parse(enTimeText.getText(), ScTime.dtf);
        }
        
        TimeFiles tf = new TimeFiles();
        // Only -1, -2 and -3 are treated as failures. Any other result passes and is shown as the
        // number of files found.
        int ret = tf.Search(pathstr, pattern, 0, trange, st, en);
        switch (ret) {
            case -1:
                fxUtils.WarningDialog("Pattern Check","File Root Path is not directory.");
                return false;
            case -2:
                fxUtils.WarningDialog("Pattern Check","File Name Pattern format error.");
                return false;
            case -3:
                fxUtils.WarningDialog("Pattern Check","File Not Found.");
                return false;
        }
        if (showFound) {
            fxUtils.InformationDialog("Pattern Check", Integer.toString(ret) + " file found.");
        }
        return true;
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }
    
    @FXML
    private void refButtonAction(ActionEvent event) {
        FxUtils.DirSelectDialog("Root Path Select", rootPathText);
    }
    
    @FXML
    private void patternButtonAction(ActionEvent event) {
        // Only reports the check result; nothing is written to setting.
        PatternCheck(true);
    }
    
    @FXML
    private void okButtonAction(ActionEvent event) {
        // On a failed check the dialog stays open so the user can correct the form.
        if (!GUIToSetting()) {
            return;
        }
        handleCloseAction(true);
    }
    
    @FXML
    private void cancelButtonAction(ActionEvent event) {
        handleCloseAction(false);
    }
    
    @FXML
    private void timeRangeCheckAction(ActionEvent event) {
        TimeRangeChanged();
    }
}
