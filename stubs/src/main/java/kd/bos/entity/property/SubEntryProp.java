/*
 * Stand-in for the platform's sub-entry property: an entry inside the rows of an entry.
 */
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class SubEntryProp extends EntryProp {

    public SubEntryProp(String name, EntityType itemType) {
        super(name, itemType);
    }
}
