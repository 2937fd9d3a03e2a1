/*
 * Holds the plugin's persisted options as get/set pairs: window bounds, image folder and file-name
 * pattern, time ranges, clip rectangle, axis labels, marker style and mode flags. Three durations
 * are each stored as a count and a unit together with a cached millisecond value. Each setter for
 * a count or unit recomputes that cache through ScTime.GetMilliTime, so the millisecond getters
 * only read a field. Date-times and the marker color also have string getters and setters that
 * convert through ScTime.dtf and FxUtils web-color text.
 */
package quarorio;

import PrileRio.FxUtils;
import PrileRio.ScGraph.ScTime;

import java.time.LocalDateTime;

import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * 設定項目
 */
public class Setting {

    /**
     * Stays null until SaveSetting records a window, and while null ShowView keeps the stage's
     * default placement.
     */
    private Rectangle WinPos = null;
    private String RootPath = "";      // 画像保存フォルダ
    private String FilePattern = "%y%M%D%h%m%s.bmp";
    private boolean ViewTimeSync = false;
    private boolean TimeRangeFix = false;
    private LocalDateTime StTimeRange;
    /**
     * Field initializers run before the constructor body, so EnTimeRange already holds the current
     * time when StTimeRange is derived from it.
     */
    private LocalDateTime EnTimeRange=LocalDateTime.now();
    private boolean ClipImage;
    private Rectangle Clip;
    private String YMaxLabel;
    private String YMinLabel;
    private String YUnitLabel;
    private long ImgTimeLength;
    private ScTime.Unit ImgTimeUnit;
    private long ImgRangeMilli;
    private LocalDateTime LastTime;
    private long TimeLength;
    private ScTime.Unit TimeUnit;
    private long RangeMilli;
    private Color MarkerColor;
    private long MarkerVal;
    private ScTime.Unit MarkerUnit;
    private long MarkerMilli;
    private boolean ActiveMode;
    private boolean OnlineMode; 

    public Setting() {

        // The default range is the year up to construction, e.g. created at noon on some day, the
        // start is noon on that date one year earlier.
        StTimeRange = EnTimeRange.minusYears(1);
        ClipImage = false;
        Clip = new Rectangle(0.0, 0.0, 100.0, 100.0);
        YMaxLabel = "";
        YMinLabel = "";
        YUnitLabel = "";

        ImgTimeLength = 1;
        ImgTimeUnit = ScTime.Unit.Hour;

        LastTime = LocalDateTime.now();
        TimeLength = 1;                // デフォルト過去1分
        TimeUnit = ScTime.Unit.Minute;
        
        // A negative marker value means no marker, which CalcMarkerMilli maps to -1 whatever the
        // unit.
        MarkerVal = -1;
        MarkerColor = Color.MAGENTA;
        MarkerUnit = ScTime.Unit.Second;
        
        ActiveMode = false;
        OnlineMode = false;

        // The caches must be filled here because the millisecond getters only read them, and they
        // would otherwise stay at zero.
        CalcTimeLengthMilli();
        CalcImgTimeLengthMilli();
        CalcMarkerMilli();
    }
    
    public boolean getOnlineMode() {
        return OnlineMode;
    }
    
    public void setOnlineMode(boolean enable) {
        OnlineMode  = enable;
    }

    private void CalcMarkerMilli() {
        
        // For example, MarkerVal -1 gives MarkerMilli -1 for any unit, while 5 with unit Second
        // gives GetMilliTime(5, Second).
        if ( MarkerVal < 0 ) {
            MarkerMilli = -1;
        }else{
            MarkerMilli = ScTime.GetMilliTime( MarkerVal, MarkerUnit );
        }
        
    }
    
    public long getMarkerMilli() {
        return MarkerMilli;
    }
    
    public ScTime.Unit getMarkerUnit() {
        return MarkerUnit;
    }
    
    public void setMarkerUnit(ScTime.Unit unit) {
        MarkerUnit = unit;
        // Recomputed on each change so getMarkerMilli reflects the new unit with the current
        // value.
        CalcMarkerMilli();
    }
    
    public long getMarkerVal() {
        return MarkerVal;
    }
    
    public void setMarkerVal(long val) {
        MarkerVal = val;
        CalcMarkerMilli();
    }

    private void CalcTimeLengthMilli() {
        // RangeMilli is the millisecond form of TimeLength and TimeUnit, read through
        // getTimeLengthMilli.
        RangeMilli = ScTime.GetMilliTime( TimeLength, TimeUnit );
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

    public void setTimeUnit(ScTime.Unit unit) {
        TimeUnit = unit;
        CalcTimeLengthMilli();
    }
    
    private void CalcImgTimeLengthMilli() {
        ImgRangeMilli = ScTime.GetMilliTime( ImgTimeLength, ImgTimeUnit );
    }

    public long getImgTimeLengthMilli() {
        return ImgRangeMilli;
    }

    public long getImgTimeLength() {
        return ImgTimeLength;
    }

    public void setImgTimeLength(long timelen) {
        ImgTimeLength = timelen;
        CalcImgTimeLengthMilli();
    }

    public ScTime.Unit getImgTimeUnit() {
        return ImgTimeUnit;
    }

    public void setImgTimeUnit(ScTime.Unit unit) {
        ImgTimeUnit = unit;
        CalcImgTimeLengthMilli();
    }

    public LocalDateTime getLastTime(){
        return LastTime;
    }
    
    public void setLastTime(LocalDateTime dt){
        LastTime = dt;
    }
    
    public String getLastTimeStr(){
        return ScTime.dtf.format(LastTime);
    }
    
    public void setLastTimeStr(String str){
        try{
            // On a parse failure the message is printed and LastTime keeps its previous value,
            // which is the construction time unless set since.
            LastTime = LocalDateTime.parse(str, ScTime.dtf);
        }catch(Exception e){
            System.out.println("setLastTimeStr: "+str+ " convert error." + e.getMessage() );
        }
        
    }
    public Color getMarkerColor(){
        return MarkerColor;
    }
    
    public void setMarkerColor(Color col){
        MarkerColor = col;
    }
    
    public String getMarkerWebColor(){
        // The string form converts through FxUtils web-color text, as an alternative to the Color
        // accessors.
        return FxUtils.toWebColor(MarkerColor);
    }
    
    public void setMarkerWebColor(String webcolor){
        MarkerColor = FxUtils.fromWebColor(webcolor);
    }
    
    public boolean getActiveMode(){
        return ActiveMode;
    }
    
    public void setActiveMode(boolean enable){
        ActiveMode = enable;
    }

    public String getYMaxLabel(){
        return YMaxLabel;
    }
    
    public void setYMaxLabel(String label){
        YMaxLabel = label;
    }
    
    public String getYMinLabel(){
        return YMinLabel;
    }
    
    public void setYMinLabel(String label){
        YMinLabel = label;
    }
    
    public String getYUnitLabel(){
        return YUnitLabel;
    }
    
    public void setYUnitLabel(String label){
        YUnitLabel = label;
    }

    public boolean getViewTimeSync() {
        return ViewTimeSync;
    }

    public void setViewTimeSync(boolean sync) {
        ViewTimeSync = sync;
    }

    public boolean getTimeRangeFix() {
        return TimeRangeFix;
    }

    public void setTimeRangeFix(boolean fix) {
        TimeRangeFix = fix;
    }

    public LocalDateTime getStTimeRange(){
        return StTimeRange;
    }
    
    public void setStTimeRange(LocalDateTime dt){
        StTimeRange = dt;
    }
    
    public String getStTimeRangeStr(){
        return ScTime.dtf.format(StTimeRange);
    }
    
    public void setStTimeRangeStr(String str){
        try{
            // Same failure rule as setLastTimeStr: bad text leaves StTimeRange unchanged.
            StTimeRange = LocalDateTime.parse(str, ScTime.dtf);
        }catch(Exception e){
            System.out.println("setStTimeRange: "+str+ " convert error." + e.getMessage() );
        }
        
    }

    public LocalDateTime getEnTimeRange(){
        return EnTimeRange;
    }
    
    public void setEnTimeRange(LocalDateTime dt){
        EnTimeRange = dt;
    }
    
    public String getEnTimeRangeStr(){
        return ScTime.dtf.format(EnTimeRange);
    }
    
    public void setEnTimeRangeStr(String str){
        try{
            // Bad text leaves EnTimeRange unchanged and only prints a message.
            EnTimeRange = LocalDateTime.parse(str, ScTime.dtf);
        }catch(Exception e){
            System.out.println("setEnTimeRange: "+str+ " convert error." + e.getMessage() );
        }
        
    }

    public boolean getClipImage() {
        return ClipImage;
    }

    public void setClipImage(boolean clip) {
        ClipImage = clip;
    }

    public Rectangle getClip(){
        return Clip;
    }
    
    public void setClip(Rectangle clip){
        Clip = clip;
    }

    public String getRootPath() {
        return RootPath;
    }

    public void setRootPath(String path) {
        RootPath = path;
    }
    
    public String getFilePattern(){
        return FilePattern;
    }
    
    public void setFilePattern(String pat){
        FilePattern = pat;
    }

    public Rectangle getWinPos() {
        return WinPos;
    }

    public void setWinPos(Rectangle pos) {
        WinPos = pos;
    }

}
