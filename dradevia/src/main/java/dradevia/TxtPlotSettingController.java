/*
 * Backs a modal dialog that edits a Setting for plotting text-file data: the file, its encoding
 * and separator, the time axis, the Y axis, the baseline and marker, and the channel list. The
 * caller loads the FXML, which runs initialize to fill the choice boxes and build the table
 * columns. It then calls setSetting, which copies the Setting into the controls and the channels
 * into a table of clones. OK runs GUIToSetting, which checks every input before writing any of it
 * back, then closes the window. Cancel only closes it. The caller reads Result once the window is
 * hidden.
 */
package dradevia;

import PrileRio.FxUtils;
import PrileRio.MaxMinData;
import PrileRio.ScGraph.ScChAxis;
import PrileRio.ScGraph.ScChannel;
import PrileRio.ScGraph.ScTime;

import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * FXML Controller class
 *
 */
public class TxtPlotSettingController implements Initializable {
    /**
     * Reset to false by setSetting and set by handleCloseAction just before the window hides, so
     * it is true only after OK passed validation.
     */
    public boolean Result;
    
    /**
     * The caller's object, edited in place and only by GUIToSetting, so Cancel leaves it
     * unchanged.
     */
    private Setting setting;
    /**
     * Clones of the Setting's channels, which the add, delete and reorder actions change. They
     * reach the Setting's channel map only when OK succeeds.
     */
    private ObservableList<ScChannel> tableList;
    
    /**
     * Built in setSetting from the dialog's window, so any handler that shows a warning needs
     * setSetting to have run first.
     */
    private FxUtils fxUtils;
    
    @FXML
    private TextField lastTimeText;
    @FXML
    private TextField timeLengthText;
    @FXML
    private ChoiceBox<ScTime.Unit> timeUnitChoice;
    @FXML
    private TextField yMagText;
    @FXML
    private CheckBox baseCheck;
    @FXML
    private ColorPicker baseColorPick;
    @FXML
    private Label markerPosLabel;
    @FXML
    private TextField markerPosText;
    @FXML
    private ChoiceBox<ScTime.Unit> markerUnitChoice;
    @FXML
    private ColorPicker markerColorPick;
    @FXML
    private TextField stTimeText;
    @FXML
    private ChoiceBox<ScChAxis.YRange> yRangeChoice;
    @FXML
    private TextField yMinText;
    @FXML
    private TextField yMaxText;
    @FXML
    private CheckBox zeroCheck;
    @FXML
    private CheckBox filterCheck;
    @FXML
    private TextField txtPathText;
    @FXML
    private ChoiceBox<Charset> encodeChoice;
    @FXML
    private Spinner<Integer> stepSpin;
    @FXML
    private TableView<ScChannel> chTableView;
    @FXML
    private TableColumn<ScChannel, String> chCol;
    @FXML
    private TableColumn<ScChannel, String> nameCol;
    @FXML
    private CheckBox syncCheck;
    @FXML
    private TextField sepText;
    @FXML
    private ChoiceBox<ScTime.Unit> stepUnitChoice;
    
    /**
     * The scene must already be attached to a window here, because both fxUtils and later dialogs
     * take their owner from it.
     */
    public void setSetting(Setting setting) {
        Result = false;
        this.setting = setting;
        fxUtils = new FxUtils(txtPathText.getScene().getWindow());
        
        SettingToGUI();
    }
    
    /**
     * In active mode the sync box is disabled and is not loaded from the setting. Outside active
     * mode the marker position controls are disabled instead. The time fields are filled even when
     * sync has disabled them, so unticking sync shows the stored values.
     */
    private void SettingToGUI() {
        filterCheck.setSelected(setting.getFilterUse());
        
        txtPathText.setText(setting.getTxtFilePath());
        encodeChoice.setValue(setting.getTxtEncode());
        sepText.setText(setting.getTxtSeparate());
        stTimeText.setText(setting.getStTimeStr());
        stepSpin.getValueFactory().setValue(setting.getStepVal());
        stepUnitChoice.getSelectionModel().select(setting.getStepUnit());
        
        lastTimeText.setText(setting.getLastTimeStr());
        if (setting.getActiveMode()) {
            syncCheck.setDisable(true);
        } else {
            syncCheck.setSelected(setting.getViewTimeSync());
            if (syncCheck.isSelected()) {
                lastTimeText.setDisable(true);
                timeLengthText.setDisable(true);
                timeUnitChoice.setDisable(true);
            }
        }
        timeLengthText.setText(Long.toString(setting.getTimeLength()));
        timeUnitChoice.getSelectionModel().select(setting.getTimeUnit());
        
        yMagText.setText(Double.toString(setting.getYMag()));
        yRangeChoice.getSelectionModel().select(setting.getYRange());
        zeroCheck.setSelected(setting.getZeroCenter());
        yMaxText.setText(Double.toString(setting.getYManual().maxValue));
        yMinText.setText(Double.toString(setting.getYManual().minValue));
        
        baseCheck.setSelected(setting.getBaselineUse());
        if (baseCheck.isSelected()) {
            baseColorPick.setDisable(false);
        } else {
            baseColorPick.setDisable(true);
        }
        baseColorPick.valueProperty().setValue(setting.getBaselineColor());
        
        markerColorPick.valueProperty().setValue(setting.getMarkerColor());
        if (setting.getActiveMode()) {
            markerPosText.setText(Long.toString(setting.getMarkerVal()));
            markerUnitChoice.getSelectionModel().select(setting.getMarkerUnit());
        } else {
            markerPosLabel.setDisable(true);
            markerPosText.setDisable(true);
            markerUnitChoice.setDisable(true);
        }
        
        // A channel whose clone throws is left out of the table, and so it is also absent from the
        // map that GUIToSetting rebuilds on OK.
        List<ScChannel> chList = new ArrayList<>();
        for (ScChannel scch : setting.getChMap().values()) {
            try {
                ScChannel newch = scch.clone();
                chList.add(newch);
            } catch (Exception e) {      
            }
        }
        tableList = FXCollections.observableArrayList(chList);
        chTableView.setItems(tableList);
    }
    
    /**
     * Runs all checks first and returns false at the first failure, before any setter is called,
     * so a rejected dialog never half-updates the setting. The parse calls further down rely on
     * these checks having passed.
     */
    private boolean GUIToSetting() {
        // TxtFileCheck returns -1 for bad input and 0 when no columns are found, so both count as
        // failure.
        if (TxtFileCheck(false) <= 0) {
            return false;
        }
        
        if (!fxUtils.CheckTime("Start Time", stTimeText.getText())) {
            return false;
        }
        
        // With sync ticked, the last time and time length are neither checked nor written, and the
        // setting keeps its earlier values.
        if (!syncCheck.isSelected()) {
            if (!lastTimeText.isDisable()) {
                if (!fxUtils.CheckTime("Last Time", lastTimeText.getText())) {
                    return false;
                }
            }
            if (!fxUtils.CheckLong("Time Length", timeLengthText.getText(), Long.MIN_VALUE, Long.MAX_VALUE)) {
                return false;
            }
        }
        
        // The lower bound is 0.0, so a zero magnification is accepted here.
        if (!fxUtils.CheckDouble("Y Magnification", yMagText.getText(), 0.0, Double.MAX_VALUE)) {
            return false;
        }
        // The bounds are checked only for a Manual range. Equal values pass. For example, max 5
        // and min 10 give 5 < 10, which shows the warning and returns false.
        if (yRangeChoice.getValue() == ScChAxis.YRange.Manual) {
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
        
        // The marker position is read only in active mode, and its lower bound of -1 lets -1
        // through.
        if (setting.getActiveMode()) {
            if (!fxUtils.CheckLong("Marker Position", markerPosText.getText(), -1, Long.MAX_VALUE)) {
                return false;
            }
        }
        
        //setting apply
        setting.setFilterUse(filterCheck.isSelected());
        
        setting.setTxtFilePath(txtPathText.getText());
        setting.setTxtEncode(encodeChoice.getValue());
        setting.setTxtSeparate(sepText.getText());
        setting.setStTimeStr(stTimeText.getText());
        setting.setStepVal(stepSpin.getValue());
        setting.setStepUnit(stepUnitChoice.getValue());
        
        setting.setViewTimeSync(syncCheck.isSelected());
        if (!setting.getViewTimeSync()) {
            setting.setLastTimeStr(lastTimeText.getText());
            setting.setTimeLength(Long.parseLong(timeLengthText.getText()));
            setting.setTimeUnit(timeUnitChoice.getSelectionModel().getSelectedItem());
        }
        
        setting.setYMag(Double.parseDouble(yMagText.getText()));
        setting.setYRange(yRangeChoice.getValue());
        // For any other range the stored manual bounds stay as they were.
        if (setting.getYRange() == ScChAxis.YRange.Manual) {
            double max = Double.parseDouble(yMaxText.getText());
            double min = Double.parseDouble(yMinText.getText());
            setting.setYManual(new MaxMinData(max, min));
        }
        setting.setZeroCenter(zeroCheck.isSelected());
        
       
        setting.setBaselineUse(baseCheck.isSelected());
        // The baseline colour is saved only when the baseline is on, so a colour picked while the
        // baseline is off is dropped.
        if (setting.getBaselineUse()) {
            setting.setBaselineColor(baseColorPick.getValue());
        }
        if (setting.getActiveMode()) {
            setting.setMarkerVal(Long.parseLong(markerPosText.getText()));
            setting.setMarkerUnit(markerUnitChoice.getSelectionModel().getSelectedItem());
        }
        setting.setMarkerColor(markerColorPick.getValue());
        
        // The map is emptied and refilled from the table, keyed by channel number. If two rows
        // shared a number, the later row would replace the earlier one.
        Map<Integer, ScChannel> chmap = setting.getChMap();
        chmap.clear();
        for (ScChannel scch : tableList) {
            chmap.put(scch.getCh(), scch);
        }
        
        return true;
    }

    /**
     * Returns -1 when the path is empty, the path is not a regular file, or the separator is
     * empty. Otherwise it returns the column count when that is positive, or 0. Only a flag of
     * true reports the count in an information dialog.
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
        
        //separate check
        TxtDataFile tf = new TxtDataFile(txtPathText.getScene().getWindow());
        // The count depends on the encoding and separator currently selected, so changing either
        // can change how many columns the channel dialog is offered.
        int cnt = tf.getColumnCount(pathstr, encodeChoice.getValue(), sepstr);
        if (cnt > 0) {
            if (flag) {
                fxUtils.InformationDialog("File Check", Integer.toString(cnt) + " column data.");
            }
            return cnt;
        } else {
            return 0;
        }
    }
    
    /**
     * Runs during FXML loading, before setSetting, so it only prepares the controls and touches
     * neither setting nor fxUtils.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The step spinner accepts only 1 through Integer.MAX_VALUE.
        FxUtils.SetIntegerSpinner(stepSpin, 1, Integer.MAX_VALUE);
        
        List<Charset> encList = new ArrayList<>();
        encList.add(Charset.forName("UTF-8"));
        encList.add(Charset.forName("MS932"));
        encList.add(Charset.forName("EUC-JP"));
        encodeChoice.setItems(FXCollections.observableArrayList(encList));
                              
        stepUnitChoice.setItems(FXCollections.observableArrayList(ScTime.Unit.values()));
        timeUnitChoice.setItems(FXCollections.observableArrayList(ScTime.Unit.values()));
        markerUnitChoice.setItems(FXCollections.observableArrayList(ScTime.Unit.values()));
        
        yRangeChoice.setItems(FXCollections.observableArrayList(ScChAxis.YRange.values()));
        // The listener is added before SettingToGUI selects the stored range, so that first
        // selection already enables or disables the max and min fields correctly.
        yRangeChoice.getSelectionModel().selectedItemProperty()
                .addListener((ObservableValue<? extends ScChAxis.YRange> observ, ScChAxis.YRange oldval, ScChAxis.YRange newval) -> {
                    if (newval == ScChAxis.YRange.Manual) {
                        yMaxText.setDisable(false);
                        yMinText.setDisable(false);
                    } else {
                        yMaxText.setDisable(true);
                        yMinText.setDisable(true);
                    }
                });
        
        // PropertyValueFactory finds the ScChannel getters by name through reflection, so a
        // renamed getter leaves these cells blank instead of failing to compile.
        chCol.setCellValueFactory(new PropertyValueFactory<>("ChStr"));
        nameCol.setCellValueFactory(new PropertyValueFactory<>("ChName"));
        
        TableColumn<ScChannel, String> colorColumn = new TableColumn<>("Color");
        colorColumn.setSortable(false);
        // The colour cell reads a web colour string and draws it as a swatch next to the text.
        colorColumn.setCellFactory(param -> new ColorTableCell());
        colorColumn.setCellValueFactory(new PropertyValueFactory("ChWebColor"));
        chTableView.getColumns().add(colorColumn);
        
        // This column has no cell value factory, so its item is always null. ButtonCell decides
        // what to show from the empty flag alone.
        TableColumn<ScChannel, Boolean> btnColumn = new TableColumn<>("Action");
        btnColumn.setSortable(false);
        btnColumn.setCellFactory(param -> new ButtonCell());
        chTableView.getColumns().add(btnColumn);
    }
    
    /**
     * Returns true, after a warning naming the existing entry, when any table row already uses the
     * channel number. Otherwise it returns false.
     */
    private boolean ChDuplicateCheck(int ch) {
        for (ScChannel scch : tableList) {
            if (scch.getCh() == ch) {
                fxUtils.WarningDialog("Channel Setting",
                        "[" + scch.getChStr()+ "] has already been registered");
                return true;
            }
        }
        return false;
    }
    
    /**
     * Converts the spinner value and the chosen step unit into milliseconds through
     * ScTime.GetMilliTime, and passes the result to the channel dialog.
     */
    private long CalcStepMs() {
        int step = stepSpin.getValue();
        return ScTime.GetMilliTime(step, stepUnitChoice.getValue());
    }
    
    
    /**
     * A null channel means add, and an existing one means modify. The file must pass TxtFileCheck
     * first so the dialog knows how many columns it can offer.
     */
    private void ShowChSettingDialog(ScChannel scch) {
        int colcnt = TxtFileCheck(false);
        if (colcnt <= 0) {
            return;
        }
        long step = CalcStepMs();
        
        FXMLLoader loader;
        try {
            loader = new FXMLLoader(getClass().getResource("ChSetting.fxml"));
            loader.load();
            ChSettingController controller = loader.getController();
            Scene scene = new Scene(loader.getRoot());
            
            Stage addDialog = new Stage(StageStyle.UTILITY);
            addDialog.setScene(scene);
            addDialog.initOwner(txtPathText.getScene().getWindow());
            // Window-modal on this dialog's window, so showAndWait blocks here until the channel
            // dialog closes.
            addDialog.initModality(Modality.WINDOW_MODAL);
            if (scch == null) {
                addDialog.setTitle("Add Channel");
            } else {
                addDialog.setTitle("Modify Channel");
            }
            

            controller.SetSetting(scch, colcnt, step, tableList);
            addDialog.showAndWait();
            if (controller.Result) {
                // Only an added channel is appended, and only if its number is not already in the
                // table. For a modified channel the list itself is left alone and the table is
                // just redrawn.
                if ((scch == null) && (!ChDuplicateCheck(controller.channel.getCh()))) {
                    tableList.add(controller.channel);
                }
                chTableView.refresh();
            }
        } catch (Exception ex) {
            // Any exception from loading or showing the channel dialog is reported in an error
            // dialog, and the table stays as it was.
            fxUtils.ErrorDialog("Channel Setting", "Dialog create failed. " + ex.getMessage());
        }
    }
    
    @FXML
    private void baseCheckAction(ActionEvent event) {
        if (baseCheck.isSelected()) {
            baseColorPick.setDisable(false);
        } else {
            baseColorPick.setDisable(true);
        }
    }
    
    @FXML
    private void checkButtonAction(ActionEvent event) {
        TxtFileCheck(true);
    }
    
    @FXML
    private void refButtonAction(ActionEvent event) {
        List<FileChooser.ExtensionFilter> extlist = new ArrayList<>();
        extlist.add(new FileChooser.ExtensionFilter("Text Data File", "*.txt", "*.csv"));
        extlist.add(new FileChooser.ExtensionFilter("All File", "*.*"));
        FxUtils.FileSelectDialog("Text Data File Select", txtPathText, extlist);
    }
    
    @FXML
    private void addButtonAction(ActionEvent event) {
        // Adding is refused once the table holds Setting.CHMAX channels.
        if (tableList.size() == Setting.CHMAX) {
            fxUtils.WarningDialog("Channel Setting",
                    "The maximum number of registrations is " + Integer.toString(Setting.CHMAX));
            return;
        }
        ShowChSettingDialog(null);
    }

    @FXML
    private void deleteButtonAction(ActionEvent event) {
        // A selected index of -1 means nothing is selected. The upper bound also guards against a
        // selection left over after a removal.
        int idx = chTableView.getSelectionModel().getSelectedIndex();
        if ((idx < 0) || (idx >= tableList.size())) {
            fxUtils.WarningDialog("Delete Channel", "Item is not selected.");
            return;
        }
        
        ScChannel scch = tableList.get(idx);
        // The row is removed only if the user confirms.
        if (fxUtils.ConfirmDialog("Delete Channel", "[" + scch.getChStr() + "] " + scch.getChName()
                + " is delete.\nDo you want to continue?")) {
            tableList.remove(idx);
            chTableView.refresh();
        }
    }

    @FXML
    private void upButtonAction(ActionEvent event) {
        // Row 0 cannot move up. For example, index 2 is removed and reinserted at 1. It is
        // selected again afterwards because removing the item clears its selection.
        int idx = chTableView.getSelectionModel().getSelectedIndex();
        if ((idx < 1) || (idx >= tableList.size())) {
            return;
        }
        
        ScChannel sch = tableList.remove(idx);
        tableList.add(idx - 1, sch);
        chTableView.refresh();
        chTableView.getSelectionModel().select(sch);
    }
    
    @FXML
    private void downButtonAction(ActionEvent event) {
        // The last row cannot move down, since idx + 1 would be past the end of the list.
        int idx = chTableView.getSelectionModel().getSelectedIndex();
        if ((idx < 0) || (idx + 1 >= tableList.size())) {
            return;
        }
        
        ScChannel sch = tableList.remove(idx);
        tableList.add(idx + 1, sch);
        chTableView.refresh();
        chTableView.getSelectionModel().select(sch);
    }

    /**
     * Applies the same enabling rule that SettingToGUI uses when the dialog opens.
     */
    @FXML
    private void syncCheckAction(ActionEvent event) {
        if (syncCheck.isSelected()) {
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
        // The window stays open when validation fails, so the user can correct the entry.
        if (!GUIToSetting()) {
            return;
        }
        handleCloseAction(true);
    }
    
    @FXML
    private void cancelButtonAction(ActionEvent event) {
        handleCloseAction(false);
    }
    
    private void handleCloseAction(boolean result) {
        // Result is set before hide so the code waiting on the window sees the outcome.
        Result = result;
        txtPathText.getScene().getWindow().hide();
    }
    
    /**
     * Each cell keeps a single button, and the click looks up the row by the cell's current index.
     * Cells are reused as rows scroll, so an item stored at creation could point at the wrong row.
     */
    private class ButtonCell extends TableCell<ScChannel, Boolean> {
        final Button cellButton = new Button("setting");
        ButtonCell() {
            cellButton.setMinWidth(70);
            
            cellButton.setOnAction((t) -> {
                ScChannel item = getTableView().getItems().get(getIndex());
                // Writes the channel number and name to standard output before opening the dialog.
                System.out.println(item.getCh() + ":" + item.getChName());
                ShowChSettingDialog(item);
            });
        }
        
        @Override
        protected void updateItem(Boolean t, boolean empty) {
            super.updateItem(t, empty);
            // Rows that exist have a null item, because the column has no value factory, so only
            // the empty flag hides the button on rows without data.
            if (!empty) {
                setGraphic(cellButton);
            } else {
                setGraphic(null);
            }
        }
    }
    
    /**
     * Shows the channel's web colour string as a 20 by 20 swatch with the string beside it.
     */
    private class ColorTableCell extends TableCell<ScChannel, String> {
    
        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                Rectangle rect = new Rectangle(20, 20);    
                // Color.web throws IllegalArgumentException for a string it cannot parse, so the
                // value must be a valid web colour.
                rect.setFill(Color.web(item));
                
                setGraphic(rect);
                setText(item);
            } else {
                setGraphic(null);
                setText(null);
            }
        }
    }
    
}
