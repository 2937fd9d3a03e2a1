/*
 * Tests the time-ordered image plot plugin. plugin() writes three solid-colour 100x50 PNGs named
 * by hour, fills the setting and saves it. The tests then show the view and read canvas pixels at
 * chosen times through colorAt, or check the callbacks the plugin makes to the host in active mode
 * and how it follows the host in passive sync mode. Online tests add files after the view is open
 * and wait with waitFor until the plot picks them up. close() shuts the view after each test.
 */
package quarorio;

import PrileRio.FxTest;
import PrileRio.TestImage;
import PrileRio.ScGraph.ScTime;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;


import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.image.PixelReader;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class QuaroRioTest {

    static final LocalDateTime T0 = LocalDateTime.of(2011, 1, 1, 0, 0);
    /**
     * Colour for image index h. Hours 0 to 2 are red, green and blue, and RGB[3], yellow, is used
     * only for images added in online tests.
     */
    static final int[] RGB = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};

    @TempDir
    Path dir;
    QuaroRio plugin;
    Stage owner;

    // 時刻名の PNG (100x50, 単色) : 2011-01-01 0h 台から 1 時間おき
    void png(int hour) throws Exception {
        // The hour goes in as one digit, so only hours 0 to 9 give a name that fits the
        // %y%M%D%h%m%s pattern. For example, hour 2 gives 110101020000.png.
        TestImage.write(dir.resolve(String.format("1101010%d0000.png", hour)), 100, 50, RGB[hour]);
    }

    // 3 枚の画像と, 11/01/01 03:00:00 まで 3 時間の設定で保存したプラグイン
    QuaroRio plugin(boolean active) throws Exception {
        // Images at 00:00, 01:00 and 02:00. With the last time at 03:00 and a 3-hour length, the
        // window spans exactly 00:00 to 03:00.
        for (int h = 0; h < 3; h++) png(h);
        owner = FxTest.call(() -> new Stage());
        plugin = new QuaroRio();
        if (active) plugin.SetActive();
        Setting s = plugin.setting;
        s.setRootPath(dir.toString());
        s.setFilePattern("%y%M%D%h%m%s.png");
        s.setLastTimeStr("11/01/01 03:00:00");
        s.setTimeLength(3);
        s.setTimeUnit(ScTime.Unit.Hour);
        // Saved under dir/setting with name "t". settingsRoundTrip saves to the same path again
        // and reloads it from there.
        assertTrue(FxTest.call(() -> plugin.SaveSetting(owner, dir.resolve("setting").toString(), "t")));
        return plugin;
    }

    static void waitFor(BooleanSupplier cond) throws Exception {
        // Evaluates cond on the FX thread up to 100 times, 100 ms apart. The final assertTrue
        // turns a timeout into a test failure.
        for (int i = 0; i < 100 && !FxTest.call(() -> cond.getAsBoolean()); i++) FxTest.waitFx(100);
        assertTrue(FxTest.call(() -> cond.getAsBoolean()));
    }

    Node node(String id) {
        return plugin.view_stage.getScene().lookup("#" + id);
    }

    // 時刻 t の位置 (画像の高さの中央) の色
    Color colorAt(LocalDateTime t) throws Exception {
        QuaroRioPlot plot = plugin.view_controller.plot;
        return FxTest.call(() -> {
            // x comes from the plot's own time axis mapping for t. y is the middle of the plot
            // rectangle. Both are truncated to whole pixels.
            PixelReader pr = plot.canvas.snapshot(null, null).getPixelReader();
            Rectangle r = plot.rect;
            return pr.getColor((int) plot.xaxis.getXPoint(r, t), (int) (r.getY() + r.getHeight() / 2));
        });
    }

    @AfterEach
    void close() throws Exception {
        // plugin stays null when a test fails before plugin() runs, so there is no view to close.
        if (plugin != null) FxTest.run(() -> plugin.CloseView());
    }

    @Test
    void settingsRoundTrip() throws Exception {
        QuaroRio p = plugin(false);
        // These fields are changed after plugin() has already saved once. Saving again to the same
        // path overwrites that file, so the reload must see the new values.
        p.setting.setClipImage(true);
        p.setting.setClip(new Rectangle(10, 5, 60, 30));
        p.setting.setMarkerColor(Color.BLUE);
        p.setting.setImgTimeLength(30);
        p.setting.setImgTimeUnit(ScTime.Unit.Minute);
        p.setting.setYUnitLabel("Hz");
        String path = dir.resolve("setting").toString();
        assertTrue(FxTest.call(() -> p.SaveSetting(owner, path, "t")));

        QuaroRio q = new QuaroRio();
        assertTrue(FxTest.call(() -> q.LoadSetting(owner, path, "t")));
        Setting s = q.setting;
        assertEquals(dir.toString(), s.getRootPath());
        assertEquals("%y%M%D%h%m%s.png", s.getFilePattern());
        assertEquals(T0.plusHours(3), s.getLastTime());
        // 3 hours is 3 × 3,600,000 = 10,800,000 ms, and 30 minutes is 1,800,000 ms.
        assertEquals(3 * 3600000L, s.getTimeLengthMilli());
        assertTrue(s.getClipImage());
        assertEquals(60.0, s.getClip().getWidth());
        assertEquals(Color.BLUE, s.getMarkerColor());
        assertEquals(30 * 60000L, s.getImgTimeLengthMilli());
        assertEquals("Hz", s.getYUnitLabel());

        FxTest.messages.clear();
        // No setting named "none" was saved, so loading must return false and report exactly one
        // failure message.
        assertFalse(FxTest.call(() -> q.LoadSetting(owner, path, "none")));
        assertEquals(List.of("none : 設定読み込みに失敗しました。"), FxTest.messages);
    }

    @Test
    void viewPlacesImagesAtTheirTimes() throws Exception {
        plugin(false);
        assertEquals(0, FxTest.call(() -> plugin.ShowView(owner)));
        waitFor(() -> ((Label) node("stsLabel")).getText().equals("Read: complete."));
        // The extra wait after the status text gives the canvas time to finish drawing before the
        // snapshot.
        FxTest.waitFx(300);
        for (int h = 0; h < 3; h++) {
            // Splits the packed 0xRRGGBB value into its three bytes. Each image is sampled at half
            // past its hour, well inside its one-hour span.
            assertEquals(Color.rgb(RGB[h] >> 16, (RGB[h] >> 8) & 0xFF, RGB[h] & 0xFF),
                    colorAt(T0.plusHours(h).plusMinutes(30)), "image " + h);
        }
    }

    @Test
    void activeViewSendsFirstWindowAndMarker() throws Exception {
        plugin(true);
        plugin.setting.setMarkerVal(30);
        plugin.setting.setMarkerUnit(ScTime.Unit.Minute);
        List<Object> lengths = new ArrayList<>();
        List<LocalDateTime> marks = new ArrayList<>();
        plugin.SetTimeLengthCallbacks((t, milli) -> lengths.add(List.of(t, milli)));
        plugin.SetMarkerCallbacks((t) -> marks.add(t));
        assertEquals(0, FxTest.call(() -> plugin.ShowView(owner)));
        // Exactly one time-length callback is expected while the view opens, carrying the saved
        // window: last time 03:00 and 10,800,000 ms.
        assertEquals(List.of(List.of(T0.plusHours(3), 3 * 3600000L)), lengths);
        waitFor(() -> !marks.isEmpty());
        // The expected marker, 02:30, is 30 minutes (the marker value) before the 03:00 last time.
        // Only the latest callback is checked because it may fire more than once.
        assertEquals(T0.plusHours(2).plusMinutes(30), marks.get(marks.size() - 1));
    }

    @Test
    void passiveSyncActiveFollowsTimeLength() throws Exception {
        plugin(false);
        plugin.setting.setViewTimeSync(true);
        assertEquals(0, FxTest.call(() -> plugin.ShowView(owner)));
        // With view time sync on, a passive plugin takes the host's window, last time 02:00 and 1
        // hour. The scroll bar value expected is 7,200,000, two hours in ms.
        FxTest.run(() -> plugin.SetTimeLength(T0.plusHours(2), 3600000L));
        QuaroRioPlot plot = plugin.view_controller.plot;
        assertEquals(T0.plusHours(2), plot.xaxis.lastTime);
        assertEquals(3600000L, plot.xaxis.rangeMilli);
        assertEquals(2 * 3600000.0, ((ScrollBar) node("timeScroll")).getValue());
        FxTest.run(() -> plugin.SetViewTime(T0.plusHours(1)));
        assertEquals(T0.plusHours(1), plot.passiveMarkTime);
    }

    // Online モードで表示し, 最初の読み込みを待つ
    private QuaroRioPlot showOnline(boolean active) throws Exception {
        plugin(active);
        // Online mode is set before ShowView so the view starts in that mode.
        plugin.setting.setOnlineMode(true);
        assertEquals(0, FxTest.call(() -> plugin.ShowView(owner)));
        waitFor(() -> ((Label) node("stsLabel")).getText().equals("Read: complete."));
        return plugin.view_controller.plot;
    }

    @Test
    void onlineAddsNewImage() throws Exception {
        QuaroRioPlot plot = showOnline(false);
        // The 03:00 yellow image is written after the first read. The test waits until the axis
        // end moves past 03:00, showing the new file was taken in.
        png(3);
        waitFor(() -> plot.xaxis.lastTime.isAfter(T0.plusHours(3)));
        FxTest.waitFx(300);
        assertEquals(Color.YELLOW, colorAt(T0.plusHours(3).plusMinutes(30)));
    }

    @Test
    void onlineActiveZoomReadsNewRange() throws Exception {
        QuaroRioPlot plot = showOnline(true);
        // The zoom is done on the plot directly. The colour expected at 02:30 is blue, RGB[2],
        // from the hour-2 image.
        assertTrue(FxTest.call(() -> plot.SetTimeLength(T0.plusHours(2), 3600000L)));
        FxTest.waitFx(300);
        assertEquals(Color.BLUE, colorAt(T0.plusHours(2).plusMinutes(30)));
    }

    @Test
    void onlineReadWhileDrawing() throws Exception {
        QuaroRioPlot plot = showOnline(false);
        // 60 枚を一度に追加し, その読み込み中に描画を繰り返す
        for (int m = 0; m < 60; m++) TestImage.write(dir.resolve(String.format("11010103%02d00.png", m)), 100, 50, RGB[3]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream sysout = System.out;
        // System.out is captured so the log can be scanned for "read:" and "error". The finally
        // block restores it even if drawing throws.
        System.setOut(new PrintStream(out, true));
        try {
            FxTest.run(() -> {
                // Redraws without pause for 3 s on the FX thread, so drawing overlaps the online
                // read.
                for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) plot.drawGraph();
            });
        } finally {
            System.setOut(sysout);
        }
        assertTrue(out.toString().contains("read:"));
        assertFalse(out.toString().contains("error"), out.toString());
    }
}
