/*
 * One field named by migration rows to identify their business records, with every value the rows
 * gave it.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.util.HashSet;
import java.util.Set;

/**
 * 迁移数据字段及其值
 */
public class MigrationFieldBean {

    private final String fieldName;

    private final Set<Object> fieldValueSet = new HashSet<>(16);

    public MigrationFieldBean(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Set<Object> getFieldValueSet() {
        return fieldValueSet;
    }
}
