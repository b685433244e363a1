/*
 * Stand-in for the platform's big-integer (Long value) field property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BigIntProp extends DynamicProperty implements IFieldHandle {

    public BigIntProp(String name) {
        super(name, Long.class);
    }
}
