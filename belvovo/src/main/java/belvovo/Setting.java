/*
 * Holds the settings of one chart view: time-axis span, Y-axis scaling, a marker line, options for
 * reading a text data file, the data drawing style and the window position. Most members are plain
 * getters and setters over private fields. Two derived values are kept in step with their inputs:
 * the time-axis span and the marker position in milliseconds are recomputed through
 * ScTime.GetMilliTime whenever their value or unit changes. Colors can also be read and written as
 * web-color strings through FxUtils, and LastTime as text through ScTime.dtf.
 */
package belvovo;

import PrileRio.FxUtils;
import PrileRio.MaxMinData;
import PrileRio.ScGraph.ScTime;
import PrileRio.ScGraph.ScYAxis;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

//設定値保持クラス
public class Setting {
    public static final int CHMAX = 10;   //最大データチャンネル数

    /**
     * Not assigned in the constructor, so it starts as false.
     */
    private boolean ViewTimeSync;           //時刻とScale同期
    private LocalDateTime LastTime;         //設定時刻
    private long TimeLength;                //時間軸長
    private ScTime.Unit TimeUnit;           //時間軸単位
    /**
     * Derived from TimeLength and TimeUnit; only CalcTimeLengthMilli writes it, so it stays
     * current as long as both inputs change through their setters.
     */
    private long RangeMilli;                //時間軸ミリ秒
    private ScYAxis.YRange YRange;          //Y軸設定タイプ
    private boolean ZeroCenter;             //ゼロ中心モード
    private double YMag;                    //Y軸倍率
    private MaxMinData YManual;             //Y軸マニュアル値
    private String YFormat;                 //Y軸表示フォーマット
    private Color MarkerColor;              //マーカ線色
    /**
     * A negative value means no marker is placed; CalcMarkerMilli then sets MarkerMilli to -1.
     */
    private long MarkerVal;                 //マーカ線位置値
    private ScTime.Unit MarkerUnit;         //マーカ線位置値単位
    /**
     * Derived from MarkerVal and MarkerUnit, or -1 when MarkerVal is negative.
     */
    private long MarkerMilli;               //マーカ線位置ミリ秒
    private boolean ActiveMode;             //ActiveMode自動処理

    private String TxtFilePath = "";               //TXTファイル名
    private Charset TxtEncode = StandardCharsets.UTF_8;     //TXT文字コード
    private String TxtSeparate = " ";              //TXT区切り文字
    private boolean FinalPattern;           //最新ファイルだけモードで最新処理実施
    private String TimePattern;             //時刻解析用文字パターン
    private int ValColumn;                  //データ列位置
    private String ValUnit;                 //データ単位

    private TYChart.ChartType chartType;    //Chart種類
    private Color CircleColor;              //データ丸の色
    private double CircleRadius;            //データ丸の半径
    private Color BarColor;                 //データバーの色
    private TYChart.BarStart barStart;      //データバー開始位置

    /**
     * Stays null until setWinPos is called, so callers of getWinPos must handle null.
     */
    private Rectangle WinPos = null;        //窓位置サイズ


    /**
     * Fills every field with a default; LastTime takes the current local time, and the marker
     * starts off because MarkerVal is -1.
     */
    public Setting(){
        LastTime = LocalDateTime.now();
        TimeLength = 1;            //時間軸長(単位は下記）
        TimeUnit = ScTime.Unit.Minute;      //時間軸単位
        YRange = ScYAxis.YRange.Auto;     //Y軸設定（Auto)
        ZeroCenter = true;              //ゼロ値中心値
        YMag = 1.0;                     //Y軸倍率
        YManual = new MaxMinData(0.1, -0.1);    //Y軸マニュアル値
        MarkerVal = -1;                 //マーカ線位置値
        MarkerColor = Color.MAGENTA;    //Magenta
        MarkerUnit = ScTime.Unit.Second; //マーカ単位
        ActiveMode = false;

        YFormat = "%f";
        FinalPattern = true;            //最新ファイルのみ処理モード

        TimePattern = "%y/%M/%D %h:%m:%s";  //時刻解析用文字パターン
        ValColumn = 3;                  //データの列位置
        ValUnit = "";                   //単位

        chartType = TYChart.ChartType.CircleBar;
        CircleColor = Color.RED;        //データ丸の色
        CircleRadius = 5.0;             //データ丸の半径
        BarColor = Color.BLUE;          //データバーの色
        barStart = TYChart.BarStart.YMin;   //データバーの開始位置

        // These two calls must come after TimeLength, TimeUnit, MarkerVal and MarkerUnit are
        // assigned, or the derived millisecond fields would be computed from zero and null units.
        CalcTimeLengthMilli();
        CalcMarkerMilli();
    }

    public boolean getZeroCenter(){
        return ZeroCenter;
    }
    public void setZeroCenter(boolean flag){
        ZeroCenter = flag;
    }

    public String getTxtFilePath(){
        return TxtFilePath;
    }
    public void setTxtFilePath(String path){
        TxtFilePath = path;
    }
    public Charset getTxtEncode(){
        return TxtEncode;
    }
    public void setTxtEncode(Charset cs){
        TxtEncode = cs;
    }
    public String getTxtSeparate() {
        return TxtSeparate;
    }
    public void setTxtSeparate(String TxtSeparate) {
        this.TxtSeparate = TxtSeparate;
    }
    public boolean getFinalPattern(){
        return FinalPattern;
    }
    public void setFinalPattern(boolean FinalPattern){
        this.FinalPattern = FinalPattern;
    }

    public boolean getViewTimeSync(){return ViewTimeSync;}
    public void setViewTimeSync(boolean sync){this.ViewTimeSync = sync;}

    public boolean getActiveMode(){
        return ActiveMode;
    }
    public void setActiveMode(boolean enable){
        this.ActiveMode = enable;
    }

    public double getYMag(){
        return YMag;
    }
    public void setYMag(double mag){
        this.YMag = mag;
    }

    public ScYAxis.YRange getYRange(){
        return YRange;
    }
    public void setYRange(ScYAxis.YRange range){
        this.YRange = range;
    }

    public MaxMinData getYManual(){
        return YManual;
    }
    /**
     * Stores the given object itself, and getYManual hands that same object out, so changes made
     * through either reference are shared.
     */
    public void setYManual(MaxMinData mm){
        this.YManual = mm;
    }

    public String getYFormat(){
        return YFormat;
    }
    public void setYFormat(String YFormat){
        this.YFormat = YFormat;
    }

    /**
     * A negative MarkerVal skips the conversion and stores -1 as the off value; zero is still
     * converted. For example, MarkerVal 5 with unit Second gives GetMilliTime(5, Second), while
     * MarkerVal -1 gives -1 whatever the unit is.
     */
    private void CalcMarkerMilli() {
        if(this.MarkerVal < 0){
            this.MarkerMilli = -1;
        }else {
            this.MarkerMilli = ScTime.GetMilliTime(this.MarkerVal, this.MarkerUnit);
        }
    }

    public long getMarkerMilli() {
        return MarkerMilli;
    }
    public ScTime.Unit getMarkerUnit() {
        return MarkerUnit;
    }
    /**
     * Recomputes MarkerMilli at once, so value and unit may be set in either order and the derived
     * value matches after both calls.
     */
    public void setMarkerUnit(ScTime.Unit unit) {
        this.MarkerUnit = unit;
        CalcMarkerMilli();
    }

    public long getMarkerVal() {
        return MarkerVal;
    }
    /**
     * Setting a negative value here turns the marker off, because CalcMarkerMilli then stores -1.
     */
    public void setMarkerVal(long val) {
        this.MarkerVal = val;
        CalcMarkerMilli();
    }

    public Color getMarkerColor(){
        return MarkerColor;
    }
    public void setMarkerColor(Color col){
        MarkerColor = col;
    }
    /**
     * Returns the color as a web-color string for storage as text; setMarkerWebColor turns such a
     * string back into a Color.
     */
    public String getMarkerWebColor() {
        return FxUtils.toWebColor(MarkerColor);
    }
    public void setMarkerWebColor(String webcolor) {
        MarkerColor = FxUtils.fromWebColor(webcolor);
    }

    /**
     * Unlike CalcMarkerMilli, this has no check for negative input and converts TimeLength as
     * given.
     */
    private void CalcTimeLengthMilli(){
        this.RangeMilli = ScTime.GetMilliTime(this.TimeLength, this.TimeUnit);
    }
    /**
     * Returns the cached value from CalcTimeLengthMilli instead of converting on each call.
     */
    public long getTimeLengthMilli(){
        return this.RangeMilli;
    }
    public long getTimeLength(){
        return TimeLength;
    }
    public void setTimeLength(long timelen){
        // Recomputes RangeMilli immediately, so getTimeLengthMilli reflects the new length before
        // any unit change.
        this.TimeLength = timelen;
        CalcTimeLengthMilli();
    }
    public ScTime.Unit getTimeUnit(){
        return TimeUnit;
    }
    public void setTimeUnit(ScTime.Unit unit){
        this.TimeUnit = unit;
        CalcTimeLengthMilli();
    }

    public LocalDateTime getLastTime() {
        return LastTime;
    }
    public void setLastTime(LocalDateTime dt){
        LastTime = dt;
    }
    /**
     * Uses the same ScTime.dtf formatter that setLastTimeStr parses with, so a string from here
     * can be read back there.
     */
    public String getLastTimeStr() {
        return ScTime.dtf.format(this.LastTime);
    }
    /**
     * On a parse failure the exception is caught, a message is printed, and LastTime keeps its
     * previous value; callers get no error signal.
     */
    public void setLastTimeStr(String str) {
        try {
            LastTime = LocalDateTime.parse(str, ScTime.dtf);
        }catch(Exception e){
            System.out.println("setLastTimeStr: " + str + " convert error." + e.getMessage());
        }
    }

    public String getTimePattern() {
        return TimePattern;
    }
    public void setTimePattern(String TimePattern) {
        this.TimePattern = TimePattern;
    }

    public int getValColumn() {
        return ValColumn;
    }
    public void setValColumn(int ValColumn) {
        this.ValColumn = ValColumn;
    }

    public String getValUnit() {
        return this.ValUnit;
    }
    public void setValUnit(String ValUnit) {
        this.ValUnit = ValUnit;
    }

    public TYChart.ChartType getChartType() {
        return chartType;
    }

    public void setChartType(TYChart.ChartType chartType) {
        this.chartType = chartType;
    }

    public Color getCircleColor() {
        return CircleColor;
    }
    public void setCircleColor(Color CircleColor) {
        this.CircleColor = CircleColor;
    }
    public String getCircleWebColor() {
        return FxUtils.toWebColor(CircleColor);
    }
    /**
     * Replaces CircleColor with the Color parsed by FxUtils from the web-color string.
     */
    public void setCircleWebColor(String webcolor) {
        CircleColor = FxUtils.fromWebColor(webcolor);
    }

    public double getCircleRadius() {
        return CircleRadius;
    }
    public void setCircleRadius(double CircleRadius) {
        this.CircleRadius = CircleRadius;
    }

    public Color getBarColor() {
        return BarColor;
    }
    public void setBarColor(Color BarColor) {
        this.BarColor = BarColor;
    }
    public String getBarWebColor() {
        return FxUtils.toWebColor(BarColor);
    }
    public void setBarWebColor(String webcolor) {
        this.BarColor = FxUtils.fromWebColor(webcolor);
    }

    public TYChart.BarStart getBarStart() {
        return barStart;
    }
    public void setBarStart(TYChart.BarStart barStart) {
        this.barStart = barStart;
    }

    /**
     * Returns null if no window position has been stored yet.
     */
    public Rectangle getWinPos(){
        return WinPos;
    }
    public void setWinPos(Rectangle pos){
        WinPos = pos;
    }

}
