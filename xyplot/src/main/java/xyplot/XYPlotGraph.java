/*
 * Draws a scatter plot of points (x, y, value, size) over a map background, using two stacked
 * JavaFX canvases. The lower canvas holds the map image or a solid fill, the axis ticks, the
 * labels and the dotted grid lines. The upper canvas is added second, so it sits on top, and
 * drawPoint redraws only this layer without touching the map. drawMap computes the shared rect
 * field that places the map inside the margins, and drawPoint and CalcLonX read it, so drawMap
 * must run first. Callers choose the map source, then call setMapSetting (which draws the map),
 * then SetPlotSetting, then pass points through setXYValSizeList.
 */
package xyplot;

import PrileRio.DEGFormat;
import PrileRio.FxUtils;
import PrileRio.MaxMinData;
import PrileRio.NUMFormat;
import PrileRio.ScGraph.ScCanvas;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class XYPlotGraph 
{
    GraphicsContext gc;
    ScCanvas canvas;
    GraphicsContext plotgc;
    Canvas plot;
    /**
     * Map area in canvas pixels inside the margins; drawMap rebuilds it on each call, and
     * drawPoint and CalcLonX read it.
     */
    Rectangle rect;
    Pane root;
    
    private final FxUtils fxUtils;
    /**
     * Background image; null means the map area is filled with mapFillColor instead.
     */
    private Image mapImage;
    private boolean geoCoord;
    /**
     * When true and an image is loaded, the map area keeps the image's height-to-width ratio.
     */
    private boolean fixRatio;
    /**
     * mapStY is the top edge and mapEnY the bottom edge, because y is measured downward from
     * mapStY. In geographic mode, a mapStX that is not less than mapEnX means the map crosses the
     * ±180 line.
     */
    private double mapStY;
    private double mapStX;
    private double mapEnY;
    private double mapEnX;
    private boolean gridDraw;
    private Color gridColor;
    /**
     * Geographic mode sets only the DEG pair and plain mode sets only the NUM pair; drawMap reads
     * whichever pair matches geoCoord.
     */
    private DEGFormat gridLonStart;
    private NUMFormat gridXStart;
    private double gridXStep;
    private DEGFormat gridLatStart;
    private NUMFormat gridYStart;
    private double gridYStep;
    private final double top=10, bottom=20;
    /**
     * Left margin in pixels; setMapSetting widens it to fit the y-axis labels.
     */
    private double left=80;// front space for font
    private final double right=30;
    private List<XYValSize> xyvsList;
    private VColorBar vcBar;
    /**
     * Value range that calcPlotSize maps linearly onto plotSize, which is the range from minimum
     * to maximum pixel size.
     */
    private MaxMinData plotRange;
    private MaxMinData plotSize;
    private ShapeType plotType;
    /**
     * When true, points whose value lies outside the color bar's first and last values are
     * skipped.
     */
    private boolean valClip;
    /**
     * When true, points whose size value lies outside plotRange are skipped instead of clamped.
     */
    private boolean rangeClip;

    private Color mapFillColor;
    
    /**
     * Clears the pane, adds the map canvas bound to the pane size, then adds the point canvas on
     * top of it. The pane must already belong to a scene that has a window, because the dialog
     * helper is built from that window.
     */
    public XYPlotGraph(Pane pane) 
    {
        root = pane;
        // On every redraw the map is drawn before the points, so rect is current when the points
        // are placed.
        canvas = new ScCanvas(){
            @Override
            public void draw() {
                drawMap();
                drawPoint();
            }
        };
        pane.getChildren().clear();
        pane.getChildren().add(canvas);
        gc = canvas.getGraphicsContext2D();
        gc.setFont(new Font(12));
        canvas.widthProperty().bind(pane.widthProperty());
        canvas.heightProperty().bind(pane.heightProperty());
        
        // This canvas is not bound to the pane; drawPoint resizes it to match the map canvas on
        // each call.
        plot = new Canvas();
        pane.getChildren().add(plot);
        plotgc = plot.getGraphicsContext2D();
        plotgc.setFont(new Font(12));
        
        fxUtils = new FxUtils(pane.getScene().getWindow());
        
        mapImage = null;
        gridDraw = true;
        gridLatStart = null;
        gridYStart = null;
        gridYStep = 1.0;
        gridLonStart = null;
        gridXStart = null;
        gridXStep = 1.0;
        geoCoord = false;
        xyvsList = null;
        vcBar = null;
        plotRange = null;
        plotSize = null;
        plotType = ShapeType.Circle;
        valClip = false;
        rangeClip = false;
        mapFillColor = Color.BLACK;
    }
    
    /**
     * Switches to a solid fill: drops any image and turns off the ratio lock, which applies only
     * to images.
     */
    public boolean setMapFillSetting(
            Color fillcolor)
    {
        mapImage = null;
        mapFillColor = fillcolor;
        fixRatio = false;
        return true;
    }
    
    /**
     * Loads the image from a file path and can crop it to rect, given in image pixels. On any
     * failure the image is cleared, so the map falls back to the solid fill; an error dialog is
     * shown and false is returned.
     */
    public boolean setMapImageSetting(
            String mappath,
            boolean clip,
            Rectangle rect,
            boolean ratiofix)
    {
        fixRatio = ratiofix;
        try{
        Path path = Paths.get(mappath);
        mapImage = new Image(path.toUri().toURL().toString());
        // Image loading reports errors through isError instead of throwing, so the stored
        // exception is rethrown to reach the catch.
        if(mapImage.isError())
            throw mapImage.getException();
        if(clip)
            mapImage = new WritableImage(mapImage.getPixelReader(), 
                    (int)rect.getX(), 
                    (int)rect.getY(),
                    (int)rect.getWidth(), 
                    (int)rect.getHeight());
        }catch(Exception ex){
            mapImage = null;
            fxUtils.ErrorDialog("XYPlot graph", mappath + " load failed. " + ex.getMessage());
            return false;
        }
        return true;
    }
    
    /**
     * Stores the map bounds and grid settings, builds the grid start labels in degree or plain
     * number form, sizes the left margin and redraws the map. The points are not redrawn here.
     */
    public boolean setMapSetting(
            boolean geocoord,
            double stx,double sty,
            double enx,double eny,
            boolean grid,
            Color gridcol,
            double gridxst,
            double gridxstep,
            int gridxdigit,
            double gridyst,
            double gridystep,
            int gridydigit)
    {
        geoCoord = geocoord;
        mapStY = sty;
        mapStX = stx;
        mapEnY = eny;
        mapEnX = enx;
        gridDraw = grid;
        gridColor = gridcol;
        if(geoCoord){
            gridLonStart = new DEGFormat(gridxst,gridxdigit, DEGFormat.DEGLocation.LONGITUDE); 
            gridLatStart = new DEGFormat(gridyst,gridydigit, DEGFormat.DEGLocation.LATITUDE); 
        }else{
            gridXStart = new NUMFormat(gridxst,gridxdigit);
            gridYStart = new NUMFormat(gridyst,gridydigit);
        }
        gridXStep = gridxstep;
        gridYStep = gridystep;
        // Leaves room for the y labels: 50 pixels plus 8 per digit, so 2 digits give 66.
        left = 50 + gridydigit * 8;
        drawMap();
        return true;
    }

    public boolean SetPlotSetting(VColorBar vcbar,
            boolean valclip,
            MaxMinData range, 
            boolean rangeclip,
            MaxMinData size,
            ShapeType type)
    {
        vcBar = vcbar;
        valClip = valclip;
        plotRange = range;
        rangeClip = rangeclip;
        plotSize = size;
        plotType = type;
        return true;
    }
    
    public void setXYValSizeList(List<XYValSize> list)
    {
        xyvsList = list;
        drawPoint();
    }
    
    /**
     * Tests a longitude against the map's east and west edges. Kind 0 means at or east of the west
     * edge, 1 means at or west of the east edge, and 2 means both; any other kind returns false.
     * When the map crosses the ±180 line, negative values count as past the west edge and positive
     * values as before the east edge.
     */
    private boolean LonCheck(double p,int kind)
    {
        switch(kind){
            case 0:
                if(mapStX < mapEnX){
                    if(p >= mapStX)
                        return true;
                }else{
                    if(p >= mapStX || p < 0)
                        return true;
                }
                break;
            case 1:
                if(mapStX < mapEnX){
                    if(p <= mapEnX)
                        return true;
                }else{
                    if(p <= mapEnX || p > 0)
                        return true;
                }
                break;
            case 2:
                if(LonCheck(p,0) && LonCheck(p,1) )
                    return true;
        }
        return false;
    }
    
    /**
     * Maps a longitude to a canvas x inside rect. Across the ±180 line the span is 360 minus
     * (mapStX − mapEnX). With mapStX 170 and mapEnX −170 the span is 20, so 175 lands at 0.25 of
     * the width and −175 at (−175 + 190)/20 = 0.75.
     */
    private double CalcLonX(double p)
    {
        double x;
        if(mapStX < mapEnX){
            double xw = mapEnX - mapStX;
            x = (p - mapStX)/xw * rect.getWidth() 
                    + rect.getX();
        }else{
            double xw = 360 - (mapStX - mapEnX);
            if(p >= 0)
                x = (p - mapStX)/xw * rect.getWidth() 
                        + rect.getX();
            else
                x = (p - (mapEnX - xw))/xw * rect.getWidth() 
                    + rect.getX();
        }
        return x;
    }
    
    /**
     * Clears and redraws the map canvas in this order: background, y ticks and labels on the left,
     * x ticks and labels below, optional grid lines, then the frame. Nothing is drawn while the
     * canvas has no size.
     */
    private void drawMap()
    {
        double width = canvas.getWidth();
        double height = canvas.getHeight();
        if(width<=0 || height<=0) return;
        gc.clearRect(0,0,width,height);
        
        double mw = width - (left + right);
        double mh = height - (top + bottom);
        
        // Shrinks one side to keep the image ratio. A 200 by 100 image (ratio 0.5) in a 400 by 300
        // area keeps the width of 400 and sets the height to 200.
        if(fixRatio && mapImage != null){
            double ratio = mapImage.getHeight()/mapImage.getWidth();
            if(mw*ratio > mh)
                mw = mh / ratio;
            else
                mh = mw * ratio;
        }
        
        // drawPoint and CalcLonX use this same rect, so the points line up with the map.
        rect = new Rectangle(left,top,
            mw,mh);

        if(mapImage == null){
            gc.setFill(mapFillColor);
            gc.fillRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        }else
            gc.drawImage(mapImage, left, top, rect.getWidth(), rect.getHeight());
        
        gc.setStroke(Color.BLACK);
        gc.setFill(Color.BLACK);
        gc.setLineWidth(1);
        
        if(geoCoord){
            double yh;
            yh = mapStY - mapEnY;
            double x1,x2;
            x1 = rect.getX();
            x2 = rect.getX() + rect.getWidth();
            gc.setTextBaseline(VPos.CENTER);
            gc.setTextAlign(TextAlignment.RIGHT);
            // Steps from the start label until the value passes the far edge in the step's
            // direction. A tick is drawn only once the value is also inside the near edge, so a
            // start outside the map is stepped toward it. With mapStY 40, mapEnY 30 and step 5
            // starting from 25, ticks are drawn at 30, 35 and 40, and the walk stops at 45.
            DEGFormat deg = gridLatStart;
            double p = deg.getDegree();
            while((gridYStep<0&&p>=mapEnY) 
                    || (gridYStep>0&&p<=mapStY)){
                if((gridYStep<0&&p<=mapStY) 
                    || (gridYStep>0&&p>=mapEnY)){
                    // mapStY sits at the top of rect; with mapStY 40 and mapEnY 30, a value of 35
                    // lands halfway down.
                    double y = (mapStY-p)/yh * rect.getHeight() 
                        + rect.getY();
                    gc.fillRect(x1-5, y, 5, 1);
                    gc.fillText(deg.getString(), x1-5, y);  
                    if(gridDraw) drawGrid(x1,y,x2,y);
                }
                deg = deg.plus(gridYStep);
                p = deg.getDegree();
            }
            double y1,y2;
            y1 = rect.getY();
            y2 = rect.getY() + rect.getHeight();
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setTextBaseline(VPos.TOP);
            deg = gridLonStart;
            p = deg.getDegree();
            // Same walk as the latitude loop, but LonCheck does the edge tests so that maps
            // crossing the ±180 line are handled.
            while((gridXStep<0&&LonCheck(p,0)) 
                    || (gridXStep>0&&LonCheck(p,1)) ){
                if((gridXStep<0&&LonCheck(p,1)) 
                    || (gridXStep>0&&LonCheck(p,0)) ){
                    double x = CalcLonX(p);
                    gc.fillRect(x, y2, 1,5);
                    gc.fillText(deg.getString(), x, y2+5);  
                    if(gridDraw) drawGrid(x,y1,x,y2);
                }
                deg = deg.plus(gridXStep);
                p = deg.getDegree();
            }
        }else{
            // Same tick walk as the geographic branch, using plain numbers and a linear x scale.
            double yh = mapStY - mapEnY;
            double x1,x2;
            x1 = rect.getX();
            x2 = rect.getX() + rect.getWidth();
            gc.setTextBaseline(VPos.CENTER);
            gc.setTextAlign(TextAlignment.RIGHT);
            NUMFormat num = gridYStart;
            double p = num.getValue();
            while((gridYStep<0&&p>=mapEnY) 
                    || (gridYStep>0&&p<=mapStY)){
                if((gridYStep<0&&p<=mapStY) 
                    || (gridYStep>0&&p>=mapEnY)){
                    double y = (mapStY-p)/yh * rect.getHeight() 
                        + rect.getY();
                    gc.fillRect(x1-5, y, 5, 1);
                    gc.fillText(num.getString(), x1-5, y);  
                    if(gridDraw) drawGrid(x1,y,x2,y);
                }
                num = num.plus(gridYStep);
                p = num.getValue();
            }
            
            double xw = mapEnX - mapStX;
            double y1,y2;
            y1 = rect.getY();
            y2 = rect.getY() + rect.getHeight();
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setTextBaseline(VPos.TOP);
            num = gridXStart;
            p = num.getValue();
            while((gridXStep<0&&p>=mapStX) 
                    || (gridXStep>0&&p<=mapEnX) ){
                if((gridXStep<0&&p<=mapEnX) 
                    || (gridXStep>0&&p>=mapStX) ){
                    double x = (p - mapStX)/xw * rect.getWidth() 
                    + rect.getX();
                    gc.fillRect(x, y2, 1,5);
                    gc.fillText(num.getString(), x, y2+5);  
                    if(gridDraw) drawGrid(x,y1,x,y2);
                }
                num = num.plus(gridXStep);
                p = num.getValue();
            }
        }
        
        // The frame is drawn last so it sits over the image and the grid lines.
        gc.strokeRect(rect.getX(), rect.getY(), 
                rect.getWidth(), rect.getHeight());
    }
    
    /**
     * Draws one dotted line in the grid color; save and restore keep the dash pattern and stroke
     * from carrying over into the tick and frame drawing.
     */
    private void drawGrid(double x1,double y1,double x2,double y2)
    {
        gc.save();
        
        gc.setStroke(gridColor);
        gc.setLineDashes(new double[]{1,3});
        gc.strokeLine(x1,y1,x2,y2);
        
        gc.restore();
    }
    
    /**
     * Turns a point's size value into a pixel size. With rangeClip on, values outside plotRange
     * give 0 so the point is skipped; otherwise they clamp to the ends. A range of 0 to 10 with
     * sizes 2 to 12 gives 7 for a value of 5. A zero-width range gives the minimum size and avoids
     * dividing by zero.
     */
    private double calcPlotSize(double val)
    {
        if(rangeClip){
            if(plotRange.minValue > val)
                return 0;
            if(plotRange.maxValue < val)
                return 0;
        }
        if(plotRange.maxValue==plotRange.minValue)
            return plotSize.minValue;
        if(plotRange.minValue >= val)
            return plotSize.minValue;
        if(plotRange.maxValue <= val)
            return plotSize.maxValue;
        double v = (val - plotRange.minValue)/plotRange.getRange();
        return plotSize.minValue + plotSize.getRange() * v; 
    }
    
    /**
     * Redraws only the point canvas. Nothing is drawn without a color bar; with a null or empty
     * list the canvas is only cleared.
     */
    private void drawPoint()
    {
        if(vcBar == null)
            return;
        double width = canvas.getWidth();
        double height = canvas.getHeight();
        if(width<=0 || height<=0) return;

        // Keeps the unbound point canvas the same size as the map canvas.
        plot.setHeight(height);
        plot.setWidth(width);
        
        plotgc.clearRect(0,0,width,height);
        
        if(xyvsList == null)
            return;
        if(xyvsList.isEmpty())
            return;
        
        plotgc.save();
        
        // Clipping to rect stops shapes near the edge from spilling into the margins.
        plotgc.beginPath();
        plotgc.rect(rect.getX(), rect.getY(),
            rect.getWidth(), rect.getHeight());
        plotgc.clip();
        
        plotgc.setStroke(Color.BLACK);
        plotgc.setLineWidth(1);

        // y uses the same mapping as the map ticks; in geographic mode x goes through CalcLonX, so
        // the points line up with the longitude labels.
        double yh = mapStY - mapEnY;
        double xw = mapEnX - mapStX;
        for(XYValSize xyvs : xyvsList){
            double x,y;
            y = (mapStY - xyvs.Y)/yh * rect.getHeight() 
                + rect.getY();
            if(geoCoord)
                 x = CalcLonX(xyvs.X);
            else
                 x = (xyvs.X - mapStX)/xw * rect.getWidth() 
                    + rect.getX();

            // A point whose centre lies outside the map area is skipped entirely, even though part
            // of its shape could fall inside the clip.
            if(!rect.getBoundsInLocal().contains(x, y))
                continue;
            if(valClip){
                if(vcBar.getFirstVColor().getValue() > xyvs.Val
                        || vcBar.getLastVColor().getValue() < xyvs.Val)
                    continue;
            }
            
            double size = calcPlotSize(xyvs.Size);
            if(size <= 0)
                continue;
            
            // Shifts to the top-left corner so the shape is centred on the point.
            x -= size/2.0;
            y -= size/2.0;

            // The fill color comes from the color bar for the point's value.
            plotgc.setFill(vcBar.getColor(xyvs.Val));
            if(plotType == ShapeType.Circle)
                plotgc.fillOval(x, y, size, size);
            else
                plotgc.fillRect(x, y, size, size);
        }
        plotgc.restore();
    }
    
    /**
     * Shape used for every point: a filled circle or a filled square.
     */
    public enum ShapeType{Circle, Rectangle};
    
}
