/*
 * Runs a dialog that edits a value-to-color table for a VColorBar, shows the entries in a table,
 * draws a legend preview, and reads or writes the table as a file. SetVColorBar copies the bar's
 * entries into tableList, the one editable list. Two SortedList views sit on that list: an
 * ascending one for the bar that gets drawn and saved, and a descending one for the table. Add,
 * modify and delete change tableList, then refresh the table and redraw the legend. initialize
 * must have run and the view must be in a shown window before SetVColorBar is called, and the
 * opener reads Result and vcBar after the window hides.
 */
package xyplot;

import PrileRio.FxUtils;
import PrileRio.ScGraph.ScCanvas;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * FXML Controller class
 */
public class VColorBarSettingController implements Initializable {

    /**
     * Set to true only by OK after GUItoVCBar succeeds; the opener reads it once the window has
     * hidden.
     */
    public boolean Result;
    FxUtils fxUtils;

    /**
     * Replaced in SetVColorBar and again in GUItoVCBar, so callers should read it after the dialog
     * closes rather than keep the reference they passed in.
     */
    public VColorBar vcBar;
    private ScCanvas regendCanvas;

    /**
     * The single backing list that add, modify and delete change; both sorted views follow it.
     */
    ObservableList<VColor> tableList;
    SortedList<VColor> sortList;

    /**
     * Orders entries by numeric value, so 3.0, 1.0, 2.0 become 1.0, 2.0, 3.0; the descending
     * comparator below gives 3.0, 2.0, 1.0.
     */
    private final Comparator<VColor> VCOLOR_ASCENDING
            = (final VColor o1, final VColor o2)
            -> Double.compare(o1.getValue(), o2.getValue());
    private final Comparator<VColor> VCOLOR_DESCENDING
            = (final VColor o1, final VColor o2)
            -> Double.compare(o2.getValue(), o1.getValue());
    /**
     * Wrapped in properties because a SortedList takes its comparator by binding
     * comparatorProperty.
     */
    private final ObjectProperty<Comparator<? super VColor>> VCOLOR_ASCENDING_WRAPPER
            = new SimpleObjectProperty<>(VCOLOR_ASCENDING);
    private final ObjectProperty<Comparator<? super VColor>> VCOLOR_DESCENDING_WRAPPER
            = new SimpleObjectProperty<>(VCOLOR_DESCENDING);

    FileChooser fdlg;
    public File vcFile;
    /**
     * Charset used both to read and to write vcFile; it starts as UTF-8 and changes only when a
     * file is loaded.
     */
    public Charset vcFile_cs;

    @FXML
    private TableView<VColor> vcTableView;
    @FXML
    private Pane regendPane;
    @FXML
    private TableColumn<VColor, String> valueCol;
    @FXML
    private MenuItem saveMenuItem;

    public boolean SetVColorBar(VColorBar vcbar) {
        vcBar = vcbar;

        // Needs vcTableView already attached to a scene in a window, otherwise getWindow cannot be
        // reached; the helper owns the later warning dialogs.
        fxUtils = new FxUtils(vcTableView.getScene().getWindow());

        tableList = FXCollections.observableArrayList();
        // Copies the incoming entries so that edits go to tableList and not to the caller's list.
        for (VColor vc : vcBar.getVColorList()) {
            tableList.add(vc);
        }

        // An ascending live view handed to a fresh bar, so legend drawing and saving see values in
        // rising order.
        sortList = new SortedList(tableList);
        sortList.comparatorProperty().bind(VCOLOR_ASCENDING_WRAPPER);

        vcBar = new VColorBar();
        vcBar.setVColorList(sortList);

        // sortList now points to a second, descending view, so the table lists the largest value
        // first while the bar keeps the ascending view.
        sortList = new SortedList(tableList);
        sortList.comparatorProperty().bind(VCOLOR_DESCENDING_WRAPPER);
        vcTableView.setItems(sortList);

        vcTableView.refresh();
        // Draws the legend at once instead of waiting for the canvas to call draw.
        vcBar.drawBar(regendCanvas, false, false);

        return true;
    }

    /**
     * Rejects an empty list with a warning, so OK cannot close with no entries. Otherwise it
     * rebuilds vcBar as a new bar whose list holds the current entries in the same order as the
     * view.
     */
    private boolean GUItoVCBar() {
        if (tableList.isEmpty()) {
            fxUtils.WarningDialog("Value Color", "List is empty.");
            return false;
        }

        VColorBar tmp = vcBar;
        vcBar = new VColorBar();
        for (VColor vc : tmp.getVColorList()) {
            vcBar.getVColorList().add(vc);
        }

        return true;
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        vcBar = null;
        
        // draw does nothing until SetVColorBar has set vcBar.
        regendCanvas = new ScCanvas() {
            @Override
            public void draw() {
                if (vcBar != null) {
                    vcBar.drawBar(regendCanvas, false, false);
                }
            }
        };
        regendPane.getChildren().clear();
        regendPane.getChildren().add(regendCanvas);
        // Binding width and height keeps the legend canvas the size of its pane when the dialog is
        // resized.
        regendCanvas.widthProperty().bind(regendPane.widthProperty());
        regendCanvas.heightProperty().bind(regendPane.heightProperty());
        
        valueCol.setCellValueFactory(new PropertyValueFactory("ValueStr"));

        // Built in code because its cells draw a color swatch from the web-color string.
        TableColumn<VColor, String> colorColumn = new TableColumn("Color");
        colorColumn.setSortable(false);
        colorColumn.setCellFactory((column) -> {
            return new ColorTableCell();
        });
        colorColumn.setCellValueFactory(new PropertyValueFactory("WebColor"));
        vcTableView.getColumns().add(colorColumn);

        vcFile = null;
        vcFile_cs = StandardCharsets.UTF_8;
        // One chooser serves read and save-as, with a CSV filter listed first and an all-files
        // fallback.
        fdlg = new FileChooser();
        fdlg.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSV File", "*.csv"));
        fdlg.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("All File", "*.*"));
    }

    /**
     * Stores the outcome before hiding, since the opener reads Result once the window is gone.
     */
    private void handleCloseAction(boolean result) {
        Result = result;
        vcTableView.getScene().getWindow().hide();
    }

    @FXML
    private void okButtonAction(ActionEvent event) {
        if (!GUItoVCBar()) {
            return;
        }
        handleCloseAction(true);
    }

    @FXML
    private void cancelButtonAction(ActionEvent event) {
        handleCloseAction(false);
    }

    @FXML
    private void deleteAction(ActionEvent event) {
        int idx = vcTableView.getSelectionModel().getSelectedIndex();
        // The selected index belongs to the sorted table view, which is the same size as
        // tableList, so this catches both no selection (-1) and an empty table.
        if ((idx < 0) || (idx >= tableList.size())) {
            fxUtils.WarningDialog("Delete Value Color", "Item is not selected.");
            return;
        }
        VColor vcol = vcTableView.getSelectionModel().getSelectedItem();

        if (fxUtils.ConfirmDialog("Delete Value Color",
                "[" + vcol.getValueStr() + "] " + vcol.getWebColor()
                + " is delete.\nDo you want to continue?")) {
            // Removing from tableList removes the entry from both sorted views.
            tableList.remove(vcol);
            vcTableView.refresh();
            vcBar.drawBar(regendCanvas, false, false);
        }
    }

    @FXML
    private void addAction(ActionEvent event) {
        ShowVColorDialog(null);
    }

    @FXML
    private void modifyAction(ActionEvent event) {
        int idx = vcTableView.getSelectionModel().getSelectedIndex();
        if ((idx < 0) || (idx >= tableList.size())) {
            fxUtils.WarningDialog("Modify Value Color", "Item is not selected.");
            return;
        }
        VColor vcol = vcTableView.getSelectionModel().getSelectedItem();

        ShowVColorDialog(vcol);
    }

    /**
     * Opens the single-entry editor as a window-modal child; null means add, otherwise the given
     * entry is modified. The child edits tableList itself, so when it closes with Result true only
     * a table refresh and a legend redraw are needed. Load or setup exceptions are shown in an
     * error dialog.
     */
    private void ShowVColorDialog(VColor vcol) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("VColorSetting.fxml"));
            loader.load();

            VColorSettingController controller = loader.getController();

            Scene scene = new Scene(loader.getRoot());
            Stage addDialog = new Stage(StageStyle.DECORATED);
            addDialog.setScene(scene);
            addDialog.initOwner(vcTableView.getScene().getWindow());
            addDialog.initModality(Modality.WINDOW_MODAL);

            if (vcol == null) {
                addDialog.setTitle("Add Value Color");
            } else {
                addDialog.setTitle("Modify Value Color");
            }
            // SetVColor returns false if filling its fields threw, and in that case the dialog is
            // never shown.
            if (!controller.SetVColor(tableList, vcol)) {
                fxUtils.WarningDialog("Value Color Setting",
                        "Value Color initialize failed. ");
                return;
            }
            addDialog.showAndWait();
            if (controller.Result) {
                vcTableView.refresh();
                vcBar.drawBar(regendCanvas, false, false);
            }
        } catch (Exception ex) {
            fxUtils.ErrorDialog("Value Color Setting",
                    "Dialog create failed. " + ex.getMessage());
        }
    }
    
    /**
     * Opens the chooser at the last used file and reads the chosen file with cs into a new bar. On
     * success it replaces all entries through SetVColorBar and enables Save; a failed read
     * disables Save and leaves the current entries unchanged. Cancelling changes nothing, but a
     * chosen path that is not a regular file is still remembered in vcFile.
     */
    private void loadAction(Charset cs) {
        if (vcFile != null) {
            fdlg.setInitialFileName(vcFile.getAbsolutePath());
            fdlg.setInitialDirectory(vcFile.getParentFile());
        }
        File file = fdlg.showOpenDialog(vcTableView.getScene().getWindow());
        if (file == null) {
            return;
        }
        vcFile = file;
        if (vcFile.isFile() == false) {
            return;
        }
        
        // Stored before reading so that later saves use the same encoding.
        vcFile_cs = cs;
        VColorBar tmp = new VColorBar();
        if (tmp.ReadFile(vcTableView.getScene().getWindow(), vcFile, cs)) {
            SetVColorBar(tmp);

            saveMenuItem.setDisable(false);
        } else {
            saveMenuItem.setDisable(true);
        }
    }
    
    @FXML
    private void readAction(ActionEvent event) {
        // Reads with the current charset, which is UTF-8 until a file has been loaded.
        loadAction(vcFile_cs);
    }

    @FXML
    private void saveasAction(ActionEvent event) {
        // Same empty check as OK, so an empty file is never written.
        if (tableList.isEmpty()) {
            fxUtils.WarningDialog("Value Color", "List is empty.");
            return;
        }
        
        File file = fdlg.showSaveDialog(vcTableView.getScene().getWindow());
        if (file != null) {
            vcFile = file;
            // The outcome decides whether plain Save is enabled; a failed write disables it.
            if (vcBar.SaveFile(vcTableView.getScene().getWindow(), vcFile, vcFile_cs)) {
                saveMenuItem.setDisable(false);
            } else {
                saveMenuItem.setDisable(true);
            }
        }
    }

    @FXML
    private void saveAction(ActionEvent event) {
        if (tableList.isEmpty()) {
            fxUtils.WarningDialog("Value Color", "List is empty.");
            return;
        }

        // With no file chosen yet, Save does nothing.
        if (vcFile != null) {
            vcBar.SaveFile(vcTableView.getScene().getWindow(),
                    vcFile, vcFile_cs);
        }
    }

    @FXML
    private void closeAction(ActionEvent event) {
        handleCloseAction(false);
    }

    /**
     * Shows a square filled with the row's color next to its web-color text.
     */
    private class ColorTableCell extends TableCell<VColor, String> {

        public ColorTableCell() {
        }

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused while scrolling, so an empty cell must clear both graphic and text;
            // Color.web turns the string into the fill.
            if (!empty) {
                Rectangle rect = new Rectangle(20, 20);
                rect.setFill(Color.web(item));
                setGraphic(rect);
                setText(item);
            } else {
                setGraphic(null);
                setText(null);
            }
        }
    }

}
