/*
 * Designs a Butterworth lowpass, highpass or bandpass filter from its edge frequencies and
 * attenuation factors, then runs it as a cascade of second-order sections plus at most one
 * first-order section. SetFilter checks the edges against the Nyquist frequency and picks the
 * smallest order that meets both attenuations. It places the prototype poles, maps each pair
 * through the bilinear transform in Section, and scales each section to unit gain at a reference
 * frequency. Calc must follow a successful SetFilter; it filters an array in place and keeps
 * per-section delay state, so consecutive blocks can be filtered as one stream.
 */
package PrileRio;

// 再帰型バターワースフィルタ (斎藤 1978 の帯域選択型設計)
//  fp : 通過域端 [Hz]  fs : 阻止域端 [Hz]  fl, fh : バンドパスの通過域 [Hz]
//  ap : 通過域端での減衰 as : 阻止域端での減衰 (|H|^2 = 1/(1+a^2) の a, 0 < ap < as)
// 双一次変換で2次セクションの縦続に分解し、状態を保持して逐次フィルタをかける
public class FilterUtil {

    public enum Type { None, Lowpass, Highpass, Bandpass };

    // フィルタパラメータ (設定ファイルに保存されるため単純な Bean のまま)
    public static class Param implements Cloneable {
        public Type type = Type.None;
        public int hz;
        public double fp, fl, fh, fs, ap, as;

        public Param() {
        }

        @Override
        public Param clone() {
            try {
                // Every field is a primitive or an enum, so the shallow Object.clone copy is
                // independent of the source.
                return (Param)super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e);
            }
        }
    }

    /**
     * A ratio only slightly above 1 drives the order up, and any design whose order exceeds this
     * limit is refused.
     */
    private static final int MAX_ORDER = 32;

    // 2次セクション y = (b0 + b1 z^-1 + b2 z^-2)/(1 + a1 z^-1 + a2 z^-2) x
    private double[][] sec = null;
    /**
     * Holds two delay values for each row of sec; both arrays stay null until a design succeeds.
     */
    private double[][] state = null;

    public FilterUtil() {
    }

    public int SetFilter(Param prm) {
        // A non-positive rate is refused here, before the sample interval 1/hz is formed.
        if (prm.hz <= 0) return -1;
        return SetFilter(prm, 1.0 / prm.hz);
    }

    // 設計 : 0 成功, 非0 実現できないパラメータ
    public int SetFilter(Param prm, double dt) {
        // Clearing first means a refused design leaves no filter behind, so Calc then returns -1
        // instead of running an older design.
        sec = null;
        state = null;
        // The checks are written as !(x > 0), so NaN is refused as well; as must exceed ap, or the
        // order formula has no positive answer.
        if (!(dt > 0) || !(prm.ap > 0) || !(prm.as > prm.ap)) return -1;
        double nyq = 0.5 / dt;
        double ws = tanw(prm.fs, dt);
        if (!(prm.fs > 0 && prm.fs < nyq)) return -1;
        double ratio, wc = 0, w0 = 0, bw = 0;
        switch (prm.type) {
            case Lowpass:
                if (!(prm.fp > 0 && prm.fp < prm.fs)) return -1;
                // The stop/pass ratio of the prewarped frequencies is above 1 because fp < fs. For
                // example, 100 Hz with fp 1 and fs 4 gives 0.03143 and 0.1263, a ratio of about
                // 4.02.
                ratio = ws / tanw(prm.fp, dt);
                break;
            case Highpass:
                if (!(prm.fs < prm.fp && prm.fp < nyq)) return -1;
                // Inverted for highpass, pass over stop, which is again above 1 because fs < fp.
                ratio = tanw(prm.fp, dt) / ws;
                break;
            case Bandpass:
                if (!(prm.fl > 0 && prm.fl < prm.fh && prm.fh < nyq)) return -1;
                if (prm.fs >= prm.fl && prm.fs <= prm.fh) return -1;
                double wl = tanw(prm.fl, dt), wh = tanw(prm.fh, dt);
                bw = wh - wl;
                w0 = Math.sqrt(wl * wh);
                // Measures the stop edge's distance from the centre w0 (the geometric mean of the
                // band edges) in bandwidth units; it exceeds 1 whenever fs lies outside [fl, fh].
                ratio = Math.abs(ws * ws - w0 * w0) / (bw * ws);
                break;
            default:
                return -1;
        }
        // Smallest n with ratio^n >= as/ap: with ap 0.5 and as 5, log 10 / log 4.02 = 1.66, so n =
        // 2. A huge quotient saturates the int cast and fails the next check.
        int n = Math.max(1, (int)Math.ceil(Math.log(prm.as / prm.ap) / Math.log(ratio)));
        if (n > MAX_ORDER) return -1;
        // g = ap^(1/n) makes the response at the pass edge exactly ap: 0.5^(1/2) = 0.707, so the
        // example gets wc = 0.03143 / 0.707 = 0.0444.
        double g = Math.pow(prm.ap, 1.0 / n);
        switch (prm.type) {
            case Lowpass:  wc = tanw(prm.fp, dt) / g; break;
            // Highpass multiplies instead of dividing because its response falls toward low
            // frequencies; the bandpass prototype works at unit bandwidth, and bw and w0 scale it
            // later.
            case Highpass: wc = tanw(prm.fp, dt) * g; break;
            default:       wc = 1.0 / g; break;
        }

        java.util.ArrayList<double[]> list = new java.util.ArrayList<>();
        for (int k = 0; k < n / 2; k++) {
            // 共役極の組 (原型 : 単位円上 wc 倍)
            double th = (2 * k + 1) * Math.PI / (2 * n);
            double re = -wc * Math.sin(th), im = wc * Math.cos(th);
            if (prm.type == Type.Bandpass) {
                // s^2 - p bw s + w0^2 = 0 の2根, それぞれ共役と組む
                double[] r = sqrtC(re * re * bw * bw - im * im * bw * bw - 4 * w0 * w0, 2 * re * im * bw * bw);
                // Each prototype pole yields two bandpass poles, one for each sign of the root,
                // and each is paired with its conjugate, so order n becomes an order-2n bandpass.
                for (int sg = -1; sg <= 1; sg += 2) {
                    double qr = (re * bw + sg * r[0]) / 2, qi = (im * bw + sg * r[1]) / 2;
                    list.add(Section(-2 * qr, qr * qr + qi * qi, 0));
                }
            } else {
                // A conjugate pair gives s^2 - 2 re s + wc^2, since every pole has modulus wc.
                list.add(Section(-2 * re, wc * wc, prm.type == Type.Lowpass ? 1 : -1));
            }
        }
        if (n % 2 == 1) {
            if (prm.type == Type.Bandpass) {
                // Under the bandpass mapping, the real pole at -wc becomes s^2 + wc bw s + w0^2.
                list.add(Section(wc * bw, w0 * w0, 0));
            } else {
                // 1次セクション
                double d = 1 + wc;
                double s = (prm.type == Type.Lowpass) ? 1 : -1;
                // Bilinear image of s + wc: the denominator is (1+wc) + (wc-1) z^-1 and the
                // numerator is 1 ± z^-1, all divided by 1+wc so the leading denominator term is 1.
                list.add(new double[]{1 / d, s / d, 0, (wc - 1) / d, 0});
            }
        }
        // 基準周波数 (直流, ナイキスト, 中心) で利得1に正規化
        double w;
        switch (prm.type) {
            case Lowpass:  w = 0; break;
            case Highpass: w = Math.PI; break;
            // Undoes the prewarping: the analogue centre w0 maps back to the digital angle 2
            // atan(w0) rad/sample.
            default:       w = 2 * Math.atan(w0); break;
        }
        for (double[] c : list) {
            // Evaluates the numerator and denominator at z = e^{jw}, split into real and imaginary
            // parts.
            double nr = c[0] + c[1] * Math.cos(w) + c[2] * Math.cos(2 * w);
            double ni = -c[1] * Math.sin(w) - c[2] * Math.sin(2 * w);
            double dr = 1 + c[3] * Math.cos(w) + c[4] * Math.cos(2 * w);
            double di = -c[3] * Math.sin(w) - c[4] * Math.sin(2 * w);
            double gain = Math.sqrt((nr * nr + ni * ni) / (dr * dr + di * di));
            // Only numerator terms are scaled, so the poles stay put; since each section alone has
            // gain 1 at the reference, the whole cascade does too.
            for (int i = 0; i < 3; i++) c[i] /= gain;
        }
        sec = list.toArray(new double[0][]);
        state = new double[sec.length][2];
        return 0;
    }

    // フィルタ計算 (data を置き換える) keep=false で内部状態を初期化してから計算
    public int Calc(double[] data, boolean keep) {
        if (sec == null) return -1;
        // keep=false starts the block from rest, while keep=true carries on from the previous
        // call's last sample; an empty array simply returns 0.
        if (!keep) state = new double[sec.length][2];
        for (int i = 0; i < data.length; i++) {
            double x = data[i];
            for (int k = 0; k < sec.length; k++) {
                double[] c = sec[k];
                double[] z = state[k];
                // Transposed direct form II: z[0] and z[1] hold the delayed partial sums, and each
                // section's output feeds the next section.
                double y = c[0] * x + z[0];
                z[0] = c[1] * x - c[3] * y + z[1];
                z[1] = c[2] * x - c[4] * y;
                x = y;
            }
            data[i] = x;
        }
        return 0;
    }

    // アナログ2次セクション (s^2 + a1 s + a0) を双一次変換 s = (1-z^-1)/(1+z^-1)
    // 分子 num : 1 = (1+z^-1)^2 (LP), -1 = (1-z^-1)^2 (HP), 0 = (1-z^-2) (BP)
    private static double[] Section(double a1, double a0, int num) {
        // Substituting s and multiplying by (1+z^-1)^2 gives 1 + a1 + a0 at z^0, 2a0 - 2 at z^-1
        // and 1 - a1 + a0 at z^-2; everything is divided by the first so the recursion has a
        // leading 1.
        double d = 1 + a1 + a0;
        double[] c = new double[5];
        if (num == 0) {
            c[0] = 1; c[1] = 0; c[2] = -1;
        } else {
            c[0] = 1; c[1] = 2 * num; c[2] = 1;
        }
        for (int i = 0; i < 3; i++) c[i] /= d;
        c[3] = (2 * a0 - 2) / d;
        c[4] = (1 - a1 + a0) / d;
        return c;
    }

    // 周波数の事前ひずみ tan(pi f dt)
    private static double tanw(double f, double dt) {
        return Math.tan(Math.PI * f * dt);
    }

    // 複素数の平方根
    private static double[] sqrtC(double re, double im) {
        // Returns the principal root, with modulus sqrt|z| and half the atan2 argument; the caller
        // adds and subtracts it to get both roots.
        double m = Math.sqrt(Math.hypot(re, im));
        double a = Math.atan2(im, re) / 2;
        return new double[]{m * Math.cos(a), m * Math.sin(a)};
    }
}
