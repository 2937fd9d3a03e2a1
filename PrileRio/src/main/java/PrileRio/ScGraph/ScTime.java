/*
 * Time-unit helpers for the graph. Each Unit carries a fixed length in milliseconds taken from
 * MilliTime. isJustTime tests whether a timestamp falls exactly on the start of that unit. Month
 * and Year use fixed 30-day and 365-day lengths, so their millisecond values are approximate,
 * while isJustTime checks real calendar boundaries.
 */
package PrileRio.ScGraph;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;

// Class ScTime
//   時刻単位、時刻表示系の処理群
//
public class ScTime {
    // 標準の日時変換
    // 1970.01.01 00:00:00
    public static final LocalDateTime EpocDateTime = LocalDateTime.of(1970,1,1,0,0);
    /**
     * Shared static formatters with a two-digit year and a 24-hour clock; the second also shows
     * milliseconds.
     */
    public static DateTimeFormatter dtf =  DateTimeFormatter.ofPattern("yy/MM/dd HH:mm:ss");
    public static DateTimeFormatter dtmf =  DateTimeFormatter.ofPattern("yy/MM/dd HH:mm:ss.SSS");

    // 時刻単位の列挙値
    public enum Unit {
        // ミリ秒
        MilliSec(1), 
        Second(MilliTime.SECOND), 
        Minute(MilliTime.MINUTE), 
        Hour(MilliTime.HOUR),
        Day(MilliTime.DAY), 
        Week(MilliTime.WEEK), 
        Month(MilliTime.MONTH),
        Year(MilliTime.YEAR);

        private final long msec;
        Unit(long msec){
            this.msec = msec;
        }
        // ミリ秒数を返す
        public long getMilli(){
            return msec;
        }
        // ミリ秒数を返す
        public long getMilli(long ut){
            // Multiplies the unit length by a count; for example, Minute with 5 gives 300000.
            return msec * ut;
        }
        // 時刻単位の始まりの厳密な時刻かどうか調べる
        public boolean isJustTime(LocalDateTime t){
            switch(this){
                case MilliSec:
                    // True when nothing finer than a millisecond is set: nano 5000000 passes,
                    // 5000100 does not.
                    if(t.getNano() % 1000000 == 0)
                        return true;
                    break;
                case Second:
                    if(t.getNano() == 0)
                        return true;
                    break;
                case Minute:
                    if(t.getNano() == 0 && t.getSecond() == 0)
                        return true;
                    break;
                case Hour:
                    if(t.getNano() == 0 && t.getSecond() == 0 && t.getMinute() == 0)
                        return true;
                    break;
                case Day:
                    // SECOND_OF_DAY being zero means midnight, which already implies zero hours,
                    // minutes and seconds.
                    if(t.getNano() == 0 && t.get(ChronoField.SECOND_OF_DAY) == 0)
                        return true;
                    break;
                case Week:
                    // Weeks are treated as starting at midnight on Sunday.
                    if(t.getNano() == 0 && t.get(ChronoField.SECOND_OF_DAY) == 0 && t.getDayOfWeek() == DayOfWeek.SUNDAY)
                        return true;
                    break;
                case Month:
                    if(t.getNano() == 0 && t.get(ChronoField.SECOND_OF_DAY) == 0 && t.getDayOfMonth() == 1)
                        return true;
                    break;
                case Year:
                    // Day of year 1 at midnight is the first instant of the calendar year.
                    if(t.getNano() == 0 && t.get(ChronoField.SECOND_OF_DAY) == 0 && t.getDayOfYear() == 1)
                        return true;
                    break;
            }
            return false;
        }
    }

    // 時刻単位からミリ秒数に変換
    public static long GetMilliTime(long t, Unit unit){
        // Same result as unit.getMilli(t); for example, 3 Hours gives 10800000.
        return unit.getMilli() * t;
    }

    ///////////////////////////////////////////////////////
    // 時刻単位ごとのミリ秒値
    public final class MilliTime {
        public static final long SECOND = 1000;
        public static final long MINUTE = SECOND*60;
        public static final long HOUR = MINUTE*60;
        public static final long DAY = HOUR*24;
        public static final long WEEK = DAY*7;
        /**
         * A month is fixed at 30 days, 2592000000 ms, whatever its calendar length; YEAR is 365
         * days.
         */
        public static final long MONTH = DAY*30;
        public static final long YEAR = DAY*365;
    }
}
