/*
 * Loads a text file of geographic points, parses each line into a GeoPoint, and keeps only the
 * points inside a longitude/latitude window given at construction. Read skips all work when the
 * file's modification time matches the one recorded after the last complete load, so calling it
 * again is cheap. getPntList hands out the same list object that Read clears and refills. Problems
 * go to a dialog or to standard output, chosen by the errdialog flag. Malformed lines are
 * collected into one warning, and the load still succeeds.
 */
package epicenter;

import PrileRio.FxUtils;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.Window;

public class GeoPointFile {

    private final File PntFile;
    private final Charset PntEncode;
    private final List<GeoPoint> PntList;
    private final FxUtils fxUtils;
    private long lastModified;

    private double StLat;
    private double StLon;
    private double EnLat;
    private double EnLon;

    /**
     * Arguments come in lon, lat order while the fields are listed lat first, so swapping
     * arguments silently changes the filter window.
     */
    public GeoPointFile(Window owner, String path, Charset cs,
                        double stlon, double stlat, double enlon, double enlat) {
        PntFile = new File(path);
        PntEncode = cs;
        PntList = new ArrayList<>();

        StLat = stlat;
        StLon = stlon;
        EnLat = enlat;
        EnLon = enlon;

        lastModified = 0;
        fxUtils = new FxUtils(owner);
    }

    public boolean Read(boolean errdialog) {
        String errstr = "";
        if (!PntFile.isFile()) {
            if (errdialog) {
                fxUtils.ErrorDialog("Point File", PntFile.toString() + " is not file.");
            } else {
                System.out.println(PntFile.toString() + " is not file.");
            }
            return false;
        }

        // An unchanged timestamp means the list already holds this file's filtered points, so it
        // is kept as is.
        if (lastModified == PntFile.lastModified()) {
            return true;
        }
        // The list is emptied before reading, so if reading then throws, it holds only the lines
        // read so far.
        PntList.clear();

        try (BufferedReader br = Files.newBufferedReader(PntFile.toPath(), PntEncode)) {
            String line;
            int cnt = 0;
            while ((line = br.readLine()) != null) {
                // Counts every physical line, comments and blanks included, so reported numbers
                // match the file's 1-based line numbers.
                cnt++;
                // Only a '#' in the first column marks a comment; an indented '#' line reaches
                // parse.
                if (line.startsWith("#")) {
                    continue;
                }
                //区切り文字がタブの場合、スペースに置換
                line = line.replaceAll("\t", " ");
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                GeoPoint geopnt = new GeoPoint();
                if (!geopnt.parse(line)) {
                    // A bad line is noted and skipped, and all notes are shown together once the
                    // whole file is read.
                    errstr += String.valueOf(cnt) + " line format error." + "\n";
                    continue;
                }
                //経度の範囲チェック
                if (StLon < EnLon) {
                    if (geopnt.Longitude < StLon || geopnt.Longitude > EnLon) {
                        continue;
                    }
                } else {
                    // When StLon is not below EnLon, the window wraps through ±180. With StLon 170
                    // and EnLon -170, the values 175 and -175 are kept, while 160 and -160 are
                    // dropped.
                    if (geopnt.Longitude >= 0 && (geopnt.Longitude < StLon)) {
                        continue;
                    }
                    if ((geopnt.Longitude < 0) && (geopnt.Longitude > EnLon)) {
                        continue;
                    }
                }
                //緯度の範囲チェック
                if ((geopnt.Latitude < EnLat) || (geopnt.Latitude > StLat)) {
                    continue;
                }

                // Latitude passed only if EnLat <= lat <= StLat, so StLat must be the larger
                // value; with 45.33 and 20.26 a point at 50.0 is dropped.
                PntList.add(geopnt);
            }
        } catch (Exception e) {
            if (errdialog) {
                fxUtils.ErrorDialog("Point File", PntFile.toString() + " Read error. " + e.getMessage());
            } else {
                System.out.println(PntFile.toString() + " Read error. " + e.getMessage());
            }
            return false;
        }
        if (!errstr.isEmpty()) {
            if (errdialog) {
                fxUtils.WarningDialog("Point File Read", errstr);
            } else {
                System.out.println("Point File Read: " + errstr);
            }
        }

        // Recorded only after a read that did not throw, so a failed read is retried on the next
        // call.
        lastModified = PntFile.lastModified();
        return true;
    }

    public List<GeoPoint> getPntList() {
        // Returns the live list, which later Read calls clear and refill in place.
        return PntList;
    }

}
