/*
 * Starts the JavaFX application. A modal launcher dialog first asks for a project workspace path,
 * and only when one comes back is the main window built from its FXML and given that path to load.
 * If the launcher is cancelled or cannot be built, or the workspace fails to load, the stage is
 * never shown.
 */
package jalvator;

import PrileRio.FxUtils;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class JalvaTor extends Application
{
    @Override
    public void start(Stage stage) throws Exception
    {
        // An empty string means either a cancelled launcher or a failed dialog build.
        String projectName = ShowProjLoadDialog(stage);
        if (projectName.isEmpty()) {
            stop(); return;
        }
        FXMLLoader fxmlLoader = new FXMLLoader(getClass()
                .getResource("JalvaTor.fxml"));
        Scene scene = new Scene(fxmlLoader.load());      
        stage.setScene(scene);
        JalvaTorController controller = fxmlLoader.getController();
        // SetStage must run before LoadSetting, because it finds the plugins and creates the
        // dialog helper that LoadSetting uses.
        controller.SetStage(stage);
        if (!controller.LoadSetting(projectName)) {
            stop(); return;
        }
        stage.show();
    }//start

    private	String ShowProjLoadDialog(Stage stage)
    {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(
                    "ProjLoad.fxml"));
            loader.load();
            ProjLoadController controller = loader.getController();
            Scene scene = new Scene(loader.getRoot());
            Stage  prjDialog  = new Stage(StageStyle.DECORATED);
            prjDialog.setScene(scene);
            prjDialog.initOwner(stage);
            prjDialog.initModality(Modality.WINDOW_MODAL);
            prjDialog.setTitle("JalvaTor Project launcher");
            // Blocks until the launcher hides itself; the controller's Result and projectPath are
            // read only after that.
            prjDialog.showAndWait();
            if (controller.Result) {
                return controller.projectPath;
            } else {return "";}
        } catch (IOException ex) {
            FxUtils.ErrorDialog(stage.getOwner(), "PrijLoad"
                    , "Dialog create failed. " + ex.getMessage());
            return "";
        }
    }//ShowProjLoadDialog
    
    /**
     * メイン
     */
    public static void main(String[] args) {
        try {
            launch(args);
        } catch (OutOfMemoryError e) {
            System.out.println("JalvaTor: " + e.getMessage());
        }
    }//main
} // class JalvaTor
