/*
 * Maps a time window ending at lastTime onto the width of a plot rectangle and draws the time axis
 * beneath it. SetTimeLength fixes the window and derives stTime; getXPoint and the getTime methods
 * use that window to convert between times and x positions. On each call, draw picks a tick step,
 * unit, label pattern and major-tick rule from rangeMilli. It then walks candidate tick times from
 * an aligned start up to lastTime. For each one inside the window it draws a short or long tick,
 * an optional label, and a dotted grid line up to the rectangle's top. The tick fields are
 * overwritten on every draw.
 */
package PrileRio.ScGraph;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;

// Class ScTimeAxis
//   時刻軸エリアの描画を処理
//
public class ScTimeAxis {
    Canvas canvas;
    GraphicsContext gc;

    // 開始時刻
    public LocalDateTime stTime;
    // 終了時刻
    public LocalDateTime lastTime;
    // 範囲 (ミリ秒)
    public long rangeMilli;

    // 補助線間隔
    int mainTick;           // 補助線間隔 (主)
    /**
     * Step between successive ticks, counted in tickUnit.
     */
    int subTick;            // 補助線間隔 (副)
    /**
     * Unit for subTick. mainTick is compared with the value of a ChronoField chosen in draw, not
     * counted in this unit.
     */
    ChronoUnit tickUnit;

    // コンストラクタ
    public ScTimeAxis(Canvas cv){
        this.canvas = cv;
        this.gc = canvas.getGraphicsContext2D();
        rangeMilli = 5000;
        // Starts with a one-minute window ending at the current whole second.
        SetTimeLength(LocalDateTime.now().withNano(0), 60000L);
    }

    // 時刻範囲の設定
    public void SetTimeLength(LocalDateTime dt, long milli){
        lastTime = dt;
        rangeMilli = milli;
        // stTime always equals lastTime minus rangeMilli here. The fields are public, so assigning
        // one directly does not update the others.
        stTime   = lastTime.minus(rangeMilli, ChronoUnit.MILLIS);
    }

    // １秒の横幅を取得
    public double getSecondScale(Rectangle r){
        // For example, width 600 over a 60000 ms window gives 10 pixels per second.
        return r.getWidth() / (rangeMilli / 1000.0);
    }

    // 指定の時刻をもとに、X位置を取得
    public double getXPoint(Rectangle r, LocalDateTime t) {
        // Measuring in microseconds keeps sub-millisecond precision. For example, 30 s into a 60 s
        // window, with the rectangle at x 50 and width 600, gives 50 + 300 = 350. Times before
        // stTime land left of the rectangle.
        long wt = ChronoUnit.MICROS.between(stTime, t);
        return r.getX() + (r.getWidth() * (wt / 1000.0 / rangeMilli));
    }

    // 指定X位置より、ミリ秒時刻を取得
    public long getMilliForXPoint(Rectangle r, double xp) {
        // Measured back from the right edge, so the result is milliseconds before lastTime. For
        // example, x 350 with rectangle x 50, width 600 and range 60000 gives lx 300 and 30000 ms.
        double lx = r.getX() + r.getWidth() - xp;
        // The right edge maps straight to 0, which means lastTime.
        if(lx == 0) return 0;
        double m = (lx / r.getWidth()) * rangeMilli;
        return Math.round(m);
    }

    public LocalDateTime getTimeForMilli(long m){
        // Zero returns lastTime itself, without computing.
        if(m == 0)
            return lastTime;
        return lastTime.minus(m, ChronoUnit.MILLIS);
    }

    // 指定X位置より、時刻を取得
    public LocalDateTime getTimeForXPoint(Rectangle r, double xp) {
        // Converts x to milliseconds before the end, then to an absolute time.
        long m = getMilliForXPoint(r, xp);
        return getTimeForMilli(m);
    }

    // 時刻軸エリアを描く
    public void draw(Rectangle r) {
        double w  = r.getWidth();
        double y  = r.getY() + r.getHeight() + 1;
        double x1 = r.getX();
        double x2 = x1 + w;

        gc.setStroke(Color.BLACK);
        gc.setFill(Color.BLACK);
        gc.setLineWidth(1);

        // 軸描画
        gc.fillRect(x1, y, w, 1);

        // 表示範囲の時刻表示
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yy/MM/dd HH:mm:ss.SSS");
        // Header above the plot shows the full window start and end to the millisecond.
        String rangetxt = "Time: [ " + dtf.format(stTime) + " - "+dtf.format(lastTime)+" ]";
        gc.setTextAlign(TextAlignment.LEFT);
        gc.setTextBaseline(VPos.BOTTOM);
        gc.fillText(rangetxt, x1 + 5, r.getY() - 5);

        // 副目盛の時刻表記有無
        boolean subTitle = false;

        // 補助線、目盛、時刻表記
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.TOP);
        String pattern;
        ChronoField mainField;

        // 起点時刻
        LocalDateTime tmp;

        ScTime.Unit justUnit;


        // Four regimes by window length: up to 5 s uses millisecond ticks; up to 60 days uses
        // seconds, minutes, hours or days; beyond that uses months or years.
        if(rangeMilli <= 5000L){          // 5秒まで
            // 補助線
            if(rangeMilli <= 10L) {  
                subTick = 1;                 // ～10mS
            } else if(rangeMilli <= 100L){
                subTick = 10;                // ～100mS
            } else if(rangeMilli <= 1000L){
                subTick = 100;               // ～1S
            } else {
                subTick = 500;               // 5S
            }
            tickUnit = ChronoUnit.MILLIS;

            // 起点時刻
            tmp = stTime.withNano(stTime.getNano() / (1000000*subTick) * (1000000*subTick)); // ミリ秒まで

            // フォーマット
            pattern = "ss.SSS";
            dtf =  DateTimeFormatter.ofPattern(pattern);
    
            while(tmp.compareTo(lastTime) <= 0){
                // Candidates before the window start are stepped past without drawing.
                if(tmp.compareTo(stTime) >= 0){
                    long wt = ChronoUnit.MILLIS.between(stTime, tmp);
                    double xt = x1 + (w * ((double)wt / (double)rangeMilli));
                    
                    // 主軸判定
                    if(ScTime.Unit.Second.isJustTime(tmp)){
                        // 秒ちょうどなら長い目盛
                        gc.strokeLine(xt, y, xt, y + 10);

                        // 1秒の補助線の表示
                        String txt = dtf.format(tmp);
                        if(ScTime.Unit.Minute.isJustTime(tmp)){
                            // 1分の目盛なら、枠線付き
                            gc.strokeText(txt, xt, y + 10);
                            drawGrid(xt, y, r.getY(), 2);
                        }else{
                            gc.fillText(txt, xt, y + 10);
                            drawGrid(xt, y, r.getY(), 1);
                        }
                    }else{
                        // 副目盛
                        gc.strokeLine(xt, y, xt, y + 5);

                        // 1秒までの時間範囲なら表示
                        if(rangeMilli <= 1000L){
                            String txt = dtf.format(tmp);
                            gc.fillText(txt, xt, y + 10);
                        }

                        // 補助線表示
                        drawGrid(xt, y, r.getY(), 0);
                    }
                }

                // 次のマークの開始時刻を計算（時刻区切り）
                tmp = tmp.plus(subTick, tickUnit);
            }

        } else if(rangeMilli <= 5184000000L){       // 60日まで

            // Aligns the walk to a minute boundary so ticks fall on round times; some cases below
            // align further, to the hour or the day.
            tmp = stTime.truncatedTo(ChronoUnit.MINUTES); // 分刻みに

            if(rangeMilli <= 120000L) {  // 2分まで
                if(rangeMilli <= 30000L){
                    subTick = 1;                 // ～30S
                    mainTick = 5;                // 主補助線 5秒
                }else if(rangeMilli <= 60000L){
                    subTick = 5;                 // ～1M
                    mainTick = 10;               // 主補助線 10秒
                }else{
                    subTick = 10;                // ～2M
                    mainTick = 30;               // 主補助線 30秒
                }
                pattern = "mm.ss";
                justUnit = ScTime.Unit.Hour;
                tickUnit = ChronoUnit.SECONDS;
                mainField = ChronoField.SECOND_OF_DAY;

                // Minor labels appear only for at most 10 steps: a 10 s window with subTick 1 gets
                // them, a 30 s window does not.
                if(tickUnit.between(stTime, lastTime) / subTick <= 10) subTitle = true;

            } else if(rangeMilli <= 21600000L){      // ～6時間まで
                justUnit = ScTime.Unit.Hour;
                if(rangeMilli <= 300000L) {       // 5分
                    subTick = 15;                   // 15秒
                    mainTick = 60;
                }
                else if(rangeMilli <= 900000L){    // 15分
                    subTick = 60;                   // 1分おき目盛
                    mainTick = 5 * 60;              // 主補助線 5分
                }
                else if(rangeMilli <= 3600000L){    // 1時間
                    subTick = 5 * 60;               // 5分刻み
                    mainTick = 15 * 60;
                    // The start is already on a minute, so setting minute 0 moves it to the start
                    // of the hour.
                    tmp = tmp.withMinute(0);        // 分単位を0に設定
                }
                else if(rangeMilli <= 7200000L){    // 2時間
                    subTick = 10 * 60;               // 10分刻み
                    mainTick = 30 * 60;
                    tmp = tmp.withMinute(0);        // 分単位を0に設定
                    justUnit = ScTime.Unit.Day;
                }
                else {                                // 6時間
                    subTick = 30 * 60;               // 30分刻み
                    mainTick = 60 * 60;
                    tmp = tmp.withMinute(0);        // 分単位を0に設定
                    justUnit = ScTime.Unit.Day;
                }

                pattern = "HH:mm";
                tickUnit = ChronoUnit.SECONDS;
                mainField = ChronoField.SECOND_OF_DAY;
                // Minor labels appear only for steps of a minute or more and at most 10 of them. A
                // 10-minute window with subTick 60 gets them; a 15-minute window gives 15 steps
                // and does not.
                if(subTick >= 60 && tickUnit.between(stTime, lastTime) / subTick <= 10) subTitle = true;

            } else if(rangeMilli <= 345600000L){       // ～4日まで
                // Aligns the walk to midnight.
                tmp = tmp.truncatedTo(ChronoUnit.DAYS); // 日単位に
                if(rangeMilli <= 43200000L){          // 12時間
                    subTick = 30;               // 30分
                    mainTick = 60;
                }
                else if(rangeMilli <= 86400000L){    // 24時間
                    subTick = 60;                   // 1時間刻み
                    // Counted against MINUTE_OF_DAY, so 360 marks a major tick every 6 hours.
                    mainTick = 360;
                }
                else if(rangeMilli <= 172800000L){    // 2日
                    subTick = 3 * 60;                // 3時間
                    mainTick = 12 * 60;              // 12時間刻み
                }
                else {                                // 4日
                    subTick = 6 * 60;               // 6時間刻み
                    mainTick = 12 * 60;
                }

                pattern = "dd HH";
                justUnit = ScTime.Unit.Day;
                tickUnit = ChronoUnit.MINUTES;
                mainField = ChronoField.MINUTE_OF_DAY;

                // In the 12-hour case subTick is 30, so minor ticks are never labelled there.
                if(subTick >= 60 && tickUnit.between(stTime, lastTime) / subTick <= 10) subTitle = true;

            } else {                            // 60日
                // 日の始めに
                tmp = tmp.truncatedTo(ChronoUnit.DAYS); // 日単位に

                if(rangeMilli <= 604800000L){   // 1週間
                    subTick = 12;                    // 12時間
                    mainTick = 24;                   // 24時間(1日)
                    tickUnit = ChronoUnit.HOURS;
                    // HOUR_OF_DAY modulo 24 is zero only at midnight, so major ticks mark each
                    // day.
                    mainField = ChronoField.HOUR_OF_DAY;
                } else if(rangeMilli <= 5184000000L){   // 60日
                    subTick = 1;                    // 毎日
                    mainTick = 7;                   // 1週間
                    tickUnit = ChronoUnit.DAYS;
                    // DAY_OF_WEEK runs from 1 for Monday to 7 for Sunday, so modulo 7 picks
                    // Sundays as major ticks.
                    mainField = ChronoField.DAY_OF_WEEK;
                } else {                    // それ以上
                    subTick = 7;                    // 1週間
                    mainTick = 1;                   // 1日
                    tickUnit = ChronoUnit.DAYS;
                    mainField = ChronoField.DAY_OF_MONTH;
                }

                pattern = "MM/dd";
                justUnit = ScTime.Unit.Week;
                
                // Only day steps can label minor ticks, and only when there are at most 10 of
                // them.
                if(tickUnit.equals(ChronoUnit.DAYS) && tickUnit.between(stTime, lastTime) / subTick <= 10) subTitle = true;
            }

            // フォーマット
            dtf = DateTimeFormatter.ofPattern(pattern);

            // 目盛を描画
            while(tmp.compareTo(lastTime) <= 0){
                if(tmp.compareTo(stTime) >= 0){
                    // 開始からの位置
                    long wt = ChronoUnit.MILLIS.between(stTime, tmp);
                    double xt = x1 + (w * ((double)wt / (double)rangeMilli));
                    
                    // 主補助線
                    if(tmp.get(mainField)%mainTick == 0){
                        gc.strokeLine(xt, y, xt, y + 10);

                        // 切り替わり一番の補助線は枠付き表示
                        String txt = dtf.format(tmp);
                        // justUnit decides which major ticks get outlined text and the strongest
                        // grid line, such as the start of an hour in windows up to 6 hours.
                        if(justUnit.isJustTime(tmp)){
                            // 枠付きの時刻表記
                            gc.strokeText(txt, xt, y + 10);

                            // 切り替わりの補助線
                            drawGrid(xt, y, r.getY(), 2);
                        }else{
                            gc.fillText(txt, xt, y + 10);
                            drawGrid(xt, y, r.getY(), 1);
                        }
                    }else{
                        gc.strokeLine(xt, y, xt, y + 5);

                        // 副目盛の時刻表記
                        if(subTitle){
                            String txt = dtf.format(tmp);
                            gc.fillText(txt, xt, y + 10);
                        }

                        // 薄い補助線
                        drawGrid(xt, y, r.getY(), 0);
                    }
                }

                // 次のマークの開始時刻を計算
                tmp = tmp.plus(subTick, tickUnit);
            }

        } else {                                // それ以上
            // 1年単位のtickで
            tmp = stTime.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1).withMonth(1); // 日単位で1月1日に

            if(rangeMilli <= 31536000000L){   // 1年
                subTick = 1;                    // 1ヶ月
                mainTick = 1;                   // 1ヶ月
                tickUnit = ChronoUnit.MONTHS;
                mainField = ChronoField.MONTH_OF_YEAR;
                pattern = "yy/MM";
                justUnit = ScTime.Unit.Year;
            } else if(rangeMilli <= 94608000000L){   // 3年
                tmp = tmp.withDayOfYear(1);     // 年初に
                subTick = 3;                    // 3ヶ月
                mainTick = 6;                   // 6ヶ月
                tickUnit = ChronoUnit.MONTHS;
                mainField = ChronoField.MONTH_OF_YEAR;
                pattern = "yy/MM";
                justUnit = ScTime.Unit.Year;
            } else if(rangeMilli <= 189216000000L){    // 6年
                tmp = tmp.withDayOfYear(1);     // 年初に
                subTick = 6;                    // 6ヶ月
                mainTick = 12;                  // 12ヶ月
                tickUnit = ChronoUnit.MONTHS;
                mainField = ChronoField.MONTH_OF_YEAR;
                pattern = "yy/MM";
                justUnit = ScTime.Unit.Year;
            } else {                    // 6年超
                tmp = tmp.withDayOfYear(1);     // 1年開始
                subTick = 1;                    // 1年
                mainTick = 10;                  // 10年
                tickUnit = ChronoUnit.YEARS;
                mainField = ChronoField.YEAR;
                pattern = "yy";
                justUnit = ScTime.Unit.Year;
            }     

            // Minor labels appear only with fewer than 12 steps; for example, a 6-month window
            // with monthly steps has them.
            if(tickUnit.between(stTime, lastTime) / subTick < 12) subTitle = true;

            // フォーマット
            dtf = DateTimeFormatter.ofPattern(pattern);

            // 目盛を描画
            while(tmp.compareTo(lastTime) <= 0){
                if(tmp.compareTo(stTime) >= 0){
                    int m = tmp.get(mainField);
                    // MONTH_OF_YEAR runs 1 to 12; subtracting 1 makes January 0, so mainTick 6
                    // picks January and July and mainTick 12 picks January.
                    if(mainField.equals(ChronoField.MONTH_OF_YEAR)) m -= 1;
                    // 開始からの位置
                    long wt = ChronoUnit.MILLIS.between(stTime, tmp);
                    double xt = x1 + (w * ((double)wt / (double)rangeMilli));
                    
                    // 主補助線
                    if(m%mainTick == 0){
                        gc.strokeLine(xt, y, xt, y + 10);

                        // 切り替わり一番の補助線は枠付き表示
                        String txt = dtf.format(tmp);
                        if(justUnit.isJustTime(tmp)){
                            // 枠付きの時刻表記
                            gc.strokeText(txt, xt, y + 10);

                            // 切り替わりの補助線
                            drawGrid(xt, y, r.getY(), 2);
                        }else{
                            gc.fillText(txt, xt, y + 10);
                            drawGrid(xt, y, r.getY(), 1);
                        }
                    }else{
                        gc.strokeLine(xt, y, xt, y + 5);

                        // 副目盛の時刻表記
                        if(subTitle){
                            String txt = dtf.format(tmp);
                            gc.fillText(txt, xt, y + 10);
                        }

                        drawGrid(xt, y, r.getY(), 0);
                    }
                }

                // 次のマークの開始時刻を計算
                tmp = tmp.plus(subTick, tickUnit);
            }
        }

        // 時刻表記のフォーマットを表示
        gc.setTextAlign(TextAlignment.RIGHT);
        gc.setTextBaseline(VPos.BOTTOM);
        // Prints the label pattern at the bottom right as a legend, positioned from the canvas
        // height rather than the rectangle.
        gc.fillText("[" + pattern + "]", x2, canvas.getHeight() - 5);
    }

    // 補助線描画
    private void drawGrid(double x, double y1, double y2, int type){
        // save and restore keep the dash and colour changes to this one line, so later ticks and
        // text draw solid black again.
        gc.save();

        // Type 0 is the faintest, with short dashes; type 1 marks major ticks; type 2 marks unit
        // boundaries, darkest and with the longest dashes. Any other value draws with the caller's
        // current stroke.
        switch (type) {
            case 0:
                // 薄い補助線
                gc.setStroke(Color.LIGHTGRAY);
                gc.setLineDashes(new double[] { 1, 3 });
                break;
            case 1:
                // 主補助線
                gc.setStroke(Color.SILVER);
                gc.setLineDashes(new double[] { 2, 4 });
                break;
            case 2:
                // 区切りの補助線
                gc.setStroke(Color.GRAY);
                gc.setLineDashes(new double[] { 4, 4 });
                break;
            default:
                break;
        }

        // Runs from the axis line up to the top of the plot rectangle.
        gc.strokeLine(x, y1, x, y2);
        gc.restore();
    }

}
