/*
 * Holds the settings for a run: source and output directories and patterns, start time, and the
 * interval with its unit. intervalMilli is derived state; the constructor and both interval
 * setters recompute it, so it matches interval and intervalUnit.
 */
package pelviren;

import PrileRio.ScGraph.ScTime;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public class Setting {
    private String srcPath = "";
    private String srcPattern = "*.jpg";
    private String outPath = "";
    private String outPattern = "%y%M%D%h%m%s%S.jpg";
    /**
     * The start time defaults to the current time cut to whole minutes.
     */
    private LocalDateTime stTime = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
    private long interval = 100;
    private long intervalMilli;
    private ScTime.Unit intervalUnit = ScTime.Unit.MilliSec;

    public Setting() {
        // Field initializers have already run here, so interval and intervalUnit hold their
        // defaults.
        CalcIntervalMilli();
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getSrcPattern() {
        return srcPattern;
    }

    public void setSrcPattern(String srcPattern) {
        this.srcPattern = srcPattern;
    }

    public String getOutPath() {
        return outPath;
    }

    public void setOutPath(String outPath) {
        this.outPath = outPath;
    }

    public String getOutPattern() {
        return outPattern;
    }

    public void setOutPattern(String outPattern) {
        this.outPattern = outPattern;
    }

    public LocalDateTime getStTime() {
        return stTime;
    }

    public void setStTime(LocalDateTime stTime) {
        this.stTime = stTime;
    }

    public String getStTimeStr() {
        // A cleared start time formats as an empty string.
        if(stTime == null) {
            return "";
        }
        return ScTime.dtmf.format(stTime);
    }

    /**
     * An empty string clears the start time. Unparseable text also clears it and prints the error
     * instead of throwing.
     */
    public void setStTimeStr(String str) {
        try {
            if(str.isEmpty()) {
                this.stTime = null;
                return;
            }
            this.stTime = LocalDateTime.parse(str, ScTime.dtmf);
        } catch(Exception e) {
            this.stTime = null;
            System.out.println("setStTime: " + str +" convert error."+e.getMessage());
        }
    }
    
    private void CalcIntervalMilli() {
        // A negative interval is stored as -1 instead of being converted.
        if(interval < 0) {
            this.intervalMilli = -1;
        } else {
            this.intervalMilli = ScTime.GetMilliTime(interval, this.intervalUnit);
        }
    }

    public long getIntervalMilli() {
        return intervalMilli;
    }
    
    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
        CalcIntervalMilli();
    }

    public ScTime.Unit getIntervalUnit() {
        return intervalUnit;
    }

    public void setIntervalUnit(ScTime.Unit intervalUnit) {
        this.intervalUnit = intervalUnit;
        CalcIntervalMilli();
    }
}
