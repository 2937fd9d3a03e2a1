/*
 * Backs a settings dialog for a chart of time and value data read from a delimited text file,
 * moving values between one shared Setting object and the dialog's controls. initialize fills the
 * choice lists and adds listeners that enable or disable the circle, bar and manual Y range
 * controls. setSetting must come next: it stores the Setting, builds FxUtils from the dialog
 * window and loads the controls through SettingToGUI. OK runs GUIToSetting, which validates the
 * fields, including a file check through TxtTYFile, and writes to the Setting only when all checks
 * pass. Result then tells the caller which button closed the window.
 */
package belvovo;

import PrileRio.FxUtils;
import PrileRio.MaxMinData;
import PrileRio.ScGraph.ScTime;
import PrileRio.ScGraph.ScYAxis;

import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

public class TYChartSettingController implements Initializable {

    /**
     * Reset to false by setSetting and set to true only by a successful OK, so closing through
     * Cancel leaves it false.
     */
    public boolean Result;
    private Setting setting;
    private FxUtils fxUtils;

    @FXML
    private ChoiceBox<Charset> encodeChoice;

    @FXML
    private TextField txtPathText;

    @FXML
    private TextField sepText;

    @FXML
    private TextField lastTimeText;

    @FXML
    private CheckBox syncCheck;

    @FXML
    private TextField timeLengthText;

    @FXML
    private ChoiceBox<ScTime.Unit> timeUnitChoice;

    @FXML
    private ChoiceBox<ScYAxis.YRange> yRangeChoice;

    @FXML
    private CheckBox zeroCheck;

    @FXML
    private TextField yMagText;

    @FXML
    private TextField yMaxText;

    @FXML
    private TextField yMinText;

    @FXML
    private ChoiceBox<TYChart.ChartType> typeChoice;

    @FXML
    private Label markerPosLabel;

    @FXML
    private TextField markerPosText;

    @FXML
    private ChoiceBox<ScTime.Unit> markerUnitChoice;

    @FXML
    private ColorPicker markerColorPick;

    @FXML
    private TextField tpatText;

    @FXML
    private TextField vcolText;

    @FXML
    private Label cirColorLabel;

    @FXML
    private ColorPicker cirColorChoice;

    @FXML
    private Label barColorLabel;

    @FXML
    private ColorPicker barColorChoice;

    @FXML
    private Label cirRadiusLabel;

    @FXML
    private TextField cirRadiusText;

    @FXML
    private Label barStartLabel;

    @FXML
    private ChoiceBox<TYChart.BarStart> barStartChoice;

    @FXML
    private TextField tickText;

    @FXML
    private CheckBox finalCheck;

    @FXML
    private TextField unitText;

    /**
     * The text field must already sit in a scene attached to a window, because both FxUtils and
     * the later file check take that window from it.
     */
    public void setSetting(Setting _setting) {
        Result = false;
        setting = _setting;
        fxUtils = new FxUtils(txtPathText.getScene().getWindow());
        SettingToGUI();
    }

    private void SettingToGUI() {
        txtPathText.setText(setting.getTxtFilePath());
        encodeChoice.setValue(setting.getTxtEncode());
        sepText.setText(setting.getTxtSeparate());
        tpatText.setText(setting.getTimePattern());
        finalCheck.setSelected(setting.getFinalPattern());
        // Keeps the pattern field in the same state finalCheckAction would give it, so a final
        // pattern cannot be edited.
        if (setting.getFinalPattern() == true) {
            tpatText.setDisable(true);
        }
        vcolText.setText(Integer.toString(setting.getValColumn()));
        unitText.setText(setting.getValUnit());
        typeChoice.setValue(setting.getChartType());
        cirColorChoice.setValue(setting.getCircleColor());
        cirRadiusText.setText(Double.toString(setting.getCircleRadius()));
        barColorChoice.setValue(setting.getBarColor());
        barStartChoice.setValue(setting.getBarStart());
        lastTimeText.setText(setting.getLastTimeStr());
        // Sync can only be chosen outside active mode; when it is on, the time fields are disabled
        // and GUIToSetting neither validates nor saves them.
        if (setting.getActiveMode() == false) {
            syncCheck.setSelected(setting.getViewTimeSync());
            if (syncCheck.isSelected() == true) {
                lastTimeText.setDisable(true);
                timeLengthText.setDisable(true);
                timeUnitChoice.setDisable(true);
            }
        } else {
            syncCheck.setDisable(true);
        }
        // Length and unit are loaded even when sync disables them, so turning sync off shows the
        // stored values.
        timeLengthText.setText(Long.toString(setting.getTimeLength()));
        timeUnitChoice.getSelectionModel().select(setting.getTimeUnit());
        // Y Axis Magnification
        yMagText.setText(Double.toString(setting.getYMag()));
        yRangeChoice.getSelectionModel().select(setting.getYRange());
        zeroCheck.setSelected(setting.getZeroCenter());
        yMaxText.setText(Double.toString(setting.getYManual().maxValue));
        yMinText.setText(Double.toString(setting.getYManual().minValue));
        tickText.setText(setting.getYFormat());
        markerColorPick.valueProperty().setValue(setting.getMarkerColor());
        // Marker position is editable only in active mode; the marker colour is loaded in both
        // modes.
        if (setting.getActiveMode() == true) {
            markerPosText.setText(Long.toString(setting.getMarkerVal()));
            markerUnitChoice.getSelectionModel().select(setting.getMarkerUnit());
        } else {
            markerPosLabel.setDisable(true);
            markerPosText.setDisable(true);
            markerUnitChoice.setDisable(true);
        }
    }

    private boolean GUIToSetting() {
        // TxtFileCheck returns -1 for an input error and 0 when no data columns are found, so both
        // stop the save; passing false suppresses the success dialog.
        if (TxtFileCheck(false) <= 0) {
            return false;
        }
        // The radius is checked only while enabled, meaning the chart type is not Bar; the lower
        // bound Double.MIN_VALUE is the smallest positive double.
        if (cirRadiusText.isDisable() == false) {
            if (!fxUtils.CheckDouble("Circle Radius", cirRadiusText.getText(), Double.MIN_VALUE, Double.MAX_VALUE)) {
                return false;
            }
        }
        if (!fxUtils.CheckInt("Value Column", vcolText.getText(), 1, Integer.MAX_VALUE)) {
            return false;
        }
        // Time fields are checked only when sync is off, matching the disabled state set by
        // syncCheckAction.
        if (syncCheck.isSelected() == false) {
            // Time length
            if (lastTimeText.isDisable() == false) {
                if (!fxUtils.CheckTime("Last Time", lastTimeText.getText())) {
                    return false;
                }
            }
            // Any long is accepted here, negative values included.
            if (!fxUtils.CheckLong("Time Length", timeLengthText.getText(), Long.MIN_VALUE, Long.MAX_VALUE)) {
                return false;
            }
        }
        // Y Axis Magnification 最小値は0
        if (!fxUtils.CheckDouble("Y Magnification", yMagText.getText(), 0.0, Double.MAX_VALUE)) {
            return false;
        }
        // Manual bounds are checked only for the Manual range; for example max 5 and min 10 is
        // refused, while equal bounds pass.
        if (yRangeChoice.getValue() == ScYAxis.YRange.Manual) {
            if (!fxUtils.CheckDouble("Y Max", yMaxText.getText(), -Double.MAX_VALUE, Double.MAX_VALUE)) {
                return false;
            }
            if (!fxUtils.CheckDouble("Y Min", yMinText.getText(), -Double.MAX_VALUE, Double.MAX_VALUE)) {
                return false;
            }
            double max = Double.parseDouble(yMaxText.getText());
            double min = Double.parseDouble(yMinText.getText());
            if (max < min) {
                fxUtils.WarningDialog("Y Range", "Y Max should be set larger than Y Min");
                return false;
            }
        }
        if (tickText.getText().isEmpty()) {
            fxUtils.WarningDialog("Label format", "Please input Label format.");
            return false;
        }
        // formatのチェック
        try {
            // Formats a sample 1.0 to test the pattern: "%.2f" gives "1.00", but "%d" throws on a
            // double and is refused.
            String.format(tickText.getText(), 1.0);
        } catch (Exception e) {
            fxUtils.WarningDialog("Label format", "Label format is wrong.");
            return false;
        }
        if (setting.getActiveMode() == true) {
            // The marker position is checked only in active mode, since it is disabled otherwise;
            // -1 is the lowest accepted value.
            if (!fxUtils.CheckLong("Marker Position", markerPosText.getText(), -1, Long.MAX_VALUE)) {
                return false;
            }
        }
        // Writing starts only after every check has passed, so a refused dialog leaves the Setting
        // unchanged.
        setting.setTxtFilePath(txtPathText.getText());
        setting.setTxtEncode(encodeChoice.getValue());
        setting.setTxtSeparate(sepText.getText());
        setting.setTimePattern(tpatText.getText());
        setting.setFinalPattern(finalCheck.isSelected());
        setting.setValColumn(Integer.parseInt(vcolText.getText()));
        setting.setValUnit(unitText.getText());
        setting.setChartType(typeChoice.getValue());
        // Controls disabled for the current chart type are skipped, so the stored values for the
        // other type survive.
        if (!cirColorChoice.isDisable()) {
            setting.setCircleColor(cirColorChoice.getValue());
        }
        if (!cirRadiusText.isDisable()) {
            setting.setCircleRadius(Double.parseDouble(cirRadiusText.getText()));
        }
        if (!barColorChoice.isDisable()) {
            setting.setBarColor(barColorChoice.getValue());
        }
        if (!barStartChoice.isDisable()) {
            setting.setBarStart(barStartChoice.getValue());
        }
        // With sync on, the previously stored last time, length and unit are kept as they were.
        setting.setViewTimeSync(syncCheck.isSelected());
        if (setting.getViewTimeSync() == false) {
            setting.setLastTimeStr(lastTimeText.getText());
            setting.setTimeLength(Long.parseLong(timeLengthText.getText()));
            setting.setTimeUnit(timeUnitChoice.getSelectionModel().getSelectedItem());
        }
        // Y Axis Magnification
        setting.setYMag(Double.parseDouble(yMagText.getText()));
        setting.setYRange(yRangeChoice.getValue());
        // Manual bounds are stored only for the Manual range; otherwise the earlier manual values
        // stay in the Setting.
        if (setting.getYRange() == ScYAxis.YRange.Manual) {
            double max = Double.parseDouble(yMaxText.getText());
            double min = Double.parseDouble(yMinText.getText());
            setting.setYManual(new MaxMinData(max, min));
        }
        setting.setYFormat(tickText.getText());
        setting.setZeroCenter(zeroCheck.isSelected());
        if (setting.getActiveMode() == true) {
            setting.setMarkerVal(Long.parseLong(markerPosText.getText()));
            setting.setMarkerUnit(markerUnitChoice.getSelectionModel().getSelectedItem());
        }
        setting.setMarkerColor(markerColorPick.getValue());
        return true;
    }

    private boolean TypeCheck() {
        return true;
    }

    /**
     * Turns the dialog's %-tokens into DateTimeFormatter letters, e.g. "%Y/%M/%D %h:%m:%s" becomes
     * "yyyy/MM/dd HH:mm:ss" and "%S" becomes milliseconds "SSS". Replacement is literal and
     * case-sensitive, and no output contains "%", so later replacements never touch earlier
     * results.
     */
    private String convertTimePattern(String dtformat) {
        String str = dtformat;
        str = str.replace("%Y", "yyyy");
        str = str.replace("%y", "yy");
        str = str.replace("%M", "MM");
        str = str.replace("%D", "dd");
        str = str.replace("%h", "HH");
        str = str.replace("%m", "mm");
        str = str.replace("%s", "ss");
        str = str.replace("%S", "SSS");
        return str;
    }

    /**
     * Returns -1 after showing a warning for bad input, 0 when TxtTYFile reports no columns, or
     * the column count; flag decides whether a success message is shown.
     */
    private int TxtFileCheck(boolean flag) {
        String pathstr = txtPathText.getText();
        String sepstr = sepText.getText();
        if (pathstr.isEmpty()) {
            fxUtils.WarningDialog("File Check", "Please input Text Data File Path.");
            return -1;
        }
        if (!Files.isRegularFile(Paths.get(pathstr))) {
            fxUtils.WarningDialog("File Check", "Text Data File Path is not file.");
            return -1;
        }
        if (sepstr.isEmpty()) {
            fxUtils.WarningDialog("File Check", "Please input Separate Char.");
            return -1;
        }
        // Stays null when the final pattern box is ticked, and is passed to getColumnCount as
        // null.
        String dttxt = null;
        if (finalCheck.isSelected() == false) {
            dttxt = convertTimePattern(tpatText.getText());
            try {
                // Only the pattern syntax is tested here; ofPattern throws
                // IllegalArgumentException for unknown letters.
                DateTimeFormatter.ofPattern(dttxt);
            } catch (Exception e) {
                fxUtils.WarningDialog("File Check", "Time Pattern is wrong.");
                return -1;
            }
        }
        TxtTYFile tf = new TxtTYFile(txtPathText.getScene().getWindow());
        // The count excludes the time column, as the message "Time + 3 column data" for three
        // value columns shows.
        int cnt = tf.getColumnCount(pathstr, encodeChoice.getValue(), dttxt, sepstr);
        if (cnt > 0) {
            if (flag == true) {
                fxUtils.InformationDialog("File Check", "Time + " + Integer.toString(cnt) + " column data.");
            }
            return cnt;
        }
        return 0;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The encoding list is fixed to these three charsets.
        List<Charset> encList = new ArrayList();
        encList.add(Charset.forName("UTF-8"));
        encList.add(Charset.forName("MS932"));
        encList.add(Charset.forName("EUC-JP"));
        encodeChoice.setItems(FXCollections.observableArrayList(encList));
        timeUnitChoice.setItems(FXCollections.observableArrayList(ScTime.Unit.values()));
        typeChoice.setItems(FXCollections.observableArrayList(TYChart.ChartType.values()));
        // The listener also fires when SettingToGUI sets the loaded chart type, so the enabled
        // controls match the stored type. Circle disables the bar controls, Bar disables the
        // circle controls, and any other type enables both groups.
        typeChoice.getSelectionModel().selectedItemProperty().addListener(
                (observ, oldval, newval) -> {
                    switch (newval) {
                        case Circle:
                            barColorLabel.setDisable(true);
                            barColorChoice.setDisable(true);
                            barStartLabel.setDisable(true);
                            barStartChoice.setDisable(true);
                            cirColorLabel.setDisable(false);
                            cirColorChoice.setDisable(false);
                            cirRadiusLabel.setDisable(false);
                            cirRadiusText.setDisable(false);
                            break;
                        case Bar:
                            barColorLabel.setDisable(false);
                            barColorChoice.setDisable(false);
                            barStartLabel.setDisable(false);
                            barStartChoice.setDisable(false);
                            cirColorLabel.setDisable(true);
                            cirColorChoice.setDisable(true);
                            cirRadiusLabel.setDisable(true);
                            cirRadiusText.setDisable(true);
                            break;
                        default:
                            barColorLabel.setDisable(false);
                            barColorChoice.setDisable(false);
                            barStartLabel.setDisable(false);
                            barStartChoice.setDisable(false);
                            cirColorLabel.setDisable(false);
                            cirColorChoice.setDisable(false);
                            cirRadiusLabel.setDisable(false);
                            cirRadiusText.setDisable(false);
                            break;
                    }
                }
        );

        barStartChoice.setItems(FXCollections.observableArrayList(TYChart.BarStart.values()));
        markerUnitChoice.setItems(FXCollections.observableArrayList(ScTime.Unit.values()));
        yRangeChoice.setItems(FXCollections.observableArrayList(ScYAxis.YRange.values()));
        // Like the type listener, this runs when SettingToGUI selects the stored range, so only a
        // Manual range leaves the max and min fields editable.
        yRangeChoice.getSelectionModel().selectedItemProperty().addListener(
                (observ, oldval, newval) -> {
                    if (newval == ScYAxis.YRange.Manual) {
                        yMaxText.setDisable(false);
                        yMinText.setDisable(false);
                    } else {
                        yMaxText.setDisable(true);
                        yMinText.setDisable(true);
                    }
                }
        );
    }

    @FXML
    private void refButtonAction(ActionEvent event) {
        List<FileChooser.ExtensionFilter> extlist = new ArrayList();
        extlist.add(new FileChooser.ExtensionFilter(
                "Text TY Data File", "*.txt", "*.csv"));
        extlist.add(new FileChooser.ExtensionFilter(
                "All File", "*.*"));
        // The chosen path is written into the text field passed in, not into the Setting.
        FxUtils.FileSelectDialog("Text TY Data File Select", txtPathText, extlist);
    }

    @FXML
    private void checkButtonAction(ActionEvent event) {
        // Passing true shows the column count when the check succeeds.
        TxtFileCheck(true);
    }

    /**
     * Applies the same enable rule as SettingToGUI, so GUIToSetting skips exactly the fields
     * disabled here.
     */
    @FXML
    private void syncCheckAction(ActionEvent event) {
        if (syncCheck.isSelected() == true) {
            lastTimeText.setDisable(true);
            timeLengthText.setDisable(true);
            timeUnitChoice.setDisable(true);
        } else {
            lastTimeText.setDisable(false);
            timeLengthText.setDisable(false);
            timeUnitChoice.setDisable(false);
        }
    }

    @FXML
    private void okButtonAction(ActionEvent event) {
        // On failure the window stays open, since a warning has already been shown.
        if (GUIToSetting() == false) {
            return;
        }
        handleCloseAction(true);
    }

    @FXML
    private void cancelButtonAction(ActionEvent event) {
        handleCloseAction(false);
    }

    /**
     * Result is set before the window is hidden, so a caller that resumes once the window closes
     * reads the final value.
     */
    private void handleCloseAction(boolean result) {
        Result = result;
        txtPathText.getScene().getWindow().hide();
    }

    /**
     * While the final pattern is ticked, TxtFileCheck skips converting and checking the pattern
     * text.
     */
    @FXML
    private void finalCheckAction(ActionEvent event) {
        if (finalCheck.isSelected() == true) {
            tpatText.setDisable(true);
         } else {
            tpatText.setDisable(false);
        }
    }
}
