/*
 * Wraps JavaFX alerts, file and folder choosers and spinner setup so that callers can show a modal
 * message, check text input or pick a path with one call. Every dialog and check method comes in
 * two forms: a static one that takes the owner window, and an instance one that forwards to it
 * with the window given to the constructor. The checks parse the text and show a warning naming
 * the field when it is empty, cannot be parsed or is out of range, so the caller only has to stop
 * on false or null. All dialogs block in showAndWait, so these methods must run on the JavaFX
 * application thread.
 */
package PrileRio;

import PrileRio.ScGraph.ScTime;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class FxUtils {
    
    /**
     * Owner passed on by every instance method; null leaves the dialogs without an owner window.
     */
    private Window owner = null;
    
    public FxUtils(Window owner_window) {
        super();
        owner = owner_window;
    }
    
    /**
     * Show About Dialog
     * @param caption
     * @param message 
     */
    public void AboutDialog(String caption, String message) {
        // The instance forms add nothing but the stored owner window.
        AboutDialog(owner, caption, message);
    }
    /**
     * Show About Dialog
     * @param owner_window
     * @param caption
     * @param message 
     */
    public static void AboutDialog(Window owner_window, String caption, String message) {
        // Each message dialog builds a fresh Alert: the title is fixed for each kind, the caption
        // goes into the header and the message into the body.
        Alert alert = new Alert(AlertType.INFORMATION);
        alert.setTitle("About");
        alert.setHeaderText(caption);
        alert.setContentText(message);
        // Setting an owner ties the alert to that window; with null the alert stands on its own.
        if (owner_window != null)
            alert.initOwner(owner_window);
        // Blocks until the user closes the dialog, so the caller resumes only after that.
        alert.showAndWait();
    }

    /**
     * Show Information Message Dialog
     * @param caption
     * @param message 
     */
    public void InformationDialog(String caption, String message) {
        InformationDialog(owner, caption, message);
    }
    /**
     * Show Information Message Dialog
     * @param owner_window
     * @param caption
     * @param message 
     */
    public static void InformationDialog(Window owner_window, String caption, String message) {
        Alert alert = new Alert(AlertType.INFORMATION);
        alert.setTitle("Information");
        alert.setHeaderText(caption);
        alert.setContentText(message);
        if (owner_window != null)
            alert.initOwner(owner_window);
        alert.showAndWait();
    }

    /**
     * Show Warning Message Dialog
     * @param caption
     * @param message 
     */
    public void WarningDialog(String caption, String message) {
        WarningDialog(owner, caption, message);
    }
    /**
     * Show Warning Message Dialog
     * @param owner_window
     * @param caption
     * @param message 
     */
    public static void WarningDialog(Window owner_window, String caption, String message) {
        Alert alert = new Alert(AlertType.WARNING);
        alert.setTitle("Warning");
        alert.setHeaderText(caption);
        alert.setContentText(message);
        if (owner_window != null)
            alert.initOwner(owner_window);
        alert.showAndWait();
    }

    /**
     * Show Error Message Dialog
     * @param caption
     * @param message 
     */
    public void ErrorDialog(String caption, String message) {
        ErrorDialog(owner, caption, message);
    }
    /**
     * Show Error Message Dialog
     * @param owner_window
     * @param caption
     * @param message 
     */
    public static void ErrorDialog(Window owner_window, String caption, String message) {
        Alert alert = new Alert(AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText(caption);
        alert.setContentText(message);
        if (owner_window != null)
            alert.initOwner(owner_window);
        alert.showAndWait();
    }

    /**
     * Show Confirm Message Dialog
     * @param caption
     * @param message
     * @return 
     */
    public boolean ConfirmDialog(String caption, String message) {
        return ConfirmDialog(owner, caption, message);
    }
    /**
     * Show Confirm Message Dialog
     * @param owner_window
     * @param caption
     * @param message
     * @return 
     */
    public static boolean ConfirmDialog(Window owner_window, String caption, String message) {
        // A confirmation alert offers OK and Cancel by default.
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle("Confirmation");
        alert.setHeaderText(caption);
        alert.setContentText(message);
        
        if (owner_window != null)
            alert.initOwner(owner_window);
        
        Optional<ButtonType> result = alert.showAndWait();
        // Only the OK button counts as confirmation; Cancel or any other button returns false.
        if (result.get() == ButtonType.OK) {
            return true;
        }
        return false;
    }
    
    /**
     * Show Exception Message Dialog
     * @param caption
     * @param message
     * @param ex 
     */
    public void ExceptionDialog(String caption, String message, Exception ex) {
        ExceptionDialog(owner, caption, message, ex);
    }
    /**
     * Show Exception Message Dialog
     * @param owner_window
     * @param caption
     * @param message
     * @param ex 
     */
    public static void ExceptionDialog(Window owner_window, String caption, String message, Exception ex) {
        Alert alert = new Alert(AlertType.ERROR);
        alert.setTitle("Exception");
        alert.setHeaderText(caption);
        alert.setContentText(message);
        if (owner_window != null)
            alert.initOwner(owner_window);
        
        // Create expandable Exception.
        StringWriter sw = new StringWriter();
        // Prints the whole stack trace, causes included, into a string for the text area.
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        String exceptionText = sw.toString();

        Label label = new Label("The exception stacktrace was:");

        // The text area is read-only and wraps its text, so long trace lines stay visible without
        // scrolling sideways.
        TextArea textArea = new TextArea(exceptionText);
        textArea.setEditable(false);
        textArea.setWrapText(true);

        // An unbounded maximum size plus ALWAYS grow lets the area fill the expanded pane when the
        // dialog is resized.
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        // The grid puts the label above the trace, both in column 0.
        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(label, 0, 0);
        expContent.add(textArea, 0, 1);

        // Set expandable Exception into the dialog pane.
        alert.getDialogPane().setExpandableContent(expContent);
        // The trace stays hidden until the user opens the dialog's details section.
        alert.showAndWait();
    }
    
    /**
     * Scales each channel from 0.0–1.0 to 0–255, cutting off the fraction rather than rounding,
     * and leaves out opacity; for example red 1.0, green 0.5, blue 0.0 gives 255, 127, 0, which is
     * #FF7F00.
     */
    public static String toWebColor(Color color) {
        return String.format("#%02X%02X%02x",
            (int)( color.getRed() * 255),
            (int)( color.getGreen() * 255),
            (int)( color.getBlue() * 255));
    }
    
    /**
     * Returns null instead of throwing when Color.web does not accept the text, so callers must
     * check for null.
     */
    public static Color fromWebColor(String webcolor) {
        try {
            return Color.web(webcolor);
        }
        catch(Exception e) {
            return null;
        }
    }
    

    public boolean CheckHexInt(String name, String txt, int min, int max) {
        return CheckHexInt(owner, name, txt, min, max);
    }
    /**
     * txt must not be null, because the empty check sits outside the try. The text is parsed as
     * base 16, so "1F" gives 31; both bounds are inclusive and appear in the warning as four-digit
     * upper-case hex, e.g. min 0 and max 65535 show as [0000 - FFFF].
     */
    public static boolean CheckHexInt(Window owner_window, String name, String txt, int min, int max) {
        if (txt.isEmpty()) {
            WarningDialog(owner_window, name, "Please input number.");
            return false;
        }
        try {
            int num = Integer.parseInt(txt, 16);
            if(num < min || num > max) {
                WarningDialog(owner_window, name, "range error. [" + String.format("%04X", min) + " - " + String.format("%04X", max) + "]");
                return false;
            }
        }
        catch(Exception e) {
            // A NumberFormatException lands here, and its message is added to the warning so the
            // user sees why parsing failed.
            WarningDialog(owner_window, name, "format error. " + e.getMessage());
            return false;
        }
        return true;
    }
    
    public boolean CheckInt(String name, String txt, int min, int max) {
        return CheckInt(owner, name, txt, min, max);
    }
    /**
     * Works the same way as CheckHexInt but parses decimal and prints the bounds in decimal; both
     * bounds are inclusive.
     */
    public static boolean CheckInt(Window owner_window, String name, String txt, int min, int max) {
        if (txt.isEmpty()) {
            WarningDialog(owner_window, name, "Please input number.");
            return false;
        }
        try {
            int num = Integer.parseInt(txt);
            if(num < min || num > max) {
                WarningDialog(owner_window, name, "range error. [" + Integer.toString(min) + " - " + Integer.toString(max) + "]");
                return false;
            }
        }
        catch(Exception e) {
            WarningDialog(owner_window, name, "format error. " + e.getMessage());
            return false;
        }
        return true;
    }

    public boolean CheckLong(String name, String txt, long min, long max) {
        return CheckLong(owner, name, txt, min, max);
    }
    /**
     * The long version of CheckInt, for values beyond the int range.
     */
    public static boolean CheckLong(Window owner_window, String name, String txt, long min, long max) {
        if (txt.isEmpty()) {
            WarningDialog(owner_window, name, "Please input number.");
            return false;
        }
        try {
            long num = Long.parseLong(txt);
            if(num < min || num > max) {
                WarningDialog(owner_window, name, "range error. [" + Long.toString(min) + " - " + Long.toString(max) + "]");
                return false;
            }
        }
        catch(Exception e) {
            WarningDialog(owner_window, name, "format error. " + e.getMessage());
            return false;
        }
        return true;
    }

    public boolean CheckTime(String name, String txt) {
        return CheckTime(owner, name, txt);
    }
    /**
     * Accepts only text that ScTime.dtf can parse; unlike ConvertTimes, there is no second pattern
     * chosen by length.
     */
    public static boolean CheckTime(Window owner_window, String name, String txt) {
        if (txt.isEmpty()) {
            WarningDialog(owner_window, name, "Please input date time.");
            return false;
        }
        try {
            LocalDateTime.parse(txt, ScTime.dtf);
        }
        catch(Exception e) {
            WarningDialog(owner_window, name, "format error. " + e.getMessage());
            return false;
        }
        return true;
    }

    public LocalDateTime ConvertTimes(String name, String txt) {
        return ConvertTimes(owner, name, txt);
    }
    /**
     * Returns the parsed time, or null after warning the user, so a null result means the user has
     * already been told.
     */
    public static LocalDateTime ConvertTimes(Window owner_window, String name, String txt) {
        LocalDateTime d;
        if (txt.isEmpty()) {
            WarningDialog(owner_window, name, "Please input date time.");
            return null;
        }
        
        switch(txt.length()) {
            case 17:
                try {
                    d = LocalDateTime.parse(txt, ScTime.dtf);
                }
                catch(Exception e) {
                    WarningDialog(owner_window, name, "format error. " + e.getMessage());
                    return null;
                }
                break;
            case 21:
                try {
                    d = LocalDateTime.parse(txt, ScTime.dtmf);
                }
                catch(Exception e) {
                    WarningDialog(owner_window, name, "format error. " + e.getMessage());
                    return null;
                }
                break;
            default:
                WarningDialog(owner_window, name, "format length error. ");
                return null;
        }
        return d;
    }

    public boolean CheckDouble(String name, String txt, double min, double max) {
        return CheckDouble(owner, name, txt, min, max);
    }
    /**
     * Double.parseDouble also takes exponent forms, so "1e3" is checked as 1000.0 against the
     * inclusive bounds.
     */
    public static boolean CheckDouble(Window owner_window, String name, String txt, double min, double max) {
        if (txt.isEmpty()) {
            WarningDialog(owner_window, name, "Please input value.");
            return false;
        }
        try {
            double num = Double.parseDouble(txt);
            if(num < min || num > max) {
                WarningDialog(owner_window, name, "range error. [" + Double.toString(min) + " - " + Double.toString(max) + "]");
                return false;
            }
        }
        catch(Exception e) {
            WarningDialog(owner_window, name, "format error. " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The chooser starts in the field's current path only when that path is an existing directory.
     * The field must already sit in a scene with a window, which becomes the chooser's owner. On a
     * choice, the absolute path is written back and true is returned; on cancel, the field is left
     * as it was and false is returned.
     */
    public static boolean DirSelectDialog(String title, TextField field) {
        DirectoryChooser dlg = new DirectoryChooser();
        dlg.setTitle(title);

        if(!field.getText().isEmpty()) {
            File d = new File(field.getText());
            if(d.isDirectory()) {
                dlg.setInitialDirectory(d);
            }
        }
        File f = dlg.showDialog(field.getScene().getWindow());
        if(f != null) {
            field.setText(f.getAbsolutePath());
            return true;
        }    
        return false;
    }
    /**
     * Filters are added in list order, and null means no filter. The folder and file name are
     * preselected only when the field holds an existing file.
     */
    public static boolean FileSelectDialog(String title, TextField field, List<FileChooser.ExtensionFilter> extlist) {
        FileChooser dlg = new FileChooser();
        if(extlist != null) {
            for (FileChooser.ExtensionFilter ext : extlist) {
                dlg.getExtensionFilters().add(ext);
            }
        }
        dlg.setTitle(title);

        if(!field.getText().isEmpty()) {
            File d = new File(field.getText());
            if(d.isFile()) {
                dlg.setInitialDirectory(d.getParentFile());
                dlg.setInitialFileName(d.getName());
            }
        }
        // Shows an open dialog with the field's window as owner; null comes back when the user
        // cancels.
        File f = dlg.showOpenDialog(field.getScene().getWindow());
        if(f != null) {
            field.setText(f.getAbsolutePath());
            return true;
        }    
        return false;
    }

    /**
     * Makes the spinner editable and keeps its typed text and its value in step within the
     * inclusive range [min, max]; the factory starts at min.
     */
    public static void SetIntegerSpinner(Spinner<Integer> spinner, int min, int max) {
        spinner.setEditable(true);
        
        SpinnerValueFactory<Integer> spfac = new SpinnerValueFactory.IntegerSpinnerValueFactory(
                min,
                max);
        spinner.setValueFactory(spfac);

        // If the value ever turns null, for instance when the editor text is cleared and
        // committed, the old value is put back so the spinner keeps a number.
        spinner.valueProperty().addListener((ObservableValue<? extends Integer> obsValue, Integer oldValue, Integer newValue) -> {
            try {
                if (newValue == null) {
                    spinner.getValueFactory().setValue(oldValue);
                }
            } 
            catch (Exception e) {
                // A failure while restoring the value is only printed to standard output.
                System.out.println(e.toString());
            }
        });
        // The formatter uses the factory's own converter and starts at the factory's value, so the
        // editor shows the same text the factory would.
        TextFormatter<Integer> formatter = new TextFormatter<>(spfac.getConverter(), spfac.getValue());
        spinner.getEditor().setTextFormatter(formatter);
        // The two-way binding moves typed values into the factory and moves arrow-button changes
        // back into the editor; both sides start equal because the formatter was created from the
        // factory's value.
        spfac.valueProperty().bindBidirectional(formatter.valueProperty());
    }

    
}
