/*
 * Holds the result of checking one F7 reference field of a row: which F7 entity and property were
 * checked, the row's primary key, and the referenced id or code. Two flags record whether the
 * referenced data exists and whether it exists within the control-range BU. Both flags start true,
 * so an instance reports the reference as found until a check clears one. Most setters return this
 * for chaining, and the object is Serializable.
 */
package kd.hdtc.hrcc.business.common.model.confitem.valid;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * @description：数据校验F7是否存在返回结果
 *
 */

public class F7FieldValidBo implements Serializable {
    /**
     * Fixed so that serialized instances stay readable after the class is rebuilt.
     */
    private static final long serialVersionUID = 3611941107778840795L;

    /**
     * F7数据实体编码
     */
    private String f7EntityNumber;

    /**
     * F7属性编码
     */
    private String f7ProName;

    /**
     * F7属性名称
     */
    private String f7ProDisplayName;

    /**
     * F7数据是否在控制范围BU内存在
     */
    private boolean isBuInCtrRangeExist = true;

    /**
     * F7数据是否存在
     */
    private boolean isRelF7Exist = true;

    /**
     * 数据pkId
     */
    private Object dataPkId;

    /**
     * 关联F7实体主键ID
     */
    private Object f7RelId;

    /**
     * 关联F7编码值
     */
    private String f7NumberVal;

    /**
     * 是否为多选F7
     */
    private Boolean isMulRelF7 = false;

    /**
     * ID与编码字符串Map
     */
    private Map<Object, String> relF7IdVsNumMap = new HashMap<>(16);

    /**
     * 父级ID
     */
    private Object parentId;

    public F7FieldValidBo() {
    }

    /**
     * Sets only the entity and property names. Both existence flags stay true, isMulRelF7 stays
     * false and the id-to-code map stays empty until set.
     */
    public F7FieldValidBo(String f7EntityNumber, String f7ProName) {
        this.f7EntityNumber = f7EntityNumber;
        this.f7ProName = f7ProName;
    }

    public String getF7EntityNumber() {
        return f7EntityNumber;
    }

    public F7FieldValidBo setF7EntityNumber(String f7EntityNumber) {
        this.f7EntityNumber = f7EntityNumber;
        return this;
    }

    public String getF7ProName() {
        return f7ProName;
    }

    public F7FieldValidBo setF7ProName(String f7ProName) {
        this.f7ProName = f7ProName;
        return this;
    }

    public String getF7ProDisplayName() {
        return f7ProDisplayName;
    }

    public F7FieldValidBo setF7ProDisplayName(String f7ProDisplayName) {
        this.f7ProDisplayName = f7ProDisplayName;
        return this;
    }

    public boolean isBuInCtrRangeExist() {
        return isBuInCtrRangeExist;
    }

    /**
     * A failing check marks the reference as missing through this setter or setRelF7Exist; leaving
     * both untouched reports the reference as present.
     */
    public F7FieldValidBo setBuInCtrRangeExist(boolean buInCtrRangeExist) {
        isBuInCtrRangeExist = buInCtrRangeExist;
        return this;
    }

    public boolean isRelF7Exist() {
        return isRelF7Exist;
    }

    public F7FieldValidBo setRelF7Exist(boolean relF7Exist) {
        isRelF7Exist = relF7Exist;
        return this;
    }

    public Object getDataPkId() {
        return dataPkId;
    }

    /**
     * Unlike most setters here, this one and the parent-id setter return void and cannot be
     * chained.
     */
    public void setDataPkId(Object dataPkId) {
        this.dataPkId = dataPkId;
    }

    public Object getF7RelId() {
        return f7RelId;
    }

    public F7FieldValidBo setF7RelId(Object f7RelId) {
        this.f7RelId = f7RelId;
        return this;
    }

    public String getF7NumberVal() {
        return f7NumberVal;
    }

    public F7FieldValidBo setF7NumberVal(String f7NumberVal) {
        this.f7NumberVal = f7NumberVal;
        return this;
    }

    /**
     * Starts false, and becomes null only if null is passed to the setter.
     */
    public Boolean getMulRelF7() {
        return isMulRelF7;
    }

    public F7FieldValidBo setMulRelF7(Boolean mulRelF7) {
        isMulRelF7 = mulRelF7;
        return this;
    }

    /**
     * Pairs referenced ids with code strings. Callers add entries through the getter, while
     * setRelF7IdVsNumMap replaces the whole map.
     */
    public Map<Object, String> getRelF7IdVsNumMap() {
        return relF7IdVsNumMap;
    }

    public void setRelF7IdVsNumMap(Map<Object, String> relF7IdVsNumMap) {
        this.relF7IdVsNumMap = relF7IdVsNumMap;
    }

    public Object getParentId() {
        return parentId;
    }

    public void setParentId(Object parentId) {
        this.parentId = parentId;
    }
}
