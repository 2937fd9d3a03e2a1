/*
 * Produces output file paths under the output directory, one per call, starting at the configured
 * start time and stepping by a fixed interval. Init must succeed first: it checks the directory,
 * builds the name formatter from the output pattern and maps the interval unit to a ChronoUnit.
 */
package pelviren;

import PrileRio.FxUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import javafx.stage.Window;

public class OutFiles {
    private final FxUtils fxUtils;
    private Path rootPath;
    private final FileRegex pattern;
    /**
     * Time used for the next name; it is advanced on every call.
     */
    private LocalDateTime fdt;
    private long interval;
    private ChronoUnit unit;

    public OutFiles(Window owner) {
        this.fxUtils = new FxUtils(owner);
        this.pattern = new FileRegex(owner);
    }
    
    public boolean Init(Setting setting) {
        try {
            rootPath = Paths.get(setting.getOutPath());
            if(!Files.isDirectory(rootPath)) {
                fxUtils.WarningDialog("Out Root Path", rootPath+" is not directory.");
                return false;
            }

            // numflag false makes FileRegex build the formatter that GetFileName uses.
            if(!pattern.SetFilePattern(setting.getOutPattern(), false)) {
                fxUtils.WarningDialog("Out File Pattern", setting.getOutPattern()+" pattern error.");
                return false;
            }

            this.fdt = setting.getStTime();
            this.interval = setting.getInterval();
            switch(setting.getIntervalUnit()) {
                case Year: this.unit = ChronoUnit.YEARS; break;
                case Month: this.unit = ChronoUnit.MONTHS; break;
                case Week: this.unit = ChronoUnit.WEEKS; break;
                case Day: this.unit = ChronoUnit.DAYS; break;
                case Hour: this.unit = ChronoUnit.HOURS; break;
                case Minute: this.unit = ChronoUnit.MINUTES; break;
                case Second: this.unit = ChronoUnit.SECONDS; break;
                case MilliSec: this.unit = ChronoUnit.MILLIS; break;
                default: {
                    fxUtils.WarningDialog("Interval Unit", "Unit is unknown.");
                    return false;
                }
            }
        } catch(Exception e) {
            fxUtils.ErrorDialog("Out Setting", "Init error: " + e);
            return false;
        }
        return true;
    }
    
    public String GetNextFileName() {
        // The name uses the time before stepping. With a 100 ms interval, successive names end in
        // 000, 100, 200 in the millisecond digits. The step is taken even if formatting then
        // fails.
        LocalDateTime dt = this.fdt;
        this.fdt = this.fdt.plus(this.interval, this.unit);
        return pattern.GetFileName(dt);
    }
    
    public Path GetNextFilePath() {
        String fname = GetNextFileName();
        // An empty name means formatting failed.
        if(fname.isEmpty()) { return null; }
        return rootPath.resolve(fname);
    }
}
