/*
 * Holds the plugin's settings as bean-style properties: the search root, the file name pattern, an
 * optional fixed time range and the saved view window bounds. The time range can also be read and
 * written as strings in the ScTime.dtf format.
 */
package cyritec;

import PrileRio.ScGraph.ScTime;

import java.time.LocalDateTime;

import javafx.scene.shape.Rectangle;

public class Setting {
    
    /**
     * Null until a view window position is saved; while it is null, ShowView leaves the window
     * placement alone.
     */
    private Rectangle WinPos = null;
    private String RootPath = "";
    private String FilePattern = "%y%M%D%h%m.svg";
    private boolean TimeRangeFix = false;
    private LocalDateTime StTimeRange;
    /**
     * Field initializers run before the constructor body, so EnTimeRange is already set when the
     * constructor uses it.
     */
    private LocalDateTime EnTimeRange = LocalDateTime.now();
    
    public Setting() {
        // The default range spans the one year ending at creation time.
        StTimeRange = EnTimeRange.minusYears(1);
    }
    
    public boolean getTimeRangeFix() {
        return TimeRangeFix;
    }
    
    public void setTimeRangeFix(boolean fix) {
        TimeRangeFix = fix;
    }
    
    public LocalDateTime getStTimeRange() {
        return StTimeRange;
    }
    
    public void setStTimeRange(LocalDateTime dt) {
        StTimeRange = dt;
    }
    
    public String getStTimeRangeStr() {
        return ScTime.dtf.format(StTimeRange);
    }
    
    public void setStTimeRangeStr(String str) {
        try {
            // On a parse failure the message is printed and the previous start time is kept. The
            // end-time string setter below behaves the same way.
            StTimeRange = LocalDateTime.parse(str, ScTime.dtf);
        } catch (Exception e) {
            System.out.println("setStTimeRange: " + str + " convert error." + e.getMessage());
        }
    }
    
    public LocalDateTime getEnTimeRange() {
        return EnTimeRange;
    }
    
    public void setEnTimeRange(LocalDateTime dt) {
        EnTimeRange = dt;
    }
    
    public String getEnTimeRangeStr() {
        return ScTime.dtf.format(EnTimeRange);
    }
    
    public void setEnTimeRangeStr(String str) {
        try {
            EnTimeRange = LocalDateTime.parse(str, ScTime.dtf);
        } catch (Exception e) {
            System.out.println("setEnTimeRange: " + str + " convert error." + e.getMessage());
        }
    }
    
    public String getRootPath() {
        return RootPath;
    }
    
    public void setRootPath(String path) {
        RootPath = path;
    }
    
    public String getFilePattern() {
        return FilePattern;
    }
    
    public void setFilePattern(String pat) {
        FilePattern = pat;
    }
    
    public Rectangle getWinPos() {
        return WinPos;
    }
    
    public void setWinPos(Rectangle pos) {
        WinPos = pos;
    }
}
