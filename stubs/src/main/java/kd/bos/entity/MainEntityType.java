/*
 * Stand-in for the platform's main entity type: an entity with its route key, app, and the types
 * of its entries and sub-entries.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    private String dbRouteKey;
    private String appId;
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Entity key -> type: the main entity under its own number, then every entry and sub-entry. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public void registerEntity(EntityType entry) {
        allEntities.put(entry.getName(), entry);
    }

    /** Field key -> field of the entity and of all its entries (the first wins on a shared key). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : allEntities.values()) {
            type.getFields().forEach(fields::putIfAbsent);
        }
        return fields;
    }
}
