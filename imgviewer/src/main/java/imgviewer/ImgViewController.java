/*
 * Shows, in a resizable pane, the image file whose timestamp best matches a requested time.
 * setSetting runs the file search once and applies the delay, the aspect flag and the optional
 * clip viewport. SetViewTime then picks and loads the closest past file for each requested time.
 */
package imgviewer;

import PrileRio.TimeFiles;

import java.net.URL;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

public class ImgViewController implements Initializable {

    TimeFiles timeFiles;
    private int delayMs;

    @FXML
    private ImageView imgview;
    @FXML
    private Pane pane;
    @FXML
    private Label stsText;

    public void setSetting(Setting setting) {
        timeFiles = new TimeFiles();
        if (timeFiles.Search(setting.getRootPath(), setting.getFilePattern(), 0, 
                setting.getTimeRangeFix(), setting.getStTimeRange(), setting.getEnTimeRange()) < 0) {
            stsText.setText("file not found.");
        }

        delayMs = setting.getDelayMs();
        imgview.setPreserveRatio(setting.getAspectRatioFix());
        if (setting.getClipImage() == true) {
            Rectangle rect = setting.getClip();
            // The viewport is in source-image pixels, so only the clip rectangle of each image is
            // shown.
            imgview.setViewport(new Rectangle2D(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()));
        }
    }

    /**
     * Returns -1 when the search yields no file or no closest file, -2 when loading fails, and 0
     * after showing the file, whose name goes to the status label.
     */
    public int SetViewTime(LocalDateTime date) {
        if (delayMs != 0) {
            // The L suffix makes the product long, so a delay of 1500 ms becomes 1,500,000,000 ns
            // without int overflow; a negative delay moves the lookup earlier.
            date = date.plusNanos(delayMs * 1000000L);
        }

        if (timeFiles.NewerSearch(date) <= 0) {
            stsText.setText("file not found.");
            imgview.setImage(null);
            return -1;
        }

        Path path = timeFiles.getClosestPastFile(date);
        if (path == null) {
            stsText.setText("closest file not found.");
            imgview.setImage(null);
            return -1;
        }

        try {
            Image img = new Image(path.toUri().toURL().toString());
            imgview.setImage(img);
        } catch (Exception e) {
            stsText.setText("load error. " + e.getMessage());
            imgview.setImage(null);
            return -2;
        }
        stsText.setText(path.getFileName().toString());
        return 0;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Binding the fit size to the pane scales the image with the window; the preserveRatio
        // flag set in setSetting decides whether it may stretch.
        imgview.fitWidthProperty().bind(pane.widthProperty());
        imgview.fitHeightProperty().bind(pane.heightProperty());
    }

}
