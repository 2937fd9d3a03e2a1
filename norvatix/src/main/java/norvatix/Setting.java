/*
 * Holds every option of the plot viewer as getter and setter pairs, and NorvaTix saves and loads
 * it whole through the ScUtils XML calls. Two values are derived rather than set by callers: the
 * display span in milliseconds from TimeLength and TimeUnit, and the marker interval in
 * milliseconds from MarkerVal and MarkerUnit. Each setter of an input recomputes its result, so
 * the order in which properties are applied does not change the outcome. Times and colours also
 * have string accessors for the file form, and channels live in an insertion-ordered map capped at
 * CHMAX entries.
 */
package norvatix;

import PrileRio.FxUtils;
import PrileRio.MaxMinData;
import PrileRio.ScGraph.ScChAxis;
import PrileRio.ScGraph.ScChannel;
import PrileRio.ScGraph.ScTime;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class Setting {

    /**
     * Upper bound on channels that AddChannel accepts.
     */
    public static final int CHMAX = 10;

    public enum SelectMode {
        Pattern, WINBinary, WINText
    };
    private SelectMode FileSelMode = SelectMode.Pattern;

    /**
     * Last normal-size rectangle of the view window; while null, ShowView leaves the window at its
     * default placement.
     */
    private Rectangle WinPos = null;
    private String FilePath = "";
    private String TxtFilePath = "";
    private Charset TxtEncode = StandardCharsets.UTF_8;

    // Viewer Setting
    private String RootPath;
    private String FilePattern;
    /**
     * Not set by the constructor, so it starts false.
     */
    private boolean ViewTimeSync;

    /**
     * Defaults to a one-year window ending at construction time.
     */
    private boolean TimeRangeFix;
    private LocalDateTime StTimeRange;
    private LocalDateTime EnTimeRange;

    // Channel Setting
    private Map<Integer, ScChannel> ChMap;

    // Time Setting
    private boolean OnlineMode;
    private LocalDateTime LastTime;
    private long TimeLength;
    private ScTime.Unit TimeUnit;
    /**
     * Derived by CalcTimeLengthMilli and has no setter, so it can change only through TimeLength
     * or TimeUnit.
     */
    private long RangeMilli;

    // Amp Setting
    private ScChAxis.YRange YRange;
    private boolean ZeroCenter;
    private double YMag;
    private MaxMinData YManual;

    // Marker Setting
    private Color MarkerColor;
    private long MarkerVal;
    private ScTime.Unit MarkerUnit;
    /**
     * -1 means no marker, used whenever MarkerVal is negative; otherwise milliseconds from
     * MarkerVal in MarkerUnit.
     */
    private long MarkerMilli;

    private boolean ActiveMode;
    private boolean BaselineUse;
    private Color BaselineColor;

    private String ChTablePath;
    private Charset ChTableCharset;

    private boolean FilterUse;

    public Setting() {
        RootPath = "";
        FilePattern = "%y%M%D%h.%m";

        TimeRangeFix = false;
        // Both ends come from one now() call, so the start is exactly one year before the end.
        EnTimeRange = LocalDateTime.now();
        StTimeRange = EnTimeRange.minusYears(1);

        // LinkedHashMap keeps channels in the order they were added.
        ChMap = new LinkedHashMap<>();

        OnlineMode = false;
        LastTime = LocalDateTime.now();
        TimeLength = 1;
        TimeUnit = ScTime.Unit.Minute;

        YMag = 1.0;
        YRange = ScChAxis.YRange.Auto;
        ZeroCenter = true;

        YManual = new MaxMinData(0.1, -0.1);
        // A negative value means no marker; CalcMarkerMilli turns it into -1.
        MarkerVal = -1;
        MarkerColor = Color.MAGENTA;
        MarkerUnit = ScTime.Unit.Second;

        ActiveMode = false;
        BaselineUse = true;
        BaselineColor = Color.LIGHTGRAY;

        ChTablePath = "";
        ChTableCharset = Charset.forName("MS932");
        FilterUse = false;
        // These must run after the time and marker fields hold their defaults, since both derived
        // values are computed from them.
        CalcTimeLengthMilli();
        CalcMarkerMilli();
    }

    public boolean getFilterUse() {
        return FilterUse;
    }

    public void setFilterUse(boolean val) {
        FilterUse = val;
    }

    public boolean getZeroCenter() {
        return ZeroCenter;
    }

    public void setZeroCenter(boolean zero) {
        ZeroCenter = zero;
    }

    public SelectMode getFileSelMode() {
        return FileSelMode;
    }

    public void setFileSelMode(SelectMode mode) {
        FileSelMode = mode;
    }

    public String getTxtFilePath() {
        return TxtFilePath;
    }

    public void setTxtFilePath(String path) {
        TxtFilePath = path;
    }

    public Charset getTxtEncode() {
        return TxtEncode;
    }

    public void setTxtEncode(Charset charset) {
        TxtEncode = charset;
    }

    public String getFilePath() {
        return FilePath;
    }

    public void setFilePath(String path) {
        FilePath = path;
    }

    public boolean getViewTimeSync() {
        return ViewTimeSync;
    }

    public void setViewTimeSync(boolean tsync) {
        ViewTimeSync = tsync;
    }

    public boolean getTimeRangeFix() {
        return TimeRangeFix;
    }

    public void setTimeRangeFix(boolean fix) {
        TimeRangeFix = fix;
    }

    public LocalDateTime getStTimeRange() {
        return StTimeRange;
    }

    public void setStTimeRange(LocalDateTime date) {
        StTimeRange = date;
    }

    /**
     * Formatted with ScTime.dtf, the same formatter setStTimeRangeStr parses with, so a saved
     * value reads back unchanged.
     */
    public String getStTimeRangeStr() {
        return ScTime.dtf.format(StTimeRange);
    }

    public void setStTimeRangeStr(String str) {
        // A string the formatter rejects leaves the previous value and only prints a message, so a
        // bad entry falls back to the default instead of failing.
        try {
            StTimeRange = LocalDateTime.parse(str, ScTime.dtf);
        } catch (Exception ex) {
            System.out.println("setStTimeRange: " + str + " convert error." + ex.getMessage());
        }
    }

    public LocalDateTime getEnTimeRange() {
        return EnTimeRange;
    }

    public void setEnTimeRange(LocalDateTime date) {
        EnTimeRange = date;
    }

    public String getEnTimeRangeStr() {
        return ScTime.dtf.format(EnTimeRange);
    }

    public void setEnTimeRangeStr(String str) {
        // Same fallback on a parse error as setStTimeRangeStr.
        try {
            EnTimeRange = LocalDateTime.parse(str, ScTime.dtf);
        } catch (Exception ex) {
            System.out.println("setEnTimeRange: " + str + " convert error." + ex.getMessage());
        }
    }

    public String getChTablePath() {
        return ChTablePath;
    }

    public void setChTablePath(String path) {
        ChTablePath = path;
    }

    public Charset getChTableCharset() {
        return ChTableCharset;
    }

    public void setChTableCharset(Charset charset) {
        ChTableCharset = charset;
    }

    public boolean getBaselineUse() {
        return BaselineUse;
    }

    public void setBaselineUse(boolean use) {
        BaselineUse = use;
    }

    public Color getBaselineColor() {
        return BaselineColor;
    }

    public void setBaselineColor(Color color) {
        BaselineColor = color;
    }

    /**
     * Web colour string form, converted by FxUtils in both directions; the marker colour has the
     * same pair.
     */
    public String getBaselineWebColor() {
        return FxUtils.toWebColor(BaselineColor);
    }

    public void setBaselineWebColor(String str) {
        BaselineColor = FxUtils.fromWebColor(str);
    }

    public boolean getActiveMode() {
        return ActiveMode;
    }

    public void setActiveMode(boolean active) {
        ActiveMode = active;
    }

    public boolean getOnlineMode() {
        return OnlineMode;
    }

    public void setOnlineMode(boolean online) {
        OnlineMode = online;
    }

    public double getYMag() {
        return YMag;
    }

    public void setYMag(double mag) {
        YMag = mag;
    }

    public ScChAxis.YRange getYRange() {
        return YRange;
    }

    public void setYRange(ScChAxis.YRange range) {
        YRange = range;
    }

    public MaxMinData getYManual() {
        return YManual;
    }

    public void setYManual(MaxMinData mm) {
        YManual = mm;
    }

    /**
     * With MarkerVal -1 the result is -1 and GetMilliTime is not called; any value of 0 or more is
     * converted in MarkerUnit.
     */
    private void CalcMarkerMilli() {
        if (MarkerVal < 0) {
            MarkerMilli = -1;
        } else {
            MarkerMilli = ScTime.GetMilliTime(MarkerVal, MarkerUnit);
        }
    }

    public long getMarkerMilli() {
        return MarkerMilli;
    }

    public ScTime.Unit getMarkerUnit() {
        return MarkerUnit;
    }

    public void setMarkerUnit(ScTime.Unit val) {
        MarkerUnit = val;
        // Setting value then unit, or unit then value, ends with the same MarkerMilli because both
        // setters recompute it.
        CalcMarkerMilli();
    }

    public long getMarkerVal() {
        return MarkerVal;
    }

    public void setMarkerVal(long val) {
        MarkerVal = val;
        CalcMarkerMilli();
    }

    public Color getMarkerColor() {
        return MarkerColor;
    }

    public void setMarkerColor(Color color) {
        MarkerColor = color;
    }

    public String getMarkerWebColor() {
        return FxUtils.toWebColor(MarkerColor);
    }

    public void setMarkerWebColor(String str) {
        MarkerColor = FxUtils.fromWebColor(str);
    }

    public String getRootPath() {
        return RootPath;
    }

    public void setRootPath(String path) {
        RootPath = path;
    }

    public String getFilePattern() {
        return FilePattern;
    }

    public void setFilePattern(String pattern) {
        FilePattern = pattern;
    }

    /**
     * Unlike the marker, there is no sign check: TimeLength is converted as it stands.
     */
    private void CalcTimeLengthMilli() {
        RangeMilli = ScTime.GetMilliTime(TimeLength, TimeUnit);
    }

    public long getTimeLengthMilli() {
        return RangeMilli;
    }

    public long getTimeLength() {
        return this.TimeLength;
    }

    public void setTimeLength(long val) {
        TimeLength = val;
        // Recomputed here and in setTimeUnit so getTimeLengthMilli always matches the two inputs.
        CalcTimeLengthMilli();
    }

    public ScTime.Unit getTimeUnit() {
        return this.TimeUnit;
    }

    public void setTimeUnit(ScTime.Unit val) {
        TimeUnit = val;
        CalcTimeLengthMilli();
    }

    public LocalDateTime getLastTime() {
        return this.LastTime;
    }

    public void setLastTime(LocalDateTime val) {
        LastTime = val;
    }

    public String getLastTimeStr() {
        return ScTime.dtf.format(LastTime);
    }

    public void setLastTimeStr(String str) {
        // Same fallback on a parse error as setStTimeRangeStr.
        try {
            LastTime = LocalDateTime.parse(str, ScTime.dtf);
        } catch (Exception ex) {
            System.out.println("setLastTimeStr: " + str + " convert error." + ex.getMessage());
        }
    }

    public Rectangle getWinPos() {
        return WinPos;
    }

    public void setWinPos(Rectangle winpos) {
        this.WinPos = winpos;
    }

    public Map<Integer, ScChannel> getChMap() {
        return ChMap;
    }

    public void setChMap(Map<Integer, ScChannel> chmap) {
        ChMap = chmap;
    }

    /**
     * Add ScChannel
     *
     * @param sc
     * @return 0 - add success 1 - contains channel 2 - too many channel
     */
    public int AddChannel(ScChannel sc) {
        // The size test comes first: with ten channels, adding any channel, even one already
        // present, returns 2; below the cap, a channel number already present returns 1 and the
        // old entry is kept.
        if (ChMap.size() == CHMAX) {
            return 2;
        }
        if (ChMap.containsKey(sc.getCh())) {
            return 1;
        }
        // Keyed by the channel's own number, which RemoveChannel also uses.
        ChMap.put(sc.getCh(), sc);
        return 0;
    }

    public boolean RemoveChannel(ScChannel sc) {
        // Matching is by channel number, so another ScChannel with the same number removes the
        // stored one.
        return RemoveChannel(sc.getCh());
    }

    public boolean RemoveChannel(int ch) {
        // A number not in the map returns false and changes nothing.
        if (ChMap.containsKey(ch)) {
            ChMap.remove(ch);
            return true;
        }
        return false;
    }
}
