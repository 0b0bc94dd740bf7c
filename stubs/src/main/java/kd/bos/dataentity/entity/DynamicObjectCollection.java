// Platform stand-in: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final IDataEntityType rowType;

    public DynamicObjectCollection(IDataEntityType rowType) {
        this.rowType = rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
