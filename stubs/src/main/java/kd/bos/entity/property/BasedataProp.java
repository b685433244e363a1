/*
 * Stand-in for the platform's base-data (reference) field property: its value is the referenced
 * record as a DynamicObject, held as an id until first read; the referenced type comes from the
 * entity definitions.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import standin.Metadata;

public class BasedataProp extends DynamicProperty implements IFieldHandle, IBasedataField {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Type of the referenced entity (null when it has no definition). */
    public DynamicObjectType getComplexType() {
        return baseEntityId == null ? null : Metadata.type(baseEntityId);
    }

    /** Key of the referenced type's number field ("" when it has none). */
    public String getNumberProp() {
        DynamicObjectType type = getComplexType();
        if (type instanceof BasedataEntityType basedata && basedata.getNumberProperty() != null) {
            return basedata.getNumberProperty();
        }
        return type != null && type.containsProperty("number") ? "number" : "";
    }

    /** The referenced type's number field, or null. */
    public IDataEntityProperty getNumbProp() {
        DynamicObjectType type = getComplexType();
        String key = getNumberProp();
        return type == null || key.isEmpty() ? null : type.getProperty(key);
    }

    /** Key of the referenced type's display (name) field ("" when it has none). */
    public String getDisplayProp() {
        DynamicObjectType type = getComplexType();
        return type != null && type.containsProperty("name") ? "name" : "";
    }

    /** The referenced type's display field, or null. */
    public IDataEntityProperty getDispProp() {
        DynamicObjectType type = getComplexType();
        String key = getDisplayProp();
        return type == null || key.isEmpty() ? null : type.getProperty(key);
    }
}
