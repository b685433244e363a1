/*
 * Stand-in for the platform's integer (Integer value) field property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty implements IFieldHandle {

    public IntegerProp(String name) {
        super(name, Integer.class);
    }
}
