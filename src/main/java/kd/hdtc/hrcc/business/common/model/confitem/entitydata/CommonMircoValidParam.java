/*
 * Holds the inputs for one validation pass in a mutable object: an entity number plus several
 * lookup maps keyed by string, whose values are lists or strings. The four-argument constructor
 * fills every field except entityKeyFieldsMap. The no-argument constructor leaves every field
 * null. The getters return the stored references, so a caller that changes a returned map also
 * changes this object's state.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;

public class CommonMircoValidParam {

    /**
     * Kept exactly as given; nothing here checks it for null or blank.
     */
    private String                             entityNumber;

    /**
     * 关联实体ID映射
     */
    private Map<String, List<DynamicObject>>   relEntityDbF7DataMap;

    /**
     * 数据源关联实体关系
     */
    private Map<String, List<RowDataBean>>         relEntityRowDataListMap;

    /**
     * 字段和对应单据(基础资料)实体映射
     */
    private Map<String, String>                fieldRelBaseEntityMap;
    /**
     * 更新时, 全量数据比对校验，关联实体的要素字段映射
     */
    private Map<String, String>                entityKeyFieldsMap;

    public CommonMircoValidParam() {

    }

    /**
     * Stores the three maps by reference, with no copy and no null check. entityKeyFieldsMap stays
     * null, so callers that need the full-data comparison on update must call
     * setEntityKeyFieldsMap afterwards.
     */
    public CommonMircoValidParam(String entityNumber, Map<String, List<DynamicObject>> relEntityDbF7DataMap, Map<String, List<RowDataBean>> relEntityRowDataListMap,
        Map<String, String> fieldRelBaseEntityMap) {
        this.entityNumber = entityNumber;
        this.relEntityDbF7DataMap = relEntityDbF7DataMap;
        this.relEntityRowDataListMap = relEntityRowDataListMap;
        this.fieldRelBaseEntityMap = fieldRelBaseEntityMap;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Map<String, List<RowDataBean>> getRelEntityRowDataListMap() {
        return relEntityRowDataListMap;
    }

    public void setRelEntityRowDataListMap(Map<String, List<RowDataBean>> relEntityRowDataListMap) {
        this.relEntityRowDataListMap = relEntityRowDataListMap;
    }

    public Map<String, String> getFieldRelBaseEntityMap() {
        return fieldRelBaseEntityMap;
    }

    public void setFieldRelBaseEntityMap(Map<String, String> fieldRelBaseEntityMap) {
        this.fieldRelBaseEntityMap = fieldRelBaseEntityMap;
    }

    public Map<String, List<DynamicObject>> getRelEntityDbF7DataMap() {
        return relEntityDbF7DataMap;
    }

    public void setRelEntityDbF7DataMap(Map<String, List<DynamicObject>> relEntityDbF7DataMap) {
        this.relEntityDbF7DataMap = relEntityDbF7DataMap;
    }

    /**
     * Returns null unless setEntityKeyFieldsMap has been called, because neither constructor
     * assigns this field.
     */
    public Map<String, String> getEntityKeyFieldsMap() {
        return entityKeyFieldsMap;
    }

    public void setEntityKeyFieldsMap(Map<String, String> entityKeyFieldsMap) {
        this.entityKeyFieldsMap = entityKeyFieldsMap;
    }
}
