/*
 * Stand-in for the platform's property of a dynamic type: key, column alias, caption, owning type,
 * table group, must-input flag and the Java class of its value. The field classes of
 * kd.bos.entity.property extend it; query rows use it directly for their columns.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final Class<?> propertyType;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String tableGroup = "";
    private boolean mustInput;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType == null ? Object.class : propertyType;
        this.alias = "";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias == null ? "" : alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup == null ? "" : tableGroup;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** java.sql.Types code of the column that holds the value. */
    public int getDbType() {
        if (propertyType == Long.class) {
            return Types.BIGINT;
        }
        if (propertyType == Integer.class) {
            return Types.INTEGER;
        }
        if (propertyType == BigDecimal.class) {
            return Types.DECIMAL;
        }
        if (propertyType == Boolean.class) {
            return Types.BOOLEAN;
        }
        if (propertyType == Date.class) {
            return Types.TIMESTAMP;
        }
        if (propertyType == String.class) {
            return Types.VARCHAR;
        }
        return Types.OTHER;
    }

    @Override
    public String toString() {
        return name;
    }
}
