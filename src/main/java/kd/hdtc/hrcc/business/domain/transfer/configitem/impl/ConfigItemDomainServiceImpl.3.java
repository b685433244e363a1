/*
 * Builds configuration-item transfer data for entities linked to a main entity, plus query helpers
 * for configuration item records and entity objects. Relation rows from hrcc_relentityconf are
 * read in longnumber order. For each row, getRelSubEntityData uses getEntityRefCol to collect
 * filter values from the rows already held for the source entity, which may mean following dotted
 * paths into entries. It then fills a TransferDataParamBo with metadata flags and the "in" filter,
 * and lets a RelEntityBo generate the related rows. The caller's allRelEntityBoMap is shared
 * state: each relation that yields rows is added to it, so a later relation can use that entity as
 * its source.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.TransferValidCueEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.common.entity.IBosEntityObjectEntityService;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Stateless apart from the logger and one entity-object service created per instance; every query
 * builds its own CommonServiceImpl or entity service for the entity number it is given.
 */
public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    /**
     * Used only when getEntityRefCol exceeds its recursion limit, to log the inputs before the
     * exception is thrown.
     */
    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);
    private final IBosEntityObjectEntityService bosEntityObjectEntityService = ServiceFactory.createInstance(IBosEntityObjectEntityService.class);

    /**
     * Narrows idSet to the ids whose record is not system-preset. An empty or null set gives a new
     * empty set without any query.
     */
    private Set<Object> getNotPresetIdSet(Set<Object> idSet, String entityNumber) {
        if (CollectionUtils.isEmpty(idSet)) {
            return new HashSet<>(16);
        }
        CommonServiceImpl commonService = new CommonServiceImpl(entityNumber);
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        // The preset flag field is chosen by metadata: issyspreset wins if both exist, issystem is
        // the fallback, and an empty name means the entity has no preset flag at all.
        boolean isContainerSysPresetField = mainEntityType.getProperties().containsKey("issyspreset");
        boolean isContainerSystemField = mainEntityType.getProperties().containsKey("issystem");
        String sysPresetField = isContainerSysPresetField ? "issyspreset" : isContainerSystemField ? "issystem" : "";
        if (StringUtils.isNotBlank(sysPresetField)) {
            QFilter idFilter = new QFilter("id", "in", idSet);
            // Loads only rows whose flag equals "0" and whose id is in idSet. Ids that do not
            // exist are dropped too, not only preset ones.
            DynamicObject[] notPresetDynArr = commonService.loadDynamicObjectArray(new QFilter[]{new QFilter(sysPresetField, "=", "0"), idFilter});
            if (notPresetDynArr == null) {
                return new HashSet<>(16);
            }
            return Arrays.stream(notPresetDynArr).map(dyn -> dyn.get("id")).collect(Collectors.toSet());
        }
        //无预置字段
        return idSet;
    }

    /**
     * Maps each F7 property key of the main entity to the relF7 id values found in its rows. Only
     * properties whose target entity is in confItemEntityNumList count, and a null mainEntityBo
     * gives an empty map.
     */
    private Map<String, List<Object>> getRelF7ProFilterMap(MainEntityBo mainEntityBo, List<String> confItemEntityNumList) {
        if (mainEntityBo == null) {
            return new HashMap<>();
        }
        List<RowDataBo> rowDataBoList = mainEntityBo.getRowDataBoList();
        Set<String> hrF7ProConfItemNumSet = new HashSet<>(confItemEntityNumList);
        Map<String, String> relF7ProVsF7EntityNumMap = mainEntityBo.getRelF7ProVsF7EntityNumMap();
        Map<String, List<Object>> fieldValueMap = new HashMap<>(16);
        Map<String, List<Object>> entityFilterValMap = new HashMap<>(16);
        // The first pass pools values per target entity, not per property. If properties a and b
        // both point to entity E, with a giving [1,2] and b giving [3], then E collects [1,2,3].
        for (Map.Entry<String, String> relF7ProVsEntityNumEntry : relF7ProVsF7EntityNumMap.entrySet()) {
            String entityNum = relF7ProVsEntityNumEntry.getValue();
            String fieldProKey = relF7ProVsEntityNumEntry.getKey();
            if (hrF7ProConfItemNumSet.contains(entityNum)) {
                entityFilterValMap.putIfAbsent(entityNum, new ArrayList<>(10));
                List<Object> relF7IdFilterList = entityFilterValMap.get(entityNum);
                List<Object> fieldValues = new ArrayList<>(10);
                List<FieldBo> relF7FieldBoList = ConfItemUtils.getRelF7FieldBoByPropName(rowDataBoList, fieldProKey);
                relF7FieldBoList.forEach(fieldBo -> fieldValues.add(fieldBo.getRelF7IdVal()));
                relF7IdFilterList.addAll(fieldValues);
            }
        }
        // The second pass gives every property key the pooled list of its entity. In the example
        // above, both a and b map to the same list [1,2,3], so each property filters on the ids of
        // all properties that share its target.
        for (Map.Entry<String, String> relF7ProVsEntityNumEntry : relF7ProVsF7EntityNumMap.entrySet()) {
            String entityNum = relF7ProVsEntityNumEntry.getValue();
            String fieldProKey = relF7ProVsEntityNumEntry.getKey();
            if (hrF7ProConfItemNumSet.contains(entityNum)) {
                List<Object> relF7FilterValList = entityFilterValMap.get(entityNum);
                fieldValueMap.put(fieldProKey, relF7FilterValList);
            }
        }
        return fieldValueMap;
    }

    /**
     * Collects multi-basedata ids into fieldValues. Each row is expected to hold an "fbasedataid"
     * field whose value expands to nested fields, and only the nested "id" values are appended.
     * Rows without that field add nothing.
     */
    private void handleMulBaseDataRowDataBo(List<Object> fieldValues, List<RowDataBo> mulBaseRowList) {
        for (RowDataBo dataRowBo : mulBaseRowList) {
            List<FieldBo> baseFieldBoList = dataRowBo.getFieldBoList();
            List<FieldBo> subBaseFieldBoList = new ArrayList<>(10);
            baseFieldBoList.forEach(bo -> {
                if ("fbasedataid".equals(bo.getFieldName())) {
                    subBaseFieldBoList.addAll(ConfItemUtils.getFieldBoList(bo.getFieldValue()));
                }
            });
            subBaseFieldBoList.forEach(bo -> {
                if ("id".equals(bo.getFieldName())) {
                    fieldValues.add(bo.getFieldValue());
                }
            });
        }
    }

    /**
     * 查询微服务子实体关联关系数据
     */
    private List<RelEntityBo> getRelSubEntityData(TransferDataParamBo transferDataParamBo, DynamicObject[] subEntityRelationArr, Map<String, List<RowDataBo>> allRelEntityBoMap) {
        // Result order follows subEntityRelationArr, and relations that produce no rows are left
        // out. An empty or null array returns the empty list at once.
        List<RelEntityBo> relEntityBoList = new ArrayList<>(10);
        if (ObjectUtils.isEmpty(subEntityRelationArr)) {
            return relEntityBoList;
        }
        Map<String, Map<String, Object>> relEntityFilterMap = new HashMap<>(16);
        Set<String> allSourceEntityNumSet = new HashSet<>(16);
        // Seeded with the entities the caller already has data for. Relation entities are added as
        // rows are read, so a source must be known either from the caller or from an earlier or
        // current relation row.
        allSourceEntityNumSet.addAll(allRelEntityBoMap.keySet());
        for (DynamicObject subEntityRelDyn : subEntityRelationArr) {
            Map<String, Object> reEntityDataMap = new HashMap<>(16);
            if (subEntityRelDyn.getDynamicObject("relentity") == null || subEntityRelDyn.getDynamicObject("sourceentity") == null) {
                continue;
            }
            String curRelEntityNumber = subEntityRelDyn.getDynamicObject("relentity").getString("number");
            // Added before the source check and before any skip, so this entity is known to later
            // rows even when this relation ends up producing nothing.
            allSourceEntityNumSet.add(curRelEntityNumber);

            String curRelSourceEntityNumber = subEntityRelDyn.getDynamicObject("sourceentity").getString("number");
            // Even a known source is skipped further down when allRelEntityBoMap holds no rows for
            // it, or when the relation has no configitem.
            if (!allSourceEntityNumSet.contains(curRelSourceEntityNumber)) {
                continue;
            }
            relEntityFilterMap.computeIfAbsent(curRelSourceEntityNumber, key->new HashMap<>(8));
            Map<String, Object> fieldFilterMap = relEntityFilterMap.get(curRelSourceEntityNumber);
            String sourceFieldNumber = subEntityRelDyn.getString("sourcefieldnumber");
            List<RowDataBo> sourceEntityDataBoList = allRelEntityBoMap.get(curRelSourceEntityNumber);
            DynamicObject confItemDyn = subEntityRelDyn.getDynamicObject("configitem");
            if (ObjectUtils.isEmpty(sourceEntityDataBoList) || ObjectUtils.isEmpty(confItemDyn)) {
                continue;
            }
            // Maps each collected filter value back to the pk of the source row it came from. If
            // two source rows share a value, the row processed last overwrites the earlier one.
            Map<Object, Object> filterValVsSourceIdMap = new HashMap<>(16);
            List<Object> filterRelProValList = new ArrayList<>(10);
            sourceEntityDataBoList.forEach(sourceRelBo -> {
                List<Object> filterRelProValTempList = new ArrayList<>(10);
                List<Object> entityRefCol = getEntityRefCol(curRelSourceEntityNumber, sourceFieldNumber, sourceRelBo, filterRelProValTempList, 0);
                Set<Object> entityRelColSet = new HashSet<>(entityRefCol);
                // The per-row set stops one row from putting the same value twice; the flat list
                // below still keeps duplicates across rows until deduplicate runs.
                entityRelColSet.forEach(filterVal -> filterValVsSourceIdMap.put(filterVal, sourceRelBo.getPkId()));
                filterRelProValList.addAll(entityRefCol);
            });
            String relFieldKey = subEntityRelDyn.getString("relfieldnumber");
            // Deduplicated through a HashSet, so the values lose their original order.
            List<Object> deduplicateFilterIdList = deduplicate(filterRelProValList);
            fieldFilterMap.putIfAbsent(sourceFieldNumber, deduplicateFilterIdList);
            // The related entity is queried on relfieldnumber, with the source entity as its
            // parent. needallhis comes from the linked configuration item.
            TransferDataParamBo relTransferDataParamBo = new TransferDataParamBo(transferDataParamBo.getConfItemEntityNum(), curRelEntityNumber, relFieldKey, curRelSourceEntityNumber, confItemDyn.getBoolean("needallhis"));
            relTransferDataParamBo.setFieldKeyType(ConfItemUtils.getRelFieldKeyType(curRelEntityNumber, relFieldKey));
            relTransferDataParamBo.setFilterValVsSourceIdMap(filterValVsSourceIdMap);
            relTransferDataParamBo.setMainBoIdVsIdxMap(transferDataParamBo.getMainBoIdVsIdxMap());
            relTransferDataParamBo.setEntityDelFilterJson(subEntityRelDyn.getString("reldeffilter"));
            // Sets the history and control flags and the entity type from metadata, then installs
            // the deduplicated values as an "in" filter on relFieldKey.
            initParamTransferDataBo(relTransferDataParamBo, "in", deduplicateFilterIdList);
            initEntityRetDataMap(relTransferDataParamBo, reEntityDataMap);

            // 构建当前关联实体的数据 并生成rowdatalist
            RelEntityBo relEntityBo = new RelEntityBo(relTransferDataParamBo.getEntityNumber(), relTransferDataParamBo.getParentEntity(), relTransferDataParamBo.getNeedAllHis());
            // History-model entities always fetch all history versions, whatever needallhis said.
            if (relEntityBo.getHisMod()) {
                relEntityBo.setNeedAllHis(Boolean.TRUE);
            }
            setConfItemPostMicroservice(relEntityBo, subEntityRelDyn, true);
            // May narrow or empty the filter values when the source field is an item-class F7, so
            // it must run before generateEntityData reads them.
            resetItemClassF7RelIdValList(sourceFieldNumber, sourceEntityDataBoList, relTransferDataParamBo, relEntityBo);
            relEntityBo.setConfItemEntityNumber(transferDataParamBo.getConfItemEntityNum());
            List<TransferDataParamBo> relTransferDataParamBoList = new ArrayList<>(10);
            relTransferDataParamBoList.add(relTransferDataParamBo);
            relEntityBo.generateEntityData(relTransferDataParamBoList);
            // An empty result is not registered, so any later relation that names this entity as
            // its source is skipped.
            if (CollectionUtils.isEmpty(relEntityBo.getRowDataBoList())) {
                continue;
            }
            // Registering the rows lets later relation rows in the same loop use this entity as
            // their source. A second relation to the same entity number replaces the earlier rows
            // under that key.
            allRelEntityBoMap.put(relEntityBo.getEntityNumber(), relEntityBo.getRowDataBoList());
            relEntityBoList.add(relEntityBo);
        }

        return relEntityBoList;
    }

    /**
     * For an item-class F7 source field, keeps only the ids that point at this relation's entity.
     * For example, sourceFieldNumber "entryentity.itemclass" is checked as "itemclass" on the
     * parent entity.
     */
    private void resetItemClassF7RelIdValList(String sourceFieldNumber, List<RowDataBo> sourceEntityDataBoList, TransferDataParamBo relTransferDataParamBo, RelEntityBo relEntityBo) {
        String entityNumber = relTransferDataParamBo.getEntityNumber();
        String parentEntity = relTransferDataParamBo.getParentEntity();
        String itemClassF7ProName = sourceFieldNumber;
        if (sourceFieldNumber.contains(".")) {
            String[] proArr = itemClassF7ProName.split("\\.");
            itemClassF7ProName = proArr[proArr.length - 1];
        }
        // Non-item-class fields return here, and the filter values set earlier stay as they are.
        if (!MetadataUtils.isF7ItemClass(parentEntity, itemClassF7ProName)) {
            return;
        }
        Map<String, List<Map<String, Object>>> itemClassF7EntityIdNumMap = relEntityBo.getRelItemClassF7Entity(MetadataUtils.getMainEntityType(parentEntity),
                sourceEntityDataBoList, itemClassF7ProName);
        Map<String, Set<Object>> entityIdMap = new HashMap<>(16);
        for (Map.Entry<String, List<Map<String, Object>>> itemClassEntry : itemClassF7EntityIdNumMap.entrySet()) {
            entityIdMap.putIfAbsent(itemClassEntry.getKey(), new HashSet<>(16));
            List<Map<String, Object>> idVsNumList = itemClassEntry.getValue();
            if (CollectionUtils.isEmpty(idVsNumList)) {
                continue;
            }
            idVsNumList.forEach(idNumMap -> entityIdMap.get(itemClassEntry.getKey()).add(idNumMap.get("id")));
        }
        // Only ids whose item-class target equals this relation's entity number are kept; ids
        // pointing at other entity types are dropped.
        Set<Object> itemClassEntityIdSet = entityIdMap.get(entityNumber);
        // If no source row points at this entity, the value list is cleared, so the "in" filter
        // has nothing to match.
        if (CollectionUtils.isEmpty(itemClassEntityIdSet)) {
            relTransferDataParamBo.getFieldValueList().clear();
        } else {
            relTransferDataParamBo.setFieldValueList(new ArrayList<>(itemClassEntityIdSet));
        }
    }

    /**
     * Removes duplicates with a HashSet, so the input order is not kept.
     */
    private List<Object> deduplicate(List<Object> list) {
        return new ArrayList<>(new HashSet(list));
    }

    /**
     * 根据字段编码获取关联实体list
     */
    private List<Object> getEntityRefCol(String curRelSourceEntityNumber, String sourceFieldNumber, RowDataBo sourceRowDataBo, List<Object> filterRelProValList, int currentDepth) {
        // Each level down adds one to currentDepth, and going past 50 nested entry levels raises a
        // FAIL_501 business error. The message carries the entity number, the limit and the depth
        // reached.
        if (currentDepth > 50) {
            LOG.info("getConfItemData,curRelSourceEntityNumber={},sourceFieldNumber={},filterRelProValList={}",
                    curRelSourceEntityNumber,
                    sourceFieldNumber,
                    filterRelProValList);
            throw new HDTCBizException(new ErrorCode(EnumResponseCode.FAIL_501.getCode(),
                    MessageFormat.format(TransferValidCueEnum.RECURSION_DEPTH_EXCEEDED_LIMIT.getValidCue(),
                            curRelSourceEntityNumber, 50, currentDepth)));
        }
        // An empty field path adds nothing and returns the accumulator unchanged; all branches
        // append to filterRelProValList and return that same list.
        if (StringUtils.isEmpty(sourceFieldNumber)) {
            return filterRelProValList;
        }
        MainEntityType sourceDataEntityType = MetadataUtils.getMainEntityType(curRelSourceEntityNumber);
        boolean isRelSourceF7Field = isF7Field(sourceDataEntityType, sourceFieldNumber);
        FieldBo fieldBo = null;
        // A plain field name is looked up among the row's fields, and if it is missing the row
        // adds nothing. Dotted paths leave fieldBo null and go to the entry branch.
        if (!sourceFieldNumber.contains(".")) {
            Optional<FieldBo> fieldBoOptional = sourceRowDataBo.getFieldBoList().stream().filter(bo -> sourceFieldNumber.equals(bo.getFieldName())).findAny();
            if (!fieldBoOptional.isPresent()) {
                return filterRelProValList;
            }
            fieldBo = fieldBoOptional.get();
        }
        // An F7 field adds its referenced id, not its display value.
        if (isRelSourceF7Field && fieldBo != null) {
            filterRelProValList.add(fieldBo.getRelF7IdVal());
        } else if (sourceFieldNumber.indexOf(".") <= 0 && fieldBo != null) {
            // Non-F7 plain fields add a value chosen by property type: multi-language text adds
            // the current-locale string, multi-basedata adds every referenced id, and any other
            // type adds the raw field value.
            IDataEntityProperty type = MetadataUtils.getItemFromProps(sourceDataEntityType, sourceFieldNumber);
            if (type instanceof MuliLangTextProp) {
                ILocaleString mulInfo = (ILocaleString) fieldBo.getFieldValue();
                filterRelProValList.add(mulInfo.getLocaleValue());
            } else if (type instanceof MulBasedataProp) {
                List<RowDataBo> mulBaseRowBoList = ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue());
                handleMulBaseDataRowDataBo(filterRelProValList, mulBaseRowBoList);
            } else {
                filterRelProValList.add(fieldBo.getFieldValue());
            }
        } else {
            // 处理分录和子entity
            int index = sourceFieldNumber.indexOf(".");
            // Splits the path at its first dot. For "entryentity.subentryentity.field",
            // parentField is "entryentity" and recursion continues with "subentryentity.field" on
            // each entry row, then with "field".
            String parentField = sourceFieldNumber.substring(0, index);
            IDataEntityProperty parentPropertyType = MetadataUtils.getItemFromProps(sourceDataEntityType, parentField);
            // Only entry and sub-entry parents are followed; a dotted path through any other
            // property adds nothing.
            if (parentPropertyType instanceof EntryProp || parentPropertyType instanceof SubEntryProp) {
                Optional<FieldBo> parentOptional = sourceRowDataBo.getFieldBoList().stream().filter(bo -> parentField.equals(bo.getFieldName())).findAny();
                if (!parentOptional.isPresent()) {
                    return filterRelProValList;
                }
                FieldBo entryFieldBo = parentOptional.get();
                List<RowDataBo> entryRowDataBoList = ConfItemUtils.getRowDataBoList(entryFieldBo.getFieldValue());
                String field = sourceFieldNumber.substring(index + 1);
                // The rows of every entry append into the same accumulator, so values from all
                // entry rows end up in one flat list.
                for (RowDataBo subRowBo : entryRowDataBoList) {
                    getEntityRefCol(curRelSourceEntityNumber, field, subRowBo, filterRelProValList, currentDepth + 1);
                }
            }
        }
        return filterRelProValList;
    }

    /**
     * Returns the relation rows of one configuration item in ascending longnumber order.
     * getRelSubEntityData depends on this order, because a relation can only use a source that was
     * produced before it.
     */
    public DynamicObject[] getConfItemSubEntityRelation(String entityConfItemNumber) {
        CommonServiceImpl relEntityConfHelper = new CommonServiceImpl("hrcc_relentityconf");
        return relEntityConfHelper.query("relentity,relcomparator,relfieldnumber,sourceentity,sourcefieldnumber,configitem,relenmicroservice,microentityfield,reldeffilter",
                new QFilter[]{new QFilter("configitemnumber", "=", entityConfItemNumber)}, " longnumber asc");
    }

    /**
     * Adds ENABLE_FILTER to the caller's filterList itself, so calling twice with the same list
     * appends the filter twice.
     */
    @Override
    public List<DynamicObject> getEnableConfItemInfoByEntityNumbers(String selectFields, String entityNumber, List<QFilter> filterList) {
        filterList.add(ENABLE_FILTER);
        DynamicObject[] dynArr = CommonEntityServiceFactory.getEntityService(entityNumber)
                .query(selectFields, filterList.toArray(new QFilter[0]));
        // Copies the query result array into a new list.
        return Arrays.stream(dynArr).collect(Collectors.toList());
    }

    /**
     * Unlike the enabled variant, no enable filter is applied, so disabled records are returned
     * too.
     */
    @Override
    public List<DynamicObject> getAllConfItemInfoByEntityNumbers(String selectFields, Set<String> filterValSet, String entityNumber, String filterProperty) {
        return new CommonServiceImpl(entityNumber).queryOriginalList(selectFields, new QFilter(filterProperty, "in", filterValSet).toArray());
    }

    /**
     * Reads the history-model and base-data-control flags and the MainEntityType from metadata for
     * the entity number, so that number must be set before this is called.
     */
    private void initParamTransferDataBo(TransferDataParamBo transferDataParamBo, String cp, List<Object> fieldValueList) {
        List<Object> newFieldValueList = new ArrayList<>(10);
        transferDataParamBo.setHisMod(MetadataUtils.hisEntity(transferDataParamBo.getEntityNumber()));
        transferDataParamBo.setControlMod(MetadataUtils.checkBaseDataCtrl(transferDataParamBo.getEntityNumber()));
        transferDataParamBo.setFieldValueList(ObjectUtils.isEmpty(newFieldValueList) ? fieldValueList : newFieldValueList);
        // cp is the comparison operator that goes with the field values; getRelSubEntityData
        // always passes "in".
        transferDataParamBo.setCp(cp);
        transferDataParamBo.setDataEntityType(MetadataUtils.getMainEntityType(transferDataParamBo.getEntityNumber()));
    }

    /**
     * 数据包数据结构
     */
    private void initEntityRetDataMap(TransferDataParamBo transferDataParamBo, Map<String, Object> entityRetDataMap) {
        // Fills the data-package skeleton for one entity. computeIfAbsent keeps any key already
        // present, so values set by the caller are never overwritten.
        MainEntityType dataEntityType = transferDataParamBo.getDataEntityType();
        // 实体编码
        entityRetDataMap.computeIfAbsent("entitynumber", key -> transferDataParamBo.getEntityNumber());
        // 应用id
        entityRetDataMap.computeIfAbsent("appId", key -> dataEntityType.getAppId());
        // 数据库路由
        entityRetDataMap.computeIfAbsent("dbRouteKey", key -> dataEntityType.getDBRouteKey());
        // 是否历史模型
        entityRetDataMap.computeIfAbsent("isHisMod", key -> transferDataParamBo.isHisMod());
        // 是否控制策略数据
        entityRetDataMap.computeIfAbsent("isControlMod", key -> transferDataParamBo.isControlMod());
        // 父实体编码
        entityRetDataMap.computeIfAbsent("parentEntity", key -> transferDataParamBo.getParentEntity());
        // 主数据包数据
        entityRetDataMap.computeIfAbsent("data", key -> new ArrayList<>(10));
        // 有效期调整数据包
        entityRetDataMap.computeIfAbsent("hisModRelData", key -> new ArrayList<>(10));
        // 管控
        entityRetDataMap.computeIfAbsent("controlModData", key -> new HashMap<>(16));
        // computeIfAbsent records nothing when its function returns null, so a null parent entity
        // is stored here as an empty string instead.
        entityRetDataMap.putIfAbsent("parentEntity", "");
    }

    /**
     * A null or empty entity number returns null without querying.
     */
    @Override
    public DynamicObject getBosEntityObjectByNumber(String entityNubmer) {
        if (HRStringUtils.isEmpty(entityNubmer)) {
            return null;
        }
        return bosEntityObjectEntityService.queryOneByNumber(entityNubmer);
    }
}
