/*
 * JavaFX controller for a modal settings dialog that copies a Setting into form controls, lets the
 * user edit them, checks the input and writes it back. setSetting fills the form through
 * SettingToGUI, and the change handlers enable or disable related controls as check boxes toggle.
 * On OK, GUIToSetting runs the check methods in turn, each showing its own dialog on failure,
 * before any setter is called. Result and the vcBar field hold state shared across calls. The two
 * sub-dialogs for image points and the value color bar change form fields or vcBar only when they
 * report success.
 */
package xyplot;

import PrileRio.FxUtils;
import PrileRio.MaxMinData;
import PrileRio.ScGraph.ScTime;
import PrileRio.TimeFiles;

import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class XYPlotSettingController implements Initializable {
	/**
	 * Set false by setSetting and changed only by handleCloseAction, so it is true only after OK
	 * passed every check in GUIToSetting.
	 */
	public boolean Result;
	private Setting setting;
	private PrileRio.FxUtils fxUtils;
	/**
	 * Color bar being edited. It is null after initialize, built in SettingToGUI, replaced by the
	 * color bar dialog, and handed to the setting only in GUIToSetting.
	 */
	private VColorBar vcBar;

	@FXML
	private TextField mapImageText;
	@FXML
	private CheckBox clipCheck;
	@FXML
	private Button ulButton;
	@FXML
	private Button lrButton;
	@FXML
	private Label clipXLabel;
	@FXML
	private Label clipYLabel;
	@FXML
	private TextField clipLeftText;
	@FXML
	private TextField clipRightText;
	@FXML
	private TextField clipTopText;
	@FXML
	private TextField clipBottomText;
	@FXML
	private CheckBox aspectCheck;
	@FXML
	private Label mapXLabel;
	@FXML
	private TextField mapStLonText;
	@FXML
	private TextField mapEnLonText;
	@FXML
	private Label mapYLabel;
	@FXML
	private TextField mapStLatText;
	@FXML
	private TextField mapEnLatText;
	@FXML
	private Label gridXLabel;
	@FXML
	private TextField gridLonStartText;
	@FXML
	private TextField gridLonStepText;
	@FXML
	private TextField gridLonDigitText;
	@FXML
	private Label gridYLabel;
	@FXML
	private TextField gridLatStartText;
	@FXML
	private TextField gridLatStepText;
	@FXML
	private TextField gridLatDigitText;
	@FXML
	private CheckBox gridCheck;
	@FXML
	private ColorPicker gridColor;
	@FXML
	private TextField rootPathText;
	@FXML
	private TextField filePatternText;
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
	private ChoiceBox<Charset> fileEncodeChoice;
	@FXML
	private CheckBox geoCoordCheck;
	@FXML
	private ChoiceBox<XYPlotGraph.ShapeType> shapeChoice;
	@FXML
	private TextField rangeMinText;
	@FXML
	private TextField rangeMaxText;
	@FXML
	private TextField sizeMinText;
	@FXML
	private TextField sizeMaxText;
	@FXML
	private CheckBox valClipCheck;
	@FXML
	private CheckBox rangeClipCheck;
	@FXML
	private Label mapImageLabel;
	@FXML
	private Button mapRefButton;
	@FXML
	private CheckBox mapFillCheck;
	@FXML
	private ColorPicker mapFillColor;
	@FXML
	private GridPane gridPane;
	@FXML
	private GridPane vcGrid;
	/**
	 * Starts as the node injected from FXML; drawVCBar swaps it for each newly generated legend.
	 */
	@FXML
	private GridPane vcNode;
	@FXML
	private Button okButton;

	// Setting
	public void setSetting(Setting setting) {
		// Cleared first so a reused controller does not report an earlier OK.
		Result = false;
		this.setting = setting;
		// okButton must already be in a Scene, so this is called after the loaded root is placed
		// in a scene.
		this.fxUtils = new FxUtils(okButton.getScene().getWindow());
		SettingToGUI();
	}

	private void MapFillChanged() {
		// The name is inverted: it is true when map fill is on, which disables the image and clip
		// controls and enables the fill color picker.
		boolean disable = mapFillCheck.isSelected();
		mapFillColor.setDisable(!disable);
		mapImageLabel.setDisable(disable);
		mapImageText.setDisable(disable);
		mapRefButton.setDisable(disable);
		aspectCheck.setDisable(disable);
		clipCheck.setDisable(disable);
		// With fill on, clip controls are forced off; with fill off they follow the clip check box
		// instead of being enabled outright.
		if (disable) {
			clipTopText.setDisable(disable);
			clipLeftText.setDisable(disable);
			clipRightText.setDisable(disable);
			clipBottomText.setDisable(disable);
			clipXLabel.setDisable(disable);
			clipYLabel.setDisable(disable);
			ulButton.setDisable(disable);
			lrButton.setDisable(disable);
		} else {
			ClipChanged();
		}
	}
	
	private void ClipChanged() {
		boolean disable = !clipCheck.isSelected();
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
		if (timeRangeCheck.isSelected()) {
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

	private void GeoCoordChanged() {
		if (geoCoordCheck.isSelected()) {
			mapXLabel.setText("longitude");
			mapYLabel.setText("latitude");
			gridXLabel.setText("longitude");
			gridYLabel.setText("latitude");
		} else {
			mapXLabel.setText("X");
			mapYLabel.setText("Y");
			gridXLabel.setText("X");
			gridYLabel.setText("Y");
		}
	}

	/**
	 * Copies every Setting value into the controls and then calls the change handlers so enabled
	 * states match the loaded check boxes.
	 */
	private void SettingToGUI() {
		fileEncodeChoice.getSelectionModel().select(setting.getFileCharset());
		mapImageText.setText(setting.getMapPath());
		mapStLonText.setText(Double.toString(setting.getMapStX()));
		mapStLatText.setText(Double.toString(setting.getMapStY()));
		mapEnLonText.setText(Double.toString(setting.getMapEnX()));
		mapEnLatText.setText(Double.toString(setting.getMapEnY()));
		geoCoordCheck.setSelected(setting.getGeoCoord());
		GeoCoordChanged();
		clipCheck.setSelected(setting.getClipImage());
		ClipChanged();
		// Fill is applied after the clip check box is set, so MapFillChanged either disables the
		// clip controls or defers to ClipChanged with the loaded clip state.
		mapFillCheck.setSelected(setting.getMapFill());
		mapFillColor.setValue(setting.getMapColor());
		MapFillChanged();
		Rectangle rect = setting.getClip();
		clipLeftText.setText(Integer.toString((int) rect.getX()));
		clipTopText.setText(Integer.toString((int) rect.getY()));
		// The Rectangle stores a width, but the field shows the inclusive right pixel. For
		// example, x 10 and width 100 give 109, and GUIToSetting turns 109 back into 109 - 10 + 1
		// = 100.
		clipRightText.setText(Integer.toString((int) rect.getX() + (int) rect.getWidth() - 1));
		clipBottomText.setText(Integer.toString((int) rect.getY() + (int) rect.getHeight() - 1));
		gridCheck.setSelected(setting.getGrid());
		gridColor.setValue(setting.getGridColor());
		if (setting.getGrid()) {
			gridColor.setDisable(false);
		} else {
			gridColor.setDisable(true);
		}
		gridLonStartText.setText(Double.toString(setting.getGridXStart()));
		gridLonStepText.setText(Double.toString(setting.getGridXStep()));
		gridLonDigitText.setText(Integer.toString(setting.getGridXDigit()));
		gridLatStartText.setText(Double.toString(setting.getGridYStart()));
		gridLatStepText.setText(Double.toString(setting.getGridYStep()));
		gridLatDigitText.setText(Integer.toString(setting.getGridYDigit()));
		aspectCheck.setSelected(setting.getAspectRatioFix());
		rootPathText.setText(setting.getRootPath());
		filePatternText.setText(setting.getFilePattern());
		stTimeText.setText(setting.getStTimeRangeStr());
		enTimeText.setText(setting.getEnTimeRangeStr());
		timeRangeCheck.setSelected(setting.getTimeRangeFix());
		TimeRangeChanged();
		// Value Color Setting
        vcBar = new VColorBar();
        for (VColor vc: setting.getVCBar().getVColorList()) {
        	vcBar.getVColorList().add(vc);
        }
        drawVCBar();
		valClipCheck.setSelected(setting.getValClip());
		rangeClipCheck.setSelected(setting.getRangeClip());
		rangeMinText.setText(Double.toString(setting.getPlotRange().minValue));
		rangeMaxText.setText(Double.toString(setting.getPlotRange().maxValue));
		sizeMinText.setText(Double.toString(setting.getPlotSize().minValue));
		sizeMaxText.setText(Double.toString(setting.getPlotSize().maxValue));
		shapeChoice.setValue(setting.getPlotType());
	}

	/**
	 * Runs the checks in this order and stops at the first failure. The failing check has already
	 * shown its dialog, and no setter has run yet.
	 */
	private boolean GUIToSetting() {
		if (!MapImageCheck()) {
			return false;
		}
		if (!MapPositionCheck(true)) {
			return false;
		}
		// false suppresses the found-count dialog; the search must still find at least one file.
		if (!PatternCheck(false)) {
			return false;
		}
		if (!PlotSizeCheck()) {
			return false;
		}
		
		setting.setMapFill(mapFillCheck.isSelected());
		setting.setMapColor(mapFillColor.getValue());
		setting.setFileCharset(fileEncodeChoice.getSelectionModel().getSelectedItem());
		setting.setMapPath(mapImageText.getText());
		setting.setMapStX(Double.parseDouble(mapStLonText.getText()));
		setting.setMapStY(Double.parseDouble(mapStLatText.getText()));
		setting.setMapEnX(Double.parseDouble(mapEnLonText.getText()));
		setting.setMapEnY(Double.parseDouble(mapEnLatText.getText()));
		setting.setGeoCoord(geoCoordCheck.isSelected());
		setting.setClipImage(clipCheck.isSelected());
		// The clip rectangle is replaced only while clipping is on; otherwise the stored rectangle
		// stays as it was.
		if (setting.getClipImage()) {
			int x1 = Integer.parseInt(clipLeftText.getText());
			int y1 = Integer.parseInt(clipTopText.getText());
			int x2 = Integer.parseInt(clipRightText.getText());
			int y2 = Integer.parseInt(clipBottomText.getText());
			setting.setClip(new Rectangle(x1, y1, x2 - x1 + 1, y2 - y1 + 1));
		}
		setting.setGridYStart(Double.parseDouble(gridLatStartText.getText()));
		setting.setGridYStep(Double.parseDouble(gridLatStepText.getText()));
		setting.setGridYDigit(Integer.parseInt(gridLatDigitText.getText()));
		setting.setGridXStart(Double.parseDouble(gridLonStartText.getText()));
		setting.setGridXStep(Double.parseDouble(gridLonStepText.getText()));
		setting.setGridXDigit(Integer.parseInt(gridLonDigitText.getText()));
		setting.setGrid(gridCheck.isSelected());
		// The grid color is stored only when the grid is on.
		if (setting.getGrid()) {
			setting.setGridColor(gridColor.getValue());
		}
		setting.setAspectRatioFix(aspectCheck.isSelected());
		setting.setRootPath(rootPathText.getText());
		setting.setFilePattern(filePatternText.getText());
		setting.setTimeRangeFix(timeRangeCheck.isSelected());
		// Time strings are stored only when the range is fixed; otherwise the previous strings are
		// kept.
		if (setting.getTimeRangeFix()) {
			setting.setStTimeRangeStr(stTimeText.getText());
			setting.setEnTimeRangeStr(enTimeText.getText());
		}
        setting.setVCBar(vcBar);
		setting.setValClip(valClipCheck.isSelected());
		setting.setRangeClip(rangeClipCheck.isSelected());

		// The MaxMinData constructor receives max first and min second, in both calls here.
		MaxMinData mm = new MaxMinData(Double.parseDouble(rangeMaxText.getText()),				
				Double.parseDouble(rangeMinText.getText()));
		setting.setPlotRange(mm);
		mm = new MaxMinData(Double.parseDouble(sizeMaxText.getText()),				
				Double.parseDouble(sizeMinText.getText()));
		setting.setPlotSize(mm);
		setting.setPlotType(shapeChoice.getValue());
		return(true);
	}

	/**
	 * The plot range may be any double with min not above max, so equal values pass. Each size
	 * must lie between 0.5 and 100.
	 */
	private boolean PlotSizeCheck() {
		// Range
		if (!fxUtils.CheckDouble("Plot Size Range Min", rangeMinText.getText(), -Double.MAX_VALUE, Double.MAX_VALUE)) {
			return false;
		}
		if (!fxUtils.CheckDouble("Plot Size Range Max", rangeMaxText.getText(), -Double.MAX_VALUE, Double.MAX_VALUE)) {
			return false;
		}
		double min = Double.parseDouble(rangeMinText.getText());
		double max = Double.parseDouble(rangeMaxText.getText());
		if (min > max) {
			fxUtils.WarningDialog("Plot Size Range", "Plot Size Max should be set larger than Plot Size Min.");
			return false;
		}

		// Size
		if (!fxUtils.CheckDouble("Plot Size Size Min", sizeMinText.getText(), 0.5, 100.0)) {
			return false;
		}
		if (!fxUtils.CheckDouble("Plot Size Size Max", sizeMaxText.getText(), 0.5, 100.0)) {
			return false;
		}
		return true;
	}

	/**
	 * The old legend is removed before the new one is added at cell 0,0, so the two never stack.
	 * The first call removes the node that came from FXML.
	 */
	private void drawVCBar() {
		if (vcNode != null) {
			vcGrid.getChildren().remove(vcNode);
		}
		vcNode = vcBar.MakeRegend(true, true);
		vcGrid.add(vcNode, 0, 0);
	}

	/*
	 * Check Functions
	 */

	private boolean PatternCheck(boolean showFound) {
		// Checks that the root is a directory, the pattern is non-empty and, when the range is
		// fixed, both times pass CheckTime. It then runs TimeFiles.Search and returns true if the
		// search did not return an error code.
		String pathstr = rootPathText.getText();
		if (pathstr.isEmpty()) {
			fxUtils.WarningDialog("Pattern Check", "Please input File Root Path.");
			return false;
		}
		if (!Files.isDirectory(Paths.get(pathstr))) {
			fxUtils.WarningDialog("Pattern Check", "File Root Path is not directory.");
			return false;
		}
		String pattern = filePatternText.getText();
		if (pattern.isEmpty()) {
			fxUtils.WarningDialog("Pattern Check", "Please input File Name Pattern.");
			return false;
		}
		LocalDateTime st = null;
		LocalDateTime en = null;
		boolean trange = timeRangeCheck.isSelected();
		if (trange) {
			if (!fxUtils.CheckTime("Start Time", stTimeText.getText())) {
				return false;
			}
			if (!fxUtils.CheckTime("End Time", enTimeText.getText())) {
				return false;
			}
			// Parsed with ScTime.dtf only after CheckTime accepted the text; when the range is
			// off, st and en stay null.
			st = LocalDateTime.parse(stTimeText.getText(), ScTime.dtf);
			en = LocalDateTime.parse(enTimeText.getText(), ScTime.dtf);
		}
		TimeFiles tf = new TimeFiles();
		int ret = tf.Search(pathstr, pattern, 0, trange, st, en);
		// -1, -2 and -3 map to warnings; any other value is shown as the number of files found.
		switch (ret) {
		case -1:
			fxUtils.WarningDialog("Pattern Check", "File Root Path is not directory.");
			return(false);
		case -2:
			fxUtils.WarningDialog("Pattern Check", "File Name Pattern format error.");
			return(false);
		case -3:
			fxUtils.WarningDialog("Pattern Check", "File Not Found.");
			return(false);
		}
		if (showFound) {
			fxUtils.InformationDialog("Pattern Check", Integer.toString(ret) + " file found.");
		}
		return true;
	}
	
	// Check Map Image
	private boolean MapImageCheck() {
		Image mapImage;
		
		// With map fill on, no image is used, so neither the path nor the clip fields are checked.
		if (mapFillCheck.isSelected()) {
			return true;
		}
		String pathstr = mapImageText.getText();
		if (pathstr.isEmpty()) {
			fxUtils.WarningDialog("Map Image", "Please input File Map Image Path.");
			return false;
		}
		if (!Files.isRegularFile(Paths.get(pathstr))) {
			fxUtils.WarningDialog("Map Image", "File is not regular file.");
			return false;
		}
		// Loads the image only to learn its pixel size for the clip bounds.
		try {
			Path path = Paths.get(pathstr);
			mapImage = new Image(path.toUri().toURL().toString());
		} catch (Exception ex) {
		    fxUtils.ErrorDialog("Map Image", pathstr + " image load failed. " + ex.getMessage());
			return false;
		}
		// A load problem can surface through isError rather than an exception, so both paths are
		// handled.
		if (mapImage.isError()) {
		    fxUtils.WarningDialog("Map Image", pathstr + " image load failed. ");
			return false;
		}
		if (clipCheck.isSelected()) {
			// Each clip coordinate must lie in 0 to size - 1; an image 800 wide allows 0 to 799
			// for left and right.
			if (!fxUtils.CheckInt("Clipping Left", clipLeftText.getText(), 0, (int)(mapImage.getWidth() - 1.0))) {
				return false;
			}
			if (!fxUtils.CheckInt("Clipping Right", clipRightText.getText(), 0, (int)(mapImage.getWidth() - 1.0))) {
				return false;
			}
			if (!fxUtils.CheckInt("Clipping Upper", clipTopText.getText(), 0, (int)(mapImage.getHeight() - 1.0))) {
				return false;
			}
			if (!fxUtils.CheckInt("Clipping Lower", clipBottomText.getText(), 0, (int)(mapImage.getHeight() - 1.0))) {
				return false;
			}
			int x1 = Integer.parseInt(clipLeftText.getText());
			int y1 = Integer.parseInt(clipTopText.getText());
			int x2 = Integer.parseInt(clipRightText.getText());
			int y2 = Integer.parseInt(clipBottomText.getText());
			// Right must be strictly greater than left, and lower greater than upper, so a clip is
			// at least two pixels on each axis.
			if (x2 <= x1) {
				fxUtils.WarningDialog("Clipping X pixel", "Clipping Right should be set larger than Clipping Left.");
				return false;			
			}
			if (y2 <= y1) {
				fxUtils.WarningDialog("Clipping X pixel", "Clipping Lower should be set larger than Clipping Upper.");
				return false;			
			}
		}
		return true;
	}
	
	// Check Map Position
	private boolean MapPositionCheck(boolean gridcheck) {
		double xmin = -Double.MAX_VALUE;
		double xmax =  Double.MAX_VALUE;
		double ymin = -Double.MAX_VALUE;
		double ymax =  Double.MAX_VALUE;

		// Corner Check
		if (geoCoordCheck.isSelected()) {
			xmin = -180.0;
			xmax =  180.0;
			ymin =  -90.0;
			ymax =   90.0;
		}
		if (!fxUtils.CheckDouble("Map Position Longitude Left", mapStLonText.getText(), xmin, xmax)) {
			return false;
		}
		if (!fxUtils.CheckDouble("Map Position Longitude Right", mapEnLonText.getText(), xmin, xmax)) {
			return false;
		}
		if (!fxUtils.CheckDouble("Map Position Latitude Upper", mapStLatText.getText(), ymin, ymax)) {
			return false;
		}
		if (!fxUtils.CheckDouble("Map Position Latitude Lower", mapEnLatText.getText(), ymin, ymax)) {
			return false;
		}
		double stlat = Double.parseDouble(mapStLatText.getText());
		double enlat = Double.parseDouble(mapEnLatText.getText());
		// Upper latitude must be strictly greater than lower latitude.
		if (stlat <= enlat) {
			fxUtils.WarningDialog("Map Position", "Latitude Upper should be set larger than Latitude Lower.");			
			return false;
		}
		double stlon = Double.parseDouble(mapStLonText.getText());
		double enlon = Double.parseDouble(mapEnLonText.getText());
		// Longitudes only have to differ; left may be greater than right, which the grid range
		// check below handles as a span that wraps.
		if (stlon == enlon) {
			fxUtils.WarningDialog("Map Position", "Longitude Right and Longitude Left are the same value.");			
			return false;
		}
		if (!gridcheck) {
			return true;
		}
		// Grid Format Check
		if (!fxUtils.CheckDouble("Map Grid Longitude Start Position", gridLonStartText.getText(), xmin, xmax)) {
			return false;
		}
		// The step is bounded by the same coordinate limits as positions, not by a positive
		// minimum.
		if (!fxUtils.CheckDouble("Map Grid Longitude Degree Step", gridLonStepText.getText(), xmin, xmax)) {
			return false;
		}
		if (!fxUtils.CheckInt("Map Grid Longitude Decimal Digit", gridLonDigitText.getText(), 0, 8)) {
			return false;
		}
		if (!fxUtils.CheckDouble("Map Grid Latitude Start Position", gridLatStartText.getText(), ymin, ymax)) {
			return false;
		}
		if (!fxUtils.CheckDouble("Map Grid Latitude Degree Step", gridLatStepText.getText(), ymin, ymax)) {
			return false;
		}
		if (!fxUtils.CheckInt("Map Grid Latitude Decimal Digit", gridLatDigitText.getText(), 0, 8)) {
			return false;
		}
		// Grid Range Check
		double grlonstart = Double.parseDouble(gridLonStartText.getText());
		// With left below right, the start must lie between them inclusive. Otherwise it passes
		// when it is at least left or at most right. For example, with left 170 and right -170,
		// both 175 and -175 pass but 0 is rejected.
		if (stlon < enlon) {
			if (grlonstart < stlon || grlonstart > enlon) {
				fxUtils.WarningDialog("Map Grid Longitude Start Position", "It is out of the range of Map Postition.");
				return false;
			}
		} else {
			if (!(grlonstart >= stlon) && !(grlonstart <= enlon)) {
				fxUtils.WarningDialog("Map Grid Longitude Start Position", "It is out of the range of Map Postition.");
				return false;				
			}
		}

		double grlatstart = Double.parseDouble(gridLatStartText.getText());
		// The grid start latitude must lie between lower and upper, both inclusive.
		if (grlatstart > stlat || grlatstart < enlat) {
			fxUtils.WarningDialog("Map Grid Latitude Start Position", "It is out of the range of Map Postition.");
			return false;
		}
		return true;
	}

	// Initialize
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// This runs during the FXML load, before setSetting, so both choice lists are filled
		// before SettingToGUI selects values in them.
		List<Charset> encList = new ArrayList<Charset>();
		encList.add(StandardCharsets.UTF_8);
		encList.add(Charset.forName("MS932"));
		encList.add(Charset.forName("EUC-JP"));
		fileEncodeChoice.setItems(FXCollections.observableArrayList(encList));
		shapeChoice.setItems(FXCollections.observableArrayList(XYPlotGraph.ShapeType.values()));
		// Stays null until SettingToGUI builds the working bar.
		vcBar = null;
	}

	// Handle Actions
	@FXML
	private void mapRefButtonAction(ActionEvent event) {
		List<FileChooser.ExtensionFilter> extlist = new ArrayList<FileChooser.ExtensionFilter>();
		extlist.add(new FileChooser.ExtensionFilter("Image File", "*.bmp", "*.png", "*.gif", "*.jpg", "*.jpeg"));
		extlist.add(new FileChooser.ExtensionFilter("All File", "*.*"));
		FxUtils.FileSelectDialog("Map Image File Select", mapImageText, extlist);
	}

	/**
	 * Result is set before hiding, so it already holds the outcome once the window closes.
	 */
	private void handleCloseAction(boolean result) {
		Result = result;
		okButton.getScene().getWindow().hide();
	}
	
	@FXML
	private void clipCheckAction(ActionEvent event) {
		ClipChanged();
	}

	@FXML
	private void ulButtonAction(ActionEvent event) {
		ShowImagePointDialog(true);
	}

	@FXML
	private void lrButtonAction(ActionEvent event) {
		ShowImagePointDialog(false);
	}

	@FXML
	private void gridCheckAction(ActionEvent event) {
		if (gridCheck.isSelected()) {
			gridColor.setDisable(false);
		} else {
			gridColor.setDisable(true);
		}
	}

	@FXML
	private void refButtonAction(ActionEvent event) {
		FxUtils.DirSelectDialog("Root Path Select", rootPathText);
	}

	@FXML
	private void patternButtonAction(ActionEvent event) {
			// true shows the number of matching files in an information dialog on success.
			PatternCheck(true);
	}

	@FXML
	private void timeRangeCheckAction(ActionEvent event) {
		TimeRangeChanged();
	}

	@FXML
	private void okButtonAction(ActionEvent event) {
		if (!GUIToSetting()) {
			return;
		}
		handleCloseAction(true);
	}

	@FXML
	private void cancelButtonAction(ActionEvent event) {
		handleCloseAction(false);
	}

	// Show Image Point Dialog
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
			loader.load();
			ImagePointController controller = loader.getController();
			Scene scene = new Scene(loader.getRoot());
			Stage addDialog = new Stage(StageStyle.DECORATED);
			addDialog.setScene(scene);
			addDialog.initOwner(okButton.getScene().getWindow());
			// Window-modal to the settings window; showAndWait below blocks until the point dialog
			// closes.
			addDialog.initModality(Modality.WINDOW_MODAL);
			if (ul) {
				addDialog.setTitle("Upper Left Setting");
			} else {
				addDialog.setTitle("Lower Right Setting");
			}
			// The image is loaded before the dialog is shown; on failure the dialog is never
			// displayed.
			if (!controller.SetImage(mapImageText.getText())) {
			    fxUtils.WarningDialog("Image Point Setting", "Map image load failed. ");
				return;
			}
			addDialog.showAndWait();
			// The fields are overwritten only when the point dialog reports success, so closing it
			// otherwise leaves them unchanged.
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
			return;
		}
	}

	@FXML
	private void geoCoordAction(ActionEvent event) {
		GeoCoordChanged();
	}

	@FXML
	private void vcButtonAction(ActionEvent event) {
		ShowVColorBarDialog();
	}

	private void ShowVColorBarDialog() {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("VColorBarSetting.fxml"));
			loader.load();
			VColorBarSettingController controller = loader.getController();
			Scene scene = new Scene(loader.getRoot());
			Stage addDialog = new Stage(StageStyle.DECORATED);
			addDialog.setScene(scene);
			addDialog.initOwner(okButton.getScene().getWindow());
			addDialog.initModality(Modality.WINDOW_MODAL);
			addDialog.setTitle("Value Color Bar Setting");
			addDialog.setMinHeight(160);
			// The current vcBar is handed to the dialog before it is shown; if that fails, the
			// dialog is not displayed.
			if (!controller.SetVColorBar(vcBar)) {
			    fxUtils.WarningDialog("Value Color Bar Setting", "Value Color Bar initialize failed. ");
				return;
			}
			addDialog.showAndWait();
			// vcBar is replaced and the legend redrawn only on success, so closing the dialog
			// otherwise keeps the previous bar.
			if (controller.Result) {
				vcBar = controller.vcBar;
				drawVCBar();
			}
		} catch (Exception ex) {
		    fxUtils.ErrorDialog("Value Color Bar Setting", "Dialog create failed. " + ex.getMessage());
			return;
		}
	}

	@FXML
	private void mapFillAction(ActionEvent event) {
		MapFillChanged();
	}

}
