/*
 * Stand-in for the platform's data entity type: an entity or entry type with its key, caption,
 * table and properties.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    DataEntityPropertyCollection getProperties();

    LocaleString getDisplayName();

    /** Table of the type. */
    String getAlias();
}
