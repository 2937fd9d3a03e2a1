/*
 * Draws several channels of time-series data as stacked waveforms on a JavaFX canvas, under a time
 * axis and a channel axis, and lets an active graph be zoomed and marked with the mouse. Data
 * arrives as WinSecPacket lists, either read at once from a single binary or text file (direct
 * mode) or read on a single-thread executor from time-stamped files that TimeFiles finds under a
 * folder. Every packet goes through AddData into one ScTimePoints per channel, which also updates
 * the global extremes and, in direct or realtime mode, the data time span. drawGraph builds the
 * plot rectangle inside fixed margins, draws the axes, gives each channel an equal horizontal
 * strip, and picks a raw, per-minute or per-hour plot from the pixels-per-second scale. Background
 * reads post statistics and redraws to the FX thread with Platform.runLater, while SetTimeLength
 * cancels any running read before it starts another.
 */
package PrileRio.ScGraph;

import PrileRio.FxUtils;
import PrileRio.MaxMinData;
import PrileRio.ScUtils;
import PrileRio.TimeFiles;
import PrileRio.WinChData;
import PrileRio.WinFile;
import PrileRio.WinMonData;
import PrileRio.WinSecPacket;
import PrileRio.WinTxtFile;
import PrileRio.ScGraph.ScChAxis.YRange;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class ScPlotGraph {
    /**
     * Pixel margins between the canvas edge and the plot rectangle; with an 800x600 canvas,
     * drawGraph gives a 620x520 plot area whose top-left corner is at (100, 35).
     */
    public final double         top = 35, bottom = 45;  //  y軸上下マージン
    public final double         left = 100, right = 80; // y軸左右マージン
    GraphicsContext             gc;                     // 描画用コンテキスト
    ScCanvas                    canvas;
    public ScTimeAxis           xaxis;
    public ScChAxis             yaxis;
    /**
     * Plot rectangle, rebuilt by every drawGraph call; drawMarker and drawDrag return early while
     * it is still null before the first draw.
     */
    Rectangle                   rect;
    /**
     * One entry per channel, in AddChannel order; the list index decides which vertical strip the
     * channel is drawn in.
     */
    public List<ScTimePoints>   stplist;                // グラフデータ
    /**
     * Running extremes over all accepted packets; they start at opposite limits so the first
     * packet replaces both.
     */
    public double               maxValue, minValue;     // 最大/最小値の保持
    public TimeFiles            timeFiles;              // WINファイル時刻管理インスタンス
    /**
     * Time keys of files already read; ReadTask skips keys found here, and RealCallback with
     * filtering on skips files older than the newest key.
     */
    private final TreeSet<LocalDateTime> timeSet;       // 読み込み済ファイル時刻管理
    private final WinFile       winFile;                // WINファイル読み込み用
    /**
     * Marker position in the millisecond form used by xaxis.getTimeForMilli; a negative value
     * means no marker, so drawMarker draws nothing on an active graph.
     */
    public long                 markMilli;              // マーカー時刻(ミリ秒)
    private boolean             baselineUse;            // ゼロレベルライン表示フラグ
    private Color               baselineColor;          // ゼロレベルライン 色
    /**
     * Multiplier that drawGraph applies to a non-zero value range through MaxMinData.multi;
     * SetRange resets it to 1.
     */
    private double              yMag;                   // Y軸表示幅倍率
    private ScChAxis.YRange     yRangeMode;             // (Y指定用)最大/最小値設定 モード
    private boolean             ZeroCenter;             // ゼロレベルを中心とする
    private MaxMinData          yManualRange;           // (Y指定用)最大/最小手動設定値
    public boolean              activeMode;             // (表示系)表示/非表示
    public LocalDateTime        passiveMarkTime;        // (非表示系)マーカー時刻
    /**
     * Set by SetWINFile and SetWINTextFile and cleared by the file-set setters; in SetTimeLength
     * it chooses a synchronous redraw over a background read.
     */
    private boolean             winDirect;              // Win直接読み込みモードフラグ
    /**
     * In text mode drawSecPlot joins every sample into one line and does not break it at time
     * gaps.
     */
    private boolean             winTextMode;            // ARYファイル読み込みフラグ
    /**
     * Earliest and latest data times seen in direct or realtime mode; they start at MAX and MIN so
     * the first accepted packet sets both.
     */
    public LocalDateTime        winStTime, winEnTime;   // Win選択用開始時刻/終了時刻
    private Label               stsLabel;
    private final Label         markerLabel;
    private final Line          markerLine;
    /**
     * Created by SetTimeFile or SetRealTimeFile; future holds the last submitted ReadTask so
     * SetTimeLength and ClearData can cancel it.
     */
    ExecutorService service = null;
    Future<Integer> future = null;
    /**
     * Passed to each ScTimePoints, and also makes ReadTask take the whole file tree and
     * RealCallback skip files older than the newest one read.
     */
    boolean                     filterUse;              // 時刻フィルターフラグ
    private MarkerCallbacks     markerCallback = null;
    /**
     * The marker callback fires only on active graphs, each time drawMarker shows the marker
     * inside the plot area.
     */
    public void SetMarkerCallbacks(MarkerCallbacks listener) {markerCallback = listener;}
    private TimeLengthCallbacks timelenCallback = null;
    /**
     * The time-length callback fires only on active graphs, from every SetTimeLength call that
     * gets past its early checks.
     */
    public void SetTimeLengthCallbacks(TimeLengthCallbacks listener) {timelenCallback = listener;}

    public void SetStsLabel(Label label){stsLabel = label;}

    /**
     * コンストラクター
     * @param pane
     * @param active
     * @param filter_use    
     */
    public ScPlotGraph(Pane pane, boolean active, boolean filter_use) {
        filterUse = filter_use;
        // The canvas redraws the graph before the marker, because drawMarker needs the rectangle
        // that drawGraph builds.
        canvas = new ScCanvas() {
            @Override
            public void draw() {
                drawGraph();  
                drawMarker();
            }
        };
        xaxis = new ScTimeAxis(canvas);
        yaxis = new ScChAxis(canvas);
        rect = null;
        // The pane is cleared so the canvas is its first child; the label, marker line and drag
        // rectangle added later stack above it in that order.
        pane.getChildren().clear(); //ペインの割り当て
        pane.getChildren().add(canvas);
        markerLabel = new Label(); //マーカ情報ラベル
        markerLabel.setFont(new Font(12));
        pane.getChildren().add(markerLabel);
        markerLine = new Line();
        // Mouse-transparent so clicks on the marker line reach the canvas handlers underneath it.
        markerLine.setMouseTransparent(true);
        pane.getChildren().add(markerLine);
        gc = canvas.getGraphicsContext2D();
        gc.setFont(new Font(12));
        // Both sizes are bound to the pane, and drawGraph reads the canvas size on each call, so
        // the plot follows pane resizes.
        canvas.widthProperty().bind(pane.widthProperty()); //ペインの幅とキャンバスの幅をバインド
        canvas.heightProperty().bind(pane.heightProperty()); //ペインの高さとキャンバスの高さをバインド
        activeMode = active;
        // A dragSt of -1 means no drag is in progress; press, drag and release all check this
        // value.
        dragSt = -1;
        dragEn = -1;
        dragMove = false;
        dragRect = new Rectangle();
        dragRect.setVisible(false);
        dragRect.setFill(Color.LIGHTSKYBLUE);
        dragRect.setOpacity(0.5);
        pane.getChildren().add(dragRect);

        // Undo stack of earlier (end time, span) windows; each drag-zoom pushes one entry and each
        // right-click pops one.
        rangeStack = new ArrayDeque<>();

        // Only active graphs get mouse handlers; a passive graph shows only the marker time given
        // through setMarker(LocalDateTime).
        if (activeMode) { // キャンバスにイベントハンドラ設定
            // On release, the primary button either places the marker or ends a drag-zoom, and the
            // secondary button undoes one zoom.
            canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, e->{
                double x = e.getX();
                double y = e.getY();
                switch (e.getButton()) {
                case PRIMARY:   // マーカー設定
                    // A press followed by no drag movement counts as a click, which sets the
                    // marker to the time under x when x lies inside the plot rectangle.
                    if (!dragMove) {
                        if (rect.getBoundsInLocal().contains(x, y)) {
                            markMilli = xaxis.getMilliForXPoint(rect, x);
                            drawMarker();
                        }
                    } else {
                        // A finished drag is clamped to the rectangle edges: with the rectangle at
                        // x 100 and width 620, a release at x 750 gives dragEn 720.
                        if (canvas.getBoundsInLocal().contains(x, y)) {
                            if (dragSt != -1) {
                                if (x < rect.getX())
                                    dragEn = rect.getX();
                                else if (x > rect.getX() + rect.getWidth())
                                    dragEn = rect.getX() + rect.getWidth();
                                else
                                    dragEn = x;
                                // Both drag ends are turned into times in ascending order, so a
                                // right-to-left drag gives the same window as a left-to-right one.
                                LocalDateTime stdt, endt;
                                if (dragSt > dragEn) {
                                    stdt = xaxis.getTimeForXPoint(rect, dragEn);
                                    endt = xaxis.getTimeForXPoint(rect, dragSt);
                                } else {
                                    stdt = xaxis.getTimeForXPoint(rect, dragSt);
                                    endt = xaxis.getTimeForXPoint(rect, dragEn);
                                }
                                // A span of at least 1 ms is forced, because SetTimeLength treats
                                // a span of 0 as keeping the current span.
                                long milli = ChronoUnit.MILLIS.between(stdt, endt);
                                if (milli < 1)
                                    milli = 1;
                                // The current window is saved before it changes so a right-click
                                // can restore it.
                                rangeStack.push(new TimeRangeItem(xaxis.lastTime, xaxis.rangeMilli));
                                // The new window ends at the later drag time and spans the dragged
                                // interval.
                                SetTimeLength(endt, milli);
                            }
                        }
                        // The drag rectangle is hidden whether or not the release was inside the
                        // canvas.
                        drawDrag(false);
                    }
                    // Resetting dragSt makes later drag events do nothing until the next press
                    // inside the plot rectangle.
                    dragSt = -1;
                    canvas.setCursor(Cursor.DEFAULT);
                    break;
                // A right-click inside the canvas restores the last saved window; when the stack
                // is empty nothing happens.
                case SECONDARY: // Backward(Undo)
                    if (!rangeStack.isEmpty()) {
                        if (canvas.getBoundsInLocal().contains(x, y)) {
                            TimeRangeItem tr = rangeStack.pop();
                            SetTimeLength(tr.last, tr.milli);
                        }
                    }
                    break;
                default:
                    }               
            } );
            // A primary press inside the plot rectangle starts a drag with zero width and shows
            // the horizontal-resize cursor.
            canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, e->{
                if (e.getButton() == MouseButton.PRIMARY) {
                    double x = e.getX();
                    double y = e.getY();
                    if (rect.getBoundsInLocal().contains(x, y)) {
                        dragSt = x;
                        dragEn = x;
                        dragMove = false;
                        drawDrag(true);
                        canvas.setCursor(Cursor.H_RESIZE);
                    }
                }    
            } );
            // While dragging, the end is clamped to the plot rectangle; leaving the canvas ends
            // the drag and hides the drag rectangle.
            canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, e->{
                if (e.getButton() == MouseButton.PRIMARY) {
                    if (dragSt != -1){
                        double x = e.getX();
                        double y = e.getY();
                        if (canvas.getBoundsInLocal().contains(x, y)) {
                            if (x < rect.getX())
                                dragEn = rect.getX();
                            else if (x > rect.getX() + rect.getWidth())
                                dragEn = rect.getX() + rect.getWidth();
                            else
                                dragEn = x;
                            // dragMove tells the release handler that this was a drag and not a
                            // click.
                            dragMove = true;
                            drawDrag(true);
                        } else {
                            dragSt = -1;
                            drawDrag(false);
                            canvas.setCursor(Cursor.DEFAULT);
                        }
                    }
                }
            } );
        }
        // Default view settings: automatic y range, magnification 1, a ±0.1 manual range kept
        // until SetRange replaces it, and no marker.
        passiveMarkTime = null;
        yMag = 1.0;
        yRangeMode = YRange.Auto;
        yManualRange = new MaxMinData(0.1,-0.1);
        markMilli = -1;
        baselineUse = true;
        baselineColor = Color.GREY;
        // Opposite extremes so the first Double.max and Double.min in AddData take the packet's
        // values.
        maxValue = -Double.MAX_VALUE;
        minValue = Double.MAX_VALUE;
        winDirect = false;
        winTextMode = false;
        // Reversed bounds so the first accepted packet's start and end times replace them in
        // AddData.
        winStTime = LocalDateTime.MAX;
        winEnTime = LocalDateTime.MIN;
        stsLabel = null;
        stplist = new ArrayList<>();
        timeFiles = new TimeFiles();
        timeSet = new TreeSet<>();
        winFile = new WinFile(true);
    }

    /**
     * データ、関連情報の破棄
     */
    public void ClearData() {
        // Shutting down the executor stops new reads; a running read is then cancelled with an
        // interrupt and awaited, and get on a cancelled future throws the CancellationException
        // caught below.
        if (service != null)
            service.shutdown();
        if (future != null) {
            try {
                    if (!future.isDone()) {
                        future.cancel(true);
                        future.get();
                    }
            } catch ( CancellationException ce ){
            } catch ( Exception ex ){
            }
        }
        // After the file list is closed and the read-key set is cleared, a later read loads every
        // file again, and every channel's stored data is dropped.
        timeFiles.Close();
        timeSet.clear();
        for (ScTimePoints stp : stplist) {
            stp.Clear();
        }
   }

    /**
     * ゼロレベルラインの(表示/非表示),(色)を設定
     * @param use
     * @param col 
     */
    public void SetBaseline(boolean use, Color col) {
        // Takes effect at the next drawGraph, where drawBaseline checks the flag and uses the
        // color.
        baselineUse = use;
        baselineColor = col;
    }

    /**
     * One undo entry: the window end time and span that were current before a drag-zoom.
     */
    private class TimeRangeItem {
        public LocalDateTime last;
        public long milli;
        public TimeRangeItem(LocalDateTime last, long milli) {
            this.last = last;
            this.milli = milli;
        }
    }
    /**
     * Drag ends in canvas pixels; dragSt is -1 when no drag is in progress.
     */
    private double              dragSt, dragEn;
    private boolean dragMove;
    private final Rectangle dragRect;
    private final Deque<TimeRangeItem> rangeStack;

    /**
     * 表示期間を設定(データ読み込みを伴う場合、別スレッド)
     * @param dt    表示終了時刻
     * @param milli 表示期間(ミリ秒)
     * @return 
     */
    public synchronized boolean SetTimeLength(LocalDateTime dt, long milli) {
        // A null time or a zero span keeps the axis's current value, and the call fails with false
        // when the axis has none of its own.
        if (dt == null) dt = xaxis.lastTime;
        if (milli == 0) milli = xaxis.rangeMilli;
        if (dt == null || milli == 0)
            return false;

        // File-set mode: any read still running is cancelled and awaited before a new one starts,
        // so only one ReadTask fills the channels at a time.
        if (!winDirect) {
            if (future != null) {// 前回のスレッドを中止
            try {
                    if (!future.isDone()) {
                        future.cancel(true);
                        if (future.get() != 0)
                            System.out.println( "cancel" );
                    }
            } catch ( CancellationException ce ){
            } catch ( Exception ex ){
                // Any other failure while waiting returns false with the axis unchanged; the
                // finally block drops the old future either way.
                return false;
            } finally {
                future = null;
            }
        }
            
            // X軸の表示期間を設定
            xaxis.SetTimeLength(dt, milli);
            try {
                // WINファイルをスレッドで読み込み
                future = service.submit(new ReadTask());
            } catch (Exception e) {
                System.out.print(e.getMessage());
                return false;
            }
       } else {
            // Direct mode keeps all data in memory, so statistics and the redraw run at once on
            // the calling thread.
            xaxis.SetTimeLength(dt, milli);
            calcStatistics();
            drawGraph();
            drawMarker();
        }
        // The callback gets the resolved end time and span; in file-set mode it runs before the
        // background read has finished.
        if (activeMode && timelenCallback != null) {
            timelenCallback.Changed(dt, milli);
        }

        return true;
    }
    
    /**
     * 各Channelのデータに対し、統計的な処理を実行
     */
    private void calcStatistics() {
        // Each channel computes its statistics over the current axis window, so this runs after
        // every window change or data load and before drawing.
        for (ScTimePoints stp : stplist) {
            stp.CalcStatictics(xaxis.stTime, xaxis.lastTime);
        }
    }

    /**
     * 表示Chを追加設定
     * @param sch 
     */
    public void AddChannel(ScChannel sch) {
        // Registers the channel on the y axis and makes its data holder; channels must be added
        // before loading, because every reader selects channels through yaxis.getChMap.
        yaxis.AddChannel(sch);
        ScTimePoints stp = new ScTimePoints(sch, filterUse);
        stplist.add(stp);
    }

    /**
     * 表示Ch一覧取得
     * @return 
     */
    public Map<Integer, ScChannel> GetChannelMap() {
        // Gives the map held by the y axis, which the file readers also use to choose channels.
        return yaxis.getChMap();
    }

    /**
     * Winデータを追加
     * @param wsp
     */
    public void AddData(WinSecPacket wsp) {
        // Each packet is offered to every channel; only a channel whose addData returns true
        // updates the span and extremes.
        for (ScTimePoints stp : stplist) {
            if (stp.addData(wsp)) {
                // The data span is tracked only in direct or realtime mode, and the read code uses
                // winEnTime to move the window end to the newest data.
                if (winDirect||timeFiles.IsRealTime()) {
                    if (winStTime.isAfter(stp.stTime))
                        winStTime = stp.stTime;
                    if (winEnTime.isBefore(stp.enTime))
                        winEnTime = stp.enTime;
                }
                // The global extremes take in the channel's own extremes after each accepted
                // packet.
                maxValue = Double.max(maxValue, stp.maxValue);
                minValue = Double.min(minValue, stp.minValue);
            }
        }
   }

    /**
     * WINファイルを直接読み出し(*A.dat)
     * @param winPath
     * @return 
     */
    public int SetWINFile(String winPath) {
        // Reads the whole file at once on the calling thread, returns -1 when the reader gives
        // null and otherwise the packet count, and redraws nothing.
        winDirect = true;
        winTextMode = false;
        List<WinSecPacket> list = winFile.Read(winPath, yaxis.getChMap());
        if (list == null)
            return -1;

        for (WinSecPacket wsp : list) {
            AddData(wsp);
        }
        return list.size();
    }

    /**
     * WINファイルを直接読み出し(ARYファイル)
     * @param winPath
     * @param cs
     * @return 
     */
    public int SetWINTextFile(String winPath, Charset cs) {
        // Same as SetWINFile but for the text format, which also switches drawSecPlot to joining
        // every sample; the canvas must already be in a window, because that window is passed to
        // the reader.
        winDirect = true;
        winTextMode = true;
        WinTxtFile winTxtFile = new WinTxtFile(canvas.getScene().getWindow());
        List<WinSecPacket> list = winTxtFile.Read(winPath, cs, yaxis.getChMap());
        if (list == null) {
            return -1;
        }
        for (WinSecPacket wsp : list) {
            AddData(wsp);
        }
        return list.size();
    }

    /**
     * rootpath 配下のpatternに一致するファイルのファイル名およびサブフォルダ階層名
     * から時刻リストを生成
     * @param rootpath  検査ルートパス
     * @param pattern   ファイル名フィルター
     * @param rangecheck    時刻指定フラグ
     * @param st    開始時刻
     * @param en    終了時刻
     * @return 
     */
    public int SetTimeFile(String rootpath, String pattern, 
            boolean rangecheck, LocalDateTime st, LocalDateTime en) {
        // Switches to file-set mode and makes a new single-thread executor; files are only read
        // later, when SetTimeLength submits a ReadTask.
        winDirect = false;
        winTextMode = false;
        service = Executors.newSingleThreadExecutor();
        return timeFiles.Search(rootpath, pattern, 0, rangecheck, st, en);
    }

    /**
     * rootpath 配下のpatternに一致するファイルのファイル名およびサブフォルダ階層名
     * から時刻リストを生成(リアルタイム用)
     * @param rootpath  検査ルートパス
     * @param pattern   ファイル名フィルター
     * @param milli 有効期限(ミリ秒)
     * @return 
     */
    public int SetRealTimeFile(String rootpath, String pattern, long milli) {
        // Realtime mode: the window ends now and spans milli, RealSearch receives a RealCallback
        // for later file changes, and when it finds files a first read starts at once.
        winDirect = false;
        winTextMode = false;
        xaxis.SetTimeLength(LocalDateTime.now(), milli);
        int         cnt = timeFiles.RealSearch(rootpath, pattern, 0, milli, new RealCallback());
        service = Executors.newSingleThreadExecutor();
        if (cnt > 0) {
            try {
                future = service.submit(new ReadTask());
            } catch (Exception e) {
                System.out.print(e.getMessage());
            }
        }
        return cnt;
    }
    
    /**
     * 生データ表示
     * @param rect
     * @param stp
     * @param scalex
     * @param scaley
     * @param baseline
     */
    private void drawSecPlot(Rectangle rect, ScTimePoints stp, double scalex, double scaley, double baseline) {
        // prev_dt starts at MIN so the first sample always starts a new subpath.
        LocalDateTime prev_dt = LocalDateTime.MIN;
        try {
            // The channel offset is subtracted from every sample before scaling.
            double voffset = stp.CalcOffset();
            Map<LocalDateTime, WinChData> secMap = stp.getSecMap(xaxis.stTime, xaxis.lastTime);
            if (secMap == null) 
                return;
            if (secMap.isEmpty()) 
                return;
         
            gc.beginPath();
            // The reduced drawing mode is chosen per entry, and once set it stays for the later
            // entries of the same call.
            int drawmode = 0;
            for (Map.Entry<LocalDateTime, WinChData> entry : secMap.entrySet()) {
                LocalDateTime dt = entry.getKey();
                WinChData wd = entry.getValue();
                // Only rates above 20 samples per second are reduced: under 1 pixel per second
                // each second is drawn as its min and max, and under 4 pixels per second its Mon
                // segments are drawn when present.
                if (wd.Hz > 20) {
                    if (scalex < 1.0) { // 1秒を1ピクセル以下　表示データが多い
                        if (wd.Hz > 4)
                            drawmode = 2; // 1秒毎の最大/最小を出力
                    } else if (scalex < 4d) { // 1秒を4ピクセル以下　表示データが多い
                        if (wd.Mon != null)
                            drawmode = 1; // 区間毎の最大/最小を出力
                    }
                }
                double x = xaxis.getXPoint(rect, dt);
                // scaley is negative so larger values go up: value 0.3, offset 0.1, scaley -100
                // and baseline 200 give y 180.
                double y = (wd.Data[0] - voffset) * scaley + baseline;
                // Text data is joined into one line; binary data starts a new subpath after a gap
                // of more than one second, so entries at 10:00:00 and 10:00:02 are not joined.
                if (winTextMode) {
                    if (prev_dt.equals(LocalDateTime.MIN)) {
                        gc.moveTo(x, y);
                    } else {
                        gc.lineTo(x, y);
                    }
               } else {
                    if (ChronoUnit.SECONDS.between(prev_dt, dt) > 1) {
                        gc.moveTo(x, y);
                    } else {
                        gc.lineTo(x, y);
                    }
                }
                // Horizontal pixels between samples; at 5 pixels per second and 100 Hz each sample
                // advances 0.05 pixels.
                double ht = scalex / wd.Hz;
                switch (drawmode) {
                    case 0:
                        // Mode 0 draws every sample after the first of the second.
                        for (int i=1; i<wd.Hz; i++) {
                            x += ht;
                            y = (wd.Data[i] - voffset) * scaley + baseline;
                            gc.lineTo(x, y);
                        }
                        break;
                    // Mode 1 draws three points for each segment, its earlier extreme, its later
                    // extreme and its last sample, so the line keeps time order, and then ends at
                    // the second's last sample.
                    case 1:
                        for (WinChData.MonData Mon : wd.Mon) {
                            double mx;
                            int idx1, idx2;
                            if (Mon.MinIdx < Mon.MaxIdx) {
                                idx1 = Mon.MinIdx;
                                idx2 = Mon.MaxIdx;
                            } else {
                                idx2 = Mon.MinIdx;
                                idx1 = Mon.MaxIdx;
                            }
                            mx = x + ht*idx1;
                            y = (wd.Data[idx1] - voffset) * scaley + baseline;
                            gc.lineTo(mx, y);
                            mx = x + ht*idx2;
                            y = (wd.Data[idx2] - voffset) * scaley + baseline;
                            gc.lineTo(mx, y);
                            mx = x + ht*Mon.LastIdx;
                            y = (wd.Data[Mon.LastIdx] - voffset) * scaley + baseline;
                            gc.lineTo(mx, y);
                        }
                        x += ht * (wd.Hz-1);
                        y = (wd.Data[wd.Hz-1] - voffset) * scaley + baseline;
                        gc.lineTo(x, y);
                        break;
                    // Mode 2 keeps the second's first sample, its min and max in time order and
                    // its last sample, which is four vertices per second.
                    default:    // drawmode=2
                        double mx;
                        int idx1, idx2;
                        if (wd.MinIdx < wd.MaxIdx) {
                            idx1 = wd.MinIdx;
                            idx2 = wd.MaxIdx;
                        } else {
                            idx2 = wd.MinIdx;
                            idx1 = wd.MaxIdx;
                        }
                        mx = x + ht*idx1;
                        y = (wd.Data[idx1] - voffset) * scaley + baseline;
                        gc.lineTo(mx, y);
                        mx = x + ht*idx2;
                        y = (wd.Data[idx2] - voffset) * scaley + baseline;
                        gc.lineTo(mx, y);
                        x += ht * (wd.Hz-1);
                        y = (wd.Data[wd.Hz-1] - voffset) * scaley + baseline;
                        gc.lineTo(x, y);
                        break;
                }
                prev_dt = dt;
            }
            // All channel segments are stroked together; an exception is printed and the partly
            // built path is not stroked.
            gc.stroke();
        } catch (Exception e) {
            System.out.println("drawSecPlot:" + e.getMessage());
            return;
        }
    }

    /**
     * 分単位表示
     * @param rect
     * @param stp
     * @param scalex
     * @param scaley
     * @param baseline
     */
    private void drawMinPlot(Rectangle rect, ScTimePoints stp, double scalex, double scaley, double baseline) {
        // Per-minute buckets drawn as first value, min and max in time order, then last value,
        // each at its own timestamp.
        LocalDateTime prev_dt = LocalDateTime.MIN;
        try {
            double voffset = stp.CalcOffset();
            Map<LocalDateTime, WinMonData> minMap = stp.getMinMap(xaxis.stTime, xaxis.lastTime);
            if (minMap == null) 
                return;
            if (minMap.isEmpty()) 
                return;
          
            gc.beginPath();
            for (Map.Entry<LocalDateTime, WinMonData> entry : minMap.entrySet()) {
                LocalDateTime dt = entry.getKey();
                WinMonData wd = entry.getValue();
                double x = xaxis.getXPoint(rect, wd.firstTime);
                double y = (wd.firstValue - voffset) * scaley + baseline;
                // A gap of more than one minute between bucket keys breaks the line, so buckets at
                // 10:05 and 10:07 are not joined.
                if (ChronoUnit.MINUTES.between(prev_dt, dt) > 1) {
                    gc.moveTo(x, y);
                } else {
                    gc.lineTo(x, y);
                }
                // The earlier of min and max is drawn first so the line does not go back in time
                // inside a bucket.
                if (wd.minTime.isBefore(wd.maxTime)) {
                    x = xaxis.getXPoint(rect, wd.minTime);
                    y = (wd.minValue - voffset) * scaley + baseline;
                    gc.lineTo(x, y);
                    x = xaxis.getXPoint(rect, wd.maxTime);
                    y = (wd.maxValue - voffset) * scaley + baseline;
                    gc.lineTo(x, y);
                } else {
                    x = xaxis.getXPoint(rect, wd.maxTime);
                    y = (wd.maxValue - voffset) * scaley + baseline;
                    gc.lineTo(x, y);
                    x = xaxis.getXPoint(rect, wd.minTime);
                    y = (wd.minValue - voffset) * scaley + baseline;
                    gc.lineTo(x, y);
                }
                x = xaxis.getXPoint(rect, wd.lastTime);
                y = (wd.lastValue - voffset) * scaley + baseline;
                gc.lineTo(x, y);
                prev_dt = dt;
            }
            // Stroked once for the whole channel; an exception is printed and nothing is stroked.
            gc.stroke();
        } catch (Exception e) {
            System.out.println("drawMinPlot:" + e.getMessage());
            return;
        }
     }
  
   /**
    * 時間単位表示
    *
    * @param rect
    * @param stp
    * @param scalex
    * @param scaley
    * @param baseline
    */
    private void drawHourPlot(Rectangle rect, ScTimePoints stp, double scalex, double scaley, double baseline) {
        // Per-hour buckets drawn the same way as the minute plot, with the same four points per
        // bucket.
        LocalDateTime prev_dt = LocalDateTime.MIN;
        try {
            double voffset = stp.CalcOffset();
            Map<LocalDateTime, WinMonData> hourMap = stp.getHourMap(xaxis.stTime, xaxis.lastTime);
            if (hourMap == null) 
                return;
            if (hourMap.isEmpty()) 
                return;

            gc.beginPath();
            for (Map.Entry<LocalDateTime, WinMonData> entry : hourMap.entrySet()) {
                LocalDateTime dt = entry.getKey();
                WinMonData wd = entry.getValue();
                double x = xaxis.getXPoint(rect, wd.firstTime);
                double y = (wd.firstValue - voffset) * scaley + baseline;
                // A gap of more than one hour between bucket keys starts a new subpath.
                if (ChronoUnit.HOURS.between(prev_dt, dt) > 1) {
                    gc.moveTo(x, y);
                } else {
                    gc.lineTo(x, y);
                }
                if (wd.minTime.isBefore(wd.maxTime)) {
                    x = xaxis.getXPoint(rect, wd.minTime);
                    y = (wd.minValue - voffset) * scaley + baseline;
                    gc.lineTo(x, y);
                    x = xaxis.getXPoint(rect, wd.maxTime);
                    y = (wd.maxValue - voffset) * scaley + baseline;
                    gc.lineTo(x, y);
                } else {
                    x = xaxis.getXPoint(rect, wd.maxTime);
                    y = (wd.maxValue - voffset) * scaley + baseline;
                    gc.lineTo(x, y);
                    x = xaxis.getXPoint(rect, wd.minTime);
                    y = (wd.minValue - voffset) * scaley + baseline;
                    gc.lineTo(x, y);
                }
                x = xaxis.getXPoint(rect, wd.lastTime);
                y = (wd.lastValue - voffset) * scaley + baseline;
                gc.lineTo(x, y);
                prev_dt = dt;
            }
            // Stroked once per channel; an exception is printed and nothing is stroked.
            gc.stroke();
        } catch (Exception e) {
            System.out.println("drawHourPlot:" + e.getMessage());
            return;
        }
    }

    /**
     * YRegion: 値表示
     * @param range
     */
    private void drawYRange(double range) {
        // Writes the range text at the canvas top-right; a range of 0.2 with magnification 2 reads
        // "Range: [ 2.000e-01 ] x 2.000", and per-channel mode shows [CH] in place of the number.
        gc.setStroke(Color.BLACK);
        gc.setFill(Color.BLACK);
        gc.setLineWidth(1);

        String rangetxt;
        if (yRangeMode != ScChAxis.YRange.AutoByCH)
            rangetxt = "Range: [ " + String.format("%.3e", range) + " ] x " + String.format("%.3f", yMag);
        else
            rangetxt = "Range: [CH] x " + String.format("%.3f", yMag);
        gc.setTextAlign(TextAlignment.RIGHT);
        gc.setTextBaseline(VPos.TOP);
        gc.fillText(rangetxt, canvas.getWidth()-5, 5);
    }

    /**
     * 自動モード用最大/最小値を算出
     * @return 
     */
    public MaxMinData CalcAutoMaxMin() {
        // Merges each channel's offset max and min through setData, skipping channels that return
        // null; when isCollect is false it returns (0, 0).
        MaxMinData mm = new MaxMinData();
        for (ScTimePoints stp : stplist) {
            WinMonData wm = stp.GetOffsetMaxMin(ZeroCenter);
            if (wm == null)
                continue;
            mm.setData(wm.maxValue, wm.minValue);
        }
        if (mm.isCollect())
            return mm;
        else
            return new MaxMinData(0,0);
    }

    /**
     * 自動モード用最大/最小値よりレンジ値を算出
     * @return
     */
    public double CalcAutoRange() {
        // Range of the merged auto extremes, or 0 when isCollect is false.
        MaxMinData mm = CalcAutoMaxMin();
        if (mm.isCollect())
            return mm.maxValue - mm.minValue;
        else
            return 0;
    }


    /**
     * 最大/最小値のモード設定
     * @param mode
     * @param range
     */
    public void SetRange(YRange mode, MaxMinData range, boolean zerocenter) {
        // The range argument is kept only in Manual mode, magnification goes back to 1, and the
        // graph is redrawn at once.
        yRangeMode = mode;
        ZeroCenter = zerocenter;
        if (yRangeMode == YRange.Manual)
            yManualRange = range;
        yMag = 1.0;
        drawGraph();
    }
    
    /**
     * y軸拡大縮小設定値取得
     *
     * @return
     */
    public double GetMagnification() {
        return yMag;
    }

    /**
     * y軸拡大縮小設定
     *
     * @param mag
     */
    public void SetMagnification(double mag) {
        // Redraws at once; drawGraph applies the factor only when the base range is not zero.
        yMag = mag;
        drawGraph();
    }
    
    /**
     * ベースライン表示
     * @param rect
     * @param baseline
     */
    private void drawBaseline(Rectangle rect, double baseline) {
        // Dotted line, 1 pixel on and 3 off, across the plot width; save and restore keep the dash
        // pattern and color off the waveform stroke drawn next.
        if (!baselineUse)
            return;
        gc.save();
        gc.setStroke(baselineColor);
        gc.setLineDashes(1f,3f);
        gc.strokeLine(rect.getX(), baseline, rect.getX() + rect.getWidth(), baseline);
        gc.restore();
    }
    
    /**
     * グラフ描画
     */
    public void drawGraph() {
        // Skips drawing while the canvas has no size, as it may before layout.
        double width = canvas.getWidth();
        double height = canvas.getHeight();
        if (width <= 0 || height <= 0)
            return;
        gc.clearRect(0, 0, width, height);
        // The plot rectangle is rebuilt here on every draw, and the marker, drag and mouse code
        // read it afterwards.
        rect = new Rectangle(left, top, width - left - right, height - top - bottom); // 枠線座標
        gc.setFill(Color.WHITE);
        gc.fillRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()); // 背景画像を描く
        // Saves and restores around each axis so axis drawing settings do not carry over to the
        // waveforms.
        gc.save();
        xaxis.draw(rect); // X軸描画
        gc.restore();
        gc.save();
        yaxis.setYRange(yRangeMode);
        // In per-channel mode each channel's extremes go to the y axis before it is drawn, and
        // channels without data get (0, 0).
        if (yRangeMode == YRange.AutoByCH) {
            for (ScTimePoints stp : stplist) {
                WinMonData wm = stp.GetOffsetMaxMin(ZeroCenter);
                if (wm == null) {
                    yaxis.AddMaxMin(stp.channel.getCh(), new MaxMinData(0.0, 0.0));
                    continue;
                }
                yaxis.AddMaxMin(stp.channel.getCh(), wm);
            }
        }
        yaxis.draw(rect); // Y軸描画
        gc.restore();
        double scalex;
        // Pixels per second decides the plot kind: 620 pixels over 30 days is about 0.00024, which
        // selects the hourly plot; over one day about 0.0072, the minute plot; over one hour about
        // 0.17, the raw plot.
        scalex = xaxis.getSecondScale(rect);
        int drawmode = 0;
        if (scalex < 0.00025) {
            drawmode = 2; // 表示データが多い
        } else if (scalex < 0.016) {
            drawmode = 1; // 表示データが若干多い
        }
        gc.save();
        MaxMinData ymm;
        // In per-channel mode the ±0.5 placeholder only sets the shared scale and label, and the
        // loop below replaces it for each channel.
        switch (yRangeMode) {
            case Auto:
                ymm = CalcAutoMaxMin();
                break;
            case Manual:
                ymm = yManualRange;
                break;
            default:
                ymm = new MaxMinData(0.5, -0.5);
                break;
        }
        // The label shows the range before magnification.
        drawYRange(ymm.getRange());
        // A zero range is widened by 0.5 on each side so the scale does not divide by zero;
        // otherwise the range is multiplied by the magnification.
        if (ymm.getRange() == 0) {           // レンジ指定がない場合、デフォルトをセット
            ymm = new MaxMinData(ymm.maxValue + 0.5, ymm.minValue - 0.5);
        } else {
            ymm = ymm.multi(yMag);
        }
        double yrange = ymm.getRange();
        // Clipping to the plot rectangle keeps waveforms that exceed the range inside the frame.
        gc.beginPath();
        gc.rect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        gc.clip();
        // Each channel gets height divided by the channel count: a height of 520, 2 channels and a
        // range of 0.4 give ytick 260 and scaley -650 pixels per unit.
        double scaley = -(rect.getHeight() / (yrange * stplist.size()));
        double ytick = rect.getHeight() / stplist.size();
        for (int chidx = 0; chidx < stplist.size(); chidx++) {
            ScTimePoints stp = stplist.get(chidx);
            // Per-channel mode uses each channel's own range and scale; a channel with no entry on
            // the axis is skipped.
            if (yRangeMode == YRange.AutoByCH) {
                ymm = yaxis.getMaxMin(stp.channel.getCh());
                if (ymm == null)
                    continue;
                if (ymm.getRange() == 0) {           // レンジ指定がない場合、デフォルトをセット
                    ymm = new MaxMinData(ymm.maxValue + 0.5, ymm.minValue - 0.5);
                } else {
                    ymm = ymm.multi(yMag);
                }
                scaley = -(ytick / ymm.getRange());
            }
            // The zero level sits in the strip's middle moved by center divided by range times
            // ytick; with ytick 260, channel index 1 has its middle at rect.getY() plus 390.
            double zeropnt = ymm.getCenter() / ymm.getRange() * ytick;
            double baseline = rect.getY() + ytick * chidx + ytick / 2 + zeropnt;
            drawBaseline(rect, baseline);
            // Every channel uses the same plot kind chosen above, drawn in its own color.
            gc.setStroke(stp.channel.getChColor());
            switch (drawmode) {
                case 0: // 各データを接続
                    drawSecPlot(rect, stp, scalex, scaley, baseline);
                    break;
                case 1: // 1分毎の最大/最小値を接続
                    drawMinPlot(rect, stp, scalex, scaley, baseline);
                    break;
                case 2: // 1時間毎の最大/最小値を接続
                    drawHourPlot(rect, stp, scalex, scaley, baseline);
                    break;
            }
        }
        gc.restore();
    }
 
    /**
     * マーカー設定(ミリ秒)
     * @param milli
     * @param col 
     */
    public void setMarker(long milli, Color col) {
        // A null color keeps the current label and line colors.
        markMilli = milli;
        if (col != null) {
            markerLabel.setTextFill(col);
            markerLine.setStroke(col);
        }
        drawMarker();
    }
    
    /**
     * マーカー設定(時刻)
     * @param markTime 
     */
    public void setMarker(LocalDateTime markTime) {
        // Marker time for passive graphs; an active graph uses markMilli.
        passiveMarkTime = markTime;
        drawMarker();
    }

    /**
     * マーカー表示
     */
    public void drawMarker() {
        // Does nothing until the first drawGraph has built the plot rectangle.
        if (rect == null)
            return;
        
        LocalDateTime markTime;
        // Active graphs take the marker from markMilli and passive graphs from passiveMarkTime;
        // when neither is set nothing changes.
        if (activeMode) {
            if (markMilli < 0)
                return;
            markTime = xaxis.getTimeForMilli(markMilli);
        } else {
            if (passiveMarkTime == null)
                return;
            markTime = passiveMarkTime;
        }
        double x = xaxis.getXPoint(rect, markTime);
        // A marker outside the visible window hides both the label and the line.
        if (!rect.getBoundsInLocal().contains(x, rect.getY())) {
            markerLabel.setVisible(false);
            markerLine.setVisible(false);
            return;
        }
        markerLabel.setVisible(true);
        markerLine.setVisible(true);
        
        
        String marktxt = "Marker: [ " + ScTime.dtmf.format(markTime) + " ]";

        // The label sits 5 pixels right of the plot's left edge, in the bottom margin.
        markerLabel.setLayoutX(rect.getX() + 5);
        markerLabel.setLayoutY(canvas.getHeight() - 20);
        markerLabel.setText(marktxt);

        markerLine.setStartX(x);
        markerLine.setEndX(x);
        markerLine.setStartY(rect.getY());
        markerLine.setEndY(rect.getY()+rect.getHeight());
        
        // Fires on every marker redraw, including the ones after zooms and data loads.
        if (activeMode && markerCallback != null) {
            markerCallback.Changed(markTime);
        }
    }

    /**
     * ドラッグ処理表示
     * @param visible 
     */
    private void drawDrag(boolean visible) {
        // Orders the two ends so the width is never negative for a right-to-left drag, and covers
        // the full plot height.
        if (rect == null)
            return;
        
        double x,w;
        if (dragSt > dragEn) {
            x = dragEn;
            w = dragSt - dragEn;
        } else {
            x = dragSt;
            w = dragEn - dragSt;
        }
        dragRect.setX(x);
        dragRect.setWidth(w);
        dragRect.setY(rect.getY());
        dragRect.setHeight(rect.getHeight());
        
        dragRect.setVisible(visible);
    }
    
    /**
     * Receives the time-to-path map from TimeFiles in realtime mode and reads it on the calling
     * thread, then trims data older than the window.
     */
    private class RealCallback implements TimeFiles.ChangeCallback {

        boolean readingFlag;
        @Override
        public void Changed(TreeMap<LocalDateTime, Path> map) {
            LocalDateTime  dt = winEnTime;
            readingFlag = true;
            try {
                // WINファイルを読み込み
                for (Map.Entry<LocalDateTime, Path> entry : map.entrySet()) {
                    // フィルタ処理
                    if (filterUse) {
                        // With filtering on, files older than the newest one already read are
                        // skipped.
                        if (!timeSet.isEmpty() && entry.getKey().isBefore(timeSet.last()))
                            continue;
                    }
                    if (stsLabel != null) {
                        Platform.runLater(() -> stsLabel.setText("Read: " + entry.getValue().toString()) );
                    }
                    System.out.println("read:"+entry.getValue());
                    // A file whose read gives null is skipped and not marked as read.
                    List<WinSecPacket> list = winFile.Read(entry.getValue().toString(), yaxis.getChMap());
                    if (list == null) {
                        continue;
                    }
                    for (WinSecPacket wsp : list) {
                        AddData(wsp);
                    }
                    timeSet.add(entry.getKey());
                    list = null;
                }
                // Moves the window end to the newest data and keeps the span.
                xaxis.SetTimeLength(winEnTime, xaxis.rangeMilli);
                // 開始時刻より過去の時刻ファイルを削除
                TreeSet<LocalDateTime> dset = timeFiles.DeletePastData(xaxis.stTime);
                for (LocalDateTime d : dset) {
                    if (!timeSet.contains(d))
                        continue;

                    // 表示データから該当時刻部を削除
                    for (ScTimePoints stp : stplist) {
                        stp.removeData(d);
                    }
                    // 時刻リストから削除
                    timeSet.remove(d);
                }
                // Reached only when every step above succeeded.
                readingFlag = false;
                if (stsLabel != null) {
                    Platform.runLater(() -> stsLabel.setText("Read: complete.") );
                }
            } catch (Exception e) {
                System.out.println("realtime read error: " + e.getMessage());
                if (stsLabel != null) {
                    Platform.runLater(() -> stsLabel.setText("Read: error.") );
                }
            } finally {
                // 呼び出し元スレッドとは異なるためFXスレッドに描画を委譲
                Platform.runLater(() -> {
                    calcStatistics();
                    drawGraph();
                    drawMarker();
                } );
            }
        }
    }

    /**
     * Background read of the selected files; an interrupt from future.cancel(true) ends it between
     * files.
     */
    private class ReadTask implements Callable<Integer> {
        boolean readingFlag;
        boolean cancelFlag;
        private OutOfMemoryError oome;

        /**
         * WINファイルをスレッドで読み込み実行
         * @return 0:正常終了　1:中止 -1:エラー
         * @throws Exception 
         */
        @Override
        public Integer call() throws Exception {
            readingFlag = true;
            oome = null;
            cancelFlag = false;
            try {
                Map<LocalDateTime, Path> flist;
                // Filtering or realtime mode takes the whole file tree; otherwise only the files
                // inside the current axis window are read.
                if (filterUse || timeFiles.IsRealTime()) {
                    flist = timeFiles.fileTree;
                } else {
                    flist = timeFiles.getPathMap(xaxis.stTime, xaxis.lastTime);
                }
                // WINファイルを読み込み
                for (Map.Entry<LocalDateTime, Path> entry : flist.entrySet()) {
                    // The interrupt is checked once per file, so a file already being read is
                    // finished first.
                    if (Thread.interrupted())
                        throw new InterruptedException();
                    if (cancelFlag) {
                        break;
                    }
                    // Files read before are skipped, so a zoom only loads the files that are new
                    // to the window.
                    if (!timeSet.contains(entry.getKey())) {
                        if (stsLabel != null) {
                            Platform.runLater(() -> stsLabel.setText("Read: " + entry.getValue().toString()) );
                        }
                        List<WinSecPacket> list = winFile.Read(entry.getValue().toString(), yaxis.getChMap());
                        if (list == null) {
                            continue;
                        }
                        for (WinSecPacket wsp : list) {
                            AddData(wsp);
                        }
                        timeSet.add(entry.getKey());
                        list = null;
                    }
                }
                // While winEnTime still holds the starting LocalDateTime.MIN no packet has set it,
                // and the window stays where it is.
                if (timeFiles.IsRealTime() && winEnTime != LocalDateTime.MIN)
                    xaxis.SetTimeLength(winEnTime, xaxis.rangeMilli);
                // Cleared only after the whole loop completes, so any exception leaves it true,
                // which gives the error status and a result of -1.
                readingFlag = false;
           } catch (InterruptedException ie) {
                cancelFlag = true;
            } catch (Exception e) {
                System.out.println("Read: " + e.getMessage());
            } catch (OutOfMemoryError oe) {
                System.out.println("Read: " + oe.getMessage());
                ClearData();
                System.out.println(ScUtils.GetGCMemStr());
                oome = oe;
            } finally {
                // 呼び出し元スレッドとは異なるためFXスレッドに描画を委譲
                Platform.runLater(() -> {
                    if (oome != null) {
                        FxUtils.ErrorDialog(canvas.getScene().getWindow(), "Out Of Memory Error", oome.getMessage());
                    } else {
                        if (!cancelFlag) {
                            if (stsLabel != null) {
                                stsLabel.setText("Calc statistics.") ;
                            }
                            calcStatistics();
                        }
                        if (stsLabel != null)
                            if (readingFlag)
                                stsLabel.setText("Read: error.") ;
                            else
                                stsLabel.setText("Read: complete.") ;
                        if (!cancelFlag) {
                            drawGraph();
                            drawMarker();
                        }
                    }
                } );
            }
            // Returns 1 for a cancelled read, -1 when the loop did not complete and 0 on success.
            if (cancelFlag)
                return 1;
            if (readingFlag)
                return -1;
            return 0;
        }
    }

    /**
     * Receives the marker time each time an active graph draws its marker.
     */
    public interface MarkerCallbacks {
        void Changed(LocalDateTime newTime);
    }

    /**
     * Receives the resolved end time and span from each SetTimeLength call on an active graph.
     */
    public interface TimeLengthCallbacks {
        void Changed(LocalDateTime newTime, long milli);
    }
}
