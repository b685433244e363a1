/*
 * Holds the parameters and working state for transferring one business entity's data in by batch.
 * This covers the config item and entity numbers, mode flags, the logical-delete field and its
 * values, the parent-entity link, the source packet, and lookup maps and id lists filled while the
 * batch is processed. Nearly every member is a plain getter and setter pair. Collection getters
 * return the stored object itself, so one instance acts as shared state for every step that
 * receives it. Three getters load on demand: the entity metadata by entityNumber, and the two
 * blacklists from the base config entity service.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;

/**
 *@description 按批次转入数据bo
 */
public class TransferDataParamBo {

    // 配置项实体编码
    private String confItemEntityNum;
    // 业务实体编码
    private String entityNumber;
    // 转入模式
    private String cp;
    // 是否更新历史记录模式 true需要走有效时间，false不需要走有效时间
    private boolean isHisMod;
    // 是否表单控制模式  true不需要走保存和提交，false需要走保存和提交
    private boolean isControlMod;
    // 数据逻辑删除字段编码
    private String fieldKey;
    // 逻辑删除字段类型
    private String fieldKeyType;
    // 待删除本批次字段值
    private List<Object> fieldValueList;
    // 当前实体所依赖的父实体
    private String parentEntity;
    // 是否配置配置父配置项
    private boolean isParentConfItem;
    // 当前实体的数据类型
    private MainEntityType dataEntityType;
    // 当前实体需删除的id集合
    private List<Long> curEntityDataIdList = new ArrayList<>(16);
    // 原datasql关联字段的类型是否为长整型
    private boolean isRelFieldLongType = false;
    // 是否全批次记录 true:全批次，false:部分批次
    private Boolean isNeedAllHis = false;
    // 是否主实体
    private Boolean isMainEntity = true;
    // 输入字段之间的逻辑关系
    private String connectCondition = "and";
    // 转入按批次基础实体黑名单
    private Set<String> baseEntityBlackList = new HashSet<>(16);
    // 删除数据条件
    private String entityDelFilterJson;
    // 分录是否部分成功
    private Boolean entryPartSuccess = Boolean.FALSE;
    // 关联字段—原实体数据id  K：父实体关联字段 V：id值
    private Map<Object, Object> sourceRelFieldIdMap = new HashMap<>(16);
    // 父实体编码=> map对象 K-父实体关联字段值，V-父实体数据
    private Map<Object, Map<String, Object>> parentEntityDataMap = new HashMap<>(16);
    // 关联字段值—原实体数据id  K：实体关联字段值 V：id
    private Map<Object, Object> filterValVsSourceIdMap = new HashMap<>(16);
    // 主表id—序号  K：主表实体id V：序号
    private Map<Object, Integer> mainBoIdVsIdxMap = new HashMap<>(16);

    // 源包id
    private Object dataPacketId;
    // 源包编号
    private String dataPacketNumber;
    // 源包名称
    private String dataPacketName;
    // 关键字段
    private String keyFields;
    // 实体黑名单
    private Set<String> entityBlackList;
    // 配置配置项编码
    private List<String> allConfItemEntityNumList = new ArrayList<>(10);
    // K-配置项编码 V-依赖该配置项的实体id集合
    private Map<String, Set<Object>> confItemEntityIdSetMap = new HashMap<>(16);

    /**
     * Created through ServiceFactory once per instance, at construction, even if neither blacklist
     * getter is ever called; being final, both blacklist getters always use this same service
     * object.
     */
    private final IHRCCBaseConfigEntityService ihrccBaseConfigEntityService = ServiceFactory.createInstance(IHRCCBaseConfigEntityService.class);

    /**
     * Leaves every field at its declared default: strings, flags and the metadata type unset, and
     * collections initialised empty, except fieldValueList and entityBlackList, which stay null.
     */
    public TransferDataParamBo() {
    }

    public TransferDataParamBo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public TransferDataParamBo(String confItemEntityNum, String entityNumber) {
        this.confItemEntityNum = confItemEntityNum;
        this.entityNumber = entityNumber;
    }

    /**
     * fieldKey names the logical-delete field; fieldKeyType and fieldValueList still have to be
     * supplied through their own setters.
     */
    public TransferDataParamBo(String confItemEntityNum, String entityNumber, String fieldKey, String parentEntity) {
        this.confItemEntityNum = confItemEntityNum;
        this.entityNumber = entityNumber;
        this.fieldKey = fieldKey;
        this.parentEntity = parentEntity;
    }

    /**
     * isNeedAllHis is stored as given, so passing null replaces the false default with null.
     */
    public TransferDataParamBo(String confItemEntityNum, String entityNumber, String fieldKey, String parentEntity, Boolean isNeedAllHis) {
        this.confItemEntityNum = confItemEntityNum;
        this.entityNumber = entityNumber;
        this.fieldKey = fieldKey;
        this.parentEntity = parentEntity;
        this.isNeedAllHis = isNeedAllHis;
    }

    /**
     * 获取 实体编码
     *
     * @return entityNumber
     */
    public String getEntityNumber() {
        return this.entityNumber;
    }

    /**
     * 设置 实体编码
     *
     * @param entityNumber 实体编码
     */
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 获取 转入模式
     *
     * @return cp
     */
    public String getCp() {
        return this.cp;
    }

    /**
     * 设置 转入模式
     *
     * @param cp 转入模式
     */
    public void setCp(String cp) {
        this.cp = cp;
    }

    /**
     * 获取 是否更新历史记录模式
     *
     * @return isHisMod
     */
    public boolean isHisMod() {
        return this.isHisMod;
    }

    /**
     * 设置 是否更新历史记录模式
     *
     * @param isHisMod 是否更新历史记录模式
     */
    public void setHisMod(boolean isHisMod) {
        this.isHisMod = isHisMod;
    }

    /**
     * 获取 是否表单控制模式
     *
     * @return isControlMod
     */
    public boolean isControlMod() {
        return this.isControlMod;
    }

    /**
     * 设置 是否表单控制模式
     *
     * @param isControlMod 是否表单控制模式
     */
    public void setControlMod(boolean isControlMod) {
        this.isControlMod = isControlMod;
    }

    /**
     * 获取 数据逻辑删除字段编码
     *
     * @return fieldKey
     */
    public String getFieldKey() {
        return this.fieldKey;
    }

    /**
     * 设置 数据逻辑删除字段编码
     *
     * @param fieldKey 数据逻辑删除字段编码
     */
    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /**
     * 获取 待删除本批次字段值
     *
     * @return fieldValueList
     */
    public List<Object> getFieldValueList() {
        // Returns null until setFieldValueList is called, because the field has no initial value.
        return this.fieldValueList;
    }

    /**
     * 设置 待删除本批次字段值
     *
     * @param fieldValueList 待删除本批次字段值
     */
    public void setFieldValueList(List<Object> fieldValueList) {
        this.fieldValueList = fieldValueList;
    }

    /**
     * 获取 当前实体所依赖的父实体
     *
     * @return parentEntity
     */
    public String getParentEntity() {
        return this.parentEntity;
    }

    /**
     * 设置 当前实体所依赖的父实体
     *
     * @param parentEntity 当前实体所依赖的父实体
     */
    public void setParentEntity(String parentEntity) {
        this.parentEntity = parentEntity;
    }


    public boolean isParentConfItem() {
        return isParentConfItem;
    }

    public void setParentConfItem(boolean parentConfItem) {
        isParentConfItem = parentConfItem;
    }

    /**
     * Loads the main entity type for entityNumber on the first call and keeps it, so later calls
     * skip the metadata lookup. entityNumber must be set before that first call. Changing
     * entityNumber afterwards does not refresh the cached type.
     */
    public MainEntityType getDataEntityType() {
        if (this.dataEntityType == null) {
            dataEntityType = MetadataServiceHelper.getDataEntityType(this.entityNumber);
        }
        return dataEntityType;
    }

    /**
     * Passing null clears the cached type, so the next getDataEntityType call reloads it using the
     * current entityNumber.
     */
    public void setDataEntityType(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    /**
     * Returns the stored list itself, not a copy, so ids added through it are seen by everyone
     * holding this object; a list given to the setter is stored by reference in the same way.
     */
    public List<Long> getCurEntityDataIdList() {
        return curEntityDataIdList;
    }

    public void setCurEntityDataIdList(List<Long> curEntityDataIdList) {
        this.curEntityDataIdList = curEntityDataIdList;
    }

    public Map<Object, Object> getSourceRelFieldIdMap() {
        return sourceRelFieldIdMap;
    }

    public void setSourceRelFieldIdMap(Map<Object, Object> sourceRelFieldIdMap) {
        this.sourceRelFieldIdMap = sourceRelFieldIdMap;
    }

    public boolean isRelFieldLongType() {
        return isRelFieldLongType;
    }

    public void setRelFieldLongType(boolean relFieldLongType) {
        isRelFieldLongType = relFieldLongType;
    }

    /**
     * Keyed by the parent relation field value, each entry holding that parent record's field map;
     * an absent key yields null, not an empty map.
     */
    public Map<Object, Map<String, Object>> getParentEntityDataMap() {
        return parentEntityDataMap;
    }

    public void setParentEntityDataMap(Map<Object, Map<String, Object>> parentEntityDataMap) {
        this.parentEntityDataMap = parentEntityDataMap;
    }

    /**
     * Returns the wrapper, which is false by default but becomes null if null was set; unboxing a
     * null result throws NullPointerException.
     */
    public Boolean getNeedAllHis() {
        return isNeedAllHis;
    }

    /**
     * Defaults to true; like the other Boolean getters here it can return null if null was set.
     */
    public Boolean getMainEntity() {
        return isMainEntity;
    }

    public void setMainEntity(Boolean mainEntity) {
        isMainEntity = mainEntity;
    }

    public void setNeedAllHis(Boolean needAllHis) {
        isNeedAllHis = needAllHis;
    }

    public String getConfItemEntityNum() {
        return confItemEntityNum;
    }

    public void setConfItemEntityNum(String confItemEntityNum) {
        this.confItemEntityNum = confItemEntityNum;
    }

    /**
     * Defaults to "and"; the setter stores any string unchecked, so its meaning is left to the
     * code that reads it.
     */
    public String getConnectCondition() {
        return connectCondition;
    }

    public void setConnectCondition(String connectCondition) {
        this.connectCondition = connectCondition;
    }

    public Map<Object, Object> getFilterValVsSourceIdMap() {
        return filterValVsSourceIdMap;
    }

    public void setFilterValVsSourceIdMap(Map<Object, Object> filterValVsSourceIdMap) {
        this.filterValVsSourceIdMap = filterValVsSourceIdMap;
    }

    /**
     * Maps a main-table id to its Integer index; looking up an id that was never put returns null.
     */
    public Map<Object, Integer> getMainBoIdVsIdxMap() {
        return mainBoIdVsIdxMap;
    }

    public void setMainBoIdVsIdxMap(Map<Object, Integer> mainBoIdVsIdxMap) {
        this.mainBoIdVsIdxMap = mainBoIdVsIdxMap;
    }

    public String getFieldKeyType() {
        return fieldKeyType;
    }

    public void setFieldKeyType(String fieldKeyType) {
        this.fieldKeyType = fieldKeyType;
    }

    /**
     * Falls back to the service's related base entity blacklist only when the field is null.
     * Because the field starts as an empty set, that lookup happens only after
     * setBaseEntityBlackList(null). The loaded set is then kept for later calls.
     */
    public Set<String> getBaseEntityBlackList() {
        if (baseEntityBlackList == null) {
            baseEntityBlackList = ihrccBaseConfigEntityService.getRelBaseEntityBlackList();
        }
        return baseEntityBlackList;
    }

    public void setBaseEntityBlackList(Set<String> baseEntityBlackList) {
        this.baseEntityBlackList = baseEntityBlackList;
    }

    public String getEntityDelFilterJson() {
        return entityDelFilterJson;
    }

    public void setEntityDelFilterJson(String entityDelFilterJson) {
        this.entityDelFilterJson = entityDelFilterJson;
    }

    /**
     * Starts as FALSE rather than null, so reading it before any setter call is safe to unbox.
     */
    public Boolean getEntryPartSuccess() {
        return entryPartSuccess;
    }

    public void setEntryPartSuccess(Boolean entryPartSuccess) {
        this.entryPartSuccess = entryPartSuccess;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public void setKeyFields(String keyFields) {
        this.keyFields = keyFields;
    }

    public Object getDataPacketId() {
        return dataPacketId;
    }

    public void setDataPacketId(Object dataPacketId) {
        this.dataPacketId = dataPacketId;
    }

    public String getDataPacketNumber() {
        return dataPacketNumber;
    }

    public void setDataPacketNumber(String dataPacketNumber) {
        this.dataPacketNumber = dataPacketNumber;
    }

    public String getDataPacketName() {
        return dataPacketName;
    }

    public void setDataPacketName(String dataPacketName) {
        this.dataPacketName = dataPacketName;
    }

    /**
     * Returns the live list; the setter replaces it wholesale, so references obtained earlier keep
     * pointing at the old list.
     */
    public List<String> getAllConfItemEntityNumList() {
        return allConfItemEntityNumList;
    }

    /**
     * Starts null, so the first call fills it from the same service method the base blacklist uses
     * and keeps the result. The two fields are otherwise independent, so setting one leaves the
     * other unchanged.
     */
    public Set<String> getEntityBlackList() {
        if (entityBlackList == null) {
            entityBlackList = ihrccBaseConfigEntityService.getRelBaseEntityBlackList();
        }
        return entityBlackList;
    }

    public void setEntityBlackList(Set<String> entityBlackList) {
        this.entityBlackList = entityBlackList;
    }

    public void setAllConfItemEntityNumList(List<String> allConfItemEntityNumList) {
        this.allConfItemEntityNumList = allConfItemEntityNumList;
    }

    /**
     * Maps each config item number to the set of entity ids depending on it; no set is created per
     * key here, so get on a new key returns null.
     */
    public Map<String, Set<Object>> getConfItemEntityIdSetMap() {
        return confItemEntityIdSetMap;
    }

    public void setConfItemEntityIdSetMap(Map<String, Set<Object>> confItemEntityIdSetMap) {
        this.confItemEntityIdSetMap = confItemEntityIdSetMap;
    }
}
