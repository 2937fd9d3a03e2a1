/*
 * Accumulates the first, largest, smallest and last values of a channel, each with its time, over
 * many samples or partial summaries, using the max and min value fields of MaxMinData.
 */
package PrileRio;

import java.time.LocalDateTime;

public class WinMonData extends MaxMinData
{

    /**
     * Sentinels: firstValue at Double.MAX_VALUE means nothing has been recorded yet, and lastTime
     * at LocalDateTime.MIN lets any real time count as later.
     */
    public double firstValue = Double.MAX_VALUE;
    public LocalDateTime firstTime = LocalDateTime.MAX;
    public LocalDateTime maxTime = LocalDateTime.MIN;
    public LocalDateTime minTime = LocalDateTime.MAX;
    public double lastValue = -Double.MAX_VALUE;
    public LocalDateTime lastTime = LocalDateTime.MIN;

    public WinMonData()
    {
    }

    public WinMonData(LocalDateTime dt, double val)
    {
        firstValue = maxValue = minValue = lastValue = val;
        firstTime = maxTime = minTime = lastTime = dt;
    }

    public WinMonData(LocalDateTime firstdt, double firstval, LocalDateTime mindt, double minval, LocalDateTime maxdt, double maxval,
            LocalDateTime lastdt, double lastval)
    {
        firstValue = firstval;
        maxValue = maxval;
        minValue = minval;
        lastValue = lastval;
        firstTime = firstdt;
        maxTime = maxdt;
        minTime = mindt;
        lastTime = lastdt;
    }

    /**
     * First is chosen by call order and last by time, so calls out of order still keep the latest
     * sample as last; equal values or equal times keep the entry set earlier.
     */
    public void SetData(LocalDateTime dt, double val)
    {
        if (firstValue == Double.MAX_VALUE)
        {
            firstValue = val;
            firstTime = dt;
        }
        if (val > maxValue)
        {
            maxValue = val;
            maxTime = dt;
        }
        if (val < minValue)
        {
            minValue = val;
            minTime = dt;
        }
        if (lastTime.isBefore(dt))
        {
            lastValue = val;
            lastTime = dt;
        }
    }

    /**
     * Merges an already summarized span; the first value and time stay as they are.
     */
    public void SetData(LocalDateTime mindt, double minval, LocalDateTime maxdt, double maxval, LocalDateTime lastdt, double lastval)
    {
        if (maxval > maxValue)
        {
            maxValue = maxval;
            maxTime = maxdt;
        }
        if (minval < minValue)
        {
            minValue = minval;
            minTime = mindt;
        }
        if (lastTime.isBefore(lastdt))
        {
            lastValue = lastval;
            lastTime = lastdt;
        }
    }
}
