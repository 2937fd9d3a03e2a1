/*
 * Holds one channel of time-stamped values in a time-ordered TreeMap, along with the drawing
 * settings the chart uses for it. maxValue and minValue change only when a CalcStatictics variant
 * runs (over all data or over a time range) and when Clear resets them; AddData leaves them as
 * they are. getMaxMin reads them, so the Y range reflects the last calculation.
 */
package belvovo;

import PrileRio.MaxMinData;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.paint.Color;

/**
 * データ用の1チャンネルをプロット表示するためのクラス（表示窓のサイズによらない）
 */

public class TYPoints {

    /**
     * Keyed and sorted by time; adding a value at an existing time replaces the old one.
     */
    public TreeMap<LocalDateTime, Double> timeMap;
    
    //チャンネル内のデータの最大値と最小値（再描画時に使える）
    public double maxValue;  
    public double minValue;
        
    //点・線・棒グラフタイプ
    public TYChart.ChartType chartType;
    
    //丸型グラフの時のアクトチャンネルの色とサイズ
    public Color circleColor;  
    public double circleRadius;  
    
    //棒グラフの時のアクティブチャンネルの色とベースとするy座標
    public Color barColor;  
    public TYChart.BarStart barStart;  //バーの開始基準値
    
    public TYPoints() {
        timeMap = new TreeMap<>();
        maxValue = -Double.MAX_VALUE;
        minValue = Double.MAX_VALUE;
        chartType = TYChart.ChartType.CircleBar;
        circleColor = Color.RED;
        circleRadius = 5.0;
        barColor = Color.BLUE;
        barStart = TYChart.BarStart.YMin;
    }
    
    /**
     * 古いデータを消去する
     */
    public void Clear() {
        maxValue = -Double.MAX_VALUE;
        minValue = Double.MAX_VALUE;
        timeMap.clear();
    }
    
    /**
     * 丸型グラフの場合のアクティブチャンネルの色と太さの指定
     *
     * @param type チャートタイプ
     * @param cirColor
     * @param cirRadius
     * @param barColor
     * @param barStart
     */
    public void SetChartParam(TYChart.ChartType type, Color cirColor, double cirRadius, Color barColor, TYChart.BarStart barStart) {
        this.chartType = type;
        this.circleColor = cirColor;
        this.circleRadius = cirRadius;
        this.barColor = barColor;
        this.barStart = barStart;
    }
    
    /**
     * 時系列データの追加
     * @param dt データ時刻
     * @param data データ値
     * @return true
     */
    public boolean AddData(LocalDateTime dt, double data) {
        timeMap.put(dt, data);
        return true;
    }

    /**
     * 指定時刻範囲の部分データを取得する
     * @param st 開始時刻
     * @param en 終了時刻
     * @return 範囲時刻内データ
     */
    public Map<LocalDateTime, Double> getSubMap(LocalDateTime st, LocalDateTime en) {
        try {
            // Both ends are inclusive, and the result is a view backed by timeMap. An exception
            // from TreeMap, such as st after en, is caught and null is returned.
            return timeMap.subMap(st, true, en, true);
        } catch(Exception e) {
            System.out.println("Error: ChDataPoints submap error. "+e.getMessage());
            return null;
        }
    }

    /**
     * ChartData内の最大値、最小値を統計値したものを取得する（マルチチャートで使用する）
     * @param zerocenter 最大値、最小値を絶対値が大きい方に合わせる場合true
     * @return Y軸範囲（最大と最小）
     */
    public MaxMinData getMaxMin(boolean zerocenter) {
        // Before any data is calculated, a default MaxMinData is returned.
        if(maxValue < minValue) return (new MaxMinData());
        if(zerocenter) {
            // For example, max 3 and min -8 give 8 and -8.
            double max = Double.max(Math.abs(maxValue), Math.abs(minValue));
            return (new MaxMinData(max, -max));
        } else {
            return (new MaxMinData(maxValue, minValue));
        }
    }
    
    /**
     * 統計値のクリア
     */
    private void ClearStatistics() {
        maxValue = - Double.MAX_VALUE;
        minValue = Double.MAX_VALUE;
    }

    /**
     * チャンネル内の最大値、最小値を統計計算する（全データ）
     *
     * @return データがある場合true
     */
    public boolean CalcStatictics() {
        return(CalcStatictics(timeMap));
    }

    /**
     * チャンネル内の最大値、最小値を統計計算する（指定時刻範囲のデータ）
     * @param st 開始時刻
     * @param en 終了時刻
     * @return データがある場合true
     */
    public boolean CalcStatictics(LocalDateTime st, LocalDateTime en) {
        return(CalcStatictics(getSubMap(st, en)));
    }
    
    /**
     * TreeMap内の最大値、最小値を統計値として取得する
     * @param smap
     */
    private boolean CalcStatictics(Map<LocalDateTime, Double> smap) {
        // The values are reset first, so a null or empty range leaves them inverted and getMaxMin
        // falls back to its default.
        ClearStatistics();
        if(smap == null || smap.isEmpty()) return false;
        for(double data: smap.values()) {
            maxValue = Math.max(maxValue, data);
            minValue = Math.min(minValue, data);
        }
        return true;
    }

}
