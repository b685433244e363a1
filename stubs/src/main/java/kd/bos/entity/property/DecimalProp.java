/*
 * Stand-in for the platform's decimal (BigDecimal value) field property.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty implements IFieldHandle {

    public DecimalProp(String name) {
        super(name, BigDecimal.class);
    }
}
