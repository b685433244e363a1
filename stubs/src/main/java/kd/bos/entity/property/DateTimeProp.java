/*
 * Stand-in for the platform's date-time field property (Date value).
 */
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty implements IFieldHandle {

    public DateTimeProp(String name) {
        super(name, Date.class);
    }
}
