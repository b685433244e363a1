/*
 * Stand-in for the platform's long field property (Long value), also used for primary keys.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty implements IFieldHandle {

    public LongProp(String name) {
        super(name, Long.class);
    }

    /**
     * Whether this is the hidden id column of a reference. The stand-in's types carry no such
     * columns (a reference's id is read and written as "<field>_id" on the reference itself).
     */
    public boolean isRefId() {
        return false;
    }
}
