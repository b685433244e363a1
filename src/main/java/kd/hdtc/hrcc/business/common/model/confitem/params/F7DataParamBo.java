/*
 * Carries the state for exporting the referenced base-data (F7) records of one field. This
 * includes the referenced entity, the ids and number-to-id mapping read from the database, the
 * simple fields to export, and the owning rows and entry names. It also holds an old-to-new id
 * map. The three-argument constructor reads the owning entity's metadata once to record whether it
 * has name and number properties. Most setters return this so calls can be chained, and the
 * person-field whitelist is loaded lazily from a configuration service on first read.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 字段基础资料数据导出业务参数模型
 */
public class F7DataParamBo {
    /**
     * 前置f7实体
     */
    private String f7EntityNumber;

    /**
     * Starts null and changes only through its setter; nothing else here reads it.
     */
    private String f7EntityDisplayName;

    /**
     * 前置f7字段
     */
    private String proName;

    private String f7ProDisplayName;
    /**
     * 关联基础资料实体数据id值集合
     */
    private Set<Object> dbRelF7IdSet = new HashSet<>(16);
    /**
     * 前置f7数据的number->id值集合
     */
    private Map<String, Object> dbRelF7NumVsIdMap = new HashMap<>(16);
    /**
     * 关联基础资料(f7)的简单属性字段
     */
    private List<FieldBo> f7FieldBoList = new ArrayList<>();
    /**
     * 导出前置f7字段的id值
     */
    private Object f7PkIdVal;
    /**
     * 导出前置f7字段的number值
     */
    private String f7NumberVal;
    /**
     * 所属字段的字段类型
     */
    private String fieldType;
    /**
     * 所属字段的实体标识
     */
    private String mainEntityNumber;
    /**
     * 字段实体是否同时配置为配置项实体
     */
    private Boolean isConfItemEntity;

    /**
     * 是否含有名称字段
     * */
    private Boolean isContainNameField;

    /**
     * 是否含有编码字段
     * */
    private Boolean isContainNumberField;

    /**
     * 所属主实体的字段实体是否包含配置项实体
     */
    private String confItemEntityNum;

    /**
     * 是否是控制表
     */
    private Boolean ctrEntity=false;
    /**
     * 所属行数据集合
     */
    private List<RowDataBo> f7RowDataBoList = new ArrayList<>(10);
    /**
     * f7 所属字段是否是分录或者序时簿中字段
     */
    private Boolean isEntryOrSubEntryPro = false;
    /**
     * f7 名称
     */
    private String proDisplayName;
    /**
     * f7所属分录或者序时簿名称
     */
    private String entryOrSubEntryName;
    /**
     * f7所属行id
     */
    private Object rowDataPkId;
    /**
     * f7数据根主实体的id
     */
    private Object entityDataPkId;
    /**
     * f7所属分录或者序时明细id集合
     */
    private Set<Object> entryOrSubEntryIdSet = new HashSet<>(16);
    /**
     * F7类型字段关联的f7数据是否存在
     */
    private boolean relF7isExist = true;

    /**
     * Final and created empty, so callers fill it through the getter; no code here reads or writes
     * its entries.
     */
    private final Map<String,List<RowDataBo>> entityRowDataBoMap=new HashMap<>(16);
    /**
     * key-old_id value-new_id
     */
    private final Map<Object,Object> relOrgF7OldIdVsNewIdMap=new HashMap<>(16);

    /**
     * 基础资料行政组织个人字段白名单实体集合
     */
    private final Set<String> entityRelF7PersonFieldWhiteSet=new HashSet<>(16);

    /**
     * Resolved from ServiceFactory whenever an instance is built, even if the whitelist is never
     * read; only getEntityRelF7PersonFieldWhiteSet uses it.
     */
    private final IHRCCBaseConfigEntityService ihrccBaseConfigEntityService=ServiceFactory.getService(IHRCCBaseConfigEntityService.class);

    /**
     * Sets only the field name; the name and number field flags, the configuration entity and the
     * main entity stay null, so their getters return null for objects built this way.
     */
    public F7DataParamBo(String proName) {
        this.proName = proName;
    }

    public F7DataParamBo(String confItemEntityNum, String mainEntityNumber, String proName) {
        this.confItemEntityNum = confItemEntityNum;
        this.mainEntityNumber = mainEntityNumber;
        this.proName = proName;

        // The metadata lookup happens once here, so the two flags reflect this entity and are not
        // refreshed if mainEntityNumber is later changed through its setter.
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(mainEntityNumber);
        // Checks for a property literally named "name"; the next call does the same for "number",
        // and both results are kept as Boolean objects.
        this.isContainNameField = ConfItemUtils.entityContainsProName(mainEntityType, "name");

        this.isContainNumberField = ConfItemUtils.entityContainsProName(mainEntityType, "number");
    }

    public String getProName() {
        return proName;
    }

    /**
     * Setters like this one return the same instance so calls can be chained; the void setters
     * further down cannot be used in such a chain.
     */
    public F7DataParamBo setProName(String proName) {
        this.proName = proName;
        return this;
    }

    public Set<Object> getDbRelF7IdSet() {
        return dbRelF7IdSet;
    }

    public F7DataParamBo setDbRelF7IdSet(Set<Object> dbRelF7IdSet) {
        this.dbRelF7IdSet = dbRelF7IdSet;
        return this;
    }

    public List<FieldBo> getF7FieldBoList() {
        return f7FieldBoList;
    }

    public F7DataParamBo setF7FieldBoList(List<FieldBo> f7FieldBoList) {
        this.f7FieldBoList = f7FieldBoList;
        return this;
    }

    public Object getF7PkIdVal() {
        return f7PkIdVal;
    }

    public F7DataParamBo setF7PkIdVal(Object f7PkIdVal) {
        this.f7PkIdVal = f7PkIdVal;
        return this;
    }

    public String getF7NumberVal() {
        return f7NumberVal;
    }

    public F7DataParamBo setF7NumberVal(String f7NumberVal) {
        this.f7NumberVal = f7NumberVal;
        return this;
    }

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public F7DataParamBo setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
        return this;
    }

    /**
     * Returns null until set, since isConfItemEntity has no initializer and neither constructor
     * assigns it.
     */
    public Boolean getConfItemEntity() {
        return isConfItemEntity;
    }

    public F7DataParamBo setConfItemEntity(Boolean confItemEntity) {
        isConfItemEntity = confItemEntity;
        return this;
    }

    public String getF7EntityNumber() {
        return f7EntityNumber;
    }

    public F7DataParamBo setF7EntityNumber(String f7EntityNumber) {
        this.f7EntityNumber = f7EntityNumber;
        return this;
    }

    public Boolean getContainNameField() {
        return isContainNameField;
    }

    public void setContainNameField(Boolean containNameField) {
        isContainNameField = containNameField;
    }

    public Boolean getContainNumberField() {
        return isContainNumberField;
    }

    public void setContainNumberField(Boolean containNumberField) {
        isContainNumberField = containNumberField;
    }

    public String getConfItemEntityNum() {
        return confItemEntityNum;
    }

    public void setConfItemEntityNum(String confItemEntityNum) {
        this.confItemEntityNum = confItemEntityNum;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Starts false rather than null, like isEntryOrSubEntryPro, so unboxing it is safe by default.
     */
    public Boolean getCtrEntity() {
        return ctrEntity;
    }

    public void setCtrEntity(Boolean ctrEntity) {
        this.ctrEntity = ctrEntity;
    }

    public List<RowDataBo> getF7RowDataBoList() {
        return f7RowDataBoList;
    }

    public void setF7RowDataBoList(List<RowDataBo> f7RowDataBoList) {
        this.f7RowDataBoList = f7RowDataBoList;
    }

    public Map<String, Object> getDbRelF7NumVsIdMap() {
        return dbRelF7NumVsIdMap;
    }

    public F7DataParamBo setDbRelF7NumVsIdMap(Map<String, Object> dbRelF7NumVsIdMap) {
        this.dbRelF7NumVsIdMap = dbRelF7NumVsIdMap;
        return this;
    }

    public Boolean getEntryOrSubEntryPro() {
        return isEntryOrSubEntryPro;
    }

    /**
     * Can set the flag either way, whereas setEntryOrSubEntryName can only turn it on.
     */
    public F7DataParamBo setEntryOrSubEntryPro(Boolean entryOrSubEntryPro) {
        isEntryOrSubEntryPro = entryOrSubEntryPro;
        return this;
    }

    public String getProDisplayName() {
        return proDisplayName;
    }

    public void setProDisplayName(String proDisplayName) {
        this.proDisplayName = proDisplayName;
    }

    public String getEntryOrSubEntryName() {
        return entryOrSubEntryName;
    }

    public void setEntryOrSubEntryName(String entryOrSubEntryName) {
        // A non-empty name forces isEntryOrSubEntryPro to true, but a null or empty name leaves
        // the flag unchanged. A flag once set therefore stays true until setEntryOrSubEntryPro
        // clears it. Example: setting "entry" and then "" keeps the flag true while the stored
        // name becomes empty.
        if (StringUtils.isNotEmpty(entryOrSubEntryName)) {
            this.isEntryOrSubEntryPro = true;
        }
        this.entryOrSubEntryName = entryOrSubEntryName;
    }

    public Object getRowDataPkId() {
        return rowDataPkId;
    }

    public void setRowDataPkId(Object rowDataPkId) {
        this.rowDataPkId = rowDataPkId;
    }

    public Object getEntityDataPkId() {
        return entityDataPkId;
    }

    public void setEntityDataPkId(Object entityDataPkId) {
        this.entityDataPkId = entityDataPkId;
    }

    public String getF7ProDisplayName() {
        return f7ProDisplayName;
    }

    public void setF7ProDisplayName(String f7ProDisplayName) {
        this.f7ProDisplayName = f7ProDisplayName;
    }

    public String getF7EntityDisplayName() {
        return f7EntityDisplayName;
    }

    public void setF7EntityDisplayName(String f7EntityDisplayName) {
        this.f7EntityDisplayName = f7EntityDisplayName;
    }

    public Set<Object> getEntryOrSubEntryIdSet() {
        return entryOrSubEntryIdSet;
    }

    public void setEntryOrSubEntryIdSet(Set<Object> entryOrSubEntryIdSet) {
        this.entryOrSubEntryIdSet = entryOrSubEntryIdSet;
    }

    /**
     * Defaults to true, so a field counts as having its referenced record until a caller marks it
     * missing.
     */
    public boolean isRelF7isExist() {
        return relF7isExist;
    }

    public void setRelF7isExist(boolean relF7isExist) {
        this.relF7isExist = relF7isExist;
    }

    public Map<String, List<RowDataBo>> getEntityRowDataBoMap() {
        return entityRowDataBoMap;
    }

    /**
     * Live final map that callers fill with old id to new id pairs; it is never replaced, only
     * changed in place.
     */
    public Map<Object,Object> getRelOrgF7OldIdVsNewIdMap() {
        return relOrgF7OldIdVsNewIdMap;
    }

    public Set<String> getEntityRelF7PersonFieldWhiteSet() {
        // Queries the service only while the set is empty, so the first call fills it and later
        // calls reuse it. If the service returns nothing, every call queries it again.
        if(CollectionUtils.isEmpty(entityRelF7PersonFieldWhiteSet)){
            entityRelF7PersonFieldWhiteSet.addAll(ihrccBaseConfigEntityService.getEntityRelF7PersonFieldWhite());
        }
        // Returns the internal set itself, so entries added by callers persist across calls and
        // suppress any further load.
        return entityRelF7PersonFieldWhiteSet;
    }
}
