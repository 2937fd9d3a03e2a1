/*
 * Holds one set of transfer options as public mutable fields with defaults; the settings dialog
 * reads and writes them directly, and Password holds the PasswordUtil-encrypted text rather than
 * plain text.
 */
package lorvito;

public class Setting {
    
    // 公開値
    public enum UpDownMode {Download, Upload}
    public UpDownMode UpDown = UpDownMode.Download;
    public int Port = 22;
    public String RemoteHost = "";
    public String UserName = "";
    public String Password = "";
    public String RemotePath = "";
    public String LocalPath = "";
    public boolean NumFileUse = false;
    public int NumFile = 1440;
    public enum ScheduleMode {None, Day, Hour, Minute}
    public ScheduleMode Schedule = ScheduleMode.None;
    public int Hour = 0;
    public int Minute = 0;
    public int Second = 0;
    
}
