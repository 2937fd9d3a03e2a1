/*
 * Shows an image file at its natural size and lets the user pick one pixel on it. SetImage loads
 * the file into the view. Moving the mouse shows the pointer position in the status label. A click
 * asks for confirmation; if the user accepts, the window closes with Result set to true. Callers
 * read Result, xPos and yPos once the window has been hidden.
 */
package xyplot;

import PrileRio.FxUtils;

import java.net.URL;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class ImagePointController implements Initializable {
    
    /**
     * Stays false unless a click is confirmed, so closing the window any other way leaves it
     * false.
     */
    public boolean Result;
    public int xPos;
    public int yPos;
    
    @FXML private Label stsText;
    @FXML private ImageView imgView;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        Result = false;
    }    
    
    public boolean SetImage(String fname) {
        try {
            Image img = new Image(Paths.get(fname).toUri().toURL().toString());
            if (img.isError()) {
                throw img.getException();
            }
            imgView.setImage(img);
            // Setting the fit size to the image's own size keeps the view unscaled, so mouse
            // coordinates equal image pixel coordinates.
            imgView.setFitHeight(img.getHeight());
            imgView.setFitWidth(img.getWidth());
            return true;
        } catch (Exception e) {
            stsText.setText("load error. " + e.getMessage());
            imgView.setImage(null);
            return false;
        }
    }
    
    private void handleCloseAction(boolean result) {
        Result = result;
        stsText.getScene().getWindow().hide();
    }
    
    @FXML
    private void imageClickAction(MouseEvent event) {
        // Coordinates are truncated to int. They are stored even when the dialog is declined,
        // while Result stays unchanged.
        xPos = (int) event.getX();
        yPos = (int) event.getY();
        if(FxUtils.ConfirmDialog(stsText.getScene().getWindow(), "X,Y pixel point", 
                "X pixel = " + String.valueOf(xPos) + System.lineSeparator() + 
                "Y pixel = " + String.valueOf(yPos) + System.lineSeparator() +
                "Do you want to set it?")) {
            handleCloseAction(true);
        }
    }

    @FXML
    private void imageMoveAction(MouseEvent event) {
        String txt = String.format("X=%d Y=%d",(int)event.getX(), (int)event.getY());
        stsText.setText(txt);
    }
    
}
