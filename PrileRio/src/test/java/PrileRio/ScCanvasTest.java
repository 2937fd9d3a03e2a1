/*
 * Shows an ScCanvas subclass bound to a 200 x 100 pane and checks that draw runs on show and again
 * on resize. After the stage is widened by 100, the pixel at x 250 lies outside the original
 * width, so it is red only if draw filled the enlarged canvas.
 */
package PrileRio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import PrileRio.ScGraph.ScCanvas;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

public class ScCanvasTest {

    @Test
    public void drawsWhenItsPaneIsResized() throws Exception {
        AtomicInteger draws = new AtomicInteger();
        Stage stage = FxTest.call(() -> {
            AnchorPane pane = new AnchorPane();
            ScCanvas canvas = new ScCanvas() {
                @Override
                public void draw() {
                    draws.incrementAndGet();
                    getGraphicsContext2D().setFill(Color.RED);
                    getGraphicsContext2D().fillRect(0, 0, getWidth(), getHeight());
                }
            };
            // Binding the canvas to the pane size makes the width and height listeners fire when
            // the window changes.
            canvas.widthProperty().bind(pane.widthProperty());
            canvas.heightProperty().bind(pane.heightProperty());
            pane.getChildren().add(canvas);
            Stage s = new Stage();
            s.setScene(new Scene(pane, 200, 100));
            s.show();
            return s;
        });
        FxTest.waitFx(300);
        // The resize must raise the draw count above this value.
        int before = draws.get();
        assertEquals(true, before > 0);
        FxTest.run(() -> stage.setWidth(stage.getWidth() + 100));
        FxTest.waitFx(300);
        assertEquals(true, draws.get() > before);
        Color c = FxTest.call(() -> stage.getScene().getRoot().snapshot(null, null).getPixelReader().getColor(250, 50));
        assertEquals(Color.RED, c);
        FxTest.run(stage::close);
    }
}
