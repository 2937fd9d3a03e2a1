/*
 * Tests the X-Y plot plugin through the same calls a host makes. dataDir writes two CSV files
 * named by time. at() reads the pane pixel for a data coordinate using fixed margins, and
 * assertColor compares colours with a small tolerance. The tests cover the nested setting dialogs
 * and a save and load of the result, which file is drawn for a given view time, geographic points
 * over a map image, the plot rectangle size when a map image is missing, and the colour table
 * dialog's Close item together with its CSV file round trip.
 */
package xyplot;

import static PrileRio.FxTest.button;
import static PrileRio.FxTest.window;
import static org.junit.jupiter.api.Assertions.*;

import PrileRio.FxTest;
import PrileRio.TestImage;
import PrileRio.MaxMinData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.PixelReader;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// X-Y Plot をホストと同じ呼び出しで試す (データは @TempDir に作る)
class XYPlotTest {

    @TempDir
    Path tmp;

    /**
     * Two files an hour apart. The first has a # header line and two points in x, y, val, size
     * order, and the second has one point at (50,50) with value -1.
     */
    private String dataDir() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("data"));
        Files.writeString(dir.resolve("1101010000.csv"), "# x, y, val, size\n50,50,1.0,5\n20,80,-1.0,1\n");
        Files.writeString(dir.resolve("1101010100.csv"), "50,50,-1.0,1\n");
        return dir.toString();
    }

    // 地図座標 (x, y) の画素の色 : 枠は left=58 (目盛桁 1), top=10, right=30, bottom=20
    private static Color at(Pane pane, double sx, double sy, double ex, double ey, double x, double y, int dx) {
        // 88 is the left plus right margin (58 + 30) and 30 is the top plus bottom margin (10 +
        // 20). For example, in a 300-px-wide pane w is 212, so x = 50 on a 0 to 100 axis lands at
        // 0.5 × 212 + 58 = 164. y is measured down from sy.
        double w = pane.getWidth() - 88, h = pane.getHeight() - 30;
        PixelReader pr = pane.snapshot(null, null).getPixelReader();
        return pr.getColor((int) ((x - sx) / (ex - sx) * w + 58) + dx, (int) ((sy - y) / (sy - ey) * h + 10));
    }

    private static void assertColor(Color exp, Color act) {
        // Sums the absolute differences of the red, green and blue channels. Anything under 0.05
        // counts as equal, which allows for edge smoothing.
        assertTrue(Math.abs(exp.getRed() - act.getRed()) + Math.abs(exp.getGreen() - act.getGreen())
                + Math.abs(exp.getBlue() - act.getBlue()) < 0.05, exp + " != " + act);
    }

    @Test
    void settingDialogTakesFolderAndColourTableAndRoundTrips() throws Exception {
        String dir = dataDir();
        String path = tmp.toString();
        XYPlot p = new XYPlot();
        FxTest.run(() -> {
            Stage owner = new Stage();
            // The first save runs before any change and the second runs after the dialog.
            // LoadSetting therefore reads the state that the dialog left behind.
            assertTrue(p.SaveSetting(owner, path, "t"));
            p.setting.setGeoCoord(true);
            p.setting.setMapStX(130);
            p.setting.setMapStY(45);
            p.setting.setMapEnX(150);
            p.setting.setMapEnY(25);
            p.setting.setGridXStart(130);
            p.setting.setGridYStart(25);
            p.setting.setPlotRange(new MaxMinData(5, 1));
            p.setting.setPlotSize(new MaxMinData(20, 4));
            p.setting.setPlotType(XYPlotGraph.ShapeType.Rectangle);
            // 設定画面 → 色テーブル画面 → 追加画面 の順に入れ子で操作する
            Platform.runLater(() -> {
                Stage set = window("t : X-Y Plot Setting");
                ((TextField) set.getScene().lookup("#rootPathText")).setText(dir);
                Platform.runLater(() -> {
                    Stage vc = window("Value Color Bar Setting");
                    Platform.runLater(() -> {
                        Stage add = window("Add Value Color");
                        ((TextField) add.getScene().lookup("#valueText")).setText("0.5");
                        ((ColorPicker) add.getScene().lookup("#colorChoice")).setValue(Color.LIME);
                        button(add.getScene().getRoot(), "OK").fire();
                    });
                    button(vc.getScene().getRoot(), "Add...").fire();
                    button(vc.getScene().getRoot(), "OK").fire();
                });
                button(set.getScene().getRoot(), "Colour table...").fire();
                button(set.getScene().getRoot(), "OK").fire();
            });
            // ShowSetting returns only after the queued handlers have pressed OK, and 1 is the
            // value expected for OK.
            assertEquals(1, p.ShowSetting(owner));
            assertTrue(p.SaveSetting(owner, path, "t"));
        });

        XYPlot q = new XYPlot();
        assertTrue(FxTest.call(() -> q.LoadSetting(new Stage(), path, "t")));
        Setting s = q.setting;
        assertEquals(dir, s.getRootPath());
        List<VColor> vcl = s.getVCBar().getVColorList();
        // After 0.5 is added, four colours are expected: 0.5 at index 2 in lime (#00FF00) and red
        // last.
        assertEquals(4, vcl.size());
        assertEquals(0.5, vcl.get(2).getValue());
        assertEquals("#00FF00", vcl.get(2).getWebColor());
        assertEquals("#FF0000", vcl.get(3).getWebColor());
        assertTrue(s.getGeoCoord());
        assertEquals(150, s.getMapEnX());
        assertEquals(25, s.getMapEnY());
        assertEquals(5, s.getPlotRange().maxValue);
        assertEquals(4, s.getPlotSize().minValue);
        assertEquals(XYPlotGraph.ShapeType.Rectangle, s.getPlotType());
    }

    @Test
    void viewDrawsNewestFileAtOrBeforeMarker() throws Exception {
        String dir = dataDir();
        XYPlot p = new XYPlot();
        Pane pane = FxTest.call(() -> {
            Stage owner = new Stage();
            p.SaveSetting(owner, tmp.toString(), "t");
            p.setting.setRootPath(dir);
            p.setting.setPlotRange(new MaxMinData(5, 1));
            p.setting.setPlotSize(new MaxMinData(20, 4));
            assertEquals(0, p.ShowView(owner));
            return (Pane) p.view_stage.getScene().lookup("#pane");
        });
        FxTest.waitFx(300);
        Label sts = (Label) p.view_stage.getScene().lookup("#stsText");
        try {
            // 00:30 → 1101010000.csv : 値 1 は赤で 20px, 値 -1 は青で 4px
            FxTest.run(() -> p.SetViewTime(LocalDateTime.of(2011, 1, 1, 0, 30)));
            FxTest.run(() -> {
                assertEquals("1101010000.csv", sts.getText());
                // The plot range is 5 to 1 and the size range is 20 to 4 px. Sampling 7 px right
                // of each centre lands inside a 20 px mark but outside a 4 px one, so the red
                // point still shows red and the blue one shows the black background.
                assertColor(Color.RED, at(pane, 0, 100, 100, 0, 50, 50, 0));
                assertColor(Color.RED, at(pane, 0, 100, 100, 0, 50, 50, 7));
                assertColor(Color.BLUE, at(pane, 0, 100, 100, 0, 20, 80, 0));
                assertColor(Color.BLACK, at(pane, 0, 100, 100, 0, 20, 80, 7));
            });
            // 01:30 → 1101010100.csv だけが描かれる
            FxTest.run(() -> p.SetViewTime(LocalDateTime.of(2011, 1, 1, 1, 30)));
            FxTest.run(() -> {
                assertEquals("1101010100.csv", sts.getText());
                // At 01:30 the newer file replaces the older one, so (20,80) goes back to
                // background and (50,50) becomes a small blue mark.
                assertColor(Color.BLUE, at(pane, 0, 100, 100, 0, 50, 50, 0));
                assertColor(Color.BLACK, at(pane, 0, 100, 100, 0, 50, 50, 7));
                assertColor(Color.BLACK, at(pane, 0, 100, 100, 0, 20, 80, 0));
            });
            // どのファイルよりも前 → 何も描かない
            FxTest.run(() -> p.SetViewTime(LocalDateTime.of(2010, 12, 31, 0, 0)));
            FxTest.run(() -> {
                // Before the earliest file, the status reports that no file was found and the pane
                // is drawn empty.
                assertEquals("closest file not found.", sts.getText());
                assertColor(Color.BLACK, at(pane, 0, 100, 100, 0, 50, 50, 0));
            });
        } finally {
            FxTest.run(p::CloseView);
        }
    }

    @Test
    void geographicViewOnMapImage() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("geo"));
        // Each row has latitude before longitude. So (35,140) is checked at x = 140, y = 35, with
        // values 0 and 1 expected in yellow and red.
        Files.writeString(dir.resolve("1101010000.csv"), "# lat, lon, val, size\n35,140,0,3\n30,135,1,3\n");
        Path map = TestImage.write(tmp.resolve("map.png"), 200, 100, 0x00A000);

        XYPlot p = new XYPlot();
        Pane pane = FxTest.call(() -> {
            Stage owner = new Stage();
            p.SaveSetting(owner, tmp.toString(), "g");
            Setting s = p.setting;
            s.setRootPath(dir.toString());
            s.setGeoCoord(true);
            s.setMapFill(false);
            s.setMapPath(map.toString());
            // With map fill off and aspect ratio not fixed, the map spans the whole plot
            // rectangle, which is the mapping at() assumes.
            s.setAspectRatioFix(false);
            s.setMapStX(130);
            s.setMapStY(45);
            s.setMapEnX(150);
            s.setMapEnY(25);
            s.setGrid(true);
            s.setGridXStart(130);
            s.setGridXStep(5);
            s.setGridYStart(25);
            s.setGridYStep(5);
            s.setPlotSize(new MaxMinData(20, 20));
            assertEquals(0, p.ShowView(owner));
            return (Pane) p.view_stage.getScene().lookup("#pane");
        });
        FxTest.waitFx(300);
        try {
            FxTest.run(() -> p.SetViewTime(LocalDateTime.of(2011, 1, 1, 0, 30)));
            FxTest.run(() -> {
                assertColor(Color.YELLOW, at(pane, 130, 45, 150, 25, 140, 35, 0));
                assertColor(Color.RED, at(pane, 130, 45, 150, 25, 135, 30, 0));
                // (147, 42) has no point, so the pixel is expected to be the map image's own
                // green, 0x00A000.
                assertColor(Color.rgb(0, 0xA0, 0), at(pane, 130, 45, 150, 25, 147, 42, 0));
            });
        } finally {
            FxTest.run(p::CloseView);
        }
    }

    @Test
    void missingMapImageFailsAndMapKeepsItsSize() throws Exception {
        String missing = tmp.resolve("none.png").toString();
        FxTest.run(() -> {
            Pane pane = new Pane();
            Stage st = new Stage();
            st.setScene(new Scene(pane, 300, 200));
            st.show();
            XYPlotGraph g = new XYPlotGraph(pane);
            // A missing image makes setMapImageSetting return false. The rectangle still follows
            // the pane, 300 × 200 less the margins, giving 212 × 170.
            assertFalse(g.setMapImageSetting(missing, false, null, true));
            g.setMapSetting(false, 0, 100, 100, 0, true, Color.GRAY, 0, 10, 1, 0, 10, 1);
            st.close();
            assertEquals(300 - 88, g.rect.getWidth());
            assertEquals(200 - 30, g.rect.getHeight());
        });
    }

    @Test
    void colourTableCloseClosesAndFileReadsBack() throws Exception {
        Stage stage = FxTest.call(() -> {
            FXMLLoader loader = new FXMLLoader(XYPlot.class.getResource("VColorBarSetting.fxml"));
            loader.load();
            Stage st = new Stage();
            st.setScene(new Scene(loader.getRoot()));
            st.show();
            VColorBarSettingController c = loader.getController();
            VColorBar bar = new VColorBar();
            bar.SetDefault();
            c.SetVColorBar(bar);
            MenuBar mb = (MenuBar) st.getScene().lookup(".menu-bar");
            for (MenuItem mi : mb.getMenus().get(0).getItems()) {
                // Fires each item titled Close in the first menu. isShowing is read after the call
                // returns, while the dialog would otherwise still be up.
                if ("Close".equals(mi.getText())) mi.fire();
            }
            return st;
        });
        boolean showing = stage.isShowing();
        FxTest.run(stage::close);
        assertFalse(showing);

        VColorBar bar = new VColorBar();
        bar.SetDefault();
        bar.addVColor(new VColor(0.5, Color.web("#336699")));
        File f = tmp.resolve("vc.csv").toFile();
        // Saves a default bar plus 0.5 to CSV and reads it into a new bar. The colour is
        // upper-cased before comparing because the text case may differ, and 1.0 is expected as
        // the last value.
        assertTrue(bar.SaveFile(null, f, StandardCharsets.UTF_8));
        VColorBar back = new VColorBar();
        assertTrue(back.ReadFile(null, f, StandardCharsets.UTF_8));
        List<VColor> l = back.getVColorList();
        assertEquals(4, l.size());
        assertEquals(0.5, l.get(2).getValue());
        assertEquals("#336699", l.get(2).getWebColor().toUpperCase());
        assertEquals(1.0, l.get(3).getValue());
    }
}
