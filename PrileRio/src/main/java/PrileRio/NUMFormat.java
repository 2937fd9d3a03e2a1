/*
 * Holds a double together with a number of decimal places, rounding it half-up and printing it
 * with that many digits.
 */
package PrileRio;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NUMFormat {
    
    private double value;
    final private int digit;
    
    public NUMFormat(double val, int dig) {
        value = val;
        digit = dig;
    }
    
    public void Round() {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 2.345 at 2 digits
        // becomes 2.35.
        value = BigDecimal.valueOf(value).setScale(digit, RoundingMode.HALF_UP).doubleValue();
    }
    
    public double getValue() {
        return value;
    }
    
    public NUMFormat plus(double step) {
        return new NUMFormat(value + step, digit);
    }
    
    public String getString() {
        String fmt = String.format("%%.%df", digit);
        // With zero digits the value is printed as a whole number through Math.round, so 2.5 gives
        // 3.
        if(digit == 0) {
            return String.format("%d", Math.round(value));
        }
        else {
            return String.format(fmt, value);
        }
    }
}
