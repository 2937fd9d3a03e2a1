/*
 * Holds one configured item: its display name and plugin name as JavaFX properties the tables bind
 * to, plus impl, a plugin instance of its own. Items built without a plugin keep impl null until
 * setImpl is called, as LoadSetting does.
 */
package jalvator;

import PrileRio.SeisPlugin;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class SeisItem {
    public final StringProperty name;
    public final StringProperty plugin;
    public SeisPlugin impl;
    
    public SeisItem()
    {
        this("","");
        impl = null;
    }
    
    public SeisItem(String name, String plugin)
    {
        this.name   = new SimpleStringProperty("");
        this.plugin = new SimpleStringProperty("");
        setName(name); setPlugin(plugin);
        impl = null;
    }

    public SeisItem(String name, String plugin, SeisPlugin sp)
    {
        this.name   = new SimpleStringProperty("");
        this.plugin = new SimpleStringProperty("");
        setName(name); setPlugin(plugin);
        setImpl(sp);
    }
    
    /**
     * Creates a new instance of the given plugin's class through its no-argument constructor
     * instead of keeping sp. On failure it logs and returns false, leaving impl as it was.
     */
    public boolean setImpl(SeisPlugin sp) {
        try {
            impl = sp.getClass().newInstance(); return true;
        } catch (InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(JalvaTorController.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }        
    }//setImpl
    
    public StringProperty nameProperty() { return name;}
    public StringProperty pluginProperty() { return plugin;}
    public String getName() { return name.get();}
    public void setName(String name) {this.name.set(name);}
    public String getPlugin() { return plugin.get();}
    public void setPlugin(String plugin) {this.plugin.set(plugin);}
}
