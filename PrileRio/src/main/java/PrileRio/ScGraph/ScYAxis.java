/*
 * Draws a vertical value axis on a JavaFX canvas around a given plot rectangle: border lines on
 * both sides, an optional unit label, labelled ticks for the maximum, minimum and zero from the
 * MaxMinData, and evenly spaced internal ticks with dotted grid lines across the plot. The
 * internal step is a power of ten scaled so ticks are at least about 20 pixels apart.
 */
package PrileRio.ScGraph;

import PrileRio.MaxMinData;

import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;

public class ScYAxis {
    public enum YRange {
        Auto,
        Manual,
        AutoZero
    };

    Canvas canvas;
    GraphicsContext gc;

    private YRange yRange;
    private MaxMinData mmData;
    private String tickFormat;
    private String unitStr;

    public ScYAxis(Canvas cv){
        canvas = cv;
        gc = canvas.getGraphicsContext2D();
        yRange = YRange.Auto;
        mmData = new MaxMinData();
        tickFormat = "%f";
        unitStr = "";
    }

    public void setYRange(YRange range){
        yRange = range;
    }

    public void setMaxMin(MaxMinData mm){
        mmData = mm;
    }

    public MaxMinData getMaxMin(){
        return mmData;
    }

    public void setTickFormat(String format){
        tickFormat = format;
    }

    public void setUnitStr(String unit){
        unitStr = unit;
    }

    /**
     * Draws outer tick marks on both sides, a label 10 px left of the axis, and a grid line across
     * the plot. Max/min ticks (mmflag) are longer and always labelled; other labels are skipped
     * within 10 px of either edge so they do not overlap those. save/restore keeps the grid stroke
     * and dash changes from leaking into later drawing.
     */
    private void drawTick(double x1, double x2, double y1, double y2, double y, double val, boolean mmflag){
        gc.save();

        if(mmflag) {
            gc.strokeLine(x1 - 7, y, x1, y);
            gc.strokeLine(x2, y, x2 + 7, y);
        }else {
            gc.strokeLine(x1 - 5, y, x1, y);
            gc.strokeLine(x2, y, x2 + 5, y);
        }

        if(mmflag || ((y-10.0f>y1)&&(y+10.0f<y2))) {
            String str = String.format(tickFormat, val);
            gc.fillText(str, x1 - 10, y);
        }

        if(val == 0) {
            gc.setStroke(Color.GRAY);
            gc.setLineDashes(4, 4);
        }else {
            gc.setStroke(Color.LIGHTGRAY);
            gc.setLineDashes(1,3);
        }

        gc.strokeLine(x1 + 1, y, x2 - 1, y);

        gc.restore();
    }

    public void draw(Rectangle r){
        double h = r.getHeight();
        // The border lines sit one pixel outside the rectangle on each side.
        double x1 = r.getX()-1;
        double x2 = r.getX()+r.getWidth()+1;
        double y1 = r.getY();
        double y2 = y1 + h;

        gc.setStroke(Color.BLACK);
        gc.setFill(Color.BLACK);
        gc.setLineWidth(1);

        // Axis Line
        gc.fillRect(x1, y1, 1, h);
        gc.fillRect(x2, y1, 1, h);

        if(!unitStr.isEmpty()) {
            gc.fillText("[ " + unitStr + " ]", 5, y1 - 15.0);
        }

        // Without collected max/min data, only the borders and unit label are drawn.
        if(!mmData.isCollect()) return;

        // MaxValue and MinValue Ticks
        gc.setTextBaseline(VPos.CENTER);
        // Alignment and baseline are not restored afterwards, so they stay set on the graphics
        // context.
        gc.setTextAlign(TextAlignment.RIGHT);
        drawTick(x1, x2, y1, y2, y1, mmData.maxValue, true);
        drawTick(x1, x2, y1, y2, y2, mmData.minValue, true);
        // ZeroBase Tick
        if((mmData.maxValue > 0)&&(mmData.minValue < 0)){
            // Zero's pixel position is the vertical midpoint shifted by getCenter()/getRange() of
            // the height; the internal ticks use the same reference.
            double y = y1 + (h/2d) + (mmData.getCenter()/mmData.getRange()) * h;
            drawTick(x1, x2, y1, y2, y, 0d, true);
        }

        // Internal Ticks
        if(h < 50d) return;
        // For range 37, orange goes 1, 10, 100 and is divided back to 10; for range 0.37 it steps
        // down to 0.1.
        double range = mmData.getRange();
        double orange = 1.0;

        // Power of ten at or below the range
        if(range > orange) {
            while(orange < range) orange *= 10;
            orange /= 10d;
        }
        else while(orange > range) orange *= 0.1;

        double[] mul = {2.5, 5.0, 10.0};
        double[] div = {1.0, 2.0, 4.0, 10.0};
        // cnt is how many steps fit the range and yt the pixels per step. Under 20 px, the step
        // grows 2.5, 5 or 10 times until wide enough; otherwise it shrinks by 2, 4 or 10 until
        // spacing drops below 20 px, then goes back one divisor. With h = 200 and range 37: step
        // 10 gives 66.7 px, 5 gives 28.6 px, 2.5 gives 14.3 px, so the step is 5.
        int cnt = (int) (range / orange);
        double yy = orange;
        double yt = (h / cnt );
        if(yt < 20f){
            for(int i=0;i<mul.length;i++) {
                yy = orange * mul[i];
                cnt = (int) (range / yy);
                yt = (h / cnt);
                if (yt >= 20f) break;
            }
        }
        else {
            for(int i=1;i<div.length;i++){
                yy = orange / div[i];
                cnt = (int) (range / yy);
                yt = (h / cnt);
                if(yt < 20f){
                    yy = orange / div[i-1];
                    cnt = (int)(range / yy);
                    break;
                }
            }
        }

        double y,my;
        // When the range includes zero, ticks go outward from zero in steps of yy and stop before
        // maxValue and minValue, which already have labelled ticks. scaley is negative because
        // canvas y grows downward.
        if(mmData.maxValue >= 0 && mmData.minValue <= 0) {
            y = y1 + (h / 2d) + (mmData.getCenter() / mmData.getRange()) * h;
            double scaley = (-h) / range;
            double t = yy * scaley;
            double yg = y + t;
            double yv = yy;
            while (yv < mmData.maxValue) {
                drawTick(x1, x2, y1, y2, yg, yv, false);
                yg += t;
                yv += yy;
            }
            yg = y - t;
            yv = -yy;
            while (yv > mmData.minValue) {
                drawTick(x1, x2, y1, y2, yg, yv, false);
                yg -= t;
                yv -= yy;
            }
        }
        else {
            // Otherwise the first tick is the smallest multiple of yy strictly above minValue; the
            // int cast truncates toward zero, so min 12.3 with step 5 gives 10, bumped to 15,
            // while min -12.3 gives -10 directly.
            my = ((int) (mmData.minValue / yy)) * yy;
            if(my <= mmData.minValue) my += yy;
            y = y1 + (h/2d) + (mmData.getCenter()/mmData.getRange()) * h;
            double scaley = (-h)/range;
            double t = yy*scaley;
            // y is where zero would be, possibly outside the plot, so the first tick is placed my
            // scaled units away from it.
            double yg = y + my * scaley;
            double yv = my;
            while(yv < mmData.maxValue) {
                drawTick(x1, x2, y1, y2, yg, yv,false);
                yg += t;
                yv += yy;
            }
        }
    }

};
