/*
 * Stand-in for the platform's picture (the stored file path as String value) field property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PictureProp extends DynamicProperty implements IFieldHandle {

    public PictureProp(String name) {
        super(name, String.class);
    }
}
