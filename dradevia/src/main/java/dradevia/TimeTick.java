/*
 * Converts time-axis tick labels to milliseconds by index into two parallel arrays.
 */
package dradevia;

//時間軸の目盛単位情報
final class TimeTick {
	private final static String[] ticks = { "1ms","10ms","100ms","1sec","10sec","1min","10min","1hour","6hour","1day","1week","1month","1year" };
	/**
	 * Holds one extra four-year entry so getTickNextMilli("1year") stays in range; values from 30
	 * days up need long arithmetic, as 30*86,400,000 = 2,592,000,000 exceeds the int maximum.
	 */
	private final static long[] millis = { 1,10,100,1000,10*1000,60*1000,10*60*1000,60*60*1000,6*60*60*1000,
				24*60*60*1000,7*24*60*60*1000,30L*24*60*60*1000,365L*24*60*60*1000,365L*4*24*60*60*1000 };

	public static String[] getArray(){ return ticks; }
	public static long getTickMilli( String tick ) {
		for( int i=0; i< ticks.length; i++ ) {
			if( tick.equals(ticks[i]) ) {
				return millis[i];
			}
		}
		// Unknown labels give 0.
		return 0;
	}
	public static long getTickNextMilli( String tick ) {
		for( int i=0; i< ticks.length; i++ ) {
			if( tick.equals(ticks[i]) ) {
				return millis[i+1];
			}
		}
		return 0;
	}
	
}
