/*
 * Tests the NorvaTix plot plug-in by writing synthetic WIN data and saving a Setting. The Setting
 * is loaded into a fresh plug-in as the host would, and the tests then open the view or a dialog
 * and inspect the plot model, canvas pixels and callbacks. Data comes from per-minute files under
 * a root, from a WIN text file, or from a file moved into the root after the view is open, with a
 * lowpass filter. Dialogs are driven by control id and button text. Each test stores its plug-in
 * in plugin, so close() can shut the setting dialog, the view and every remaining stage.
 */
package norvatix;

import static PrileRio.FxTest.button;
import static PrileRio.FxTest.window;
import static org.junit.jupiter.api.Assertions.*;

import PrileRio.FilterUtil;
import PrileRio.FxTest;
import PrileRio.WinTestFile;
import PrileRio.ScGraph.ScChannel;
import PrileRio.ScGraph.ScTime;
import PrileRio.ScGraph.ScTimePoints;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.PixelReader;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NorvaTixTest {

    /**
     * Start of the first data minute; patternSetting ends the window at 12:32, so the window is T0
     * to T0 plus two minutes.
     */
    static final LocalDateTime T0 = LocalDateTime.of(2024, 6, 15, 12, 30);

    @TempDir
    Path dir;

    NorvaTix plugin;

    @AfterEach
    void close() throws Exception {
        // Runs on the FX thread and iterates over a copy, because closing a stage changes the
        // window list.
        FxTest.run(() -> {
            if (plugin != null) {
                plugin.CloseSetting();
                plugin.CloseView();
            }
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w instanceof Stage) ((Stage)w).close();
            }
        });
    }

    // 1分 100Hz の WIN ファイル (ch 1: 1Hz, ch 2: 2Hz の正弦波, 差分 s16)
    // 2チャンネル 100Hz 1分 (ch k は k Hz の正弦波)
    static void writeWin(Path f, LocalDateTime t0) throws Exception {
        // Amplitudes are 1000 for channel 1 and 2000 for channel 2; i counts samples, so i/100.0
        // is seconds.
        WinTestFile.write(f, t0, 60, 100, new int[] {1, 2},
                i -> 1000 * Math.sin(2 * Math.PI * i / 100.0),
                i -> 2000 * Math.sin(2 * Math.PI * 2 * i / 100.0));
    }

    static ScChannel channel(int ch, Color col) {
        // Gives the names "ST01 U" and "ST02 U"; the color is what the pixel counts look for.
        return new ScChannel(ch, "ST0" + ch + " U", 1.0, 1.0, 0.0, "m/s", col, ScChannel.OfstMode.None, 0.0);
    }

    static Setting patternSetting(Path root) {
        Setting s = new Setting();
        s.setRootPath(root.toString());
        // A last time of 12:32:00 and a length of two minutes give a window from 12:30 to 12:32,
        // matching the two test files.
        s.setLastTimeStr("24/06/15 12:32:00");
        s.setTimeLength(2);
        s.setTimeUnit(ScTime.Unit.Minute);
        s.AddChannel(channel(1, Color.RED));
        s.AddChannel(channel(2, Color.BLUE));
        return s;
    }

    // 設定を保存し、ホストと同じく新しいプラグインで読み込む
    NorvaTix load(Setting s) throws Exception {
        // One instance saves and a new one loads, so the test sees only persisted values; the
        // loaded one is kept in plugin for cleanup.
        return FxTest.call(() -> {
            NorvaTix w = new NorvaTix();
            w.setting = s;
            assertTrue(w.SaveSetting(new Stage(), dir.toString(), "t"));
            plugin = new NorvaTix();
            assertTrue(plugin.LoadSetting(new Stage(), dir.toString(), "t"));
            return plugin;
        });
    }

    void showView() throws Exception {
        assertEquals(0, (int)FxTest.call(() -> plugin.ShowView(new Stage())));
        // Gives the view time to read and draw before the plot is inspected.
        FxTest.waitFx(1500);
    }

    // キャンバス上でその色に近い画素の数
    int pixels(Color c) throws Exception {
        return FxTest.call(() -> {
            Canvas cv = canvas();
            PixelReader pr = cv.snapshot(null, null).getPixelReader();
            int cnt = 0;
            for (int x = 0; x < (int)cv.getWidth(); x++) {
                for (int y = 0; y < (int)cv.getHeight(); y++) {
                    Color p = pr.getColor(x, y);
                    // Counts pixels whose summed RGB difference is under 0.3; pure red against
                    // (0.9, 0.1, 0.1) sums to exactly 0.3 and is not counted.
                    if (Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen()) + Math.abs(p.getBlue() - c.getBlue()) < 0.3) cnt++;
                }
            }
            return cnt;
        });
    }

    @Test
    void patternSourcePlotsBothChannelsOverTheWindow() throws Exception {
        Files.createDirectories(dir.resolve("root"));
        // Named from the minute each file holds, 12:30 and 12:31.
        writeWin(dir.resolve("root/24061512.30"), T0);
        writeWin(dir.resolve("root/24061512.31"), T0.plusMinutes(1));
        load(patternSetting(dir.resolve("root")));
        showView();
        var plot = plugin.view_controller.plot;
        assertEquals(T0, plot.xaxis.stTime);
        assertEquals(T0.plusMinutes(2), plot.xaxis.lastTime);
        for (ScTimePoints stp : plot.stplist) {
            // Two minutes of data give 120 one-second entries per channel.
            assertEquals(120, stp.secMap.size());
        }
        assertTrue(pixels(Color.RED) > 500);
        assertTrue(pixels(Color.BLUE) > 500);
    }

    @Test
    void winTextFilePlotsBothChannels() throws Exception {
        StringBuilder sb = new StringBuilder("# test\n");
        for (int sec = 0; sec < 3; sec++) {
            // Each second has a date-time line with channel count 2; each channel line has its id,
            // 10, and then ten values; "0" + sec only works for sec below 10.
            sb.append("24 06 15 12 30 0" + sec + " 2\n");
            for (int k = 1; k <= 2; k++) {
                sb.append("000" + k + " 10");
                for (int i = 0; i < 10; i++) sb.append(" " + (int)(1000 * k * Math.sin(2 * Math.PI * i / 10.0)));
                sb.append("\n");
            }
        }
        Files.writeString(dir.resolve("w.txt"), sb.toString());
        Setting s = patternSetting(dir);
        s.setFileSelMode(Setting.SelectMode.WINText);
        s.setTxtFilePath(dir.resolve("w.txt").toString());
        // A three-second window ending at 12:30:03 starts at T0 and covers all three seconds
        // written.
        s.setLastTimeStr("24/06/15 12:30:03");
        s.setTimeUnit(ScTime.Unit.Second);
        s.setTimeLength(3);
        load(s);
        showView();
        var plot = plugin.view_controller.plot;
        assertEquals(T0, plot.xaxis.stTime);
        for (ScTimePoints stp : plot.stplist) {
            assertEquals(3, stp.secMap.size());
        }
        assertTrue(pixels(Color.RED) > 100);
        assertTrue(pixels(Color.BLUE) > 100);
    }

    // 設定ダイアログを開く (showAndWait なので FX スレッドに積むだけ)
    void showSetting() throws Exception {
        javafx.application.Platform.runLater(() -> plugin.ShowSetting(new Stage()));
        FxTest.waitFx(1000);
    }

    @Test
    void channelTableFillsTheChannelList() throws Exception {
        Path tbl = dir.resolve("ch.tbl");
        Files.writeString(tbl, "# ch table\n0001 1 0 ST01 U 6 16 1.0 m/s 1.0 0.7 0 1.0e-6 35.0 139.0 0\n"
                + "0002 1 0 ST02 N 6 16 2.0 m/s 1.0 0.7 20 1.0e-6 35.0 139.0 0\n");
        Setting s = patternSetting(dir);
        // The channel map is emptied, so the list is filled only from the table file.
        s.getChMap().clear();
        s.setChTablePath(tbl.toString());
        load(s);
        showSetting();
        // Queued because the Multi Add handler opens the Channel Table dialog, which this test
        // answers on a later FX pulse.
        javafx.application.Platform.runLater(() -> button(window("t : Win Plot Setting").getScene().getRoot(), "Multi Add").fire());
        FxTest.waitFx(1000);
        FxTest.run(() -> {
            Parent root = window("Channel Table").getScene().getRoot();
            TableView<?> tv = (TableView<?>)root.lookup("#chTableView");
            assertEquals(2, tv.getItems().size());
            // Selecting both rows and pressing OK adds channels 1 and 2.
            tv.getSelectionModel().selectAll();
            button(root, "OK").fire();
        });
        FxTest.waitFx(500);
        FxTest.run(() -> button(window("t : Win Plot Setting").getScene().getRoot(), "OK").fire());
        FxTest.waitFx(500);
        assertTrue(plugin.set_controller.Result);
        // The name comes from the table's second row.
        assertEquals("ST02 N", plugin.setting.getChMap().get(2).getChName());
        assertEquals(1, plugin.setting.getChMap().get(1).getPhyChg());
    }

    @Test
    void colorCellOfAnEmptiedRowIsCleared() throws Exception {
        load(patternSetting(dir));
        showSetting();
        FxTest.run(() -> {
            TableView<?> tv = (TableView<?>)window("t : Win Plot Setting").getScene().getRoot().lookup("#chTableView");
            // Removing the second row leaves the cells at index 1 without an item.
            tv.getItems().remove(1);
        });
        FxTest.waitFx(500);
        FxTest.run(() -> {
            TableView<?> tv = (TableView<?>)window("t : Win Plot Setting").getScene().getRoot().lookup("#chTableView");
            for (Node n : tv.lookupAll(".table-cell")) {
                TableCell<?, ?> c = (TableCell<?, ?>)n;
                // Any cell past the item count must be empty with null text; for example, index 1
                // after the removal.
                if (c.getIndex() >= tv.getItems().size()) {
                    assertTrue(c.isEmpty());
                    assertNull(c.getText());
                }
            }
        });
    }

    @Test
    void onlinePicksUpNewFileWithFilterOn() throws Exception {
        Files.createDirectories(dir.resolve("root"));
        Setting s = patternSetting(dir.resolve("root"));
        s.setOnlineMode(true);
        s.setFilterUse(true);
        s.getChMap().get(1).setFilterPrm(lowpass());
        load(s);
        showView();
        // Written outside the root and moved in, so the complete file appears under the root in
        // one step.
        writeWin(dir.resolve("tmp"), T0);
        Files.move(dir.resolve("tmp"), dir.resolve("root/24061512.30"));
        var plot = plugin.view_controller.plot;
        // Polls up to 50 times at 200 ms, about 10 seconds, until the filtered channel has all 60
        // seconds.
        for (int i = 0; i < 50 && plot.stplist.get(1).secMap.size() < 60; i++) FxTest.waitFx(200);
        assertEquals(60, plot.stplist.get(0).secMap.size());
        assertEquals(60, plot.stplist.get(1).secMap.size());
        FxTest.waitFx(300);
        // A range with max above min shows the Y scale was taken from the new data.
        assertTrue(plot.stplist.get(0).maxValue > plot.stplist.get(0).minValue, "Y range of the new data");
    }

    static FilterUtil.Param lowpass() {
        FilterUtil.Param p = new FilterUtil.Param();
        p.type = FilterUtil.Type.Lowpass;
        // Matches the 100 Hz rate of the test files.
        p.hz = 100;
        p.fp = 5;
        p.fs = 10;
        p.ap = 0.5;
        p.as = 5;
        return p;
    }

    void mouse(Canvas cv, javafx.event.EventType<MouseEvent> type, MouseButton b, double x) {
        // x is used as both the local and the screen x, with y fixed at 100; the button-down flag
        // matches the given button.
        Event.fireEvent(cv, new MouseEvent(type, x, 100, x, 100, b, 1, false, false, false, false,
                b == MouseButton.PRIMARY, false, b == MouseButton.SECONDARY, false, false, false, null));
    }

    @Test
    void activeMarkerAndDragZoomReachTheHost() throws Exception {
        Files.createDirectories(dir.resolve("root"));
        writeWin(dir.resolve("root/24061512.30"), T0);
        writeWin(dir.resolve("root/24061512.31"), T0.plusMinutes(1));
        Setting s = patternSetting(dir.resolve("root"));
        s.setActiveMode(true);
        load(s);
        List<LocalDateTime> marks = new ArrayList<>();
        List<String> lengths = new ArrayList<>();
        plugin.SetMarkerCallbacks(dt -> marks.add(dt));
        plugin.SetTimeLengthCallbacks((last, milli) -> lengths.add(last + " " + milli));
        showView();
        // Discards the callbacks sent while the view was opening.
        marks.clear();
        lengths.clear();
        FxTest.run(() -> {
            var plot = plugin.view_controller.plot;
            Canvas cv = canvas();
            // The plot area width excludes the left and right margins of the canvas.
            double l = plot.left, w = cv.getWidth() - plot.left - plot.right;
            // A primary release at the middle sets the marker; the press, drag and release from
            // one quarter to three quarters zoom; the secondary release restores the full range.
            mouse(cv, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, l + w / 2);
            mouse(cv, MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, l + w / 4);
            mouse(cv, MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, l + w * 3 / 4);
            mouse(cv, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, l + w * 3 / 4);
            mouse(cv, MouseEvent.MOUSE_RELEASED, MouseButton.SECONDARY, l + w / 2);
        });
        // The middle of 12:30 to 12:32 is 12:31:00, and the marker must be within one second of
        // it.
        assertTrue(Math.abs(java.time.Duration.between(T0.plusSeconds(60), marks.get(0)).toMillis()) < 1000, marks.toString());
        assertEquals(2, lengths.size(), lengths.toString());
        // The drag ends at three quarters, 12:31:30, which is reported as the new last time.
        assertTrue(lengths.get(0).startsWith("2024-06-15T12:31:3"), lengths.toString());
        // The secondary release reports the full window again: 12:32 with 120000 ms.
        assertEquals(T0.plusMinutes(2) + " 120000", lengths.get(1));
    }

    /**
     * Returns the first Canvas found in the view's scene, or null when there is none.
     */
    Canvas canvas() {
        for (Node n : plugin.view_stage.getScene().getRoot().lookupAll("*")) {
            if (n instanceof Canvas) return (Canvas)n;
        }
        return null;
    }

    @Test
    void passiveSyncViewFollowsSetTimeLength() throws Exception {
        Files.createDirectories(dir.resolve("root"));
        writeWin(dir.resolve("root/24061512.30"), T0);
        Setting s = patternSetting(dir.resolve("root"));
        s.setViewTimeSync(true);
        load(s);
        showView();
        // A last time of 12:30:50 with 20000 ms gives a start of 12:30:30.
        FxTest.run(() -> plugin.SetTimeLength(T0.plusSeconds(50), 20000L));
        assertEquals(T0.plusSeconds(30), plugin.view_controller.plot.xaxis.stTime);
        assertEquals(20000L, plugin.view_controller.plot.xaxis.rangeMilli);
    }

    @Test
    void onlineSettingRoundTripsAndReopens() throws Exception {
        Files.createDirectories(dir.resolve("root"));
        Setting s = patternSetting(dir.resolve("root"));
        s.setOnlineMode(true);
        s.setFilterUse(true);
        s.setFilePattern("%y%M%D/%h%m.win");
        s.getChMap().get(2).setFilterPrm(lowpass());
        load(s);
        Setting r = plugin.setting;
        assertTrue(r.getOnlineMode());
        assertTrue(r.getFilterUse());
        assertEquals("%y%M%D/%h%m.win", r.getFilePattern());
        assertEquals(Color.BLUE, r.getChMap().get(2).getChColor());
        assertEquals(FilterUtil.Type.Lowpass, r.getChMap().get(2).getFilterPrm().type);
        assertEquals(5.0, r.getChMap().get(2).getFilterPrm().as);
        synchronized (FxTest.messages) { FxTest.messages.clear(); }
        showSetting();
        FxTest.run(() -> {
            Parent root = window("t : Win Plot Setting").getScene().getRoot();
            // The time-mode choice shows Online for a setting in online mode.
            assertEquals("Online", ((ChoiceBox<?>)root.lookup("#timeModeChoice")).getValue());
            button(root, "OK").fire();
        });
        FxTest.waitFx(300);
        assertEquals(List.of(), FxTest.messages);
        assertTrue(plugin.set_controller.Result);
        assertTrue(plugin.setting.getOnlineMode());
    }

    // チャンネル設定ダイアログで filter を選び OK を押す
    void chDialogOk(ScChannel ch, FilterUtil.Type type, String... hzFpFsApAs) throws Exception {
        synchronized (FxTest.messages) { FxTest.messages.clear(); }
        FxTest.run(() -> {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(ChSettingController.class.getResource("ChSetting.fxml"));
            // Wrapped because the lambda cannot throw the checked IOException.
            try { loader.load(); } catch (java.io.IOException e) { throw new RuntimeException(e); }
            Stage st = new Stage();
            st.setScene(new javafx.scene.Scene(loader.getRoot()));
            st.show();
            ((ChSettingController)loader.getController()).SetSetting(ch, null);
            Parent root = loader.getRoot();
            ((ChoiceBox<FilterUtil.Type>)root.lookup("#filterChoice")).setValue(type);
            String[] ids = {"#hzText", "#fpText", "#fsText", "#apText", "#asText"};
            // Fills hz, fp, fs, ap and as in that order, for as many values as are given.
            for (int i = 0; i < hzFpFsApAs.length; i++) ((TextField)root.lookup(ids[i])).setText(hzFpFsApAs[i]);
            button(root, "OK").fire();
        });
    }

    @Test
    void filterNoneTurnsTheChannelFilterOff() throws Exception {
        ScChannel ch = channel(1, Color.RED);
        ch.setFilterPrm(lowpass());
        chDialogOk(ch, FilterUtil.Type.None);
        assertEquals(FilterUtil.Type.None, ch.getFilterPrm().type);
    }

    @Test
    void apAndAsAreNotBoundedByHalfTheRate() throws Exception {
        ScChannel ch = channel(1, Color.RED);
        // At hz 1, the ap of 0.6 and the as of 6 are above half the rate, yet no message may
        // appear and both values must be kept.
        chDialogOk(ch, FilterUtil.Type.Lowpass, "1", "0.1", "0.3", "0.6", "6");
        assertEquals(List.of(), FxTest.messages);
        assertEquals(0.6, ch.getFilterPrm().ap);
        assertEquals(6.0, ch.getFilterPrm().as);
    }
}
