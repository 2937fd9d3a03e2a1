/*
 * Backs a JavaFX dialog for editing one ScChannel: its fields are filled from the channel,
 * validated, and written back only when every check passes. The caller invokes SetSetting once the
 * dialog has a scene, the user edits, and OK or Cancel hides the window and leaves Result telling
 * the caller whether the channel was changed. Two choice-box listeners keep the enabled state of
 * the offset and filter fields in step with the selected offset mode and filter type. Filter
 * limits come from the sample step: cut-off frequencies must lie below half of 1000/stepMs.
 */
package dradevia;

import PrileRio.FilterUtil;
import PrileRio.FxUtils;
import PrileRio.ScGraph.ScChannel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class ChSettingController implements Initializable 
{
    @FXML
    private TextField ChNumText;
    @FXML
    private TextField ChNameText;
    @FXML
    private TextField UnitText;
    @FXML
    private TextField ADCText;
    @FXML
    private ColorPicker ChColorPick;
    @FXML
    private ChoiceBox<ScChannel.OfstMode> OffsetChoice;
    @FXML
    private ChoiceBox<FilterUtil.Type> filterChoice;
    @FXML
    private Label hzLabel;
    @FXML
    private Label fpLabel;
    @FXML
    private Label fsLabel;
    @FXML
    private Label apLabel;
    @FXML
    private Label asLabel;
    @FXML
    private Label flLabel;
    @FXML
    private Label fhLabel;
    @FXML
    private TextField hzText;
    @FXML
    private TextField fpText;
    @FXML
    private TextField flText;
    @FXML
    private TextField fhText;
    @FXML
    private TextField fsText;
    @FXML
    private TextField apText;
    @FXML
    private TextField asText;
    @FXML
    private Button filterButton;
    @FXML
    private TextField OffsetText;

    /**
     * Set false by SetSetting and by Cancel, and true only by OK after GUIToSetting has written
     * the channel.
     */
    public boolean Result;
    
    /**
     * The channel being edited; GUIToSetting writes into this same object, so a caller passing an
     * existing channel sees its fields change in place.
     */
    public ScChannel channel;
    
    /**
     * Other channels, scanned only for duplicate column numbers; when null, that check is skipped.
     */
    public ObservableList<ScChannel> tableList;
    
    private FxUtils fxUtils;
    
    /**
     * Sample step in milliseconds; 1000.0/stepMs gives the rate in Hz, e.g. 10 ms gives 100 Hz.
     */
    private long stepMs;
    
    /**
     * Number of columns; accepted column numbers run from 0 to colCnt-1.
     */
    private int colCnt;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) 
    {
        // Cleared here so the duplicate check is skipped unless SetSetting supplies a list.
        tableList =null;
        
        OffsetChoice.setItems(FXCollections.observableArrayList(ScChannel.OfstMode.values()));
        OffsetChoice.getSelectionModel().selectedItemProperty()
                .addListener((observable,oldValue,newValue)-> SetOffset(newValue));
        
        filterChoice.setItems(FXCollections.observableArrayList(FilterUtil.Type.values()));
        filterChoice.getSelectionModel().selectedItemProperty()
                .addListener((observable,oldValue,newValue)-> SetFilter(newValue));
    }    

    /**
     * Enables only the fields the chosen type uses: None disables all of them, Bandpass uses FL
     * and FH, and every other type uses FP. FS, AP, AS and the check button are enabled for every
     * type except None. The hz field is not touched here.
     */
    private void SetFilter(FilterUtil.Type type)
    {
        switch(type)
        {
            case None:
                fpLabel.setDisable(true);
                flLabel.setDisable(true);
                fhLabel.setDisable(true);
                fsLabel.setDisable(true);
                apLabel.setDisable(true);
                asLabel.setDisable(true);

                fpText.setDisable(true);
                flText.setDisable(true);
                fhText.setDisable(true);
                fsText.setDisable(true);
                apText.setDisable(true);
                asText.setDisable(true);
                filterButton.setDisable(true);
                break;
            case Bandpass:
                fpLabel.setDisable(true);
                flLabel.setDisable(false);
                fhLabel.setDisable(false);
                fsLabel.setDisable(false);
                apLabel.setDisable(false);
                asLabel.setDisable(false);

                fpText.setDisable(true);
                flText.setDisable(false);
                fhText.setDisable(false);
                fsText.setDisable(false);
                apText.setDisable(false);
                asText.setDisable(false);
                filterButton.setDisable(false);
                break;
            default:
                fpLabel.setDisable(false);
                flLabel.setDisable(true);
                fhLabel.setDisable(true);
                fsLabel.setDisable(false);
                apLabel.setDisable(false);
                asLabel.setDisable(false);

                fpText.setDisable(false);
                flText.setDisable(true);
                fhText.setDisable(true);
                fsText.setDisable(false);
                apText.setDisable(false);
                asText.setDisable(false);
                filterButton.setDisable(false);
                break;
        }
    }
    
    /**
     * Also called from SettingToGUI, where selecting the item fires the listener, which calls back
     * here with the same mode; selecting an item that is already selected fires no further change,
     * so the calls stop.
     */
    private void SetOffset(ScChannel.OfstMode mode)
    {
        OffsetChoice.getSelectionModel().select(mode);
        if(mode==ScChannel.OfstMode.Manual) {
            OffsetText.setDisable(false);
        }else {
            OffsetText.setDisable(true);
        }
    }
    
    /**
     * Must run after the dialog is in a scene, because FxUtils is built from the window of
     * ChNumText. A null scch starts a new channel on column 0.
     */
    public void SetSetting(ScChannel scch,int colcnt,long step,ObservableList<ScChannel> list)
    {
        // Reset so a window closed without OK reports no change.
        Result = false;
        if(scch==null) {
            channel = new ScChannel();
            channel.setCh(0);
        } else {
            channel = scch;
        }
        colCnt = colcnt;
        stepMs = step;
        tableList= list;
        
        fxUtils = new FxUtils(ChNumText.getScene().getWindow());
        
        SettingToGUI();
    }

    private void SettingToGUI()
    {
        ChNumText.setText(String.valueOf(channel.getCh()));
        ChNameText.setText(channel.getChName());
        UnitText.setText(channel.getUnit());
        ADCText.setText(channel.getVolChgStr());
        ChColorPick.valueProperty().setValue(channel.getChColor());
        SetOffset(channel.getOffsetMode());
        OffsetText.setText(channel.getOffsetValueStr());

        filterChoice.setValue(channel.getFilterPrm().type);
        // With stepMs 20 this shows 50.0; a zero step shows Infinity.
        hzText.setText(Double.toString(1000.0/stepMs));
        fpText.setText(Double.toString(channel.getFilterPrm().fp));
        flText.setText(Double.toString(channel.getFilterPrm().fl));
        fhText.setText(Double.toString(channel.getFilterPrm().fh));
        fsText.setText(Double.toString(channel.getFilterPrm().fs));
        apText.setText(Double.toString(channel.getFilterPrm().ap));
        asText.setText(Double.toString(channel.getFilterPrm().as));
        // Called directly because setValue fires the listener only when the type differs from the
        // current selection.
        SetFilter(channel.getFilterPrm().type);
    }

    /**
     * All checks run before any write, so a false return leaves the channel untouched; the method
     * returns at the first field that fails.
     */
    private boolean GUIToSetting()
    {
        // カラム番号のチェック
        if(fxUtils.CheckInt("Column Num",ChNumText.getText(),
                0,colCnt-1)==false){
            return false;
        }
        // Parsed only after CheckInt has accepted the text as an integer in range.
        int ch = Integer.parseInt(ChNumText.getText());
        // 重複番チェック
        if(tableList!=null) {
            for(ScChannel scch: tableList){
                // Compares by identity so the edited channel may keep its own number; e.g. if
                // another channel already uses column 3, entering 3 is rejected.
                if(scch!=channel && scch.getCh()==ch){
                    fxUtils.WarningDialog("Column Num","Duplicate column number.");
                    return false;
                }
            }
        }
        // 名称チェック
        if(ChNameText.getText().isEmpty()==true){
            fxUtils.WarningDialog("Name","Please input name.");
            return false;
        }
        // 単位チェック
        if(UnitText.getText().isEmpty()==true){
            fxUtils.WarningDialog("Unit","Please input unit.");
            return false;
        }
        // 変換係数チェック
        if(fxUtils.CheckDouble("Coefficient",ADCText.getText(),
                -Double.MAX_VALUE,Double.MAX_VALUE)==false){
            return false;
        }
        // オフセット値チェック
        if(OffsetChoice.getSelectionModel().getSelectedItem()==ScChannel.OfstMode.Manual){
            if(fxUtils.CheckDouble("Offset Value",OffsetText.getText(),
                -Double.MAX_VALUE,Double.MAX_VALUE)==false){
                return false;
            }
        }
        // Null means a filter field failed, which ends the save.
        FilterUtil.Param prm = CheckFilterPrm();
        if(prm==null) return false;

        // チェックＯＫなら設定に反映
        channel.setCh( ch );
        channel.setChName(ChNameText.getText());
        channel.setUnit(UnitText.getText());
        channel.setVolChg( Double.parseDouble(ADCText.getText()) );
        channel.setChColor(ChColorPick.getValue());
        channel.setOffsetMode(OffsetChoice.getSelectionModel().getSelectedItem());
        // In other modes the stored offset value is kept as it was.
        if(channel.getOffsetMode()==ScChannel.OfstMode.Manual){
            channel.setOffsetValue( Double.parseDouble(OffsetText.getText()) );
        }
        channel.setFilterPrm(prm);
        return true;
    }

    /**
     * Builds a Param from the filter fields, or returns null when any field fails. Frequencies
     * must lie between the smallest positive double and half the sample rate: with stepMs 10, hz
     * is 100 and the upper limit is 50. The parameters are then tried through FilterUtil.SetFilter
     * with dt = stepMs/1000 seconds, and a non-zero result counts as invalid.
     */
    private FilterUtil.Param CheckFilterPrm()
    {
        if( filterChoice.getValue()==FilterUtil.Type.None ) {
            // None skips every field check and returns a default Param.
            return new FilterUtil.Param();
        }
        FilterUtil.Param prm = new FilterUtil.Param();
        prm.type = filterChoice.getValue();
        double hz = 1000.0/stepMs;
        double dt = 1.0/hz;
        double halfHz = hz/2.0;
        switch(filterChoice.getValue()) {
            case Bandpass:
                // FL, FH 設定チェック
                if(!FxUtils.CheckDouble(ChNumText.getScene().getWindow(),"FL",flText.getText(), 
                        Double.MIN_VALUE, halfHz)){
                    return null;
                }
                if(!FxUtils.CheckDouble(ChNumText.getScene().getWindow(),"FH",fhText.getText(), 
                        Double.MIN_VALUE, halfHz)){
                    return null;
                }
                prm.fl = Double.parseDouble(flText.getText());
                prm.fh = Double.parseDouble(fhText.getText());
                // FP is disabled for Bandpass, so the channel's existing value is carried over
                // instead of being reset.
                prm.fp = channel.getFilterPrm().fp;
                break;
            default:
                // FP 設定チェック
                if(!FxUtils.CheckDouble(ChNumText.getScene().getWindow(),"FP",fpText.getText(), 
                        Double.MIN_VALUE, halfHz)){
                    return null;
                }
                prm.fp = Double.parseDouble(fpText.getText());
                // FL and FH are disabled for this type, so the channel's existing values are
                // carried over.
                prm.fl = channel.getFilterPrm().fl;
                prm.fh = channel.getFilterPrm().fh;
                break;
        }
        // FS 設定チェック
        if(!FxUtils.CheckDouble(ChNumText.getScene().getWindow(),"FS",fsText.getText(), 
                Double.MIN_VALUE, halfHz)){
            return null;
        }
        // AP 設定チェック
        if(!FxUtils.CheckDouble(ChNumText.getScene().getWindow(),"AP",apText.getText(), 
                Double.MIN_VALUE, Double.MAX_VALUE)){
            return null;
        }
        // AS 設定チェック
        if(!FxUtils.CheckDouble(ChNumText.getScene().getWindow(),"AS",asText.getText(), 
                Double.MIN_VALUE, Double.MAX_VALUE)){
            return null;
        }
        prm.fs = Double.parseDouble(fsText.getText());
        prm.ap = Double.parseDouble(apText.getText());
        prm.as = Double.parseDouble(asText.getText());
        // A separate filter object is built only to test whether the parameters form a valid
        // design.
        FilterUtil f = new FilterUtil();
        if(f.SetFilter(prm, dt)!=0){
            fxUtils.WarningDialog("Filter", "Invalid filter parameter.");
            return null;
        }
        return prm;
    }
    
    @FXML
    private void filterAction(ActionEvent event) 
    {
        // Runs the same checks as OK but writes nothing to the channel.
        if(CheckFilterPrm()!=null) {
            fxUtils.InformationDialog("Filter", "Filter parameter is normal.");
        }
    }
    @FXML
    private void okButtonAction(ActionEvent event) 
    {
        if(!GUIToSetting())return;
        handleCloseAction(true);
    }

    @FXML
    private void cancelButtonAction(ActionEvent event) 
    {
        handleCloseAction(false);
    }

    private void handleCloseAction(boolean result) 
    {
        // Result is set before the window hides so it is current when the caller reads it.
        Result=result;
        ChNumText.getScene().getWindow().hide();
    }
    
}
