/*
 * Stand-in for the platform's check-box (Boolean value) field property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty implements IFieldHandle {

    public BooleanProp(String name) {
        super(name, Boolean.class);
    }
}
