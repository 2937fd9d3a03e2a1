/*
 * Maps the tick labels shown in the time-tick chooser to millisecond step lengths by position in
 * two parallel arrays.
 */
package quarorio;

final class TimeTick {
    private static final String[] ticks =
    {"1ms","10ms","100ms","1sec","10sec","1min","10min","1hour","6hour","1day","1week","1month","1year"};
    
    private static final long[] millis =
    {1,10,100,1000L,(10*1000L),(60*1000L),(10*60*1000L),(60*60*1000L),(6*60*60*1000L),
        (24*60*60*1000L),(7*24*60*60*1000L),(30*24*60*60*1000L),(365*24*60*60*1000L),(4*365*24*60*60*1000L)};

    public static String[] getArray() { return ticks; }
    public static long getTickMilli(String tick) {
        for (int i=0;i<ticks.length;i++) {if (tick.equals(ticks[i])) { return millis[i]; }}
        return 0;
    }
    public static long getTickNextMilli(String tick) {
        // Returns the entry after the match, so the block step is the next-larger unit. millis has
        // one more entry than ticks, so "1year" still has a successor; an unknown label gives 0.
        for (int i=0;i<ticks.length;i++) {if (tick.equals(ticks[i])) { return millis[i+1]; }}
        return 0;
    }
}
