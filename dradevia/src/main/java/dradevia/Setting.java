/*
 * Holds the application's display and import settings: channels keyed by column number, time
 * range, Y-axis scaling, marker, baseline, text-file import options and the sample step. Time,
 * marker and step values are each kept as a count with a unit plus a derived millisecond figure,
 * which the setter for the count or the unit recomputes. Colors and timestamps also have string
 * forms, using web color strings and ScTime.dtf. AddChannel refuses a channel beyond CHMAX or with
 * a number already in use.
 */
package dradevia;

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

public class Setting 
{
    /**
     * Upper limit on the number of channels AddChannel accepts.
     */
    public static final int CHMAX = 10;

    /**
     * Null until set; the constructor gives no default.
     */
    private Rectangle   WinPos    = null;
    
    private boolean     ViewTimeSync;
    /**
     * LinkedHashMap keeps channels in the order they were added.
     */
    private Map<Integer,ScChannel>   ChMap;
    private LocalDateTime   LastTime;
    private long            TimeLength;
    private ScTime.Unit     TimeUnit;
    /**
     * Derived from TimeLength and TimeUnit by CalcTimeLengthMilli.
     */
    private long            RangeMilli;
    private ScChAxis.YRange YRange;
    private boolean     ZeroCenter;
    private double      YMag;
    private MaxMinData  YManual;
    private Color       MarkerColor;
    private long        MarkerVal;
    private ScTime.Unit MarkerUnit;
    /**
     * Derived from MarkerVal and MarkerUnit; -1 while MarkerVal is negative.
     */
    private long        MarkerMilli;
    private boolean     ActiveMode;
    
    private boolean     BaselineUse;
    private Color       BaselineColor;
    
    private String      TxtFilePath=""; 
    private Charset     TxtEncode   = StandardCharsets.UTF_8;
    private String      TxtSeparate = " ";
    private LocalDateTime StTime;
    private int         StepVal;
    private ScTime.Unit StepUnit;
    /**
     * Derived from StepVal and StepUnit; -1 while StepVal is negative.
     */
    private long        StepMilli;
    
    private boolean     FilterUse;
    
    /**
     * The three Calc calls must come after the counts and units are set; without them the
     * millisecond fields would stay 0 instead of matching the defaults. MarkerVal starts at -1, so
     * MarkerMilli also starts at -1.
     */
    public Setting()
    {
        ChMap = new LinkedHashMap<>();
        LastTime = LocalDateTime.now();
        TimeLength = 1;
        TimeUnit = ScTime.Unit.Minute;
        YMag = 1.0;
        YRange = ScChAxis.YRange.Auto;
        ZeroCenter = true;
        YManual = new MaxMinData(0.1,-0.1);
        MarkerVal = -1;
        MarkerColor = Color.MAGENTA;
        MarkerUnit = ScTime.Unit.Second;
        ActiveMode = false;
        BaselineUse = true;
        BaselineColor = Color.LIGHTGRAY;
        StTime = LocalDateTime.now();
        StepVal = 1;
        StepUnit = ScTime.Unit.Second;
        FilterUse = false;
        CalcTimeLengthMilli();
        CalcMarkerMilli();
        CalcStepMilli();
    }

    public LocalDateTime getStTime() {
        return StTime;
    }

    public void setStTime(LocalDateTime StTime) {
        this.StTime = StTime;
    }

    public String getStTimeStr() {
        return ScTime.dtf.format(StTime); 
    }

    /**
     * On a parse failure the old StTime is kept and the error is only printed.
     */
    public void setStTimeStr(String str) {
        try{
            StTime = LocalDateTime.parse(str, ScTime.dtf);
        } catch (Exception e) {
            System.out.println("setStTimeStr: "+str+" convert error."+e.getMessage());
        }
    }

    private void CalcStepMilli()
    {
        // A negative StepVal gives -1 without calling ScTime; zero or more is converted with
        // StepUnit.
        if(StepVal<0)
            StepMilli = -1;
        else
            StepMilli = ScTime.GetMilliTime(StepVal, StepUnit); 
    }

    public long getStepMilli() {
        return StepMilli;
    }

    public ScTime.Unit getStepUnit() {
        return StepUnit;
    }

    public void setStepUnit(ScTime.Unit unit) {
        StepUnit = unit;
        CalcStepMilli();
    }

    public int getStepVal() {
        return StepVal;
    }

    public void setStepVal(int val) {
        StepVal = val;
        CalcStepMilli();
    }

    public boolean getFilterUse() {
        return FilterUse;
    }

    public void setFilterUse(boolean use) {
        FilterUse = use;
    }

    public boolean getZeroCenter() {
        return ZeroCenter;
    }

    public void setZeroCenter(boolean flag) {
        this.ZeroCenter = flag;
    }

    public String getTxtFilePath() {
        return TxtFilePath;
    }

    public void setTxtFilePath(String path) {
        this.TxtFilePath = path;
    }

    public Charset getTxtEncode() {
        return TxtEncode;
    }

    public void setTxtEncode(Charset cs) {
        this.TxtEncode = cs;
    }

    public String getTxtSeparate() {
        return TxtSeparate;
    }

    public void setTxtSeparate(String TxtSeparate) {
        this.TxtSeparate = TxtSeparate;
    }
    
    public boolean getViewTimeSync() {
        return ViewTimeSync;
    }

    public void setViewTimeSync(boolean sync){
        ViewTimeSync = sync;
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

    public void setBaselineColor(Color col) {
        BaselineColor = col;
    }

    public String getBaselineWebColor() {
        return FxUtils.toWebColor(BaselineColor);
    }

    public void setBaselineWebColor(String webcolor) {
        BaselineColor = FxUtils.fromWebColor(webcolor);
    }

    public boolean getActiveMode() {
        return ActiveMode;
    }

    public void setActiveMode(boolean enable) {
        ActiveMode = enable;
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

    // 手動軸範囲設定
    public MaxMinData getYManual() {
        return YManual;
    }

    public void setYManual(MaxMinData mm) {
        YManual = mm;
    }

    // マーカー時間計算
    private void CalcMarkerMilli()
    {
        // Same rule as CalcStepMilli: a negative MarkerVal, such as the default -1, maps to -1.
        if(MarkerVal<0)
           MarkerMilli = -1;
        else  
            MarkerMilli = ScTime.GetMilliTime(MarkerVal,MarkerUnit);
    }
    // マーカー時間の取得
    public long getMarkerMilli() {
        return MarkerMilli;
    }

    public ScTime.Unit getMarkerUnit() {
        return MarkerUnit;
    }

    public void setMarkerUnit(ScTime.Unit unit) {
        MarkerUnit = unit;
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

    public void setMarkerColor(Color col) {
        MarkerColor = col;
    }
    
    public String getMarkerWebColor() {
        return FxUtils.toWebColor(MarkerColor);
    }

    public void setMarkerWebColor(String webcolor) {
        MarkerColor = FxUtils.fromWebColor(webcolor);
    }

    private void CalcTimeLengthMilli()
    {
        // Converts without a sign check, so every TimeLength value goes through ScTime.
        RangeMilli = ScTime.GetMilliTime(TimeLength,TimeUnit);
    }

    public long getTimeLengthMilli() {
        return RangeMilli;
    }

    public long getTimeLength() {
        return TimeLength;
    }

    public void setTimeLength(long timelen) {
        TimeLength = timelen;
        CalcTimeLengthMilli();
    }

    public ScTime.Unit getTimeUnit() {
        return TimeUnit;
    }

    public void setTimeUnit(ScTime.Unit unit){
        TimeUnit = unit;
        CalcTimeLengthMilli();
    }

    public LocalDateTime getLastTime() {
        return LastTime;
    }

    public void setLastTime(LocalDateTime dt) {
        LastTime = dt;
    }

    public String getLastTimeStr() {
        return ScTime.dtf.format(LastTime);
    }

    /**
     * On a parse failure the old LastTime is kept and the error is only printed.
     */
    public void setLastTimeStr(String str) {
        try{
            LastTime = LocalDateTime.parse(str, ScTime.dtf);
        }catch (Exception e) {
            System.out.println("setLastTimeStr: "+str+" convert error."+e.getMessage());
        }
    }

    public Rectangle getWinPos(){
        return WinPos;
    }

    public void setWinPos(Rectangle pos){
        WinPos = pos;
    }

    public Map<Integer,ScChannel> getChMap() {
        // Returns the live map, so changes made through it do not pass the CHMAX and duplicate
        // checks in AddChannel.
        return ChMap;
    }

    public void setChMap(Map<Integer,ScChannel> chmap) {
        // Replaces the map outright; ordering then depends on the map the caller passes.
        ChMap = chmap;
    }

    /**
     * @param sch
     * @return 0:正常　1:重複 2:満杯
     * 以下の条件時、追加せずエラーを返す
     * 　CHが重複している
     * 　CHMAXを超える
     */
    public int AddChannel(ScChannel sch){
        // The size check comes first, so a duplicate number on a full map returns 2, not 1.
        if(ChMap.size()==CHMAX){
            return 2;
        }
        if(ChMap.containsKey(sch.getCh())) {
            return 1;
        }
        // The key is the channel number at the time of adding; the map entry is not rekeyed if the
        // number changes later.
        ChMap.put(sch.getCh(), sch);
        return 0;
    }

    public boolean RemoveChannel(ScChannel sch){
        // Removes by column number, so whatever channel is stored under that number is removed,
        // not necessarily this object.
        return RemoveChannel(sch.getCh());
    }
    
    public boolean RemoveChannel(int ch){
        // Returns false when nothing is stored under ch.
        if(ChMap.containsKey(ch)){
            ChMap.remove(ch);
            return true;
        } else {
            return false;
        }
    }
}
