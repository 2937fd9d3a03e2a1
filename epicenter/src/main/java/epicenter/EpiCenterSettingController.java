/*
 * Backs a modal settings dialog that copies a Setting object into form controls and writes the
 * edited values back only when every check passes. setSetting fills the form through SettingToGUI,
 * and the OK action runs GUIToSetting, whose chain of checks must all succeed before any field of
 * the Setting changes. The check methods are shared: the colour-bar previews reuse DepthCheck, and
 * the Check buttons reuse the map and file checks. A nested image dialog lets the user pick clip
 * corners. The caller reads Result once the window is hidden.
 */
package epicenter;

import PrileRio.FxUtils;
import PrileRio.ScGraph.ScCanvas;
import PrileRio.ScGraph.ScTime;

import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The FXML loader calls initialize before setSetting, so the canvases and choice lists exist
 * before any values are shown.
 */
public class EpiCenterSettingController implements Initializable {
    /**
     * Set to true only by a successful OK. It is reset to false in setSetting, so Cancel or
     * closing the window leaves it false.
     */
    public boolean Result;
    /**
     * The object being edited, which GUIToSetting updates in place. It must be set through
     * setSetting before any check runs.
     */
    private Setting setting;
    /**
     * Created in setSetting from the dialog's window. The check methods call it, so they cannot
     * run before setSetting.
     */
    private FxUtils fxUtils;
    
    /**
     * Colour bar built from the depth range and the two past-depth colours. It stays null until a
     * depth check passes, and the draw method skips it while null.
     */
    private ScColorBar pastDepBar;
    private ScCanvas pastDepCanvas;
    private ScColorBar latestDepBar;
    private ScCanvas latestDepCanvas;

    
    @FXML
    private TextField  epiFileText;
    @FXML
    private ChoiceBox<Charset>  epiEncodeChoice;
    
    @FXML
    private TextField  mapImageText;
    @FXML
    private TextField  mapStLatText;
    @FXML
    private TextField  mapStLonText;
    @FXML
    private TextField  mapEnLatText;
    @FXML
    private TextField  mapEnLonText;
    
    @FXML
    private CheckBox    aspectCheck;
    
    
    @FXML
    private TextField  periodText;
    @FXML
    private ChoiceBox<ScTime.Unit>  periodUnitChoice;
    
    @FXML
    private TextField  depMaxText;
    @FXML
    private TextField  depMinText;
    
    @FXML
    private Pane  pastDepColorPane;
    @FXML
    private Pane  latestDepColorPane;
    @FXML
    private ColorPicker pastDepMinColor;
    @FXML
    private ColorPicker pastDepMaxColor;
    @FXML
    private ColorPicker latestDepMinColor;
    @FXML
    private ColorPicker latestDepMaxColor;

    @FXML
    private CheckBox    gridCheck;
    
    @FXML
    private CheckBox    clipCheck;
    @FXML
    private TextField  clipLeftText;
    @FXML
    private TextField  clipRightText;
    @FXML
    private TextField  clipTopText;
    @FXML
    private TextField  clipBottomText;
    @FXML
    private TextField  gridLonStepText;
    @FXML
    private TextField  gridLonStartText;
    @FXML
    private TextField  gridLatStartText;
    @FXML
    private TextField  gridLatStepText;
    @FXML
    private TextField  gridLonDigitText;
    @FXML
    private TextField  gridLatDigitText;
 
    @FXML
    private ColorPicker    gridColor;


    
    @FXML
    private TextField  pointFileText;
    @FXML
    private ChoiceBox<Charset>  pointEncodeChoice;

    @FXML
    private TextField  pointSizeText;
    @FXML
    private ColorPicker    pointColor;
    
    @FXML
    private TextField  magRangeMinText;
    @FXML
    private TextField  magRangeMaxText;
    @FXML
    private TextField  magSizeMinText;
    @FXML
    private TextField  magSizeMaxText;
    
    @FXML
    private CheckBox    mag99Check;

    @FXML
    private Button  ulButton;
    @FXML
    private Button  lrButton;
    @FXML
    private Label   clipXLabel;
    @FXML
    private Label   clipYLabel;
    

    
    @FXML
    private Button  okButton;
    
    public EpiCenterSettingController() {
    }

    /**
     * Precondition: okButton must already be in a Scene attached to a Window, because the FxUtils
     * is built from that window. fxUtils is assigned before SettingToGUI because the depth-colour
     * checks at the end of SettingToGUI need it.
     */
    public void setSetting(Setting setting) {
        this.Result = false;
        this.setting = setting;
        fxUtils = new FxUtils(okButton.getScene().getWindow());

        SettingToGUI();
    }

    /**
     * Keeps the checkbox and the enabled state of every clip control in step, so the same call
     * serves both the initial fill and the checkbox handler.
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
    
    /**
     * Text fields get values through Double/Integer/Long.toString, so GUIToSetting can parse them
     * back unchanged when the user leaves them alone.
     */
    private void SettingToGUI() {
        epiFileText.setText(setting.getEpiPath());
        epiEncodeChoice.getSelectionModel().select(setting.getEpiCharset());

        mapImageText.setText(setting.getMapPath());
        mapStLonText.setText(Double.toString(setting.getMapStLon()));
        mapStLatText.setText(Double.toString(setting.getMapStLat()));
        mapEnLonText.setText(Double.toString(setting.getMapEnLon()));
        mapEnLatText.setText(Double.toString(setting.getMapEnLat()));
        
        SetClipImage(setting.getClipImage());
        
        // The stored clip is a position and size, but the form shows inclusive pixel bounds. For
        // example, x=10 and width=100 give Left=10 and Right=10+100-1=109.
        Rectangle rect = setting.getClip();
        clipLeftText.setText(Integer.toString((int)rect.getX()));
        clipTopText.setText(Integer.toString((int)rect.getY()));
        clipRightText.setText(Integer.toString((int)rect.getX() + (int)rect.getWidth() - 1));
        clipBottomText.setText(Integer.toString((int)rect.getY() + (int)rect.getHeight() - 1));

        // The grid colour is always loaded, but it can only be edited while the grid is enabled.
        gridCheck.setSelected(setting.getGrid());
        gridColor.setValue(setting.getGridColor());
        if (setting.getGrid()) {
            gridColor.setDisable(false);
            
        } else {
            gridColor.setDisable(true);
        }

        gridLonStartText.setText(Double.toString(setting.getGridLonStart()));
        gridLonStepText.setText(Double.toString(setting.getGridLonStep()));
        gridLonDigitText.setText(Integer.toString(setting.getGridLonDigit()));
        gridLatStartText.setText(Double.toString(setting.getGridLatStart()));
        gridLatStepText.setText(Double.toString(setting.getGridLatStep()));
        gridLatDigitText.setText(Integer.toString(setting.getGridLatDigit()));

        aspectCheck.setSelected(setting.getAspectRatioFix());

        periodText.setText(Long.toString(setting.getPeriodVal()));
        periodUnitChoice.getSelectionModel().select(setting.getPeriodUnit());
        
        magRangeMinText.setText(Double.toString(setting.getMagMinValue()));
        magSizeMinText.setText(Double.toString(setting.getMagMinSize()));
        magRangeMaxText.setText(Double.toString(setting.getMagMaxValue()));
        magSizeMaxText.setText(Double.toString(setting.getMagMaxSize()));
        mag99Check.setSelected(setting.getMag99Disp());

        depMinText.setText(Double.toString(setting.getDepMinVal()));
        pastDepMinColor.setValue(setting.getPastDepMinColor());
        latestDepMinColor.setValue(setting.getLatestDepMinColor());
        depMaxText.setText(Double.toString(setting.getDepMaxVal()));
        pastDepMaxColor.setValue(setting.getPastDepMaxColor());
        latestDepMaxColor.setValue(setting.getLatestDepMaxColor());
        
        pointFileText.setText(setting.getPointPath());
        pointEncodeChoice.getSelectionModel().select(setting.getPointCharset());
        pointSizeText.setText(Double.toString(setting.getPointSize()));
        pointColor.setValue(setting.getPointColor());
        
        // Builds both preview bars from the values just loaded. If the stored depths fail
        // DepthCheck, the bars stay as they were (null on first open) and nothing is drawn.
        pastDepColorCheck();
        latestDepColorCheck();
    }

    /**
     * Rebuilds the past-depth bar from the current form values and redraws it. It returns false
     * without touching the old bar when the depth fields are invalid. Parsing is safe because
     * DepthCheck has already accepted both texts.
     */
    private boolean pastDepColorCheck() {
        if (!DepthCheck()) return false;
        pastDepBar = new ScColorBar(Double.parseDouble(depMinText.getText()), pastDepMinColor.getValue(),
                        Double.parseDouble(depMaxText.getText()),  pastDepMaxColor.getValue());
        drawPastDepColorBar();
        
        return true;
    }    

    /**
     * Same as pastDepColorCheck, using the latest-depth colours. Both bars share one depth range.
     */
    private boolean latestDepColorCheck() {
        if (!DepthCheck()) return false;
        latestDepBar = new ScColorBar(Double.parseDouble(depMinText.getText()), latestDepMinColor.getValue(),
                        Double.parseDouble(depMaxText.getText()),  latestDepMaxColor.getValue());
        drawLatestDepColorBar();
        
        return true;
    }    

    /**
     * Paints the bar over the full current canvas size. The null guard covers draws that happen
     * before any valid bar exists.
     */
    private void drawPastDepColorBar() {
        if (pastDepBar == null) return;
        
        GraphicsContext gc = pastDepCanvas.getGraphicsContext2D();
        Rectangle rect = new Rectangle(0, 0, pastDepCanvas.getWidth(), pastDepCanvas.getHeight());
        pastDepBar.drawBar(gc, rect);
    }
    private void drawLatestDepColorBar() {
        if (latestDepBar == null) return;
        
        GraphicsContext gc = latestDepCanvas.getGraphicsContext2D();
        Rectangle rect = new Rectangle(0, 0, latestDepCanvas.getWidth(), latestDepCanvas.getHeight());
        latestDepBar.drawBar(gc, rect);
    }
    
    /**
     * Runs every check first and writes to the Setting only after all pass, so a failed OK never
     * leaves the Setting half updated. The order matters: MapImageCheck validates the clip
     * integers and MapPositionCheck(true) validates the grid fields, so the later
     * parseInt/parseDouble calls here do not throw.
     */
    private boolean GUIToSetting() {
        if (!MapImageCheck()) return false;
        if (!MapPositionCheck(true)) return false;
        if (!EpiFileCheck()) return false;
        // The display period must be a whole number from 1 upward.
        if (!fxUtils.CheckLong("Display Period", periodText.getText(),1, Long.MAX_VALUE)) return false;
        if (!MagRangeCheck()) return false;
        if (!DepthCheck()) return false;
        // Passing false lets the point file stay empty. Only a non-empty path must name a regular
        // file.
        if (!PointFileCheck(false)) return false;
        // Double.MIN_VALUE is the smallest positive double, so any point size above zero is
        // accepted.
        if (!fxUtils.CheckDouble("Point Size", pointSizeText.getText(), Double.MIN_VALUE, Double.MAX_VALUE)) return false;
        
        setting.setEpiPath(epiFileText.getText());
        setting.setEpiCharset(epiEncodeChoice.getSelectionModel().getSelectedItem());
        
        setting.setMapPath(mapImageText.getText());
        
        setting.setMapStLon(Double.parseDouble(mapStLonText.getText()));
        setting.setMapStLat(Double.parseDouble(mapStLatText.getText()));
        setting.setMapEnLon(Double.parseDouble(mapEnLonText.getText()));
        setting.setMapEnLat(Double.parseDouble(mapEnLatText.getText()));
        // The clip rectangle is written only while clipping is on. When it is off, the previously
        // stored rectangle is kept.
        setting.setClipImage(clipCheck.isSelected());
        
        if (setting.getClipImage()) {
            int x1 = Integer.parseInt(clipLeftText.getText());
            int y1 = Integer.parseInt(clipTopText.getText());
            int x2 = Integer.parseInt(clipRightText.getText());
            int y2 = Integer.parseInt(clipBottomText.getText());
            // Turns the inclusive bounds back into a size. For example, Left=10 and Right=109 give
            // width 109-10+1=100, which matches what SettingToGUI showed.
            setting.setClip(new Rectangle(x1,y1,x2-x1+1,y2-y1+1));
        }

        setting.setGridLatStart(Double.parseDouble(gridLatStartText.getText()));
        setting.setGridLatStep(Double.parseDouble(gridLatStepText.getText()));
        setting.setGridLatDigit(Integer.parseInt(gridLatDigitText.getText()));
        setting.setGridLonStart(Double.parseDouble(gridLonStartText.getText()));
        setting.setGridLonStep(Double.parseDouble(gridLonStepText.getText()));
        setting.setGridLonDigit(Integer.parseInt(gridLonDigitText.getText()));
        setting.setGrid(gridCheck.isSelected());
        // The grid colour is saved only when the grid is enabled. Otherwise the stored colour
        // stays as it was.
        if (setting.getGrid()) {
            setting.setGridColor(gridColor.getValue());
        }
        
        setting.setAspectRatioFix(aspectCheck.isSelected());
        
        setting.setPeriodVal(Long.parseLong(periodText.getText()));
        setting.setPeriodUnit(periodUnitChoice.getSelectionModel().getSelectedItem());

        setting.setMagMinValue(Double.parseDouble(magRangeMinText.getText()));
        setting.setMagMaxValue(Double.parseDouble(magRangeMaxText.getText()));
        setting.setMagMinSize(Double.parseDouble(magSizeMinText.getText()));
        setting.setMagMaxSize(Double.parseDouble(magSizeMaxText.getText()));

        setting.setMag99Disp(mag99Check.isSelected());

        setting.setDepMinVal(Double.parseDouble(depMinText.getText()));
        setting.setPastDepMinColor(pastDepMinColor.getValue());
        setting.setLatestDepMinColor(latestDepMinColor.getValue());
        
        setting.setDepMaxVal(Double.parseDouble(depMaxText.getText()));
        setting.setPastDepMaxColor(pastDepMaxColor.getValue());
        setting.setLatestDepMaxColor(latestDepMaxColor.getValue());
        
        setting.setPointPath(pointFileText.getText());
        setting.setPointCharset(pointEncodeChoice.getSelectionModel().getSelectedItem());
        setting.setPointSize(Double.parseDouble(pointSizeText.getText()));
        setting.setPointColor(pointColor.getValue());
        
        return true;
    }

    /**
     * Both magnitude ends must lie in [-9.8, 9.8] and min must be strictly below max. For example,
     * min=3.0 with max=3.0 is rejected. Marker sizes only need to lie in [0.5, 100.0], with no
     * ordering check between them.
     */
    private boolean MagRangeCheck() {
        if (!fxUtils.CheckDouble("Magnitude Range Min",magRangeMinText.getText(), -9.8, 9.8)) return false;
        if (!fxUtils.CheckDouble("Magnitude Range Max",magRangeMaxText.getText(), -9.8, 9.8)) return false;
        
        double min = Double.parseDouble(magRangeMinText.getText());
        double max = Double.parseDouble(magRangeMaxText.getText());
        if (min >= max) {
            fxUtils.WarningDialog("Magnitude Range",
                    "Magnitude Max should be set larger than Magnitude Min.");
            return false;
        }
        
        if (!fxUtils.CheckDouble("Magnitude Size Min",magSizeMinText.getText(), 0.5, 100.0)) return false;
        if (!fxUtils.CheckDouble("Magnitude Size Max",magSizeMaxText.getText(), 0.5, 100.0)) return false;
        
        return true;
    }

    /**
     * Loads the image itself, not just its path, because the clip bounds are checked against its
     * pixel size.
     */
    private boolean MapImageCheck() {
        String pathstr = mapImageText.getText();

        if (pathstr.isEmpty()) {
            fxUtils.WarningDialog("Map Image", "Please input File Map Image Path.");
            return false;
        }

        if (!Files.isRegularFile(Paths.get(pathstr))) {
            fxUtils.WarningDialog("Map Image", "File is not regular file.");
            return false;
        }
        
        Image mapImage;
        try {
            Path path = Paths.get(pathstr);
            // The path is turned into a file URL string because the Image constructor takes a URL,
            // not a file path.
            mapImage = new Image(path.toUri().toURL().toString());
        } catch (Exception ex) {
            fxUtils.ErrorDialog("Map Image", pathstr + " image load failed. " + ex.getMessage());
            return false;
        }
        
        // A load problem can show up as isError() rather than as an exception, so both outcomes
        // are checked.
        if (mapImage.isError()) {
            fxUtils.WarningDialog("Map Image", pathstr + " image load failed. ");
            return false;
            
        }
        
        // The clip fields are checked only while clipping is on, so unused clip text cannot block
        // OK.
        if (clipCheck.isSelected()) {
            // Each bound must be a valid pixel index. For an image 800 wide, Left and Right must
            // be in 0..799.
            if (!fxUtils.CheckInt("Clipping Left", clipLeftText.getText(), 
                        0, (int)(mapImage.getWidth() - 1))) return false;
            if (!fxUtils.CheckInt("Clipping Right",clipRightText.getText(),  
                        0, (int)(mapImage.getWidth() - 1))) return false;
            if (!fxUtils.CheckInt("Clipping Upper", clipTopText.getText(), 
                        0, (int)(mapImage.getHeight() - 1))) return false;
            if (!fxUtils.CheckInt("Clipping Lower", clipBottomText.getText(), 
                        0, (int)(mapImage.getHeight() - 1))) return false;

            int x1 = Integer.parseInt(clipLeftText.getText());
            int y1 = Integer.parseInt(clipTopText.getText());
            int x2 = Integer.parseInt(clipRightText.getText());
            int y2 = Integer.parseInt(clipBottomText.getText());            

            // Right must be strictly greater than Left, and Lower strictly greater than Upper, so
            // the clip is at least 2 pixels in each direction.
            if (x2 <= x1) {
                fxUtils.WarningDialog("Clipping X pixel",
                        "Clipping Right should be set larger than Clipping Left.");
                return false;
            }

            if (y2 <= y1) {
                fxUtils.WarningDialog("Clipping X pixel",
                        "Clipping Lower should be set larger than Clipping Upper.");
                return false;
            }
        }
        
        return true;
    }

    /**
     * Checks the map corners and, when gridcheck is true, the grid fields as well. The file Check
     * buttons pass false, so grid fields that are not filled in yet do not block them.
     */
    private boolean MapPositionCheck(boolean gridcheck) {
        if (!fxUtils.CheckDouble("Map Position Longitude Left", mapStLonText.getText(), -180, 180))
            return false;
        
        if (!fxUtils.CheckDouble("Map Position Longitude Right", mapEnLonText.getText(), -180, 180))
            return false;
        
        if (!fxUtils.CheckDouble("Map Position Latitude Upper", mapStLatText.getText(), -90, 90))
            return false;
        
        if (!fxUtils.CheckDouble("Map Position Latitude Lower", mapEnLatText.getText(), -90, 90))
            return false;

        double stlat = Double.parseDouble(mapStLatText.getText());
        double enlat = Double.parseDouble(mapEnLatText.getText());
         
        // Upper latitude must be strictly north of lower. For example, upper 35 with lower 40 is
        // rejected.
        if (stlat <= enlat) {
            fxUtils.WarningDialog("Map Position",
                    "Latitude Upper should be set larger than Latitude Lower.");
            return false;
        }
        
        double stlon = Double.parseDouble(mapStLonText.getText());
        double enlon = Double.parseDouble(mapEnLonText.getText());
        
        // Only equal longitudes are rejected. Left greater than Right is allowed and means the map
        // crosses the 180 degree line.
        if (stlon == enlon) {
            fxUtils.WarningDialog("Map Position",
                    "Longitude Right and Longitude Left are the same value.");
            return false;            
        }

        // Everything below parses the grid fields, so it must stay behind their range checks.
        if (!gridcheck) return true;
        
        if (!fxUtils.CheckDouble("Map Grid Longitude Start Position", gridLonStartText.getText(), -180, 180))
            return false;

        // Step values are only range-checked here, to [-180, 180] for longitude and [-90, 90] for
        // latitude.
        if (!fxUtils.CheckDouble("Map Grid Longitude Degree Step", gridLonStepText.getText(), -180, 180))
            return false;
        
        if (!fxUtils.CheckInt("Map Grid Longitude Decimal Digit", gridLonDigitText.getText(), 0, 8))
            return false;

        if (!fxUtils.CheckDouble("Map Grid Latitude Start Position", gridLatStartText.getText(), -90, 90))
            return false;

        if (!fxUtils.CheckDouble("Map Grid Latitude Degree Step", gridLatStepText.getText(), -90, 90))
            return false;

        if (!fxUtils.CheckInt("Map Grid Latitude Decimal Digit", gridLatDigitText.getText(), 0, 8))
            return false;

        double grlonstart = Double.parseDouble(gridLonStartText.getText());

        // For a normal map the grid start must lie within [left, right]. For example, left 120 and
        // right 150 reject a start of 160.
        if (stlon < enlon) {
            if (grlonstart < stlon || grlonstart > enlon) {
                fxUtils.WarningDialog("Map Grid Longitude Start Position",
                    "It is out of the range of Map Postition.");
                return false;
            }
        } else {
            // Map crosses the 180 degree line: inside means >= left or <= right
            if (!(grlonstart >= stlon) && !(grlonstart <= enlon)) {
                fxUtils.WarningDialog("Map Grid Longitude Start Position",
                    "It is out of the range of Map Postition.");
                return false;
            }
        }

        double grlatstart = Double.parseDouble(gridLatStartText.getText());

        // The grid latitude start must lie within [lower, upper], both ends included.
        if (grlatstart > stlat || grlatstart < enlat) {
            fxUtils.WarningDialog("Map Grid Latitude Start Position",
                    "It is out of the range of Map Postition.");
            return false;
        }

        return true;
    }

    /**
     * Any finite depth is accepted, but max must be strictly greater than min. For example, min=0
     * with max=0 is rejected. This check guards both GUIToSetting and the colour-bar rebuilds.
     */
    private boolean DepthCheck() {
        if (!fxUtils.CheckDouble("Min Depth",depMinText.getText(), -Double.MAX_VALUE, Double.MAX_VALUE)) return false;
        if (!fxUtils.CheckDouble("Max Depth",depMaxText.getText(), -Double.MAX_VALUE, Double.MAX_VALUE)) return false;
        
        double min = Double.parseDouble(depMinText.getText());
        double max = Double.parseDouble(depMaxText.getText());
        if (max <= min) {
            fxUtils.WarningDialog("Max Depth",
                    "Max Depth should be set larger than Min Depth.");
            return false;
        }
        
        return true;
    }

    /**
     * Checks only that the path is non-empty and names a regular file. The contents are read only
     * by EpiFileReadCheck.
     */
    private boolean EpiFileCheck() {
        String title = "Epicenter File";
        String pathstr = epiFileText.getText();
 
        if (pathstr.isEmpty()) {
            fxUtils.WarningDialog(title, "Please input File Epicenter File Path.");
            return false;
        }

        if (!Files.isRegularFile(Paths.get(pathstr))) {
            fxUtils.WarningDialog("Pattern Check", "Epicenter File is not file.");
            return false;
        }

        return true;
    }
    
    /**
     * Test-reads the epicenter file using the current map bounds and reports how many records it
     * holds. The return value reflects only the pre-checks, and a failed read still returns true.
     */
    private boolean EpiFileReadCheck() {
        if (!EpiFileCheck()) {
            return false;
        }
        
        if (!MapPositionCheck(false)) {
            return false;
        }
        
        // These parses cannot throw, because MapPositionCheck(false) has already validated all
        // four corner fields.
        double stlon = Double.parseDouble(mapStLonText.getText());
        double enlon = Double.parseDouble(mapEnLonText.getText());
        double stlat = Double.parseDouble(mapStLatText.getText());
        double enlat = Double.parseDouble(mapEnLatText.getText());
        EpicenterFile epiFile = new EpicenterFile(okButton.getScene().getWindow(),
                epiFileText.getText(), epiEncodeChoice.getValue(), stlon, stlat, enlon, enlat);
        
        if (epiFile.Read(true)) {
            fxUtils.InformationDialog("Epicenter File Check",
                        Integer.toString(epiFile.getEpiMap().size()) + " record found.");
        }
        return true;
    }
    /**
     * With emptychk true an empty path is an error, as the Check button needs. With false it
     * counts as valid, as OK needs for an unused point file.
     */
    private boolean PointFileCheck(boolean emptychk) {
        String title = "Point File";
        String pathstr = pointFileText.getText();
 
        if (pathstr.isEmpty()) {
            if (emptychk) {
                fxUtils.WarningDialog(title, "Please input File Point File Path.");
                return false;
            } else {
                return true;
            }
        }

        if (!Files.isRegularFile(Paths.get(pathstr))) {
            fxUtils.WarningDialog("Pattern Check", "Point File is not file.");
            return false;
        }

        return true;
    }

    /**
     * Same flow as EpiFileReadCheck but for the point file, where an empty path is an error
     * because there is nothing to read.
     */
    private boolean PointFileReadCheck() {
        if (!PointFileCheck(true)) {
            return false;
        }
        
        if (!MapPositionCheck(false)) {
            return false;
        }
        
        double stlon = Double.parseDouble(mapStLonText.getText());
        double enlon = Double.parseDouble(mapEnLonText.getText());
        double stlat = Double.parseDouble(mapStLatText.getText());
        double enlat = Double.parseDouble(mapEnLatText.getText());
        GeoPointFile pntFile = new GeoPointFile(okButton.getScene().getWindow(),
                pointFileText.getText(), pointEncodeChoice.getValue(), stlon, stlat, enlon, enlat);
        
        if (pntFile.Read(true)) {
            fxUtils.InformationDialog("Point File Check",
                        Integer.toString(pntFile.getPntList().size()) + " record found.");
        }
        return true;
    }
    
    /**
     * Each depth preview canvas is bound to its pane's size, so it always fills its pane. Its draw
     * override sends painting to the matching bar method, so the null checks there matter before
     * any bar exists.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        pastDepBar = null;
        pastDepCanvas = new ScCanvas() {
            @Override
            public void draw() {
                drawPastDepColorBar();
            }
        };
        pastDepColorPane.getChildren().clear();
        pastDepColorPane.getChildren().add(pastDepCanvas);
        pastDepCanvas.widthProperty().bind(pastDepColorPane.widthProperty());
        pastDepCanvas.heightProperty().bind(pastDepColorPane.heightProperty());

        latestDepBar = null;
        latestDepCanvas = new ScCanvas() {
            @Override
            public void draw() {
                drawLatestDepColorBar();
            }
        };
        latestDepColorPane.getChildren().clear();
        latestDepColorPane.getChildren().add(latestDepCanvas);
        latestDepCanvas.widthProperty().bind(latestDepColorPane.widthProperty());
        latestDepCanvas.heightProperty().bind(latestDepColorPane.heightProperty());

        // Both encoding choices offer the same three charsets, each in its own observable list.
        // Charset.forName throws if the runtime lacks MS932 or EUC-JP.
        List<Charset> encList = new ArrayList<>();
        encList.add(StandardCharsets.UTF_8);
        encList.add(Charset.forName("MS932"));
        encList.add(Charset.forName("EUC-JP"));
        epiEncodeChoice.setItems(FXCollections.observableArrayList(encList));
        pointEncodeChoice.setItems(FXCollections.observableArrayList(encList));
        
        // The period unit choices come straight from the ScTime.Unit enum, in declaration order.
        periodUnitChoice.setItems(FXCollections.observableArrayList(ScTime.Unit.values()));
   }
    
    @FXML
    private void epiRefButtonAction(ActionEvent event) {
        FxUtils.FileSelectDialog("Epicenter File Select", epiFileText, null);
    }
    
    @FXML
    private void mapRefButtonAction(ActionEvent event) {
        List<FileChooser.ExtensionFilter> extlist = new ArrayList<>();
        extlist.add(new FileChooser.ExtensionFilter("Image File", "*.bmp", "*.png", "*.gif", "*.jpg", "*.jpeg"));
        extlist.add(new FileChooser.ExtensionFilter("All File", "*.*"));
        
        FxUtils.FileSelectDialog("Map Image File Select", mapImageText, extlist);
    }
    
    /**
     * Stores the result before hiding the window, so a caller waiting on the dialog reads the
     * final value.
     */
    private void handleCloseAction(boolean result) {
        Result = result;
        okButton.getScene().getWindow().hide();
    }
    
    /**
     * On any failed check the dialog stays open with the Setting unchanged.
     */
    @FXML
    private void okButtonAction(ActionEvent event) {
        if (!GUIToSetting()) return;
        handleCloseAction(true);
   }
    
    @FXML
    private void cancelButtonAction(ActionEvent event) {
        handleCloseAction(false);
    }

    /**
     * Rebuilds the past-depth preview when one of its colours changes.
     */
    @FXML
    private void pastDepColorAction(ActionEvent event) {
        pastDepColorCheck();
    }    
    
    
    @FXML
    private void latestDepColorAction(ActionEvent event) {
        latestDepColorCheck();
    }

    @FXML
    private void gridCheckAction(ActionEvent event) {
        if (gridCheck.isSelected()) {
            gridColor.setDisable(false);
        } else {
            gridColor.setDisable(true);
        }
    }

    /**
     * Enables or disables the clip controls only. The clip values are not checked until OK.
     */
    @FXML
    private void clipCheckAction(ActionEvent event) {
        SetClipImage(clipCheck.isSelected());
    }

    @FXML
    private void epiCheckAction(ActionEvent event) {
        EpiFileReadCheck();
    }
    
    @FXML
    private void pointRefButtonAction(ActionEvent event) {
        List<FileChooser.ExtensionFilter> extlist = new ArrayList<>();
        extlist.add(new FileChooser.ExtensionFilter("Point Text File", "*.txt", "*.csv"));
        extlist.add(new FileChooser.ExtensionFilter("All File", "*.*"));
        
        FxUtils.FileSelectDialog("Point Text File Select", pointFileText, extlist);
    }
    
    @FXML
    private void pointCheckAction(ActionEvent event) {
        PointFileReadCheck();
    }

    @FXML
    private void ulButtonAction(ActionEvent event) {
        ShowImagePointDialog(true);
    }

    @FXML
    private void lrButtonAction(ActionEvent event) {
        ShowImagePointDialog(false);
    }
    
    /**
     * Opens a window-modal image picker and copies the clicked pixel into the clip fields.
     * Upper-left fills Left/Top and lower-right fills Right/Bottom. Only the path is checked
     * first, not the clip values.
     */
    private void ShowImagePointDialog(boolean ul) {
        String pathstr = mapImageText.getText();
        
        if (pathstr.isEmpty()) {
            fxUtils.WarningDialog("Map Image", "Please input File Map Image Path.");
            return;
        }

        if (!Files.isRegularFile(Paths.get(pathstr))) {
            fxUtils.WarningDialog("Map Image", "File is not regular file.");
            return;
        }

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("ImagePoint.fxml"));
            // load() must run before getController() and getRoot(), because both are set during
            // loading.
            loader.load();
            
            ImagePointController controller = loader.getController();

            Scene scene = new Scene(loader.getRoot());
            Stage addDialog = new Stage(StageStyle.DECORATED);
            addDialog.setScene(scene);
            addDialog.initOwner(okButton.getScene().getWindow());
            addDialog.initModality(Modality.WINDOW_MODAL);
            
            if (ul) {
                addDialog.setTitle("Upper Left Setting");
            } else {
                addDialog.setTitle("Lower Right Setting");
            }
            
            // If the image fails to load, the method returns before showAndWait, so the new stage
            // is never shown.
            if (!controller.SetImage(mapImageText.getText())) {
                fxUtils.WarningDialog("Image Point Setting", "Map image load failed. ");
                return;
            }
             
            // showAndWait blocks until the picker closes. The clip fields change only if the
            // picker reports Result true.
            addDialog.showAndWait();
            if (controller.Result) {
                if (ul) {
                    clipLeftText.setText(String.valueOf(controller.xPos));
                    clipTopText.setText(String.valueOf(controller.yPos));
                } else {
                    clipRightText.setText(String.valueOf(controller.xPos));
                    clipBottomText.setText(String.valueOf(controller.yPos));
                }
            }
        } catch (Exception ex) {
            fxUtils.ErrorDialog("Image Point Setting", "Dialog create failed. " + ex.getMessage());
        }    
    }
    
 }
