/*
 * Holds one channel's samples in a time-sorted map, optionally passing each value through a filter
 * as it is added. It keeps statistics (extremes, sum and count, median) for whichever window
 * CalcStatictics last ran on. CalcOffset turns those statistics into the channel's offset
 * according to its offset mode, and GetOffsetMaxMin gives the extremes relative to that offset.
 * Until statistics are computed over a non-empty window, max stays below min and GetOffsetMaxMin
 * returns null.
 */
package dradevia;

import PrileRio.FilterUtil;
import PrileRio.ScGraph.ScChannel;
import PrileRio.WinMonData;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class ChDataPoints {
    public ScChannel channel;
    /**
     * Sorted by time, so firstKey and lastKey give the span and subMap gives a window.
     */
    public TreeMap<LocalDateTime,Double> timeMap;
    /**
     * Expected spacing between samples in ms; it sets the filter's sample period, pads windows and
     * marks gaps when plotting.
     */
    public long stepMs;
    public double maxValue,minValue;
    public double totalValue; public long totalCnt;
    public double medianValue;
    private FilterUtil filter;

    public ChDataPoints(){
        channel=new ScChannel(1,"TESTdesu YO1",1,1,0,"mm/sec");
        timeMap=new TreeMap<>();
        stepMs=1000;
        maxValue=-Double.MAX_VALUE; minValue=Double.MAX_VALUE;
        totalValue=0; totalCnt=0; medianValue=0;
        filter=null;
    }
    public ChDataPoints(ScChannel ch,long stepms,boolean filter_use){
        channel=ch;
        timeMap=new TreeMap<>();
        stepMs=stepms;
        maxValue=-Double.MAX_VALUE; minValue=Double.MAX_VALUE;
        totalValue=0; totalCnt=0; medianValue=0;
        if(filter_use && channel.getFilterPrm().type!= FilterUtil.Type.None){
            filter=new FilterUtil();
            // The step is passed in seconds; a non-zero result leaves this channel unfiltered
            // rather than failing the constructor.
            if(filter.SetFilter(channel.getFilterPrm(),stepms/1000.0)!=0){
                System.out.println("CH:"+channel.getChStr()+" filter initialize error.");
                filter=null;
            }
        }else{
            filter=null;
        }
    }

    /**
     * Returns false and stores nothing when the filter reports an error; a sample with an existing
     * timestamp replaces the earlier value.
     */
    public boolean AddData(LocalDateTime dt,double data){

        if(filter!=null){
            double[] dtmp=new double[1]; dtmp[0]=data;
            if(filter.Calc(dtmp,true)!=0) return false;
            data=dtmp[0];
        }

        timeMap.put(dt,data);

        return true;
    }

    /**
     * Widens the window by one step on each side, with both ends included; e.g. with stepMs 1000,
     * a window from 10:00:00 to 10:01:00 returns the samples from 09:59:59 to 10:01:01. Returns
     * null if building the view throws.
     */
    public Map<LocalDateTime,Double> getSubMap(final LocalDateTime st,final  LocalDateTime en){
        try {
            return timeMap.subMap(st.minusNanos(stepMs * 1000000L), true, en.plusNanos(stepMs * 1000000L), true);
        }catch(Exception e){
            System.out.println("Error: ChDataPoints submap error. "+e.getMessage());
        }
        return null;
    }

    public double CalcOffset(){
        //Calc Offset Value
        switch(channel.getOffsetMode()){
            case None:     return 0;
            case Center:    return (maxValue+minValue)/2;
            case Manual:    return channel.getOffsetValue();
            // totalCnt is counted only in Average mode, so with no counted values this is 0/0,
            // which gives NaN.
            case Average:   return totalValue/totalCnt;
            case Median:        return medianValue;
        }
        return 0;
    }
    private void ClearStatistics(){
            maxValue=-Double.MAX_VALUE; minValue=Double.MAX_VALUE;
            totalValue=0; totalCnt=0; medianValue=0;
    }
    public WinMonData GetOffsetMaxMin(boolean zerocenter){
        // Both extremes start inverted, so max below min means no statistics have been computed.
        if(maxValue<minValue) return null;
        WinMonData wm=new WinMonData();
        wm.firstValue=CalcOffset();
        wm.maxValue=maxValue-wm.firstValue; wm.minValue=minValue-wm.firstValue;
        // Makes the range symmetric around zero; e.g. -1..3 becomes -3..3.
        if(zerocenter){
            double max=Double.max(Math.abs(wm.maxValue),Math.abs(wm.minValue));
            wm.maxValue=max; wm.minValue=-max;
        }
        return wm;
    }

    public boolean CalcStatictics(){ return CalcStatictics(timeMap); }
    public boolean CalcStatictics(LocalDateTime st, LocalDateTime en){
        return CalcStatictics(getSubMap(st,en));
    }
    /**
     * Only Average mode sums and counts, and only Median mode collects values, so the other totals
     * stay 0. Returns false for an empty window.
     */
    private boolean CalcStatictics(Map<LocalDateTime,Double> smap){

        ClearStatistics();
        if(smap.isEmpty()) return false;

        ArrayList<Double> medianList=null;
        if(channel.getOffsetMode()== ScChannel.OfstMode.Median){
            medianList=new ArrayList<>();
        }
        for(double data:smap.values()) {
            maxValue=Math.max(maxValue,data);
            minValue=Math.min(minValue,data);
            if(channel.getOffsetMode()== ScChannel.OfstMode.Average){
                totalValue+=data; totalCnt++;
            }else if(medianList!=null){
                medianList.add(data);
            }
        }
        if(medianList!=null){
            if(!medianList.isEmpty()){
                Collections.sort(medianList);
                int c=medianList.size()/2;
                // An even count averages the two middle values; e.g. [1,2,4,7] gives c=2 and a
                // median of (2+4)/2 = 3.
                if((medianList.size()&1)==0){
                    medianValue=(medianList.get(c-1)+medianList.get(c))/2;
                }else{
                    medianValue=medianList.get(c);
                }
            }
            medianList=null;
        }
    return true;
    }
}
