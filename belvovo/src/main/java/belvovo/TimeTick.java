/*
 * Maps each label in the choice box to a length in milliseconds by matching positions in two
 * parallel arrays; getTickNextMilli returns the entry after the matched one.
 */
package belvovo;

/**
 * ComboBoxに設定された時刻刻みを管理する
 *      Block Tickは1つ大きい刻み
 */
final class TimeTick {

    //コンボボックスオブジェクトに登録されているテキストとこれに対応する時間長(ミリ秒)
    private static final String[] ticks = {"1ms", "10ms", "100ms", "1sec", "10sec", "1min","10min","1hour", "6hour", "1day", "1week", "1month", "1year"};
    /**
     * millis has one more entry than ticks, so the last label "1year" still has a next value.
     */
    private static final long[] millis = {1, 10, 100, 1000, 10000, 60000,600000,3600000, 21600000, 86400000,604800000, 2592000000L, 31536000000L, 126144000000L};
    
    /**
     * コンボボックスに設定する刻み時刻一覧Array（ChoiceBoxに設定する）
     *
     * @return 設定する文字列Array(ticks)
     */
    public static String[] getArray() {
        return ticks;
    }

    /**
     * コンボボックスで選択された刻み文字列から対応したミリ秒値を取得する
     * @param tick 文字列(ms, min, sec)
     * @return ミリ秒
     */
    public static long getTickMilli(String tick) {
        for(int i = 0; i < ticks.length; i++) {
            if(tick.equals(ticks[i])) {
                return millis[i];
            }
        }
        // A label that is not in the list gives 0.
        return 0;
    }
    
    /**
     * コンボボックスで選択された刻みの1つ大きい刻み文字列から対応したミリ秒値を取得する
     * @param tick 文字列(ms, min, sec)
     * @return ミリ秒
     */
    public static long getTickNextMilli(String tick) {
        for(int i = 0; i < ticks.length; i++) {
            if(tick.equals(ticks[i])) {
                return millis[i+1];
            }
        }
        return 0;
    }

}
