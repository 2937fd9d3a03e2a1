/*
 * Drives the view window. setSetting searches the configured folder for matching files, and
 * SetViewTime loads the closest earlier file into the embedded browser and shows its name in the
 * status label. initialize must have run, and setSetting must be called, before SetViewTime, since
 * it needs both the web engine and the search result.
 */
package cyritec;

import PrileRio.TimeFiles;

import java.net.URL;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * FXML Controller class
 */
public class WebSVGViewController implements Initializable {
    
    WebEngine webEngine;
    TimeFiles timeFiles;

    @FXML
    private WebView browser;
    @FXML
    private Label stsText;
    
    public void setSetting(Setting setting) {
        // A failed search only sets the status text. timeFiles is kept, so SetViewTime still runs
        // and reports its own failure.
        timeFiles = new TimeFiles();
        if (timeFiles.Search(setting.getRootPath(),
                setting.getFilePattern(), 0, setting.getTimeRangeFix(), 
                setting.getStTimeRange(), setting.getEnTimeRange()) < 0) {
            stsText.setText("file not found.");
        }
    }
    
    public int SetViewTime(LocalDateTime date) {
        // Each failure clears the page with empty content so that an old file is not left on
        // screen. -1 means no file was found, and -2 means loading failed.
        if (timeFiles.NewerSearch(date) <= 0) {
            stsText.setText("file not found.");
            webEngine.loadContent("");
            return -1;
        }
        Path path = timeFiles.getClosestPastFile(date);
        if (path == null) {
            stsText.setText("closest file not found.");
            webEngine.loadContent("");
            return -1;
        } 
        
        try {
            // The path is turned into a file URL so the engine loads it from disk.
            webEngine.load(path.toUri().toURL().toString());
        } catch (Exception e) {
            stsText.setText("load error. " + e.getMessage());
            webEngine.loadContent("");
            return -2;
        }
        stsText.setText(path.getFileName().toString());
        return 0;
    }
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        webEngine = browser.getEngine();
    }

}
