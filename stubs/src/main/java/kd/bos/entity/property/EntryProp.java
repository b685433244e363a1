/*
 * Stand-in for the platform's entry property: its value is the live DynamicObjectCollection of the
 * entry's rows, whose type is the entry's EntityType.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty {

    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    /** Row type of the entry. */
    public EntityType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
