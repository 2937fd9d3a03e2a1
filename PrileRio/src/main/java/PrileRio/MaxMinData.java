/*
 * Keeps the running maximum and minimum of the values it is fed and derives range, centre and
 * scaled extents from them. The no-argument constructor sets max to -Double.MAX_VALUE and min to
 * Double.MAX_VALUE, so the first setData sets both, and isCollect reports whether any value has
 * come in.
 */
package PrileRio;

public class MaxMinData {

    public double maxValue;
    public double minValue;
    
    public MaxMinData() {
        maxValue = -Double.MAX_VALUE;
        minValue = Double.MAX_VALUE;
    }
    public MaxMinData(double max, double min) {
        maxValue = max;
        minValue = min;
    }

    public boolean isCollect() {
        return !Double.valueOf(maxValue).equals(-Double.MAX_VALUE);
    }
    
    public void setData(double val) {
        if(val > maxValue) {
            maxValue = val;
        }
        if(val < minValue) {
            minValue = val;
        }
    }
    /**
     * Merges another extent by widening this one on each side only where needed.
     */
    public void setData(double max, double min) {
        if(max > maxValue) {
            maxValue = max;
        }
        if(min < minValue) {
            minValue = min;
        }
    }
    
    public double getRange() {
        if(isCollect()) {
            return maxValue - minValue;
        }
        else {
            return 0.0;
        }
    }
    
    public double getCenter() {
        if(isCollect()) {
            return minValue + (getRange() / 2.0);
        }
        else {
            return 0.0;
        }
    }
    
    /**
     * Scales the extent about its centre; for example min 2, max 6 and val 1.5 give centre 4 and
     * half 3, so the result is max 7, min 1. A zero range returns this same object.
     */
    public MaxMinData multi(double val) {
        if(getRange() == 0.0) {
            return this;
        }
        double center = getCenter();
        double half = (getRange() * val) / 2.0;
        
        return new MaxMinData(center + half, center - half);
    }
    
    /**
     * Pins one end at zero: min 0, max 10 and val 1.2 give max 12, min 0, while min -10, max -2
     * and val 1.2 give max 0, min -9.6.
     */
    public MaxMinData multiZero(double val) {
        
        if(getRange() == 0.0) {
            return this;
        }
        if(minValue == 0.0) {
            return new MaxMinData(getRange() * val, 0.0);
        }
        else {
            return new MaxMinData(0.0, -(getRange()) * val);
        }
    }
}
