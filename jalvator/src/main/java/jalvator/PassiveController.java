/*
 * Backs the add-item dialog. The caller fills the plugin choice with SetTypeChoice, shows the
 * window modally, and then reads Result, name and plugin; Result stays false unless OK passes the
 * name check.
 */
package jalvator;

import PrileRio.FxUtils;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;

public class PassiveController implements Initializable
{
    @FXML private TextField nameText;
    @FXML private ChoiceBox<String> typeChoice;
    public String  name;
    public String  plugin;
    public boolean Result;
    
    @FXML private void okAction(ActionEvent event)
    {
        // check
        name = nameText.getText();
        // An empty name keeps the dialog open.
        if (name.isEmpty()) {
            FxUtils.WarningDialog(nameText.getScene().getWindow()
                    ,"name is empty","Please enter a name.");
            return;
        }
        // SetTypeChoice preselects the first entry, so an item is selected whenever the list it
        // was given had entries.
        plugin = typeChoice.getSelectionModel().getSelectedItem().toString();
        handleCloseAction(true);
    }//okAction
    
    @FXML private void cancelAction(ActionEvent event)
    {
        handleCloseAction(false);
    }//cancelAction
    
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        Result = false;
    }//initialize
    
    public void SetTypeChoice(List<String> list)
    {
        for (String txt: list) {
            typeChoice.getItems().add(txt);
        }
        // Picks the first entry so OK works without the user touching the choice box.
        typeChoice.getSelectionModel().selectFirst();
    }//SetTypeChoice
    
    /**
     * Hiding the window ends the caller's showAndWait, so Result is set first.
     */
    private void handleCloseAction(boolean result)
    {
        Result = result;
        nameText.getScene().getWindow().hide();
    }//handleCloseAction
}
