/*
 * Maps numbers onto a straight blend between two colors and draws legend bars for that range.
 * getColor clamps to the end colors and blends in between. drawBar paints one-pixel strips colored
 * by getColor, and drawBarLg fills with a JavaFX gradient instead.
 */
package epicenter;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;

public class ScColorBar {

    private final double minVal;
    private final Color minColor;
    private final double maxVal;
    private final Color maxColor;

    /**
     * Value span cached for getColor and drawBar; for example, min -2 and max 200 gives 202.
     */
    private final double maxTomin;

    /**
     * Create ScColorBar.
     */
    public ScColorBar(double min, Color mincol, double max, Color maxcol) {
        minVal = min;
        minColor = mincol;
        maxVal = max;
        maxColor = maxcol;
        maxTomin = maxVal - minVal;
    }

    /**
     * Draw LinearGradient bar.
     */
    public boolean drawBarLg(GraphicsContext gc, Rectangle rect) {
        if (rect == null) {
            return false;
        }

        // 始点(0.0, 0.0)終点(1.0, 0.0)※X方向で変化
        // ProportionalがFalseの場合の座標系は絶対座標系になる
        LinearGradient lg = new LinearGradient(0.0, 0.0, 1.0, 0.0, true,
                CycleMethod.NO_CYCLE,
                new Stop(0.0, minColor), new Stop(1.0, maxColor));
        // Proportional coordinates stretch the gradient across the filled rectangle, so minColor
        // sits at its left edge and maxColor at its right. This fill stays set on the context
        // afterwards.
        gc.setFill(lg);
        gc.fillRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        return true;
    }

    /**
     * Get color for value.
     */
    public Color getColor(double val) {
        // Fraction of the way from min to max; values outside the range take the end colors with
        // their own opacity, while blended colors are fully opaque. With 0 to 10, black to white,
        // 2.5 gives x 0.25 and a gray of 0.25.
        double x = (val - minVal) / maxTomin;
        if (x <= 0) {
            return minColor;
        }
        if (x >= 1) {
            return maxColor;
        }
        double r, g, b;
        r = (maxColor.getRed() - minColor.getRed()) * x + minColor.getRed();
        g = (maxColor.getGreen() - minColor.getGreen()) * x + minColor.getGreen();
        b = (maxColor.getBlue() - minColor.getBlue()) * x + minColor.getBlue();
        return Color.color(r, g, b);
    }

    /**
     * Draw color bar.
     */
    public boolean drawBar(GraphicsContext gc, Rectangle rect) {
        if (rect == null) {
            return false;
        }

        // save and restore leave the caller's fill and stroke as they were.
        gc.save();
        // Value step per one-pixel strip; a span of 202 over a width of 101 gives 2, so the strips
        // show -2, 0, 2 and so on.
        double p = maxTomin / rect.getWidth();
        double v = minVal;
        double x = rect.getX();
        while (v < maxVal) {
            gc.setFill(getColor(v));
            gc.fillRect(x, rect.getY(), 1, rect.getHeight());
            v += p;
            x++;
        }
        gc.setStroke(Color.BLACK);
        gc.strokeRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        gc.restore();
        return true;
    }

}
