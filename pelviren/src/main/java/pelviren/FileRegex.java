package pelviren;

import PrileRio.FxUtils;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.stage.Window;

public class FileRegex {
    /**
     * One compiled regex per path segment; the list index is the segment depth below the root.
     */
    private final List<Pattern> patList = new ArrayList<>();
    /**
     * Field codes per segment, in capture-group order: 0 %Y, 1 %y, 2 %M, 3 %D, 4 %h, 5 %m, 6 %s, 7
     * %S, 8 %N.
     */
    private final List<List<Integer>> grList = new ArrayList<>();
    /**
     * Used until makeDtf replaces it, which happens only when a pattern is set with numflag false.
     */
    private DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyMMddHHmm.ss");
    private final FxUtils fxUtils;

    public FileRegex(Window owner) {
        fxUtils = new FxUtils(owner);
    }

    /**
     * Any formatting failure, a null time included, yields an empty string instead of an
     * exception.
     */
    public String GetFileName(LocalDateTime dt) {
        try {
            return dt.format(dtf);
        } catch(Exception e) {
            return "";
        }
    }
    
    /**
     * Literal text between placeholders is wrapped in single quotes so the formatter copies it
     * verbatim, e.g. %y%M%D%h%m%s%S.jpg becomes yyMMddHHmmssSSS'.jpg'. If building fails, the
     * previous formatter stays in place.
     */
    private boolean makeDtf(String regstr) {
        try {
            Pattern p = Pattern.compile("%Y|%y|%M|%D|%h|%m|%s|%S");
            Matcher m = p.matcher(regstr);
            int last = 0;
            String dtfstr = "";

            while(m.find()) {
                // Quote the literal run since the previous placeholder, if there is one.
                if(m.start() > last) {
                    dtfstr += "'"+regstr.substring(last, m.start())+"'";
                }
                last = m.end();

                switch(m.group()) {
                    case "%Y" -> dtfstr += "yyyy";
                    case "%y" -> dtfstr += "yy";
                    case "%M" -> dtfstr += "MM";
                    case "%D" -> dtfstr += "dd";
                    case "%h" -> dtfstr += "HH";
                    case "%m" -> dtfstr += "mm";
                    case "%s" -> dtfstr += "ss";
                    case "%S" -> dtfstr += "SSS";
                    default -> {
                        return false;
                    }
                }
            }
            // Literal text after the last placeholder, such as a file extension.
            if(regstr.length() != last) {
                    dtfstr += "'"+regstr.substring(last)+"'";
            }
            this.dtf = DateTimeFormatter.ofPattern(dtfstr);
        } catch(Exception e) {
            fxUtils.ErrorDialog("Pattern", regstr+" pattern error. " + e.getMessage());
            return false;
        }
        return true;
    }
    
    /**
     * Output patterns (numflag false) also need the formatter. Source patterns (numflag true) only
     * build regexes, and they also accept %N.
     */
    public boolean SetFilePattern(String regstr, boolean numflag) {
        if(!numflag && !makeDtf(regstr)) {
            return false;
        }
        return makePatternList(regstr, numflag);
    }
    
    public boolean IsTimePattern(int idx) {
        // True when the segment captures any field, %N included.
        if(grList.get(idx).size() > 0) { return true; }
        return false;
    }
    
    public boolean IsLastPattern(int idx) {
        return idx == patList.size()-1;
    }
    
    public boolean IsMatch(int idx, String str) {
        if(idx >= this.patList.size()) { return false; }
        return patList.get(idx).matcher(str).matches();
    }

    /**
     * Code 8 (%N) is left out because it carries no time. Example: with segments %Y and %M%D and
     * patidx 1, the finest code is 3, so dt is cut to midnight of its day. Returns null when
     * patidx is out of range or when no time field appears.
     */
    public LocalDateTime convertPatternTime(LocalDateTime dt, int patidx) {
        if(patidx >= this.grList.size()) { return null; }
        
        // finest time field used by the patterns up to patidx
        int idx = -1;
        for(int i = 0; i <= patidx; i++) {
            for(int gr : this.grList.get(i)) {
                if(idx < gr && gr < 8) {
                    idx = gr;
                }
            }
        }

        switch(idx) {
            case -1: return null;
            // Year only: the first instant of dt's year.
            case 0: case 1: return LocalDateTime.of(dt.getYear(), 1, 1, 0, 0, 0);
            case 2: return LocalDateTime.of(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
            case 3: return LocalDateTime.of(dt.getYear(), dt.getMonth(), dt.getDayOfMonth(), 0, 0, 0);
            case 4: return dt.truncatedTo(ChronoUnit.HOURS);
            case 5: return dt.truncatedTo(ChronoUnit.MINUTES);
            case 6: return dt.truncatedTo(ChronoUnit.SECONDS);
            case 7: {
                // Drop the sub-millisecond nanos so the value lines up with the three-digit %S
                // capture.
                int ms = dt.getNano()/1000000;
                return dt.withNano(ms*1000000);
            }
        }
        return dt;
    }
    
    public LocalDateTime pathToLocalDateTime(Path path) {
        // Split on either separator so backslash and slash paths map onto the same segments.
        String[] strs = path.toString().split("\\\\|/");
        // A regular file needs exactly one segment per pattern; a directory may be a shorter
        // prefix of the pattern.
        if(path.toFile().isFile()) {
            if(strs.length != patList.size()) {
                return null;
            }
        }

        // Fields absent from the pattern keep this base value.
        LocalDateTime dt = LocalDateTime.of(2000, 1, 1, 0, 0, 0);
        for(int patidx = 0; patidx < strs.length; patidx++) {
            Matcher m = patList.get(patidx).matcher(strs[patidx]);
            if(!m.matches()) { return null; }

            List<Integer> grs = grList.get(patidx);
            // Codes are read by position, so each capture group must have exactly one field code.
            if(grs.size() != m.groupCount()) { return null; }

            try {
                // Group 0 is the whole match, so capture groups start at 1.
                for(int grIdx=0, groupIdx=1; grIdx < grs.size(); grIdx++, groupIdx++) {
                    switch(grs.get(grIdx)) {
                        case 0: {
                            int year = Integer.parseInt(m.group(groupIdx));
                            dt = dt.withYear(year);
                        } break;
                        case 1: {
                            // two-digit year: 00-69 -> 20xx, 70-99 -> 19xx
                            int year = Integer.parseInt(m.group(groupIdx));
                            if(year < 70) { year += 2000; } else { year += 1900; }
                            dt = dt.withYear(year);
                        } break;
                        // Values the regex still admits but the calendar rejects, such as month 19
                        // or day 39, throw here and end in the dialog and null.
                        case 2: dt = dt.withMonth(Integer.parseInt(m.group(groupIdx))); break;
                        case 3: dt = dt.withDayOfMonth(Integer.parseInt(m.group(groupIdx))); break;
                        case 4: dt = dt.withHour(Integer.parseInt(m.group(groupIdx))); break;
                        case 5: dt = dt.withMinute(Integer.parseInt(m.group(groupIdx))); break;
                        case 6: dt = dt.withSecond(Integer.parseInt(m.group(groupIdx))); break;
                        case 7: {
                            int ms = Integer.parseInt(m.group(groupIdx));
                            // Millisecond digits become nanos, e.g. 250 gives 250000000.
                            dt = dt.withNano(ms*1000000);
                        } break;
                        // %N (code 8) must match but is not stored.
                        default: break;
                    }
                }
            } catch(Exception e) {
                fxUtils.ErrorDialog("Pattern", "Pattern not match "+m.group());
                return null;
            }
        }

        return dt;
    }

    // replaces a placeholder with a capture group and records its field code in list
    private String regstrReplace(String regstr, String grstr, List<Integer> list) {
        switch(grstr) {
            // String.replace substitutes every occurrence while each find adds one code, so a
            // repeated placeholder still pairs each group with a code in position order.
            case "%Y": list.add(0); return regstr.replace(grstr, "([1-2][0-9][0-9][0-9])");
            case "%y": list.add(1); return regstr.replace(grstr, "([0-9][0-9])");
            case "%M": list.add(2); return regstr.replace(grstr, "([0-1][0-9])");
            case "%D": list.add(3); return regstr.replace(grstr, "([0-3][0-9])");
            case "%h": list.add(4); return regstr.replace(grstr, "([0-2][0-9])");
            case "%m": list.add(5); return regstr.replace(grstr, "([0-5][0-9])");
            case "%s": list.add(6); return regstr.replace(grstr, "([0-6][0-9])");
            case "%S": list.add(7); return regstr.replace(grstr, "([0-9][0-9][0-9])");
            case "%N": list.add(8); return regstr.replace(grstr, "([0-9]+)");
            default: {
                fxUtils.ErrorDialog("Pattern", grstr+" is unknown. ");
                return null;
            }
        }
    }
    
    private boolean makePatternList(String regstr, boolean numflag) {
        patList.clear();
        grList.clear();
        if(regstr.isEmpty()) { return false; }

        String[] strs = regstr.split("\\\\|/");
        for(String str: strs) {
            if(!makePattern(str, numflag)) {
                return false;
            }
        }
        return true;
    }
    
    private boolean makePattern(String regstr, boolean numflag) {
        List<Integer> list = new ArrayList<>();
        try {
            String regpat = "%Y|%y|%M|%D|%h|%m|%s|%S";
            if(numflag) { regpat += "|%N"; }
            Pattern p = Pattern.compile(regpat);
            // Dots are escaped before the wildcard is expanded; in the other order, the dot of .*
            // would be escaped too.
            regstr = regstr.replace(".", "\\.");
            regstr = regstr.replace("*", ".*");
            // The matcher keeps scanning this version of the string while regstr is rebuilt, so
            // codes are recorded in left-to-right placeholder order, which is also the group
            // order.
            Matcher m = p.matcher(regstr);

            while(m.find()) {
                regstr = regstrReplace(regstr, m.group(), list);
                if(regstr == null) { return false; }
            }
        } catch(Exception e) {
            fxUtils.ErrorDialog("Pattern", regstr+" pattern error. " + e.getMessage());
        }
        try {
            // A segment is added only if its final regex compiles, which keeps patList and grList
            // the same length.
            Pattern pat = Pattern.compile(regstr);
            patList.add(pat);
            grList.add(list);
        } catch(Exception e) {
            fxUtils.ErrorDialog("Pattern", regstr+" pattern error. " + e.getMessage());
            return false;
        }
        return true;
    }
}
