/*
 * Carries the inputs and working state for saving row data of one entity under one configuration
 * item. This includes the rows, the historical target rows, the control-relation tables, the mode
 * flags, and the maps that link row ids to database ids. Most members are plain accessors, and
 * callers fill the shared maps and sets in place through their getters. Three getters derive
 * values: the key field set is parsed from the comma-separated keyFields string, and two relation
 * maps are built from subEntityRelationArr. Both relation getters keep only relation rows in which
 * exactly one of the source field and the related field is "id".
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CtrlRelTableBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 保存接口相关参数Bo
 *
 * @description：保存接口相关参数Bo
 */

public class RowDataUpParamBo {

    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * 配置项编码
     */
    private String confItemNumber;

    /**
     * 是否为关联实体
     */
    private Boolean isRelEntity;

    /**
     * 实体下所有行数据数据
     */
    private List<RowDataBo> entityRowDataBoList;


    /**
     * 历史行数据目标数据
     */
    private List<RowDataBo> hisTargetRowDataBoList;


    /**
     * 控制关联表bo List
     */
    private List<CtrlRelTableBo> entityCtrlRelTableBoList;

    /**
     * 父实体编码
     */
    private String parentEntityNumber;

    /**
     * 是否需要所有历史
     */
    private Boolean needAllHis;

    /**
     * 是否历史模式
     */
    private Boolean hisMod;

    /**
     * 是否控制模式
     */
    private Boolean controlMod;

    /**
     * 关键字段，以逗号分隔
     */
    private String keyFields;

    /**
     * 关键字段Set
     */
    private Set<String> keyFieldSet = new HashSet<>(16);

    /**
     * 行数据id与db id映射
     */
    private Map<Object, Object> dataIdVsDbIdMap = new HashMap<>(16);

    /**
     * DB历史bo数据
     */
    private Map<Long, List<DynamicObject>> dbHisBoDataMap = new HashMap<>(16);

    /**
     * 校验错误提示信息
     */
    private String checkErrCueMsg;

    /**
     * 校验错误ID集合
     */
    private Set<Object> cheErrPkIdSet = new HashSet<>(16);

    /**
     * 校验错误配置项ID集合
     */
    private Set<Object> cheErrConfItemPkIdSet = new HashSet<>(16);


    /**
     * 当前配置项下面实体列表
     */
    private List<RelEntityBo> relEntityBoList = new ArrayList<>(10);

    /**
     * 关联F7属性Vs对应属性F7实体
     */
    private Map<String, String> relF7ProVsF7EntityNumMap = new HashMap<>(16);

    /**
     * 所有存在的实体下行数据ID映射
     */
    private final Map<String, Map<Object, Object>> allEntityDataIdVsDbIdMap = new HashMap<>(16);

    /**
     * 分录&子分录&关联实体关系，用于更新源实体和关联实体
     */
    private DynamicObject[] subEntityRelationArr = new DynamicObject[0];

    /**
     * 源实体中有非id对应关系的属性编码和对应关联实体的编码
     */
    private final Map<String, Set<String>> sourceFieldNumVsRelSubEntityNumMap = new HashMap<>(16);

    /**
     * 关联实体中有非id对应关系的属性编码和对应源实体的编码
     */
    private final Map<String, Map<String, String>> relSbuEntityNotIdProVsSourceEntityNumMap = new HashMap<>(16);

    /**
     * The no-argument form leaves every field that has no initializer null, so the identifying
     * fields and mode flags must be filled through setters.
     */
    public RowDataUpParamBo() {
    }

    /**
     * Sets only the entity number, configuration item number, rows and related-entity flag.
     * needAllHis, hisMod and controlMod stay null until their setters run, so unboxing them
     * unchecked would throw a NullPointerException.
     */
    public RowDataUpParamBo(String entityNumber, String confItemNumber, List<RowDataBo> entityRowDataBoList, Boolean isRelEntity) {
        this.entityNumber = entityNumber;
        this.confItemNumber = confItemNumber;
        this.entityRowDataBoList = entityRowDataBoList;
        this.isRelEntity = isRelEntity;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getConfItemNumber() {
        return confItemNumber;
    }

    public void setConfItemNumber(String confItemNumber) {
        this.confItemNumber = confItemNumber;
    }

    /**
     * The getter and setter drop the is prefix of isRelEntity, and the Boolean is null when the
     * no-argument constructor was used.
     */
    public Boolean getRelEntity() {
        return isRelEntity;
    }

    public void setRelEntity(Boolean relEntity) {
        isRelEntity = relEntity;
    }

    public List<RowDataBo> getEntityRowDataBoList() {
        return entityRowDataBoList;
    }

    public void setEntityRowDataBoList(List<RowDataBo> entityRowDataBoList) {
        this.entityRowDataBoList = entityRowDataBoList;
    }

    public List<CtrlRelTableBo> getEntityCtrlRelTableBoList() {
        return entityCtrlRelTableBoList;
    }

    /**
     * Unlike the plain setters above, this setter and the mode setters below return this, so they
     * can be chained after the constructor.
     */
    public RowDataUpParamBo setEntityCtrlRelTableBoList(List<CtrlRelTableBo> entityCtrlRelTableBoList) {
        this.entityCtrlRelTableBoList = entityCtrlRelTableBoList;
        return this;
    }

    public String getParentEntityNumber() {
        return parentEntityNumber;
    }

    public RowDataUpParamBo setParentEntityNumber(String parentEntityNumber) {
        this.parentEntityNumber = parentEntityNumber;
        return this;
    }

    public Boolean getNeedAllHis() {
        return needAllHis;
    }

    public RowDataUpParamBo setNeedAllHis(Boolean needAllHis) {
        this.needAllHis = needAllHis;
        return this;
    }

    public Boolean getHisMod() {
        return hisMod;
    }

    public RowDataUpParamBo setHisMod(Boolean hisMod) {
        this.hisMod = hisMod;
        return this;
    }

    public Boolean getControlMod() {
        return controlMod;
    }

    public RowDataUpParamBo setControlMod(Boolean controlMod) {
        this.controlMod = controlMod;
        return this;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public void setKeyFields(String keyFields) {
        this.keyFields = keyFields;
    }

    public Set<String> getKeyFieldSet() {
        // With no keyFields string the set is returned as it stands, so a set given through
        // setKeyFieldSet is used unchanged.
        if (StringUtils.isEmpty(keyFields)) {
            return keyFieldSet;
        }
        // Tokens are split on commas without trimming. Java's split drops trailing empty tokens
        // and the check below skips inner ones, so "a,,b," yields a and b, while "a, b" yields "a"
        // and " b".
        String[] keySplitArr = keyFields.split(",");
        for (String keyField : keySplitArr) {
            if (StringUtils.isEmpty(keyField)) {
                continue;
            }
            // Adds into the existing set, which is never cleared here. Repeated calls with one
            // keyFields value add nothing new, but tokens from an earlier value or from a set
            // passed to setKeyFieldSet remain.
            keyFieldSet.add(keyField);
        }
        return keyFieldSet;
    }

    /**
     * A set given here is not replaced: the next getKeyFieldSet call adds the parsed keyFields
     * tokens into it.
     */
    public void setKeyFieldSet(Set<String> keyFieldSet) {
        this.keyFieldSet = keyFieldSet;
    }

    /**
     * Callers fill this map in place, while the setter swaps in a different map object.
     */
    public Map<Object, Object> getDataIdVsDbIdMap() {
        return dataIdVsDbIdMap;
    }

    public void setDataIdVsDbIdMap(Map<Object, Object> dataIdVsDbIdMap) {
        this.dataIdVsDbIdMap = dataIdVsDbIdMap;
    }

    public String getCheckErrCueMsg() {
        return checkErrCueMsg;
    }

    public void setCheckErrCueMsg(String checkErrCueMsg) {
        this.checkErrCueMsg = checkErrCueMsg;
    }

    public Set<Object> getCheErrPkIdSet() {
        return cheErrPkIdSet;
    }

    public void setCheErrPkIdSet(Set<Object> cheErrPkIdSet) {
        this.cheErrPkIdSet = cheErrPkIdSet;
    }

    public Set<Object> getCheErrConfItemPkIdSet() {
        return cheErrConfItemPkIdSet;
    }

    public void setCheErrConfItemPkIdSet(Set<Object> cheErrConfItemPkIdSet) {
        this.cheErrConfItemPkIdSet = cheErrConfItemPkIdSet;
    }

    public List<RelEntityBo> getRelEntityBoList() {
        return relEntityBoList;
    }

    public void setRelEntityBoList(List<RelEntityBo> relEntityBoList) {
        this.relEntityBoList = relEntityBoList;
    }
    public Map<String, String> getRelF7ProVsF7EntityNumMap() {
        return relF7ProVsF7EntityNumMap;
    }

    public void setRelF7ProVsF7EntityNumMap(Map<String, String> relF7ProVsF7EntityNumMap) {
        this.relF7ProVsF7EntityNumMap = relF7ProVsF7EntityNumMap;
    }

    public List<RowDataBo> getHisTargetRowDataBoList() {
        return hisTargetRowDataBoList;
    }

    public void setHisTargetRowDataBoList(List<RowDataBo> hisTargetRowDataBoList) {
        this.hisTargetRowDataBoList = hisTargetRowDataBoList;
    }

    public Map<Long, List<DynamicObject>> getDbHisBoDataMap() {
        return dbHisBoDataMap;
    }

    public void setDbHisBoDataMap(Map<Long, List<DynamicObject>> dbHisBoDataMap) {
        this.dbHisBoDataMap = dbHisBoDataMap;
    }

    /**
     * The field is final and has no setter, so callers add per-entity id maps into this one
     * instance through the getter.
     */
    public Map<String, Map<Object, Object>> getAllEntityDataIdVsDbIdMap() {
        return allEntityDataIdVsDbIdMap;
    }

    public DynamicObject[] getSubEntityRelationArr() {
        return subEntityRelationArr;
    }

    /**
     * The relation rows set here feed both relation-map getters below. Each row is read through
     * the keys sourcefieldnumber, relfieldnumber, sourceentity.number and relentity.number.
     */
    public void setSubEntityRelationArr(DynamicObject[] subEntityRelationArr) {
        this.subEntityRelationArr = subEntityRelationArr;
    }

    /**
     * 获取源实体中有非id对应关系的属性编码和对应关联实体的编码
     *
     * @param entityNumber 源实体编码
     * @return map
     */
    public Map<String, Set<String>> getSourceFieldNumVsRelSubEntityNumMap(String entityNumber) {
        // With no relation rows or no entity number, the map built by earlier calls is returned
        // unchanged.
        if (ObjectUtils.isEmpty(subEntityRelationArr) || StringUtils.isEmpty(entityNumber)) {
            return sourceFieldNumVsRelSubEntityNumMap;
        }
        // Results are kept in one final map, which is emptied first so that each call holds only
        // the entries of its own entity number.
        sourceFieldNumVsRelSubEntityNumMap.clear();
        for (DynamicObject relSubEntityDyn : subEntityRelationArr) {
            String sourceFieldNumber = relSubEntityDyn.getString("sourcefieldnumber");
            String relSubEntityNumber = relSubEntityDyn.getString("relentity.number");
            // Skips rows where both fields are "id" or neither is, and rows whose source entity
            // differs from the argument.
            if (isRelNotIdInRelEntity(relSubEntityDyn) || !StringUtils.equals(relSubEntityDyn.getString("sourceentity.number"), entityNumber)) {
                continue;
            }
            // Groups related entity numbers by source field. For example, rows (source A, field f,
            // related R1, related field id) and (A, f, R2, id) give f -> {R1, R2}, and the set
            // drops repeated related entities.
            sourceFieldNumVsRelSubEntityNumMap.putIfAbsent(sourceFieldNumber, new HashSet<>(16));
            sourceFieldNumVsRelSubEntityNumMap.get(sourceFieldNumber).add(relSubEntityNumber);
        }
        return sourceFieldNumVsRelSubEntityNumMap;
    }

    /**
     * 获取关联实体中有非id对应关系的属性编码和对应源实体的编码
     *
     * @return map
     */
    public Map<String, Map<String, String>> getRelSbuEntityNotIdProVsSourceEntityNumMap() {
        // With no relation rows set, the map is returned as it stands, empty unless an earlier
        // call filled it.
        if (ObjectUtils.isEmpty(subEntityRelationArr)) {
            return relSbuEntityNotIdProVsSourceEntityNumMap;
        }
        for (DynamicObject relSubEntityDyn : subEntityRelationArr) {
            if (isRelNotIdInRelEntity(relSubEntityDyn)) {
                continue;
            }
            String relSubEntityNum = relSubEntityDyn.getString("relentity.number");
            // Builds related entity -> (related field -> source entity). A row with related entity
            // R, relfieldnumber id and source entity A gives R -> {id -> A}, and a later row with
            // the same R and related field overwrites the source entity.
            relSbuEntityNotIdProVsSourceEntityNumMap.putIfAbsent(relSubEntityNum, new HashMap<>(16));
            relSbuEntityNotIdProVsSourceEntityNumMap.get(relSubEntityNum).put(relSubEntityDyn.getString("relfieldnumber"), relSubEntityDyn.getString("sourceentity.number"));
        }
        return relSbuEntityNotIdProVsSourceEntityNumMap;
    }

    /**
     * 源属性为id，关联属性为非id为，返回false
     * 源属性为非id，关联属性为id为，返回false
     *
     * @param relSubEntityDyn 关联实体dyn
     * @return boolean
     */
    private boolean isRelNotIdInRelEntity(DynamicObject relSubEntityDyn) {
        // Returns true when both fields are "id" or neither is, and false when exactly one is. For
        // example, source field id with related field code gives false, and callers skip only the
        // rows for which this returns true.
        String sourceFieldNumber = relSubEntityDyn.getString("sourcefieldnumber");
        String relFieldNumber = relSubEntityDyn.getString("relfieldnumber");
        // Let r test the related field for "id" and s test the source field. The two clauses read
        // "r implies s" and "s implies r", so together they hold only when r equals s.
        return (!StringUtils.equals(relFieldNumber, "id") || StringUtils.equals(sourceFieldNumber, "id")) &&
                (StringUtils.equals(relFieldNumber, "id") || !StringUtils.equals(sourceFieldNumber, "id"));
    }


}
