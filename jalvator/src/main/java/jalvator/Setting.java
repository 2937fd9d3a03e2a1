/*
 * Holds a project's contents: at most one active item and the list of passive items.
 * getPassiveList returns the list itself, which callers edit in place.
 */
package jalvator;

import java.util.ArrayList;
import java.util.List;

public class Setting {
    private SeisItem Active = null;
    private List<SeisItem> PassiveList = new ArrayList<>();

    public SeisItem getActive() {
        return Active;
    }

    public void setActive(SeisItem active) {
        Active = active;
    }

    public List<SeisItem> getPassiveList() {
        return PassiveList;
    }

    public void setPassiveList(List<SeisItem> list) {
        PassiveList = list;
    }
}
