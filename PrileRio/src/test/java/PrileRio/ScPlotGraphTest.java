/*
 * Builds a 60-second WIN file at 10 Hz for one channel, opens it as a real-time source in an
 * ScPlotGraph, then zooms to a 20-second window in the middle. The graph must keep all 60 seconds
 * loaded in its first stplist entry while its x axis spans 20000 ms. ClearData runs in finally,
 * even when an assertion fails.
 */
package PrileRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import PrileRio.ScGraph.ScChannel;
import PrileRio.ScGraph.ScPlotGraph;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ScPlotGraphTest {

    static final LocalDateTime T0 = LocalDateTime.of(2024, 6, 15, 12, 30);

    @TempDir
    Path dir;

    @Test
    public void realTimeZoomReloadsTheData() throws Exception {
        WinTestFile.write(dir.resolve("24061512.30"), T0, 60, 10, new int[]{1}, i -> i % 10);
        ScPlotGraph plot = FxTest.call(() -> {
            ScPlotGraph p = new ScPlotGraph(new Pane(), true, false);
            p.AddChannel(new ScChannel(1, "ST01 U", 1.0, 1.0, 0.0, "m/s"));
            assertEquals(1, p.SetRealTimeFile(dir.toString(), "%y%M%D%h.%m", 120000));
            return p;
        });
        try {
            assertTrue(FxTest.call(() -> plot.SetTimeLength(T0.plusSeconds(30), 20000)));
            FxTest.waitFx(300);
            assertEquals(60, plot.stplist.get(0).secMap.size());
            assertEquals(20000, plot.xaxis.rangeMilli);
        } finally {
            FxTest.run(plot::ClearData);
        }
    }
}
