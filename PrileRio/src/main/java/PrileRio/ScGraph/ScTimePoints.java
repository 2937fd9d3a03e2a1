/*
 * Collects one channel's per-second sample blocks from WinSecPacket objects and keeps them at
 * three resolutions: secMap holds each block by its packet timestamp, while minMap and hourMap
 * hold WinMonData summaries keyed by that timestamp truncated to the minute or hour. addData feeds
 * all three maps and widens stTime and enTime, removeData trims them from the old end, and the
 * get*Map methods return inclusive range views. CalcStatictics fills the max, min, total, count
 * and median fields from secMap or a range of it. CalcOffset and GetOffsetMaxMin read those
 * fields, so they reflect the most recent CalcStatictics call.
 */
package PrileRio.ScGraph;

import PrileRio.FilterUtil;
import PrileRio.WinChData;
import PrileRio.WinMonData;
import PrileRio.WinSecPacket;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class ScTimePoints {
    public ScChannel channel;
    /**
     * stTime is the earliest stored packet timestamp and enTime the time of the last sample of the
     * latest packet; Clear sets them to MAX and MIN so the first addData replaces both.
     */
    public LocalDateTime stTime, enTime;
    public TreeMap<LocalDateTime, WinChData> secMap;
    public TreeMap<LocalDateTime, WinMonData> minMap;
    public TreeMap<LocalDateTime, WinMonData> hourMap;
    /**
     * Results of the last CalcStatictics; maxValue below minValue means no statistics are
     * available.
     */
    public double maxValue;
    public double minValue;
    public double totalValue;
    public long totalCnt;
    public double medianValue;

    /**
     * Null when filtering is off or failed to initialize; when set, addData accepts only strictly
     * increasing timestamps.
     */
    private FilterUtil filter;


    public ScTimePoints(){
        channel = new ScChannel(1, "TESTdesu YO1", 1, 1, 0, "mm/sec");
        // Unlike Clear, both times start at the current second, so stTime moves only when an
        // earlier packet arrives.
        stTime = LocalDateTime.now().withNano(0);
        enTime = stTime;
        secMap = new TreeMap<>();
        minMap = new TreeMap<>();
        hourMap = new TreeMap<>();
        maxValue = -Double.MAX_VALUE;
        minValue = Double.MAX_VALUE;
        totalValue = 0d;
        totalCnt = 0l;
        medianValue = 0d;

        filter = null;
    }

    public ScTimePoints(ScChannel ch, boolean filter_use){
        channel = ch;
        secMap = new TreeMap<>();
        minMap = new TreeMap<>();
        hourMap = new TreeMap<>();

        // If SetFilter returns nonzero, the channel falls back to unfiltered data instead of
        // failing construction.
        if(filter_use && (channel.getFilterPrm().type != FilterUtil.Type.None)){
            filter = new FilterUtil();
            if(filter.SetFilter(channel.getFilterPrm())!=0){
                System.out.println("CH:" + channel.getChStr() + " filter initialize error.");
                filter = null;
            }
        }
        else filter = null;

        Clear();
    }

    public void Clear(){
        secMap.clear();
        minMap.clear();
        hourMap.clear();

        stTime = LocalDateTime.MAX;
        enTime = LocalDateTime.MIN;
        maxValue = -Double.MAX_VALUE;
        minValue = Double.MAX_VALUE;
        totalValue = 0d;
        totalCnt = 0l;
        medianValue = 0d;
    }

    /**
     * Drops the block keyed exactly at dt, then removes at most one summary each from minMap and
     * hourMap: the oldest, and only if its key is before dt's minute or hour. For dt = 10:05:30
     * with minute keys 10:03 and 10:04, only 10:03 goes; 10:04 waits for a later call. Empty maps
     * or a null dt throw inside the try blocks and are only logged, so the result is always true;
     * enTime is left unchanged.
     */
    public boolean removeData(LocalDateTime dt){
        LocalDateTime tmp;
        try{
            tmp = dt;
            if(secMap.containsKey(tmp)) {
                System.out.println("secMap remove:" + tmp);
                secMap.remove(tmp);
                stTime = secMap.isEmpty() ? LocalDateTime.MAX : secMap.firstKey();
            }
        }
        catch (Exception e){
            System.out.println("secMap remove error:" + e.getMessage());
        }
        try {
            tmp = dt.truncatedTo(ChronoUnit.MINUTES);
            if (minMap.firstKey().isBefore(tmp)) {
                System.out.println("minMap remove:" + minMap.firstKey());
                minMap.remove(minMap.firstKey());
            }
        } catch (Exception e) {
            System.out.println("minMap remove error:" + e.getMessage());
        }
        try{
            tmp = dt.truncatedTo(ChronoUnit.HOURS);
            if(hourMap.firstKey().isBefore(tmp)){
                System.out.println("hourMap remove:" + hourMap.firstKey());
                hourMap.remove(hourMap.firstKey());
            }
        }
        catch (Exception e){
            System.out.println("hourMap remove error:" + e.getMessage());
        }

        return true;
    }

    /**
     * Returns false when the packet has no data for this channel, the filter rejects it, or its
     * timestamp is already stored; otherwise the same WinChData object is put in secMap and merged
     * into the minute and hour summaries.
     */
    public boolean addData(WinSecPacket wsp){
        WinChData wch = wsp.mapData.get(channel.getCh());
        if(wch==null) return false;

        if(filter!=null) {
            // Only data newer than the last stored block reaches the filter, so out-of-order or
            // repeated packets are dropped first.
            if(!secMap.isEmpty() && !wsp.timestamp.isAfter(secMap.lastKey())) return false;
            if(filter.Calc(wch.Data, true)!=0) return false;
            // MinIdx and MaxIdx are recomputed after the filter call, because the summaries below
            // read Data at those indices.
            wch.CalcMaxMin();
        }

        LocalDateTime tmp;
        tmp = wsp.timestamp;
        if(secMap.containsKey(tmp)) return false;

        if(stTime.isAfter(tmp)) stTime = tmp;
        secMap.put(tmp, wch);

        // Nanoseconds per sample: at 100 Hz xn is 10,000,000, so the last sample sits at timestamp
        // + 990 ms, which becomes enTime if later. A Hz of 0 throws ArithmeticException in this
        // integer division.
        long xn = 1000000000 / wch.Hz;
        tmp = tmp.plusNanos(xn * (wch.Hz -1));
        if(enTime.isBefore(tmp)) enTime = tmp;

        tmp = wsp.timestamp.truncatedTo(ChronoUnit.MINUTES);
        WinMonData md;
        // A new bucket takes its first time and value from this packet's first sample; later
        // packets in the same minute update only min, max and last through SetData, so the first
        // entry stays from whichever packet created the bucket.
        if(!minMap.containsKey(tmp)){
            md = new WinMonData(wsp.timestamp,
                    wch.Data[0],
                    wsp.timestamp.plusNanos(xn*wch.MinIdx),
                    wch.Data[wch.MinIdx],
                    wsp.timestamp.plusNanos(xn*wch.MaxIdx),
                    wch.Data[wch.MaxIdx],
                    wsp.timestamp.plusNanos(xn*(wch.Hz -1)),
                    wch.Data[wch.Hz -1]);
            minMap.put(tmp, md);
        }
        else {
            md = minMap.get(tmp);
            md.SetData(wsp.timestamp.plusNanos(xn*wch.MinIdx),
                    wch.Data[wch.MinIdx],
                    wsp.timestamp.plusNanos(xn*wch.MaxIdx),
                    wch.Data[wch.MaxIdx],
                    wsp.timestamp.plusNanos(xn*(wch.Hz -1)),
                    wch.Data[wch.Hz -1]);
        }

        tmp = wsp.timestamp.truncatedTo(ChronoUnit.HOURS);
        // The hour bucket is built and updated the same way as the minute bucket.
        if(!hourMap.containsKey(tmp)){
            md = new WinMonData(wsp.timestamp,
                    wch.Data[0],
                    wsp.timestamp.plusNanos(xn*wch.MinIdx),
                    wch.Data[wch.MinIdx],
                    wsp.timestamp.plusNanos(xn*wch.MaxIdx),
                    wch.Data[wch.MaxIdx],
                    wsp.timestamp.plusNanos(xn*(wch.Hz -1)),
                    wch.Data[wch.Hz -1]);
            hourMap.put(tmp, md);
        }
        else {
            md = hourMap.get(tmp);
            md.SetData(wsp.timestamp.plusNanos(xn*wch.MinIdx),
                    wch.Data[wch.MinIdx],
                    wsp.timestamp.plusNanos(xn*wch.MaxIdx),
                    wch.Data[wch.MaxIdx],
                    wsp.timestamp.plusNanos(xn*(wch.Hz -1)),
                    wch.Data[wch.Hz -1]);
        }

        return true;
    }

    /**
     * Both ends are truncated to whole seconds and included, so st = 10:00:00.7 and en =
     * 10:00:02.2 cover keys 10:00:00 through 10:00:02. The result is a live view backed by secMap;
     * st after en or a null argument is caught and gives null.
     */
    public Map<LocalDateTime, WinChData> getSecMap(LocalDateTime st, LocalDateTime en){
        try{
            return secMap.subMap(st.truncatedTo(ChronoUnit.SECONDS), true, en.truncatedTo(ChronoUnit.SECONDS),true);
        }
        catch (Exception e){
            System.out.println("Error: ScTimePoints submap error. " + e.getMessage());
            return null;
        }
    }

    /**
     * Same as getSecMap, at minute resolution over minMap.
     */
    public Map<LocalDateTime, WinMonData> getMinMap(LocalDateTime st, LocalDateTime en){
        try{
            return minMap.subMap(st.truncatedTo(ChronoUnit.MINUTES), true, en.truncatedTo(ChronoUnit.MINUTES),true);
        }
        catch (Exception e){
            System.out.println("Error: ScTimePoints min submap error. " + e.getMessage());
            return null;
        }
    }

    public Map<LocalDateTime, WinMonData> getHourMap(LocalDateTime st, LocalDateTime en){
        try{
            return hourMap.subMap(st.truncatedTo(ChronoUnit.HOURS), true, en.truncatedTo(ChronoUnit.HOURS),true);
        }
        catch (Exception e){
            System.out.println("Error: ScTimePoints hour submap error. " + e.getMessage());
            return null;
        }
    }

    /**
     * Center with max 3 and min -1 gives 1. Average divides the accumulated sums; with totalCnt 0
     * the double division gives NaN.
     */
    public double CalcOffset(){
        switch (channel.getOffsetMode()){
            case None :
                return 0f;
            case Center:
                return (maxValue + minValue) / 2f;
            case Manual:
                return channel.getOffsetValue();
            case Average:
                return totalValue / totalCnt;
            case Median:
                return medianValue;
        }
        return 0f;
    }

    public WinMonData GetOffsetMaxMin(boolean zerocenter){
        // Sentinels from Clear or an empty CalcStatictics leave maxValue below minValue, so null
        // means no data.
        if(maxValue < minValue) return null;

        WinMonData wm = new WinMonData();
        wm.firstValue = CalcOffset();
        wm.maxValue = maxValue - wm.firstValue;
        wm.minValue = minValue - wm.firstValue;
        // Zero-centering makes the range symmetric: offset values 4 and -1 become 4 and -4.
        if(zerocenter){
            double max = Double.max(Math.abs(wm.maxValue), Math.abs(wm.minValue));
            wm.maxValue = max;
            wm.minValue = -max;
        }
        return wm;
    }

    public boolean CalcStatictics(){
        return CalcStatictics(secMap);
    }

    public boolean CalcStatictics(LocalDateTime st, LocalDateTime en){
        return CalcStatictics(getSecMap(st, en));
    }

    /**
     * Every statistic is reset before the empty check, so a false result also makes
     * GetOffsetMaxMin return null. Sums are gathered only in Average mode and block medians only
     * in Median mode; other modes compute just max and min.
     */
    private boolean CalcStatictics(Map<LocalDateTime, WinChData> smap){
        maxValue = -Double.MAX_VALUE;
        minValue = Double.MAX_VALUE;
        totalValue = 0d;
        totalCnt = 0l;
        medianValue = 0d;

        if(smap == null || smap.isEmpty()) return false;

        ArrayList<Double> medianList = null;
        if(channel.getOffsetMode() == ScChannel.OfstMode.Median){
            medianList = new ArrayList<>();
        }

        for(WinChData wch: smap.values()){
            maxValue = Math.max(maxValue, wch.Data[wch.MaxIdx]);
            minValue = Math.min(minValue, wch.Data[wch.MinIdx]);
            if(channel.getOffsetMode() == ScChannel.OfstMode.Average){
                // Each block adds its Total and its Hz sample count, so the average is over all
                // samples rather than over blocks.
                totalValue += wch.Total;
                totalCnt += wch.Hz;
            }
            else if(medianList!=null) medianList.add(wch.Median);
        }

        // The median is taken over the per-block Median values: sorted [1, 2, 3, 4] gives c = 2
        // and (2 + 3) / 2 = 2.5; for three values c = 1 picks the middle one.
        if(medianList!=null){
            if(!medianList.isEmpty()){
                Collections.sort(medianList);
                int c = medianList.size()/2;
                if((medianList.size() & 0x1) == 0){
                    medianValue = (medianList.get(c-1) + medianList.get(c))/2d;
                }
                else {
                    medianValue = medianList.get(c);
                }
            }
            medianList = null;
        }

        return true;
    }
}
