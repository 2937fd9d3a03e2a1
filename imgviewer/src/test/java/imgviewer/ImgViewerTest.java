/*
 * Exercises the ImgViewer plug-in on the FX thread through the FxTest helpers. Settings go through
 * SaveSetting and are read back by LoadSetting into a second instance. The view shows the image
 * whose file-name time is the latest one not after the requested time. The setting dialog's point
 * picker reports pixel positions. View tests call plugin() first, so three images exist in the
 * temp directory before ShowView, then call SetViewTime, and end with CloseView.
 */
package imgviewer;

import static PrileRio.FxTest.button;
import static org.junit.jupiter.api.Assertions.*;

import PrileRio.FxTest;
import PrileRio.TestImage;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;


import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImgViewerTest {

    /**
     * JUnit gives each test a new empty directory, which serves as both the image root and the
     * setting folder.
     */
    @TempDir Path dir;

    // 140201003000.bmp (赤), 140201003500.bmp (緑), 140201004000.bmp (青), 各 8x6
    private void makeFiles() throws Exception {
        // The expectations below read these names as 2014-02-01 00:30:00, 00:35:00 and 00:40:00.
        String[] names = {"140201003000.bmp", "140201003500.bmp", "140201004000.bmp"};
        // Parallel to names by index i, so the 00:35 file is the green one that the view test
        // reads back as LIME.
        int[] rgb = {0xff0000, 0x00ff00, 0x0000ff};
        for (int i = 0; i < names.length; i++) {
            TestImage.write(dir.resolve(names[i]), 8, 6, rgb[i]);
        }
    }

    /**
     * Must run before ShowView: it writes the images and points the root path at them.
     */
    private ImgViewer plugin() throws Exception {
        makeFiles();
        ImgViewer p = new ImgViewer();
        p.setting_name = "t";
        p.setting.setRootPath(dir.toString());
        return p;
    }

    @Test
    void saveThenLoadKeepsSetting() throws Exception {
        ImgViewer p = new ImgViewer();
        p.setting.setRootPath(dir.toString());
        p.setting.setClipImage(true);
        p.setting.setClip(new Rectangle(1, 2, 3, 4));
        // A negative delay is expected back unchanged, so the round trip does not clamp it.
        p.setting.setDelayMs(-500);
        // Run inside FxTest.call because JavaFX only lets a Stage be created on the FX thread.
        assertTrue(FxTest.call(() -> p.SaveSetting(new Stage(), dir.toString(), "t")));
        // A new instance, so the asserted values can only come from the saved file.
        ImgViewer q = new ImgViewer();
        assertTrue(FxTest.call(() -> q.LoadSetting(new Stage(), dir.toString(), "t")));
        assertEquals(dir.toString(), q.setting.getRootPath());
        assertTrue(q.setting.getClipImage());
        assertEquals(3.0, q.setting.getClip().getWidth());
        assertEquals(-500, q.setting.getDelayMs());
    }

    @Test
    void viewShowsClosestPastImage() throws Exception {
        ImgViewer p = plugin();
        assertEquals(0, (int)FxTest.call(() -> p.ShowView(new Stage())));
        // 00:37:59 lies between the 00:35 and 00:40 files, so the earlier one, green, must be
        // chosen.
        FxTest.run(() -> p.SetViewTime(LocalDateTime.of(2014, 2, 1, 0, 37, 59)));
        Scene scene = p.view_stage.getScene();
        assertEquals("140201003500.bmp", ((Label)scene.lookup("#stsText")).getText());
        ImageView iv = (ImageView)scene.lookup("#imgview");
        assertEquals(Color.LIME, iv.getImage().getPixelReader().getColor(0, 0));
        // A fit width above 100 shows that the 8-pixel-wide image is scaled up to the view.
        assertTrue(iv.getFitWidth() > 100);
        FxTest.run(p::CloseView);
    }

    @Test
    void timeBeforeEveryFileReportsNotFound() throws Exception {
        ImgViewer p = plugin();
        FxTest.call(() -> p.ShowView(new Stage()));
        // 00:29 is before 00:30, the earliest file, so there is no image and the status says not
        // found.
        FxTest.run(() -> p.SetViewTime(LocalDateTime.of(2014, 2, 1, 0, 29)));
        assertTrue(((Label)p.view_stage.getScene().lookup("#stsText")).getText().contains("not found"));
        assertNull(((ImageView)p.view_stage.getScene().lookup("#imgview")).getImage());
        FxTest.run(p::CloseView);
    }

    // 設定: 左上ボタンの画像上で画素位置が読め, OK で保存される
    @Test
    void settingDialogPointAndOk() throws Exception {
        ImgViewer p = plugin();
        p.setting.setClipImage(true);
        // -9 marks that ShowSetting has not returned; it only becomes 1 after OK is pressed at the
        // end.
        AtomicInteger result = new AtomicInteger(-9);
        FxTest.start();
        // Queued rather than called, because the result is read only after the dialog's OK is
        // fired.
        Platform.runLater(() -> result.set(p.ShowSetting(new Stage())));
        FxTest.waitFx(500);
        Platform.runLater(() -> button(p.set_stage.getScene().getRoot(), "Upper Left").fire());
        FxTest.waitFx(500);
        // The picker window is found by its title among all open windows.
        Stage point = FxTest.call(() -> (Stage)Window.getWindows().stream()
            .filter(w -> w instanceof Stage && "Upper Left Setting".equals(((Stage)w).getTitle())).findFirst().get());
        ImageView iv = (ImageView)point.getScene().lookup("#imgView");
        // Local point (3,2) of the image view is converted to scene coordinates, which the
        // synthetic event uses as its position.
        Point2D at = FxTest.call(() -> iv.localToScene(3, 2));
        // Cleared so that index 0 holds the message produced by the click.
        FxTest.messages.clear();
        FxTest.run(() -> Event.fireEvent(iv, mouse(MouseEvent.MOUSE_MOVED, at)));
        assertEquals("X=3 Y=2", ((Label)point.getScene().lookup("#stsText")).getText());
        // Queued and then waited for, and its message is expected to be the first one recorded.
        Platform.runLater(() -> Event.fireEvent(iv, mouse(MouseEvent.MOUSE_CLICKED, at)));
        FxTest.waitFx(500);
        assertTrue(FxTest.messages.get(0).contains("X pixel = 3"), FxTest.messages.toString());
        FxTest.run(point::close);
        // OK ends ShowSetting, and its return value 1 is stored in result.
        FxTest.run(() -> button(p.set_stage.getScene().getRoot(), "OK").fire());
        FxTest.waitFx(300);
        assertEquals(1, result.get());
    }

    /**
     * Builds a single primary-button event with no modifiers, no buttons held, screen position 0,0
     * and no pick result.
     */
    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, Point2D at) {
        return new MouseEvent(type, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, 1,
            false, false, false, false, false, false, false, false, false, false, null);
    }
}
