/*
 * Lets tests drive JavaFX from the test thread. start brings the FX runtime up once and keeps it
 * alive when windows close. call hands a task to the FX thread and polls for its result, and while
 * it waits it keeps scheduling closeDialogs so that a blocking Alert cannot stall the task. Texts
 * of closed dialogs collect in messages, which tests clear before an action and read afterwards.
 */
package PrileRio;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

// テスト用 : JavaFX スレッドでの実行と、開いたダイアログ(Alert)の自動クローズ
public class FxTest {

    // 閉じたダイアログの文言 (ヘッダ + 本文)
    public static final List<String> messages = new ArrayList<>();

    public static synchronized void start() {
        try {
            // This throws IllegalStateException when the runtime is already up; the exception is
            // ignored, so every test may call start.
            Platform.startup(() -> {});
        } catch (IllegalStateException e) {
            // 起動済み
        }
        // Without this setting, closing the last test window would end the FX runtime, and later
        // tests could not start it again.
        Platform.setImplicitExit(false);
    }

    // FX スレッドで実行して結果を待つ, その間に開いたダイアログは閉じる
    public static <T> T call(Callable<T> task) throws Exception {
        start();
        CompletableFuture<T> future = new CompletableFuture<>();
        // Any exception or error from the task goes into the future, so future.get rethrows it
        // wrapped in an ExecutionException. call must be used off the FX thread, since this thread
        // sleeps until the FX thread has run the task.
        Platform.runLater(() -> {
            try {
                future.complete(task.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        // Gives up after 60 s; each 100 ms poll queues another closeDialogs, which also runs
        // inside a nested event loop such as that of a showAndWait dialog.
        long end = System.currentTimeMillis() + 60000;
        while (!future.isDone()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("FX task timed out");
            Thread.sleep(100);
            Platform.runLater(FxTest::closeDialogs);
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    public static void run(Runnable task) throws Exception {
        call(() -> { task.run(); return null; });
    }

    // FX イベントを処理させて待つ
    public static void waitFx(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each empty call is a round trip through the FX queue, so events queued before it
            // have been handled.
            call(() -> null);
            Thread.sleep(50);
        }
    }

    private static void closeDialogs() {
        // The list is copied because closing a stage removes it from the live window list; a
        // window counts as a dialog when its scene root is a DialogPane.
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w instanceof Stage && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                DialogPane pane = (DialogPane)w.getScene().getRoot();
                synchronized (messages) {
                    messages.add(pane.getHeaderText() + " : " + pane.getContentText());
                }
                ((Stage)w).close();
            }
        }
    }

    // root 以下の、表示文字が text のボタン
    public static Button button(Parent root, String text) {
        // Matches on the .button style class and the exact text, and the first match wins.
        for (Node n : root.lookupAll(".button")) {
            if (n instanceof Button && text.equals(((Button)n).getText())) return (Button)n;
        }
        throw new AssertionError("no button " + text);
    }

    // タイトルが title のウィンドウ
    public static Stage window(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof Stage && title.equals(((Stage)w).getTitle())) return (Stage)w;
        }
        throw new AssertionError("no window " + title);
    }
}
