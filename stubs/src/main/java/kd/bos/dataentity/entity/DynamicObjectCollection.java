/*
 * Stand-in for the platform's collection of data objects: the live rows of an entry (or of a
 * multi-select field), or the rows of a query. It is a plain list of DynamicObject that knows the
 * row type and can append a new empty row.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;
    private final transient Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        if (rows != null) {
            addAll(rows);
        }
    }

    /** Type of the rows. */
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Appends a new empty row of the row type and returns it. */
    public DynamicObject addNew() {
        if (type == null) {
            throw new IllegalStateException("collection without a row type");
        }
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
