/*
 * Drives the BelvoVo plugin on the FX thread using small text files with events at 15, 30 and 45 s
 * inside a one-minute window that ends at LAST. The tests round-trip the settings and render the
 * bar chart, looking for bar pixels at the expected time columns. They also click the plot and
 * check the marker time passed to the callback, and press Check in the settings dialog, reading
 * the alert text that FxTest closes and records.
 */
package belvovo;

import PrileRio.FxTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.image.PixelReader;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static PrileRio.FxTest.button;
import static org.junit.jupiter.api.Assertions.*;

public class BelvoVoTest {

    @TempDir
    Path dir;

    static final LocalDateTime LAST = LocalDateTime.of(2024, 1, 15, 12, 1, 0);

    @BeforeAll
    static void init() {
        FxTest.start();
    }

    // 1分窓 (12:00:00-12:01:00) に 15, 30, 45 秒の 3 点
    private BelvoVo plugin(String data, boolean fin, String pattern, int col) throws Exception {
        Path f = dir.resolve("ty.txt");
        Files.writeString(f, data);
        BelvoVo b = new BelvoVo();
        b.setting.setTxtFilePath(f.toString());
        b.setting.setFinalPattern(fin);
        b.setting.setTimePattern(pattern);
        b.setting.setValColumn(col);
        b.setting.setChartType(TYChart.ChartType.Bar);
        b.setting.setLastTime(LAST);
        // Length 1 is stored as 60000 ms, so the window is the minute before LAST.
        b.setting.setTimeLength(1);
        return b;
    }

    private void assertBars(BelvoVo b) throws Exception {
        FxTest.run(() -> {
            // waitFx below lets layout and drawing finish at this size before the snapshot.
            assertEquals(0, b.ShowView(new Stage()));
            b.view_stage.setWidth(900);
            b.view_stage.setHeight(560);
        });
        FxTest.waitFx(300);
        boolean[] hit = FxTest.call(() -> {
            Canvas cv = (Canvas)((Parent)b.view_stage.getScene().lookup("#canvasPane")).getChildrenUnmodifiable().get(0);
            PixelReader pr = cv.snapshot(null, null).getPixelReader();
            // The plot area is taken as the canvas width minus a 110-pixel left margin and a
            // 25-pixel right margin. For example, a canvas 870 wide gives w = 735, putting the 30
            // s column at round(110 + 367.5) = 478.
            double w = cv.getWidth() - 110 - 25;
            boolean[] r = new boolean[4];
            // 15, 30 and 45 s are 0.25, 0.5 and 0.75 of the minute; 0.1 (6 s) has no event and
            // must stay empty.
            double[] fr = {0.25, 0.5, 0.75, 0.1};
            for (int i = 0; i < 4; i++) {
                int x = (int)Math.round(110 + w * fr[i]);
                // Three adjacent columns are scanned to allow for rounding of bar positions, and
                // the top 40 and bottom 50 pixels are skipped; a clearly bluish pixel counts as a
                // bar.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int y = 40; y < cv.getHeight() - 50; y++) {
                        Color c = pr.getColor(x + dx, y);
                        if (c.getBlue() - c.getRed() > 0.3) r[i] = true;
                    }
                }
            }
            // CloseView runs in the same FX task, after the snapshot has been taken.
            b.CloseView();
            return r;
        });
        assertTrue(hit[0] && hit[1] && hit[2], "bars at 15, 30, 45 s");
        assertFalse(hit[3], "no bar at 6 s");
    }

    @Test
    void settingRoundTrip() throws Exception {
        BelvoVo b = plugin("", false, "%Y/%M/%D", 2);
        b.setting.setValUnit("gal");
        assertTrue(FxTest.call(() -> b.SaveSetting(new Stage(), dir.toString(), "ty")));
        BelvoVo r = new BelvoVo();
        assertTrue(FxTest.call(() -> r.LoadSetting(new Stage(), dir.toString(), "ty")));
        assertEquals(b.setting.getTxtFilePath(), r.setting.getTxtFilePath());
        assertEquals("%Y/%M/%D", r.setting.getTimePattern());
        assertFalse(r.setting.getFinalPattern());
        assertEquals(2, r.setting.getValColumn());
        assertEquals("gal", r.setting.getValUnit());
        assertEquals(LAST, r.setting.getLastTime());
        // Length 1 comes back as 60000 ms.
        assertEquals(60000, r.setting.getTimeLengthMilli());
        assertEquals(TYChart.ChartType.Bar, r.setting.getChartType());
    }

    @Test
    void showViewFinalFormat() throws Exception {
        // The header line starts with #, and the last line has a four-digit year and a negative
        // value; a bar at 45 s is still required.
        BelvoVo b = plugin("# yy mm dd hh mi ss lat lon dep mag\n"
                + "24 01 15 12 00 15.0 35.0 139.0 10.0 3.1\n"
                + "24 01 15 12 00 30.0 35.1 139.1 12.0 2.5\n"
                + "2024 01 15 12 00 45.0 35.2 139.2 -1.5 2.0\n", true, "", 3);
        FxTest.call(() -> b.SaveSetting(new Stage(), dir.toString(), "ty"));
        assertBars(b);
    }

    // %S (ミリ秒) を含むパターン
    @Test
    void showViewTimePattern() throws Exception {
        // The pattern includes %S for the milliseconds, and the value at 45 s in column 1 is
        // negative.
        BelvoVo b = plugin("24/01/15 12:00:15.000 1.5 2.0\n"
                + "24/01/15 12:00:30.000 2.5 2.0\n"
                + "24/01/15 12:00:45.000 -1.0 2.0\n", false, "%y/%M/%D %h:%m:%s.%S", 1);
        FxTest.call(() -> b.SaveSetting(new Stage(), dir.toString(), "ty"));
        assertBars(b);
    }

    @Test
    void activeMarkerReachesHost() throws Exception {
        BelvoVo b = plugin("24 01 15 12 00 30.0 35.1 139.1 12.0 2.5\n", true, "", 3);
        // The plugin is made active and given a marker callback before the view opens, so a
        // release on the plot reports its time into got.
        b.SetActive();
        List<LocalDateTime> got = new ArrayList<>();
        b.SetMarkerCallbacks(t -> got.add(t));
        FxTest.call(() -> b.SaveSetting(new Stage(), dir.toString(), "ty"));
        FxTest.run(() -> {
            b.ShowView(new Stage());
            b.view_stage.setWidth(900);
        });
        FxTest.waitFx(300);
        FxTest.run(() -> {
            Canvas cv = (Canvas)((Parent)b.view_stage.getScene().lookup("#canvasPane")).getChildrenUnmodifiable().get(0);
            // The middle of the plot area is the 30 s point of the window, where the only event
            // lies; the reported time must be within 1 s of it.
            double x = 110 + (cv.getWidth() - 135) * 0.5;
            Point2D p = cv.localToScene(x, 100);
            // A synthetic primary-button release with click count 1, no modifier keys and no pick
            // result, fired straight at the canvas.
            cv.fireEvent(new MouseEvent(MouseEvent.MOUSE_RELEASED, x, 100, p.getX(), p.getY(), MouseButton.PRIMARY, 1,
                    false, false, false, false, false, false, false, false, false, false, null));
            b.CloseView();
        });
        assertFalse(got.isEmpty());
        LocalDateTime t = got.get(got.size() - 1);
        assertTrue(Math.abs(java.time.Duration.between(LocalDateTime.of(2024, 1, 15, 12, 0, 30), t).toMillis()) < 1000, t.toString());
    }

    // 設定ダイアログの Check ボタン
    private String check(String data, boolean fin, String pattern) throws Exception {
        BelvoVo b = plugin(data, fin, pattern, 1);
        FxTest.call(() -> b.SaveSetting(new Stage(), dir.toString(), "ty"));
        // Cleared so that only the alert texts from this Check remain.
        FxTest.messages.clear();
        FxTest.run(() -> {
            // Queued before ShowSetting, so it runs once the settings stage exists. Check opens an
            // alert that FxTest closes and records, and Cancel closes the settings dialog so that
            // ShowSetting can return.
            javafx.application.Platform.runLater(() -> {
                Parent root = b.set_stage.getScene().getRoot();
                button(root, "Check").fire();
                button(root, "Cancel").fire();
            });
            b.ShowSetting(new Stage());
        });
        return String.join("\n", FxTest.messages);
    }

    @Test
    void checkAlignedColumns() throws Exception {
        String msg = check("24  01  15  12  00  15.0   35.0  139.0\n", true, "");
        // The columns are separated by several spaces; six time fields leave two value columns.
        assertTrue(msg.contains("Time + 2 column data."), msg);
    }

    @Test
    void checkMilliPattern() throws Exception {
        String msg = check("24/01/15 12:00:15.500 1.5 2.0\n", false, "%y/%M/%D %h:%m:%s.%S");
        // With milliseconds in the time pattern, the two numbers after it are the value columns.
        assertTrue(msg.contains("Time + 2 column data."), msg);
    }
}
