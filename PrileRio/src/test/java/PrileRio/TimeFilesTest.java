/*
 * Creates one-byte files, one per minute, in a temporary folder and checks TimeFiles against them.
 * The cases are a range search repeated with a different pattern, a real-time search that must see
 * files created later, and reading the file tree while the folder watch adds an entry.
 */
package PrileRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TimeFilesTest {

    static final LocalDateTime T0 = LocalDateTime.of(2024, 6, 15, 12, 30);

    @TempDir
    Path dir;

    // 1分ごとのファイル 24061512.30 ～
    void files(int... minutes) throws Exception {
        // Only the name matters: two-digit minute suffixes on a fixed prefix.
        for (int m : minutes) Files.write(dir.resolve(String.format("24061512.%02d", m)), new byte[]{0});
    }

    @Test
    public void rangeSearchAgainUsesTheNewPattern() throws Exception {
        files(29, 30, 31, 32);
        TimeFiles tf = new TimeFiles();
        tf.Search(dir.toString(), "%y%M%D/%h.%m", 0, true, T0, T0.plusMinutes(1));
        // The earlier call used a pattern with a subfolder. With the flat pattern, minutes 29 and
        // 32 fall outside the one-minute range, so the expected 2 are minutes 30 and 31, and the
        // first time is the range start.
        assertEquals(2, tf.Search(dir.toString(), "%y%M%D%h.%m", 0, true, T0, T0.plusMinutes(1)));
        assertEquals(T0, tf.getFirstTime());
    }

    @Test
    public void realTimeFindsANewerFile() throws Exception {
        files(30, 31);
        TimeFiles tf = new TimeFiles();
        assertEquals(2, tf.RealSearch(dir.toString(), "%y%M%D%h.%m", 0, 600000, null));
        files(33);
        assertEquals(dir.resolve("24061512.33"), tf.getClosestPastFile(T0.plusMinutes(4)));
        files(35);
        assertEquals(dir.resolve("24061512.35"), tf.getClosestPastFile(T0.plusMinutes(6)));
    }

    @Test
    public void fileListCanBeReadWhileTheWatchAddsAFile() throws Exception {
        files(30, 31);
        TimeFiles tf = new TimeFiles();
        CountDownLatch added = new CountDownLatch(1);
        assertEquals(2, tf.RealSearch(dir.toString(), "%y%M%D%h.%m", 0, 600000, map -> added.countDown()));
        try {
            // If the file were created before the watch is registered, its event could be missed.
            Thread.sleep(1000);     // 監視の登録を待つ
            int cnt = 0;
            for (Map.Entry<LocalDateTime, Path> entry : tf.fileTree.entrySet()) {
                // The new file is created at the first entry, and the loop waits for the watch
                // callback; iteration must then continue without throwing, and the tree must end
                // with three entries.
                if (cnt++ == 0) {
                    files(32);
                    assertTrue(added.await(10, TimeUnit.SECONDS));
                }
            }
            assertTrue(cnt >= 2);
            assertEquals(3, tf.fileTree.size());
        } finally {
            // Ends the watch started by RealSearch even when an assertion fails.
            tf.Close();
        }
    }
}
