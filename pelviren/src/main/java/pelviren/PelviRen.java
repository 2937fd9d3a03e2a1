/*
 * Starts the JavaFX application. main keeps a single command-line argument as the settings path,
 * or an empty string for any other count. start then loads the main window layout and hands the
 * stage and that path to its controller before showing the window.
 */
package pelviren;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class PelviRen extends Application {
    
    TimeNameConvController view_controller;
    static String settingPath;

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader;
        loader = new FXMLLoader(getClass().getResource("TimeNameConv.fxml"));
        loader.load();
        view_controller = loader.getController();
        Scene scene = new Scene(loader.getRoot());
        stage.setTitle("PelviRen");
        
        // The stage must be set first, because loading a settings file in setSetting writes the
        // stage title.
        view_controller.SetStage(stage);
        view_controller.setSetting(settingPath);
        
        stage.setScene(scene);
        stage.show();
    }

    public static void main(final String[] args) {
        if (args.length == 1) {
            settingPath = args[0];
        } else {
            settingPath = "";
        }
        launch(args);
    }
    
}
