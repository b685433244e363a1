/*
 * Stand-in for the platform's item-class field: a reference whose target entity is named, per
 * record, by another field of the same type (the type field).
 */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private final String typePropName;

    public ItemClassProp(String name, String baseEntityId, String typePropName) {
        super(name, baseEntityId);
        this.typePropName = typePropName;
    }

    /** Key of the field that holds the referenced entity's number. */
    public String getTypePropName() {
        return typePropName;
    }
}
