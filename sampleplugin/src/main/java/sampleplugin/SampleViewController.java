/*
 * Shows the sample text from the Setting, plus a label that SetLabelText overwrites, for example
 * with a formatted time or with "Click" from the button. setSetting needs the labels already
 * injected by FXML loading.
 */
package sampleplugin;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

/**
 * FXML Controller class
 *
 */
public class SampleViewController implements Initializable {
    	private Setting setting;

    	@FXML private Label label;
    	@FXML private Label sampleTextLabel;

    	@FXML
    	private void buttonAction(ActionEvent event) {
		SetLabelText("Click");
    	}

    	public void SetLabelText(String txt){
		label.setText(txt);
    	}

    	/**
     	* Initializes the controller class.
     	*/
    	@Override
    	public void initialize(URL url, ResourceBundle rb) {
    	}

	public void setSetting(Setting setting) {
		this.setting = setting;
        	sampleTextLabel.setText(this.setting.getSampleText());
	}
}
