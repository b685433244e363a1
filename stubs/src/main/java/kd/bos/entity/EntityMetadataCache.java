/*
 * Stand-in for the platform's runtime metadata cache: the entity types built from the JSON
 * definitions that standin.Metadata reads.
 */
package kd.bos.entity;

import standin.Metadata;

public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /** Type of the entity; fails for an entity without a definition. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = Metadata.type(entityNumber);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + entityNumber);
        }
        return type;
    }
}
