/*
 * Tests the DradeVia plugin end to end on the JavaFX thread through FxTest. Each test writes a
 * small space-separated text file into its temporary directory, configures a DradeVia on it and
 * saves the setting. It then checks the reloaded setting, the pixels of the drawn canvas, the host
 * marker callback or the channel dialogs. Canvas checks snapshot the first child of canvasPane and
 * count clearly red or clearly blue pixels inside fixed margins. Dialog tests drive the setting
 * window by queuing nested runLater blocks that fire buttons once the windows are open.
 */
package dradevia;

import PrileRio.FilterUtil;
import PrileRio.FxTest;
import PrileRio.ScGraph.ScChAxis;
import PrileRio.ScGraph.ScChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.image.PixelReader;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static PrileRio.FxTest.button;
import static org.junit.jupiter.api.Assertions.*;

public class DradeViaTest {

    @TempDir
    Path dir;

    static final LocalDateTime ST = LocalDateTime.of(2024, 1, 15, 12, 0, 0);

    @BeforeAll
    static void init() {
        // Runs once before any test; every test below creates Stages through FxTest.
        FxTest.start();
    }

    // 120 行 (1 秒刻み) : 列1 = ゆっくりした正弦, 列2 = ±1 の交互 (ナイキスト周波数)
    private DradeVia plugin() throws Exception {
        StringBuilder sb = new StringBuilder("# n slow fast\n");
        for (int i = 0; i < 120; i++) {
            // sin(2πi/60) repeats every 60 rows, so the 120 rows hold two full cycles of the slow
            // column.
            sb.append(i).append(' ').append(Math.sin(2 * Math.PI * i / 60)).append(' ').append(i % 2 == 0 ? 1 : -1).append('\n');
        }
        DradeVia d = plugin("data.txt", sb);
        // Filtering is switched on for the setting, but only the fast channel is given filter
        // parameters.
        d.setting.setFilterUse(true);
        d.setting.AddChannel(new ScChannel(1, "slow", 1, 1, 0, "m", Color.RED, ScChannel.OfstMode.None, 0));
        ScChannel fast = new ScChannel(2, "fast", 1, 1, 0, "m", Color.BLUE, ScChannel.OfstMode.None, 0);
        fast.setFilterPrm(lowpass());
        d.setting.AddChannel(fast);
        // Saved under the prefix tp in this test's temporary directory, where settingRoundTrip
        // reads it back.
        FxTest.call(() -> d.SaveSetting(new Stage(), dir.toString(), "tp"));
        return d;
    }

    // name に text を書き, ST から 2 分を見る
    private DradeVia plugin(String name, StringBuilder text) throws Exception {
        Path f = dir.resolve(name);
        Files.writeString(f, text.toString());
        DradeVia d = new DradeVia();
        d.setting.setTxtFilePath(f.toString());
        d.setting.setStTime(ST);
        d.setting.setLastTime(ST.plusMinutes(2));
        // A length of 2 here yields a 120000 ms window, as settingRoundTrip asserts.
        d.setting.setTimeLength(2);
        return d;
    }

    /**
     * With these parameters, showViewTwoChannelsOneFiltered expects the alternating column to
     * settle below 0.2 in the second minute.
     */
    private static FilterUtil.Param lowpass() {
        FilterUtil.Param p = new FilterUtil.Param();
        p.type = FilterUtil.Type.Lowpass;
        p.fp = 0.05;
        p.fs = 0.2;
        p.ap = 0.5;
        p.as = 5;
        return p;
    }

    private static Canvas canvas(DradeVia d) {
        return (Canvas)((Parent)d.viewStage.getScene().lookup("#canvasPane")).getChildrenUnmodifiable().get(0);
    }

    @Test
    void settingRoundTrip() throws Exception {
        DradeVia d = plugin();
        DradeVia r = new DradeVia();
        // A fresh DradeVia reads what plugin() saved. The channel keys must come back in the order
        // 1, 2.
        assertTrue(FxTest.call(() -> r.LoadSetting(new Stage(), dir.toString(), "tp")));
        assertEquals(d.setting.getTxtFilePath(), r.setting.getTxtFilePath());
        assertEquals(ST, r.setting.getStTime());
        assertEquals(120000, r.setting.getTimeLengthMilli());
        assertTrue(r.setting.getFilterUse());
        assertEquals(List.of(1, 2), new ArrayList<>(r.setting.getChMap().keySet()));
        assertEquals("fast", r.setting.getChMap().get(2).getChName());
    }

    @Test
    void showViewTwoChannelsOneFiltered() throws Exception {
        DradeVia d = plugin();
        FxTest.run(() -> {
            assertEquals(0, d.ShowView(new Stage()));
            // A fixed 900 by 560 window keeps the pixel margins used below predictable.
            d.viewStage.setWidth(900);
            d.viewStage.setHeight(560);
        });
        FxTest.waitFx(300);
        int[] n = FxTest.call(() -> {
            Canvas cv = canvas(d);
            PixelReader pr = cv.snapshot(null, null).getPixelReader();
            int[] r = new int[4];  // 上半分の赤, 青, 下半分の赤, 青
            // mid is the middle of the band from y = 35 to height − 45: for a 480 px canvas it is
            // 35 + 200 = 235. Rows within 3 px of it are skipped.
            double mid = 35 + (cv.getHeight() - 80) / 2;
            for (int x = 105; x < cv.getWidth() - 85; x++) {
                for (int y = 36; y < cv.getHeight() - 46; y++) {
                    if (Math.abs(y - mid) < 3) continue;
                    Color c = pr.getColor(x, y);
                    int h = y < mid ? 0 : 2;
                    // A pixel counts only when one of red and blue exceeds the other by more than
                    // 0.3, so grey, black and white pixels count for neither.
                    if (c.getRed() - c.getBlue() > 0.3) r[h]++;
                    if (c.getBlue() - c.getRed() > 0.3) r[h + 1]++;
                }
            }
            return r;
        });
        // フィルタ後の交互信号は 1 分後にはほぼ 0
        List<Double> fast = new ArrayList<>(d.viewController.plot.cdplist.get(1).timeMap.values());
        FxTest.run(d::CloseView);
        assertEquals(120, fast.size());
        // Only the second minute is checked, which leaves the first 60 rows for the filter to
        // settle.
        for (double v : fast.subList(60, 120)) assertTrue(Math.abs(v) < 0.2, "filtered " + v);
        // Channel 1 must draw only in the upper half and channel 2 only in the lower half.
        assertTrue(n[0] > 100 && n[1] == 0, "ch1 red on top " + java.util.Arrays.toString(n));
        assertTrue(n[3] > 100 && n[2] == 0, "ch2 blue below " + java.util.Arrays.toString(n));
    }

    @Test
    void activeMarkerReachesHost() throws Exception {
        DradeVia d = plugin();
        // Set active before ShowView, so that setSetting installs the marker relay.
        d.SetActive();
        List<LocalDateTime> got = new ArrayList<>();
        d.SetMarkerCallbacks(t -> got.add(t));
        FxTest.run(() -> {
            d.ShowView(new Stage());
            d.viewStage.setWidth(900);
        });
        FxTest.waitFx(300);
        FxTest.run(() -> {
            Canvas cv = canvas(d);
            // x is the middle of the horizontal extent left after excluding 100 px on the left and
            // 80 px on the right. A release there should put the marker one minute after ST.
            double x = 100 + (cv.getWidth() - 180) * 0.5;
            Point2D p = cv.localToScene(x, 100);
            cv.fireEvent(new MouseEvent(MouseEvent.MOUSE_RELEASED, x, 100, p.getX(), p.getY(), MouseButton.PRIMARY, 1,
                    false, false, false, false, false, false, false, false, false, false, null));
            d.CloseView();
        });
        assertFalse(got.isEmpty());
        LocalDateTime t = got.get(got.size() - 1);
        // The marker must land within one second of ST plus one minute.
        assertTrue(Math.abs(Duration.between(ST.plusMinutes(1), t).toMillis()) < 1000, t.toString());
    }

    // 設定画面からチャンネル画面を開き (buttonText), fill で入力して OK, 設定画面も OK
    private void channelDialog(DradeVia d, String buttonText, Consumer<Parent> fill) throws Exception {
        // Cleared so the caller can assert that no message was raised during the dialog.
        FxTest.messages.clear();
        FxTest.run(() -> {
            // This block is queued before ShowSetting is called, so it runs once the setting
            // window is up. It lays out the root so lookups find the buttons, queues the Channel
            // handler, and only then fires buttonText, so that handler is pending when the Channel
            // window opens.
            Platform.runLater(() -> {
                Parent root = d.settingStage.getScene().getRoot();
                root.applyCss();
                root.layout();
                Platform.runLater(() -> {
                    for (Window w : new ArrayList<>(Window.getWindows())) {
                        // Matches any stage whose title ends in Channel. Cancel is pressed only
                        // when OK left that window showing.
                        if (w instanceof Stage && ((Stage)w).getTitle().endsWith("Channel")) {
                            Parent ch = w.getScene().getRoot();
                            fill.accept(ch);
                            button(ch, "OK").fire();
                            if (w.isShowing()) button(ch, "Cancel").fire();
                        }
                    }
                });
                button(root, buttonText).fire();
                button(root, "OK").fire();
                // settingStage is checked for null as well as showing before Cancel is fired.
                if (d.settingStage != null && d.settingStage.isShowing()) button(root, "Cancel").fire();
            });
            d.ShowSetting(new Stage());
        });
    }

    @SuppressWarnings("unchecked")
    private static void filter(Parent ch, FilterUtil.Type type) {
        ((ChoiceBox<FilterUtil.Type>)ch.lookup("#filterChoice")).setValue(type);
    }

    // 1 秒刻み (0.5Hz) でも AS=5 の Lowpass を設定できる
    @Test
    void addChannelWithFilter() throws Exception {
        DradeVia d = plugin();
        // With the map emptied, channel 2 exists afterwards only if the dialog added it.
        d.setting.getChMap().clear();
        channelDialog(d, "Add", ch -> {
            ((TextField)ch.lookup("#ChNumText")).setText("2");
            ((TextField)ch.lookup("#ChNameText")).setText("fast");
            ((TextField)ch.lookup("#UnitText")).setText("m");
            filter(ch, FilterUtil.Type.Lowpass);
            ((TextField)ch.lookup("#fpText")).setText("0.05");
            ((TextField)ch.lookup("#fsText")).setText("0.2");
            ((TextField)ch.lookup("#apText")).setText("0.5");
            ((TextField)ch.lookup("#asText")).setText("5");
        });
        // No message may have been raised while the channel was added.
        assertEquals(List.of(), FxTest.messages);
        ScChannel sch = d.setting.getChMap().get(2);
        assertNotNull(sch);
        assertEquals(FilterUtil.Type.Lowpass, sch.getFilterPrm().type);
        assertEquals(5.0, sch.getFilterPrm().as);
    }

    // None を選ぶとフィルタが外れる
    @Test
    void filterTurnedOff() throws Exception {
        DradeVia d = plugin();
        // Removing channel 1 leaves channel 2 as the only channel.
        d.setting.RemoveChannel(1);
        channelDialog(d, "setting", ch -> filter(ch, FilterUtil.Type.None));
        assertEquals(FilterUtil.Type.None, d.setting.getChMap().get(2).getFilterPrm().type);
    }

    // チャンネル毎レンジ : 一定値 (5) のチャンネルも帯の中央に描く
    @Test
    void constantChannelAutoByCh() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Every row holds the constant 5, so the channel's own range has zero width.
        for (int i = 0; i < 120; i++) sb.append(i).append(" 5\n");
        DradeVia d = plugin("flat.txt", sb);
        d.setting.setYRange(ScChAxis.YRange.AutoByCH);
        d.setting.setZeroCenter(false);
        d.setting.AddChannel(new ScChannel(1, "flat", 1, 1, 0, "m", Color.RED, ScChannel.OfstMode.None, 0));
        FxTest.call(() -> d.SaveSetting(new Stage(), dir.toString(), "tp"));
        FxTest.run(() -> {
            d.ShowView(new Stage());
            d.viewStage.setWidth(900);
            d.viewStage.setHeight(560);
        });
        FxTest.waitFx(300);
        int red = FxTest.call(() -> {
            Canvas cv = canvas(d);
            PixelReader pr = cv.snapshot(null, null).getPixelReader();
            // Scans five rows around the same band middle as in the two-channel test and counts
            // red pixels there.
            int y = (int)(35 + (cv.getHeight() - 80) / 2), n = 0;
            for (int x = 105; x < cv.getWidth() - 85; x++) {
                for (int dy = -2; dy <= 2; dy++) {
                    Color c = pr.getColor(x, y + dy);
                    if (c.getRed() - c.getBlue() > 0.3) n++;
                }
            }
            d.CloseView();
            return n;
        });
        assertTrue(red > 100, "red " + red);
    }
}
