/*
 * Pairs one numeric value with a colour as a colour-bar stop. It converts to and from a one-line
 * text form "value webcolor", which toCSV writes and parseCSV reads.
 */
package xyplot;

import PrileRio.FxUtils;

import javafx.scene.paint.Color;

public class VColor {
    private double value;
    private Color color;
    
    public VColor() {
        value = 0;
        color = Color.RED;
    }
    
    public VColor(double val, Color col) {
        value = val;
        color = col;
    }
    
    public String getValueStr() { return String.valueOf(value); }
    public double getValue() { return value; }
    public void setValue(double val) { value = val; }
    public Color getColor() { return color; }
    public void setColor(Color col) { color = col; }
    public String getWebColor() { return FxUtils.toWebColor(color); }
    public void setWebColor(String webcolor) { color = FxUtils.fromWebColor(webcolor); }
    
    public boolean parseCSV(String line) {
        // Empty lines and lines whose first character is '#' are rejected. Only the first
        // character is checked, so leading spaces are not skipped here.
        if(line.isEmpty()) return false;
        if(line.charAt(0)=='#') return false;
        String[] words = line.split("[\\s]+");
        if(words.length < 2) return false;
        try {
            // Value is assigned before the colour is parsed, so a false return can still leave
            // value changed. Tokens after the second are ignored.
            value = Double.parseDouble(words[0]);
            color = FxUtils.fromWebColor(words[1]);
            if(color!=null) return true;
            else return false;
        } catch (Exception e) {
            return false;
        }
    }
    
    public String toCSV() {
        return getValueStr() + " " + getWebColor();
    }
}
