/*
 * For one row holding an item-class field: the row's pk, the value of the item-class type field
 * (the number of the entity the value points at), and the id/number map of the item-class F7
 * value on that row. The F7 map starts empty and stays empty when the row has no value.
 */
package kd.hdtc.hrcc.business.common.model.confitem.valid;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 实体弹性域关联信息
 */
public class EntityItemClassRelBean implements Serializable {

    private static final long serialVersionUID = 6263117396306427905L;

    /**
     * 数据行主键
     */
    private Object rowPkId;

    /**
     * 弹性域类型字段的值（实体编码）
     */
    private String itemClassTypeProVal;

    /**
     * 弹性域关联F7的数据
     */
    private Map<String, Object> itemClassRelF7Map = new HashMap<>(16);

    public EntityItemClassRelBean(Object rowPkId, String itemClassTypeProVal) {
        this.rowPkId = rowPkId;
        this.itemClassTypeProVal = itemClassTypeProVal;
    }

    public Object getRowPkId() {
        return rowPkId;
    }

    public String getItemClassTypeProVal() {
        return itemClassTypeProVal;
    }

    public Map<String, Object> getItemClassRelF7Map() {
        return itemClassRelF7Map;
    }

    public void setItemClassRelF7Map(Map<String, Object> itemClassRelF7Map) {
        this.itemClassRelF7Map = itemClassRelF7Map;
    }
}
