/* Stand-in for the kd.bos host platform: the entry rows of a record. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entryName;

    public DynamicObjectCollection(String entryName) {
        this.entryName = entryName;
    }

    /** Appends an empty row of this entry. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entryName));
        add(row);
        return row;
    }

    public String getEntryName() {
        return entryName;
    }
}
