/*
 * Runs the main window, which holds one optional active item and a table of passive items, each
 * wrapping its own plugin instance. These are mirrored into a Setting that is written to and read
 * from a workspace directory as JalvaTor.xml plus per-item plugin files. Plugins are found once,
 * from jar files in a plugins directory, when SetStage runs, and dialogs, loading and saving look
 * them up by name. Opening views wires the active item's marker and time-length callbacks so every
 * passive view follows the active one. GUIToSetting must run before a save so table edits reach
 * the Setting.
 */
package jalvator;

import PrileRio.FxUtils;
import PrileRio.ScUtils;
import PrileRio.SeisPlugin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.ServiceLoader;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

// メイン画面
public class JalvaTorController implements Initializable
{
    /**
     * Shown in the About dialog.
     */
    private static final String VERSION   = "JalvaTor 1.1.0";
    
    private	Stage stage;
    /**
     * Names of plugins that report an active mode; offered only when adding the active item.
     */
    private List<String>	      activePluginList;
    /**
     * Names of every plugin found; any of them can be added as a passive item.
     */
    private List<String>          passivePluginList;
    /**
     * Keyed by each plugin's GetName, so a later plugin with the same name replaces an earlier
     * one.
     */
    private Map<String, SeisPlugin>   pluginsMap;
    /**
     * The item shown in the active table; it is copied into setting only by GUIToSetting.
     */
    private SeisItem                  activeItem;
    /**
     * Built by SettingToGUI as a new list from the setting's passive list, so adds and removes
     * here reach setting only when GUIToSetting copies them back.
     */
    ObservableList<SeisItem>          tableList;
    Setting              setting;
    private String       settingPath;
    private FxUtils      fxUtils;
    /**
     * Last marker time reported by the active view and passed on to each passive view; null until
     * the first report.
     */
    private LocalDateTime markerTime;
    /**
     * This and actMilli hold the last end time and span in milliseconds reported by the active
     * view; they are replayed to passive views opened while the active view is already open.
     */
    private LocalDateTime actLastTime;
    private long          actMilli;
    
    @FXML private Label label;
    @FXML private TableView<SeisItem> tableview;
    @FXML private TableColumn<SeisItem,String> nameCol;
    @FXML private TableColumn<SeisItem,String> typeCol;
    @FXML private BorderPane BorderPane;
    @FXML private TableColumn<SeisItem,String> actNameCol;
    @FXML private TableColumn<SeisItem,String> actTypeCol;
    @FXML private TableView<SeisItem> actTableView;
    @FXML private Button actButton;
    @FXML private Button actDelButton;
        
    /**
     * Called once after FXML loading and before LoadSetting; it also makes closing the main window
     * close every setting and view window.
     */
    public void SetStage(Stage primary_stage)
    {
        stage = primary_stage;
        stage.setOnCloseRequest((WindowEvent event) -> {
            AllSettingWindowClose(); AllSubWindowClose();
        });
        // Plugin discovery uses fxUtils for its error dialogs, so fxUtils is created first.
        fxUtils = new FxUtils(stage.getOwner());
        pluginsMap	     = getPlugins();
        activePluginList = new ArrayList<>();
        passivePluginList= new ArrayList<>();
        // Example: plugins A and B, where only B has an active mode, give a passive list of A and
        // B and an active list of B; the order follows the HashMap's key order.
        for (String pname: pluginsMap.keySet()) {
            passivePluginList.add(pname);
            if (pluginsMap.get(pname).isActivePresents()) {
                activePluginList.add(pname);
            }
        }
    }//setStage
    
    @FXML private void closeAction(ActionEvent event)
    {
        AllSettingWindowClose(); AllSubWindowClose();
        stage.getScene().getWindow().hide();
    }//closeAction
    
    /**
     * Uses activeItem and tableList, the items on screen, rather than setting, so the setting
     * windows of items not yet synced are closed too.
     */
    private void AllSettingWindowClose()
    {
        if (activeItem != null)  activeItem.impl.CloseSetting();
        for (SeisItem s:tableList)
            if (s.impl != null) s.impl.CloseSetting();
    }//AllSettingWindowClose
    
    /**
     * Closes the views recorded in setting; views are opened only by AllSubWindowOpen, which syncs
     * setting from the tables first.
     */
    private void AllSubWindowClose()
    {
        if (setting.getActive() != null) setting.getActive().impl.CloseView();
        for (SeisItem s: setting.getPassiveList()) {
            if (s.impl != null) s.impl.CloseView();
        }		
    }//AllSubWindowClose
    
    private void AllSubWindowOpen()
    {
        // Syncing first makes the views opened below match the current tables.
        GUIToSetting();
        for (SeisItem s:setting.getPassiveList()) {
            if (s.impl != null) {
                if (!s.impl.isView()) s.impl.ShowView(stage);
            }
        }
        if (setting.getActive() != null) {
            SeisItem actsi = setting.getActive();
            // A closed active view gets callbacks that push each new marker time and time length
            // to every passive view. If it is already open, the cached values are replayed instead
            // so newly opened passive views catch up.
            if (!actsi.impl.isView()) {
                actsi.impl.SetMarkerCallbacks((LocalDateTime dt) -> {
                    // Kept so a later reopen with the active view still open can replay it.
                    markerTime = dt;
                    for (SeisItem s:setting.getPassiveList()) {
                        if (s.impl != null) s.impl.SetViewTime(markerTime);
                    }							
                });
                actsi.impl.SetTimeLengthCallbacks((LocalDateTime last, long milli) -> {
                    actLastTime = last; actMilli = milli;
                    for (SeisItem s:setting.getPassiveList()) {
                        if (s.impl != null) s.impl.SetTimeLength(actLastTime, actMilli);
                    }
                });
                actsi.impl.ShowView(stage);
            } else {
                for (SeisItem s: setting.getPassiveList()) {
                    if (s.impl != null) {
                        s.impl.SetTimeLength(actLastTime, actMilli);
                        s.impl.SetViewTime(markerTime);
                    }
                }
            }
        }
    }//AllSubWindowOpen
    
    @FXML private void delPassiveAction(ActionEvent event)
    {
        // check
        int idx = tableview.getSelectionModel().getSelectedIndex();
        // The selection model returns -1 when no row is selected.
        if (idx < 0) {
            fxUtils.WarningDialog("Delete Passive","Item is not selected.");
            return;
        }
        SeisItem si = tableList.get(idx);
        if (fxUtils.ConfirmDialog("Delete Passive"
                ,si.getName() + " is delete.\nDo you want to continue?"))
        {
            // Both windows are closed before the row goes, so none is left open for a deleted
            // item.
            si.impl.CloseSetting();
            si.impl.CloseView();

            // Removes from tableList only; setting keeps the item until the next GUIToSetting.
            tableList.remove(idx);
        }
    }//delPassiveAction
    
    @FXML private void addPassiveAction(ActionEvent event)
    {
        ShowPassiveDialog(false);
    }//addPassiveAction
    
    /**
     * Shared by add-active and add-passive. With active set, the plugin choice is limited to
     * activePluginList and the new item replaces the active one; otherwise it is appended to the
     * passive table. In both cases the item is kept only if its plugin saves its first settings
     * into the current workspace.
     */
    private void ShowPassiveDialog(boolean active)
    {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("Passive.fxml"));
            loader.load();
            PassiveController controller = loader.getController();
            if (active) {
                controller.SetTypeChoice(activePluginList);
            } else {
                controller.SetTypeChoice(passivePluginList);
            }
            Scene scene = new Scene(loader.getRoot());
            Stage  addDialog  = new Stage(StageStyle.UTILITY);
            addDialog.setScene(scene);
            addDialog.initOwner(stage);
            addDialog.initModality(Modality.WINDOW_MODAL);
            if (active) {
                addDialog.setTitle("Add Active");
            } else {
                addDialog.setTitle("Add Passive");
            }
            addDialog.showAndWait();
            if (controller.Result) {
                label.setText("OK:"+controller.name+":"+controller.plugin);
                SeisPlugin sp = pluginsMap.get(controller.plugin);
                // The constructor makes a new instance of the found plugin's class, so each item
                // keeps its own plugin state.
                SeisItem si = new SeisItem(controller.name,controller.plugin,sp);
                if (active) {
                    // Switched to active mode before saving, so the saved settings are written in
                    // that mode.
                    si.impl.SetActive();
                    if (si.impl.SaveSetting(stage,settingPath,controller.name)) {
                        SetActive(si);
                    }
                } else {
                    if (si.impl.SaveSetting(stage,settingPath,controller.name)) {
                        tableList.add(si);
                    }
                }
            } else {
                label.setText("Cancel");
            }
        } catch (Exception ex) {
            fxUtils.ErrorDialog("Passive Dialog"
                    , "Dialog create failed. " + ex.getMessage());
        }
    }//showPassiveDialog
    
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        // Relative to the working directory; LoadSetting replaces it with the path chosen in the
        // launcher.
        settingPath = "setting"+File.separator+"Default";
        // An empty Setting keeps setting non-null until LoadSetting replaces it.
        setting = new Setting();
        // PropertyValueFactory reads SeisItem's nameProperty and pluginProperty.
        actNameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
        actTypeCol.setCellValueFactory(new PropertyValueFactory<>("plugin"));

        nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
        typeCol.setCellValueFactory(new PropertyValueFactory<>("plugin"));
        // The extra column has no value factory; ButtonCell uses only the row index.
        TableColumn<SeisItem, Boolean> btnColumn = new TableColumn<>("Action");
        btnColumn.setCellFactory( (TableColumn<SeisItem, Boolean> param) ->
            new ButtonCell());
        tableview.getColumns().add(btnColumn);
        
        // グラフ連携用のクラス変数
        markerTime   = null; actLastTime = null; actMilli = 0;
    }//initialize

    @FXML private void saveAction(ActionEvent event)
    {
        if (!GUIToSetting()) return;
        SaveSetting(settingPath);
    }//saveAction

    @FXML private void saveasAction(ActionEvent event)
    {
        if (!GUIToSetting()) return;
        // get working directory
        DirectoryChooser dlg = new DirectoryChooser();
        dlg.setTitle("Select a project workspace");
        // Browsing starts at the current workspace.
        dlg.setInitialDirectory(new File(settingPath));
        File file = dlg.showDialog(stage.getScene().getWindow());
        if (file != null) {
            // On success SaveSetting moves settingPath to the chosen directory, so the title then
            // shows that directory's name.
            if (SaveSetting(file.getAbsolutePath())) {
                stage.setTitle("JalvaTor: " + 
                        Paths.get(settingPath).getFileName().toString());
            }
        }
    }//saveasAction

    @FXML private void readAction(ActionEvent event)
    {
        // get working directory
        DirectoryChooser dlg = new DirectoryChooser();
        dlg.setTitle("Select a project workspace");
        dlg.setInitialDirectory(new File(settingPath));
        File file = dlg.showDialog(stage.getScene().getWindow());
        if (file != null) {
            // The old project's windows close before its items are replaced; if the load fails,
            // the old tables stay on screen.
            AllSettingWindowClose(); AllSubWindowClose();
            LoadSetting(file.getAbsolutePath());
        }
    }//readAction

    /**
     * Writes JalvaTor.xml first, then asks the active plugin and each passive plugin to save under
     * wspath with the item's name. It stops at the first failure and leaves settingPath unchanged,
     * even if some files were already written.
     */
    public boolean SaveSetting(String wspath)
    {
        String path = wspath + File.separator + "JalvaTor.xml";
        if (!ScUtils.WriteXML(path, setting)) {
            fxUtils.ErrorDialog("save", "Project save failed.");
            return false;
        }
        if (setting.getActive() != null) {
            SeisItem actsi = setting.getActive();
            if (!actsi.impl.SaveSetting(stage, wspath, actsi.getName())) {
                fxUtils.ErrorDialog("save", "Failed to save "+actsi.getName());
                return false;
            }
        }
        for (SeisItem si: setting.getPassiveList()) {
            if (!si.impl.SaveSetting(stage, wspath, si.getName())) {
                fxUtils.ErrorDialog("save", "Failed to save "+si.getName());
                return false;
            }
        }
        // Only a full save moves the workspace, so later saves still target the last directory
        // that saved fully.
        settingPath = wspath;
        return true;
    }//SaveSetting
    
    /**
     * Reads JalvaTor.xml from wspath and gives each item a new instance of its plugin, found by
     * name. Items whose plugin is missing are dropped with a warning, while a plugin that fails to
     * load its settings makes the whole load return false.
     */
    public boolean LoadSetting(String wspath)
    {
        String path = wspath + File.separator + "JalvaTor.xml";
        Setting s = (Setting)ScUtils.ReadXML(path);
        if (s == null) {
            fxUtils.ErrorDialog("load", "Setting load failed.");
            return false;
        }
        settingPath = wspath; setting = s;
        SeisItem actsi = setting.getActive();
        if (actsi != null) {
            SeisPlugin sp = pluginsMap.get(actsi.getPlugin());
            if (sp == null) {
                fxUtils.WarningDialog("load", actsi.getPlugin() + " not found.");
                setting.setActive(null);
            } else {
                actsi.setImpl(sp);
                if (!actsi.impl.LoadSetting(stage, settingPath, actsi.getName())) {
                    fxUtils.ErrorDialog("load", "Failed to load " + actsi.getName());
                    return false;
                }
                // The loaded instance is put in active mode after its settings load.
                actsi.impl.SetActive();
            }
        }
        List<SeisItem> list = setting.getPassiveList();
        // Walks backward so removing index i does not shift items still to be visited; with three
        // items and the second missing, index 1 is removed and index 0 comes next.
        for (int i=list.size()-1; i>=0; i--) {
            SeisItem si = list.get(i);
            SeisPlugin sp = pluginsMap.get(si.getPlugin());
            if (sp == null) {
                fxUtils.WarningDialog("load", si.getPlugin() + " not found.");
                list.remove(i);
            } else {
                si.setImpl(sp);
                if (!si.impl.LoadSetting(stage, settingPath, si.getName())) {
                    fxUtils.ErrorDialog("load", "Failed to load " + si.getName());
                    return false;
                }
            }
        }
        SettingToGUI();
        // The title shows only the last path element; a workspace ending in setting/Default gives
        // "JalvaTor: Default".
        stage.setTitle("JalvaTor: "+ Paths.get(settingPath).getFileName().toString());
        return true;
    }//setting load

    /**
     * Replacing the active item closes the old item's windows first. Passing null empties the
     * active table and turns the button back into "New", which activeButtonAction reads to choose
     * between adding and showing settings.
     */
    private void SetActive(SeisItem act)
    {
        if (activeItem != null && activeItem != act) {
            activeItem.impl.CloseSetting();
            activeItem.impl.CloseView();
        }
        actTableView.getItems().clear(); activeItem = act;
        if (activeItem != null) {
            actTableView.getItems().add(activeItem);
            actButton.setText("Setting");
            actDelButton.setDisable(false);
        } else {
            actButton.setText("New");
            actDelButton.setDisable(true);
        }
    }//SetActive
    
    private void SettingToGUI()
    {
        // Active
        SetActive(setting.getActive());
        // passive
        tableList = FXCollections.observableArrayList(setting.getPassiveList());
        tableview.setItems(tableList);
    }//SettingToGUI
    
    /**
     * Copies the screen state back into setting, clearing and refilling the existing passive list
     * in place.
     */
    private boolean GUIToSetting()
    {
        setting.setActive(activeItem);
        List<SeisItem> list = setting.getPassiveList();
        list.clear();
        for (SeisItem s: tableList) {
            list.add(s);
        }
        return true;
    }//GUIToSetting

    /**
     * Builds a class loader over every jar in the plugins directory and collects each SeisPlugin
     * service it provides. On failure the map holds whatever was found before the error, possibly
     * nothing.
     */
    public  Map<String, SeisPlugin> getPlugins()
    {
        Map<String, SeisPlugin> plugins = new HashMap<>();
        URL[] url = getPluginURLs();
        if (url == null) return plugins;
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoader cloader = URLClassLoader.newInstance(url, parent);
            // The new loader also becomes the thread's context class loader, so later lookups
            // through that loader can see plugin classes.
            Thread.currentThread().setContextClassLoader(cloader);
            ServiceLoader<SeisPlugin> loader = ServiceLoader.load(SeisPlugin.class, cloader);
            for (SeisPlugin plugin : loader) {
                plugins.put(plugin.GetName(), plugin);
            }
        } catch (Exception e) {
            fxUtils.ErrorDialog("Plugin load error."
                    , "plugins loader create error. " + e.toString());
        }
        return plugins;
    }//getPlugins
    
    private URL[] getPluginURLs()
    {
        try {
            // Relative to the working directory.
            Path path = Paths.get("plugins/");
            ArrayList<URL> list = new ArrayList<>();
            File[] files = path.toFile().listFiles();
            // listFiles returns null when the path is missing, not a directory, or unreadable.
            if (files == null) {
                fxUtils.ErrorDialog("Plugin load error."
                        , "plugins in jar file not found.");
                return null;
            }
            for (File f : files) {
                // Only names ending in .jar are used; other files are ignored.
                if (f.getName().endsWith(".jar")) {
                    list.add(f.toURI().toURL());
                }
            }
            return list.toArray((new URL[list.size()]));
        } catch (Exception e) {
            fxUtils.ErrorDialog("Plugin load error."
                    , "plugins url list create error. " + e.toString());
            return null;
        }
    }//getPluginURLs
    
    /**
     * Puts a "setting" button in every non-empty row that opens that row's settings window.
     */
    private class ButtonCell extends TableCell<SeisItem, Boolean> {
        final Button cellButton = new Button("setting");

        ButtonCell()
        { 
            cellButton.setMinWidth(70);
            cellButton.setOnAction((ActionEvent t) -> {
                // Cells are reused across rows, so the row is looked up from getIndex at click
                // time.
                SeisItem item = getTableView().getItems()
                                .get(getIndex());
                System.out.println(item.getName()+":"+item.getPlugin());
                item.impl.ShowSetting(stage);
            });
        }
        //Display button if the row is not empty
        @Override
        protected void updateItem(Boolean value, boolean empty) {
            super.updateItem(value, empty);
            if(!empty) {
                setGraphic(cellButton);
            } else {
                setGraphic(null);
            }
        }
    }

    @FXML private void delActiveAction(ActionEvent event)
    {
        if (activeItem == null) return;
        if (fxUtils.ConfirmDialog("Delete Active",
                activeItem.getName()+" is delete.\nDo you want to continue?"))
        {
            // SetActive closes the removed item's windows; setting keeps it until the next
            // GUIToSetting.
            SetActive(null);
        }         
    }//delActiveAction

    @FXML private void activeButtonAction(ActionEvent event)
    {
        // The text set by SetActive holds the state: "New" means there is no active item.
        if (actButton.getText().equals("New")) {
            ShowPassiveDialog(true);
        } else {
            activeItem.impl.ShowSetting(stage);
        }
    }//activeButtonAction

    @FXML private void viewOpenAction(ActionEvent event)
    {
        AllSubWindowOpen();
    }//viewOpenAction

    @FXML private void viewCloseAction(ActionEvent event)
    {
        AllSubWindowClose();
    }//viewCloseAction

    @FXML private void aboutAction(ActionEvent event)
    {
        String productStr = "Product Version\n  " 
                + VERSION + "\n"
                + "Copyright(c) 2017-2018, Example Labs.";
        String pluginStr = "\n\nPlugins Version";
        // Lists every plugin found, with its version.
        for (SeisPlugin p: pluginsMap.values()) {
            pluginStr += "\n  "  + p.GetName() + " " + p.GetVersion();
        }
        fxUtils.AboutDialog("JalvaTor", productStr + pluginStr);
    }//aboutAction
    
}
