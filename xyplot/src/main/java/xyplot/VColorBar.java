/*
 * Keeps a list of value-colour stops and maps any value to a colour, clamping at the ends and
 * blending RGB linearly between neighbouring stops. getColor feeds the drawing methods, which
 * paint a gradient one pixel line at a time across a canvas rectangle. MakeRegend wraps such a
 * canvas with min and max labels in a GridPane. ReadFile replaces the list from a text file of
 * "value webcolor" lines, sorted by value with duplicates dropped, and SaveFile writes it back in
 * the same form. Colour lookup and drawing treat the first entry as lowest and the last as
 * highest.
 */
package xyplot;

import PrileRio.FxUtils;
import PrileRio.ScGraph.ScCanvas;
import PrileRio.ScUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import javafx.geometry.Insets;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Window;

public class VColorBar {
    
    /**
     * Expected in ascending value order. ReadFile and Sort produce that order, while addVColor and
     * setVColorList keep whatever order they are given.
     */
    private List<VColor> vcList;
    /**
     * Set by MakeRegend and read by the legend canvas's draw, so that drawing keeps the
     * orientation chosen there.
     */
    private boolean isHorizontal;
    private boolean isAscending;
    private ScCanvas vcCanvas;
    
    public VColorBar() {
        vcList = new ArrayList<>();
        vcCanvas = null;
    }
    
    public void SetDefault() {
        vcList.clear();
        vcList.add(new VColor(-1.0, Color.BLUE));
        vcList.add(new VColor(0.0, Color.YELLOW));
        vcList.add(new VColor(1.0, Color.RED));
    }
    
    public List<VColor> getVColorList() { return vcList; }
    /**
     * Stores the given list itself, not a copy.
     */
    public void setVColorList(List<VColor> list) { vcList = list; }
    
    public void Sort() {
        // List.sort is stable, so stops with equal values keep their relative order.
        vcList.sort(Comparator.comparing(x->x.getValue()));
    }
    
    public void addVColor(VColor vc) { vcList.add(vc); }
    
    public VColor getFirstVColor() {
        if(vcList.isEmpty()) return null;
        return vcList.get(0);
    }
    
    public VColor getLastVColor() {
        if(vcList.isEmpty()) return null;
        return vcList.get(vcList.size()-1);
    }
    
    public Color getColor(double val) {
        // An empty list yields fully transparent black, so nothing visible is painted.
        if(vcList.isEmpty()) return Color.color(0,0,0,0);
        if (vcList.size() == 1) return vcList.get(0).getColor();
        VColor lowvc = vcList.get(0);
        // Values at or below the first stop, or at or above the last, take that stop's colour
        // unchanged.
        if (val <= lowvc.getValue()) return vcList.get(0).getColor();
        VColor highvc = vcList.get(vcList.size()-1);
        if (val >= highvc.getValue()) return vcList.get(vcList.size()-1).getColor();
        // Finds the first pair of neighbours that strictly encloses val, returning at once on an
        // exact match with a stop.
        for (int idx=0; idx<vcList.size(); idx++) {
            lowvc = vcList.get(idx);
            if (lowvc.getValue() == val) return lowvc.getColor();                            
            highvc = vcList.get(idx+1);
            if (lowvc.getValue() < val && highvc.getValue() > val) break;
        }
        // Fraction of the way from low to high. With the default stops and val 0.5: low is 0
        // (yellow 1,1,0) and high is 1 (red 1,0,0), so x = 0.5 and the result is r 1, g 0.5, b 0.
        double x = (val-lowvc.getValue())/(highvc.getValue()-lowvc.getValue());
        if (x<=0) return lowvc.getColor();
        if (x>=1) return highvc.getColor();
        Color minColor = lowvc.getColor();
        Color maxColor = highvc.getColor();
        double r = (maxColor.getRed()-minColor.getRed())*x + minColor.getRed();
        double g = (maxColor.getGreen()-minColor.getGreen())*x + minColor.getGreen();
        double b = (maxColor.getBlue()-minColor.getBlue())*x + minColor.getBlue();
        // Alpha is not blended, so the result is always fully opaque.
        return Color.color(r, g, b);
    }
    
    public boolean drawBarHorizontal(GraphicsContext gc, Rectangle rect,
            boolean ascending) {
        if(rect==null) return false;
        // save and restore keep the caller's fill and stroke settings unchanged after drawing.
        gc.save();
        gc.clearRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        // With no stops the bar spans -1 to 1. With one stop it spans that value to value+1, so
        // the per-pixel step below is never zero.
        double minVal = -1.0;
        double maxVal = 1.0;
        if (!vcList.isEmpty()) {
            minVal = vcList.get(0).getValue();
            if (vcList.size()>1)
                maxVal = vcList.get(vcList.size()-1).getValue();
            else 
                maxVal = minVal + 1.0;
        }
        // Value step per pixel column. For a width of 200 and stops from -1 to 1, p is 0.01, so
        // column 100 gets a value of about 0.
        double p = (maxVal - minVal)/rect.getWidth();        
        if(ascending) {
            double xst = rect.getX();
            double xen = rect.getX()+rect.getWidth();
            double v = minVal;
            for(double x=xst; x<xen; x+=1.0) {
                gc.setFill(getColor(v));
                gc.fillRect(x, rect.getY(), 1.0, rect.getHeight());
                v += p;
            }
        } else {
            // Starts at the rightmost column and walks left while v still starts at minVal, so the
            // minimum is painted at the right edge.
            double xen = rect.getX();
            double xst = rect.getX()+rect.getWidth()-1.0;
            double v = minVal;
            for(double x=xst; x>=xen; x-=1.0) {
                gc.setFill(getColor(v));
                gc.fillRect(x, rect.getY(), 1.0, rect.getHeight());
                v += p;
            }            
        }
        // The outline is drawn after the fill so it stays on top of the gradient.
        gc.setStroke(Color.BLACK);
        gc.strokeRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        gc.restore();
        return true;
    }
    
    public boolean drawBarVertical(GraphicsContext gc, Rectangle rect,
            boolean ascending) {
        if(rect==null) return false;
        gc.save();
        gc.clearRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        double minVal = -1.0;
        double maxVal = 1.0;
        if (!vcList.isEmpty()) {
            minVal = vcList.get(0).getValue();
            if (vcList.size()>1)
                maxVal = vcList.get(vcList.size()-1).getValue();
            else 
                maxVal = minVal + 1.0;
        }
        // Same mapping as the horizontal bar but per pixel row; ascending puts the minimum at the
        // top.
        double p = (maxVal - minVal)/rect.getHeight();        
        if(ascending) {
            double yst = rect.getY();
            double yen = rect.getY()+rect.getHeight();
            double v = minVal;
            for(double y=yst; y<yen; y+=1.0) {
                gc.setFill(getColor(v));
                gc.fillRect(rect.getX(), y, rect.getWidth(), 1.0);
                v += p;
            }
        } else {
            // Walks up from the bottom row, so the minimum is painted at the bottom edge.
            double yen = rect.getY();
            double yst = rect.getY()+rect.getHeight()-1.0;
            double v = minVal;
            for(double y=yst; y>=yen; y-=1.0) {
                gc.setFill(getColor(v));
                gc.fillRect(rect.getX(), y, rect.getWidth(), 1.0);
                v += p;
            }            
        }
        gc.setStroke(Color.BLACK);
        gc.strokeRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        gc.restore();
        return true;
    }
    
    public boolean drawBar(Canvas canvas, boolean horizontal, boolean ascending) {
        GraphicsContext gc = canvas.getGraphicsContext2D();
        // The bar always covers the whole canvas from its origin.
        Rectangle rect = new Rectangle(0,0,canvas.getWidth(), canvas.getHeight());
        if(horizontal) return drawBarHorizontal(gc, rect, ascending);
        else return drawBarVertical(gc, rect, ascending);
    }
    
    public boolean ReadFile(Window owner, File f, Charset cs) {
        String errstr = "";
        // Keying by value both sorts the stops and detects repeated values; the first line with a
        // given value is kept.
        TreeMap<Double, VColor> map = new TreeMap<>();
        try {
            try (BufferedReader br = Files.newBufferedReader(f.toPath(), cs)) {
                int cnt = 0;
                while(true) {
                    String line = br.readLine();
                    if(line==null) break;
                    // Counted before any line is skipped, so reported numbers match the file's
                    // physical lines, including comments and blanks.
                    ++cnt;
                    // Only a '#' in the first column marks a comment here. An indented '#' line
                    // reaches parseCSV after trimming and is reported as a format error.
                    if(line.startsWith("#")) continue; // comment line
                    line = line.replaceAll("\t", " ");
                    line = line.trim();
                    if(line.isEmpty()) continue; // blank line                    
                    VColor vc = new VColor();
                    if(!vc.parseCSV(line)) {
                        errstr += String.valueOf(cnt)+" line format error.\n";
                        continue;
                    }
                    if(map.containsKey(vc.getValue())) {
                        errstr += String.valueOf(cnt)+" line duplicate value ["
                                +vc.getValueStr()+ "]\n";
                        continue;
                    }
                    map.put(vc.getValue(), vc);
                }
            }
        } catch (Exception e) {
            // A read failure returns here before the list is touched, so the previous stops
            // remain.
            FxUtils.ErrorDialog(owner, "Value Color", "Read error. " + e.getMessage());
            return false;
        }
        // Format and duplicate problems are collected and shown in one warning, but the valid
        // lines are still loaded.
        if(!errstr.isEmpty()) {
            FxUtils.WarningDialog(owner, "Load Value Color", errstr);
        }
        // Replaces rather than merges. A file with no valid lines leaves the list empty yet still
        // returns true.
        vcList.clear();
        for(var vc : map.values()) {
            vcList.add(vc);
        }
        return true;
    }
    
    /**
     * Writes the stops in their current list order, one toCSV line each, in a form ReadFile can
     * load again. On a write failure it shows an error dialog and returns false.
     */
    public boolean SaveFile(Window owner, File f, Charset cs) {
        String errstr = "";
        try {
            try (BufferedWriter br = Files.newBufferedWriter(f.toPath(), cs)) {
                var it = vcList.iterator();
                while(it.hasNext()) {
                    var vc = it.next();
                    br.write(vc.toCSV());
                    br.newLine();
                }                
            }
        } catch (Exception e) {
            FxUtils.ErrorDialog(owner, "Value Color", "Write error. " + e.getMessage());
            return false;
        }
        return true;
    }
    
    /**
     * Needs at least one stop, since both labels read the first and last entries. Label placement
     * matches drawBar: the minimum goes left or top when ascending, and right or bottom otherwise.
     */
    public GridPane MakeRegend(boolean horizontal, boolean ascending) {
        GridPane grid = new GridPane();
        grid.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        isHorizontal = horizontal;
        isAscending = ascending;
        Label minlabel = new Label(ScUtils.DblToShortStr(getFirstVColor().getValue()));
        Label maxlabel = new Label(ScUtils.DblToShortStr(getLastVColor().getValue()));
        Pane pane = new Pane();
        // The pane takes all spare grid space, and the canvas below is bound to the pane's size,
        // so the bar fills the room the grid gives it.
        GridPane.setHgrow(pane, Priority.ALWAYS);
        GridPane.setVgrow(pane, Priority.ALWAYS);
        if(horizontal) {
            GridPane.setMargin(pane, new Insets(3.0));
            if(ascending) {
                grid.add(minlabel, 0, 0);            
                grid.add(pane, 1, 0);
                grid.add(maxlabel, 2, 0);        
            } else {
                grid.add(maxlabel, 0, 0);            
                grid.add(pane, 1, 0);
                grid.add(minlabel, 2, 0);        
            }
        } else {
            grid.setVgap(5.0);
            GridPane.setVgrow(pane, Priority.ALWAYS);
            if(ascending) {
                grid.add(minlabel, 0, 0);            
                grid.add(pane, 0, 1);
                grid.add(maxlabel, 0, 2);        
            } else {
                grid.add(maxlabel, 0, 0);            
                grid.add(pane, 0, 1);
                grid.add(minlabel, 0, 2);        
            }
        }
        // Each call creates a fresh canvas and replaces vcCanvas. The draw override reads that
        // field and the stored orientation flags rather than this call's arguments.
        vcCanvas = new ScCanvas() {
            @Override public void draw() {
                drawBar(vcCanvas, isHorizontal, isAscending);
            }
        };      
        pane.getChildren().clear();
        pane.getChildren().add(vcCanvas);
        vcCanvas.widthProperty().bind(pane.widthProperty());
        vcCanvas.heightProperty().bind(pane.heightProperty());
        return grid;
    }
}
