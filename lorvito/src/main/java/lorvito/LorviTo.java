/*
 * Starts the JavaFX window for the SFTP mirror from an FXML layout and stops any running mirror
 * when the window closes. An optional single command-line argument names a settings file, which is
 * loaded and started at once.
 */
package lorvito;

import java.util.logging.LogManager;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class LorviTo extends Application {
    LorviToViewController view_controller;

    static String settingPath;

    @Override
    public void start(final Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("LorviToView.fxml"));
        loader.load();
        view_controller = loader.getController();

        Scene scene = new Scene(loader.getRoot());
        stage.setTitle("SFTP Mirror");
        stage.setScene(scene);
        // Fires when the window goes from showing to hidden, so closing it cancels and waits for
        // the worker.
        stage.showingProperty().addListener((observable, oldvalue, newvalue) -> {
            if (oldvalue && !newvalue)
                view_controller.StopMirror();
        });
        stage.show();
        // Auto-start runs only when a path was given and LoadSetting succeeded.
        if (!settingPath.isEmpty() && view_controller.LoadSetting(settingPath))
            view_controller.autoStart();
    }

    public static void main(String[] args) {
        // Removing all logging handlers silences java.util.logging output.
        LogManager.getLogManager().reset();
        // Only exactly one argument is taken as the settings path; otherwise the empty string
        // tells start to skip loading.
        if (args.length == 1)
            settingPath = args[0];
        else
            settingPath = "";
        launch(args);
    }

}
