/*
 * Runs the LorviTo mirroring app end to end against an in-process SFTP server on a free local
 * port. Each test writes files under remote or local and a setting XML with an encrypted password.
 * It then starts the app on that file and polls the window until the Start button returns, then
 * reads the log list. During each test, user.home points at the temp directory, where known_hosts
 * holds the server key; stopServer restores it. The setting dialog and the per-user password
 * encryption are also checked.
 */
package lorvito;

import static org.junit.jupiter.api.Assertions.*;

import PrileRio.FxTest;
import PrileRio.ScUtils;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// 127.0.0.1 の空きポートで動く SFTP サーバ (Apache MINA sshd) に対して試す
public class LorviToTest {

    @TempDir
    Path tmp;
    /**
     * remote is the server's file-system root and local is the mirror folder on this side.
     */
    Path remote, local;
    SshServer sshd;
    /**
     * The original user.home, put back in stopServer.
     */
    String home;

    @BeforeEach
    void startServer() throws Exception {
        remote = Files.createDirectories(tmp.resolve("remote"));
        local = Files.createDirectories(tmp.resolve("local"));
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 binds a free port; getPort() returns the real one after start.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only tester with secret is accepted, which the wrong-password test relies on.
        sshd.setPasswordAuthenticator((user, pass, session) -> user.equals("tester") && pass.equals("secret"));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // The remote root maps to the remote directory, so RemotePath /data is remote/data.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(remote));
        sshd.start();
        // サーバの鍵を登録した known_hosts を置く
        home = System.getProperty("user.home");
        // Done before any test starts the app, so the app sees the temp directory as home.
        System.setProperty("user.home", tmp.toString());
        knownHosts(sshd.getKeyPairProvider());
    }

    @AfterEach
    void stopServer() throws Exception {
        System.setProperty("user.home", home);
        sshd.stop(true);
    }

    private void knownHosts(KeyPairProvider keys) throws Exception {
        Path p = Files.createDirectories(tmp.resolve(".ssh")).resolve("known_hosts");
        // Non-default ports are written as [host]:port, followed by the first host public key.
        Files.writeString(p, "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(keys.loadKeys(null).iterator().next().getPublic()) + "\n");
    }

    private static void write(Path p, String text, long mtime) throws Exception {
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
        // The time is in epoch milliseconds and is set after writing, because writing updates it.
        p.toFile().setLastModified(mtime);
    }

    private String settingFile(Setting.UpDownMode mode, String passwd, int numfile) throws Exception {
        Setting s = new Setting();
        s.UpDown = mode;
        s.RemoteHost = "127.0.0.1";
        s.Port = sshd.getPort();
        s.UserName = "tester";
        // Encrypted under the same user name the setting carries, since the key comes from that
        // name.
        s.Password = PasswordUtil.EncryptPassword("tester", passwd);
        s.RemotePath = "/data";
        s.LocalPath = local.toString();
        // 0 turns the file-count limit off.
        s.NumFileUse = numfile > 0;
        s.NumFile = numfile;
        String path = tmp.resolve("setting.xml").toString();
        assertTrue(ScUtils.WriteXML(path, s));
        return path;
    }

    // 引数の設定ファイルで起動 (すぐにミラー開始)
    private Stage startApp(String path) throws Exception {
        // Static, so each test sets it before start, in place of a command-line argument.
        LorviTo.settingPath = path;
        return FxTest.call(() -> {
            Stage stage = new Stage();
            new LorviTo().start(stage);
            return stage;
        });
    }

    // 終わるまで待ってログを返す
    @SuppressWarnings("unchecked")
    private List<String> waitLog(Stage stage) throws Exception {
        // Up to 300 polls of 100 ms, about 30 seconds.
        for (int i = 0; i < 300; i++) {
            List<String> log = FxTest.call(() -> {
                Button b = (Button)stage.getScene().lookup("#startButton");
                // The label reads Start again when a run has ended; the log is copied on the FX
                // thread.
                return b.getText().equals("Start") ? new ArrayList<>(((ListView<String>)stage.getScene().lookup("#logListView")).getItems()) : null;
            });
            if (log != null)
                return log;
            Thread.sleep(100);
        }
        fail("mirror did not end");
        return null;
    }

    private static long count(List<String> log, String text) {
        return log.stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void downloadTreeKeepsNewestFiles() throws Exception {
        // Four remote files with equal times in two date folders, with a limit of 3 files.
        write(remote.resolve("data/20260101/a1.txt"), "a1", 1700000000000L);
        write(remote.resolve("data/20260101/a2.txt"), "a2", 1700000000000L);
        write(remote.resolve("data/20260102/b1.txt"), "b1", 1700000000000L);
        write(remote.resolve("data/20260102/b2.txt"), "b2", 1700000000000L);
        // 古い名前は手元からも消える
        write(local.resolve("20260101/a1.txt"), "a1", 1700000000000L);
        Stage stage = startApp(settingFile(Setting.UpDownMode.Download, "secret", 3));
        List<String> log = waitLog(stage);
        FxTest.run(stage::close);
        assertEquals(1, count(log, "Download End: Success."), log.toString());
        // Only three are fetched: a1 is left out and its local copy is removed, as asserted below.
        assertEquals(3, count(log, "Download File:"), log.toString());
        assertEquals("b2", Files.readString(local.resolve("20260102/b2.txt")));
        assertTrue(Files.exists(local.resolve("20260102/b1.txt")));
        assertTrue(Files.exists(local.resolve("20260101/a2.txt")));
        assertFalse(Files.exists(local.resolve("20260101/a1.txt")));
    }

    @Test
    void uploadSendsUnchangedFilesOnce() throws Exception {
        Files.createDirectories(remote.resolve("data"));
        // ミリ秒の端数がある時刻
        write(local.resolve("20260101/a1.txt"), "a1", 1700000000500L);
        write(local.resolve("20260101/a2.txt"), "a2", 1700000001700L);
        Stage stage = startApp(settingFile(Setting.UpDownMode.Upload, "secret", 0));
        List<String> log = waitLog(stage);
        assertEquals(2, count(log, "Upload File:"), log.toString());
        assertEquals("a2", Files.readString(remote.resolve("data/20260101/a2.txt")));
        // A second run over unchanged files.
        FxTest.run(() -> ((Button)stage.getScene().lookup("#startButton")).fire());
        log = waitLog(stage);
        FxTest.run(stage::close);
        assertEquals(1, count(log, "Upload End: Success."), log.toString());
        assertEquals(0, count(log, "Upload File:"), log.toString());
    }

    @Test
    void wrongPasswordIsLogged() throws Exception {
        write(remote.resolve("data/a1.txt"), "a1", 1700000000000L);
        Stage stage = startApp(settingFile(Setting.UpDownMode.Download, "wrong", 0));
        List<String> log = waitLog(stage);
        FxTest.run(stage::close);
        assertEquals(1, count(log, "Connect failed."), log.toString());
        assertEquals(1, count(log, "Download End: Error."), log.toString());
        try (var files = Files.list(local)) {
            // The failed login leaves the local folder empty.
            assertEquals(0, files.count());
        }
    }

    @Test
    void uploadClosesLocalDirectories() throws Exception {
        Files.createDirectories(remote.resolve("data"));
        // Fifty local folders; each one left open would show up in the descriptor count.
        for (int i = 0; i < 50; i++)
            Files.createDirectories(local.resolve("d" + i));
        // This bean type exists only on Unix-like JVMs, so the test needs one.
        var os = (com.sun.management.UnixOperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
        Stage stage = startApp(settingFile(Setting.UpDownMode.Upload, "secret", 0));
        waitLog(stage);
        // The baseline is taken after the first run, so only the second run's growth is measured.
        long before = os.getOpenFileDescriptorCount();
        FxTest.run(() -> ((Button)stage.getScene().lookup("#startButton")).fire());
        List<String> log = waitLog(stage);
        FxTest.run(stage::close);
        assertEquals(1, count(log, "Upload End: Success."), log.toString());
        assertTrue(os.getOpenFileDescriptorCount() - before < 25, before + " -> " + os.getOpenFileDescriptorCount());
    }

    @Test
    void unknownOrChangedHostKeyIsRefused() throws Exception {
        write(remote.resolve("data/a1.txt"), "a1", 1700000000000L);
        // With no known_hosts, the connection must be refused.
        Files.delete(tmp.resolve(".ssh/known_hosts"));
        Stage stage = startApp(settingFile(Setting.UpDownMode.Download, "secret", 0));
        List<String> log = waitLog(stage);
        assertEquals(1, count(log, "Connect failed."), log.toString());
        // 別の鍵が登録されている
        knownHosts(new SimpleGeneratorHostKeyProvider());
        FxTest.run(() -> ((Button)stage.getScene().lookup("#startButton")).fire());
        log = waitLog(stage);
        FxTest.run(stage::close);
        assertEquals(1, count(log, "Connect failed."), log.toString());
        try (var files = Files.list(local)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void unreadableSettingArgumentIsReported() throws Exception {
        FxTest.messages.clear();
        // A file that does not exist, which must produce a load error message.
        Stage stage = startApp(tmp.resolve("none.xml").toString());
        FxTest.run(stage::close);
        assertTrue(FxTest.messages.get(0).startsWith("Read : Setup can not be loaded."), FxTest.messages.toString());
    }

    @Test
    void settingDialogStoresPasswordEncrypted() throws Exception {
        Setting s = new Setting();
        FxTest.messages.clear();
        FxTest.run(() -> {
            try {
                // The dialog is built directly from its FXML, outside the app.
                FXMLLoader loader = new FXMLLoader(LorviTo.class.getResource("SFtpSetting.fxml"));
                Stage stage = new Stage();
                stage.setScene(new Scene((Parent)loader.load()));
                SFtpSettingController c = loader.getController();
                c.SetSetting(s);
                Scene scene = stage.getScene();
                ((TextField)scene.lookup("#remoteHostText")).setText("127.0.0.1");
                ((TextField)scene.lookup("#userText")).setText("tester");
                ((TextField)scene.lookup("#passwordText")).setText("secret");
                ((TextField)scene.lookup("#localPathText")).setText(local.toString());
                ((CheckBox)scene.lookup("#numFileCheck")).fire();
                // The OK button is found by its text among the nodes with the .button style class.
                scene.getRoot().lookupAll(".button").stream().map(n -> (Button)n).filter(b -> b.getText().equals("OK")).findFirst().get().fire();
                assertTrue(c.Result);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // No messages means the dialog accepted every field.
        assertEquals(List.of(), FxTest.messages);
        assertEquals("tester", s.UserName);
        assertTrue(s.NumFileUse);
        // The stored value must be ciphertext that decrypts only under the same user name.
        assertFalse(s.Password.contains("secret"));
        assertEquals("secret", PasswordUtil.DecryptPassword("tester", s.Password));
    }

    @Test
    void passwordIsKeyedByUser() throws Exception {
        // Empty input returns empty for any user name.
        assertEquals("", PasswordUtil.DecryptPassword("", ""));
        String stored = PasswordUtil.EncryptPassword("tester", "secret");
        assertEquals("secret", PasswordUtil.DecryptPassword("tester", stored));
        // Another user's key fails, and the message names that user.
        Exception e = assertThrows(Exception.class, () -> PasswordUtil.DecryptPassword("other", stored));
        assertTrue(e.getMessage().contains("other"));
    }
}
