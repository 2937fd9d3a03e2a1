/*
 * Finds source files by walking the source directory one pattern segment per level and collecting
 * each entry that matches the last segment into srcList. Init must run first to set the root, the
 * segment regexes (with %N allowed) and the start time. Search then clears srcList and recurses
 * from the root. Entries are visited depth-first in natural sort order, and directories whose
 * captured time is before the start time are skipped.
 */
package pelviren;

import PrileRio.FxUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.stage.Window;

public class SrcFiles {
    private final FxUtils fxUtils;
    private Path rootPath;
    private final FileRegex pattern;
    private LocalDateTime st;
    /**
     * Results of the last Search, in visit order.
     */
    public final List<Path> srcList;

    public SrcFiles(Window owner) {
        this.fxUtils = new FxUtils(owner);
        this.pattern = new FileRegex(owner);
        this.srcList = new ArrayList<>();
    }
    
    public boolean Init(Setting setting) {
        try {
            rootPath = Paths.get(setting.getSrcPath());
            if(!Files.isDirectory(rootPath)) {
                fxUtils.WarningDialog("Src Root Path", rootPath+" is not directory.");
                return false;
            }

            if(!pattern.SetFilePattern(setting.getSrcPattern(), true)) {
                fxUtils.WarningDialog("Src File Pattern", setting.getSrcPattern()+" pattern error.");
                return false;
            }

            this.st = setting.getStTime();
        } catch(Exception e) {
            fxUtils.ErrorDialog("Src Setting", "Init error: " + e);
            return false;
        }
        
        return true;
    }

    private boolean PatSearch(LocalDateTime dt, Path path, int patidx) {
        try(Stream<Path> files = Files.list(path)) {
            // Each level is sorted so results come out ordered by name within each directory.
            List<Path> list = files.sorted(Comparator.naturalOrder()).collect(Collectors.toList());
            for(Path p: list) {
                Path relpath = path.relativize(p);

                if(pattern.IsMatch(patidx, relpath.toString())) {
                    // Entries that match the last segment are collected whether they are files or
                    // directories, and they are not descended into.
                    if(pattern.IsLastPattern(patidx)) {
                        srcList.add(p);
                        continue;
                    }

                    // Matches for segments before the last are followed only if they are
                    // directories.
                    if(Files.isDirectory(p)) {
                        if(pattern.IsTimePattern(patidx)) {
                            // skip directories whose time lies before the start time
                            LocalDateTime fdt = pattern.pathToLocalDateTime(rootPath.relativize(p));
                            // A directory whose time cannot be parsed is still searched.
                            if(fdt != null) {
                                // The comparison uses the precision of the fields seen so far.
                                // Example: with segments %Y/%M%D and a start of 12:34 on some day,
                                // ddt is that day's midnight, so that day's directory is kept and
                                // earlier days are skipped.
                                LocalDateTime ddt = pattern.convertPatternTime(dt, patidx);
                                if(ddt != null && fdt.isBefore(ddt)) {
                                    continue;
                                }
                            }
                        }
                        // A failure anywhere deeper returns false through every level and stops
                        // the whole search.
                        if(!PatSearch(dt, p, patidx+1)) { return false; }
                    }
                }
            }
        } catch(RuntimeException re) {
            // Errors such as an unreadable directory show a dialog and end the search with false.
            fxUtils.ErrorDialog("Src File Search", "file search error. " + re.getMessage());
            return false;
        } catch(Exception e) {
            fxUtils.ErrorDialog("Src File Search", "file search error. " + e.getMessage());
            return false;
        }
        return true;
    }

    public boolean Search() {
        // Clearing first keeps repeated searches from piling up results.
        this.srcList.clear();
        return PatSearch(st, rootPath, 0);
    }
}
