/*
 * Maps fixed tick labels, from 1ms to 1year, to lengths in milliseconds.
 */
package norvatix;

final class TimeTick {

    private static final String[] ticks = {
        "1ms", "10ms", "100ms",
        "1sec", "10sec", "1min", "10min", "1hour",
        "6hour", "1day", "1week", "1month", "1year"
    };
    /**
     * One entry longer than ticks, so the next length after "1year" exists; a month counts as 30
     * days.
     */
    private static final long[] millis = {
        1, 10L, 100L,
        1000L, 10000L, 60000L, 600000L, 3600000L,
        6 * 3600000L, 24 * 3600000L, 7 * 24 * 3600000L, 30 * 24 * 3600000L, 365 * 24 * 3600000L, 4 * 365 * 24 * 3600000L
    };

    public static String[] getArray() {
        return ticks;
    }

    public static long getTickMilli(String tick) {
        for (int i = 0; i < ticks.length; i++) {
            if (tick.equals(ticks[i])) {
                return millis[i];
            }
        }
        // An unmatched label yields 0.
        return 0;
    }

    public static long getTickNextMilli(String tick) {
        for (int i = 0; i < ticks.length; i++) {
            if (tick.equals(ticks[i])) {
                return millis[i + 1];
            }
        }
        return 0;
    }

}
