/*
 * Holds one axis tick value in degrees, with its decimal count and its latitude or longitude kind,
 * and formats it as a label that uses a hemisphere letter instead of a sign. plus builds a new
 * instance, so every stepped tick passes through the constructor, where a longitude is wrapped
 * into (-180, 180].
 */
package PrileRio;

// 緯度・経度の目盛ラベル (NUMFormat の緯度経度版)
// 経度は ±180 をまたぐと反対側へ回り込む (日付変更線をまたぐ地図用)
public class DEGFormat {

    public enum DEGLocation { LATITUDE, LONGITUDE };

    final private double degree;
    final private int digit;
    final private DEGLocation location;

    public DEGFormat(double deg, int dig, DEGLocation loc) {
        if (loc == DEGLocation.LONGITUDE) {
            // Only one turn of 360 is added or removed: 185 becomes -175, and -180 becomes 180, so
            // the date-line tick always reads 180.
            if (deg > 180) deg -= 360;
            else if (deg <= -180) deg += 360;
        }
        degree = deg;
        digit = dig;
        location = loc;
    }

    public double getDegree() {
        return degree;
    }

    public DEGFormat plus(double step) {
        return new DEGFormat(degree + step, digit, location);
    }

    public String getString() {
        String hemi;
        // 0 and 180 lie on neither side and get no letter; -180 cannot reach this point because
        // the constructor turns it into 180.
        if (degree == 0 || (location == DEGLocation.LONGITUDE && degree == 180)) hemi = "";
        else if (location == DEGLocation.LATITUDE) hemi = (degree > 0) ? "N" : "S";
        else hemi = (degree > 0) ? "E" : "W";
        // Builds a pattern such as "%.0f" from digit and prints the absolute value, so -12.4 as a
        // latitude with digit 0 gives "12S".
        String fmt = String.format("%%.%df", digit);
        return String.format(fmt, Math.abs(degree)) + hemi;
    }
}
