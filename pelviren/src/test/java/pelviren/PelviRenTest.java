/*
 * Tests the copy tool that renames camera files by time. Each test gets a fresh temp tree of three
 * day folders, each holding three numbered files, and a shared Setting built by setting(). The
 * tests drive the run dialog through execute(), the saved-setting dialog, the output name
 * generator OutFiles and the source search SrcFiles. Their results are checked through progress
 * text, FxTest.messages and the files written under out.
 */
package pelviren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import PrileRio.FxTest;
import PrileRio.ScGraph.ScTime;
import PrileRio.ScUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PelviRenTest {

    @TempDir
    Path dir;
    /**
     * src is the input tree and out receives the copies. makeTree creates both again under the
     * per-test temp dir before each test.
     */
    Path src, out;

    @BeforeEach
    void makeTree() throws Exception {
        src = Files.createDirectories(dir.resolve("src"));
        out = Files.createDirectories(dir.resolve("out"));
        // Makes nine files. Each file's content is "day-i", so a test can tell which source file
        // ended up under which output name.
        for (String day : new String[]{"20180314", "20180315", "20180316"}) {
            for (int i = 1; i <= 3; i++) {
                Path f = src.resolve(day).resolve(String.format("cam_%04d.jpg", i));
                Files.createDirectories(f.getParent());
                Files.writeString(f, day + "-" + i);
            }
        }
    }

    /**
     * Each test starts from this baseline and overrides only the fields it exercises. Only srcPath
     * varies, so a test can point it at a missing folder.
     */
    Setting setting(String srcPath) {
        Setting s = new Setting();
        s.setSrcPath(srcPath);
        s.setSrcPattern("%Y%M%D/cam_%N.jpg");
        s.setOutPath(out.toString());
        s.setOutPattern("%Y%M%D/%h%m%s%S.jpg");
        // Start 10:20:00.000 with a 500 ms step. In copiesFilesToTimeNamesFromStartDay this gives
        // names 102000000, 102000500 and so on up to 102002500 for the six files that are copied.
        s.setStTimeStr("18/03/15 10:20:00.000");
        s.setInterval(500);
        s.setIntervalUnit(ScTime.Unit.MilliSec);
        return s;
    }

    // 実行ダイアログ (コピー処理) を開いて終わるまで待つ
    TimeNameViewController execute(Setting s, boolean expectStart) throws Exception {
        // Loading the FXML and calling SetSetting both run on the FX thread. The boolean that
        // SetSetting returns is asserted against expectStart, so a refused setting fails here when
        // a start was expected.
        TimeNameViewController c = FxTest.call(() -> {
            FXMLLoader loader = new FXMLLoader(TimeNameViewController.class.getResource("TimeNameView.fxml"));
            loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.getRoot()));
            TimeNameViewController ctl = loader.getController();
            assertEquals(expectStart, ctl.SetSetting(s));
            return ctl;
        });
        if (expectStart) {
            // Polls up to 100 times, 100 ms apart, about 10 s in all, until the progress text
            // starts with "Success". On timeout it just returns, and the caller's assertions then
            // fail.
            for (int i = 0; i < 100 && !c.getProgText().startsWith("Success"); i++) FxTest.waitFx(100);
        }
        return c;
    }

    @Test
    public void copiesFilesToTimeNamesFromStartDay() throws Exception {
        TimeNameViewController c = execute(setting(src.toString()), true);
        assertEquals("Success 6 files.", c.getProgText());
        List<String> names;
        try (Stream<Path> st = Files.walk(out)) {
            // Backslashes are turned into slashes so the names match on Windows too. Sorting makes
            // the list order independent of walk order.
            names = st.filter(Files::isRegularFile).map(p -> out.relativize(p).toString().replace('\\', '/')).sorted().collect(Collectors.toList());
        }
        assertEquals(List.of("20180315/102000000.jpg", "20180315/102000500.jpg", "20180315/102001000.jpg",
                "20180315/102001500.jpg", "20180315/102002000.jpg", "20180315/102002500.jpg"), names);
        // The first output holds "20180315-1" and the last holds "20180316-3". So the 20180314
        // files are not copied, and the 15th and 16th fill the six slots in order.
        assertEquals("20180315-1", Files.readString(out.resolve("20180315/102000000.jpg")));
        assertEquals("20180316-3", Files.readString(out.resolve("20180315/102002500.jpg")));
    }

    @Test
    public void savedSettingLoadsAndPatternChecksCount() throws Exception {
        Path xml = dir.resolve("conv.xml");
        // The setting goes through XML on disk and is then read back by the conversion dialog's
        // setSetting, so this test covers both writing and reading.
        assertTrue(ScUtils.WriteXML(xml.toString(), setting(src.toString())));
        // Cleared so that only messages raised by this test are compared at the end.
        FxTest.messages.clear();
        Parent root = FxTest.call(() -> {
            FXMLLoader loader = new FXMLLoader(PelviRen.class.getResource("TimeNameConv.fxml"));
            loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.getRoot()));
            TimeNameConvController ctl = loader.getController();
            ctl.SetStage(stage);
            ctl.setSetting(xml.toString());
            return loader.getRoot();
        });
        FxTest.run(() -> {
            assertEquals(src.toString(), ((TextField)root.lookup("#srcPathText")).getText());
            assertEquals("18/03/15 10:20:00.000", ((TextField)root.lookup("#stTimeText")).getText());
            // Fires every button whose text is Check. The expected result is one source-pattern
            // message reporting all six matching files and one output-pattern message.
            for (Node n : root.lookupAll(".button")) {
                if ("Check".equals(((Button)n).getText())) ((Button)n).fire();
            }
        });
        assertEquals(List.of("Src Pattern Check : 6 file found.", "Out Pattern Check : Success."), FxTest.messages);
    }

    @Test
    public void weekIntervalMakesNamesAWeekApart() throws Exception {
        Setting s = setting(src.toString());
        // Weekly steps with the two-digit-year pattern. The first name is the start day, 180315,
        // and the next is seven days later, 180322.
        s.setOutPattern("%y%M%D.jpg");
        s.setInterval(1);
        s.setIntervalUnit(ScTime.Unit.Week);
        OutFiles o = FxTest.call(() -> new OutFiles(null));
        assertTrue(FxTest.call(() -> o.Init(s)));
        assertEquals(out.resolve("180315.jpg"), o.GetNextFilePath());
        assertEquals(out.resolve("180322.jpg"), o.GetNextFilePath());
    }

    @Test
    public void missingSourceFolderIsRefused() throws Exception {
        FxTest.messages.clear();
        Path missing = dir.resolve("nothing");
        // expectStart is false, so execute skips the polling. The only output is the refusal
        // message, and no day folder is created.
        execute(setting(missing.toString()), false);
        assertEquals(List.of("Src Root Path : " + missing + " is not directory."), FxTest.messages);
        assertFalse(Files.exists(out.resolve("20180315")));
    }

    @Test
    public void searchLeavesNoFolderOpen() throws Exception {
        // Each entry under /proc/self/fd is a link to a file this process has open. The assumption
        // skips the test where that folder does not exist.
        Path fd = Paths.get("/proc/self/fd");
        assumeTrue(Files.isDirectory(fd));
        SrcFiles sf = FxTest.call(() -> new SrcFiles(null));
        assertTrue(FxTest.call(() -> sf.Init(setting(src.toString()))));
        assertTrue(sf.Search());
        assertEquals(6, sf.srcList.size());
        // Link targets are fully resolved paths, so the temp src must be resolved too or
        // startsWith could miss them. Unreadable links map to an empty path that never matches.
        Path real = src.toRealPath();
        List<Path> open;
        try (Stream<Path> st = Files.list(fd)) {
            open = st.map(p -> { try { return Files.readSymbolicLink(p); } catch (Exception e) { return Paths.get(""); } })
                    .filter(p -> p.startsWith(real)).collect(Collectors.toList());
        }
        assertEquals(List.of(), open);
    }

    @Test
    public void numberFolderBeforeTimeFieldsIsSearched() throws Exception {
        // The number field sits in the folder name before the time fields. A single file in
        // run_0001 must still be found with its exact path.
        Path f = Files.createDirectories(dir.resolve("run").resolve("run_0001")).resolve("20180315_102001.jpg");
        Files.writeString(f, "x");
        Setting s = setting(dir.resolve("run").toString());
        s.setSrcPattern("run_%N/%Y%M%D_%h%m%s.jpg");
        SrcFiles sf = FxTest.call(() -> new SrcFiles(null));
        assertTrue(FxTest.call(() -> sf.Init(s)));
        assertTrue(sf.Search());
        assertEquals(List.of(f), sf.srcList);
    }
}
