/*
 * Connects the viewer's controls to the plot. setSetting builds a time-stamped file index, a point
 * file reader and the graph from one Setting object, then draws the color legend. SetViewTime then
 * loads the file picked for a chosen time into the graph, which needs the objects built by
 * setSetting. Status messages go to stsText.
 */
package xyplot;

import PrileRio.ScGraph.ScCanvas;
import PrileRio.TimeFiles;

import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class XYPlotViewerController implements Initializable 
{
    TimeFiles timeFiles;
    XYPlotGraph xyPlot;
    XYValSizeFile xyvsFile;
    VColorBar vcBar;
    boolean geoCoord;
    Charset file_cs;
    ScCanvas vcCanvas;
    
    @FXML
    private Label stsText;
    @FXML
    private Pane pane;
    @FXML
    private VBox vBox;
    @FXML
    private GridPane vcGrid;
    
    /**
     * Swaps the legend: removes the old grid from vBox and appends a new one built by the color
     * bar.
     */
    private void drawRegend() 
    {
        if(vcBar == null) return;
        vBox.getChildren().remove(vcGrid);
        vcGrid = vcBar.MakeRegend(true, true);
        vBox.getChildren().add(vcGrid);
    }
    
    public void setSetting(Setting setting)
    {
        vcBar = setting.getVCBar();
        
        geoCoord = setting.getGeoCoord();
        file_cs = setting.getFileCharset();
        
        timeFiles = new TimeFiles();
        // A negative search result only sets a status message; the rest of the setup still runs.
        if(timeFiles.Search(setting.getRootPath(), 
                setting.getFilePattern(), 0,
                setting.getTimeRangeFix(),
                setting.getStTimeRange(),
                setting.getEnTimeRange()) < 0)
            stsText.setText("file not found.");
        
        // The reader keeps only points inside these map bounds, which are the same bounds passed
        // to the graph.
        xyvsFile = new XYValSizeFile(
                pane.getScene().getWindow(), 
                setting.getMapStX(), 
                setting.getMapStY(), 
                setting.getMapEnX(), 
                setting.getMapEnY());
        
        xyPlot = new XYPlotGraph(pane);
        // Either a solid fill or an image; a failed image load shows its own dialog and leaves the
        // solid fill in place.
        if(setting.getMapFill()){
            xyPlot.setMapFillSetting(setting.getMapColor());
        }else{
            xyPlot.setMapImageSetting(setting.getMapPath(), 
                    setting.getClipImage(),
                    setting.getClip(), 
                    setting.getAspectRatioFix());
        }
        xyPlot.setMapSetting(setting.getGeoCoord(),
                setting.getMapStX(),
                setting.getMapStY(), 
                setting.getMapEnX(), 
                setting.getMapEnY(), 
                setting.getGrid(),
                setting.getGridColor(),    
                setting.getGridXStart(),
                setting.getGridXStep(),
                setting.getGridXDigit(),
                setting.getGridYStart(),
                setting.getGridYStep(),
                setting.getGridYDigit());

        xyPlot.SetPlotSetting(vcBar,setting.getValClip(), 
                setting.getPlotRange(),
                setting.getRangeClip(),
                setting.getPlotSize(),
                setting.getPlotType());
        
        drawRegend();
    }
    
    /**
     * Returns 0 after loading, −1 when no suitable file exists (the graph is cleared), and −2 when
     * reading throws. A Read that returns false leaves the previous points on screen.
     */
    public int SetViewTime(LocalDateTime date)
    {
        if(timeFiles.NewerSearch(date) <= 0){
            stsText.setText("file not found.");
            xyPlot.setXYValSizeList(null);
            return -1;
        }
        
        // Loads the file chosen by getClosestPastFile; null means no file qualified.
        Path path = timeFiles.getClosestPastFile(date);
        if(path == null){
            stsText.setText("closest file not found.");
            xyPlot.setXYValSizeList(null);
            return -1;
        }
        try{
            if(xyvsFile.Read(path.toString(), 
                file_cs, geoCoord, true)){
                // The graph receives the reader's own list, which the next Read clears and
                // refills.
                xyPlot.setXYValSizeList(xyvsFile.getList());
            }
            
        }catch(Exception e){
            stsText.setText("read error. " + e.getMessage());
            return -2;
        }
        stsText.setText(path.getFileName().toString());
        return 0;
    }
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }    
    
}
