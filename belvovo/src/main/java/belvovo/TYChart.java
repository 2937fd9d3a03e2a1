/*
 * Draws a time-versus-value chart of one TYPoints series on a resizable canvas, with a time axis,
 * a Y axis, a range caption and a vertical time marker. Every canvas draw runs drawGraph and then
 * drawMarker, so the marker is always laid over the freshly drawn plot. In active mode, mouse
 * handlers let the user set the marker with a click, zoom the time axis by dragging across the
 * plot, and step back through earlier zooms with a right click. Each time-span change goes through
 * SetTimeLength, which recomputes statistics for the visible window and redraws. Listeners hear of
 * marker and time-span changes only in active mode.
 */
package belvovo;

import PrileRio.MaxMinData;
import PrileRio.ScGraph.ScCanvas;
import PrileRio.ScGraph.ScTime;
import PrileRio.ScGraph.ScTimeAxis;
import PrileRio.ScGraph.ScYAxis;

import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.Deque;

import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class TYChart {
    //非表示の目盛り幅
    public final double top = 35;
    public final double bottom = 45;
    public final double left = 110;
    public final double right = 25;
    GraphicsContext gc;
    ScCanvas canvas;
    public ScTimeAxis xaxis;            //X軸
    public ScYAxis yaxis;               //Y軸
    /**
     * Plot area inside the margins, rebuilt by every drawGraph call; it stays null until the first
     * draw, and drawMarker and drawDrag return early while it is null.
     */
    Rectangle rect;
    
    public TYPoints tyPoints;
    public double maxValue;
    public double minValue;
    /**
     * Earliest and latest timestamps seen across all SetData calls; they start at
     * LocalDateTime.MAX and MIN so the first non-empty series replaces both.
     */
    public LocalDateTime stTime;
    public LocalDateTime enTime;
    /**
     * Marker position as a millisecond value that xaxis.getTimeForMilli turns into a time; -1
     * means no marker is set in active mode.
     */
    public long markMilli;
    
    /**
     * Multiplier applied to the computed Y range in drawGraph; SetRange resets it to 1.0.
     */
    private double yMag;            //レンジ拡大率
    private ScYAxis.YRange yRangeMode;
    private boolean ZeroCenter;       //原点中心
    private MaxMinData yManualRange;   //手入力の場合のレンジ設定
 
    public boolean activeMode;   //モード

    /**
     * Marker time used only when activeMode is false; null hides nothing but skips marker drawing.
     */
    public LocalDateTime passiveMarkTime;  //マーカー入力(非アクティブ変更)

    private Label stsLabel;

    public void SetMarkerCallbacks(MarkerCallbacks listener){
        markerCallback = listener;
    }
    public interface MarkerCallbacks{
        void Changed(LocalDateTime markTime);
    }
    private MarkerCallbacks markerCallback = null;

    public void SetTimeLengthCallbacks(TimeLengthCallbacks listener){
        timelenCallback = listener;
    }
    public interface TimeLengthCallbacks{
        void Changed(LocalDateTime first, long milli);
    }
    private TimeLengthCallbacks timelenCallback = null;

    public void SetStsLabel(Label label){
        stsLabel = label;
    }

    public enum ChartType {
        Circle,Bar,CircleBar
    }
    public enum BarStart {
        YMin,    //グラフエリア下
        Zero
    }

    private final Label markerLabel;
    private final Line markerLine;
    /**
     * Drag start and end as canvas x positions; dragSt of -1 means no drag is in progress, and
     * dragMove tells a drag apart from a plain click on release.
     */
    private double dragSt;
    private double dragEn;
    private boolean dragMove; 
    private final Rectangle dragRect;
    /**
     * One saved time window, holding the axis end time and span in milliseconds, so a right click
     * can restore the view from before a zoom.
     */
    private class TimeRangeItem {
        public TimeRangeItem(LocalDateTime _last,long _milli){
            last = _last;
            milli = _milli;
        }
        public LocalDateTime last;
        public long milli;
    }
    /**
     * Zoom history: each completed drag pushes the window it replaced, and each right click inside
     * the canvas pops one entry; it has no size limit.
     */
    private final Deque<TimeRangeItem> rangeStack;
    public TYChart(Pane pane,boolean active) {
        canvas = new ScCanvas() {
            @Override
            public void draw() {
                // drawGraph must run first because it rebuilds rect, which drawMarker reads.
                drawGraph();
                drawMarker();
            }
        };

        xaxis = new ScTimeAxis(canvas);
        yaxis = new ScYAxis(canvas);
        rect = null;
        
        // The pane is emptied first, so the canvas, marker label, marker line and drag rectangle
        // are its only children, stacked in that order.
        pane.getChildren().clear();
        pane.getChildren().add(canvas);
        markerLabel = new Label();
        markerLabel.setFont(new Font(12));
        pane.getChildren().add(markerLabel);
        markerLine = new Line();
        markerLine.setMouseTransparent(true);
        pane.getChildren().add(markerLine);

        gc = canvas.getGraphicsContext2D();
        gc.setFont(new Font(12));
        // Binding the canvas size to the pane makes the chart follow pane resizes.
        canvas.widthProperty().bind(pane.widthProperty());
        canvas.heightProperty().bind(pane.heightProperty());
        
        activeMode = active;

        dragSt = -1;
        dragEn = -1;
        dragMove = false;
        dragRect = new Rectangle();
        dragRect.setVisible(false);
        dragRect.setFill(Color.LIGHTSKYBLUE);
        dragRect.setOpacity(0.5);
        pane.getChildren().add(dragRect);

        rangeStack = new ArrayDeque<>(); 
        // Mouse handlers are installed only in active mode; a passive chart shows a marker only
        // through setMarker(LocalDateTime).
        if(activeMode) {
            //マウスイベント
            canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, (MouseEvent e) -> {
                double x = e.getX();
                double y = e.getY();
                switch (e.getButton()){
                    case PRIMARY:
                    // A release with no drag movement counts as a click, and a click inside the
                    // plot area moves the marker to the clicked time.
                    if(dragMove == false){
                        if(rect.getBoundsInLocal().contains(x,y)){
                            //マーカーセット
                            markMilli = xaxis.getMilliForXPoint(rect, x);
                            drawMarker();
                        }
                    } else {
                        //拡大
                        if( canvas.getBoundsInLocal().contains(x,y)
                                && dragSt != -1){
                            // Clamps the drag end to the plot's left and right edges so the
                            // converted times stay inside the shown window.
                            if(x < rect.getX())
                                dragEn = rect.getX();
                            else if(x > rect.getX() + rect.getWidth())
                                dragEn = rect.getX() + rect.getWidth();
                            else
                                dragEn = x;

                            LocalDateTime stdt,endt;
                            // Orders the two positions so a right-to-left drag gives the same
                            // window as a left-to-right one.
                            if(dragSt > dragEn){
                                stdt = xaxis.getTimeForXPoint(rect,dragEn);
                                endt = xaxis.getTimeForXPoint(rect,dragSt);
                            } else {
                                stdt = xaxis.getTimeForXPoint(rect,dragSt);
                                endt = xaxis.getTimeForXPoint(rect,dragEn);
                            }
                            long milli = ChronoUnit.MILLIS.between(stdt,endt);
                            // A zero-length drag would give 0 ms, which SetTimeLength reads as
                            // "keep the current span", so the span is forced to at least 1 ms.
                            if(milli < 1)
                                milli = 1;

                            //タイムレンジ保存
                            rangeStack.push(new TimeRangeItem(xaxis.lastTime,xaxis.rangeMilli));

                            //変更
                            SetTimeLength(endt,milli);
                        }
                        // Hides the selection band whether or not the zoom was applied, for
                        // example when the release lands outside the canvas.
                        drawDrag(false);
                    }
                    dragSt = -1;
                    canvas.setCursor(Cursor.DEFAULT);
                    break;

                    case SECONDARY:
                    //拡大前に戻す
                    if(!rangeStack.isEmpty()){
                        if(canvas.getBoundsInLocal().contains(x,y)){
                            TimeRangeItem tr = rangeStack.pop();
                            SetTimeLength(tr.last,tr.milli);
                        }
                    }
                    break;
                }
            });    
            canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, (MouseEvent e) -> {
                if (e.getButton() == MouseButton.PRIMARY) {
                    double x = e.getX();
                    double y = e.getY();
                    // A drag can only start inside the plot area; presses on the axes or margins
                    // leave dragSt at -1, so later drag events are ignored.
                    if(rect.getBoundsInLocal().contains(x,y)){
                        dragSt = x;
                        dragEn = x;
                        dragMove = false;
                        drawDrag(true);
                        canvas.setCursor(Cursor.H_RESIZE);
                    }
                }
            });    
            canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, (MouseEvent e) -> {
                if (e.getButton() == MouseButton.PRIMARY  && dragSt != -1) {
                    double x = e.getX();
                    double y = e.getY();
                    if(canvas.getBoundsInLocal().contains(x,y)){
                        if(x < rect.getX())
                            dragEn = rect.getX();
                        else if(x > rect.getX() + rect.getWidth())
                            dragEn = rect.getX() + rect.getWidth();
                        else
                            dragEn = x;
                        dragMove = true;
                        drawDrag(true);
                    } else {
                        dragSt = -1;
                        drawDrag(false);
                        canvas.setCursor(Cursor.DEFAULT);
                    }
                }
            });    
        };
       
        passiveMarkTime = null;

        yMag = 1.0;
        yRangeMode = ScYAxis.YRange.Auto;
        yManualRange = new MaxMinData(0.1,-0.1);

        markMilli = -1;
        
        // Start at the opposite extremes so Double.max and Double.min in SetData take the first
        // series' values outright.
        maxValue = -Double.MAX_VALUE;
        minValue = Double.MAX_VALUE;

        stsLabel = null;
    
        tyPoints = new TYPoints();
        stTime = LocalDateTime.MAX;
        enTime = LocalDateTime.MIN;
    }
    public void ClearData(){
        
    }
    //TimeLengthの変更
    synchronized public boolean SetTimeLength(LocalDateTime dt,long milli){
        // A null time or zero span falls back to the axis's current value; false is returned only
        // when the axis has no value to fall back on either.
        if(dt == null) dt = xaxis.lastTime;
        if(milli == 0) milli = xaxis.rangeMilli;
        if(dt == null || milli == 0) return false;
        
        xaxis.SetTimeLength(dt,milli);
        
        // Statistics are recomputed for the new visible window before drawing, so the auto Y range
        // in drawGraph follows the zoom.
        tyPoints.CalcStatictics(xaxis.stTime,xaxis.lastTime);
        
        drawGraph(); 
        drawMarker();  
        
        if(activeMode && timelenCallback != null)
            timelenCallback.Changed(dt, milli);
        return true;
    }
    /**
     * Replaces the drawn series, but keeps value and time extents as a running union over every
     * series passed in; an empty series still replaces tyPoints while the extents stay unchanged.
     */
    public void SetData(TYPoints typ){
        tyPoints = typ;
    
        if(typ.timeMap.isEmpty()) return;
        maxValue = Double.max(maxValue,typ.maxValue);
        minValue = Double.min(minValue,typ.minValue);

        LocalDateTime dt = typ.timeMap.firstKey();
        if(dt.isBefore(stTime))
            stTime = dt;
        dt = typ.timeMap.lastKey();
        if(dt.isAfter(enTime))
            enTime = dt;
    }
    public void SetYAxis(String unit,String fmt){
        yaxis.setUnitStr(unit);
        yaxis.setTickFormat(fmt);
    }
    public void SetTYPointParam(ChartType type,Color cirColor,double cirRadius,Color barColor,BarStart start){
        tyPoints.SetChartParam(type,cirColor,cirRadius,barColor,start);
    }
    /**
     * Returns -1 when the reader gives back null, 0 for an empty result and otherwise the point
     * count; it needs the canvas to be in a scene with a window, which the reader is given.
     */
    public int SetTextTYFile(String fname,Charset cs,String dtFormat,String sep,int valCol){
        TxtTYFile tyf = new TxtTYFile(canvas.getScene().getWindow());
        var typ = tyf.Read(fname,cs,dtFormat,sep,valCol,tyPoints);
        if(typ == null) return -1;
        SetData(typ);
        if(typ.timeMap.isEmpty()) return 0;
        return typ.timeMap.size();
    }
  
    //グラフ達
    private void drawTYPlot(Rectangle rect,TYPoints cdp,double scalex,double scaley,double baseline){
        try{
            var subMap = cdp.getSubMap(xaxis.stTime,xaxis.lastTime);
            if(subMap == null) return;
            if(subMap.isEmpty()) return;
          
            gc.beginPath();

            final double r = cdp.circleRadius;
            final double by = rect.getY() + rect.getHeight();
            // Bars start at the plot's bottom edge in YMin mode, and at the baseline (the y of
            // value 0) otherwise.
            final double sy = (cdp.barStart == TYChart.BarStart.YMin)? by : baseline;
            for(var entry : subMap.entrySet()){
                final LocalDateTime dt = entry.getKey();
                final double data = entry.getValue().doubleValue();

                final double x = xaxis.getXPoint(rect,dt);                        
                double y = data * scaley + baseline;

                if(cdp.chartType != ChartType.Circle) {
                    gc.setStroke(cdp.barColor);
                    gc.strokeLine(x, sy, x, y);
                }
                // Circles lying wholly above or below the plot are skipped; bars are not tested
                // here and rely on the clip set by drawGraph.
                if(cdp.chartType != ChartType.Bar
                    && !(y + r < rect.getY() || y - r > by)){
                    gc.setStroke(cdp.circleColor);
                    gc.strokeOval(x-r,y-r,r*2,r*2);
                }
            }
        }catch(Exception e){
            System.out.println("drawTYPlot:" + e.getMessage());
        }
    }
    //レンジ表示
    private void drawYRange(double range){
        gc.setStroke(Color.BLACK);
        gc.setFill(Color.BLACK);
        gc.setLineWidth(1);
        // Shows the unscaled range in scientific notation next to the current magnification, in
        // the canvas's top-right corner.
        String rangetxt = "Range: [ " 
            + String.format("%.3e",range) 
            + " ] x " 
            + String.format("%.3f", yMag);
        gc.setTextAlign(TextAlignment.RIGHT);
        gc.setTextBaseline(VPos.TOP);
        gc.fillText(rangetxt,canvas.getWidth() - 5,5);
    }
    //MAXMIN値計算
    public MaxMinData CalcAutoMaxMin(){
        MaxMinData mm;
        // Auto mode passes the zero-centre flag on to the series; any other mode pins one end at
        // zero: a non-negative maximum sets the minimum to 0, otherwise the maximum becomes 0. For
        // example 2..5 becomes 0..5 and -4..-1 becomes -4..0.
        if(yRangeMode == ScYAxis.YRange.Auto){
            mm = tyPoints.getMaxMin(ZeroCenter);
            if(mm.isCollect()) return  mm;
        } else {
            mm = tyPoints.getMaxMin(false);

            if(mm.isCollect()) {
                if(mm.maxValue >= 0)
                    mm.minValue = 0;
                else
                    mm.maxValue = 0;
                return mm;
            } 
        }
        // When isCollect() is false for the series' result, an empty 0..0 range is returned, which
        // drawGraph later widens to -0.5..0.5.
        return new MaxMinData(0,0);
    }
    //レンジ計算
    public double CalcAutoRange(){
        MaxMinData mm = CalcAutoMaxMin();
        if(mm.isCollect())
            return mm.maxValue - mm.minValue;
        else
            return 0;
    }
    //ユーザーからのレンジセット
    public void SetRange(ScYAxis.YRange mode,MaxMinData range,boolean zerocenter){
        yRangeMode = mode;
        ZeroCenter = zerocenter;
        // Only Manual mode replaces the stored manual range; the other modes leave it in place for
        // a later switch back.
        if(yRangeMode == ScYAxis.YRange.Manual)
            yManualRange = range;
        yMag = 1.0;
        drawGraph();
    }
    public double GetMagnification(){ return yMag; }
    public void SetMagnification(double mag){
        yMag = mag;
        drawGraph();
    }
    //チャート描画
    public void drawGraph(){
        double width = canvas.getWidth();
        double height = canvas.getHeight();
        
        // Returns before any drawing while the canvas has no area, for example before the pane has
        // been laid out.
        if(width <= 0 || height <= 0)
            return;

        // The whole canvas is cleared, then the plot area is recomputed from the current size
        // minus the fixed margins.
        gc.clearRect(0,0,width,height);
        //描画エリア設定
        rect = new Rectangle(left,top,width - (left+right),height - (top+bottom));
        gc.setFill(Color.WHITE);
        gc.fillRect(rect.getX(),rect.getY(),rect.getWidth(),rect.getHeight());
 
        //時間軸
        gc.save();
        xaxis.draw(rect);
        gc.restore();

        final double scalex = xaxis.getSecondScale(rect);

        //レンジ表示
        gc.save();
        MaxMinData ymm;
        switch(yRangeMode){
        case Manual:
            //マニュアルセット
            ymm = yManualRange;
            break;
        default:
            ymm = CalcAutoMaxMin();
            break;
        }
        drawYRange(ymm.getRange());
        gc.restore();

        // A zero range would divide by zero in the scale below, so it is widened by 0.5 on each
        // side: 3..3 becomes 2.5..3.5.
        if(ymm.getRange() == 0){
            ymm = new MaxMinData(ymm.maxValue + 0.5, ymm.minValue - 0.5);
        } else {
            // Ranges anchored at zero (AutoZero, or a manual range with an end at 0) are scaled
            // with multiZero, other ranges with multi.
            if(yRangeMode == ScYAxis.YRange.AutoZero
                || (yRangeMode == ScYAxis.YRange.Manual 
                    && (ymm.maxValue == 0 || ymm.minValue == 0))){
                ymm = ymm.multiZero(yMag);
            } else {
                ymm = ymm.multi(yMag);
            }
        }

        //レンジ計算y軸表示
        gc.save();
        yaxis.setYRange(yRangeMode);
        yaxis.setMaxMin(ymm);
        yaxis.draw(rect);
        gc.restore();

        //値チャート
        gc.save();

        double yrange = ymm.getRange();
        gc.beginPath();
        gc.rect(rect.getX(),rect.getY(),
                rect.getWidth(),rect.getHeight());
        // Clipping to the plot area keeps bars and circles from spilling over the axes and
        // margins.
        gc.clip();

        // Negative because canvas y grows downward: with a plot height of 200 and a range of 20,
        // each unit is -10 pixels.
        double scaley = -(rect.getHeight() / yrange);
        double ytick = rect.getHeight();
        // Offset of value 0 from the plot's vertical middle: with getCenter() of 5, a range of 20
        // and a height of 200, zeropnt is 50, so baseline is rect.y + 150.
        double zeropnt =  ymm.getCenter() / ymm.getRange() * ytick;
        double baseline = rect.getY() + ytick/2 + zeropnt;

        drawTYPlot(rect,tyPoints,scalex,scaley,baseline);

        gc.restore();
    }
    //マーカーセット(計測用
    public void setMarker(long milli,Color col){
        markMilli = milli;
        if(col != null){
            markerLabel.setTextFill(col);
            markerLine.setStroke(col);
        }
        drawMarker();
    }
    //マーカーセット(その他)
    public void setMarker(LocalDateTime markTime){
        passiveMarkTime = markTime;
        drawMarker();
    }

    //マーカー描画
    public void drawMarker(){
        // Active mode reads markMilli and passive mode reads passiveMarkTime; either unset value
        // leaves the marker as it was.
        if(rect == null) return;
        LocalDateTime markTime;
        if(activeMode){
            if(markMilli < 0) return;
            markTime = xaxis.getTimeForMilli(markMilli);
        } else {
            if(passiveMarkTime == null) return;
            markTime = passiveMarkTime;
        }
        double x = xaxis.getXPoint(rect, markTime);
        // Only the x position is tested, at the plot's top edge, so a marker outside the visible
        // time window hides both the label and the line.
        if(!rect.getBoundsInLocal().contains(x,rect.getY())){
            markerLabel.setVisible(false);
            markerLine.setVisible(false);
            return;
        }
        markerLabel.setVisible(true);
        markerLine.setVisible(true);
        String marktxt = "Marker: [ " + ScTime.dtmf.format(markTime) + " ]";
        markerLabel.setLayoutX(rect.getX() + 5);
        markerLabel.setLayoutY(canvas.getHeight()-20);
        markerLabel.setText(marktxt);
        markerLine.setStartX(x);
        markerLine.setEndX(x);
        markerLine.setStartY(rect.getY());
        markerLine.setEndY(rect.getY() + rect.getHeight());

        // The listener is called on every active-mode drawMarker call that shows the marker,
        // including the redraws after resizes and zooms, not just on user clicks.
        if(activeMode && markerCallback != null)
            markerCallback.Changed(markTime);
    }
    /**
     * Normalises the two drag positions so the width is never negative; the band always spans the
     * full plot height.
     */
    private void drawDrag(boolean visible){
        if(rect == null) return;
        double x,w;
        if(dragSt > dragEn){
            x = dragEn;
            w = dragSt - dragEn;
        } else {
            x = dragSt;
            w = dragEn - dragSt;
        }
        dragRect.setX(x);
        dragRect.setWidth(w);
        dragRect.setY(rect.getY());
        dragRect.setHeight(rect.getHeight());
        dragRect.setVisible(visible);
    }
}
