/*
 * Drives the epicenter viewer window: setSetting builds a magnitude legend, a map plot with
 * optional point markers and an epicenter data reader from a Setting. SetViewTime then rereads the
 * data file, plots the events inside a time window that ends at the given moment, and shows the
 * latest event in the status label. setSetting must run first, after the pane is inside a scene
 * that is attached to a window, because it opens the data files with that window as owner and sets
 * the fields SetViewTime uses.
 */
package epicenter;

import PrileRio.ScGraph.ScTime;

import java.net.URL;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ResourceBundle;
import java.util.SortedMap;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

public class EpiCenterViewerController implements Initializable {

    @FXML
    private Label stsText;
    @FXML
    private Pane pane;
    @FXML
    private Pane regendPane;

    /**
     * Both are created by setSetting and are null before it runs.
     */
    EpiPlot epiPlot;
    EpicenterFile epiFile;
    /**
     * Length of the plotted time window, copied from the setting.
     */
    private long periodMilli;
    
    
    public void setSetting(Setting setting) {
        // Setup magnitude regend
        regendPane.getChildren().add(EpiPlot.MakeMagRegend(
                setting.getMag99Disp(), 
                setting.getMagMinValue(), setting.getMagMinSize(), 
                setting.getMagMaxValue(), setting.getMagMaxSize()));
        // Make epicenter plot frame
        epiPlot = new EpiPlot(pane);
        epiPlot.setMapSetting(setting.getMapPath(), setting.getClipImage(), setting.getClip(), setting.getMapStLon(), setting.getMapStLat(), setting.getMapEnLon(), setting.getMapEnLat(),
                setting.getGrid(), setting.getGridColor(), setting.getGridLonStart(), setting.getGridLonStep(), setting.getGridLonDigit(), setting.getGridLatStart(), setting.getGridLatStep(), setting.getGridLatDigit(), 
                setting.getAspectRatioFix());
        // Make point list
        if (!setting.getPointPath().isEmpty()) {
            // Only points inside the map's longitude and latitude range are passed to the reader,
            // and the point list is handed to the plot only when the read succeeds and finds at
            // least one point.
            GeoPointFile pntFile = new GeoPointFile(pane.getScene().getWindow(), setting.getPointPath(), setting.getPointCharset(), setting.getMapStLon(), setting.getMapStLat(), setting.getMapEnLon(), setting.getMapEnLat());
            if (pntFile.Read(false) && pntFile.getPntList().size() > 0) {
                epiPlot.setPointList(pntFile.getPntList(), setting.getPointSize(), setting.getPointColor());
            }
        }
        epiPlot.setEpiSetting(
                setting.getMag99Disp(), 
                setting.getMagMinValue(), setting.getMagMinSize(), setting.getMagMaxValue(), setting.getMagMaxSize(), 
                setting.getDepMinVal(), setting.getPastDepMinColor(), setting.getLatestDepMinColor(), setting.getDepMaxVal(), setting.getPastDepMaxColor(), setting.getLatestDepMaxColor());
        // Make epicenter info list
        epiFile = new EpicenterFile(pane.getScene().getWindow(), setting.getEpiPath(), setting.getEpiCharset(), setting.getMapStLon(), setting.getMapStLat(), setting.getMapEnLon(), setting.getMapEnLat());
        // The first read is done here, and every SetViewTime call rereads the file so that entries
        // added later are picked up.
        epiFile.Read(false);
        // time period
        periodMilli = setting.getPeriodMilli();
    }

    public int SetViewTime(LocalDateTime date) {
        // read data file
        epiFile.Read(false);
        // plot epicenter
        LocalDateTime st = date.minus(periodMilli, ChronoUnit.MILLIS);
        SortedMap<LocalDateTime, EpicenterData> map = epiFile.getEpiMap(st, date);
        epiPlot.setEpiMap(map);
        // status text
        if (!map.isEmpty()) {
            // The map is sorted by occurrence time, so lastKey gives the most recent event in the
            // window.
            EpicenterData ed = map.get(map.lastKey());
            stsText.setText(String.format("%s lat:%f lon:%f dep:%.3f mag:%.1f",
                    ed.OccurTime.format(ScTime.dtmf), ed.Latitude, ed.Longitude, ed.Depth, ed.Magnitude));
        } else {
            stsText.setText("Not found data : " + date.format(ScTime.dtmf));
        }
        return 0;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

}
