/*
 * Runs the window that mirrors a directory tree between a local folder and an SFTP server in
 * either direction, optionally repeating on a minute, hour or day schedule. The Start button hands
 * the work to one background task: SftpThread connects through the inner SftpClient, walks the
 * tree with SftpDownload or SftpUpload, then waits in ScheduleWait before the next run. The worker
 * and the FX thread share the volatile cancelFlag, set by StopMirror and polled between steps, and
 * the counters dstCnt and dstLimit that cap how many files stay in the destination. Log lines and
 * button changes from the worker are posted to the FX thread with Platform.runLater. Settings are
 * loaded, edited and saved as XML through the menu actions.
 */
package lorvito;

import PrileRio.FxUtils;
import PrileRio.ScGraph.ScTime;
import PrileRio.ScUtils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class LorviToViewController implements Initializable {
    /**
     * Current settings, replaced by LoadSetting and read by the worker on every run.
     */
    private Setting setting;
    /**
     * Path of the last loaded or saved settings file; empty until one is known, which disables
     * plain Save.
     */
    private String settingPath;
    /**
     * Files handled so far in the current run, shared across all recursion levels of one transfer
     * and reset at the start of each run.
     */
    private int dstCnt;
    /**
     * Maximum number of files kept in the destination; zero means no limit.
     */
    private int dstLimit;

    @FXML
    private ListView<String> logListView;
    @FXML
    private Button startButton;
    @FXML
    private MenuItem saveMenuItem;
    @FXML
    private Menu editMenu;
    @FXML
    private MenuItem readMenuItem;
    @FXML
    private Label settingLabel;

    private ExecutorService service;
    private Future future;
    /**
     * Written on the FX thread by StopMirror and read by the worker, so it must stay volatile for
     * the worker to see the change.
     */
    private volatile boolean cancelFlag;

    /**
     * Called after initialize, LoadSetting and an accepted settings dialog so the label matches
     * the current setting.
     */
    private void SetSettingLabel() {
        settingLabel.setText(setting.UpDown.name() + " From:" + setting.RemoteHost + ":" + setting.RemotePath + " To:" + setting.LocalPath);
    }

    /**
     * Passes a null event, which startButtonAction never reads.
     */
    public void autoStart() {
        startButtonAction(null);
    }

    /**
     * Called by FXMLLoader after injecting the fields; a default Setting gives the label values
     * before any file is loaded.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        settingPath = "";
        setting = new Setting();
        service = null;
        future = null;
        SetSettingLabel();
    }

    @FXML
    private void startButtonAction(ActionEvent event) {
        // The button text doubles as the run state: "Start" means idle, anything else means a run
        // is active and the click cancels it.
        if (startButton.getText().equals("Start")) {
            cancelFlag = false;
            logListView.getItems().clear();
            readMenuItem.setDisable(true);
            editMenu.setDisable(true);
            AddLog("Start");
            StartMirror();
            startButton.setText("Cancel");
        } else {
            StopMirror();
        }
    }

    /**
     * Each start creates a fresh pool that runs exactly one task.
     */
    private void StartMirror() {
        service = Executors.newCachedThreadPool();
        Runnable command = new Runnable() {
            @Override
            public void run() {
                try {
                    SftpThread();
                } catch (Exception e) {
                    System.out.println("ng " + e.getMessage());
                }
                // Reached whether SftpThread ended normally or threw, so the UI is always returned
                // to the idle state.
                System.out.println("ok");
                try {
                    Platform.runLater(() -> {
                        startButton.setText("Start");
                        readMenuItem.setDisable(false);
                        editMenu.setDisable(false);
                    });
                } catch (Exception e) {
                    System.out.print(e.getMessage());
                }
            }
        };
        try {
            future = service.submit(command);
        } catch (Exception e) {
            System.out.print(e.getMessage());
        } finally {
            // Shutdown right after submit lets the queued task finish but accepts no more, so
            // StopMirror's awaitTermination returns once the worker ends.
            service.shutdown();
        }
    }

    /**
     * Does nothing unless a task was submitted; clearing future in finally makes a second call a
     * no-op.
     */
    public void StopMirror() {
        if (future != null) {
            // The worker polls this after connecting, before each directory entry and once per
            // second while waiting for the schedule.
            cancelFlag = true;
            System.out.println("cancel");
            try {
                // The caller blocks until the worker finishes or one minute passes.
                service.awaitTermination(1, TimeUnit.MINUTES);
                System.out.println("await");
            } catch (Exception e) {
                System.out.print(e.getMessage());
            } finally {
                future = null;
            }
        }
    }

    /**
     * Sleeps until the next scheduled time, returning 0 when it is reached, -2 when cancelled and
     * -1 for an unscheduled mode or an interrupt; SftpThread repeats only on 0.
     */
    private int ScheduleWait() {
        // Dropping sub-seconds makes the comparisons below work on whole seconds.
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        LocalDateTime next = now;
        switch (setting.Schedule) {
            case Minute:
                next = next.withSecond(setting.Second);
                // A target at or before now has already passed: for Minute with Second 30 at
                // 10:15:45, 10:15:30 becomes 10:16:30; the Hour and Day cases move forward one
                // hour or day the same way.
                if (!next.isAfter(now))
                    next = next.plusMinutes(1);
                break;
            case Hour:
                next = next.withMinute(setting.Minute).withSecond(setting.Second);
                if (!next.isAfter(now))
                    next = next.plusHours(1);
                break;
            case Day:
                next = next.withHour(setting.Hour).withMinute(setting.Minute).withSecond(setting.Second);
                if (!next.isAfter(now))
                    next = next.plusDays(1);
                break;
            // Any other mode returns -1, which ends the scheduling loop.
            default:
                return -1;
        }
        AddLog("Next will start at " + next.format(ScTime.dtf));
        try {
            // Polls once a second, so start may be up to a second late and cancel takes up to a
            // second to be noticed.
            while (!LocalDateTime.now().isAfter(next)) {
                if (cancelFlag) {
                    AddLog("Scheduling canceled.");
                    return -2;
                }
                Thread.sleep(1000);
            }

        } catch(InterruptedException e) {
            return -1;
        }
        return 0;
    }

    /**
     * Body of the worker task: one transfer per pass, repeated while ScheduleWait returns 0.
     */
    private void SftpThread() {
        SftpClient client = new SftpClient();

        // The same SftpClient is reused for every pass; Connect opens a new session each time and
        // finally closes it.
        do {
            try {
                if (setting.NumFileUse)
                    dstLimit = setting.NumFile;
                else
                    dstLimit = 0;
                dstCnt = 0;
                // The stored password is decrypted with the user name on every pass.
                String passwd = PasswordUtil.DecryptPassword(setting.UserName, setting.Password);
                if (client.Connect(setting.RemoteHost, setting.Port, setting.UserName, passwd)) {
                    if (setting.UpDown == Setting.UpDownMode.Download) {
                        int ret = SftpDownload(client, setting.RemotePath, setting.LocalPath);
                        if (ret >= 0)
                            AddLog("Download End: Success.");
                        else if (ret == -2) {
                            AddLog("Download End: Cancel.");
                            // A cancelled transfer leaves the loop without waiting for the next
                            // schedule.
                            break;
                        } else
                            AddLog("Download End: Error.");
                    } else {
                        int ret = SftpUpload(client, setting.RemotePath, setting.LocalPath);
                        if (ret >= 0)
                            AddLog("Upload End: Success.");
                        else if (ret == -2) {
                            AddLog("Upload End: Cancel.");
                            break;
                        } else
                            AddLog("Upload End: Error.");
                    }
                } else {
                    // A failed connection ends the worker completely, even when a schedule is set.
                    if (setting.UpDown == Setting.UpDownMode.Download)
                        AddLog("Download End: Error.");
                    else
                        AddLog("Upload End: Error.");
                    return;
                }
            } catch (InterruptedException ie) {
                // Thrown by Connect when cancel was requested during connecting; the loop then
                // continues to ScheduleWait, which sees cancelFlag and returns -2.
                AddLog("Cancel.");
            } catch (Exception e) {
                AddLog("Error: " + e.getMessage());
            } finally {
                client.Disconnect();
            }
            // With no schedule the pass runs once.
            if (setting.Schedule == Setting.ScheduleMode.None)
                break;
        } while(ScheduleWait() == 0);
    }

    /**
     * Recursively copies remote files under remotepath into localpath, returning 0 on success, -1
     * if any entry failed and -2 on cancel; later entries are still tried after an error.
     */
    private int SftpDownload(SftpClient client, String remotepath, String localpath) {
        int ret = 0;

        if (cancelFlag)
            return -2;

        try {
            List<ChannelSftp.LsEntry> list = client.getLsEntryList(remotepath);
            if (list == null)
                return -1;
            // Descending name order decides which files survive a limit: with NumFile 3 and files
            // a, b, c, d, the files d, c, b are kept and a is deleted locally.
            list.sort((a,b) -> b.getFilename().compareTo(a.getFilename()));
            for (ChannelSftp.LsEntry entry : list) {
                if (cancelFlag)
                    return -2;
                // The remote listing includes the current and parent directory entries, which must
                // not be recursed into.
                if (entry.getFilename().equals(".") || entry.getFilename().equals(".."))
                    continue;
                String lp = localpath + "/" + entry.getFilename();
                String rp = remotepath + "/" + entry.getFilename();
                Path path_lp = Paths.get(lp);
                if (entry.getAttrs().isDir()) {
                    // Once the limit is reached, the whole local directory is deleted instead of
                    // being mirrored.
                    if (dstLimit != 0 && dstCnt >= dstLimit) {
                        if (Files.exists(path_lp))
                            DeleteFiles(path_lp);
                        continue;
                    }
                    if (!Files.exists(path_lp)) {
                        try {
                            Files.createDirectory(path_lp);
                            AddLog("Directry Create: " + lp);
                        } catch (Exception e) {
                            AddLog("Directry Create failed. " + lp + e.getMessage());
                            ret = -1;
                        }
                    }
                    // Re-checked so a failed creation skips recursion while the error is kept in
                    // ret.
                    if (Files.exists(path_lp)) {
                        int r = SftpDownload(client, rp, lp);
                        if (r < 0) {
                            // A negative result from a cancelled subtree is passed up as -2 so the
                            // caller stops at once instead of counting it as an error.
                            if (cancelFlag)
                                return -2;
                            ret = -1;
                        }
                    }
                } else {
                    if (dstLimit != 0 && dstCnt >= dstLimit) {
                        if (Files.exists(path_lp))
                            DeleteFiles(path_lp);
                        continue;
                    }
                    // Counted before any transfer, so files that are already up to date also use
                    // up the limit.
                    dstCnt++;
                    File f = path_lp.toFile();
                    if (f.exists()) {
                        // Remote mtime is in seconds as an int; multiplying by 1000L converts to
                        // milliseconds in long, so it cannot overflow.
                        long rt = entry.getAttrs().getMTime() * 1000L;
                        long lt = f.lastModified();
                        // Download when the remote copy is newer or the sizes differ.
                        if (rt > lt || entry.getAttrs().getSize() != f.length()) {
                            if (!client.Download(rp, lp)) {
                                ret = -1;
                                continue;
                            }
                            // Copying the remote mtime to the local file makes both equal, so the
                            // next run skips the file unless it changes.
                            f.setLastModified(entry.getAttrs().getMTime() * 1000L);
                        }
                    } else {
                        if (!client.Download(rp, lp)) {
                            ret = -1;
                            continue;
                        }
                        f.setLastModified(entry.getAttrs().getMTime() * 1000L);
                    }
                }
            }
            return ret;
        } catch (Exception e) {
            AddLog("Error: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Linear search by exact file name; returns null when absent.
     */
    private ChannelSftp.LsEntry GetRemoteEntry(List<ChannelSftp.LsEntry> list, String fname) {
        for (ChannelSftp.LsEntry entry : list) {
            if (entry.getFilename().equals(fname))
                return entry;
        }
        return null;
    }

    /**
     * Mirror of SftpDownload in the other direction: local entries under localpath are pushed to
     * remotepath with the same return codes, limit and sort order.
     */
    private int SftpUpload(SftpClient client, String remotepath, String localpath) {
        int ret = 0;

        if (cancelFlag)
            return -2;

        try {
            List<Path> list_lp;
            // The stream from Files.list must be closed, hence try-with-resources.
            try (Stream<Path> stream = Files.list(Paths.get(localpath))) {
                list_lp = stream.collect(Collectors.toList());
            }
            list_lp.sort((a,b) -> b.getFileName().compareTo(a.getFileName()));
            List<ChannelSftp.LsEntry> list_rp = client.getLsEntryList(remotepath);
            if (list_rp == null)
                return -1;
            // This list is searched only by name, so its order has no effect on which files are
            // chosen.
            list_rp.sort((a,b) -> b.getFilename().compareTo(a.getFilename()));
            for (Path path_lp : list_lp) {
                if (cancelFlag)
                    return -2;
                String fname = path_lp.getFileName().toString();
                if (fname.equals(".") || fname.equals(".."))
                    continue;
                String lp = localpath + "/" + fname;
                String rp = remotepath + "/" + fname;
                if (path_lp.toFile().isDirectory()) {
                    // Past the limit, an existing remote directory is removed recursively instead
                    // of being updated.
                    if (dstLimit != 0 && dstCnt >= dstLimit) {
                        if (GetRemoteEntry(list_rp, fname) != null)
                            client.DeleteDir(rp);
                        continue;
                    }
                    // Created only when missing remotely; a failed mkdir skips the whole subtree.
                    if (GetRemoteEntry(list_rp, fname) == null) {
                        if (!client.MakeDir(rp)) {
                            ret = -1;
                            continue;
                        } else
                            AddLog("Directry Create: " + lp);
                    }
                    // A directory whose name exists remotely is recursed into without checking
                    // that the remote entry is a directory.
                    int r = SftpUpload(client, rp, lp);
                    if (r < 0) {
                        if (cancelFlag)
                            return -2;
                        ret = -1;
                    }
                } else {
                    // Past the limit, an existing remote file with this name is deleted.
                    if (dstLimit != 0 && dstCnt >= dstLimit) {
                        ChannelSftp.LsEntry entry = GetRemoteEntry(list_rp, fname);
                        if (entry != null)
                            client.DeleteFile(rp);
                        continue;
                    }
                    // Counted whether or not an upload is needed, matching SftpDownload.
                    dstCnt++;
                    ChannelSftp.LsEntry entry = GetRemoteEntry(list_rp, fname);
                    if (entry != null) {
                        File f = path_lp.toFile();
                        long rt = entry.getAttrs().getMTime() * 1000L;
                        // Local time is cut to whole seconds because the remote mtime is stored in
                        // seconds: 5123 ms becomes 5000, equal to the 5 seconds set after the
                        // previous upload, so an unchanged file is not sent again.
                        long lt = f.lastModified() / 1000 * 1000L;
                        if (rt < lt || entry.getAttrs().getSize() != f.length()) {
                            if (!client.Upload(lp, rp)) {
                                ret = -1;
                            } else {
                                // Setting the remote mtime to the local time in seconds keeps the
                                // next comparison equal.
                                int mtime = (int) (f.lastModified() / 1000);
                                client.setMtime(rp, mtime);
                            }
                        }
                    } else {
                        if (!client.Upload(lp, rp)) {
                            ret = -1;
                        } else {
                            int mtime = (int) (path_lp.toFile().lastModified() / 1000);
                            client.setMtime(rp, mtime);
                        }
                    }
                }
            }
            return ret;
        } catch (Exception e) {
            AddLog("Error: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Safe to call from any thread because the update runs later on the FX thread.
     */
    private void AddLog(String message) {
        try {
            Platform.runLater(() -> {
                logListView.getItems().add(LocalDateTime.now().format(ScTime.dtmf) + " : " + message);
                // Keeps at most 1000 lines by dropping the oldest.
                if (logListView.getItems().size() > 1000) {
                    logListView.getItems().remove(0);
                    logListView.refresh();
                }
                // Selecting and scrolling to the newest line keeps the latest message visible.
                logListView.getSelectionModel().selectLast();
                logListView.scrollTo(logListView.getItems().size() - 1);
            });
        } catch (Exception e) {
            System.out.print("log " + e.getMessage());
        }
    }


    /**
     * Inner class so its methods can log through AddLog and read cancelFlag; each method logs its
     * own failure and returns false or null instead of throwing.
     */
    private class SftpClient {
        JSch jsch = new JSch();
        Session session = null;
        ChannelSftp channel = null;
        /**
         * Written by isExist and not read in the shown code.
         */
        SftpATTRS attrs = null;

        public SftpClient() {
        }

        /**
         * Returns false on a connection error after cleaning up; a cancel between the steps throws
         * InterruptedException, which the caller treats as a cancel.
         */
        public boolean Connect(String remote, int port, String user, String pass) throws InterruptedException {
            try {
                jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
                session = jsch.getSession(user, remote, port);
                // Only hosts already in the user's known_hosts file are accepted; an unknown or
                // changed host key fails the connect.
                session.setConfig("StrictHostKeyChecking", "yes");
                session.setPassword(pass);
                session.connect();
                if (cancelFlag)
                    throw new InterruptedException();
                channel = (ChannelSftp)session.openChannel("sftp");
                channel.connect();
                if (cancelFlag)
                    throw new InterruptedException();
                AddLog("Connect success.");
                return true;
            } catch (JSchException e) {
                AddLog("Connect failed. " + e.getMessage());
                Disconnect();
                return false;
            }
        }

        /**
         * Nulling the fields makes repeated calls harmless, which matters because SftpThread calls
         * this in finally even after a failed Connect.
         */
        public void Disconnect() {
            if (channel != null) {
                try {
                    channel.disconnect();
                    channel = null;
                } catch (Exception e) {}
            }
            if (session != null) {
                try {
                    session.disconnect();
                    session = null;
                } catch (Exception e) {
                }
            }
        }

        public boolean ChangeDir(String dir) {
            if (channel == null) return false;
            try {
                channel.cd(dir);
                return true;
            } catch (SftpException e) {
                AddLog("Change Directry failed. [" + dir + "] " + e.getMessage());
                return false;
            }
        }

        public boolean MakeDir(String dir) {
            if (channel == null) return false;
            try {
                channel.mkdir(dir);
                return true;
            } catch (SftpException e) {
                AddLog("Make Directry failed. [" + dir + "] " + e.getMessage());
                return false;
            }
        }

        /**
         * Deletes contents depth-first and removes dir itself only if every child was deleted.
         */
        public boolean DeleteDir(String dir) {
            if (channel == null) return false;
            try {
                // Uses lstat, so a missing path is reported and counted as failure.
                if (!isExist(dir)) {
                    AddLog("Directory not exist. " + dir);
                    return false;
                }

                List<ChannelSftp.LsEntry> list = getLsEntryList(dir);
                boolean errflg = false;
                if (list != null && list.size() > 0) {
                    for (ChannelSftp.LsEntry entry : list) {
                        if (entry.getFilename().equals(".") || entry.getFilename().equals(".."))
                            continue;
                        if (entry.getAttrs().isDir()) {
                            if (!DeleteDir(dir + "/" + entry.getFilename()))
                                errflg = true;
                        } else {
                            if (!DeleteFile(dir + "/" + entry.getFilename()))
                                errflg = true;
                        }
                    }
                }
                // rmdir on a non-empty directory would fail, so any child error stops here.
                if (errflg)
                    return false;
                channel.rmdir(dir);
                AddLog("Delete Directory: " + dir);
                return true;
            } catch (SftpException e) {
                AddLog("Delete Directry failed. [" + dir + "] " + e.getMessage());
                return false;
            }
        }

        public boolean DeleteFile(String fname) {
            if (channel == null) return false;
            try {
                channel.rm(fname);
                AddLog("Delete File: " + fname);
                return true;
            } catch (SftpException e) {
                AddLog("Delete File failed. [" + fname + "] " + e.getMessage());
                return false;
            }
        }

        /**
         * Returns null on failure, which callers treat as an error.
         */
        public List<ChannelSftp.LsEntry> getLsEntryList(String path) {
            try {
                return channel.ls(path);
            } catch (SftpException e) {
                AddLog("List failed. [" + path + "] " + e.getMessage());
                return null;
            }
        }

        /**
         * Reports whether lstat succeeded; any SftpException means false.
         */
        public boolean isExist(String fname) {
            try {
                attrs = channel.lstat(fname);
                return true;
            } catch (SftpException e) {
                return false;
            }
        }

        /**
         * The time is in seconds since the epoch.
         */
        public boolean setMtime(String fname, int mtime) {
            try {
                channel.setMtime(fname, mtime);
                return true;
            } catch (SftpException e) {
                AddLog("Set Lastmodified failed. [" + fname + "] " + e.getMessage());
                return false;
            }
        }

        /**
         * Returns true only when put completed without an SftpException.
         */
        public boolean Upload(String srcname, String dstname) {
            if (channel == null) return false;
            try {
                channel.put(srcname, dstname);
                AddLog("Upload File: " + srcname);
            } catch (SftpException e) {
                AddLog("Upload Error: " + srcname + " " + e.getMessage());
                return false;
            }
            return true;
        }

        /**
         * Returns true only when get completed without an SftpException.
         */
        public boolean Download(String srcname, String dstname) {
            if (channel == null) return false;
            try {
                channel.get(srcname, dstname);
                AddLog("Download File: " + srcname);
            } catch (SftpException e) {
                AddLog("Download Error: " + srcname + " " + e.getMessage());
                return false;
            }
            return true;
        }
    }

    /**
     * Deletes a local file or a whole directory tree, returning false and logging when the walk is
     * aborted.
     */
    public boolean DeleteFiles(Path path) {
        try {
            Files.walkFileTree(path, new DeleteVisitor());
            return true;
        } catch(IOException e) {
            AddLog("Delete failed. [" + path + "] " + e.getMessage());
            return false;
        }

    }

    /**
     * Deletes files as they are visited and each directory after its contents, so directories are
     * empty when removed.
     */
    private class DeleteVisitor extends SimpleFileVisitor<Path> {
        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) throws IOException {
            Files.delete(path);
            return checkNotExist(path, false);
        }

        @Override
        public FileVisitResult postVisitDirectory(Path path, IOException exception) throws IOException {
            // A failure listing the directory's contents is passed on, aborting the walk.
            if (exception == null) {
                Files.delete(path);
                return checkNotExist(path, true);
            } else {
                throw exception;
            }
        }

        /**
         * Confirms the path is gone before continuing; otherwise the thrown IOException stops the
         * walk and DeleteFiles reports it.
         */
        private FileVisitResult checkNotExist(Path path, boolean dir) throws IOException {
            if (!Files.exists(path)) {
                if (dir)
                    AddLog("Delete Directry: " + path);
                else
                    AddLog("Delete File: " + path);
                return FileVisitResult.CONTINUE;
            } else {
                throw new IOException();
            }
        }
    }

    /**
     * Opens the settings editor as a window-modal dialog over the main window.
     */
    private void SettingDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("SFtpSetting.fxml"));
            loader.load();
            SFtpSettingController controller = loader.getController();
            Scene scene = new Scene(loader.getRoot());
            Stage addDialog = new Stage(StageStyle.UTILITY);
            addDialog.setScene(scene);
            addDialog.initOwner(logListView.getScene().getWindow());
            addDialog.initModality(Modality.WINDOW_MODAL);
            addDialog.setTitle("Setting");
            controller.SetSetting(setting);
            // Blocks until the dialog closes; the label is refreshed only when the controller
            // reports Result.
            addDialog.showAndWait();
            if (controller.Result)
                SetSettingLabel();
        } catch (Exception ex) {
            FxUtils.ErrorDialog(logListView.getScene().getWindow(), "Setting", "Dialog create failed. " + ex.getMessage());
        }
    }

    @FXML
    private void settingAction(ActionEvent event) {
        SettingDialog();
    }

    /**
     * Opens a settings file chosen by the user and loads it.
     */
    @FXML
    private void readAction(ActionEvent event) {
        FileChooser dlg = new FileChooser();
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter("Setting File", "*.xml"));
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter("All File", "*.*"));
        // With no file yet, the chooser starts in a "setting" folder under the working directory,
        // created if missing; a failure to create it is ignored.
        if (settingPath.isEmpty()) {
            try {
                if (!Files.exists(Paths.get("setting")))
                    Files.createDirectories(Paths.get("setting"));
                dlg.setInitialDirectory(new File("setting"));
            } catch (IOException e) {}
        } else {
            // The chooser starts at the last used file only if it still exists as a file.
            File d = new File(settingPath);
            if (d.isFile()) {
                dlg.setInitialDirectory(d.getParentFile());
                dlg.setInitialFileName(d.getName());
            }
        }
        File f = dlg.showOpenDialog(logListView.getScene().getWindow());
        if (f != null)
            LoadSetting(f.getAbsolutePath());
    }

    /**
     * Leaves the current setting unchanged when reading fails; the boolean lets LorviTo decide
     * whether to auto-start.
     */
    public boolean LoadSetting(String path) {
        Setting s = (Setting)ScUtils.ReadXML(path);
        // A null result from ReadXML means the file could not be read as a Setting.
        if (s == null) {
            FxUtils.ErrorDialog(logListView.getScene().getWindow(), "Read", "Setup can not be loaded. " + path);
            return false;
        }
        // Remembered only on success, so plain Save then writes back to this file.
        settingPath = path;
        setting = s;
        saveMenuItem.setDisable(false);
        SetSettingLabel();
        return true;
    }

    /**
     * On success the path becomes the target of later plain saves.
     */
    private boolean SaveSetting(String path) {
        if (!ScUtils.WriteXML(path, setting)) {
            FxUtils.ErrorDialog(logListView.getScene().getWindow(), "Save", "Setup can not be saved. " + path);
            return false;
        }
        settingPath = path;
        saveMenuItem.setDisable(false);
        return true;
    }

    /**
     * Uses the same starting-folder rules as readAction, but for a save dialog.
     */
    @FXML
    private void saveasAction(ActionEvent event) {
        FileChooser dlg = new FileChooser();
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter("Setting File", "*.xml"));
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter("All File", "*.*"));
        if (settingPath.isEmpty()) {
            try {
                if (!Files.exists(Paths.get("setting")))
                    Files.createDirectories(Paths.get("setting"));
                dlg.setInitialDirectory(new File("setting"));
            } catch (IOException e) {}
        } else {
            File d = new File(settingPath);
            if (d.isFile()) {
                dlg.setInitialDirectory(d.getParentFile());
                dlg.setInitialFileName(d.getName());
            }
        }
        File f = dlg.showSaveDialog(logListView.getScene().getWindow());
        if (f != null)
            SaveSetting(f.getAbsolutePath());
    }

    @FXML
    private void saveAction(ActionEvent event) {
        // Nothing happens until a path is known from a load or Save As.
        if (settingPath.isEmpty())
            return;
        SaveSetting(settingPath);
    }

    @FXML
    private void closeAction(ActionEvent event) {
        Platform.exit();
    }

    @FXML
    private void aboutAction(ActionEvent event) {
        FxUtils.InformationDialog(logListView.getScene().getWindow(),
                "LorviTo", "Version 1.01" + System.lineSeparator() + "Copyright(c) 2017-2018, Example Works");
    }

}
