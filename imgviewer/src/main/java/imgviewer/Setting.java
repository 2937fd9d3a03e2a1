/*
 * Holds every option of the image viewer in private fields with getter and setter pairs; ImgViewer
 * writes the object with ScUtils.WriteXML and reads it back with ScUtils.ReadXML. The constructor
 * supplies the defaults: no saved window position, an empty root path, a sample pattern, and an
 * unfixed time range covering the year up to construction time. Clipping is off with a 100 by 100
 * clip at the origin, the aspect ratio is kept and there is no delay.
 */
package imgviewer;

import PrileRio.ScGraph.ScTime;

import java.time.LocalDateTime;

import javafx.scene.shape.Rectangle;

public class Setting {

    private Rectangle WinPos;
    private String RootPath;
    private String FilePattern;
    private boolean TimeRangeFix;
    private LocalDateTime StTimeRange;
    private LocalDateTime EnTimeRange;
    private boolean ClipImage;
    /**
     * Clip is in image pixels as x, y, width and height; the settings dialog shows it as inclusive
     * corner pixels.
     */
    private Rectangle Clip;
    private boolean AspectRatioFix;
    private int DelayMs;

    public Setting() {

        WinPos = null;
        RootPath = "";
        FilePattern = "%y%M%D%h%m%s.bmp";
        TimeRangeFix = false;
        // The end is taken first and the start derived from it, so the default range is exactly
        // one year long.
        EnTimeRange = LocalDateTime.now();
        StTimeRange = EnTimeRange.minusYears(1);
        ClipImage = false;
        Clip = new Rectangle(0, 0, 100, 100);
        AspectRatioFix = true;
        DelayMs = 0;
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

    /**
     * On a parse failure the message is printed and the previous start time is kept, so callers
     * get no error signal; setEnTimeRangeStr behaves the same way.
     */
    public void setStTimeRangeStr(String str) {
        try {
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

    public boolean getClipImage() {
        return ClipImage;
    }

    public void setClipImage(boolean clip) {
        ClipImage = clip;
    }

    public Rectangle getClip() {
        return Clip;
    }

    public void setClip(Rectangle clip) {
        Clip = clip;
    }

    public boolean getAspectRatioFix() {
        return AspectRatioFix;
    }

    public void setAspectRatioFix(boolean fix) {
        AspectRatioFix = fix;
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

    public int getDelayMs() {
        return DelayMs;
    }

    public void setDelayMs(int DelayMs) {
        this.DelayMs = DelayMs;
    }

}
