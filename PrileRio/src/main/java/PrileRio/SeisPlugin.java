/*
 * Declares what an implementation must provide: name and version, an active flag, loading, saving
 * and showing of settings, and a view that can be shown, closed and set to a time. Two nested
 * callback interfaces, registered through their setters, receive a marker time or a time together
 * with a length.
 */
package PrileRio;

import java.time.LocalDateTime;

import javafx.stage.Stage;

//
// Seis Plugin Interface
//
public interface SeisPlugin {
    public String GetName();
    public String GetVersion();
    
    public boolean isActivePresents();
    public void SetActive();
    
    public boolean LoadSetting(Stage owner, String basePath, String fileName);
    public boolean SaveSetting(Stage owner, String basePath, String fileName);
    public int ShowSetting(Stage owner);
    public void CloseSetting();
    
    public int ShowView(Stage owner);
    public void CloseView();
    public boolean isView();
    public int SetViewTime(LocalDateTime time);
    public void SetMarkerCallbacks(MarkerCallbacks callbacks);
    public void SetTimeLengthCallbacks(TimeLengthCallbacks callbacks);
    
    public void SetTimeLength(LocalDateTime time, long length);
    
    /**
     * Called with the marker's time; the matching setter registers it.
     */
    public interface MarkerCallbacks {
        public void Changed(LocalDateTime time);
    }
    public interface TimeLengthCallbacks {
        public void Changed(LocalDateTime time, long length);
    }
    
}
