/*
 * Drives the JalvaTor host through its real FXML main window, using the plug-in jars found under
 * the plugins directory. The tests cover discovery by display name, adding a passive item with Add
 * and an active item with New, and saving and reloading the project in the temp directory. They
 * also check that the active plug-in's marker and time-length callbacks reach passive items.
 * open() builds the window as the application does, load() reads a project, and add() answers the
 * dialog with a handler queued before the button that opens it is fired.
 */
package jalvator;

import static PrileRio.FxTest.button;
import static org.junit.jupiter.api.Assertions.*;

import PrileRio.FxTest;
import PrileRio.ScUtils;
import PrileRio.SeisPlugin;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// ホスト (plugins/ の本物のプラグイン jar を使う, ビルドが置く)
class JalvaTorTest
{
    /**
     * Display names are the keys of getPlugins(); New must offer ACTIVE and not PASSIVE, while Add
     * offers both.
     */
    static final String ACTIVE  = "WIN Plot";       // norvatix, isActivePresents() true
    static final String PASSIVE = "Sample Plugin";  // sampleplugin

    @TempDir Path dir;

    // JalvaTor.start と同じ組み立て (メイン画面 + SetStage)
    private FXMLLoader open() throws Exception
    {
        // Built inside FxTest.call because JavaFX needs the Stage and scene graph to be created on
        // the FX thread.
        return FxTest.call(() -> {
            FXMLLoader loader = new FXMLLoader(JalvaTor.class.getResource("JalvaTor.fxml"));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            ((JalvaTorController)loader.getController()).SetStage(stage);
            stage.show();
            return loader;
        });
    }

    // ProjLoad が作る空のプロジェクトを読み込む
    private JalvaTorController load(FXMLLoader main) throws Exception
    {
        JalvaTorController c = main.getController();
        // A default Setting is written only when no project file exists, so a later load reads
        // what Save wrote.
        if (!dir.resolve("JalvaTor.xml").toFile().exists())
            assertTrue(ScUtils.WriteXML(dir.resolve("JalvaTor.xml").toString(), new Setting()));
        assertTrue(FxTest.call(() -> c.LoadSetting(dir.toString())));
        return c;
    }

    private static void menu(FXMLLoader main, String text) throws Exception
    {
        // The menu bar sits at the top of the BorderPane; every item whose text matches is fired,
        // whatever menu it is in.
        MenuBar bar = (MenuBar)((BorderPane)main.getRoot()).getTop();
        FxTest.run(() -> {
            for (Menu m : bar.getMenus())
                for (MenuItem i : m.getItems())
                    if (text.equals(i.getText())) i.fire();
        });
    }

    // ボタン (Add / New) で Passive.fxml を開き, 名前とプラグインを入れて OK; 選べたプラグイン名を返す
    @SuppressWarnings("unchecked")
    private static List<String> add(FXMLLoader main, String buttonText, String name, String plugin) throws Exception
    {
        List<String> offered = new ArrayList<>();
        FxTest.run(() -> {
            // Queued first so that it runs on a later FX pulse, after the button fired below has
            // opened the Add dialog.
            Platform.runLater(() -> {
                // Iterates over a copy because firing OK closes the window and changes the window
                // list.
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    // String.valueOf turns a null title into the text "null" instead of throwing.
                    if (w instanceof Stage && String.valueOf(((Stage)w).getTitle()).startsWith("Add ")) {
                        Parent root = w.getScene().getRoot();
                        ChoiceBox<String> choice = (ChoiceBox<String>)root.lookup("#typeChoice");
                        // Every offered choice is recorded before one is selected, so the tests
                        // can compare the list with the plug-in map.
                        offered.addAll(choice.getItems());
                        choice.getSelectionModel().select(plugin);
                        ((TextField)root.lookup("#nameText")).setText(name);
                        button(root, "OK").fire();
                    }
                }
            });
            button(main.getRoot(), buttonText).fire();
        });
        return offered;
    }

    @Test
    void discoveryListsPluginsByName() throws Exception
    {
        FXMLLoader main = open();
        JalvaTorController c = main.getController();
        // Resolved against the working directory; the name count must equal the jar count, one
        // plug-in per jar.
        File[] jars = new File("plugins").listFiles((d, n) -> n.endsWith(".jar"));
        List<String> names = new ArrayList<>(FxTest.call(() -> c.getPlugins().keySet()));
        assertTrue(names.containsAll(List.of(ACTIVE, PASSIVE)), names.toString());
        assertEquals(jars.length, names.size(), names.toString());
        FxTest.run(() -> main.<Parent>getRoot().getScene().getWindow().hide());
    }

    @Test
    void projectSavedAndReloaded() throws Exception
    {
        FXMLLoader main = open();
        JalvaTorController c = load(main);
        // Add must offer exactly the discovered plug-ins.
        List<String> all = add(main, "Add", "pas", PASSIVE);
        assertEquals(c.getPlugins().keySet(), new HashSet<>(all));
        List<String> act = add(main, "New", "act", ACTIVE);
        assertTrue(act.contains(ACTIVE) && !act.contains(PASSIVE), act.toString());
        menu(main, "Save");
        menu(main, "Close");
        // Save writes one file per item, named from the item name and its plug-in.
        assertTrue(Files.exists(dir.resolve("pas_SamplePlugin.xml")));
        assertTrue(Files.exists(dir.resolve("act_NorvaTix.xml")));

        FXMLLoader again = open();
        JalvaTorController c2 = load(again);
        // After the reload, the New item is the active one and the Add item is the only table row.
        assertEquals("act", c2.setting.getActive().getName());
        assertEquals(ACTIVE, c2.setting.getActive().getPlugin());
        assertEquals(1, c2.tableList.size());
        assertEquals("pas", c2.tableList.get(0).getName());
        assertEquals(PASSIVE, c2.tableList.get(0).getPlugin());
        button(again.getRoot(), "Setting");    // 新規 (New) ではなく設定ボタン
        menu(again, "Close");

        // 各プラグインの設定ファイルも読み戻す: 無ければ読み込み失敗
        Files.delete(dir.resolve("pas_SamplePlugin.xml"));
        FXMLLoader third = open();
        FxTest.messages.clear();
        assertFalse(FxTest.call(() -> ((JalvaTorController)third.getController()).LoadSetting(dir.toString())));
        assertTrue(FxTest.messages.toString().contains("Failed to load pas"), FxTest.messages.toString());
        FxTest.run(() -> third.<Parent>getRoot().getScene().getWindow().hide());
    }

    /**
     * Returns the first field declared directly in the object's class whose type matches exactly,
     * read reflectively; superclasses are not searched and null means no match.
     */
    private static Object field(Object o, Class<?> type) throws Exception
    {
        for (Field f : o.getClass().getDeclaredFields()) {
            if (f.getType() == type) {
                f.setAccessible(true); return f.get(o);
            }
        }
        return null;
    }

    @Test
    void markerOfActiveReachesPassive() throws Exception
    {
        FXMLLoader main = open();
        JalvaTorController c = load(main);
        add(main, "Add", "pas", PASSIVE);
        add(main, "New", "act", ACTIVE);
        menu(main, "Save");
        menu(main, "Close");
        // 能動項目の設定ファイルが「アクティブ」を持たなくても (受動のまま保存), 読み込み後はホストがアクティブにする
        SeisPlugin plain = new SeisItem("act", ACTIVE, c.getPlugins().get(ACTIVE)).impl;
        assertTrue(FxTest.call(() -> plain.SaveSetting(new Stage(), dir.toString(), "act")));

        FXMLLoader again = open();
        JalvaTorController c2 = load(again);
        // 受動項目への呼び出しを記録 (本物のプラグインへ委譲)
        List<String> calls = new ArrayList<>();
        SeisPlugin real = c2.tableList.get(0).impl;
        // The proxy passes every call to the real plug-in and records only methods whose names
        // start with Set, together with their arguments.
        c2.tableList.get(0).impl = (SeisPlugin)Proxy.newProxyInstance(SeisPlugin.class.getClassLoader(),
                new Class<?>[]{SeisPlugin.class}, (p, m, args) -> {
                    if (m.getName().startsWith("Set")) calls.add(m.getName() + " " + List.of(args));
                    return m.invoke(real, args);
                });
        menu(again, "View Open");
        // Checked on the unwrapped plug-in, so View Open must have reached it through the proxy.
        assertTrue(FxTest.call(() -> real.isView()), "passive view not open");
        SeisPlugin act = c2.setting.getActive().impl;
        // Finding the callbacks in the active plug-in's fields shows that the host installed them
        // during load or View Open.
        SeisPlugin.MarkerCallbacks marker = (SeisPlugin.MarkerCallbacks)field(act, SeisPlugin.MarkerCallbacks.class);
        SeisPlugin.TimeLengthCallbacks length = (SeisPlugin.TimeLengthCallbacks)field(act, SeisPlugin.TimeLengthCallbacks.class);
        assertNotNull(marker, "active plug-in got no marker callback");
        assertNotNull(length, "active plug-in got no time-length callback");
        // Recorded calls print this time with LocalDateTime.toString, as 2024-05-06T07:08:09.
        LocalDateTime t = LocalDateTime.of(2024, 5, 6, 7, 8, 9);
        calls.clear();    // 能動側の画面が開く時に送った時間幅は除く
        FxTest.run(() -> { marker.Changed(t); length.Changed(t, 60000L); });
        // Order matters: the marker becomes SetViewTime, then the length becomes SetTimeLength
        // with the same time and 60000 ms.
        assertEquals(List.of("SetViewTime [" + t + "]", "SetTimeLength [" + t + ", 60000]"), calls);
        menu(again, "View Close");
        assertFalse(FxTest.call(() -> real.isView()));
        menu(again, "Close");
    }
}
