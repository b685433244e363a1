/*
 * Stand-in for the platform's property of a data entity type: key, column, caption, owning type,
 * table group and the Java class of its value.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    /** Column of the property; empty for a virtual property. */
    String getAlias();

    LocaleString getDisplayName();

    /** The type the property belongs to. */
    IDataEntityType getParent();

    /** Side-table group of the column; empty for the main table. */
    String getTableGroup();

    Class<?> getPropertyType();
}
