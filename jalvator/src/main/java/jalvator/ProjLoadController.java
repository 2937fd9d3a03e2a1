/*
 * Backs the launcher dialog that picks a project workspace. The text field starts at the default
 * workspace. OK accepts a directory that holds JalvaTor.xml or, after confirmation, creates that
 * file from an empty Setting. The caller reads Result and projectPath after the window closes.
 */
package jalvator;

import PrileRio.FxUtils;
import PrileRio.ScUtils;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;

public class ProjLoadController implements Initializable
{
    public boolean Result;
    public String  projectPath;
    
    @FXML private TextField projNameText;
    
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        Result = false;
        // Resolved against the working directory, so the default appears as an absolute path.
        Path path =Paths.get("setting" + File.separator + "Default");
        projNameText.setText(path.toAbsolutePath().toString());
    }//initialize
    
    @FXML private void browseAction(ActionEvent event)
    {
        FxUtils.DirSelectDialog("Select a project workspace", projNameText);                                              
    }//browseAction
    
    @FXML private void cancelAction(ActionEvent event)
    {
        handleCloseAction(false);
    }//cancelAction
    
    @FXML private void okAction(ActionEvent event)
    {
        // Stored even when a later check fails, but the caller reads it only when Result is true.
        projectPath = projNameText.getText();
        if (projectPath.isEmpty()) {
            FxUtils.WarningDialog(projNameText.getScene().getWindow(),
                    "JalvaTor Project launcher","Please specify workspace.");
            return;
        }
        Path path = Paths.get(projectPath+File.separator+"JalvaTor.xml");
        // Only the presence of JalvaTor.xml is checked here; its content is read later by the main
        // window.
        if (!path.toFile().exists()) {
            if (!FxUtils.ConfirmDialog(projNameText.getScene().getWindow(),
                    "JalvaTor Project launcher","Project not found. "
                            + "Do you want to create a new one?"))
            {return;}
            // A new project starts as an empty Setting, so the main window then loads no items.
            if (!ScUtils.WriteXML(path.toString(), new Setting())) {
                FxUtils.ErrorDialog(projNameText.getScene().getWindow(),
                        "JalvaTor Project launcher"
                        ,"Project creation failure.");
                return;
            }
        }
        handleCloseAction(true);
    }//okAction
    
    /**
     * Result is set before hiding, since hiding ends the caller's showAndWait.
     */
    private void handleCloseAction(boolean result)
    {
        Result = result;
        projNameText.getScene().getWindow().hide();
    }//handleCloseAction
}
