/*
 * Drives the main window, whose text fields and interval-unit choice mirror one Setting object.
 * initialize fills the fields with a default Setting, and setSetting may replace it from an XML
 * file and then creates the FxUtils used for dialogs. The pattern-check, run, save and save-as
 * actions first call GUIToSetting, which validates the fields and copies them back. The pattern
 * checks then build SrcFiles or OutFiles from that Setting, and the run action opens a modal
 * progress window whose result code picks the closing message. settingPath remembers the file last
 * read or saved and is the target of plain Save.
 */
package pelviren;

import PrileRio.FxUtils;
import PrileRio.ScGraph.ScTime;
import PrileRio.ScUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class TimeNameConvController implements Initializable {
    private Stage stage;
    /**
     * Current configuration: replaced whole by LoadSetting and updated field by field only when
     * GUIToSetting passes every check.
     */
    private Setting setting;
    /**
     * Empty until a file is read or saved; saveAction does nothing while it is empty.
     */
    private String settingPath;
    /**
     * Created only in setSetting, so any instance dialog call, including those in GUIToSetting,
     * needs setSetting to have run first.
     */
    private FxUtils fxUtils;
    
    @FXML
    private TextField srcPathText;
    @FXML
    private TextField srcPatternText;
    @FXML
    private TextField outPathText;
    @FXML
    private TextField outPatternText;
    @FXML
    private TextField stTimeText;
    @FXML
    private ChoiceBox<ScTime.Unit> intervalUnitChoice;
    @FXML
    private TextField intervalText;
    @FXML
    private MenuItem readMenuItem;
    @FXML
    private MenuItem saveMenuItem;

    /**
     * Must be called before setSetting with a non-empty path, since LoadSetting writes the stage
     * title.
     */
    public void SetStage(Stage stage) {
        this.stage = stage;
    }
    
    /**
     * An empty path keeps the defaults from initialize, and so does a failed load. The text
     * field's scene must already exist; PelviRen builds the Scene before calling this.
     */
    public void setSetting(String setting_path) {
        if (!setting_path.isEmpty()) LoadSetting(setting_path);
        
        fxUtils = new FxUtils(srcPathText.getScene().getWindow());
        SettingToGUI();
    }

    /**
     * Copies every Setting value into its control, printing the interval in decimal. The unit can
     * only be selected because initialize fills the choice box items first.
     */
    private void SettingToGUI() {
        srcPathText.setText(setting.getSrcPath());
        srcPatternText.setText(setting.getSrcPattern());
        outPathText.setText(setting.getOutPath());
        outPatternText.setText(setting.getOutPattern());
        stTimeText.setText(setting.getStTimeStr());
        intervalText.setText(Long.toString(setting.getInterval()));
        intervalUnitChoice.getSelectionModel().select(setting.getIntervalUnit());
    }
    
    /**
     * Runs the checks in order and stops at the first failure with one warning. All setters come
     * after the checks, so a false return leaves setting unchanged. Example: a valid source path
     * with an empty source pattern warns about the pattern and never looks at the out path.
     */
    public boolean GUIToSetting() {
        String srcpathstr = srcPathText.getText();
        if (srcpathstr.isEmpty()) {
            fxUtils.WarningDialog("Src Setting", "Please input Src File Root Path.");
            return false;
        } else {
            // Files.isDirectory is false for a missing path as well as for a regular file, so one
            // message covers both cases.
            if (!Files.isDirectory(Paths.get(srcpathstr))) {
                fxUtils.WarningDialog("Src Setting", "Src File Root Path is not directory.");
                return false;
            }
        }
        String srcpattern = srcPatternText.getText();
        if (srcpattern.isEmpty()) {
            fxUtils.WarningDialog("Src Pattern Check", "Please input Src File Name Pattern.");
            return false;
        }
        
        String outpathstr = outPathText.getText();
        if (outpathstr.isEmpty()) {
            fxUtils.WarningDialog("Out Setting", "Please input Out File Root Path.");
            return false;
        } else {
            if (!Files.isDirectory(Paths.get(outpathstr))) {
                fxUtils.WarningDialog("Out Setting", "Out File Root Path is not directory.");
                return false;
            }
        }
        String outpattern = outPatternText.getText();
        if (outpattern.isEmpty()) {
            fxUtils.WarningDialog("Out Pattern Check", "Please input Out File Name Pattern.");
            return false;
        }

        // ConvertTimes returns null on bad input, and that null is treated as failure.
        LocalDateTime st = fxUtils.ConvertTimes("Start Time", stTimeText.getText());
        if (st == null) return false;
        
        // CheckLong is given the bounds 1 and 65535 for the interval text.
        if (!fxUtils.CheckLong("Interval", intervalText.getText(), 1L, 65535L)) {
                return false;
        }
        
        setting.setSrcPath(srcpathstr);
        setting.setSrcPattern(srcpattern);
        setting.setOutPath(outpathstr);
        setting.setOutPattern(outpattern);
        setting.setStTime(st);
        // Parses the same text that CheckLong accepted above.
        setting.setInterval(Long.parseLong(intervalText.getText()));
        setting.setIntervalUnit(intervalUnitChoice.getSelectionModel().getSelectedItem());

        return true;
    }

    /**
     * Returns false and keeps the current setting and path when ReadXML yields null. On success it
     * records the path, enables Save, shows the path in the title and refreshes the fields. The
     * static ErrorDialog takes the window directly, so it also works when setSetting calls this
     * before fxUtils exists.
     */
    public boolean LoadSetting(String path) {
        Setting s = (Setting)ScUtils.ReadXML(path);
        if (s == null) {
            FxUtils.ErrorDialog(srcPathText.getScene().getWindow(), "Read", "Setup can not be loaded. " + path);
            return false;
        }
        settingPath = path;
        setting = s;
        saveMenuItem.setDisable(false);
        stage.setTitle("PelviRen - " + path);
        
        SettingToGUI();
        
        return true;
    }

    /**
     * Writes the current setting and, on success, makes the path the target of plain Save. Unlike
     * LoadSetting, it leaves the title as it is.
     */
    private boolean SaveSetting(String path) {
        if (!ScUtils.WriteXML(path, setting)) {
            FxUtils.ErrorDialog(srcPathText.getScene().getWindow(), "Save", "Setup can not be saved. " + path);
            return false;
        }
        settingPath = path;
        saveMenuItem.setDisable(false);
        return true;
    }
    
    /**
     * Runs during FXMLLoader.load, before setSetting, so the fields always start from a default
     * Setting. The choice box items must be set before SettingToGUI selects a unit.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        settingPath = "";
        setting = new Setting();
        
        intervalUnitChoice.setItems(FXCollections.observableArrayList(ScTime.Unit.values()));
        
        SettingToGUI();
    }    

    @FXML
    private void srcRefAction(ActionEvent event) {
        FxUtils.DirSelectDialog("Src Root Path Select", srcPathText);
    }

    /**
     * Validates the fields, then runs Init and Search on a new SrcFiles and reports how many files
     * matched. It returns quietly when either step reports false.
     */
    @FXML
    private void srcPatternAction(ActionEvent event) {
        if (!GUIToSetting()) return;
        
        SrcFiles src = new SrcFiles(srcPathText.getScene().getWindow());
        if (!src.Init(setting)) return;
        
        if (!src.Search()) return;
        
        int cnt = src.srcList.size();
        if (cnt == 0) {
            fxUtils.InformationDialog("Src Pattern Check", "File not found.");
        } else {
            fxUtils.InformationDialog("Src Pattern Check", Integer.toString(src.srcList.size()) + " file found.");
        }
    }

    @FXML
    private void outRefAction(ActionEvent event) {
        FxUtils.DirSelectDialog("Out Root Path Select", outPathText);        
    }

    /**
     * Only checks that OutFiles.Init accepts the setting; no file is written here.
     */
    @FXML
    private void outPatternAction(ActionEvent event) {
        if (!GUIToSetting()) return;
        
        OutFiles dst = new OutFiles(outPathText.getScene().getWindow());
        if (!dst.Init(setting)) return;
        
        fxUtils.InformationDialog("Out Pattern Check", "Success.");
    }

    @FXML
    private void okButtonAction(ActionEvent event) {
        if (!GUIToSetting()) return;
        
        ShowExecDialog();
    }

    @FXML
    private void readAction(ActionEvent event) {
        FileChooser dlg = new FileChooser();
        
    	dlg.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Setting File", "*.xml"));
    	dlg.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("All File", "*.*"));    
        
        // Without a known settings file, starts in a "setting" folder relative to the working
        // directory and creates it if needed. If creation throws, no initial directory is set. A
        // remembered path that is no longer a file also leaves the dialog at its default location.
        if (settingPath.isEmpty()) {
            try {
                if (!Files.exists(Paths.get("setting"))) Files.createDirectories(Paths.get("setting"));
                dlg.setInitialDirectory(new File("setting"));
            } catch (IOException e) {
            }
        } else {
            File d = new File(settingPath);
            if (d.isFile()) {
                dlg.setInitialDirectory(d.getParentFile());
                dlg.setInitialFileName(d.getName());
            }
        }
        File f = dlg.showOpenDialog(srcPathText.getScene().getWindow());
        if (f != null) {
            LoadSetting(f.getAbsolutePath());
        }
    }

    /**
     * Validates first so the saved file matches what the fields show. The initial directory
     * follows the same rules as readAction.
     */
    @FXML
    private void saveasAction(ActionEvent event) {
        if (!GUIToSetting()) return;
        
        FileChooser dlg = new FileChooser();
        dlg.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("Setting File", "*.xml"));
    	dlg.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("All File", "*.*"));    
        
        if (settingPath.isEmpty()) {
            try {
                if (!Files.exists(Paths.get("setting"))) Files.createDirectories(Paths.get("setting"));
                dlg.setInitialDirectory(new File("setting"));
            } catch (IOException e) {
            }
        } else {
            File d = new File(settingPath);
            if (d.isFile()) {
                dlg.setInitialDirectory(d.getParentFile());
                dlg.setInitialFileName(d.getName());
            }
        }
        File f = dlg.showSaveDialog(srcPathText.getScene().getWindow());
        if (f != null) {
            SaveSetting(f.getAbsolutePath());
        }
    }

    @FXML
    private void saveAction(ActionEvent event) {
        // Plain Save needs a path from an earlier read or save.
        if (settingPath.isEmpty()) return;
        if (!GUIToSetting()) return;
        
        SaveSetting(settingPath);
    }

    @FXML
    private void closeAction(ActionEvent event) {
        Platform.exit();
    }
    
    @FXML
    private void aboutAction(ActionEvent event) {
        FxUtils.InformationDialog(srcPathText.getScene().getWindow(), "PelviRen", 
                "Version 1.00" + System.lineSeparator() + "Copyright(c) 2018, Sample Works");
    }
    
    /**
     * Loads the progress view into an undecorated, window-modal stage owned by the main window.
     * SetSetting starts the background copy before showAndWait, which blocks until that controller
     * hides its window. Any exception while building the dialog is reported as an error.
     */
    private void ShowExecDialog() {
        try {
            FXMLLoader loader;
            loader = new FXMLLoader(getClass().getResource("TimeNameView.fxml"));
            loader.load();
            TimeNameViewController controller = loader.getController();
            Scene scene = new Scene(loader.getRoot());
            Stage addDialog = new Stage(StageStyle.UNDECORATED);
            addDialog.setScene(scene);
            addDialog.initOwner(srcPathText.getScene().getWindow());
            addDialog.initModality(Modality.WINDOW_MODAL);
            addDialog.setTitle("PelviRen");

            // This call needs the dialog's scene to be set above, because SetSetting reads the
            // window from it. If it fails, the dialog is never shown.
            if (!controller.SetSetting(setting)) return;
            
            addDialog.showAndWait();

            // Result codes -1, 0 and 1 map to error, information and warning dialogs carrying the
            // final progress text. Any other value shows nothing.
            switch (controller.Result) {
                case -1:
                    fxUtils.ErrorDialog("Convert Execute", "Error: " + controller.getProgText());
                    break;
                case 0:
                    fxUtils.InformationDialog("Convert Execute", controller.getProgText());
                    break;
                case 1:
                    fxUtils.WarningDialog("Convert Execute", controller.getProgText());
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            fxUtils.ErrorDialog("Convert Execute", "Dialog create failed. " + ex.getMessage());
        }
    }
}
