/*
 * Stand-in for the platform's drop-down (String value) field property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty implements IFieldHandle {

    public ComboProp(String name) {
        super(name, String.class);
    }
}
