/*
 * Saves an EpiCenter setting with different point and epicenter charsets, reloads it into a new
 * plugin on the JavaFX thread, and checks both charsets. It then reads a station file written in
 * EUC-JP through GeoPointFile, using the loaded charset and map bounds.
 */
package epicenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import PrileRio.FxTest;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// 設定の文字コードが保存・読込後も保たれ、そのコードのファイルが正しく読めること
public class CharsetSettingTest {

    @TempDir
    Path dir;

    @Test
    public void encodingSurvivesSaveAndLoad() throws Exception {
        Charset euc = Charset.forName("EUC-JP");
        Path pnt = dir.resolve("points.txt");
        // The station name is written in EUC-JP, so it reads back unchanged only with the charset
        // that was loaded.
        Files.writeString(pnt, "東京 35.681 139.767 0.0\n", euc);

        EpiCenter loaded = FxTest.call(() -> {
            Stage stage = new Stage();
            EpiCenter saved = new EpiCenter();
            saved.setting.setPointCharset(euc);
            // The epicenter charset differs from the point charset, so if the two were exchanged
            // on load the asserts below would fail.
            saved.setting.setEpiCharset(Charset.forName("MS932"));
            assertTrue(saved.SaveSetting(stage, dir.toString(), "enc"));
            EpiCenter p = new EpiCenter();
            assertTrue(p.LoadSetting(stage, dir.toString(), "enc"));
            return p;
        });
        assertEquals(euc, loaded.setting.getPointCharset());
        assertEquals(Charset.forName("MS932"), loaded.setting.getEpiCharset());

        Setting s = loaded.setting;
        GeoPointFile file = new GeoPointFile(null, pnt.toString(), s.getPointCharset(),
                s.getMapStLon(), s.getMapStLat(), s.getMapEnLon(), s.getMapEnLat());
        assertTrue(file.Read(false));
        // The first point's name must match the name that was written.
        assertEquals("東京", file.getPntList().get(0).Name);
    }
}
