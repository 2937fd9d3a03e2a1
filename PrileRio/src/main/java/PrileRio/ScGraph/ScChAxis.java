/*
 * Draws the channel axis on both sides of a plot rectangle: two vertical axis lines, one tick at
 * each channel band boundary, each channel's name on the left and its unit on the right, all in
 * the channel's colour. Channels are laid out top to bottom in chMap's iteration order. MaxMinData
 * in mmMap is read only when yRange is AutoByCH, to print a range value under the unit. Callers
 * fill both maps and set the range mode before draw, which reads them on every call.
 */
package PrileRio.ScGraph;

import PrileRio.MaxMinData;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;

// Class ScChAxis
//   チャンネル軸エリアの描画を処理
//   Y軸のチャンネル名、単位の表示を行う
//
public class ScChAxis {
    // Y軸表示方式 (0:オートレンジ, 1:チャンネルオプション設定, 2:CH毎表示(単位のみ))
    public static enum YRange {Auto, Manual, AutoByCH};

    Canvas canvas;
    GraphicsContext gc;

    /**
     * Keyed by channel number; the map's iteration order is the top-to-bottom row order used by
     * draw.
     */
    private Map<Integer, ScChannel> chMap;  
    /**
     * Keyed by channel number like chMap; an entry is used only when chMap holds the same number.
     */
    private Map<Integer, MaxMinData> mmMap;  

    private YRange yRange;

    // コンストラクタ
    public ScChAxis(Canvas cv){
        this.canvas = cv;
        this.gc = canvas.getGraphicsContext2D();

        chMap = new LinkedHashMap<>();
        mmMap = new LinkedHashMap<>();

        yRange = YRange.Auto;
    }

    // Y軸範囲をセット
    public void setYRange(YRange range){
        yRange = range;
    }

    // 指定チャンネルのデータを取得
    public MaxMinData getMaxMin(int ch){
        try{
            // Gives null when no data has been added for ch.
            return mmMap.get(ch);
        }catch(Exception ex){
            return null;
        }
    }

    public void AddMaxMin(int ch, MaxMinData mm){
        // A second call for the same channel replaces the earlier data.
        mmMap.put(ch, mm);
    }

    // Channelリストを取得
    public Map<Integer, ScChannel> getChMap(){
        return chMap;
    }

    // Channelリストを設定
    public void setChMap(Map<Integer, ScChannel> chmap){
        // The given map is stored as-is, so later changes made through the caller's reference
        // appear on the next draw.
        chMap = chmap;
    }

    // Channelを追加
    public void AddChannel(ScChannel sch){
        // Keyed by getCh(), so adding a channel whose number is already present replaces that
        // entry. In the default LinkedHashMap it keeps its original row.
        chMap.put(sch.getCh(), sch);
    }

    // チャンネルエリアを描く
    public void draw(Rectangle r){
        double h = r.getHeight();
        // The axis lines sit one pixel outside the rectangle on each side, so they do not cover
        // the plot's own edge.
        double x1 = r.getX() - 1;
        double x2 = r.getX() + r.getWidth() + 1;
        double y1 = r.getY();
        double y2 = y1 + h;

        gc.setStroke(Color.BLACK);
        gc.setFill(Color.BLACK);
        gc.setLineWidth(1);

        // 軸描画
        gc.fillRect(x1, y1, 1, h);
        gc.fillRect(x2, y1, 1, h);

        // チャンネルリストが空なら終わり
        if(chMap.isEmpty()) return;

        // 目盛作成
        double tick = h / chMap.size();
        double y = y1;
        // Runs size+1 times so both edges of every band are marked: with 3 channels, ticks fall at
        // y1, y1+100, y1+200 and y1+300.
        for(int i=0; i<=chMap.size(); i++, y+=tick){
            gc.strokeLine(x1-5, y, x1,   y);
            gc.strokeLine(x2+5, y, x2,   y);
        }

        // タイトル
        gc.setTextBaseline(VPos.BOTTOM);
        gc.setTextAlign(TextAlignment.RIGHT);
        gc.fillText("Channel", x1-10, y1-2);
        gc.setTextAlign(TextAlignment.LEFT);
        gc.fillText("Unit", x2+10, y1-2);

        // Starting half a band down centres each label vertically in its band.
        y = y1 + tick/2;
        for(ScChannel sch : chMap.values()){
            gc.setStroke(sch.getChColor());

            gc.setTextBaseline(VPos.CENTER);
            gc.setTextAlign(TextAlignment.RIGHT);
            // An unnamed channel is labelled by its number as four lowercase hex digits; for
            // example, 26 becomes 001a.
            if(sch.getChName().isEmpty())
                gc.strokeText(String.format("%04x", sch.getCh()), x1-5, y);
            else
                gc.strokeText(sch.getChName(), x1-5, y);

            // Unit付記
            if(!sch.getUnit().isEmpty()){

                if(yRange != YRange.AutoByCH){   // CH毎表示でないとき、Unitのみ表示
                    gc.setTextAlign(TextAlignment.LEFT);
                    gc.strokeText(sch.getUnit(), x2+5, y);
                }else{ // CH毎表示のとき、Unitは上段、下段にレンジ値を表示
                    // Bottom-aligning the unit and top-aligning the range at the same y puts the
                    // unit just above and the range just below the band centre.
                    gc.setTextBaseline(VPos.BOTTOM);
                    gc.setTextAlign(TextAlignment.LEFT);
                    gc.strokeText(sch.getUnit(), x2+5, y);

                    // Shown when no MaxMinData exists for the channel; otherwise the range is
                    // printed in scientific notation with three decimals.
                    String range = "1.0";
                    if(mmMap.containsKey(sch.getCh()))
                        range = String.format("%.3e", mmMap.get(sch.getCh()).getRange());
                    gc.setTextBaseline(VPos.TOP);
                    gc.strokeText(range, x2+5, y);
                }
            }

            y += tick;
        }
    }

}
