/*
 * Backs the settings dialog. setSetting must be called after the FXML is loaded and its scene is
 * placed on a window, because it reads that window from sampleText. OK copies the text field into
 * the Setting object passed in and closes with Result true, but only if the text is non-empty.
 * Cancel closes with Result false. The caller reads Result once the window hides.
 */
package sampleplugin;

import PrileRio.FxUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * FXML Controller class
 *
 */
public class SampleSettingController implements Initializable {

	public		boolean			Result;
	private 	Setting			setting;
	private 	FxUtils			fxUtils;

    	@FXML private 	Label 		label;

    	@FXML private 	TextField 	sampleText;

	public void setSetting(Setting setting){
		// Result starts false for each showing, so closing the window any way other than OK leaves
		// it false.
		Result = false;
		this.setting = setting;
		fxUtils = new FxUtils(sampleText.getScene().getWindow());

		sampleText.setText(this.setting.getSampleText());
	}

	/**
        * OK ボタンイベントハンドラー
        */
        @FXML
        private void okAction(ActionEvent event) {
            	// The Setting is written before the empty check, so it keeps an empty string even
            	// when the warning keeps the dialog open.
            	setting.setSampleText(sampleText.getText());

            	if(setting.getSampleText().isEmpty()){
                    fxUtils.WarningDialog("SampleText is empty.", "");
                    return;
            	}

            	handleCloseAction(true);
        }

        /**
        * Canceボタンイベントハンドラー
        */
        @FXML
        private void cancelAction(ActionEvent event) {
            	handleCloseAction(false);
        }

    	@FXML
    	private void handleButtonAction(ActionEvent event) {
        	System.out.println("You clicked me!");
        	label.setText("Hello World!");
    	}

    /**
     * Initializes the controller class.
     */
    	@Override
    	public void initialize(URL url, ResourceBundle rb) {
    	}

        /**
        * ウィンドウを閉じる
        */
	private void handleCloseAction(boolean result) {
        	Result = result;
        	// ウィンドウを閉じる
        	sampleText.getScene().getWindow().hide();
	}

}
