package PrileRio.ScGraph;

import javafx.scene.canvas.Canvas;

// クラス ScCanvas extends Canvas
// サイズ(幅・高さ)が変わるたびに draw() を呼ぶキャンバス
// 利用側は draw() をオーバーライドし、幅・高さをペインにバインドする
//
public class ScCanvas extends Canvas {

    public ScCanvas() {
        // コンストラクタでは描画しない (サブクラスの外側のフィールドが未設定のため)
        widthProperty().addListener(evt -> draw());
        heightProperty().addListener(evt -> draw());
    }

    // 描画 (利用側でオーバーライド)
    public void draw() {
    }
}
