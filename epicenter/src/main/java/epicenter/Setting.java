/*
 * Holds the application's settings, each with a default and read or changed through getter and
 * setter pairs. Each color also has string accessors that convert to and from web color text
 * through FxUtils, on the same field as its Color accessors. PeriodMilli is the one derived value:
 * setPeriodVal and setPeriodUnit both recompute it, and it has no setter of its own. Setters store
 * what they are given without checks, so ranges such as a minimum below its maximum are left to
 * callers.
 */
package epicenter;

import PrileRio.FxUtils;
import PrileRio.ScGraph.ScTime;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Application setting class.
 *
 */
public class Setting {

    //Window POS
    private Rectangle WinPos = null;
    //Epicenter file path
    private String EpiPath = "";
    //Epicenter file charset
    private Charset EpiCharset = StandardCharsets.UTF_8;
    //BackGround Map
    private String MapPath;
    //Map corner coordinates
    private double MapStLat;
    /**
     * With the defaults, the start corner lies north-west and the end corner south-east (lat 45.33
     * over 20.26), the order GeoPointFile's latitude check expects.
     */
    private double MapStLon;
    private double MapEnLat;
    private double MapEnLon;
    //Grid
    private boolean Grid;
    private Color GridColor;
    private double GridLonStart;
    private double GridLonStep;
    private int GridLonDigit;
    private double GridLatStart;
    private double GridLatStep;
    private int GridLatDigit;
    //AspectRatio Fix
    private boolean AspectRatioFix;
    //Period Value
    private long PeriodVal;
    private ScTime.Unit PeriodUnit;
    /**
     * Derived from PeriodVal and PeriodUnit by CalcPeriodMilli; -1 when PeriodVal is negative.
     */
    private long PeriodMilli;
    //Magnitude
    private double MagMinValue;
    private double MagMaxValue;
    private double MagMinSize;
    private double MagMaxSize;
    private boolean Mag99Disp;
    //Depth
    private double DepMinVal;
    /**
     * Each depth end has two colors, one Past and one Latest, while the end values themselves are
     * single fields.
     */
    private Color PastDepMinColor;
    private Color LatestDepMinColor;
    private double DepMaxVal;
    private Color PastDepMaxColor;
    private Color LatestDepMaxColor;
    //Clip
    private boolean ClipImage;
    private Rectangle Clip;

    //Point File
    private String PointPath = "";
    private Charset PointCharset = StandardCharsets.UTF_8;
    private double PointSize;
    private Color PointColor;

    /**
     * Sets every field that has no initializer above; WinPos stays null, and EpiPath and PointPath
     * stay empty.
     */
    public Setting() {
        MapPath = "";

        MapStLon = 122.56;
        MapStLat = 45.33;
        MapEnLon = 153.6;
        MapEnLat = 20.26;

        ClipImage = false;
        Clip = new Rectangle(0.0, 0.0, 100.0, 100.0);

        Grid = false;
        GridColor = Color.LIGHTGRAY;
        GridLonStart = 122.0;
        GridLonStep = 10.0;
        GridLonDigit = 1;
        GridLatStart = 20.0;
        GridLatStep = 10.0;
        GridLatDigit = 1;

        AspectRatioFix = true;

        PeriodVal = 1;
        PeriodUnit = ScTime.Unit.Year;
        // Must run after PeriodVal and PeriodUnit are assigned, since it reads both; with 1 and
        // Year it stores ScTime's millisecond length for one year.
        CalcPeriodMilli();

        MagMinValue = 1.0;
        MagMaxValue = 7.0;
        MagMinSize = 1;
        MagMaxSize = 20;

        Mag99Disp = true;

        DepMaxVal = 200.0;
        PastDepMaxColor = Color.RED;
        LatestDepMaxColor = Color.BLUE;
        // The minimum depth default is negative, so the default depth range runs from -2.0 to
        // 200.0.
        DepMinVal = -2.0;
        PastDepMinColor = Color.PINK;
        LatestDepMinColor = Color.CYAN;

        PointSize = 10;
        PointColor = Color.AQUA;
    }

    public boolean getClipImage() {
        return ClipImage;
    }

    public void setClipImage(boolean clip) {
        this.ClipImage = clip;
    }

    /**
     * Returns the stored Rectangle itself, so changing its bounds changes the setting without
     * calling setClip.
     */
    public Rectangle getClip() {
        return Clip;
    }

    /**
     * Stores the given object as is, null included.
     */
    public void setClip(Rectangle clip) {
        this.Clip = clip;
    }

    public boolean getGrid() {
        return Grid;
    }

    public void setGrid(boolean use) {
        this.Grid = use;
    }

    public Color getGridColor() {
        return GridColor;
    }

    public void setGridColor(Color col) {
        this.GridColor = col;
    }

    /**
     * Both accessor pairs read and write GridColor, so the text and Color forms always agree.
     */
    public String getGridWebColor() {
        return FxUtils.toWebColor(GridColor);
    }

    public void setGridWebColor(String webcolor) {
        this.GridColor = FxUtils.fromWebColor(webcolor);
    }

    public double getGridLonStart() {
        return GridLonStart;
    }

    public void setGridLonStart(double val) {
        this.GridLonStart = val;
    }

    public double getGridLonStep() {
        return GridLonStep;
    }

    public void setGridLonStep(double val) {
        this.GridLonStep = val;
    }

    public int getGridLonDigit() {
        return GridLonDigit;
    }

    public void setGridLonDigit(int digit) {
        this.GridLonDigit = digit;
    }

    public double getGridLatStart() {
        return GridLatStart;
    }

    public void setGridLatStart(double val) {
        this.GridLatStart = val;
    }

    public double getGridLatStep() {
        return GridLatStep;
    }

    public void setGridLatStep(double val) {
        this.GridLatStep = val;
    }

    public int getGridLatDigit() {
        return GridLatDigit;
    }

    public void setGridLatDigit(int digit) {
        this.GridLatDigit = digit;
    }

    public double getDepMinVal() {
        return DepMinVal;
    }

    public void setDepMinVal(double val) {
        this.DepMinVal = val;
    }

    public Color getPastDepMinColor() {
        return PastDepMinColor;
    }

    public void setPastDepMinColor(Color col) {
        this.PastDepMinColor = col;
    }

    public String getPastDepMinWebColor() {
        return FxUtils.toWebColor(PastDepMinColor);
    }

    public void setPastDepMinWebColor(String webcolor) {
        this.PastDepMinColor = FxUtils.fromWebColor(webcolor);
    }

    public Color getLatestDepMinColor() {
        return LatestDepMinColor;
    }

    public void setLatestDepMinColor(Color col) {
        this.LatestDepMinColor = col;
    }

    public String getLatestDepMinWebColor() {
        return FxUtils.toWebColor(LatestDepMinColor);
    }

    public void setLatestDepMinWebColor(String webcolor) {
        this.LatestDepMinColor = FxUtils.fromWebColor(webcolor);
    }

    public double getDepMaxVal() {
        return DepMaxVal;
    }

    public void setDepMaxVal(double val) {
        this.DepMaxVal = val;
    }

    public Color getPastDepMaxColor() {
        return PastDepMaxColor;
    }

    public void setPastDepMaxColor(Color col) {
        this.PastDepMaxColor = col;
    }

    public String getPastDepMaxWebColor() {
        return FxUtils.toWebColor(PastDepMaxColor);
    }

    public void setPastDepMaxWebColor(String webcolor) {
        this.PastDepMaxColor = FxUtils.fromWebColor(webcolor);
    }

    public Color getLatestDepMaxColor() {
        return LatestDepMaxColor;
    }

    public void setLatestDepMaxColor(Color col) {
        this.LatestDepMaxColor = col;
    }

    public String getLatestDepMaxWebColor() {
        return FxUtils.toWebColor(LatestDepMaxColor);
    }

    public void setLatestDepMaxWebColor(String webcolor) {
        this.LatestDepMaxColor = FxUtils.fromWebColor(webcolor);
    }

    public double getMagMinValue() {
        return MagMinValue;
    }

    /**
     * Accepts any value; a minimum of 8 with the default maximum of 7 is stored as given.
     */
    public void setMagMinValue(double coeff) {
        this.MagMinValue = coeff;
    }

    public double getMagMaxValue() {
        return MagMaxValue;
    }

    public void setMagMaxValue(double coeff) {
        this.MagMaxValue = coeff;
    }

    public double getMagMinSize() {
        return MagMinSize;
    }

    public void setMagMinSize(double coeff) {
        this.MagMinSize = coeff;
    }

    public double getMagMaxSize() {
        return MagMaxSize;
    }

    public void setMagMaxSize(double coeff) {
        this.MagMaxSize = coeff;
    }

    public boolean getMag99Disp() {
        return Mag99Disp;
    }

    public void setMag99Disp(boolean flag) {
        this.Mag99Disp = flag;
    }

    /**
     * A negative PeriodVal gets -1 and is not passed to ScTime; zero and positive values are
     * converted.
     */
    private void CalcPeriodMilli() {
        if (PeriodVal < 0) {
            PeriodMilli = -1;
        } else {
            PeriodMilli = ScTime.GetMilliTime(PeriodVal, PeriodUnit);
        }
    }

    public long getPeriodMilli() {
        return PeriodMilli;
    }

    public ScTime.Unit getPeriodUnit() {
        return PeriodUnit;
    }

    /**
     * Changing only the unit recomputes PeriodMilli with the current PeriodVal; a value of 1
     * yields one length of the new unit.
     */
    public void setPeriodUnit(ScTime.Unit unit) {
        this.PeriodUnit = unit;
        CalcPeriodMilli();
    }

    public long getPeriodVal() {
        return PeriodVal;
    }

    /**
     * Recomputes PeriodMilli at once; setting -5 makes getPeriodMilli return -1 until a
     * non-negative value is set.
     */
    public void setPeriodVal(long val) {
        this.PeriodVal = val;
        CalcPeriodMilli();
    }

    public boolean getAspectRatioFix() {
        return AspectRatioFix;
    }

    public void setAspectRatioFix(boolean fix) {
        this.AspectRatioFix = fix;
    }

    public String getEpiPath() {
        return EpiPath;
    }

    /**
     * Stored as text; nothing here checks that the file exists.
     */
    public void setEpiPath(String path) {
        this.EpiPath = path;
    }

    public Charset getEpiCharset() {
        return EpiCharset;
    }

    /**
     * Defaults to UTF-8 until set; the point file charset works the same way.
     */
    public void setEpiCharset(Charset cs) {
        this.EpiCharset = cs;
    }

    public String getPointPath() {
        return PointPath;
    }

    public void setPointPath(String path) {
        this.PointPath = path;
    }

    public Charset getPointCharset() {
        return PointCharset;
    }

    public void setPointCharset(Charset cs) {
        this.PointCharset = cs;
    }

    public double getPointSize() {
        return PointSize;
    }

    public void setPointSize(double size) {
        this.PointSize = size;
    }

    public Color getPointColor() {
        return PointColor;
    }

    public void setPointColor(Color col) {
        this.PointColor = col;
    }

    public String getPointWebColor() {
        return FxUtils.toWebColor(PointColor);
    }

    public void setPointWebColor(String webcolor) {
        this.PointColor = FxUtils.fromWebColor(webcolor);
    }

    public String getMapPath() {
        return MapPath;
    }

    public void setMapPath(String path) {
        this.MapPath = path;
    }

    public double getMapStLon() {
        return MapStLon;
    }

    public void setMapStLon(double pos) {
        this.MapStLon = pos;
    }

    public double getMapStLat() {
        return MapStLat;
    }

    public void setMapStLat(double pos) {
        this.MapStLat = pos;
    }

    public double getMapEnLon() {
        return MapEnLon;
    }

    public void setMapEnLon(double pos) {
        this.MapEnLon = pos;
    }

    public double getMapEnLat() {
        return MapEnLat;
    }

    public void setMapEnLat(double pos) {
        this.MapEnLat = pos;
    }

    /**
     * Null until setWinPos is called, so readers must handle a missing window position.
     */
    public Rectangle getWinPos() {
        return WinPos;
    }

    public void setWinPos(Rectangle pos) {
        this.WinPos = pos;
    }

}
