/*
 * Tests EpiCenter through the save-then-load path a host uses. Each view test writes a
 * plain-colour PNG map and text files of epicenters and stations into a temporary directory, saves
 * a Setting and loads it into a fresh plugin before showing the view. Positions are checked by
 * mapping longitude and latitude linearly onto epiPlot.rect. Colours are checked by snapshotting
 * the canvas or by comparing shape fills against ScColorBar values. Shapes are collected, in child
 * order, from the Group children of the #pane node.
 */
package epicenter;

import PrileRio.FxTest;
import PrileRio.TestImage;
import PrileRio.ScGraph.ScTime;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;


import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.PixelReader;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class EpiCenterTest {

    @TempDir
    Path dir;

    // 2:1 の単色 PNG 地図 (130E-150E, 40N-30N 用)
    private String map(int rgb) throws Exception {
        // 200 by 100 pixels keeps the same 2:1 ratio as the 20 by 10 degree extent set in japan().
        return TestImage.write(dir.resolve("map.png"), 200, 100, rgb).toString();
    }

    private String text(String name, String body) throws Exception {
        return Files.writeString(dir.resolve(name), body).toString();
    }

    private Setting japan() throws Exception {
        Setting s = new Setting();
        s.setMapPath(map(0x008000));
        // The map runs from 40N down to 30N and from 130E to 150E, so a point sits at (lon − 130)
        // / 20 of the width and (40 − lat) / 10 of the height.
        s.setMapStLat(40); s.setMapEnLat(30);
        s.setMapStLon(130); s.setMapEnLon(150);
        s.setGridLatStart(30); s.setGridLonStart(130);
        s.setEpiPath(text("epi.txt",
                "# YYYY MM DD hh mm ss lat lon dep mag\n"
                + "2018 12 31 23 59 59.0 35.0 135.0 10.0 3.0\n"    // 期間より前
                + "2019 01 01 00 00 00.0 35.0 135.0 10.0 3.0\n"    // 期間の始め
                + "2019 07 01 00 00 00.0 38.0 145.0 50.0 5.0\n"
                + "2019 08 01 00 00 00.0 10.0 140.0 50.0 5.0\n"    // 地図の外
                + "2020 01 01 00 00 00.0 32.0 140.0 100.0 6.0\n"   // 最新
                + "2020 01 01 00 00 01.0 35.0 140.0 10.0 4.0\n")); // 期間より後
        // FAR at 10N lies south of the map, so only one station should be drawn.
        s.setPointPath(text("pnt.txt", "Station One 35.0 140.0 0.0\nFAR 10.0 140.0 0.0\n"));
        return s;
    }

    // ホストと同じく 保存 → 読み込み した plug-in
    private EpiCenter loaded(Setting s, Stage owner) throws Exception {
        EpiCenter p = new EpiCenter();
        // Replaces the default Setting before saving.
        p.setting = s;
        assertTrue(FxTest.call(() -> p.SaveSetting(owner, dir.toString(), "t")));
        EpiCenter q = new EpiCenter();
        assertTrue(FxTest.call(() -> q.LoadSetting(owner, dir.toString(), "t")));
        return q;
    }

    private List<Node> shapes(EpiCenter p) {
        List<Node> list = new ArrayList<>();
        for (Node n : ((Parent)p.view_stage.getScene().lookup("#pane")).getChildrenUnmodifiable()) {
            // Only children of Group nodes are collected; the pane's other direct children are
            // skipped.
            if (n instanceof Group) list.addAll(((Group)n).getChildren());
        }
        return list;
    }

    @Test
    void settingsRoundTrip() throws Exception {
        Stage owner = FxTest.call(Stage::new);
        FxTest.messages.clear();
        // Loading a prefix that was never saved must fail and leave the failure message first in
        // messages.
        assertFalse(FxTest.call(() -> new EpiCenter().LoadSetting(owner, dir.toString(), "none")));
        assertTrue(FxTest.messages.get(0).contains("設定読み込みに失敗しました。"));

        Setting s = japan();
        s.setClipImage(true);
        s.setClip(new Rectangle(1, 2, 30, 40));
        s.setPeriodVal(2);
        s.setPeriodUnit(ScTime.Unit.Day);
        s.setLatestDepMaxColor(Color.GREEN);
        s.setGrid(true);
        Setting r = loaded(s, owner).setting;
        assertEquals(s.getMapPath(), r.getMapPath());
        assertEquals(s.getEpiPath(), r.getEpiPath());
        assertEquals(s.getPointPath(), r.getPointPath());
        assertEquals(150, r.getMapEnLon());
        assertEquals(40, r.getClip().getHeight());
        assertTrue(r.getClipImage() && r.getGrid());
        // The period of 2 days comes back expressed in milliseconds.
        assertEquals(2 * ScTime.MilliTime.DAY, r.getPeriodMilli());
        assertEquals(Color.GREEN, r.getLatestDepMaxColor());
    }

    @Test
    void periodAfterLoadEqualsSaved() throws Exception {
        // 既定値 (1 Year) は XML に書かれない : 読み込み後も 1 年であること
        Stage owner = FxTest.call(Stage::new);
        assertEquals(ScTime.MilliTime.YEAR, loaded(new Setting(), owner).setting.getPeriodMilli());
    }

    @Test
    void viewDrawsEventsOfPeriodAndStations() throws Exception {
        Stage owner = FxTest.call(Stage::new);
        EpiCenter p = loaded(japan(), owner);
        assertEquals(0, FxTest.call(() -> p.ShowView(owner)));
        FxTest.waitFx(300);
        // The view time is set to the time of the latest record inside the period.
        FxTest.run(() -> p.SetViewTime(LocalDateTime.of(2020, 1, 1, 0, 0)));
        FxTest.waitFx(300);
        FxTest.run(() -> {
            Rectangle r = p.view_controller.epiPlot.rect;
            double cx = r.getX() + r.getWidth() / 2, cy = r.getY() + r.getHeight() / 2;
            // 地図画像
            Canvas canvas = p.view_controller.epiPlot.canvas;
            PixelReader pr = canvas.snapshot(null, null).getPixelReader();
            // The map centre must still show the PNG's green, where 0x008000 is rgb(0, 128, 0).
            assertEquals(Color.rgb(0, 128, 0), pr.getColor((int)cx, (int)cy));

            List<Circle> cir = new ArrayList<>();
            List<Polygon> pnt = new ArrayList<>();
            for (Node n : shapes(p)) {
                if (n instanceof Circle) cir.add((Circle)n);
                if (n instanceof Polygon) pnt.add((Polygon)n);
            }
            // 観測点 : 地図の中の 1 点 (140E 35N = 中心)
            assertEquals(1, pnt.size());
            // The station at 140E 35N is the exact centre: (140 − 130) / 20 = 0.5 and (40 − 35) /
            // 10 = 0.5.
            assertEquals(cx, pnt.get(0).getPoints().get(0), 1e-6);
            assertEquals(cy, pnt.get(0).getPoints().get(1), 1e-6);
            // 震央 : [t - 1年, t] の 3 件 + 最新をもう一度 (最新の色)
            double[][] exp = {{135, 35}, {145, 38}, {140, 32}, {140, 32}};
            assertEquals(exp.length, cir.size());
            for (int i = 0; i < exp.length; i++) {
                // For example, 145E 38N maps to 0.75 of the width and 0.2 of the height.
                assertEquals(r.getX() + (exp[i][0] - 130) / 20 * r.getWidth(), cir.get(i).getCenterX(), 1e-6);
                assertEquals(r.getY() + (40 - exp[i][1]) / 10 * r.getHeight(), cir.get(i).getCenterY(), 1e-6);
            }
            // The third circle, at depth 100, takes the pink-to-red bar's colour at 100; the
            // repeated latest one takes the cyan-to-blue bar's colour.
            assertEquals(new ScColorBar(-2, Color.PINK, 200, Color.RED).getColor(100), cir.get(2).getFill());
            assertEquals(new ScColorBar(-2, Color.CYAN, 200, Color.BLUE).getColor(100), cir.get(3).getFill());
            Label sts = (Label)p.view_stage.getScene().lookup("#stsText");
            // The status label must begin with the latest record's time and latitude.
            assertTrue(sts.getText().startsWith("20/01/01 00:00:00.000 lat:32.000000"), sts.getText());
        });
        // マーカーに追従 : 最新は 145E の 1 件
        FxTest.run(() -> {
            // Moving the view time back makes the 145E record the latest, so the last circle sits
            // at 0.75 of the width.
            p.SetViewTime(LocalDateTime.of(2019, 7, 1, 0, 0));
            List<Node> list = shapes(p);
            Rectangle r = p.view_controller.epiPlot.rect;
            assertEquals(r.getX() + r.getWidth() * 0.75, ((Circle)list.get(list.size() - 1)).getCenterX(), 1e-6);
        });
        FxTest.run(p::CloseView);
    }

    @Test
    void mapCrossing180DrawsGridAndEnds() throws Exception {
        Stage owner = FxTest.call(Stage::new);
        Setting s = new Setting();
        s.setMapPath(map(0xFFFFFF));
        s.setMapStLat(10); s.setMapEnLat(-10);
        // The map runs from 170E to 170W, a 20 degree span across 180. So 175W, counted as 185,
        // maps to (185 − 170) / 20 = 0.75, and 160E falls outside.
        s.setMapStLon(170); s.setMapEnLon(-170);
        s.setAspectRatioFix(false);
        s.setGrid(true);
        s.setGridLonStart(170); s.setGridLonStep(5);
        s.setGridLatStart(-10); s.setGridLatStep(5);
        s.setEpiPath(text("epi.txt", "2020 01 01 00 00 00.0 0.0 -175.0 10.0 3.0\n2020 01 01 00 00 00.5 0.0 160.0 10.0 3.0\n"));
        EpiCenter p = loaded(s, owner);
        assertEquals(0, FxTest.call(() -> p.ShowView(owner)));
        FxTest.waitFx(300);
        FxTest.run(() -> p.SetViewTime(LocalDateTime.of(2020, 1, 1, 0, 0, 1)));
        FxTest.run(() -> {
            Rectangle r = p.view_controller.epiPlot.rect;
            PixelReader pr = p.view_controller.epiPlot.canvas.snapshot(null, null).getPixelReader();
            // ty is two pixels below the map rectangle, where the tick marks are sampled.
            int ty = (int)(r.getY() + r.getHeight()) + 2;
            // 経度目盛 170E,175E,180,175W,170W が 1/4 ごと, その間には無い
            for (int k = 0; k <= 8; k++) {
                // The x positions step in eighths. Even k falls on a 5 degree step (20 / 4), where
                // a tick must be dark; odd k lies halfway between ticks, where it must stay light.
                int x = (int)(r.getX() + r.getWidth() * k / 8);
                // Taking the darker of two adjacent pixels still finds a tick drawn one pixel to
                // the right after rounding.
                double dark = Math.min(pr.getColor(x, ty).getBrightness(), pr.getColor(x + 1, ty).getBrightness());
                assertEquals(k % 2 == 0, dark < 0.7, "tick " + k);
            }
            // 175W の震央は 3/4 の位置, 160E は地図の外
            List<Node> cir = shapes(p);
            // Two shapes are expected even though only the 175W record lies inside the map.
            assertEquals(2, cir.size());
            assertEquals(r.getX() + r.getWidth() * 0.75, ((Circle)cir.get(0)).getCenterX(), 1e-6);
        });
        FxTest.run(p::CloseView);
    }

    @Test
    void settingDialogCheckCountsEventsInsideMap() throws Exception {
        Stage owner = FxTest.call(Stage::new);
        EpiCenter p = loaded(japan(), owner);
        AtomicInteger result = new AtomicInteger(-9);
        // ShowSetting is queued rather than run directly, so this thread can poll; result stays -9
        // until it returns.
        FxTest.run(() -> Platform.runLater(() -> result.set(p.ShowSetting(owner))));
        while (FxTest.call(() -> p.set_stage == null || !p.set_stage.isShowing())) Thread.sleep(100);

        FxTest.messages.clear();
        FxTest.run(() -> {
            TextField stlat = (TextField)p.set_stage.getScene().lookup("#mapStLatText");
            // Check counts records inside the map regardless of period. With the north edge at
            // 36N, the 38N and 10N rows fall outside, leaving 4 of the 6.
            stlat.setText("36.0");   // 38N の 1 件が外へ
            // The Check button is found among the siblings of #epiFileText.
            for (Node n : ((Parent)p.set_stage.getScene().lookup("#epiFileText").getParent()).getChildrenUnmodifiable()) {
                if (n instanceof Button && ((Button)n).getText().equals("Check")) ((Button)n).fire();
            }
        });
        assertEquals(List.of("Epicenter File Check : 4 record found."), FxTest.messages);

        FxTest.run(() -> ((Button)p.set_stage.getScene().lookup("#okButton")).fire());
        while (result.get() == -9) FxTest.waitFx(100);
        // OK must make ShowSetting return 1 and keep the edited latitude in the setting.
        assertEquals(1, result.get());
        assertEquals(36.0, p.setting.getMapStLat());
    }
}
