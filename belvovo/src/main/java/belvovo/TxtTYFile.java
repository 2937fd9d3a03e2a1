/*
 * Reads a text file of timestamped rows into a TYPoints series, or counts how many value columns
 * follow the timestamp. Each line that is not a comment or blank is split on a separator. The
 * timestamp comes either from a DateTimeFormatter pattern applied to the start of the line or,
 * when the pattern is null, from six leading fields: year, month, day, hour, minute and seconds.
 * Both public operations share this line cleanup and timestamp parsing, and report problems
 * through FxUtils dialogs tied to the stored or given owner window.
 */
package belvovo;

import PrileRio.FxUtils;

import java.io.BufferedReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import javafx.stage.Window;

/**
 * Text Time-Series File
 * Each data line starts with a timestamp followed by value columns.
 * Lines starting with '#' are comments.
 */
public class TxtTYFile {
    
    /**
     * Owner for the overloads that take no window; the no-argument constructor leaves it null.
     */
    Window owner;

    public TxtTYFile() {
        this.owner = null;
    }
    
    public TxtTYFile(Window owner_window) {
        this.owner = owner_window;
    }

    public int getColumnCount(String fname, Charset cs,String dtFormat,String sep) {
        return getColumnCount(this.owner, fname,cs ,dtFormat,sep );
    }
    
    /**
     * Returns the number of words beyond the timestamp fields on the first line that has more
     * words than the timestamp needs and a parsable timestamp. Returns -1 after a read error and 0
     * when no such line exists. Example: pattern "yyyy/MM/dd HH:mm" with separator " " gives
     * needCol 2, so "2020/01/02 03:04 1.5 2.5" returns 2.
     */
    public int getColumnCount(Window owner_window,String fname, Charset cs,String dtFormat,String sep) {
        
        int needCol;
        boolean finalFormat = false;
        if( dtFormat == null ) finalFormat = true;
        if( finalFormat ) {
            needCol = 6;
        } else {
            // The pattern is split with the data separator, so needCol counts how many words the
            // timestamp itself occupies.
            String[] sepstr = dtFormat.split(sep);
            needCol = sepstr.length;
        }
        
        try  (BufferedReader br = Files.newBufferedReader( Paths.get(fname), cs)) {
            while (true) {
                String line = br.readLine();
                if (line == null) break;
                if ( line.startsWith("#") ) continue;
                // Tabs become spaces so the whitespace split treats both alike.
                line = line.replaceAll("\t", " ");
                line = line.trim();
                if( line.isEmpty() ) continue;
                String[] words;
                if( sep.equals(" ") ){
                    words = line.split("[\\s]+");
                } else {
                    words = line.split(sep);
                }
                // Strictly greater, so a line holding only a timestamp is not accepted.
                if( words.length > needCol ) {
                    LocalDateTime timestamp;
                    if( finalFormat ) {
                        timestamp = parseFinalTimeStamp(words);
                    } else {
                        timestamp = parseTimeStamp( dtFormat, line);
                    }
                    if( timestamp==null ) continue;
                    return words.length - needCol;
                }
            }            
            
        } catch (Exception ex) {
            FxUtils.ErrorDialog(owner_window,"Text TY Data File","Read error. " + ex.getMessage());
            return -1;
        }
        
        FxUtils.ErrorDialog(owner_window,"Text TY Data File","Time+Column not found.");
        return 0;
    }
    
    public TYPoints Read (String fname,Charset cs,String dtFormat,String sep,int valCol,TYPoints typ) {
        return Read( this.owner, fname, cs, dtFormat, sep,valCol,typ);
    }
    
    /**
     * valCol is 1-based among the value columns: the value is words[timestamp fields + valCol -
     * 1], e.g. words[7] for a null pattern and valCol 2. A given typ is cleared and refilled. Bad
     * lines are skipped and listed in one warning; an I/O error returns null.
     */
    public TYPoints Read (Window owner_window,String fname,Charset cs,String dtFormat,String sep,int valCol,TYPoints typ) {

        String errstr="";
        if( typ==null ) 
            typ = new TYPoints();
        else
            typ.Clear();
        
        int needCol;
        boolean finalFormat = false;
        if( dtFormat == null ) finalFormat = true;
        if( finalFormat ) {
            needCol = 6+valCol;
        } else {
            String[] sepstr = dtFormat.split(sep);
            needCol = sepstr.length+valCol;
        }
        
        try  (BufferedReader br = Files.newBufferedReader( Paths.get(fname), cs)) {
            int cnt = 0;
            while (true) {
                String line = br.readLine();
                if (line == null) break;
                // Counted before the comment check, so reported numbers match physical file lines.
                cnt++;
                if ( line.startsWith("#") ) continue;
                line = line.replaceAll("\t", " ");
                
                if( finalFormat ) {
                    // Puts a space before a minus that directly follows a digit, so "30.0-1.5"
                    // becomes "30.0 -1.5" and a negative number stuck to the previous field splits
                    // into its own word.
                    line = line.replaceAll("([0-9])-([0-9])", "$1 -$2" );
                }
                line = line.trim();
                if( line.isEmpty() ) continue;
                String[] words;
                if( sep.equals(" ") ){
                    words = line.split("[\\s]+"); // " "で分けると空白が含まれてしまう。連続した空白も１個として扱う。
                } else {
                    words = line.split(sep);
                }
                
                // Short lines are recorded and skipped rather than ending the read.
                if( words.length < needCol ) {
                    errstr += String.valueOf(cnt) + " line format error.\n";
                    continue;
                }
                
                LocalDateTime timestamp;
                if( finalFormat ) {
                    timestamp = parseFinalTimeStamp(words);
                } else {
                    timestamp = parseTimeStamp( dtFormat, line);
                }
                if( timestamp==null ) {
                    errstr += String.valueOf(cnt) + " line wrong timestamp.\n";
                    continue;
                }
                
                double data;
                try {
                    data = Double.parseDouble(words[needCol-1]);
                } catch (NumberFormatException ex) {
                    errstr += String.valueOf(cnt) + " line wrong value.\n";
                    continue;
                }
                typ.AddData(timestamp, data);
            }
        } catch (Exception ex) {
            FxUtils.ErrorDialog(owner_window,"Text TY Data File","Read error. " + ex.getMessage());
            return null;
        }
        
        if( !errstr.isEmpty() ) FxUtils.WarningDialog(owner_window,"Read Text TY Data File",errstr);
        return typ;
        
    }
    
    /**
     * Parses only the first dtFormat.length() characters of the whole line, which fits patterns
     * whose text has the same length, such as "yyyy/MM/dd HH:mm" and "2020/01/02 03:04". Returns
     * null when the line is shorter or does not match.
     */
    private LocalDateTime parseTimeStamp(String dtFormat ,String line) {

        try {
            String str = line.substring(0, dtFormat.length());
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern(dtFormat);
            return LocalDateTime.parse(str, dtf);
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Two-digit years pivot at 70: 85 gives 1985 and 05 gives 2005. The seconds field may be
     * fractional or negative and is truncated to milliseconds, so 12.3456 adds 12345 ms and -1.5
     * subtracts 1500 ms. Returns null on any bad or missing field.
     */
    private LocalDateTime parseFinalTimeStamp(String[] words) {
        try {
            int Y = Integer.parseInt(words[0]);
            if( Y<0 ) return null;
            if( Y<100 ){
                if( Y>=70 ) Y+=1900; else Y+=2000;
            }
            int M = Integer.parseInt(words[1]);
            int D = Integer.parseInt(words[2]);
            int h = Integer.parseInt(words[3]);
            int m = Integer.parseInt(words[4]);
            LocalDateTime t = LocalDateTime.of(Y, M, D, h, m);
            
            double stmp = Double.parseDouble(words[5]);
            if( stmp<0 ) {
                long ms = (long)( stmp *-1000);
                t = t.minus(ms, ChronoUnit.MILLIS);
            } else {
                long ms = (long)( stmp *1000);
                t = t.plus(ms, ChronoUnit.MILLIS);
            }
            
            return t;
        } catch (Exception ex) {
            return null;
        }
    }
    
}
