/*
 * One simple filter of a set item's list page: the field path, its comma-separated values and
 * the value type ("Long" turns the values into longs, anything else keeps them as text).
 */
package kd.hdtc.hrcc.common.model;

import java.io.Serializable;

/**
 * 设置项过滤参数
 */
public class SetItemFilterParam implements Serializable {

    private static final long serialVersionUID = -2193536208858418385L;

    /**
     * 过滤字段
     */
    private String filterField;

    /**
     * 过滤值，多个以逗号分隔
     */
    private String filterValue;

    /**
     * 过滤字段类型
     */
    private String filterFieldType;

    public String getFilterField() {
        return filterField;
    }

    public void setFilterField(String filterField) {
        this.filterField = filterField;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public String getFilterFieldType() {
        return filterFieldType;
    }

    public void setFilterFieldType(String filterFieldType) {
        this.filterFieldType = filterFieldType;
    }
}
