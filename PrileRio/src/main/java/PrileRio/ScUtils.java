/*
 * Stateless static helpers for decoding BCD times, saving and loading beans as XML, turning bytes
 * into an int, loading a channel table, and reporting paths, memory use, short number text and
 * recursive deletion. Failures come back as false or null, and are also logged, printed or shown
 * in a JavaFX dialog depending on the method. ReadChTable hands each table line to WinChannel and
 * reports problems to the user through FxUtils.
 */
package PrileRio;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.Window;

public class ScUtils {

    /**
     * Each nibble is one decimal digit: 0x59 gives 5*10 + 9 = 59.
     */
    public static int BcdToInt(byte bcd) {
        return (((bcd & 0xF0)>>4) * 10)
             + (bcd & 0x0F);
    }
    
    /**
     * The first byte is a two-digit year, with 00–69 becoming 20xx and 70–99 becoming 19xx, so the
     * array needs at least one byte. The array length decides how many later fields are read: 3
     * gives the date only, and 4, 5 or 6 add hour, minute and second. Fields not read are zero,
     * any other length returns null, and out-of-range field values make LocalDateTime.of throw.
     */
    public static LocalDateTime BcdToLocalDateTime(byte[] bcd) {
        int year = BcdToInt(bcd[0]);
        if(year < 70) {
            year += 2000;
        }
        else {
            year += 1900;
        }
        switch(bcd.length) {
            case 3: // year,month,day
                return LocalDateTime.of(year, 
                        BcdToInt(bcd[1]),
                        BcdToInt(bcd[2]),
                        0,0);            
            case 4: // year,month,day,hour
                return LocalDateTime.of(year, 
                        BcdToInt(bcd[1]),
                        BcdToInt(bcd[2]),
                        BcdToInt(bcd[3]),
                        0);            
            case 5: // year,month,day,hour,min
                return LocalDateTime.of(year, 
                        BcdToInt(bcd[1]),
                        BcdToInt(bcd[2]),
                        BcdToInt(bcd[3]),
                        BcdToInt(bcd[4]));            
            case 6: // year,month,day,hour,min,sec
                return LocalDateTime.of(year, 
                        BcdToInt(bcd[1]),
                        BcdToInt(bcd[2]),
                        BcdToInt(bcd[3]),
                        BcdToInt(bcd[4]),
                        BcdToInt(bcd[5]));            
        }
        return null;
    }
    
    /**
     * Creates any missing parent folders, then writes obj as a JavaBeans XML document. Returns
     * true once the encoder has been closed, or false after logging a failure.
     */
    public static boolean WriteXML(String fname, Object obj) {
        
        try {
            File f = new File(fname);
            File parentDir = f.getParentFile();
            if(parentDir != null) {
                if(!parentDir.exists()) {
                    parentDir.mkdirs();
                }
            }
            try (XMLEncoder enc = new XMLEncoder(
                    new BufferedOutputStream(
                            new FileOutputStream(fname))) {
                // Charset は名前で保存する (実装クラスが非公開のため)
                @Override
                public PersistenceDelegate getPersistenceDelegate(Class<?> type) {
                    // Charset is abstract, so every instance belongs to a subclass;
                    // isAssignableFrom matches them all, and each one is rebuilt on decoding
                    // through Charset.forName with its name.
                    if(type != null && Charset.class.isAssignableFrom(type)) {
                        return new PersistenceDelegate() {
                            @Override
                            protected Expression instantiate(Object old, Encoder out) {
                                return new Expression(old, Charset.class, "forName", new Object[]{((Charset)old).name()});
                            }
                        };
                    }
                    return super.getPersistenceDelegate(type);
                }
            }) {
                enc.writeObject(obj);
            }
            return true;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ScUtils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(ScUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Returns the first object in the file, or null. A missing file gives null without a log
     * entry, while other errors are logged; callers cast the result themselves.
     */
    public static Object ReadXML(String fname) {
        try {
            try (XMLDecoder dec = new XMLDecoder(
                    new BufferedInputStream(
                            new FileInputStream(fname)))) {
                return dec.readObject();
            }
        } catch (FileNotFoundException ex) {
        } catch (Exception ex) {
            Logger.getLogger(ScUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    /**
     * Right-aligns up to four bytes into a big-endian int without sign extension, so buf must hold
     * at most four bytes: {0x01, 0x02} becomes 00 00 01 02 = 258, and {0xFF} gives 255.
     */
    public static int ConvertByteToInt(byte[] buf) {
        byte tmp[] = {0,0,0,0};
        
        int j = 4 - buf.length;
        for(int i = 0; i < buf.length; i++) {
            tmp[j + i] = buf[i];
        }
        return ByteBuffer.wrap(tmp).order(ByteOrder.BIG_ENDIAN).getInt();
    }
    
    /**
     * Returns the channels in file order, or null after an error dialog if the file cannot be
     * read. Lines that fail to parse and repeated channels are skipped, the first line for a
     * channel wins, and all such problems are shown together in one warning once reading ends.
     */
    public static List<WinChannel> ReadChTable(Window owner, File f, Charset cs) {
        String errstr = "";
        Map<Integer, WinChannel> map = new LinkedHashMap<>();
        
        try {
            try (BufferedReader br = Files.newBufferedReader(f.toPath(), cs)) {
                String line;
                int cnt = 0;
                
                while((line = br.readLine()) != null) {
                    // cnt counts every physical line, comments and blank lines included, so the
                    // reported numbers match the file's lines counted from 1.
                    cnt++;
                    // A comment must start in the first column: this check runs before trimming,
                    // so an indented '#' line goes on to the parser.
                    if(!line.isEmpty() && line.charAt(0) == '#') continue;

                    // Tabs become spaces before trimming, so parseWINTable only ever sees space
                    // separators.
                    line = line.replaceAll("\t", " ");
                    line = line.trim();
                    if(line.isEmpty()) continue;
                    
                    WinChannel wch = new WinChannel();
                    if(!wch.parseWINTable(line)) {
                        errstr += String.valueOf(cnt) + " line format error.\n";
                        continue;
                    }
                    if(map.containsKey(wch.getCh())) {
                        errstr += String.valueOf(cnt) + " line duplicate channel [" + wch.getChStr() + "]\n";
                        continue;
                    }
                    
                    map.put(wch.getCh(), wch);
                }
            }
        }
        catch(Exception e) {
            FxUtils.ErrorDialog(owner, "ChTable", "Read error. " + e.getMessage());
            return null;
        }
        if(!errstr.isEmpty()) {
            FxUtils.WarningDialog(owner, "Read ChTable", errstr);
        }
        
        return new ArrayList<>(map.values());
    }
    
    /**
     * clspath names a system property whose value is taken as a path. Returns its absolute form
     * cut just after the last separator, so /opt/app/run.jar gives /opt/app/; if there is no
     * separator, an empty string is returned.
     */
    public static String GetCurrentPath(String clspath) {
        String cp = System.getProperty(clspath);
        String fs = System.getProperty("file.separator");
        String acp = new java.io.File(cp).getAbsolutePath();
        int p = 0;
        int q;
        while((q = acp.indexOf(fs, p)) >= 0) {
            p = q+1;
        }
        return acp.substring(0, p);
    }
    
    public static String GetGCMemStr() {
        // Used memory is total minus free, and every figure is in bytes.
        long tm = Runtime.getRuntime().totalMemory();
        long fm = Runtime.getRuntime().freeMemory();
        long mm = Runtime.getRuntime().maxMemory();
        
        return String.format("GC Use:%d Total:%d FreeMem:%d MaxMem:%d", 
                    tm - fm, tm, fm, mm);
    }
    
    /**
     * Returns whichever of Double.toString and three-decimal scientific notation is shorter, the
     * plain form on a tie: 0.0001 gives 1.0E-4 (6 characters against 9), and 123456789.123 gives
     * 1.235e+08.
     */
    public static String DblToShortStr(double val) {
        String f = Double.toString(val);
        String e = String.format("%.3e", val);
        
        if(f.length() > e.length()) {
            return e;
        }
        return f;
    }

    /**
     * Deletes path and, if it is a directory, everything under it. The walk stops at the first
     * failure, whose trace is printed, and false is returned with whatever was already deleted
     * left gone.
     */
    public static boolean DeleteFiles(Path path) {
        try {
            Files.walkFileTree(path, new DeleteVisitor());
            return true;
        } 
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Files are removed as they are visited, and each directory only after its contents, since
     * postVisitDirectory runs last for each directory; an error while listing a directory is
     * rethrown to end the walk.
     */
    private static class DeleteVisitor extends SimpleFileVisitor<Path> {
        @Override
        public FileVisitResult visitFile(
                Path path, BasicFileAttributes attributes)
                throws IOException {
            System.out.println("delete file : " + path.getFileName());
            Files.delete(path);
            return checkNotExist(path);
        }
 
        @Override
        public FileVisitResult postVisitDirectory(Path path, IOException exception)
                throws IOException {
            if (exception == null) {
                System.out.println("delete directory : " + path.getFileName());
                Files.delete(path);
                return checkNotExist(path);
            } else {
                throw exception;
            }
        }
        
        /**
         * Checks that the delete really took effect; if the path still exists, an IOException with
         * no message ends the walk.
         */
        private static FileVisitResult checkNotExist(Path path)
                throws IOException {
            if (!Files.exists(path)) {
                return FileVisitResult.CONTINUE;
            }
            throw new IOException();
        }
    }
}
