/*
 * Edits a Setting in a modal JavaFX dialog. setSetting copies the setting's values into the
 * controls, and listeners on the file-source and time-mode choices enable, disable or hide the
 * dependent fields. The OK handler then validates every field before anything is written back.
 * Channels are edited in a list of clones shown in the table, so the setting's channel map changes
 * only when OK succeeds. The channel-table file and charset last picked in either sub-dialog are
 * kept in chtbl and chtbl_cs and passed to the next sub-dialog.
 */
package norvatix;

import PrileRio.FxUtils;
import PrileRio.MaxMinData;
import PrileRio.ScGraph.ScChAxis.YRange;
import PrileRio.ScGraph.ScChannel;
import PrileRio.ScGraph.ScTime;
import PrileRio.TimeFiles;
import PrileRio.WinChannel;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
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
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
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
import norvatix.Setting.SelectMode;

public class NorvaTixSettingController implements Initializable {

    /**
     * False until OK passes validation and closes the window, and reset by each setSetting call;
     * callers read it after the window has been hidden.
     */
    public boolean Result;
    
    /**
     * The object being edited; GUIToSetting is the only method here that writes to it.
     */
    private Setting setting;
    
    @FXML private TextField rootPathText;
    @FXML private TextField filePatternText;
    @FXML private TextField timeLengthText;
    @FXML private ChoiceBox<ScTime.Unit> timeUnitChoice;
    @FXML private TextField lastTimeText;
    @FXML private TextField yMagText;
    @FXML private ChoiceBox<YRange> yRangeChoice;
    @FXML private TextField yMinText;
    @FXML private TextField yMaxText;
    @FXML private ChoiceBox<ScTime.Unit> markerUnitChoice;
    @FXML private TextField markerPosText;
    @FXML private ColorPicker markerColorPick;
    @FXML private TableView<ScChannel> chTableView;
    @FXML private TableColumn<ScChannel,String> chCol;
    @FXML private TableColumn<ScChannel,String> nameCol;
    @FXML private Label markerPosLabel;
    @FXML private CheckBox baseCheck;
    @FXML private ColorPicker baseColorPick;
    @FXML private CheckBox timeRangeCheck;
    @FXML private TextField stTimeText;
    @FXML private Label stTimeLabel;
    @FXML private Label enTimeLabel;
    @FXML private TextField enTimeText;
    
    /**
     * Clones of the setting's channels in display order. Add, modify, delete and move act only on
     * this list, and it is copied into the channel map when OK succeeds.
     */
    ObservableList<ScChannel> tableList;

    /**
     * Channel-table file offered to the sub-dialogs; null when none is known, and then the
     * setting's stored path is left as it was on OK.
     */
    private File chtbl;
    private Charset chtbl_cs;
    
    private FxUtils fxUtils;
    
    @FXML private Label filePatternLabel;
    @FXML private javafx.scene.control.Button patternButton;
    @FXML private javafx.scene.control.Button refButton;
    @FXML private TextField filePathText;
    @FXML private CheckBox zeroCheck;
    @FXML private CheckBox filterCheck;
    @FXML private Label pathLabel;
    @FXML private ChoiceBox<SelectMode> fileChoice;
    @FXML private TextField wtxtPathText;
    @FXML private ChoiceBox<Charset> encodeChoice;
    @FXML private Label encodeLabel;
    @FXML private ChoiceBox<String> timeModeChoice;
    
    /**
     * Stores the setting to edit and shows its values in the dialog.
     * @param setting
     */
    
    public void setSetting(Setting setting){
        // Reset first so that a reused controller does not report an earlier OK.
        Result = false;
        this.setting = setting;
        // Reads the owner window from the scene, so this method must be called after the dialog's
        // scene is on a window.
        fxUtils = new FxUtils(rootPathText.getScene().getWindow());
        // The time-mode items depend on the setting's active mode, so they are built before
        // SettingToGUI selects a value; the listener added there fires on that selection.
        makeTimeModeChoice();
        SettingToGUI();
    }
    
    /**
     * Shows exactly one of the three path fields for the chosen source. Both WIN sources disable
     * the pattern controls and the time-range check, and the default branch restores them. The
     * final TimeRangeChanged call is needed because the check box's disabled state may have just
     * changed.
     */
    private void FileSelChanged(){
        switch(fileChoice.getValue()){
            case WINBinary:
                pathLabel.setText("WIN File");
                filePathText.setVisible(true);
                wtxtPathText.setVisible(false);
                rootPathText.setVisible(false);
                encodeLabel.setVisible(false);
                encodeChoice.setVisible(false);
                filePatternLabel.setDisable(true);
                filePatternText.setDisable(true);
                patternButton.setDisable(true);
                timeRangeCheck.setDisable(true);
                // Online needs pattern mode. Setting Normal here fires the time-mode listener,
                // which re-enables the last-time and length inputs.
                if("Online".equals(timeModeChoice.getValue()))timeModeChoice.setValue("Normal");
                break;
            case WINText:
                pathLabel.setText("WIN Text File");
                filePathText.setVisible(false);
                wtxtPathText.setVisible(true);
                rootPathText.setVisible(false);
                encodeLabel.setVisible(true);
                encodeChoice.setVisible(true);
                filePatternLabel.setDisable(true);
                filePatternText.setDisable(true);
                patternButton.setDisable(true);
                timeRangeCheck.setDisable(true);
                if("Online".equals(timeModeChoice.getValue()))timeModeChoice.setValue("Normal");
                break;
            default:
                pathLabel.setText("File Root Path");
                filePathText.setVisible(false);
                wtxtPathText.setVisible(false);
                rootPathText.setVisible(true);
                encodeLabel.setVisible(false);
                encodeChoice.setVisible(false);
                filePatternLabel.setDisable(false);
                filePatternText.setDisable(false);
                patternButton.setDisable(false);
                timeRangeCheck.setDisable(false);
                break;
        }
        TimeRangeChanged();
    }
    
    /**
     * In active mode SyncActive is not offered. Normal enables last time and length; Online keeps
     * length but locks last time and the time range; any other value (SyncActive) locks all three
     * time inputs. The time-range check is re-enabled only in pattern mode.
     */
    private void makeTimeModeChoice(){
        if(setting.getActiveMode()) timeModeChoice.setItems(FXCollections.observableArrayList(new String[]{"Normal","Online"}));
        else timeModeChoice.setItems(FXCollections.observableArrayList(new String[]{"Normal","SyncActive","Online"}));
        timeModeChoice.getSelectionModel().selectedItemProperty().addListener(
            (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                switch(newValue){
                    case "Normal":
                        lastTimeText.setDisable(false);
                        timeLengthText.setDisable(false);
                        timeUnitChoice.setDisable(false);
                        if(fileChoice.getValue() == SelectMode.Pattern){
                            timeRangeCheck.setDisable(false);
                        }
                        break;
                    case "Online":
                        if(fileChoice.getValue() != SelectMode.Pattern){
                            // Putting oldValue back re-enters this listener, which reapplies the
                            // old mode's states, so the return skips the rest of this call.
                            fxUtils.WarningDialog("Time Mode Select", "Online can not be selected except for pattern mode.");
                            timeModeChoice.setValue(oldValue);
                            return;
                        }
                        lastTimeText.setDisable(true);
                        timeLengthText.setDisable(false);
                        timeUnitChoice.setDisable(false);
                        timeRangeCheck.setDisable(true);
                        break;
                    default:
                        lastTimeText.setDisable(true);
                        timeLengthText.setDisable(true);
                        timeUnitChoice.setDisable(true);
                        if(fileChoice.getValue() == SelectMode.Pattern){
                            timeRangeCheck.setDisable(false);
                        }
                        break;
                }
                TimeRangeChanged();
            });
    }
    
    /**
     * The start and end inputs are enabled only when the range check is both enabled and ticked,
     * so a ticked box that FileSelChanged has disabled still locks them.
     */
    private void TimeRangeChanged(){
        if(timeRangeCheck.isDisable() || timeRangeCheck.isSelected() == false){
            stTimeLabel.setDisable(true);
            stTimeText.setDisable(true);
            enTimeLabel.setDisable(true);
            enTimeText.setDisable(true);
        }
        else{
            stTimeLabel.setDisable(false);
            stTimeText.setDisable(false);
            enTimeLabel.setDisable(false);
            enTimeText.setDisable(false);
        }
    }

    /**
     * Order matters. The file mode is set before the time mode because the Online branch of the
     * listener reads fileChoice. The range check is ticked before the explicit FileSelChanged call
     * so that its TimeRangeChanged sees the loaded state.
     */
    private void SettingToGUI(){
        fileChoice.setValue(setting.getFileSelMode());
        // Online wins when both the online and sync flags are set.
        if(setting.getOnlineMode()) timeModeChoice.setValue("Online");
        else if(setting.getViewTimeSync()) timeModeChoice.setValue("SyncActive");
        else timeModeChoice.setValue("Normal");
        
        wtxtPathText.setText(setting.getTxtFilePath());
        encodeChoice.setValue(setting.getTxtEncode());
        filePathText.setText(setting.getFilePath());
        rootPathText.setText(setting.getRootPath());
        filePatternText.setText(setting.getFilePattern());

        lastTimeText.setText(setting.getLastTimeStr());

        stTimeText.setText(setting.getStTimeRangeStr());
        enTimeText.setText(setting.getEnTimeRangeStr());
        filterCheck.setSelected(setting.getFilterUse());
        timeRangeCheck.setSelected(setting.getTimeRangeFix());

        FileSelChanged();
        
        timeLengthText.setText(Long.toString(setting.getTimeLength()));
        timeUnitChoice.getSelectionModel().select(setting.getTimeUnit());

        yMagText.setText(Double.toString(setting.getYMag()));
        yRangeChoice.getSelectionModel().select(setting.getYRange());
        zeroCheck.setSelected(setting.getZeroCenter());
        yMaxText.setText(Double.toString(setting.getYManual().maxValue));
        yMinText.setText(Double.toString(setting.getYManual().minValue));
        baseCheck.setSelected(setting.getBaselineUse());
        // The baseline colour can only be edited while the baseline is turned on; baseCheckAction
        // keeps this in step afterwards.
        if(baseCheck.isSelected()) baseColorPick.setDisable(false);
        else baseColorPick.setDisable(true);
        baseColorPick.valueProperty().setValue(setting.getBaselineColor());

        markerColorPick.valueProperty().setValue(setting.getMarkerColor());
        // Outside active mode the marker inputs are not filled and stay disabled; GUIToSetting
        // likewise skips them then.
        if(setting.getActiveMode()){
            markerPosText.setText(Long.toString(setting.getMarkerVal()));
            markerUnitChoice.getSelectionModel().select(setting.getMarkerUnit());
        }
        else{
            markerPosLabel.setDisable(true);
            markerPosText.setDisable(true);
            markerUnitChoice.setDisable(true);
        }

        // Each channel is cloned so that sub-dialog edits do not reach the setting before OK. A
        // channel whose clone throws is left out of the table.
        List<ScChannel> chList = new ArrayList<>();
        for(ScChannel scch : setting.getChMap().values()){
            try{
                ScChannel newch = scch.clone();
                chList.add(newch);
            }catch (Exception ex){}
        }
        tableList = FXCollections.observableArrayList(chList);
        chTableView.setItems(tableList);

        // With no stored path, chtbl keeps its current value, which is null after initialize.
        if(setting.getChTablePath().isEmpty()){
            return;
        }
        chtbl = new File(setting.getChTablePath());
        // A stored path that is not an existing regular file is dropped, so it is neither offered
        // to the sub-dialogs nor written back on OK.
        if(chtbl.isFile()){
            chtbl_cs = setting.getChTableCharset();
        }
        else chtbl = null;        
    }

    /**
     * Runs every check first and writes nothing until all of them pass. On the first failure it
     * shows a warning and returns false, which keeps the dialog open.
     */
    private boolean GUIToSetting(){
        switch(fileChoice.getValue()){
            // The default branch covers pattern mode: it checks the root directory and the
            // pattern, checks the start and end times when the range box is ticked, and runs a
            // file search without showing the count.
            default:
                if(PatternCheck(false) == false)return false;
                break;
            case WINBinary:
                if(FileCheck() == false)return false;
                break;
            case WINText:
                if(TxtFileCheck() == false)return false;
                break;
        }
        // Disabled fields are skipped, so the last time is validated only in Normal mode.
        if(lastTimeText.isDisable() == false &&
                fxUtils.CheckTime("Last Time", lastTimeText.getText()) == false)
            return false;
        if(timeRangeCheck.isDisable() == false &&
                fileChoice.getValue() == SelectMode.Pattern){
            if(timeRangeCheck.isSelected()){
                // These parses have no error handling because PatternCheck has already run
                // CheckTime on both texts: in pattern mode with the box ticked it ran in the
                // branch above.
                LocalDateTime st = LocalDateTime.parse(stTimeText.getText(),ScTime.dtf);
                LocalDateTime en = LocalDateTime.parse(enTimeText.getText(),ScTime.dtf);
                // In Normal mode the last time must fall within start and end, both ends included.
                // For example, with a range of 10:00 to 12:00, 12:00 passes and 12:01 fails. In
                // other modes the end must be strictly after the start.
                if(lastTimeText.isDisable() == false){
                    LocalDateTime lt = LocalDateTime.parse(lastTimeText.getText(),ScTime.dtf);
                    if(lt.isBefore(st) || lt.isAfter(en)){
                        fxUtils.WarningDialog("Last Time",
                            "Please set the last time in the time range.");
                        return false;
                    }                
                }
                else{
                    if(en.isAfter(st) == false){
                        fxUtils.WarningDialog("Last Time",
                            "Please set the start time to the past from the end time.");
                        return false;
                    }
                }
            }
        }

        // The length may be any long, zero and negative included.
        if(timeLengthText.isDisable() == false &&
                fxUtils.CheckLong("Time Length", timeLengthText.getText(), Long.MIN_VALUE, Long.MAX_VALUE) == false)
            return false;
        // The magnification is limited by CheckDouble to the range 0 to Double.MAX_VALUE.
        if(fxUtils.CheckDouble("Y Magnification", yMagText.getText(), 0, Double.MAX_VALUE) == false)return false;
        if(yRangeChoice.getValue() == YRange.Manual){
            if(fxUtils.CheckDouble("Y Max", yMaxText.getText(), -Double.MAX_VALUE, Double.MAX_VALUE) == false)return false;
            if(fxUtils.CheckDouble("Y Min", yMinText.getText(), -Double.MAX_VALUE, Double.MAX_VALUE) == false)return false;
            double max = Double.parseDouble(yMaxText.getText());
            double min = Double.parseDouble(yMinText.getText());
            // Equal limits are accepted; only max below min is rejected.
            if(max < min){
                fxUtils.WarningDialog("Y Range", "Y Max should be set larger than Y Min");
                return false;
            }
        }
        // The marker position is checked only in active mode, where its input is enabled, and may
        // be -1 or above.
        if(setting.getActiveMode() && 
                (fxUtils.CheckLong("Marker Position", markerPosText.getText(), -1L, Long.MAX_VALUE) == false))
            return false;
        
        // Only the chosen source's path fields are written; the stored paths for the other sources
        // keep their old values.
        setting.setFileSelMode(fileChoice.getValue());
        switch(setting.getFileSelMode()){
            case WINBinary:
                setting.setFilePath(filePathText.getText());
                break;
            case WINText:
                setting.setTxtFilePath(wtxtPathText.getText());
                setting.setTxtEncode(encodeChoice.getValue());
                break;
            default:
                setting.setRootPath(rootPathText.getText());
                setting.setFilePattern(filePatternText.getText());
                break;
        }
        // Maps the mode text onto two flags: Normal clears both, Online sets only online, and any
        // other text sets only view sync.
        switch(timeModeChoice.getValue()){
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
        // The last time is stored only in Normal mode and the time range only outside Online,
        // matching the inputs that were enabled and validated above; in the other modes the old
        // stored values remain.
        if(setting.getOnlineMode() == false && setting.getViewTimeSync() == false){
            setting.setLastTimeStr(lastTimeText.getText());
        }
        if(setting.getOnlineMode() == false){
            setting.setTimeRangeFix(timeRangeCheck.isSelected());
            if(setting.getTimeRangeFix()){
                setting.setStTimeRangeStr(stTimeText.getText());
                setting.setEnTimeRangeStr(enTimeText.getText());
            }
        }
            
        // The length field is enabled in Normal and Online, exactly when view sync is false, so
        // this parse only sees text that CheckLong accepted.
        if(setting.getViewTimeSync() == false){
            setting.setTimeLength(Long.parseLong(timeLengthText.getText()));
            setting.setTimeUnit(timeUnitChoice.getSelectionModel().getSelectedItem());
        }
        setting.setFilterUse(filterCheck.isSelected());
        setting.setYMag(Double.parseDouble(yMagText.getText()));
        setting.setYRange(yRangeChoice.getValue());
        // Manual limits are saved only for Manual range; otherwise the stored limits are kept.
        if(setting.getYRange() == YRange.Manual){
            double max = Double.parseDouble(yMaxText.getText());
            double min = Double.parseDouble(yMinText.getText());
            setting.setYManual(new MaxMinData(max, min));
        }
        setting.setZeroCenter(zeroCheck.isSelected());
        setting.setBaselineUse(baseCheck.isSelected());
        // With the baseline off, the stored baseline colour is left unchanged.
        if(setting.getBaselineUse())setting.setBaselineColor(baseColorPick.getValue());
        if(setting.getActiveMode()){
            setting.setMarkerVal(Long.parseLong(markerPosText.getText()));
            setting.setMarkerUnit(markerUnitChoice.getSelectionModel().getSelectedItem());
        }
        setting.setMarkerColor(markerColorPick.getValue());

        // The map is cleared and refilled in table order, keyed by channel number. An entry with
        // the same number as an earlier one would replace it, but the add paths reject duplicates.
        Map<Integer,ScChannel> chmap = setting.getChMap();
        chmap.clear();
        for(ScChannel scch : tableList)
            chmap.put(scch.getCh(), scch);

        // A null chtbl leaves the setting's stored path and charset as they were.
        if(chtbl != null){
            setting.setChTablePath(chtbl.getAbsolutePath());
            setting.setChTableCharset(chtbl_cs);
        }
        
        return true;
    }

    /**
     * Runs when the FXML loads, before setSetting. It fills the choice lists, adds the listeners
     * and appends the colour and button columns to the FXML table.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        fileChoice.setItems(FXCollections.observableArrayList(SelectMode.values()));
        // Every change of source runs FileSelChanged, including the first selection made in
        // SettingToGUI.
        fileChoice.getSelectionModel().selectedItemProperty().addListener(
            (ObservableValue<? extends SelectMode> observable, SelectMode oldValue, SelectMode newValue) -> {
                FileSelChanged();
            });
        List<Charset> encList = new ArrayList<>();
        encList.add(StandardCharsets.UTF_8);
        // Three encodings are offered. Charset.forName throws if the runtime lacks one of them,
        // which aborts loading the dialog.
        encList.add(Charset.forName("MS932"));
        encList.add(Charset.forName("EUC-JP"));
        encodeChoice.setItems(FXCollections.observableArrayList(encList));
        
        timeUnitChoice.setItems(FXCollections.observableArrayList(ScTime.Unit.values()));
        markerUnitChoice.setItems(FXCollections.observableArrayList(ScTime.Unit.values()));
        yRangeChoice.setItems(FXCollections.observableArrayList(YRange.values()));
        // The Y max and min inputs are editable only for Manual range; selecting the stored range
        // in SettingToGUI fires this listener too.
        yRangeChoice.getSelectionModel().selectedItemProperty().addListener(
            (ObservableValue<? extends YRange> observable, YRange oldValue, YRange newValue) -> {
                if(newValue == YRange.Manual){
                    yMaxText.setDisable(false);
                    yMinText.setDisable(false);
                }
                else{
                    yMaxText.setDisable(true);
                    yMinText.setDisable(true);
                }
            });
        // PropertyValueFactory finds the value by name, here through a ChStr property or the
        // getChStr getter.
        chCol.setCellValueFactory(new PropertyValueFactory("ChStr"));
        nameCol.setCellValueFactory(new PropertyValueFactory("ChName"));
        TableColumn<ScChannel,String> colorColumn = new TableColumn<>("Color");
        colorColumn.setSortable(false);
        // Colour cells get the channel's ChWebColor string and draw it as a swatch next to the
        // text.
        colorColumn.setCellFactory((TableColumn<ScChannel, String> column) -> new ColorTableCell());
        colorColumn.setCellValueFactory(new PropertyValueFactory("ChWebColor"));
        chTableView.getColumns().add(colorColumn);
        // This column has no value factory, so its cells hold null items; ButtonCell tests only
        // the empty flag, so each filled row still shows a button.
        TableColumn<ScChannel,Boolean> btnColumn = new TableColumn<>("Action");
        btnColumn.setSortable(false);
        btnColumn.setCellFactory((TableColumn<ScChannel, Boolean> column) -> new ButtonCell());
        chTableView.getColumns().add(btnColumn);
        chtbl = null;
    }    
    
    /**
     * Scans tableList linearly; on the first channel with the same number it warns, naming that
     * channel, and returns true.
     */
    private boolean ChDuplicateCheck(int ch){
        for(ScChannel scch : tableList){
            if(scch.getCh()== ch){
                fxUtils.WarningDialog("Channel Setting", "[" + scch.getChStr() + "] has already been registered");
                return true;
            }
        }
        return false;
    }
    
    /**
     * Opens the channel-table picker as a window-modal utility dialog, and showAndWait blocks
     * until it closes. On OK each selected channel is appended unless it is already listed or the
     * limit is reached. Any exception, including a failure to load the FXML, is reported in an
     * error dialog.
     */
    private void ShowChTableDialog(){
        try{
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("ChTable.fxml"));
            loader.load();
            ChTableController controller = loader.getController();
            Scene scene = new Scene(loader.getRoot());
            Stage addDialog = new Stage(StageStyle.UTILITY);
            addDialog.setScene(scene);
            addDialog.initOwner(rootPathText.getScene().getWindow());
            addDialog.initModality(Modality.WINDOW_MODAL);
            addDialog.setTitle("Channel Table");
            controller.SetMultiSelect(true);
            if(chtbl != null)controller.SetChTablePath(chtbl,chtbl_cs);
            addDialog.showAndWait();
            if(controller.Result){
                if(controller.chSelectList.size() > 0){
                    for(WinChannel wch : controller.chSelectList){
                        // The limit is checked before each add, so adding stops at exactly CHMAX.
                        // For example, with two free slots and five new channels chosen, two are
                        // added, then one warning is shown and the rest are skipped.
                        if(tableList.size() == Setting.CHMAX){
                            fxUtils.WarningDialog("Channel Setting", "The maximum number of registrations is " + Integer.toString(Setting.CHMAX));
                            break;
                        }
                        // Each duplicate gets its own warning and is skipped without using up a
                        // slot.
                        if(ChDuplicateCheck(wch.getCh()))continue;
                        tableList.add(new ScChannel(wch));
                    }
                    chTableView.refresh();
                }
                // The picker's file replaces chtbl only after OK, even when it is null. The
                // charset is taken only with a non-null file, so otherwise the old chtbl_cs stays.
                chtbl = controller.chtbl;
                if(chtbl != null)chtbl_cs = controller.chtbl_cs;
            }
        }
        catch(Exception ex){
            fxUtils.ErrorDialog("Channel Setting", "Dialog create failed. " + ex.getMessage());
        }
   }
    
    /**
     * A null channel means add, and any other value means modify that table entry. The controller
     * also receives the whole table list. Unlike the multi-add dialog, the channel-table file is
     * copied back whether or not OK was pressed.
     */
    private void ShowChSettingDialog(ScChannel scch){
        try{
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("ChSetting.fxml"));
            loader.load();
            ChSettingController controller = loader.getController();
            Scene scene = new Scene(loader.getRoot());
            Stage addDialog = new Stage(StageStyle.UTILITY);
            addDialog.setScene(scene);
            addDialog.initOwner(rootPathText.getScene().getWindow());
            addDialog.initModality(Modality.WINDOW_MODAL);
            if(scch == null)addDialog.setTitle("Add Channel");
            else addDialog.setTitle("Modify Channel");
            controller.SetSetting(scch, tableList);
            if(chtbl != null)controller.SetChTablePath(chtbl,chtbl_cs);
            addDialog.showAndWait();
            if(controller.Result){
                // A new channel is appended only if its number is not listed yet. For a modified
                // channel, refresh redraws the rows so that changes to that object appear.
                if(scch == null){
                    if(ChDuplicateCheck(controller.channel.getCh()) == false)
                        tableList.add(controller.channel);
                }
                chTableView.refresh();
            }
            chtbl = controller.chtbl;
            if(chtbl != null)chtbl_cs = controller.chtbl_cs;
        }
        catch(Exception ex){
            fxUtils.ErrorDialog("Channel Setting", "Dialog create failed. " + ex.getMessage());
        }
    }
    
    
    /**
     * Each cell keeps one button, which is reused as the cell is recycled. The click reads the row
     * at the cell's current index, prints that channel's number and name, and opens the modify
     * dialog for it.
     */
    private class ButtonCell extends TableCell<ScChannel,Boolean>{
        final Button cellButton = new Button("setting");
        ButtonCell() {
            cellButton.setMinWidth(70);
            cellButton.setOnAction((ActionEvent e) -> {
                ScChannel item = getTableView().getItems().get(getIndex());
                System.out.println(item.getCh() + ":" + item.getChName());
                ShowChSettingDialog(item);
            });
        }
        @Override protected void updateItem(Boolean t, boolean empty) {
            super.updateItem(t, empty);
            if(!empty){
                setGraphic(cellButton);
            }
            else{
                setGraphic(null);
            }
        }
    };
    
    /**
     * Draws a 20 by 20 swatch filled through Color.web from the cell's colour string, with the
     * string as text. Empty cells clear both, so a recycled cell shows nothing.
     */
    private class ColorTableCell extends TableCell<ScChannel,String>{
        @Override
        public void updateItem(String item, boolean empty){
            super.updateItem(item, empty);
            if(!empty){
                Rectangle rect = new Rectangle(20,20);
                rect.setFill(Color.web(item));
                setGraphic(rect);
                setText(item);
            }
            else{
                setGraphic(null);
                setText(null);
            }
        }
    };
    
    /**
     * The browse button fills the field for the current source: a file chooser for either WIN
     * source (the text source filtered to .txt and .csv, with an all-files option) and a directory
     * chooser for pattern mode.
     */
    @FXML
    private void refButtonAction(javafx.event.ActionEvent event) {
        switch(fileChoice.getValue()){
            case WINBinary:
                FxUtils.FileSelectDialog("WIN File Select", filePathText, null);
                break;
            case WINText:
                List<FileChooser.ExtensionFilter> extlist = new ArrayList<>();
                extlist.add(new FileChooser.ExtensionFilter("WIN Text File", "*.txt", "*.csv"));
                extlist.add(new FileChooser.ExtensionFilter("All File", "*.*"));
                FxUtils.FileSelectDialog("WIN Text File Select", wtxtPathText, extlist);
                break;
            case Pattern:
                FxUtils.DirSelectDialog("Root Path Select", rootPathText);
                break;
        }
    }

    @FXML
    private void addButtonAction(javafx.event.ActionEvent event) {
        // The equality test blocks the dialog when the table is already full. The multi-add path
        // stops at the same limit.
        if(tableList.size() == Setting.CHMAX){
            fxUtils.WarningDialog("Channel Setting", "The maximum number of registrations is " + Integer.toString(Setting.CHMAX));
            return;
        }
        ShowChSettingDialog(null);
    }

    @FXML
    private void multiAddButtonAction(javafx.event.ActionEvent event) {
        if(tableList.size() == Setting.CHMAX){
            fxUtils.WarningDialog("Channel Setting", "The maximum number of registrations is " + Integer.toString(Setting.CHMAX));
            return;
        }
        ShowChTableDialog();
    }

    @FXML
    private void deleteButtonAction(javafx.event.ActionEvent event) {
        // The index is checked against tableList because nothing may be selected (-1); the entry
        // is removed only after the user confirms.
        int idx = chTableView.getSelectionModel().getSelectedIndex();
        if(idx < 0 || idx >= tableList.size()){
            fxUtils.WarningDialog("Delete Channel", "Item is not selected.");
            return;
        }
        ScChannel scch = tableList.get(idx);
        if(fxUtils.ConfirmDialog("Delete Channel", 
                "[" + scch.getChStr() + "] " + scch.getChName() + " is delete.\nDo you want to continue?")){
            tableList.remove(idx);
            chTableView.refresh();
        }
    }

    @FXML
    private void okButtonAction(javafx.event.ActionEvent event) {
        // On a validation failure the window stays open so that the input can be corrected.
        if(GUIToSetting() == false)return;
        handleCloseAction(true);
    }

    @FXML
    private void cancelButtonAction(javafx.event.ActionEvent event) {
        handleCloseAction(false);
    }
    /**
     * Hiding the window lets the caller's showAndWait return, and the caller then reads Result.
     */
    private void handleCloseAction(boolean result){
        Result = result;
        rootPathText.getScene().getWindow().hide();
    }

    /**
     * Rejects an empty path, then any path that is not an existing regular file; TxtFileCheck
     * below does the same for the text-file field.
     */
    private boolean FileCheck(){
        String pathstr = filePathText.getText();
        if(pathstr.isEmpty()){
            fxUtils.WarningDialog("File Check", "Please input WIN File Path.");
            return false;
        }

        if(Files.isRegularFile(Paths.get(pathstr)) == false){
            fxUtils.WarningDialog("File Check", "WIN File Path is not file.");
            return false;
        }
        return true;
    }

    private boolean TxtFileCheck(){
        String pathstr = wtxtPathText.getText();
        if(pathstr.isEmpty()){
            fxUtils.WarningDialog("File Check", "Please input WIN Text File Path.");
            return false;
        }

        if(Files.isRegularFile(Paths.get(pathstr)) == false){
            fxUtils.WarningDialog("File Check", "WIN Text File Path is not file.");
            return false;
        }
        return true;
    }
    
    /**
     * Validates the root directory, the name pattern and, if the range box is ticked, both times,
     * then searches for matching files. The pattern button passes true to show the count;
     * GUIToSetting passes false.
     */
    private boolean PatternCheck(boolean showFound){
        String pathstr = rootPathText.getText();
        if(pathstr.isEmpty()){
            fxUtils.WarningDialog("Pattern Check", "Please input File Root Path.");
            return false;
        }

        if(Files.isDirectory(Paths.get(pathstr)) == false){
            fxUtils.WarningDialog("Pattern Check", "File Root Path is not directory.");
            return false;
        }
        String pattern = filePatternText.getText();
        if(pattern.isEmpty()){
            fxUtils.WarningDialog("Pattern Check", "Please input File Name Pattern.");
            return false;
        }
        LocalDateTime st = null,en = null;
        boolean trange = timeRangeCheck.isSelected();
        if(trange){
            if(fxUtils.CheckTime("Start Time",stTimeText.getText()) == false)return false;
            if(fxUtils.CheckTime("End Time",enTimeText.getText()) == false)return false;
            st = LocalDateTime.parse(stTimeText.getText(),ScTime.dtf);
            en = LocalDateTime.parse(enTimeText.getText(),ScTime.dtf);
        }
        TimeFiles tf = new TimeFiles();
        // negative results are error codes, otherwise the number of files found
        int ret = tf.Search(pathstr, pattern, 0, trange, st, en);
        // Values -1 to -4 show their warning and fail; every other value is taken as the file
        // count and passes, zero included.
        switch(ret){
            case -1:
                fxUtils.WarningDialog("Pattern Check", "File Root Path is not directory.");
                break;
            case -2:
                fxUtils.WarningDialog("Pattern Check", "File Name Pattern format error.");
                break;
            case -3:
                fxUtils.WarningDialog("Pattern Check", "File Not Found.");
                break;
            case -4:
                fxUtils.WarningDialog("Pattern Check", "File Time Range error.");
                break;
            default:
                if(showFound)fxUtils.InformationDialog("Pattern Check", Integer.toString(ret) + " file found.");
                return true;
        }
        return false;
    }
    
    @FXML
    private void patternButtonAction(javafx.event.ActionEvent event) {
        PatternCheck(true);
    }

    @FXML
    private void baseCheckAction(javafx.event.ActionEvent event) {
        if(baseCheck.isSelected())baseColorPick.setDisable(false);
        else baseColorPick.setDisable(true);
    }

    /**
     * Moves the selected channel one row down; nothing happens for the last row or with no
     * selection. For example, in a list of five, the channel at index 2 is removed and reinserted
     * at 3. It is then selected again so that repeated clicks keep moving it.
     */
    @FXML
    private void downButtonAction(javafx.event.ActionEvent event) {
        int idx = chTableView.getSelectionModel().getSelectedIndex();
        if(idx < 0 || idx + 1 >= tableList.size()){
            return;
        }
        ScChannel sch = tableList.remove(idx);
        tableList.add(idx + 1, sch);
        chTableView.refresh();
        chTableView.getSelectionModel().select(sch);
    }

    /**
     * The mirror of the down move: index 0 or no selection does nothing, and any other row swaps
     * with the one above and stays selected.
     */
    @FXML
    private void upButtonAction(javafx.event.ActionEvent event) {
        int idx = chTableView.getSelectionModel().getSelectedIndex();
        if(idx < 1 || idx >= tableList.size()){
            return;
        }
        ScChannel sch = tableList.remove(idx);
        tableList.add(idx - 1,sch);
        chTableView.refresh();
        chTableView.getSelectionModel().select(sch);
    }

    /**
     * Ticking or unticking the range box only updates whether the start and end inputs are
     * enabled; their texts are checked on OK.
     */
    @FXML
    private void timeRangeCheckAction(javafx.event.ActionEvent event) {
        TimeRangeChanged();
    }
}
