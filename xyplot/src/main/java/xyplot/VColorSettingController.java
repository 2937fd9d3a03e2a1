/*
 * Edits a single value-color entry in a dialog and writes the result straight into the list it was
 * given. SetVColor fills the fields from the entry being modified, or from a default VColor when
 * adding. OK checks that the text is a number, rejects a value already used by another entry, then
 * swaps in a new VColor and closes with Result true.
 */
package xyplot;

import PrileRio.FxUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;

/**
 * FXML Controller class
 */
public class VColorSettingController implements Initializable {

    public boolean Result;
    public VColor vcolor;
    /**
     * The caller's list, changed in place when OK succeeds.
     */
    private ObservableList<VColor> vcList;

    @FXML
    private TextField valueText;
    @FXML
    private ColorPicker colorChoice;

    public boolean SetVColor(ObservableList<VColor> list, VColor vcol) {
        try {
            vcList = list;
            vcolor = vcol;
            if (vcolor != null) {
                valueText.setText(vcol.getValueStr());
                colorChoice.setValue(vcol.getColor());
            } else {
                VColor temp = new VColor();
                valueText.setText(temp.getValueStr());
                colorChoice.setValue(temp.getColor());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true, after a warning, when another entry has exactly the same value. The entry
     * being edited is skipped by identity, so modifying 5.0 and keeping 5.0 passes, while adding
     * 5.0 next to an existing 5.0 fails.
     */
    private boolean ValueDuplicateCheck(double val) {
        for (VColor vc : vcList) {
            if (vcolor == vc) {
                continue;
            }
            if (vc.getValue() == val) {
                FxUtils.WarningDialog(valueText.getScene().getWindow(),
                        "Value Color Setting",
                        "[" + vc.getValueStr() + "] has already been registered");
                return true;
            }
        }
        return false;
    }

    private boolean GUItoVColor() {
        // The text must be accepted as a double between minus and plus Double.MAX_VALUE before it
        // is parsed below.
        if (!FxUtils.CheckDouble(valueText.getScene().getWindow(), "Value",
                valueText.getText(), -Double.MAX_VALUE, Double.MAX_VALUE)) {
            return false;
        }
        double val = Double.parseDouble(valueText.getText());

        if (ValueDuplicateCheck(val)) {
            return false;
        }

        // Replaces rather than mutates: the old entry is removed and a new one added, so sorted
        // views over the list place it by its new value.
        if (vcolor != null) {
            vcList.remove(vcolor);
        }
        vcolor = new VColor(val, colorChoice.getValue());
        vcList.add(vcolor);

        return true;
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    private void handleCloseAction(boolean result) {
        Result = result;
        valueText.getScene().getWindow().hide();
    }

    @FXML
    private void okAction(ActionEvent event) {
        if (!GUItoVColor()) {
            return;
        }
        handleCloseAction(true);
    }

    @FXML
    private void cancelAction(ActionEvent event) {
        handleCloseAction(false);
    }

}
