/*
 * Builds a time-sorted index of files under a root directory whose relative path segments encode
 * timestamps, and can keep that index current while new files arrive. A pattern string is split on
 * slash or backslash into one regex per directory level; the %Y, %y, %M, %D, %h, %m, %s and %S
 * tokens become digit capture groups. For each group, grList records which time field it fills,
 * and grBits collects the fields as a bit mask. Search and RealSearch walk the tree level by level
 * through PatSearch, building each time in the shared patTime, and store full-depth matches in
 * fileTree; an optional start/end range prunes whole directories. In real-time mode a WatchTask on
 * a single-thread executor adds newly created files to fileTree and hands them to a ChangeCallback
 * in batches, until Close cancels it.
 */
package PrileRio;

import PrileRio.ScGraph.ScTime;

import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class TimeFiles {
    /**
     * Set by getPath; makeTime(Path) and isLastDir relativize watched paths against it, so it must
     * be set before the watch task runs.
     */
    Path rootPath = null;
    private final List<Pattern> patList = new ArrayList<>();
    /**
     * Concurrent sorted map because the watch thread inserts while callers read and trim it; keys
     * are parsed file times.
     */
    public ConcurrentSkipListMap<LocalDateTime,Path> fileTree = new ConcurrentSkipListMap<>();
    /**
     * Bit i is set when field i (0 year, 1 month, 2 day, 3 hour, 4 minute, 5 second, 6
     * millisecond) appears at any level of the pattern.
     */
    private int grBits = 0;
    /**
     * One list per path level, giving in capture-group order the field index each group fills.
     */
    private final List<List<Integer>> grList = new ArrayList<>();
    /**
     * Value of grBits after each level is compiled, i.e. the fields known down to that depth; for
     * "%Y/%M%D/..." it holds 0x01 then 0x07.
     */
    private final List<Integer> bitsList = new ArrayList<>();

    /**
     * Fields parsed at upper levels stay here while deeper levels are parsed, because makeTime
     * only overwrites the fields the current level contains.
     */
    private LocalDateTime patTime = ScTime.EpocDateTime;
    /**
     * Range bounds for the scan; null disables range filtering, and NewerSearch also treats a
     * non-null start as a scan already in progress.
     */
    private LocalDateTime patStTime = null,patEnTime = null;

    private long fileInMillis = 1000; // default 1sec
    private boolean isRealTime = false;
    /**
     * Width of the window, back from the newest file, that real-time scanning and watching still
     * accept.
     */
    private long rangeInMillis = 1000; // for real time collection
    ExecutorService service = null;
    Future<Integer> future = null;
    public TimeFiles(){}

    /**
     * cancel(true) interrupts the watch thread, whose loop checks the interrupt flag after each
     * poll of at most 300 ms; the exception that get() throws for a cancelled task is ignored.
     */
    public void Close(){
        if (future!= null){
            try {
                future.cancel(true);
                future.get();
                future = null;
            } catch (Exception ignored){}
        }
    }
    public boolean IsRealTime(){
        return isRealTime;
    }

    public long getFileInMillis() {
        return fileInMillis;
    }
    public LocalDateTime getFirstTime(){
        if (fileTree.isEmpty()) return null;
        return fileTree.firstKey();
    }
    public LocalDateTime getLastTime(){
        if (fileTree.isEmpty()) return null;
        // End of the last file's span: with hourly files and a last key of 10:00 this gives
        // 10:59:59.999999.
        return fileTimeNext(fileTree.lastKey()).minus(1,ChronoUnit.MICROS);
    }
    public long getTimeRangeMilli(){
        if (fileTree.isEmpty()) return 0;
        return ChronoUnit.MILLIS.between(getFirstTime(),getLastTime());
   }

    /**
     * Paths.get fails only on a malformed path string; existence is not checked here, so a missing
     * directory shows up later as a listing error from PatSearch.
     */
    private boolean getPath(String pathstr){
        try {
            rootPath = Paths.get(pathstr);
            return true;
        } catch (Exception e){
            System.out.println("Error: " + pathstr + " not found. " + e.getMessage() );
            return false;
        }
    }
    private void grIdxClear(){
        grBits = 0;
        grList.clear();
    }
    /**
     * %Y and %y share field 0. The index is appended to the newest level list, so makePattern must
     * add that list before any token is handled.
     */
    private boolean grIdxSet(String grstr){
        int idx;
        switch (grstr){
            case "%Y":
            case "%y":
                idx = 0;
                break;
            case "%M":
                idx = 1;
                break;
            case "%D":
                idx = 2;
                break;
            case "%h":
                idx = 3;
                break;
            case "%m":
                idx = 4;
                break;
            case "%s":
                idx = 5;
                break;
            case "%S":
                idx = 6;
                break;
            default:
                System.out.println("Error: " + grstr + " is unknown. ");
                return false;
        }
        List<Integer> grIdxs = grList.get(grList.size() -1);
        if (grIdxs == null) {
            System.out.println("Error: " + grstr + " is grIdxs null. ");
            return false;
        }
        grIdxs.add(idx);
        grBits |= 1<<idx;
        return true;
    }
    /**
     * Accepts only fields that run contiguously from the year down: 0x03 is year and month, 0x7f
     * runs down to milliseconds, while %Y with %D but no %M gives 0x05 and is rejected.
     */
    private boolean grIdxCheck(){
        if (grBits == 0) return false;
        if (grBits == 0x01) return true;
        if (grBits == 0x03) return true;
        if (grBits == 0x07) return true;
        if (grBits == 0x0f) return true;
        if (grBits == 0x1f) return true;
        if (grBits == 0x3f) return true;
        if (grBits == 0x7f) return true;
        return false;
    }
    /**
     * Replaces every occurrence of the token with a fixed-width digit group; %S takes three digits
     * for milliseconds.
     */
    private String regstrReplace(String regstr,String grstr){
        switch (grstr){
            case "%Y":
                return regstr.replace(grstr,"([1-2][0-9][0-9][0-9])");
            case "%y":
                return regstr.replace(grstr,"([0-9][0-9])");
            case "%M":
                return regstr.replace(grstr,"([0-1][0-9])");
            case "%D":
                return regstr.replace(grstr,"([0-3][0-9])");
            case "%h":
                return regstr.replace(grstr,"([0-2][0-9])");
            case "%m":
                return regstr.replace(grstr,"([0-5][0-9])");
            case "%s":
                return regstr.replace(grstr,"([0-6][0-9])");
            case "%S":
                return regstr.replace(grstr,"([0-9][0-9][0-9])");
            default:
                System.out.println("Error: " + grstr + " is unknown. ");
                return null;
        }
    }
    /**
     * Resets all per-pattern state. The split regex matches one backslash or one slash, so each
     * path segment of the pattern becomes one level.
     */
    private boolean makePatternList(String regstr){
        patList.clear();
        bitsList.clear();

        grIdxClear();
        if (regstr.isEmpty()) return false;

        String strs[] = regstr.split("\\\\|/");
        for(String str:strs){
            if (!makePattern(str)) return false;
        }

        if ( !grIdxCheck()) return false;


        return true;
    }
    /**
     * Dots are escaped before * becomes .*, so the dot that the wildcard introduces is not
     * escaped. For example, "log_%Y%M%D.txt" becomes three digit groups followed by \.txt, with
     * [0,1,2] as its level list.
     */
    private boolean makePattern(String regstr){
        try {
            Pattern p = Pattern.compile("%Y|%y|%M|%D|%h|%m|%s|%S");
            regstr = regstr.replace(".","\\.");
            regstr = regstr.replace("*",".*");
            Matcher m = p.matcher(regstr);
            grList.add(new ArrayList<>());
            while (m.find()){
                System.out.println(m.group() + " " + m.start() + " " + m.end());
                if(!grIdxSet(m.group())) return false;
                regstr = regstrReplace(regstr, m.group());
                if(regstr==null) return false;
            }
        } catch (Exception e){
            System.out.println("Error: " + regstr + " pattern error. " + e.getMessage() );
        }
        Pattern pat;
        try {
            pat = Pattern.compile(regstr);
            patList.add(pat);
            // Stores the cumulative bits, so a deeper level's entry also includes the fields of
            // the levels above it.
            bitsList.add(grBits);
        } catch (Exception e){
            System.out.println("Error: " + regstr + " pattern error. " + e.getMessage() );
            return false;
        }

        return true;
    }
    /**
     * Requires that the group count equal the number of recorded fields; group j = i + 1 fills
     * field grIdxs[i]. Each field setter truncates the finer fields, so the month of one file and
     * the day of the previous one never mix; setting the month resets the day to 1 and the time to
     * midnight. The result is the shared patTime value.
     */
    private LocalDateTime makeTime(Matcher mat,int gridx){
        int Y,M,D,h,m,s,ms;
        List<Integer> grIdxs = grList.get(gridx);
        if(grIdxs == null) return null;
        if(grIdxs.isEmpty()) return null;
        if(mat.groupCount() != grIdxs.size()){
            System.out.println("Error: file name format pattern error. " + mat.group());
            return null;
        }
        try {
            for(int i=0,j=1; i<grIdxs.size(); i++,j++){
                switch (grIdxs.get(i)){
                    case 0: //"%Y":
                        Y = Integer.parseInt(mat.group(j));
                        // Two-digit years pivot at 70: 69 becomes 2069 and 70 becomes 1970; %Y's
                        // regex always yields four digits, so only %y reaches here.
                        if(mat.group(j).length()<=2) {
                            if (Y < 70) Y += 2000;
                            else Y += 1900;
                        }
                        patTime = patTime.withYear(Y).withMonth(1).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
                        break;
                    case 1: //"%M":
                        M = Integer.parseInt(mat.group(j));
                        patTime = patTime.withMonth(M).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
                        break;
                    case 2: //"%D":
                        D = Integer.parseInt(mat.group(j));
                        patTime = patTime.withDayOfMonth(D).truncatedTo(ChronoUnit.DAYS);
                        break;
                    case 3: // "%h":
                        h = Integer.parseInt(mat.group(j));
                        patTime = patTime.withHour(h).truncatedTo(ChronoUnit.HOURS);
                        break;
                    case 4: //"%m":
                        m = Integer.parseInt(mat.group(j));
                        patTime = patTime.withMinute(m).truncatedTo(ChronoUnit.MINUTES);
                        break;
                    case 5: //"%s":
                        s = Integer.parseInt(mat.group(j));
                        patTime = patTime.withSecond(s).truncatedTo(ChronoUnit.SECONDS);
                        break;
                    case 6: //"%S":
                        ms = Integer.parseInt(mat.group(j));
                        // Milliseconds become nanoseconds: 123 gives 123,000,000.
                        patTime = patTime.withNano(ms*1000*1000);
                        break;
                }

            }
            return patTime;
        } catch (Exception e){
            System.out.println("Error: file name format pattern error. " + mat.group() + " " + e.getMessage() );
            return null;
        }

    }
    private LocalDateTime fileTime(LocalDateTime dt){
        return fileTime(dt, grBits);
    }
    /**
     * Truncates to the finest field named by the bits: with 0x0f (year to hour), 10:47:12 becomes
     * 10:00. Any other value, including 0x7f, leaves the time unchanged.
     */
    private LocalDateTime fileTime(LocalDateTime dt, int bits){
        switch (bits){
            case 0x01:
                return dt.withMonth(1).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
            case 0x03:
                return dt.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
            case 0x07:
                return dt.truncatedTo(ChronoUnit.DAYS);
            case 0x0f:
                return dt.truncatedTo(ChronoUnit.HOURS);
            case 0x1f:
                return dt.truncatedTo(ChronoUnit.MINUTES);
            case 0x3f:
                return dt.truncatedTo(ChronoUnit.SECONDS);
            default:
                return dt;
        }
    }
    /**
     * Start of the span after the one containing dt.
     */
    private LocalDateTime fileTimeNext(LocalDateTime dt){
        return fileTime(dt).plus(fileInMillis, ChronoUnit.MILLIS);
    }
    /**
     * The finest field in the pattern sets how long one file is assumed to cover.
     */
    private long calcFileInMillis(){
        switch (grBits){
            case 0x01:
                return ScTime.MilliTime.YEAR; // 365 days
            case 0x03:
                return ScTime.MilliTime.MONTH; // 30 days
            case 0x07:
                return ScTime.MilliTime.DAY; // 1day
            case 0x0f:
                return ScTime.MilliTime.HOUR;  // 1hour
            case 0x1f:
                return ScTime.MilliTime.MINUTE;  // 1min
            case 0x3f:
                return ScTime.MilliTime.SECOND;  // 1sec
            case 0x7f:
                return 1L;  // 1millisec
            default:
                return 1L;
        }
    }
    /**
     * The bounds are truncated to this level's precision, so a directory's time is compared at the
     * granularity it encodes. For a day-level directory with a range starting at 10:30 on that
     * day, the start truncates to midnight and the directory is kept. Returns -1 if before the
     * range, 1 if after it, 0 if inside it or if no range is set.
     */
    private int timeRangeCheck(LocalDateTime dt,int gridx){
        int rbits;
        if(patStTime == null) return 0;
        rbits = bitsList.get(gridx);
        LocalDateTime st = fileTime(patStTime, rbits);
        if(dt.isBefore(st)) return -1;
        LocalDateTime en = fileTime(patEnTime, rbits);
        if(dt.isAfter(en)) return 1;
        return 0;
    }
    /**
     * Returns the file count, or -1 for a bad path, -2 for a bad pattern, -4 for a missing range
     * bound, -3 for a listing failure; a filemillis of 0 derives the span from the pattern.
     */
    public int Search(String rootpath, String regstr, long filemillis, boolean rangecheck, LocalDateTime st, LocalDateTime en ){
        fileTree.clear();
        if(!getPath(rootpath)) return -1;
        if(!makePatternList(regstr)) return -2;
        if(filemillis==0){
            fileInMillis = calcFileInMillis();
        } else {
            fileInMillis = filemillis;
        }
        if(rangecheck){
            if (st==null || en==null) return -4;
            patStTime = fileTime(st);
            patEnTime = fileTime(en);
        } else {
            patStTime = null;
            patEnTime = null;
        }

        return ReSearch(true);
    }
    public interface ChangeCallback{
        public void Changed(TreeMap<LocalDateTime,Path> map);
    }
    /**
     * The initial scan runs in real-time mode with no range, so the first full match sets the
     * window, and the bounds are cleared afterward for NewerSearch. The watch task is started only
     * when a callback is given.
     */
    public int RealSearch(String rootpath, String regstr, long filemillis,long rangemillis,ChangeCallback callback){
        fileTree.clear();

        if(!getPath(rootpath)) return -1;
        if(!makePatternList(regstr)) return -2;
        if(filemillis==0){
            fileInMillis = calcFileInMillis();
        } else {
            fileInMillis = filemillis;
        }
        patStTime = null;
        patEnTime = null;
        isRealTime = true;
        rangeInMillis = rangemillis;
        int cnt = ReSearch(true);
        patStTime = null;
        patEnTime = null;
        if ( callback!=null) {
            service = Executors.newSingleThreadExecutor();
            try {
                future = service.submit(new WatchTask(callback));
            } catch (Exception e) {
                System.out.print(e.getMessage());
                return -1;
            } finally {
                // shutdown() does not stop the submitted task; it only refuses further
                // submissions, and the thread exits once the task returns.
                service.shutdown();
            }
        }else {
            return cnt;
        }
        return cnt;
    }

    /**
     * A false clearFlag keeps existing entries, which lets NewerSearch add to the index.
     */
    private int ReSearch(boolean clearFlag){
        if(clearFlag) fileTree.clear();

        if( !PatSearch(rootPath,0) ) return -3;
        return fileTree.size();
    }
    /**
     * Entries are listed in reverse name order, so for names built from fixed-width digit fields
     * newer times are visited first. The last level stores matched entries in fileTree; earlier
     * levels recurse only into matching directories within the range.
     */
    private boolean PatSearch(Path path,int patidx){
        try(Stream<Path> stream = Files.list(path)
                .sorted(Comparator.reverseOrder()))
        {
            stream.forEach(p->{
                Path relpath = path.relativize(p);
                Matcher m = patList.get(patidx).matcher(relpath.toString());
                if (m.matches()==true){
                    if(patidx==patList.size()-1) {
                        LocalDateTime fdt = makeTime(m,patidx);
                        int flag = 0;
                        if(fdt!=null) {
                            // In real-time mode the first file parsed, normally the newest,
                            // defines the window [newest - rangeInMillis, newest].
                            if ( isRealTime && patStTime==null) {
                                patEnTime = fdt;
                                patStTime = fdt.minus(rangeInMillis, ChronoUnit.MILLIS);
                            } else{
                                flag = timeRangeCheck(fdt, patidx);
                            }
                            if (flag == 0) {
                                fileTree.put(fdt, p);
                            }
                            // Stops listing only this directory: the exception escapes forEach and
                            // is caught by this call's own handler, while parent levels go on,
                            // with older directories pruned by timeRangeCheck.
                            if ( isRealTime && patEnTime!=null && flag < 0){
                                throw new RuntimeException();
                            }
                        }
                    } else {
                        if(Files.isDirectory(p)) {
                            int flag = 0;
                            LocalDateTime fdt = makeTime(m,patidx);
                            if(fdt!=null) {
                                flag = timeRangeCheck(fdt, patidx);
                            }
                            if (flag == 0) {
                                PatSearch(p, patidx + 1);
                            }
                        }
                    }
                }
            });
        } catch (RuntimeException re){
            return true;
        } catch (Exception e){
            System.out.println("Error: file search error. " + e.getMessage() );
            return false;
        }

        return true;
    }
    /**
     * If st's file start is not a key, st is moved back by one span less 1 ms so that the file
     * covering st is included. With two-hour files on hour precision, keys at 09:00 and st 10:30,
     * st becomes 08:30:00.001, which truncates to 08:00, so 09:00 is in the result. The result is
     * a live view of fileTree; on any exception, such as st after en, it is null.
     */
    public Map<LocalDateTime,Path> getPathMap(LocalDateTime st,LocalDateTime en){
        try {
            if (!fileTree.containsKey(fileTime(st))){
                st = st.minus(fileInMillis - 1,ChronoUnit.MILLIS);
            }
            return fileTree.subMap(fileTime(st), true, fileTime(en), true);
        } catch (Exception e){
            System.out.println("Error: file submap error. " + e.getMessage() );
            return null;
        }
    }
    /**
     * Same start adjustment as above, with the inclusiveness of each bound chosen by the caller.
     */
    private Map<LocalDateTime,Path> getPathMap(LocalDateTime st,boolean fromInclusive,LocalDateTime en,boolean toInclusive){
        try {
            if (!fileTree.containsKey(fileTime(st))){
                st = st.minus(fileInMillis - 1,ChronoUnit.MILLIS);
            }
            return fileTree.subMap(fileTime(st), fromInclusive, fileTime(en), toInclusive);
        } catch (Exception e){
            System.out.println("Error: file submap error. " + e.getMessage() );
            return null;
        }
    }
    /**
     * In real-time mode, a request past the newest key first scans for newer files; floorEntry
     * then gives the latest file at or before dt, and null if there is none.
     */
    public Path getClosestPastFile(LocalDateTime dt){
        try {
            if(isRealTime && !fileTree.isEmpty() &&  dt.isAfter(fileTree.lastKey())){
                NewerSearch(dt);
            }
            Map.Entry<LocalDateTime,Path> entry = fileTree.floorEntry(dt);
            return entry.getValue();
        } catch (Exception e){
            return null;
        }
    }
    /**
     * Scans from the newest key up to the system clock without clearing; because isRealTime holds,
     * files older than the newest key end the listing of their directory.
     */
    public int NewerSearch(LocalDateTime dt){
        if(patStTime != null) return fileTree.size(); // duplicate call
        if(fileTree.isEmpty()){
            // initial for range time search
            return ReSearch(false);
        }
        if(dt.isBefore(fileTree.lastKey())) return fileTree.size();

        patStTime = fileTree.lastKey();
        patEnTime = LocalDateTime.now();
        int ret = ReSearch(false);
        patStTime = null;
        patEnTime = null;
        return ret;
    }
    /**
     * Removes keys strictly before one span ahead of dt's file start: with hourly files and dt
     * 10:30, the cutoff is 09:00, so 08:00 and earlier go and 09:00 stays. Keys are gathered in
     * ascending order first and removed afterward, and the removed keys are returned.
     */
    public TreeSet<LocalDateTime> DeletePastData(LocalDateTime dt){
        TreeSet<LocalDateTime> set = new TreeSet<>();
        if (fileTree.isEmpty()) return set;

        LocalDateTime ft = fileTime(dt).minus(fileInMillis, ChronoUnit.MILLIS);
        try {
            for (LocalDateTime d: fileTree.keySet()) {
                if( !d.isBefore(ft)) break;
                set.add(d);
            }
            for (LocalDateTime d: set) {
                System.out.println("delete key:" + d );
                fileTree.remove(d);
            }
        } catch (Exception e){
        }
        return set;
    }
    /**
     * Matches each relative segment against its level pattern, from the root down, so patTime
     * gathers fields level by level. A file must have exactly one segment per level. Returns the
     * time from the deepest segment, or null at the first segment that fails.
     */
    private LocalDateTime makeTime(Path path){
        Matcher m;
        Path relpath = rootPath.relativize(path);
        String strs[] = relpath.toString().split("\\\\|/");
        if (path.toFile().isFile()==true && strs.length!=patList.size()) return null;
        LocalDateTime fdt = null;
        for(int patidx=0; patidx<strs.length; patidx++){
            m = patList.get(patidx).matcher(strs[patidx]);
            if (m.matches()==false) return null;
            fdt = makeTime(m,patidx);
        }

        return fdt;
    }
    /**
     * True for a directory one level above the files, whose entries are data files.
     */
    private boolean isLastDir(Path path){
        if (path.toFile().isFile()==true) return false;
        Path relpath = rootPath.relativize(path);
        int cnt = relpath.toString().split("\\\\|/").length;
        return (cnt == patList.size()-1);
    }
    /**
     * Runs on the executor thread and writes to fileTree concurrently with callers.
     */
    private class WatchTask implements Callable<Integer> {
        private final ChangeCallback callBack;
        /**
         * Registered directory to key map; it prevents a second registration and lets every key be
         * cancelled at the end.
         */
        private Map<Path, WatchKey> watchKeys;

        public WatchTask(ChangeCallback callback){
            callBack = callback;
        }
        /**
         * The last-level directories also report modifications; upper levels only report
         * creations, since there only new subdirectories matter.
         */
        private boolean regWatch(WatchService service,Path path){
            try{
                if (watchKeys.containsKey(path)) return false;

                System.out.println("watch register add: " + path );
                WatchKey key;
                if (isLastDir(path)){
                    key = path.register(service,
                        StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY,
                        StandardWatchEventKinds.OVERFLOW);
                } else {
                    key = path.register(service,
                            StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.OVERFLOW);
                }
                watchKeys.put(path,key);
                return true;
            } catch (Exception e){
                System.out.println("watch register error:" + e.getMessage());
            }
            return false;
        }
        @Override
        public Integer call() throws Exception {
            try{
                FileSystem fs = rootPath.getFileSystem();
                watchKeys = new HashMap<>();
                TreeMap<LocalDateTime,Path> map = new TreeMap<>();
                try (WatchService watcher = fs.newWatchService()) {
                    regWatch(watcher,rootPath);

                    if(!fileTree.isEmpty()){
                        // The loop climbs parents until rootPath, which ends because every scanned
                        // file lies under the root.
                        Path path = fileTree.lastEntry().getValue().getParent();
                        for(int i=0;!path.equals(rootPath);i++){
                            regWatch(watcher, path);
                            path = path.getParent();
                        }
                    }

                    while(true){
                        if(Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        try {
                            WatchKey watchKey = watcher.poll(300, TimeUnit.MILLISECONDS);
                            if(watchKey == null) {
                                // timeout
                                if (!map.isEmpty() && callBack!=null) {
                                    callBack.Changed(map);
                                }
                                map.clear();
                                continue;
                            }
                            Path watchPath = Paths.get(watchKey.watchable().toString());
                            if(watchKey.isValid()){
                                for (WatchEvent<?> event : watchKey.pollEvents()) {
                                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                                        System.out.println("overflow");
                                        continue;
                                    }
                                    Path f = (Path)event.context();
                                    f = watchPath.resolve(f);
                                    // A new directory is watched if its path yields no time or a
                                    // time after the newest key; directories at or before the
                                    // newest key are skipped.
                                    if (f.toFile().isDirectory()) {
                                        // new dir
                                        LocalDateTime ddt = makeTime(f);
                                        if (ddt == null) {
                                            regWatch(watcher, f);
                                            continue;
                                        }

                                        if (TimeFiles.this.fileTree.isEmpty() || ddt.isAfter(TimeFiles.this.fileTree.lastKey())) {
                                            regWatch(watcher, f);
                                            continue;
                                        }

                                    }else {
                                        // A file is accepted if its time is after the newest key
                                        // minus (range + span): with newest 10:00, a range of
                                        // 60000 ms and a span of 1000 ms, the cutoff is 09:58:59.
                                        // A modification of a known file puts the same key again.
                                        LocalDateTime fdt = makeTime(f);
                                        if (fdt != null) {
                                            // new file
                                            boolean isNew = TimeFiles.this.fileTree.isEmpty();
                                            if (!isNew) {
                                                LocalDateTime st = TimeFiles.this.fileTree.lastKey().minus(
                                                        TimeFiles.this.rangeInMillis + TimeFiles.this.fileInMillis,
                                                        ChronoUnit.MILLIS);
                                                isNew = st.isBefore(fdt);
                                            }
                                            if (isNew) {
                                                TimeFiles.this.fileTree.put(fdt, f);
                                                map.put(fdt, f);
                                            }
                                        }

                                    }
                                }
                                // reset() false when the watched object have been deleted.
                                if (watchKey.reset()==false) {
                                    watchKey.cancel();
                                    watchKeys.entrySet().removeIf(entry -> entry.getValue().equals(watchKey));
                                }
                            } else{
                                System.out.println("watch key not valid.");
                                break;
                            }
                        }catch (Exception e){
                            System.out.println("watch exception:" + e.getMessage());
                            // Any failure while handling events cancels every key and ends the
                            // loop.
                            for (WatchKey watchkey: watchKeys.values()) {
                                watchkey.cancel();
                            }
                            break;
                        }

                    }
                    System.out.println("watch thread end.");
                } catch (Exception e) {
                    System.out.println("watch service exception:" + e.getMessage());
                    return -1;
                }
                return 0;
            }catch (Exception e){
                System.out.println("Watch error: " + e.getMessage() );
                return -1;
            } finally {
                // Keys are cancelled on every exit path; the watch service itself is closed by the
                // try-with-resources block.
                for (WatchKey watchkey: watchKeys.values()) {
                    watchkey.cancel();
                }
                watchKeys.clear();
            }
        }
    }
}
