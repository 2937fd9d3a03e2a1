/*
 * Reads a text file of points into a reusable list, keeping only points inside the map bounds
 * given at construction. Per-line format errors are collected into one warning. The errdialog flag
 * decides whether messages go to dialogs or to standard output.
 */
package xyplot;

import PrileRio.FxUtils;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.Window;

public class XYValSizeFile 
{
    private final ArrayList<XYValSize> xyvsList;
    private final FxUtils fxUtils;
    
    /**
     * StY is the top bound, so a kept point satisfies EnY ≤ Y ≤ StY.
     */
    private final double StY;
    private final double StX;
    private final double EnY;
    private final double EnX;
    
    public XYValSizeFile(
            Window owner,
            double stx,double sty,
            double enx,double eny)
    {
        xyvsList = new ArrayList<>();
        
        StY = sty;
        StX = stx;
        EnY = eny;
        EnX = enx;
        
        fxUtils = new FxUtils(owner);
    }
    
    /**
     * Returns false if the path is not a file or if reading throws; otherwise returns true, even
     * when some lines were rejected. The list is cleared only after the file check passes, so a
     * missing file leaves the previous points.
     */
    public boolean Read(
            String path,
            Charset cs,
            boolean geoCoord,
            boolean errdialog)
    {
        String errstr="";
        
        File xyvsFile = new File(path);
        if(!xyvsFile.isFile()){
            if(errdialog){
                fxUtils.ErrorDialog("XYValSize File", 
                        xyvsFile.toString() + " is not file.");
            }else{
                System.out.println(xyvsFile.toString() + " is not file.");
            }
            return false;
        }

        xyvsList.clear();
        try (BufferedReader br = 
                Files.newBufferedReader(xyvsFile.toPath(), cs)) {
            String line;
            // Counts every physical line, including comments and blanks, so error messages give
            // the line number in the file.
            int cnt = 0;
            while((line = br.readLine()) != null){
                cnt ++;
                if(!line.isEmpty() && line.charAt(0) == '#') continue;
                line = line.replaceAll("\t", " ");
                line = line.trim();
                if(line.isEmpty()) continue;
                XYValSize xyvs = new XYValSize();
                if(!xyvs.parseCSV(line,geoCoord)){
                    errstr += String.valueOf(cnt) + " line format error.\n";
                }else{
                    // Across the ±180 line, non-negative longitudes must be at least StX and
                    // negative ones at most EnX. With StX 170 and EnX −170, the values 175 and
                    // −175 are kept and 0 is dropped.
                    if(geoCoord){
                        if(StX < EnX){
                            if(xyvs.X < StX || xyvs.X > EnX)
                                continue;
                        }else{
                            if(xyvs.X >= 0){
                                if(xyvs.X < StX) continue;
                            }else{
                                if(xyvs.X > EnX) continue;
                            }
                        }
                    }else{
                        if(xyvs.X < StX || xyvs.X > EnX)
                            continue;
                    }
                    // Points outside the bounds are dropped silently and are not reported as
                    // format errors.
                    if(xyvs.Y < EnY || xyvs.Y > StY)
                        continue;
                    xyvsList.add(xyvs);
                }
            }
        }catch(Exception e){
            if(errdialog){
                fxUtils.ErrorDialog("XYValSize File", 
                        xyvsFile.toString() + " Read error. " + e.getMessage());
            }else{
                System.out.println(xyvsFile.toString() + 
                    " Read error. " + e.getMessage());
            }
            return false;
        }

        if(!errstr.isEmpty())
            if(errdialog){
                fxUtils.WarningDialog("XYValSize File Read", errstr);
            }else{
                System.out.println("XYValSize File Read: " + errstr);
            }
        return true;
    }
    
    public List<XYValSize> getList()
    {
        // Returns the internal list itself, so a later Read changes what the caller holds.
        return xyvsList;
    }
}
