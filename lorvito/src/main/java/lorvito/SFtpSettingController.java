/*
 * A JavaFX dialog controller that edits one Setting object: remote host, port, user, password,
 * remote and local paths, a file-count option and a schedule. FXMLLoader calls initialize first,
 * which fills the choice boxes and installs range-limited integer spinners. The caller must then
 * call SetSetting to copy the Setting into the controls. OK validates the input and writes it back
 * into that same object before hiding the window with Result true. Cancel hides it with Result
 * false and leaves the object alone. The password is stored encrypted through PasswordUtil, keyed
 * on the user name.
 */
package lorvito;

import PrileRio.FxUtils;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

public class SFtpSettingController implements Initializable {

    // Dialog結果。呼び元はこれで判定
    public boolean Result;
    
    // Dialog設定
    private Setting setting;

    /**
     * Null until SetSetting runs, so SettingToGUI and GUIToSetting both depend on that call having
     * been made first.
     */
    private FxUtils fxUtils;
    
    // 入力コントロール
    @FXML
    private ChoiceBox<Setting.UpDownMode> updownChoice;
    @FXML
    private TextField remoteHostText;
    @FXML
    private Spinner<Integer> remotePortSpinner;
    @FXML
    private TextField userText;
    @FXML
    private PasswordField passwordText;
    @FXML
    private TextField remotePathText;
    @FXML
    private TextField localPathText;
    @FXML
    private ChoiceBox<Setting.ScheduleMode> scheduleChoice;
    @FXML
    private Spinner<Integer> hourSpinner;
    @FXML
    private Spinner<Integer> minuteSpinner;
    @FXML
    private Spinner<Integer> secondSpinner;
    @FXML
    private CheckBox numFileCheck;
    @FXML
    private Spinner<Integer> numFileSpinner;
    
    /* -----------------------------------------------------------------------------------------  
    メイン処理
    ---------------------------------------------------------------------------------------------*/
    public void SetSetting(Setting setting) {
        
        // 初期情報設定
        
        Result = false;
        
        // Only the reference is kept, so a successful OK changes the caller's own object.
        this.setting = setting;

        // The loaded root must already sit in a Scene attached to a Window; otherwise getScene()
        // returns null here.
        fxUtils = new FxUtils(updownChoice.getScene().getWindow());
        
        // Control に設定
        SettingToGUI();
        
    }
    
    /**
     * Ties the file-count spinner's enabled state to the checkbox; runs on load and on each
     * checkbox action.
     */
    private void SetNumFileCheck() {
        if(numFileCheck.isSelected()) {
            numFileSpinner.setDisable(false);
        } else {
            numFileSpinner.setDisable(true);
        }
    }
    
    /**
     * Enables only the fields below the repeat period: Day uses hour, minute and second; Hour uses
     * minute and second; Minute uses second only; None uses nothing.
     */
    private void SetSchedule() {
        
        switch (scheduleChoice.getValue()) {
            case None:
                hourSpinner.setDisable(true);
                minuteSpinner.setDisable(true);
                secondSpinner.setDisable(true);
                break;
            case Day:
                hourSpinner.setDisable(false);
                minuteSpinner.setDisable(false);
                secondSpinner.setDisable(false);
                break;
            case Hour:
                hourSpinner.setDisable(true);
                minuteSpinner.setDisable(false);
                secondSpinner.setDisable(false);
                break;
            case Minute:
                hourSpinner.setDisable(true);
                minuteSpinner.setDisable(true);
                secondSpinner.setDisable(false);
                break;
            default:
                break;
        }
        
    }
    
    /* -----------------------------------------------------------------------------------------  
    共通処理
    ---------------------------------------------------------------------------------------------*/
    private void SettingToGUI() {
        
        updownChoice.setValue(setting.UpDown);
        
        remoteHostText.setText(setting.RemoteHost);
        // The value factories come from initialize, which must have run before this point or
        // getValueFactory() returns null.
        remotePortSpinner.getValueFactory().setValue(setting.Port);
        userText.setText(setting.UserName);
        
        // If decryption fails, the field is left empty and a warning is shown; setting.Password
        // itself is not touched until OK succeeds.
        String passwd = "";
        try {
            passwd = PasswordUtil.DecryptPassword(setting.UserName, setting.Password);
        } catch (Exception e) {
            fxUtils.WarningDialog("Password", "Password decrypt failed. " + e.getMessage());
        }
        passwordText.setText(passwd);
        
        remotePathText.setText(setting.RemotePath);
        localPathText.setText(setting.LocalPath);
        
        numFileCheck.setSelected(setting.NumFileUse);
        // Restored even when unused, so re-enabling the checkbox shows the last saved count.
        numFileSpinner.getValueFactory().setValue(setting.NumFile);

        // setSelected does not fire the checkbox action, so the spinner state is synced here
        // explicitly.
        SetNumFileCheck();

        scheduleChoice.setValue(setting.Schedule);
        hourSpinner.getValueFactory().setValue(setting.Hour);
        minuteSpinner.getValueFactory().setValue(setting.Minute);
        secondSpinner.getValueFactory().setValue(setting.Second);
        
        // The listener from initialize fires only when the value actually changes, so this call
        // covers the case where the restored mode equals the current one.
        SetSchedule();

    } 
    
    /**
     * Every check runs before any field is assigned, so a false return leaves the Setting
     * completely unchanged; the first failing check shows its warning and stops. The port and
     * numbers need no check because the spinners keep them in range.
     */
    private boolean GUIToSetting() {
        
        // Error Check
        if(remoteHostText.getText().isEmpty()) {
            fxUtils.WarningDialog("Remote Host", "Please input Remote Host.");
            return false;
        }
        if(userText.getText().isEmpty()) {
            fxUtils.WarningDialog("User Name", "Please input User Name.");
            return false;
        }
        
        String passwd = "";
        try {
            // Encrypted with the user name as now typed, which is the same name SettingToGUI will
            // later pass to DecryptPassword, so the pair stays consistent even if the name
            // changed.
            passwd = PasswordUtil.EncryptPassword(userText.getText(), passwordText.getText());
        } catch (Exception e) {
            fxUtils.WarningDialog("Password", "Password encrypt failed. " + e.getMessage());
            return false;
        }
        
        if(!Files.isDirectory(Paths.get(localPathText.getText()))) {
            fxUtils.WarningDialog("Local Folder", "Folder is not directry.");
            return false;
        }
        
        // Load Data

        setting.UpDown = updownChoice.getValue();
        
        setting.RemoteHost = remoteHostText.getText();
        setting.Port = remotePortSpinner.getValue();
        setting.UserName = userText.getText();
        setting.Password = passwd;
        setting.RemotePath = remotePathText.getText();
        setting.LocalPath = localPathText.getText();
        
        setting.NumFileUse = numFileCheck.isSelected();
        // When unchecked, the previous NumFile is kept rather than overwritten.
        if(setting.NumFileUse) {
            setting.NumFile = numFileSpinner.getValue();
        }
        
        setting.Schedule = scheduleChoice.getValue();
        // Stored whatever the schedule mode, including values from disabled spinners.
        setting.Hour = hourSpinner.getValue();
        setting.Minute = minuteSpinner.getValue();
        setting.Second = secondSpinner.getValue();
        
        return true;
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
                
        updownChoice.setItems(FXCollections.observableArrayList(Setting.UpDownMode.values()));                
        
        scheduleChoice.setItems(FXCollections.observableArrayList(Setting.ScheduleMode.values()));
        
        // Keeps the time spinners' enabled state in step with the user's schedule choice.
        scheduleChoice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {SetSchedule();});            
        
        // Remote Port
        remotePortSpinner.setEditable(true);
        
        // Valid TCP port range 1 to 65535; the factory starts at its minimum, 1.
        SpinnerValueFactory<Integer> spfac = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 65535);
        remotePortSpinner.setValueFactory(spfac);
    
        // Typed text is parsed with the factory's own converter, and the bidirectional binding
        // pushes the committed value into the spinner, so edits count without arrow clicks.
        TextFormatter<Integer> formatter = new TextFormatter<>(spfac.getConverter(), spfac.getValue());
        remotePortSpinner.getEditor().setTextFormatter(formatter);
        spfac.valueProperty().bindBidirectional(formatter.valueProperty());      
        
        // Number of files
        numFileSpinner.setEditable(true);
        
        // At least one file, with no upper limit beyond int range.
        SpinnerValueFactory<Integer> nffac = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Integer.MAX_VALUE);
        numFileSpinner.setValueFactory(nffac);
        
        TextFormatter<Integer> nfformatter = new TextFormatter<>(nffac.getConverter(), nffac.getValue());
        numFileSpinner.getEditor().setTextFormatter(nfformatter);
        nffac.valueProperty().bindBidirectional(nfformatter.valueProperty()); 
        
        // Schedule
        hourSpinner.setEditable(true);
        
        // Hour accepts 0 to 24 inclusive; minute and second below accept 0 to 60 inclusive.
        SpinnerValueFactory<Integer> hfac = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 24);
        hourSpinner.setValueFactory(hfac);
        
        TextFormatter<Integer> hformatter = new TextFormatter<>(hfac.getConverter(), hfac.getValue());
        hourSpinner.getEditor().setTextFormatter(hformatter);
        hfac.valueProperty().bindBidirectional(hformatter.valueProperty());        
        
        minuteSpinner.setEditable(true);
        
        SpinnerValueFactory<Integer> mfac = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 60);
        minuteSpinner.setValueFactory(mfac);
        
        TextFormatter<Integer> mformatter = new TextFormatter<>(mfac.getConverter(), mfac.getValue());
        minuteSpinner.getEditor().setTextFormatter(mformatter);
        mfac.valueProperty().bindBidirectional(mformatter.valueProperty());        
        
        secondSpinner.setEditable(true);
        
        SpinnerValueFactory<Integer> sfac = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 60);
        secondSpinner.setValueFactory(sfac);
        
        TextFormatter<Integer> sformatter = new TextFormatter<>(sfac.getConverter(), sfac.getValue());
        secondSpinner.getEditor().setTextFormatter(sformatter);
        sfac.valueProperty().bindBidirectional(sformatter.valueProperty());         
        
    }    

    /* -----------------------------------------------------------------------------------------  
    Dialogクローズ
    ---------------------------------------------------------------------------------------------*/
    private void handleCloseAction(boolean result) {

        Result = result;
        
        // Result is assigned before hiding, so it is already set when the caller regains control.
        updownChoice.getScene().getWindow().hide();
    }    
    
    
    /* -----------------------------------------------------------------------------------------  
    OK/Cancelボタン処理
    ---------------------------------------------------------------------------------------------*/
    @FXML
    private void okButtonAction(ActionEvent event) {
                
        // On a failed check, the dialog stays open and Result keeps the false set in SetSetting.
        if(!GUIToSetting()) return;
        
        handleCloseAction(true);
    }

    @FXML
    private void cancelButtonAction(ActionEvent event) {
        // Closes without calling GUIToSetting, so no edits reach the Setting.
        handleCloseAction(false);
    }
    
    /* -----------------------------------------------------------------------------------------  
    参照ボタン
    ---------------------------------------------------------------------------------------------*/    
    @FXML
    private void localRefAction(ActionEvent event) {
        
        // フォルダを選択
        FxUtils.DirSelectDialog("Local Folder Select", localPathText);
    }    

    @FXML
    private void numFileCheckAction(ActionEvent event) {
        SetNumFileCheck();
    }
    
}
