/*
 * Writes a WIN-format file made of one-second blocks. Each block holds a 4-byte block size and six
 * BCD time bytes, then per-channel data whose first sample is absolute and whose remaining samples
 * are differences. waves[c] is called with the running sample index, so a wave continues smoothly
 * across seconds.
 */
package PrileRio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.function.IntToDoubleFunction;

// テスト用 : WIN 形式ファイルを作る (チャンネルごとにサンプル番号→カウント値, 差分は 4 バイト)
public class WinTestFile {

    public static void write(Path file, LocalDateTime st, int seconds, int hz, int[] chs, IntToDoubleFunction... waves) throws IOException {
        // A channel takes a 2-byte number, a 2-byte header, a 4-byte first sample and hz-1
        // differences: 404 bytes at 100 Hz, so a second with three channels is 10 + 1212 = 1222
        // bytes.
        int chLen = 8 + (hz - 1) * 4;
        ByteBuffer buf = ByteBuffer.allocate(seconds * (10 + chs.length * chLen));
        for (int s = 0; s < seconds; s++) {
            LocalDateTime t = st.plusSeconds(s);
            buf.putInt(10 + chs.length * chLen);
            for (int v : new int[]{t.getYear() % 100, t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond()}) {
                // In BCD the tens go in the high nibble and the units in the low one, so 45 is
                // written as 0x45.
                buf.put((byte)(((v / 10) << 4) | (v % 10)));
            }
            for (int c = 0; c < chs.length; c++) {
                buf.putShort((short)chs[c]);
                // The sample-size code takes the top 4 bits and the rate the low 12 bits, so hz
                // has to stay below 4096.
                buf.putShort((short)((4 << 12) | hz));
                int prev = (int)Math.round(waves[c].applyAsDouble(s * hz));
                buf.putInt(prev);
                for (int i = 1; i < hz; i++) {
                    int x = (int)Math.round(waves[c].applyAsDouble(s * hz + i));
                    buf.putInt(x - prev);
                    prev = x;
                }
            }
        }
        Files.write(file, buf.array());
    }
}
