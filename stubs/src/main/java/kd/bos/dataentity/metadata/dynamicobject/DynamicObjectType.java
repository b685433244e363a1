/*
 * Stand-in for the platform's dynamic type: the type of a data object (entity, entry row, query
 * row): its key, table, caption and properties in order, with lookup by key.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private String alias;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();
    private String primaryKeyName = "id";

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Property with that key, or null. */
    public DynamicProperty getProperty(String name) {
        return byName.get(name);
    }

    /** Adds a property to the type and makes the type its parent. */
    public void addProperty(DynamicProperty property) {
        if (byName.containsKey(property.getName())) {
            throw new IllegalArgumentException("type " + name + " already has a property " + property.getName());
        }
        property.setParent(this);
        properties.add(property);
        byName.put(property.getName(), property);
    }

    /** The primary-key property (null when the type has none, e.g. a query row without id). */
    public DynamicProperty getPrimaryKey() {
        return byName.get(primaryKeyName);
    }

    public void setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
    }

    /** Whether the type holds a property with that key. */
    public boolean containsProperty(String name) {
        return byName.containsKey(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
