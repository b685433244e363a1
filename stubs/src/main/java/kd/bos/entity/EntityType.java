/*
 * Stand-in for the platform's entity type: the type of an entity or of one of its entries, with
 * its own fields by key.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.IFieldHandle;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** Field key -> field of this type (entries and the primary key are not fields). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof IFieldHandle && property != getPrimaryKey()) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
