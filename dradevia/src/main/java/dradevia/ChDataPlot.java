/*
 * Plots one or more channel time series stacked in equal horizontal bands of one plot rectangle,
 * with a shared time axis, a channel axis and a marker line drawn as overlay nodes. The canvas's
 * draw override calls drawGraph and then drawMarker. drawGraph rebuilds the plot rectangle that
 * the marker, drag and mouse code all read. Changes to the visible window from code, drag zoom or
 * step-back all go through SetTimeLength, which moves the axis, recomputes each series' statistics
 * for the new window and redraws. In active mode, mouse handlers set the marker on a click, zoom
 * on a primary drag and restore earlier windows on a secondary click.
 */
package dradevia;

import PrileRio.MaxMinData;
import PrileRio.ScGraph.ScCanvas;
import PrileRio.ScGraph.ScChAxis;
import PrileRio.ScGraph.ScChannel;
import PrileRio.ScGraph.ScTime;
import PrileRio.ScGraph.ScTimeAxis;
import PrileRio.WinMonData;

import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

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

public class ChDataPlot {
    //interface
    public interface MarkerCallbacks{
        /**
         * Called from drawMarker, only in active mode, with the marker time each time the marker
         * is drawn inside the plot area.
         */
        void Changed(LocalDateTime t);
    }
    public interface TimeLengthCallbacks {
        /**
         * Called from SetTimeLength, only in active mode, with the end time and length after null
         * or zero arguments were replaced by the axis's current values.
         */
        void Changed(LocalDateTime end_time, long time_milli);
    }
    /**
     * A saved visible window, given as end time and length in ms, pushed before each drag zoom so
     * that a secondary click can restore it.
     */
    private class TimeRangeItem{
        public LocalDateTime last;
        public long milli;

        public TimeRangeItem(LocalDateTime last,long milli){
            this.last=last; this.milli=milli;
        }
    }

    /**
     * Pixel margins between the canvas edge and the plot rectangle, leaving room for the axes, the
     * range text at the top and the marker label at the bottom.
     */
    public final double top=35,bottom=45,left=100,right=80;
    GraphicsContext gc;
    ScCanvas canvas;
    public ScTimeAxis xaxis;
    public ScChAxis yaxis;
    /**
     * The plot area, rebuilt on every drawGraph; it is null until the first draw, and drawMarker
     * and drawDrag do nothing while it is null.
     */
    Rectangle rect;
    public List<ChDataPoints> cdplist;
    /**
     * Overall extremes across the added series, starting inverted so that the first real value
     * replaces both.
     */
    public double maxValue,minValue;
    /**
     * Earliest and latest timestamp over all added data, starting at MAX and MIN so that any real
     * time narrows them.
     */
    public LocalDateTime stTime,enTime;
    /**
     * Marker position in milliseconds as handed to the time axis; -1 means there is no marker, and
     * drawMarker skips drawing in active mode.
     */
    public long markMilli;

    private boolean baselineUse;
    private Color baselineColor;
    private double yMag;
    private ScChAxis.YRange yRangeMode;
    private boolean ZeroCenter;
    private MaxMinData yManualRange;

    public boolean activeMode;
    public LocalDateTime passiveMarkTime;
    private Label stsLabel,markerLabel;
    private Line markerLine;
    /**
     * Pixel x of the drag start and of the current drag end; dragSt equal to -1 means no drag is
     * in progress.
     */
    private double dragSt,dragEn;
    /**
     * Set once the mouse moves while pressed, so that a release can tell a click (set the marker)
     * from a drag (zoom).
     */
    private boolean dragMove;
    private final Rectangle dragRect;
    /**
     * Earlier windows, restored last-pushed first by secondary clicks.
     */
    private Deque<TimeRangeItem> rangeStack;

    //Call Back Interface function
    private ChDataPlot.MarkerCallbacks markerCallback=null;
    public void SetMarkerCallbacks(ChDataPlot.MarkerCallbacks listener) {
        markerCallback = listener;
    }
    private ChDataPlot.TimeLengthCallbacks timelenCallback=null;
    public void SetTimeLengthCallbacks(ChDataPlot.TimeLengthCallbacks listener){
        timelenCallback=listener;
    }

    public void SetStsLabel(Label label){
        stsLabel=label;
    }
    //Ctor
    public ChDataPlot(final Pane pane,boolean active,boolean filter_use){

        // The graph is drawn before the marker because drawMarker positions itself from the rect
        // that drawGraph builds.
        canvas=new ScCanvas(){
            @Override public void draw(){
                drawGraph(); drawMarker();
            }
        };
        xaxis=new ScTimeAxis(canvas); yaxis=new ScChAxis(canvas);
        rect=null;
        // The pane is emptied first so the canvas becomes its bottom child and the label, line and
        // drag rectangle added later lie above it.
        pane.getChildren().clear();
        pane.getChildren().add(canvas);

        markerLabel=new Label();
        markerLabel.setFont(new Font(12));
        pane.getChildren().add(markerLabel);
        // Mouse-transparent so that clicks on the marker line still reach the canvas handlers.
        markerLine=new Line(); markerLine.setMouseTransparent(true);
        pane.getChildren().add(markerLine);
        gc=canvas.getGraphicsContext2D();
        gc.setFont(new Font(12));
        canvas.widthProperty().bind(pane.widthProperty());
        canvas.heightProperty().bind(pane.heightProperty());
        activeMode=active;
        dragSt=-1; dragEn=-1; dragMove=false;
        dragRect=new Rectangle();
        dragRect.setVisible(false); dragRect.setFill(Color.LIGHTSKYBLUE); dragRect.setOpacity(0.5);
        pane.getChildren().add(dragRect);
        rangeStack=new ArrayDeque<>();
        // Mouse handling is installed only in active mode; a passive plot only shows marker times
        // set through setMarker(LocalDateTime).
        if(activeMode){
            canvas.addEventHandler(MouseEvent.MOUSE_RELEASED,(mouse)->{
                double x=mouse.getX(),y= mouse.getY();
                switch (mouse.getButton()){
                    case PRIMARY:{
                        if(!dragMove){
                            if (rect.getBoundsInLocal().contains(x,y)){
                                markMilli=xaxis.getMilliForXPoint(rect,x);
                                drawMarker();
                            }
                        }else{
                            //Drag Processing
                            if(canvas.getBoundsInLocal().contains(x,y) && dragSt!=-1){
                                // Clamps the release x to the plot rectangle's horizontal span;
                                // e.g. with rect x=100 and width 500, a release at x=650 ends the
                                // drag at 600.
                                if(x<rect.getX()) dragEn=rect.getX(); else if(x> rect.getX()+ rect.getWidth()) dragEn=rect.getX()+ rect.getWidth(); else dragEn=x;
                                LocalDateTime stdt,endt;
                                // Orders the two ends so that stdt is the earlier time whichever
                                // way the mouse moved.
                                if(dragSt>dragEn){
                                    stdt=xaxis.getTimeForXPoint(rect,dragEn); endt=xaxis.getTimeForXPoint(rect,dragSt);
                                }else { stdt=xaxis.getTimeForXPoint(rect,dragSt); endt=xaxis.getTimeForXPoint(rect,dragEn);}
                                long milli=ChronoUnit.MILLIS.between(stdt,endt);
                                // A zero-width drag would give 0, which SetTimeLength treats as
                                // "keep the current length", so it is raised to 1 ms.
                                if(milli<1) milli=1;
                                // The current window is pushed before zooming so that the
                                // secondary button can return to it.
                                rangeStack.push(new TimeRangeItem(xaxis.lastTime,xaxis.rangeMilli));
                                SetTimeLength(endt,milli);
                            }
                            drawDrag(false);
                        }
                        // Cleared on every primary release, so that drag events are ignored until
                        // a new press inside the plot.
                        dragSt=-1;
                        canvas.setCursor(Cursor.DEFAULT);
                    } break;
                    case SECONDARY:{
                        //Return to the previous time range
                        if(rangeStack.isEmpty()==false && canvas.getBoundsInLocal().contains(x,y)){
                            TimeRangeItem tr=rangeStack.pop();
                            SetTimeLength(tr.last,tr.milli);
                        }
                    }break;
                }
            });
            canvas.addEventHandler(MouseEvent.MOUSE_PRESSED,(mouse)->{
                if(mouse.getButton()==MouseButton.PRIMARY) {
                    double x=mouse.getX(),y= mouse.getY();
                    // A drag starts only from a press inside the plot area; presses in the margins
                    // leave dragSt at -1.
                    if (rect.getBoundsInLocal().contains(x,y)){
                        dragSt=x; dragEn=x; dragMove=false;
                        drawDrag(true);
                        canvas.setCursor(Cursor.H_RESIZE);
                    }
                }
            });
            canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED,(mouse)->{
                if(mouse.getButton()==MouseButton.PRIMARY && dragSt!=-1){
                    double x= mouse.getX(),y= mouse.getY();
                    if(canvas.getBoundsInLocal().contains(x,y)){
                        if(x<rect.getX()) dragEn=rect.getX(); else if(x> rect.getX()+ rect.getWidth()) dragEn=rect.getX()+ rect.getWidth(); else dragEn=x;
                        dragMove=true; drawDrag(true);
                    }else{
                        //Out Canvas
                        dragSt=-1; drawDrag(false);
                        canvas.setCursor(Cursor.DEFAULT);
                    }
                }
            });
        }

        passiveMarkTime=null;
        //Default Setting
        yMag=1; yRangeMode=ScChAxis.YRange.Auto; yManualRange=new MaxMinData(+.1,-.1);
        markMilli=-1;
        baselineUse=true; baselineColor=Color.GREY;
        maxValue=-Double.MAX_VALUE; minValue=Double.MAX_VALUE;
        stsLabel=null;
        //Data clear
        cdplist=new ArrayList<>();
        stTime=LocalDateTime.MAX; enTime=LocalDateTime.MIN;
    }

    public void ClearData(){
    }

    public void SetBaseline(boolean use,Color col){
        baselineUse=use; baselineColor=col;
    }

    /**
     * Synchronized because it moves the axis, rewrites every series' statistics and redraws. A
     * null time or zero length keeps the axis's current end or length. It returns false, changing
     * nothing, when either value is still missing after that. Statistics are recomputed for the
     * new window only, so offsets and auto ranges in drawGraph follow the visible data.
     */
    public synchronized boolean SetTimeLength(LocalDateTime dt,long milli){
        if(dt==null) dt=xaxis.lastTime;
        if(milli==0) milli=xaxis.rangeMilli;
        if(dt==null || milli==0) return false;

        xaxis.SetTimeLength(dt,milli);
        //Statistics
        for(ChDataPoints cdp:cdplist){
            cdp.CalcStatictics(xaxis.stTime,xaxis.lastTime);
        }

        drawGraph(); drawMarker();
        if(activeMode && timelenCallback!=null) timelenCallback.Changed(dt,milli);
        return true;
    }

    public void AddChannel(ScChannel sch){
        yaxis.AddChannel(sch);
    }
    public Map<Integer,ScChannel> GetChannelMap(){
        return yaxis.getChMap();
    }

    /**
     * Only a non-empty series moves the global extremes and the time span; the extremes are
     * whatever statistics the series last computed.
     */
    public void AddData(ChDataPoints cdp){
        cdplist.add(cdp);
        if(!cdp.timeMap.isEmpty()) {
            maxValue= Double.max(maxValue,cdp.maxValue); minValue=Double.min(minValue,cdp.minValue);
            LocalDateTime dt=cdp.timeMap.firstKey();
            if(dt.isBefore(stTime)) stTime=dt;
            dt=cdp.timeMap.lastKey();
            if(dt.isAfter(enTime)) enTime=dt;
        }
    }

    /**
     * Needs the canvas to be in a scene, since its window is passed to the reader. Returns -1 when
     * reading gives no map, 0 when every channel came back empty, and otherwise the number of
     * channels; empty series are still added to the list.
     */
    public int SetTextDataFile(String fname, Charset cs,String sep, LocalDateTime st, long stepms, boolean filter_use){
        TxtDataFile tdf=new TxtDataFile(canvas.getScene().getWindow());
        Map<Integer,ChDataPoints> map=tdf.Read(fname,cs,sep,st,stepms,yaxis.getChMap(),filter_use);
        if(map==null) return -1;
        boolean isdata=false;
        for(ChDataPoints cdp:map.values()) {
            AddData(cdp);
            if(!cdp.timeMap.isEmpty()) isdata=true;
        }
        if(isdata==false) return 0;
        return map.size();
    }

    /**
     * Plots the window that getSubMap pads by one step on each side, so the lines reach the plot
     * edges; the clip set in drawGraph hides the overhang. When two consecutive points lie more
     * than stepMs apart, a new subpath starts; e.g. with stepMs 1000, points 2.5 s apart leave a
     * break.
     */
    private void drawChPlot(Rectangle rect,ChDataPoints cdp,double scalex,double scaley,double baseline){
        LocalDateTime prev_dt=LocalDateTime.MIN;
        try{
            double voffset=cdp.CalcOffset();
            Map<LocalDateTime,Double> subMap=cdp.getSubMap(xaxis.stTime,xaxis.lastTime);
            if(subMap==null) return;
            if(subMap.isEmpty()) return;

            gc.beginPath();
            for(Map.Entry<LocalDateTime,Double> entry:subMap.entrySet()){
                LocalDateTime dt=entry.getKey(); double data=entry.getValue();
                // The channel offset is removed, the value is scaled with the negative scaley so
                // larger values go up, and the result is shifted onto the channel's baseline.
                double x=xaxis.getXPoint(rect, dt) , y=(data-voffset)*scaley + baseline;
                if(prev_dt.equals(LocalDateTime.MIN)) gc.moveTo(x,y); else {
                    //間隔が狭いと直線でプロットされる
                    if(ChronoUnit.MILLIS.between(prev_dt,dt)>cdp.stepMs) gc.moveTo(x,y); else gc.lineTo(x,y);
                }
                prev_dt=dt;
            }
            gc.stroke();
        }catch(Exception e){
            System.out.println("drawChPlot:"+e.getMessage());
        }
    }
    private void drawYRange(double range){
        gc.setStroke(Color.BLACK); gc.setFill(Color.BLACK); gc.setLineWidth(1);
        String rangetxt;
        // AutoByCH has no single range, so only the magnification is printed.
        if(yRangeMode != ScChAxis.YRange.AutoByCH)
            rangetxt="Range: [ "+String.format("%.3e",range)+" ] x "+String.format("%.3f",yMag);
        else
            rangetxt="Range: [CH] x "+String.format("%.3f",yMag);
        gc.setTextAlign(TextAlignment.RIGHT); gc.setTextBaseline(VPos.TOP);
        gc.fillText(rangetxt,canvas.getWidth()-5,5);
    }
    /**
     * Combines each channel's offset-adjusted extremes and skips channels with no statistics; if
     * nothing was collected it returns 0..0, which drawGraph widens by 0.5 on each side.
     */
    public MaxMinData CalcAutoMaxMin(){
        MaxMinData mm=new MaxMinData();
        for(ChDataPoints cdp:cdplist){
            WinMonData wm=cdp.GetOffsetMaxMin(ZeroCenter);
            if(wm==null) continue;
            mm.setData(wm.maxValue,wm.minValue);
        }
        if(mm.isCollect()) return mm;
        return new MaxMinData(0,0);
    }
    public double CalcAutoRange(){
        MaxMinData mm=CalcAutoMaxMin();
        if(mm.isCollect()) return mm.maxValue-mm.minValue;
        return 0;
    }

    /**
     * A range is stored only in Manual mode; the other modes keep the previous manual range. Each
     * call resets the magnification to 1.
     */
    public void SetRange(ScChAxis.YRange mode, MaxMinData range, boolean zerocenter){
        yRangeMode=mode; ZeroCenter=zerocenter;
        if(yRangeMode== ScChAxis.YRange.Manual) yManualRange=range;
        yMag=1.0; drawGraph();
    }
    public double GetMagnification(){
        return yMag;
    }
    public void SetMagnification(double mag){
        yMag=mag;
        drawGraph();
    }

    /**
     * Dashed line at the channel's offset-adjusted zero within its band.
     */
    private void drawBaseline(Rectangle rect,double baseline){
        if(baselineUse==false) return;
        gc.save();
        gc.setStroke(baselineColor); gc.setLineDashes(1,3);
        gc.strokeLine(rect.getX(),baseline,rect.getX()+ rect.getWidth(),baseline);
        gc.restore();
    }

    /**
     * Each channel gets a band of equal height, ytick. Auto and Manual modes use one y range for
     * all bands, while AutoByCH uses each channel's own range as registered with the axis. The
     * range text shows the range before it is widened or magnified.
     */
    public void drawGraph() {
        double width = canvas.getWidth(), height = canvas.getHeight();
        if (width<=0 || height<=0) return;
        gc.clearRect(0,0,width,height);
        // Rebuilt from the current canvas size minus the margins, so resizing moves the plot area.
        rect = new Rectangle(left,top,width-left-right,height-top-bottom);
        gc.setFill(Color.WHITE);
        gc.fillRect(rect.getX(),rect.getY(),rect.getWidth(),rect.getHeight());
        //Xaxis
        gc.save(); xaxis.draw(rect); gc.restore();
        //Yaxis
        gc.save();
        yaxis.setYRange(yRangeMode);
        // Registers each channel's offset-adjusted extremes with the axis before it draws, so it
        // can label each band; channels without statistics get 0..0.
        if(yRangeMode== ScChAxis.YRange.AutoByCH){
            for(ChDataPoints cdp:cdplist){
                WinMonData wm=cdp.GetOffsetMaxMin(ZeroCenter);
                if(wm==null) yaxis.AddMaxMin(cdp.channel.getCh(),new MaxMinData(0,0));
                else yaxis.AddMaxMin(cdp.channel.getCh(),wm);
            }
        }
        yaxis.draw(rect);
        gc.restore();
        double scalex=xaxis.getSecondScale(rect);
        gc.save();
        MaxMinData ymm;
        switch(yRangeMode){
            case Manual:{ ymm=yManualRange;} break;
            case Auto: { ymm=CalcAutoMaxMin(); }break;
            // In AutoByCH this ±0.5 only feeds the range text; each band replaces the range inside
            // the loop.
            default: ymm=new MaxMinData(+0.5,-0.5);
        }
        drawYRange(ymm.getRange());
        // A flat range is widened so the scale never divides by zero; e.g. all values 2.0 give
        // 2..2, which becomes 1.5..2.5, and the magnification is not applied in that case.
        if(ymm.getRange()==0) ymm=new MaxMinData(ymm.maxValue+0.5,ymm.minValue-0.5);
        else ymm=ymm.multi(yMag);
        double yrange=ymm.getRange();
        // Clips to the plot rectangle so the padded points and out-of-range values stay out of the
        // margins.
        gc.beginPath(); gc.rect(rect.getX(),rect.getY(),rect.getWidth(),rect.getHeight());
        gc.clip();
        // Negative because canvas y grows downward; the plot height is split evenly between the
        // channels. E.g. a height of 400 px, 2 channels and a range of 4 give ytick 200 and a
        // scale of -50 px per unit.
        double scaley=-(rect.getHeight()/(yrange*cdplist.size()));
        double ytick=rect.getHeight()/cdplist.size();
        for(int chidx=0;chidx<cdplist.size();chidx++){
            ChDataPoints cdp=cdplist.get(chidx);
            if(yRangeMode== ScChAxis.YRange.AutoByCH){
                ymm=yaxis.getMaxMin(cdp.channel.getCh());
                // Channels the axis holds no range for are not drawn.
                if(ymm==null) continue;
                if(ymm.getRange()==0) ymm=new MaxMinData(ymm.maxValue+0.5,ymm.minValue-0.5);
                else { ymm=ymm.multi(yMag); }
                yrange=ymm.getRange();
                scaley=-(ytick/yrange);
            }
            //ベースライン
            double zeropnt=ymm.getCenter()/yrange * ytick;
            double baseline=rect.getY()+ytick*chidx+ytick/2 + zeropnt;
            drawBaseline(rect,baseline);
            gc.setStroke(cdp.channel.getChColor());
            drawChPlot(rect,cdp,scalex,scaley,baseline);
        }
        gc.restore();
    }
    public void setMarker(long milli,Color col){
        markMilli=milli;
        // A null color keeps the current marker color.
        if(col!=null){
            markerLabel.setTextFill(col); markerLine.setStroke(col);
        }
        drawMarker();
    }
    public void setMarker(LocalDateTime markTime) {
        passiveMarkTime=markTime;
        drawMarker();
    }
    /**
     * Active mode maps markMilli through the axis, and passive mode uses passiveMarkTime; when
     * either is missing, the label and line are left as they are. In active mode the callback
     * fires on every visible draw, including redraws after a zoom, not only on clicks.
     */
    public void drawMarker() {
        if(rect==null) return;
        LocalDateTime markTime;
        if(activeMode){
            if(markMilli<0) return;
            markTime=xaxis.getTimeForMilli(markMilli);
        }else{
            if(passiveMarkTime==null) return;
            markTime=passiveMarkTime;
        }
        double x=xaxis.getXPoint(rect, markTime);
        // The y argument is the rectangle's top edge, so the test reduces to whether x falls
        // within the horizontal span.
        if (rect.getBoundsInLocal().contains(x,rect.getY())==false){
            markerLabel.setVisible(false); markerLine.setVisible(false);
            return;
        }
        markerLabel.setVisible(true); markerLine.setVisible(true);
        String markerText ="Marker: [ "+ScTime.dtmf.format(markTime)+" ]";
        markerLabel.setLayoutX(rect.getX()+5); markerLabel.setLayoutY(canvas.getHeight()-20);
        markerLabel.setText(markerText);
        markerLine.setStartX(x); markerLine.setEndX(x);
        markerLine.setStartY(rect.getY());  markerLine.setEndY(rect.getY()+rect.getHeight());
        //Callback
        if(activeMode && markerCallback!=null){
            markerCallback.Changed(markTime);
        }
    }

    /**
     * Normalizes the two ends so the width is never negative; the rectangle always covers the full
     * plot height.
     */
    private void drawDrag(boolean visible){
        if(rect==null) return;
        double x,w;
        if(dragSt>dragEn){
            x=dragEn; w=dragSt-dragEn;
        }else{ x=dragSt; w=dragEn-dragSt;}
        dragRect.setX(x); dragRect.setWidth(w);
        dragRect.setY(rect.getY()); dragRect.setHeight(rect.getHeight());
        dragRect.setVisible(visible);
    }
}
