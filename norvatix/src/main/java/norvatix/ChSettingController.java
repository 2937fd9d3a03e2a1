/*
 * Edits one channel's settings in a modal dialog. SetSetting binds it to a channel, or a new one
 * when given null, and to the table of existing channels, then fills the form from that channel.
 * OK runs GUIToSetting, which checks every field and the filter parameters before it writes
 * anything to the channel, and closes only if all checks pass. The channel-table dialog can fill
 * the basic fields from a row it loads. The table file and charset last used are kept so the next
 * lookup can start from them.
 */
package norvatix;

import PrileRio.FilterUtil;
import PrileRio.FilterUtil.Param;
import PrileRio.FilterUtil.Type;
import PrileRio.FxUtils;
import PrileRio.ScGraph.ScChannel;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ChSettingController implements Initializable {
	/**
	 * Set to false by SetSetting and set again on close; it is true only after OK passed
	 * validation and the values were written to channel.
	 */
	public boolean Result;
	/**
	 * Edited in place; when SetSetting gets null, a new ScChannel is made and can be reached only
	 * through this field.
	 */
	public ScChannel channel;
    public ObservableList<ScChannel>tableList;
	/**
	 * Last channel-table file, passed into the table dialog and replaced by whatever file that
	 * dialog ends with; chtbl_cs is its charset.
	 */
	public File chtbl;
	public Charset chtbl_cs;
	/**
	 * Stays null until SetSetting runs, so validation and the dialog helpers need SetSetting to
	 * have been called first.
	 */
	private FxUtils fxUtils;
	@FXML
    private TextField 	ChNumText;
	@FXML
    private TextField 	ChNameText;
    @FXML
    private TextField 	VUnitText;
    @FXML
    private TextField 	UnitText;
    @FXML
    private TextField 	AmplText;
    @FXML
    private TextField 	ADCText;
    @FXML
    private ColorPicker ChColorPick;
    @FXML
    private ChoiceBox<ScChannel.OfstMode> OffsetChoice;
    @FXML
    private TextField 	OffsetText;
    @FXML
    private ChoiceBox<Type> filterChoice;
    @FXML
    private Label 	hzLabel;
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
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // This runs while the FXML loads, before SetSetting or SetChTablePath, so these are only
        // defaults that those calls overwrite.
        chtbl = null;
    	chtbl_cs = Charset.forName("MS932");
    	tableList = null;
    	OffsetChoice.setItems(FXCollections.observableArrayList(ScChannel.OfstMode.values()));
    	// Each change of either choice box re-enables the matching input fields, both on user
    	// edits and when SettingToGUI sets a value.
    	OffsetChoice.getSelectionModel().selectedItemProperty()
    		.addListener((observable, oldValue, newValue) -> SetOffset(newValue));
    	filterChoice.setItems(FXCollections.observableArrayList(Type.values()));
    	filterChoice.getSelectionModel().selectedItemProperty()
    		.addListener((observable, oldValue, newValue) -> SetFilter(newValue));
    }

    /**
     * None disables every filter field and the check button. Bandpass uses the FL/FH band edges
     * and disables FP. Every other type uses the single FP edge and disables FL/FH. CheckFilterPrm
     * reads the same field sets per type.
     */
    private void SetFilter(Type type) {
    	switch (type) {
		case None:
	    	hzLabel.setDisable(true);
	    	fpLabel.setDisable(true);
	    	flLabel.setDisable(true);
	    	fhLabel.setDisable(true);
	    	fsLabel.setDisable(true);
	    	apLabel.setDisable(true);
	    	asLabel.setDisable(true);
	    	hzText.setDisable(true);
	    	fpText.setDisable(true);
	    	flText.setDisable(true);
	    	fhText.setDisable(true);
	    	fsText.setDisable(true);
	    	apText.setDisable(true);
	    	asText.setDisable(true);
	    	filterButton.setDisable(true);
			break;
		case Bandpass:
	    	hzLabel.setDisable(false);
	    	fpLabel.setDisable(true);
	    	flLabel.setDisable(false);
	    	fhLabel.setDisable(false);
	    	fsLabel.setDisable(false);
	    	apLabel.setDisable(false);
	    	asLabel.setDisable(false);
	    	hzText.setDisable(false);
	    	fpText.setDisable(true);
	    	flText.setDisable(false);
	    	fhText.setDisable(false);
	    	fsText.setDisable(false);
	    	apText.setDisable(false);
	    	asText.setDisable(false);
	    	filterButton.setDisable(false);
			break;
		default:
	    	hzLabel.setDisable(false);
	    	fpLabel.setDisable(false);
	    	flLabel.setDisable(true);
	    	fhLabel.setDisable(true);
	    	fsLabel.setDisable(false);
	    	apLabel.setDisable(false);
	    	asLabel.setDisable(false);
	    	hzText.setDisable(false);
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
	 * Also selects the mode, so SettingToGUI can use it to set the choice box and the enabled
	 * state in one call. Only Manual lets the user type an offset value.
	 */
	private void SetOffset(ScChannel.OfstMode mode) {
		OffsetChoice.getSelectionModel().select(mode);
		if (mode == ScChannel.OfstMode.Manual) OffsetText.setDisable(false);
		else OffsetText.setDisable(true);
	}

	/**
	 * Needs the dialog's scene to be attached already, because FxUtils is built from the window
	 * that holds ChNumText.
	 */
	public void SetSetting(ScChannel scch, ObservableList<ScChannel> list) {
		Result  = false;
		if (scch == null) this.channel = new ScChannel();
		else this.channel = scch;
		this.tableList = list;
		fxUtils = new FxUtils(ChNumText.getScene().getWindow());
		SettingToGUI();
	}

	public void SetChTablePath(File path, Charset cs) {
		chtbl = path;
		chtbl_cs = cs;
	}
	
	private void SettingToGUI() {
		ChNumText.setText(channel.getChStr());
		ChNameText.setText(channel.getChName());
		VUnitText.setText(channel.getPhyChgStr());
		UnitText.setText(channel.getUnit());
		AmplText.setText(channel.getAmplStr());
		ADCText.setText(channel.getVolChgStr());
		ChColorPick.valueProperty().setValue(channel.getChColor());
		SetOffset(channel.getOffsetMode());
		OffsetText.setText(channel.getOffsetValueStr());
		filterChoice.setValue(channel.getFilterPrm().type);
		hzText.setText(Integer.toString(channel.getFilterPrm().hz));
		fpText.setText(Double.toString(channel.getFilterPrm().fp));
		flText.setText(Double.toString(channel.getFilterPrm().fl));
		fhText.setText(Double.toString(channel.getFilterPrm().fh));
		fsText.setText(Double.toString(channel.getFilterPrm().fs));
		apText.setText(Double.toString(channel.getFilterPrm().ap));
		asText.setText(Double.toString(channel.getFilterPrm().as));
		SetFilter(channel.getFilterPrm().type);
	}
	
	/**
	 * All checks run before any setter is called, so a rejected entry leaves the channel
	 * unchanged; the first failing field shows its warning and ends the method.
	 */
	private boolean GUIToSetting() {
		if (!fxUtils.CheckHexInt("Number(HEX)", ChNumText.getText(), 0, 0xffff)) return false;
		// The text is hex, so "1A" becomes 26; the check above bounds it to 0..0xffff.
		int ch = Integer.parseInt(ChNumText.getText(), 16);
		if (tableList != null) {
			for(ScChannel scch:tableList) {
				// The comparison is by reference, so the edited channel can keep its own number. A
				// new channel is not in the list, so it is compared against every entry.
				if (scch == channel) continue;
				if (scch.getCh() == ch) {
					fxUtils.WarningDialog("Number(HEX)", "Duplicate channel number.");
					return false;
				}
			}			
		}
		if (ChNameText.getText().isEmpty()) {
			fxUtils.WarningDialog("Name", "Please input name.");
			return false;
		}
		if (!fxUtils.CheckDouble("V/Unit", VUnitText.getText(), -Double.MAX_VALUE, Double.MAX_VALUE)) return false;
		if (UnitText.getText().isEmpty()) {
			fxUtils.WarningDialog("Unit", "Please input unit.");
			return false;
		}
		if (!fxUtils.CheckDouble("Amplification", AmplText.getText(), -Double.MAX_VALUE, Double.MAX_VALUE)) return false;
		if (!fxUtils.CheckDouble("ADC", ADCText.getText(), -Double.MAX_VALUE, Double.MAX_VALUE)) return  false;
		// The offset value is checked only in Manual mode; in other modes its text is ignored,
		// even if it is invalid.
		if (OffsetChoice.getSelectionModel().getSelectedItem() == ScChannel.OfstMode.Manual) {
			if (!fxUtils.CheckDouble("Offset Value", OffsetText.getText(), -Double.MAX_VALUE, Double.MAX_VALUE)) return  false;
		}
		Param prm = CheckFilterPrm();
		if (prm == null) return false;
		channel.setCh(ch);
		channel.setChName(ChNameText.getText());
		channel.setPhyChg(Double.parseDouble(VUnitText.getText()));
		channel.setUnit(UnitText.getText());
		channel.setAmpl(Double.parseDouble(AmplText.getText()));
		channel.setVolChg(Double.parseDouble(ADCText.getText()));
		channel.setChColor(ChColorPick.getValue());
		channel.setOffsetMode(OffsetChoice.getSelectionModel().getSelectedItem());
		// In the other modes the channel's stored offset value is left as it was.
		if (channel.getOffsetMode() == ScChannel.OfstMode.Manual) channel.setOffsetValue(Double.parseDouble(OffsetText.getText()));
		channel.setFilterPrm(prm);
		return true;
	}

	/**
	 * Returns null after showing a warning when a value is rejected. Otherwise it returns a new
	 * Param that SetFilter of FilterUtil accepted. For None it returns a default Param without
	 * reading any field.
	 */
	private Param CheckFilterPrm() {
		if (filterChoice.getValue() == Type.None) return new FilterUtil.Param();
		Param prm = new FilterUtil.Param();
		prm.type = filterChoice.getValue();
		if (!FxUtils.CheckInt(ChNumText.getScene().getWindow(), "Hz", hzText.getText(), 1, 10000)) return null;
		prm.hz = Integer.parseInt(hzText.getText());
		// Band edges are capped at half the Hz value; with Hz 1000, FL, FH, FP and FS must not go
		// above 500.0.
		double halfHz = prm.hz / 2.0;
		switch (filterChoice.getValue()) {
		case Bandpass:
			// Double.MIN_VALUE is the smallest positive double, so this lower bound rejects zero
			// and negative frequencies.
			if (!FxUtils.CheckDouble(ChNumText.getScene().getWindow(), "FL", flText.getText(), Double.MIN_VALUE, halfHz)) return null;
			if (!FxUtils.CheckDouble(ChNumText.getScene().getWindow(), "FH", fhText.getText(), Double.MIN_VALUE, halfHz)) return null;
			prm.fl= Double.parseDouble(flText.getText());
			prm.fh= Double.parseDouble(fhText.getText());
			// FP is not shown for Bandpass, so the channel's old FP is carried over and is still
			// there if the type is switched back.
			prm.fp = channel.getFilterPrm().fp;
			break;
		default:
			if (!FxUtils.CheckDouble(ChNumText.getScene().getWindow(), "FP", fpText.getText(), Double.MIN_VALUE, halfHz)) return null;
			prm.fp = Double.parseDouble(fpText.getText());
			// Likewise the hidden band edges keep their old values for single-edge types.
			prm.fl = channel.getFilterPrm().fl;
			prm.fh = channel.getFilterPrm().fh;
			break;
		}
		if (!FxUtils.CheckDouble(ChNumText.getScene().getWindow(), "FS", fsText.getText(), Double.MIN_VALUE, halfHz)) return null;
		if (!FxUtils.CheckDouble(ChNumText.getScene().getWindow(), "AP", apText.getText(), Double.MIN_VALUE, Double.MAX_VALUE)) return null;
		if (!FxUtils.CheckDouble(ChNumText.getScene().getWindow(), "AS", asText.getText(), Double.MIN_VALUE, Double.MAX_VALUE)) return null;
		prm.fs= Double.parseDouble(fsText.getText());
		prm.ap= Double.parseDouble(apText.getText());
		prm.as= Double.parseDouble(asText.getText());
		FilterUtil f = new FilterUtil();
		// Any nonzero result from FilterUtil.SetFilter counts as a rejected parameter set, even
		// when every field passed its own range check.
		if (f.SetFilter(prm) != 0) {
			fxUtils.WarningDialog("Filter", "Invalid filter parameter.");
			return null;
		}
		return prm;
	}
	
	@FXML
    private void chTableRefAction(ActionEvent event) {
		ShowChTableDialog();
	}

    @FXML
    private void okButtonAction(ActionEvent event) {
    	if (!GUIToSetting()) return;
    	handleCloseAction(true);
    }

    @FXML
    private void cancelButtonAction(ActionEvent event) {
    	handleCloseAction(false);
    }
    
	private void handleCloseAction(boolean result) {
    	Result = result;
    	ChNumText.getScene().getWindow().hide();
	}

	/**
	 * Opens the table dialog owned by this window and blocks until it closes. Only number, name,
	 * V/Unit, unit, amplification and ADC are copied from the chosen row. Color, offset and filter
	 * stay as they are, and nothing is written to channel until OK.
	 */
	private void ShowChTableDialog() {
		try {
		    FXMLLoader loader = new FXMLLoader(getClass().getResource("ChTable.fxml"));
			loader.load();
			ChTableController controller = loader.getController();
			Scene scene = new Scene(loader.getRoot());
		    Stage addDialog = new Stage(StageStyle.UTILITY);
		    addDialog.setScene(scene);
		    addDialog.initOwner(ChNumText.getScene().getWindow());
		    addDialog.initModality(Modality.WINDOW_MODAL);
		    addDialog.setTitle("Channel Table");
		    controller.SetMultiSelect(false);
		    // Without a stored path the table dialog keeps its own default charset and starts with
		    // an empty table.
		    if (chtbl != null) controller.SetChTablePath(chtbl, chtbl_cs);
		    addDialog.showAndWait();
		    if (controller.Result) {
		    	if (controller.winChannel != null) {
		    		ChNumText.setText(controller.winChannel.getChStr());
		    		ChNameText.setText(controller.winChannel.getChName());
		    		VUnitText.setText(controller.winChannel.getPhyChgStr());
		    		UnitText.setText(controller.winChannel.getUnit());
		    		AmplText.setText(controller.winChannel.getAmplStr());
		    		ADCText.setText(controller.winChannel.getVolChgStr());
		    	}
		    	// The table path is adopted even when no row was chosen; the charset is taken over
		    	// only when there is a path.
		    	chtbl = controller.chtbl;
		    	if (chtbl != null) chtbl_cs = controller.chtbl_cs;
		    	
		    }		    
		} catch (Exception ex) {
			fxUtils.ErrorDialog("Channel Setting","Dialog create failed. " + ex.getMessage());
		}
	}

	@FXML
    private void filterAction(ActionEvent event) {
		// Runs the same checks as OK without changing the channel, so the filter can be tried
		// before saving.
		if (CheckFilterPrm() != null) fxUtils.InformationDialog("Filter", "Filter parameter is normal.");
	}
}
