/*
 * Tests the CyriTec viewer with three solid-colour SVG files named by time. Settings must survive
 * SaveSetting and LoadSetting. SetViewTime must pick the closest file at or before the requested
 * time and show it in the WebView, and a time before all files must report not found. The settings
 * dialog with a fixed time range must reopen showing its range and accept OK.
 */
package cyritec;

import static org.junit.jupiter.api.Assertions.*;

import PrileRio.FxTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CyriTecTest {

    @TempDir Path dir;

    // 1402010030.svg, 1402010035.svg (lime), 1402010040.svg
    private void makeFiles() throws Exception {
        // Each SVG is one rectangle filling the whole 2000 x 2000 image, so any sampled point
        // shows the file's colour.
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"2000\" height=\"2000\"><rect width=\"2000\" height=\"2000\" fill=\"%s\"/></svg>";
        Files.writeString(dir.resolve("1402010030.svg"), String.format(svg, "red"));
        Files.writeString(dir.resolve("1402010035.svg"), String.format(svg, "lime"));
        Files.writeString(dir.resolve("1402010040.svg"), String.format(svg, "blue"));
    }

    private CyriTec showView() throws Exception {
        makeFiles();
        CyriTec p = new CyriTec();
        p.setting_name = "t";
        p.setting.setRootPath(dir.toString());
        // ShowView must return 0 for the tests to use view_stage afterwards.
        assertEquals(0, (int)FxTest.call(() -> p.ShowView(new Stage())));
        return p;
    }

    @Test
    void saveThenLoadKeepsSetting() throws Exception {
        CyriTec p = new CyriTec();
        p.setting.setRootPath(dir.toString());
        p.setting.setTimeRangeFix(true);
        p.setting.setStTimeRangeStr("14/01/01 00:00:00");
        assertTrue(FxTest.call(() -> p.SaveSetting(new Stage(), dir.toString(), "t")));
        CyriTec q = new CyriTec();
        assertTrue(FxTest.call(() -> q.LoadSetting(new Stage(), dir.toString(), "t")));
        assertEquals(dir.toString(), q.setting.getRootPath());
        assertTrue(q.setting.getTimeRangeFix());
        // The start string with a two-digit year must come back as the matching LocalDateTime.
        assertEquals(LocalDateTime.of(2014, 1, 1, 0, 0), q.setting.getStTimeRange());
    }

    @Test
    void viewShowsClosestPastSvg() throws Exception {
        CyriTec p = showView();
        // The requested time lies between the second and third files, so the closest earlier file
        // is the lime one.
        FxTest.run(() -> p.SetViewTime(LocalDateTime.of(2014, 2, 1, 0, 37, 59)));
        // The long wait gives the WebView time to load and render the SVG before its location and
        // pixels are checked.
        FxTest.waitFx(1500);
        Scene scene = p.view_stage.getScene();
        assertEquals("1402010035.svg", ((Label)scene.lookup("#stsText")).getText());
        WebView web = (WebView)scene.lookup("#browser");
        assertTrue(web.getEngine().getLocation().endsWith("1402010035.svg"));
        Color c = FxTest.call(() -> web.snapshot(null, null).getPixelReader().getColor(50, 50));
        assertEquals(Color.LIME, c);
        FxTest.run(p::CloseView);
    }

    @Test
    void timeBeforeEveryFileReportsNotFound() throws Exception {
        CyriTec p = showView();
        FxTest.run(() -> p.SetViewTime(LocalDateTime.of(2014, 2, 1, 0, 29)));
        // The label is read straight after SetViewTime with no wait, so the not found status has
        // to be set during that call.
        assertTrue(((Label)p.view_stage.getScene().lookup("#stsText")).getText().contains("not found"));
        FxTest.run(p::CloseView);
    }

    // 固定時間範囲の設定を開き直すと開始/終了が表示され, そのまま OK できる
    @Test
    void settingDialogShowsFixedRange() throws Exception {
        makeFiles();
        CyriTec p = new CyriTec();
        p.setting_name = "t";
        p.setting.setRootPath(dir.toString());
        p.setting.setTimeRangeFix(true);
        p.setting.setStTimeRangeStr("14/01/01 00:00:00");
        p.setting.setEnTimeRangeStr("14/12/31 00:00:00");
        // -9 shows that ShowSetting has not returned yet.
        AtomicInteger result = new AtomicInteger(-9);
        FxTest.start();
        // Started with runLater instead of FxTest.call because ShowSetting holds until the dialog
        // closes, and the test has to inspect the dialog and press OK while it is open.
        Platform.runLater(() -> result.set(p.ShowSetting(new Stage())));
        FxTest.waitFx(500);
        FxTest.messages.clear();
        FxTest.run(() -> {
            Scene scene = p.set_stage.getScene();
            assertEquals("14/01/01 00:00:00", ((TextField)scene.lookup("#stTimeText")).getText());
            // OK must be accepted with the range left as shown; any alert it raises is recorded in
            // FxTest.messages and printed if the result check fails.
            scene.getRoot().lookupAll(".button").stream()
                .filter(n -> "OK".equals(((Button)n).getText())).findFirst().ifPresent(n -> ((Button)n).fire());
        });
        FxTest.waitFx(300);
        assertEquals(1, result.get(), FxTest.messages.toString());
    }
}
