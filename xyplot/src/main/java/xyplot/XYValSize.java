/*
 * Holds one plotted point and parses it from a text line of x, y, value and an optional size.
 */
package xyplot;

public class XYValSize 
{
    double X, Y;
    double Val;
    double Size;
    
    public XYValSize()
    {
        X = 0;
        Y = 0;
        Val = 0;
        // Size stays 1 when a line has no fourth column.
        Size = 1;
    }
    
    /**
     * Splits on runs of commas and whitespace. In geographic mode the first column is Y and the
     * second is X. Returns false for empty, '#', short or non-numeric lines.
     */
    public boolean parseCSV(String line,boolean geoCoord)
    {
        if(line.isEmpty()) return false;
        if(line.charAt(0) == '#') return false;
        String[] words = line.split("[,\\s]+");
        if(words.length < 3) return false;
        try{
            if(geoCoord){
                Y = Double.parseDouble(words[0]);
                X = Double.parseDouble(words[1]);
            }else{
                X = Double.parseDouble(words[0]);
                Y = Double.parseDouble(words[1]);
            }
            Val = Double.parseDouble(words[2]);
            if(words.length > 3)
                Size = Double.parseDouble(words[3]);
            
        }catch(Exception e){
            return false;
        }
        return true;
    }
    
}
