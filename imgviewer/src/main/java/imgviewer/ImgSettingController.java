/*
 * Edits a Setting object in a settings dialog: the root folder and file-name pattern of
 * time-stamped images, an optional fixed time range, a display delay, the keep-aspect flag and an
 * optional clip rectangle. setSetting copies the values into the controls. OK validates them
 * through GUIToSetting, writes them back into the same object and hides the window with Result
 * true; Cancel hides it with Result false. PatternCheck searches the folder and remembers an
 * image, which the corner picker opens so the user can click the clip's corner pixels.
 */
package imgviewer;

import PrileRio.FxUtils;
import PrileRio.ScGraph.ScTime;
import PrileRio.TimeFiles;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ImgSettingController implements Initializable {

    /**
     * Read by the caller after the window hides; it is true only when OK passed validation.
     */
    public boolean Result;
    private Setting setting;
    private FxUtils fxUtils;
    /**
     * Image chosen by the last successful PatternCheck; ShowImagePointDialog shows it so the user
     * can pick clip corners.
     */
    private Path imgPath;

    @FXML
    private TextField rootPathText;
    @FXML
    private TextField filePatternText;
    @FXML
    private CheckBox clipCheck;
    @FXML
    private CheckBox aspectCheck;
    @FXML
    private CheckBox timeRangeCheck;
    @FXML
    private Label stTimeLabel;
    @FXML
    private TextField stTimeText;
    @FXML
    private Label enTimeLabel;
    @FXML
    private TextField enTimeText;
    @FXML
    private Label clipXLabel;
    @FXML
    private TextField clipTopText;
    @FXML
    private Label clipYLabel;
    @FXML
    private TextField clipLeftText;
    @FXML
    private TextField clipRightText;
    @FXML
    private TextField clipBottomText;
    @FXML
    private Button ulButton;
    @FXML
    private Button lrButton;
    @FXML
    private Spinner<Integer> delaySpin;

    /**
     * Must be called after the view is in a scene, because the FxUtils helper for this dialog's
     * messages is built from this window. Result is reset here so an earlier OK does not carry
     * over.
     */
    public void setSetting(Setting setting) {
        Result = false;
        this.setting = setting;
        fxUtils = new FxUtils(rootPathText.getScene().getWindow());
        SettingToGUI();
    }

    /**
     * Keeps the check box and the enabled state of every clip field and both corner buttons in
     * step; used both when loading values and when the box is toggled.
     */
    private void SetClipImage(boolean clip) {
        clipCheck.setSelected(clip);
        boolean disable = !clip;
        clipTopText.setDisable(disable);
        clipLeftText.setDisable(disable);
        clipRightText.setDisable(disable);
        clipBottomText.setDisable(disable);
        clipXLabel.setDisable(disable);
        clipYLabel.setDisable(disable);
        ulButton.setDisable(disable);
        lrButton.setDisable(disable);
    }

    private void TimeRangeChanged() {
        if (timeRangeCheck.isSelected() == true) {
            stTimeLabel.setDisable(false);
            stTimeText.setDisable(false);
            enTimeLabel.setDisable(false);
            enTimeText.setDisable(false);
        } else {
            stTimeLabel.setDisable(true);
            stTimeText.setDisable(true);
            enTimeLabel.setDisable(true);
            enTimeText.setDisable(true);
        }
    }

    /**
     * The clip is stored as x, y, width and height but shown as inclusive corner pixels: a 100 by
     * 100 rectangle at 0,0 appears as left 0, top 0, right 99, bottom 99. TimeRangeChanged runs
     * after the check box is set so the time fields' enabled state matches the loaded flag.
     */
    private void SettingToGUI() {
        rootPathText.setText(setting.getRootPath());
        filePatternText.setText(setting.getFilePattern());
        stTimeText.setText(setting.getStTimeRangeStr());
        enTimeText.setText(setting.getEnTimeRangeStr());
        timeRangeCheck.setSelected(setting.getTimeRangeFix());
        TimeRangeChanged();
        delaySpin.getValueFactory().setValue(setting.getDelayMs());

        SetClipImage(setting.getClipImage());
        Rectangle rect = setting.getClip();
        clipLeftText.setText(Integer.toString((int) rect.getX()));
        clipTopText.setText(Integer.toString((int) rect.getY()));
        clipRightText.setText(Integer.toString((int) rect.getX() + (int) rect.getWidth() - 1));
        clipBottomText.setText(Integer.toString((int) rect.getY() + (int) rect.getHeight() - 1));
        aspectCheck.setSelected(setting.getAspectRatioFix());
    }

    /**
     * Validates everything before changing the Setting, so a failed check returns false and leaves
     * the object untouched. Clip values are checked only when clipping is on. Each must be a
     * non-negative int, and right and bottom must be strictly greater than left and top, so the
     * clip is at least 2 pixels wide and high.
     */
    private boolean GUIToSetting() {

        if (PatternCheck(false,false) == false) {
            return false;
        }

        if (clipCheck.isSelected() == true) {
            if (fxUtils.CheckInt("Clipping Left", clipLeftText.getText(), 0, Integer.MAX_VALUE) == false) {
                return false;
            }
            if (fxUtils.CheckInt("Clipping Right", clipRightText.getText(), 0, Integer.MAX_VALUE) == false) {
                return false;
            }
            if (fxUtils.CheckInt("Clipping Upper", clipTopText.getText(), 0, Integer.MAX_VALUE) == false) {
                return false;
            }
            if (fxUtils.CheckInt("Clipping Lower", clipBottomText.getText(), 0, Integer.MAX_VALUE) == false) {
                return false;
            }
            int x1 = Integer.parseInt(clipLeftText.getText());
            int y1 = Integer.parseInt(clipTopText.getText());
            int x2 = Integer.parseInt(clipRightText.getText());
            int y2 = Integer.parseInt(clipBottomText.getText());

            if (x2 <= x1) {
                fxUtils.WarningDialog("Clipping X pixel", "Clipping Right should be set larger than Clipping Left.");
                return false;
            }
            if (y2 <= y1) {
                fxUtils.WarningDialog("Clipping X pixel", "Clipping Lower should be set larger than Clipping Upper.");
                return false;
            }
        }

        setting.setRootPath(rootPathText.getText());
        setting.setFilePattern(filePatternText.getText());
        setting.setTimeRangeFix(timeRangeCheck.isSelected());
        if (setting.getTimeRangeFix() == true) {
            // Time strings are copied only when the range is fixed; otherwise the stored range
            // keeps its earlier values.
            setting.setStTimeRangeStr(stTimeText.getText());
            setting.setEnTimeRangeStr(enTimeText.getText());
        }
        setting.setDelayMs(delaySpin.getValue());

        setting.setClipImage(clipCheck.isSelected());
        if (setting.getClipImage() == true) {
            int x1 = Integer.parseInt(clipLeftText.getText());
            int y1 = Integer.parseInt(clipTopText.getText());
            int x2 = Integer.parseInt(clipRightText.getText());
            int y2 = Integer.parseInt(clipBottomText.getText());
            // Converts inclusive corners back to width and height: left 10 and right 109 give
            // width 109 - 10 + 1 = 100, the inverse of SettingToGUI.
            setting.setClip(new Rectangle(x1, y1, x2 - x1 + 1, y2 - y1 + 1));
        }
        setting.setAspectRatioFix(aspectCheck.isSelected());

        return true;
    }

    private void handleCloseAction(boolean result) {
        Result = result;
        rootPathText.getScene().getWindow().hide();
    }

    /**
     * Checks that the root path is a non-empty existing directory and that the pattern is
     * non-empty, and parses the start and end times when the range is fixed. It then runs a search
     * and maps its negative codes to warnings: -2 for a bad pattern, -1 for not a directory, -3
     * for nothing found. Any other result is the count of files found, announced only when
     * showFound is true. imgPath is then set to the file TimeFiles reports as closest in the past
     * to the current time.
     */
    private boolean PatternCheck(boolean showFound, boolean imgflag) {

        String pathstr = rootPathText.getText();
        if (pathstr.isEmpty() == true) {
            fxUtils.WarningDialog("Pattern Check", "Please input File Root Path.");
            return false;
        }
        if (Files.isDirectory(Paths.get(pathstr)) == false) {
            fxUtils.WarningDialog("Pattern Check", "File Root Path is not directory.");
            return false;
        }

        String pattern = filePatternText.getText();
        if (pattern.isEmpty() == true) {
            fxUtils.WarningDialog("Pattern Check", "Please input File Name Pattern.");
            return false;
        }
        // pattern チェックは TimeFileの Searchメソッドの初回で行う。
        LocalDateTime st = null;
        LocalDateTime en = null;
        boolean trange = timeRangeCheck.isSelected();
        if (trange == true) {
            if (fxUtils.CheckTime("Start Time", stTimeText.getText()) == false) {
                return false;
            }
            if (fxUtils.CheckTime("End Time", enTimeText.getText()) == false) {
                return false;
            }

            // CheckTime has accepted both strings before they are parsed here with ScTime.dtf, the
            // same formatter Setting uses for its range strings.
            st = LocalDateTime.parse(stTimeText.getText(), ScTime.dtf);
            en = LocalDateTime.parse(enTimeText.getText(), ScTime.dtf);
        }

        TimeFiles tf = new TimeFiles();
        int ret = tf.Search(pathstr, pattern, 0, trange, st, en);
        switch (ret) {
            case -2:
                fxUtils.WarningDialog("Pattern Check", "File Name Pattern format error.");
                return false;
            case -1:
                fxUtils.WarningDialog("Pattern Check", "File Root Path is not directory.");
                return false;
            case -3:
                fxUtils.WarningDialog("Pattern Check", "File Not Found.");
                return false;
            default:
                if (showFound == true) {
                    fxUtils.InformationDialog("Pattern Check", Integer.toString(ret) + " file found.");
                }
                imgPath = tf.getClosestPastFile( LocalDateTime.now() );
                return true;
        }

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The delay spinner also accepts negative values, so the displayed time can be shifted
        // either way.
        FxUtils.SetIntegerSpinner(delaySpin, -Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @FXML
    private void refButtonAction(ActionEvent event) {
        FxUtils.DirSelectDialog("Root Path Select", rootPathText);
    }

    @FXML
    private void patternButtonAction(ActionEvent event) {
        PatternCheck(true,false);
    }

    @FXML
    private void okButtonAction(ActionEvent event) {
        if (GUIToSetting() == false) {
            return;
        }
        handleCloseAction(true);
    }

    @FXML
    private void cancelButtonAction(ActionEvent event) {
        handleCloseAction(false);
    }

    @FXML
    private void clipAction(ActionEvent event) {
        SetClipImage(clipCheck.isSelected());
    }

    @FXML
    private void timeRangeCheckAction(ActionEvent event) {
        TimeRangeChanged();
    }

    @FXML
    private void ulButtonAction(ActionEvent event) {
        ShowImagePointDialog( true );
    }

    @FXML
    private void lrButtonAction(ActionEvent event) {
        ShowImagePointDialog( false );
    }

    /**
     * Runs PatternCheck first so imgPath is refreshed, then opens the point picker modal to this
     * window and loads that image into it before showing it. showAndWait blocks until the picker
     * hides. Only a confirmed click fills the fields: the upper-left corner goes into left and
     * top, the lower-right corner into right and bottom. The fields stay plain text here and are
     * validated later by GUIToSetting.
     */
    private void ShowImagePointDialog( boolean ul ){
        if (PatternCheck(false,true) == false) {
            return ;
        }

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("ImagePoint.fxml"));
            Parent root = loader.load();
            ImagePointController controller = loader.getController();

            Scene scene = new Scene(root);
            Stage addDialog = new Stage(StageStyle.DECORATED);
            addDialog.setScene(scene);
            addDialog.initOwner(rootPathText.getScene().getWindow());
            addDialog.initModality(Modality.WINDOW_MODAL);
            if (ul == true) {
                addDialog.setTitle("Upper Left Setting");
            } else {
                addDialog.setTitle("Lower Right Setting");
            }

            // 画像の読み込み
            if (controller.SetImage( imgPath.toString() ) == false) {
                fxUtils.WarningDialog("Image Point Setting", "Map image load failed. ");
                return ;
            }
            
            addDialog.showAndWait();
            if ( controller.Result == true ){
                if (ul == true) {
                    clipLeftText.setText( String.valueOf(controller.xPos) );
                    clipTopText.setText( String.valueOf(controller.yPos) );
                }
                else{
                    clipRightText.setText( String.valueOf(controller.xPos) );
                    clipBottomText.setText( String.valueOf(controller.yPos) );
                }
            }
        } catch (Exception ex) {
            // Failures while loading the picker's FXML or setting it up are reported in an error
            // dialog instead of being propagated.
            fxUtils.ErrorDialog("Image Point Setting", "Dialog create failed. " + ex.getMessage());
        }

    }
    
    
}
