/*
 * Holds the plot's user options as plain getter and setter pairs. These cover the window position,
 * the background map image and its corner coordinates, clipping, grid lines, the colour bar, plot
 * range and marker shape, and the data file location, naming pattern and time window. The
 * constructor fills in defaults, so a fresh instance is usable without any setter call. Colours
 * and times also have text accessors: the WebColor pairs convert through FxUtils and the Str pairs
 * through ScTime.dtf. Both read and write the same field as the typed accessors.
 */
package xyplot;

import PrileRio.FxUtils;
import PrileRio.MaxMinData;
import PrileRio.ScGraph.ScTime;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class Setting {

    /**
     * Null until a position is stored, because the constructor does not set one.
     */
    private Rectangle WinPos;
    private boolean MapFill;
    private Color MapColor;
    private String MapPath;
    /**
     * By default the start corner is (0, 100) and the end corner is (100, 0), so X increases from
     * start to end while Y decreases.
     */
    private double MapStX;
    private double MapStY;
    private double MapEnX;
    private double MapEnY;
    private boolean GeoCoord;
    private boolean ClipImage;
    /**
     * Defaults to the rectangle from (0, 0) with width and height 100.
     */
    private Rectangle Clip;
    private boolean Grid;
    private Color GridColor;
    private double GridXStart;
    private double GridXStep;
    private int GridXDigit;
    private double GridYStart;
    private double GridYStep;
    private int GridYDigit;
    private boolean AspectRatioFix;
    private Charset FileCharset;
    private VColorBar VCBar;
    private boolean ValClip;
    private boolean RangeClip;
    private MaxMinData PlotRange;
    private MaxMinData PlotSize;
    private XYPlotGraph.ShapeType PlotType;
    private String RootPath;
    /**
     * The default "%y%M%D%h%m.csv" joins percent tokens with a fixed .csv suffix.
     */
    private String FilePattern;
    private boolean TimeRangeFix;
    private LocalDateTime StTimeRange;
    private LocalDateTime EnTimeRange;    
    
    public Setting() {
        WinPos = null;
        MapFill = true;
        MapColor = Color.BLACK;
        MapPath = "";
        MapStX = 0;
        MapStY = 100.0d;
        MapEnX = 100.0d;
        MapEnY = 0;
        GeoCoord = false;
        ClipImage = false;
        Clip = new Rectangle(0,0,100,100);
        Grid = false;
        GridColor = Color.LIGHTGRAY;
        GridXStart = 0;
        GridXStep = 10;
        GridXDigit = 1;
        GridYStart = 0;
        GridYStep = 10;
        GridYDigit = 1;
        AspectRatioFix = true;
        RootPath = "";
        FilePattern = "%y%M%D%h%m.csv";
        TimeRangeFix = false;
        // The end is taken first and the start derived from it, so the default window is exactly
        // one year ending at construction time. The window does not follow the clock afterwards.
        EnTimeRange = LocalDateTime.now();
        StTimeRange = EnTimeRange.minusYears(1);
        // UTF-8 unless a setter replaces it.
        FileCharset = StandardCharsets.UTF_8;
        VCBar = new VColorBar();
        PlotRange = new MaxMinData(1,1);
        PlotSize = new MaxMinData(1,1);
        PlotType = XYPlotGraph.ShapeType.Circle;
        ValClip = false;
        RangeClip = false;
    }
    
    public boolean getMapFill() { return MapFill; }
    public void setMapFill(boolean fill) { MapFill = fill; }
    public Color getMapColor() { return MapColor; }
    public void setMapColor(Color col) { MapColor = col; }
    /**
     * Converts between Color and its web text form through FxUtils. The setter stores whatever
     * fromWebColor returns.
     */
    public String getMapWebColor() { return FxUtils.toWebColor(MapColor); }
    public void setMapWebColor(String webcolor) { MapColor = FxUtils.fromWebColor(webcolor); }

    public boolean getRangeClip() { return RangeClip; }
    public void setRangeClip(boolean clip) { RangeClip = clip; }
    public boolean getValClip() { return ValClip; }
    public void setValClip(boolean clip) { ValClip = clip; }
    public XYPlotGraph.ShapeType getPlotType() { return PlotType; }
    public void setPlotType(XYPlotGraph.ShapeType type) { PlotType = type; }
    /**
     * Returns the stored instance itself, not a copy, as do getClip, getVCBar and getWinPos.
     */
    public MaxMinData getPlotRange() { return PlotRange; }
    public void setPlotRange(MaxMinData range) { PlotRange = range; }
    public MaxMinData getPlotSize() { return PlotSize; }
    public void setPlotSize(MaxMinData size) { PlotSize = size; }
    public VColorBar getVCBar() { return VCBar; }
    public void setVCBar(VColorBar vcbar) { VCBar = vcbar; }
    public boolean getGeoCoord() { return GeoCoord; }
    public void setGeoCoord(boolean geocoord) { GeoCoord = geocoord; }
    public boolean getClipImage() { return ClipImage; }
    public void setClipImage(boolean clip) { ClipImage = clip; }
    public Rectangle getClip() { return Clip; }
    public void setClip(Rectangle clip) { Clip = clip; }
    public boolean getGrid() { return Grid; }
    public void setGrid(boolean use) { Grid = use; }
    public Color getGridColor() { return GridColor; }
    public void setGridColor(Color col) { GridColor = col; }
    public String getGridWebColor() { return FxUtils.toWebColor(GridColor); }
    public void setGridWebColor(String webcolor) { GridColor = FxUtils.fromWebColor(webcolor); }
    public double getGridXStart() { return GridXStart; }
    public void setGridXStart(double val) { GridXStart = val; }
    public double getGridXStep() { return GridXStep; }
    public void setGridXStep(double val) { GridXStep = val; }
    public int getGridXDigit() { return GridXDigit; }
    public void setGridXDigit(int digit) { GridXDigit = digit; }
    public double getGridYStart() { return GridYStart; }
    public void setGridYStart(double val) { GridYStart = val; }
    public double getGridYStep() { return GridYStep; }
    public void setGridYStep(double val) { GridYStep = val; }
    public int getGridYDigit() { return GridYDigit; }
    public void setGridYDigit(int digit) { GridYDigit = digit; }
    public boolean getAspectRatioFix() { return AspectRatioFix; }
    public void setAspectRatioFix(boolean fix) { AspectRatioFix = fix; }
    
    public Charset getFileCharset() { return FileCharset; }
    public void setFileCharset(Charset cs) { FileCharset = cs; }
    public String getMapPath() { return MapPath; }
    public void setMapPath(String path) { MapPath = path; }
    public double getMapStX() { return MapStX; }
    public void setMapStX(double pos) { MapStX = pos; }
    public double getMapStY() { return MapStY; }
    public void setMapStY(double pos) { MapStY = pos; }
    public double getMapEnX() { return MapEnX; }
    public void setMapEnX(double pos) { MapEnX = pos; }
    public double getMapEnY() { return MapEnY; }
    public void setMapEnY(double pos) { MapEnY = pos; }
    public Rectangle getWinPos() { return WinPos; }
    public void setWinPos(Rectangle pos) { WinPos = pos; }

    public boolean getTimeRangeFix() { return TimeRangeFix; }
    public void setTimeRangeFix(boolean fix) { TimeRangeFix = fix; }
    public LocalDateTime getStTimeRange() { return StTimeRange; }
    public void setStTimeRange(LocalDateTime dt) { StTimeRange = dt; }
    /**
     * Formats with ScTime.dtf, the same formatter the setter parses with, so a string produced
     * here reads back to the same time.
     */
    public String getStTimeRangeStr() { return ScTime.dtf.format(StTimeRange); }
    public void setStTimeRangeStr(String str) {
        try {
            // On a parse failure the exception is only printed, and StTimeRange keeps its previous
            // value.
            StTimeRange = LocalDateTime.parse(str, ScTime.dtf);
        } catch (Exception e) {
            System.out.println("setStTimeRange: " + str + " convert error." + e.getMessage());
        }
    }
    public LocalDateTime getEnTimeRange() { return EnTimeRange; }
    public void setEnTimeRange(LocalDateTime dt) { EnTimeRange = dt; }
    public String getEnTimeRangeStr() { return ScTime.dtf.format(EnTimeRange); }
    public void setEnTimeRangeStr(String str) {
        try {
            // As with the start time, a string that fails to parse leaves EnTimeRange unchanged.
            EnTimeRange = LocalDateTime.parse(str, ScTime.dtf);
        } catch (Exception e) {
            System.out.println("setEnTimeRange: " + str + " convert error." + e.getMessage());
        }
    }
    public String getRootPath() { return RootPath; }
    public void setRootPath(String path) { RootPath = path; }
    public String getFilePattern() { return FilePattern; }
    public void setFilePattern(String pat) { FilePattern = pat; }
}
