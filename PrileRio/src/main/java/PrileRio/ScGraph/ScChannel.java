/*
 * Adds graph display settings to the base channel: a colour, an offset mode with a manual offset
 * value, and filter parameters. Constructors without those arguments default to red, no offset and
 * 0.0. Each constructor makes its own FilterUtil.Param. clone gives the copy its own cloned filter
 * parameters, so editing the copy's filter leaves the original's alone.
 */
package PrileRio.ScGraph;

import PrileRio.FilterUtil;
import PrileRio.FxUtils;
import PrileRio.WinChannel;

import javafx.scene.paint.Color;

// クラス ScChannel extends WinChannelクラス
// ScGraph専用 Channel拡張
// ・Channel色
// ・オフセット値
//
public class ScChannel extends WinChannel implements Cloneable{
    // ChannelのOffsetモード
    public enum OfstMode{None, Manual, Center, Average, Median};

    private Color ChColor;          // チャンネル表示色
    private OfstMode OffsetMode;    // オフセットモード (None:無し, Manual:手動, Center/Average/Median:計算による自動オフセット)
    private double OffsetValue;     // 手動オフセット値
    private FilterUtil.Param FilterPrm; // フィルタパラメータ

    public ScChannel(){
        // デフォルト
        ChColor = Color.RED;
        OffsetMode = OfstMode.None;
        OffsetValue = 0.0;
        FilterPrm = new FilterUtil.Param();
    }

    public ScChannel(WinChannel wch){
        // Base fields come from the given WinChannel, while the graph settings start at defaults
        // rather than being taken from it.
        super(wch);
        // デフォルト
        ChColor = Color.RED;
        OffsetMode = OfstMode.None;
        OffsetValue = 0.0;
        FilterPrm = new FilterUtil.Param();
    }

    // コンストラクタ
    public ScChannel(int ch, String chname, double volchg, double phychg, double gain, String unit){
        super(ch, chname, volchg, phychg, gain, unit);
        // デフォルト
        ChColor = Color.RED;
        OffsetMode = OfstMode.None;
        OffsetValue = 0.0;
        FilterPrm = new FilterUtil.Param();
    }

    // コンストラクタ
    public ScChannel(int ch, String chname, double volchg, double phychg, double gain, String unit, Color chcolor, OfstMode mode, double offset){
        super(ch, chname, volchg, phychg, gain, unit);
        ChColor = chcolor;
        OffsetMode = mode;
        OffsetValue = offset;
        // Filter parameters are not among the arguments, so they start as a fresh default set.
        FilterPrm = new FilterUtil.Param();
    }

    // 複製 (フィルタパラメータも複製する)
    @Override 
    public ScChannel clone() throws CloneNotSupportedException{
        // Colour and offset mode are shared by reference. The filter parameters are cloned so the
        // two channels do not share one parameter object.
        ScChannel cloned = (ScChannel)super.clone();
        cloned.ChColor = this.ChColor;
        cloned.OffsetMode = this.OffsetMode;
        cloned.OffsetValue = this.OffsetValue;
        cloned.FilterPrm = this.FilterPrm.clone();
        return cloned; 
    }

    // Filterパラメータ取得
    public FilterUtil.Param getFilterPrm(){
        // Returns the stored object itself, so changes made through it affect this channel.
        return FilterPrm;
    }

    // Filterパラメータ設定
    public void setFilterPrm(FilterUtil.Param prm){
        // Stored without copying; a Param passed to two channels is shared by both.
        FilterPrm = prm;
    }

    // チャンネル表示色取得
    public Color getChColor(){
        return ChColor;
    }

    // チャンネル表示色設定
    public void setChColor(Color chcolor){
        ChColor = chcolor;
    }

    // チャンネル表示色取得 (Web用)
    public String getChWebColor(){
        // Converted from ChColor on each call, so it follows the current colour.
        return FxUtils.toWebColor(ChColor);
    }

    // チャンネル表示色設定 (Web用)
    public void setChWebColor(String webcolor){
        // Replaces ChColor with the colour FxUtils parses from the string.
        ChColor = FxUtils.fromWebColor(webcolor);
    }

    // チャンネルオフセットモード取得
    public OfstMode getOffsetMode(){
        return OffsetMode;
    }

    // チャンネルオフセットモード設定
    public void setOffsetMode(OfstMode offset){
        OffsetMode = offset;
    }

    // チャンネルオフセット値 (文字列)
    public String getOffsetValueStr(){
        // Uses Java's default double text; for example, 0.0 or 1.5.
        return String.valueOf(OffsetValue);
    }

    // チャンネルオフセット値
    public double getOffsetValue(){
        return OffsetValue;
    }

    // チャンネルオフセット (手動値)
    public void setOffsetValue(double offset){
        OffsetValue = offset;
    }



}
