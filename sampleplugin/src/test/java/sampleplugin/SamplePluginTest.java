/*
 * Tests the sample plugin as a host would call it. Each test covers one path: save then load of
 * the sample text, the failure message for an unknown setting name, the setting dialog storing
 * text on OK, and the view showing the time and text it is given.
 */
package sampleplugin;

import static org.junit.jupiter.api.Assertions.*;

import PrileRio.FxTest;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SamplePluginTest {

	@TempDir Path dir;

	@Test
	void saveThenLoadKeepsText() throws Exception {
		SamplePlugin p = new SamplePlugin();
		p.setting.setSampleText("abc");
		// Two separate instances, so the text can only come back through the saved file.
		assertTrue(FxTest.call(() -> p.SaveSetting(new Stage(), dir.toString(), "t")));
		SamplePlugin q = new SamplePlugin();
		assertTrue(FxTest.call(() -> q.LoadSetting(new Stage(), dir.toString(), "t")));
		assertEquals("abc", q.setting.getSampleText());
	}

	@Test
	void loadMissingReports() throws Exception {
		FxTest.messages.clear();
		SamplePlugin p = new SamplePlugin();
		assertFalse(FxTest.call(() -> p.LoadSetting(new Stage(), dir.toString(), "none")));
		// Only the first message is checked, by substring.
		assertTrue(FxTest.messages.get(0).contains("設定読み込みに失敗"));
	}

	@Test
	void settingDialogOkStoresText() throws Exception {
		SamplePlugin p = new SamplePlugin();
		p.setting_name = "t";
		AtomicInteger result = new AtomicInteger(-9);
		FxTest.start();
		// ShowSetting is posted with runLater rather than FxTest.run so the test can reach the
		// open dialog. -9 marks that ShowSetting has not returned yet, and 1 is expected after OK.
		Platform.runLater(() -> result.set(p.ShowSetting(new Stage())));
		FxTest.waitFx(500);
		FxTest.run(() -> {
			Window w = p.set_stage;
			((TextField)w.getScene().lookup("#sampleText")).setText("xyz");
			w.getScene().getRoot().lookupAll(".button").stream()
				.filter(n -> "OK".equals(((Button)n).getText())).findFirst().ifPresent(n -> ((Button)n).fire());
		});
		FxTest.waitFx(300);
		assertEquals(1, result.get());
		assertEquals("xyz", p.setting.getSampleText());
	}

	@Test
	void viewShowsTime() throws Exception {
		SamplePlugin p = new SamplePlugin();
		p.setting_name = "t";
		p.setting.setSampleText("abc");
		assertEquals(0, (int)FxTest.call(() -> p.ShowView(new Stage())));
		FxTest.run(() -> p.SetViewTime(LocalDateTime.of(2026, 1, 2, 3, 4, 5)));
		Label time = (Label)p.view_stage.getScene().lookup("#label");
		Label text = (Label)p.view_stage.getScene().lookup("#sampleTextLabel");
		// The time is shown as two-digit year, then month, day and hh:mm:ss.
		assertEquals("26/01/02 03:04:05", time.getText());
		assertEquals("abc", text.getText());
		FxTest.run(p::CloseView);
	}
}
