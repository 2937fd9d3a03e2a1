/*
 * Shows the rows of a channel-table file in a table and lets the user pick one row or several. The
 * caller sets the selection mode and, optionally, a starting file and charset, then shows the
 * window modally. After it closes, the caller reads Result, then winChannel in single mode or
 * chSelectList in multiple mode. The load menus choose a file and a charset and replace the table
 * contents through ScUtils.ReadChTable.
 */
package norvatix;

import PrileRio.FxUtils;
import PrileRio.ScUtils;
import PrileRio.WinChannel;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;

public class ChTableController implements Initializable {

	/**
	 * True only when OK closed the window with a valid selection.
	 */
	public boolean Result;
	/**
	 * Chosen row in single-selection mode; it stays null if the window was cancelled or the table
	 * is in multiple mode.
	 */
	public WinChannel winChannel;
    @FXML
    private TableColumn<WinChannel, String>  chCol;
    @FXML
    private TableColumn<WinChannel, String>  nameCol;
    @FXML
    private TableColumn<WinChannel, String>  vunitCol;
    @FXML
    private TableColumn<WinChannel, String> unitCol;
    @FXML
    private TableColumn<WinChannel, String> amplCol;
    @FXML
    private TableColumn<WinChannel, String> adcCol;
    @FXML
    private TableView<WinChannel> chTableView;
    List<WinChannel>chList;
    /**
     * Filled only in multiple mode; it is cleared and refilled on each OK, so it holds copies of
     * the references rather than the live selection list.
     */
    public List<WinChannel>chSelectList;
    FileChooser fdlg;
	public File chtbl;
	public Charset chtbl_cs;
	
	/**
	 * The path must not be null. Reading uses the table's window, so the scene must already be set
	 * when this is called.
	 */
	public void SetChTablePath(File path, Charset cs) {
		chtbl = path;
		chtbl_cs = cs;
		if (chtbl.isFile()) readChTable();
	}
	
	/**
	 * Must be called before OK, because okButtonAction decides between winChannel and chSelectList
	 * by this mode.
	 */
	public void SetMultiSelect(boolean multisel) {
		if (multisel) chTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		else chTableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
	}
	
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	Result = false;
    	chList = new ArrayList<WinChannel>();
    	chSelectList = new ArrayList<WinChannel>();
    	winChannel = null;
    	fdlg = new FileChooser();
    	chtbl = null;
    	chtbl_cs = Charset.forName("MS932");
        // PropertyValueFactory looks up each name by reflection as a property or getter on
        // WinChannel, such as getChStr; a name that does not match gives empty cells instead of an
        // error.
        chCol.setCellValueFactory(new PropertyValueFactory<>("ChStr"));
        nameCol.setCellValueFactory(new PropertyValueFactory<>("ChName"));
        vunitCol.setCellValueFactory(new PropertyValueFactory<>("PhyChgStr"));
        unitCol.setCellValueFactory(new PropertyValueFactory<>("Unit"));
        amplCol.setCellValueFactory(new PropertyValueFactory<>("AmplStr"));
        adcCol.setCellValueFactory(new PropertyValueFactory<>("VolChgStr"));
    }

    /**
     * A null result from ReadChTable leaves the rows already shown in place.
     */
    private void readChTable() {
		List<WinChannel> list = ScUtils.ReadChTable(chTableView.getScene().getWindow(), chtbl, chtbl_cs);
		if (list == null) return;
		chTableView.setItems(FXCollections.observableArrayList(list));
	}

    private void readAction(Charset cs) {
		if (chtbl != null) {
			// Starts the chooser at the file loaded last, if there is one.
			fdlg.setInitialFileName(chtbl.getAbsolutePath());
			fdlg.setInitialDirectory(chtbl.getParentFile());
		}
		File file = fdlg.showOpenDialog(chTableView.getScene().getWindow());
		if (file == null) return;
		chtbl = file;
		// A chosen path that is not a regular file is still kept as chtbl, but the charset and the
		// rows stay as they were.
		if (!chtbl.isFile()) return;
		chtbl_cs = cs;
		readChTable();
	}
    
    @FXML
    private void loadMenuAction(ActionEvent event) {
    	readAction(Charset.forName("SJIS"));
    }

    @FXML
    private void loadEUCMenuAction(ActionEvent event) {
    	readAction(Charset.forName("EUC-JP"));
    }

    @FXML
    private void loadUTF8MenuAction(ActionEvent event) {
    	readAction(Charset.forName("UTF-8"));
    }

    @FXML
    private void okButtonAction(ActionEvent event) {
    	// Reading the index instead of the item lets an empty selection be caught as -1 and
    	// reported.
    	if (chTableView.getSelectionModel().getSelectionMode() == SelectionMode.SINGLE) {
    		int idx = chTableView.getSelectionModel().getSelectedIndex();
    		if (idx < 0) {
    			FxUtils.WarningDialog(chTableView.getScene().getWindow(),"Channel Table","Item is not selected.");
    			return;
    		}
    		winChannel = chTableView.getItems().get(idx);
    	} else {
    		ObservableList<WinChannel>chlist = chTableView.getSelectionModel().getSelectedItems();
    		if (chlist.isEmpty()) {
    			FxUtils.WarningDialog(chTableView.getScene().getWindow(),"Channel Table","Item is not selected.");
    			return;
    		}
    		chSelectList.clear();
    		for(WinChannel wch:chlist) chSelectList.add(wch);
    	}
    	handleCloseAction(true);
    }

    @FXML
    private void cancelButtonAction(ActionEvent event) {
    	handleCloseAction(false);
    }
    
    @FXML
    private void closeMenuAction(ActionEvent event) {
    	handleCloseAction(false);
    }

	private void handleCloseAction(boolean result) {
    	Result = result;
    	chTableView.getScene().getWindow().hide();
	}
}
