/*
 * Writes a 20-second WIN file at 100 Hz with 0.5, 5 and 30 Hz sines of 1000 counts on three
 * channels, then reads it back through WinFile. Each second is fed to a filtering ScTimePoints for
 * every channel, and the tests check the peak amplitude left in each band. Each channel gets a
 * cloned Param, so the channels share no filter setting.
 */
package PrileRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import PrileRio.ScGraph.ScChannel;
import PrileRio.ScGraph.ScTimePoints;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// FilterUtil を実際の呼び出し元 (WinFile で読んだチャンネルを ScTimePoints が1秒ずつフィルタ) から確かめる
public class FilterUtilTest {

    static final int HZ = 100;
    static final double[] FREQ = {0.5, 5, 30};   // ch1, ch2, ch3 の正弦波 [Hz]

    @TempDir
    static Path dir;
    static Path win;

    @BeforeAll
    static void makeFile() throws Exception {
        win = dir.resolve("24061512.30");
        WinTestFile.write(win, LocalDateTime.of(2024, 6, 15, 12, 30), 20, HZ, new int[]{1, 2, 3},
                i -> 1000 * Math.sin(2 * Math.PI * FREQ[0] * i / HZ),
                i -> 1000 * Math.sin(2 * Math.PI * FREQ[1] * i / HZ),
                i -> 1000 * Math.sin(2 * Math.PI * FREQ[2] * i / HZ));
    }

    // フィルタ後, 後半10秒の振幅 (チャンネルごと)
    static double[] amplitudes(FilterUtil.Param prm) {
        Map<Integer, ScChannel> chMap = new HashMap<>();
        ScTimePoints[] tp = new ScTimePoints[3];
        // Every packet read from the file is offered to all three ScTimePoints, and each must
        // accept it.
        for (int c = 0; c < 3; c++) {
            ScChannel ch = new ScChannel(c + 1, "CH" + (c + 1), 1, 1, 0, "count");
            ch.setFilterPrm(prm.clone());
            chMap.put(c + 1, ch);
            tp[c] = new ScTimePoints(ch, true);
        }
        for (WinSecPacket wsp : new WinFile().Read(win.toString(), chMap)) {
            for (ScTimePoints p : tp) assertTrue(p.addData(wsp));
        }
        double[] amp = new double[3];
        for (int c = 0; c < 3; c++) {
            // Peaks come only from the time from 10 s after the start onward, so the filter's
            // start-up transient does not count.
            LocalDateTime st = tp[c].stTime.plusSeconds(10);
            for (WinChData d : tp[c].getSecMap(st, tp[c].enTime).values()) {
                for (double v : d.Data) amp[c] = Math.max(amp[c], Math.abs(v));
            }
        }
        return amp;
    }

    static FilterUtil.Param param(FilterUtil.Type type) {
        FilterUtil.Param prm = new FilterUtil.Param();
        prm.type = type;
        prm.hz = HZ;
        // With ap 0.5 and as 5, |H| is 1/sqrt(1.25) = 0.894 at the pass edge and 1/sqrt(26) =
        // 0.196 at the stop edge.
        prm.ap = 0.5;
        prm.as = 5.0;
        return prm;
    }

    @Test
    public void lowpassKeepsSlowSineAndRemovesFastOne() {
        FilterUtil.Param prm = param(FilterUtil.Type.Lowpass);
        prm.fp = 1;
        prm.fs = 4;
        double[] amp = amplitudes(prm);
        // The 0.5 Hz sine lies well inside the pass band, so it keeps nearly all of its 1000
        // counts.
        assertEquals(1000, amp[0], 20);
        assertTrue(amp[1] < 100, "5 Hz " + amp[1]);
        assertTrue(amp[2] < 10, "30 Hz " + amp[2]);
    }

    @Test
    public void highpassKeepsFastSine() {
        FilterUtil.Param prm = param(FilterUtil.Type.Highpass);
        prm.fp = 20;
        prm.fs = 5;
        double[] amp = amplitudes(prm);
        assertTrue(amp[0] < 10, "0.5 Hz " + amp[0]);
        // At 100 Hz a 30 Hz sine advances 108 degrees per sample, so its largest sample is about
        // 951 rather than 1000; the tolerance covers this.
        assertEquals(1000, amp[2], 110);
    }

    @Test
    public void bandpassKeepsItsBand() {
        FilterUtil.Param prm = param(FilterUtil.Type.Bandpass);
        prm.fl = 3;
        prm.fh = 8;
        prm.fs = 20;
        double[] amp = amplitudes(prm);
        assertTrue(amp[0] < 50, "0.5 Hz " + amp[0]);
        // 5 Hz lies inside the 3 to 8 Hz band, so most of its amplitude must survive.
        assertEquals(1000, amp[1], 110);
        assertTrue(amp[2] < 100, "30 Hz " + amp[2]);
    }

    @Test
    public void impossibleParametersAreRefused() {
        FilterUtil.Param prm = param(FilterUtil.Type.Lowpass);
        prm.fp = 10;
        prm.fs = 5;     // 阻止域端が通過域端より下
        // Each impossible case must be refused with a non-zero result.
        assertNotEquals(0, new FilterUtil().SetFilter(prm));
        prm.fp = 1;
        prm.fs = 60;    // ナイキスト周波数を超える
        assertNotEquals(0, new FilterUtil().SetFilter(prm));
        prm.fs = 4;
        prm.as = 0.2;   // 阻止域の減衰が通過域より小さい
        assertNotEquals(0, new FilterUtil().SetFilter(prm));
        FilterUtil.Param bp = param(FilterUtil.Type.Bandpass);
        bp.fl = 3;
        bp.fh = 8;
        bp.fs = 5;      // 阻止域端が通過域の中
        assertNotEquals(0, new FilterUtil().SetFilter(bp));
        // フィルタを作れないチャンネルは生のまま
        assertEquals(1000, amplitudes(prm)[2], 60);
    }
}
