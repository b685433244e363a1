/*
 * Stand-in for the platform's text field property (String value).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty implements IFieldHandle {

    public TextProp(String name) {
        super(name, String.class);
    }

    protected TextProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
