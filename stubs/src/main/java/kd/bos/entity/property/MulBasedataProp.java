/*
 * Stand-in for the platform's multi-select base-data field: its value is a
 * MulBasedataDynamicObjectCollection whose rows hold "pkid" (the row's own id) and "fbasedataid"
 * (the reference).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class MulBasedataProp extends DynamicProperty implements IFieldHandle, IBasedataField {

    private final String baseEntityId;
    private final EntityType itemType;

    public MulBasedataProp(String name, String baseEntityId, EntityType itemType) {
        super(name, MulBasedataDynamicObjectCollection.class);
        this.baseEntityId = baseEntityId;
        this.itemType = itemType;
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Row type of the collection (its alias is the table of the selections). */
    public EntityType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
