/*
 * Runs the copy job inside a modal progress window. SetSetting initialises SrcFiles and OutFiles
 * from the setting, binds the progress bar and text to a ConvTask and submits it to a
 * single-thread executor. The task searches the source files and copies each one to the next out
 * path, reporting progress as it goes. When the task succeeds, its return code goes into Result
 * and the window is hidden, which releases the caller's showAndWait. Cancel only sets a flag that
 * the task checks before each file.
 */
package pelviren;

import PrileRio.FxUtils;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

public class TimeNameViewController implements Initializable {

    /**
     * Atomic because it is set on the FX thread and read on the worker thread. It is checked once
     * per file, so a copy already in progress finishes.
     */
    private final AtomicBoolean cancelFlag = new AtomicBoolean(false);
    private FxUtils fxUtils;
    private SrcFiles srcFiles;
    private OutFiles outFiles;
    private Task<Integer> task = null;

    // -1: error, 0: success, 1: cancelled
    public int Result;

    @FXML
    private ProgressBar progBar;
    @FXML
    private Label progText;
    @FXML
    private Label srcText;
    @FXML
    private Label outText;

    public String getProgText() {
        return progText.getText();
    }

    /**
     * Resets Result to 0 and needs progBar to sit in a scene with a window. It returns false
     * without starting anything if either Init fails.
     */
    public boolean SetSetting(Setting setting) {
        Result = 0;

        fxUtils = new FxUtils(progBar.getScene().getWindow());

        srcFiles = new SrcFiles(progBar.getScene().getWindow());
        outFiles = new OutFiles(progBar.getScene().getWindow());

        if (!srcFiles.Init(setting)) {
            return false;
        }
        if (!outFiles.Init(setting)) {
            return false;
        }

        task = new ConvTask();
        progBar.progressProperty().unbind();
        progBar.progressProperty().bind(task.progressProperty());
        progText.textProperty().bind(task.messageProperty());

        // Handlers run on the FX thread. ConvTask catches its own exceptions and returns -1, so
        // success is the normal way to finish. If get throws anyway, the result is taken as 0.
        task.setOnSucceeded(event -> {
            try {
                closeAction(task.get());
            } catch (Exception e) {
                closeAction(0);
            }
        });

        // shutdown after submit lets the single queued task run to completion and then lets the
        // thread end.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.submit(task);
        exec.shutdown();

        return true;
    }

    /**
     * Hiding the window ends the caller's showAndWait, so Result must be stored before the window
     * is hidden.
     */
    private void closeAction(int result) {
        Result = result;
        progBar.getScene().getWindow().hide();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    private void cancelAction(ActionEvent event) {
        cancelFlag.set(true);
    }

    /**
     * Returns -1, 0 or 1 to match Result. With 3 source files, progress moves through 1/3, 2/3 and
     * 3/3, and the last message is "Success 3 files.".
     */
    private class ConvTask extends Task<Integer> {

        @Override
        protected Integer call() throws Exception {
            try {
                updateMessage("Searching...");
                
                if (!srcFiles.Search()) {
                    return -1;
                }

                int total = srcFiles.srcList.size();
                int cnt = 0;
                updateMessage("Converting... " + cnt + "/" + total);

                for (Path src : srcFiles.srcList) {
                    if (cancelFlag.get()) {
                        updateMessage("Cancelled");
                        return 1;
                    }

                    Path dst = outFiles.GetNextFilePath();
                    if (dst == null) {
                        updateMessage("Out file name make failed.");
                        return -1;
                    }

                    // Creates missing parent directories of the target and fails when the parent
                    // exists but is not a directory.
                    Path d = dst.getParent();
                    if (!Files.exists(d)) {
                        try {
                            Files.createDirectories(d);
                        } catch (IOException e) {
                            updateMessage("Failed make directry: " + d + " " + e.getMessage());
                            return -1;
                        }
                    } else if (!Files.isDirectory(d)) {
                        updateMessage("Not directry: " + d);
                        return -1;
                    }

                    try {
                        // The counter is raised before the copy, so the progress shown includes
                        // the file currently being copied.
                        cnt++;
                        updateProgress(cnt, total);
                        updateMessage("Converting... " + cnt + "/" + total);
                        updateFname(src.toString(), dst.toString());
                        // REPLACE_EXISTING overwrites a target that already exists instead of
                        // failing.
                        Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        updateMessage("File copy failed. " + e);
                        return -1;
                    }
                }

                updateMessage("Success " + total + " files.");

                return 0;

            } catch (Exception e) {
                updateMessage("File convert failed. " + e);
                return -1;
            }
        }

        /**
         * These labels are not bound to the task, so their updates go through runLater to reach
         * the FX thread.
         */
        private void updateFname(String src, String dst) {
            Platform.runLater(() -> {
                srcText.setText(src);
                outText.setText(dst);
            });
        }
    }
}
