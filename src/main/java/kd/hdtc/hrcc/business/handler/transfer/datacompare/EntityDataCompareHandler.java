/*
 * Builds and compares rows of one entity's data between a source set and a target set.
 * buildEntityDataCompareRow loads the config item, pairs each source row with a target row by
 * primary key or by a key built from the item's key fields, and flattens each row into
 * CompareRowFieldBo entries with dotted keys such as entry.field or field.id.
 * compareDataRowDifference then walks those pairs, turns the ignore flags into a set of field
 * keys, and records for every field whether it differs, matches or is ignored. The second public
 * method takes the first one's output, and both read the display labels cached lazily in two
 * instance fields.
 */
package kd.hdtc.hrcc.business.handler.transfer.datacompare;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.compare.CompareEntityRowBo;
import kd.hdtc.hrcc.business.common.model.confitem.compare.CompareFieldBean;
import kd.hdtc.hrcc.business.common.model.confitem.compare.CompareFieldResultBo;
import kd.hdtc.hrcc.business.common.model.confitem.compare.CompareRowFieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.compare.CompareRowResultBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.impl.ConfigItemDataCompareServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.common.enums.CompareDataDiffEnum;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * description: 实体数据比较处理器
 **/
public class EntityDataCompareHandler {
    /**
     * Looks up the config item record (number, key fields) that decides whether rows can be
     * compared and how they are keyed.
     */
    private final IConfigItemEntityService configItemEntityService =
            ServiceFactory.getService(IConfigItemEntityService.class);
    /**
     * Log entries from this handler go out under the ConfigItemDataCompareServiceImpl logger name.
     */
    private static final Log LOG = LogFactory.getLog(ConfigItemDataCompareServiceImpl.class);
    /**
     * Columns read from the config item: number must equal the entity number passed in, and
     * keyfields drives the row matching key.
     */
    private static final String CONF_ITEM_SELECT_PROPERTIES = "id,number,keyfields,needallhis";
    /**
     * Keys of the per-field LinkedHashMap that buildFieldMap fills and buildCompareRowFieldBoList
     * turns back into a CompareRowFieldBo.
     */
    private static final String COMPARE_FIELD_DISPLAY_NAME = "fieldName";
    private static final String COMPARE_FIELD_KEY = "fieldKey";
    private static final String COMPARE_SOURCE_FIELD_KEY = "sourceFieldKey";
    private static final String COMPARE_FIELD_VALUE = "fieldValue";
    private static final String COMPARE_ENTRY_PK_ID = "entryPkId";
    private static final String COMPARE_PK_ID = "pkId";
    private static final String COMPARE_FIELD_ITEM_CLASS_ENTITY_NUM = "itemClassEntityNum";
    /**
     * Language suffixes that buildMulIgnoreField always adds for an ignored multilingual field,
     * whatever the current language is.
     */
    private static final String G_LANG_KEY = "GLang";
    private static final String ZH_TW_KEY = "zh_TW";
    private static final String EN_US_KEY = "en_US";
    /**
     * Flag names expected as keys of ignoreFieldMap; getIgnoreFieldSet acts on a flag only when
     * its value is true.
     */
    private static final String IS_IGNORE_CREATE_INFO = "isIgnoreCreateInfo";
    private static final String IS_IGNORE_BD_ID = "isIgnoreBdId";
    private static final String IS_IGNORE_MULTILINGUAL = "isIgnoreMultilingual";
    private static final String IS_IGNORE_KEY = "isIgnoreKey";
    /**
     * Brackets wrap the entry row index in display names, so row 2 of an entry shown as Items
     * becomes Items[2].
     */
    private static final String LEFT_CENTER_BRACKET = "[";
    private static final String RIGHT_CENTER_BRACKET = "]";
    /**
     * Supplies the white list of person-type base data fields whose id and number are ignored when
     * isIgnoreCreateInfo is set.
     */
    private final IHRCCBaseConfigEntityService baseConfigEntityService =
            ServiceFactory.getService(IHRCCBaseConfigEntityService.class);
    /**
     * Localized labels for the id and number sub-fields, loaded on first use and then cached for
     * the life of this handler instance.
     */
    private String pkIdDisplayName;
    private String numberDisplayName;

    /**
     * Pairs source rows with target rows and returns one CompareEntityRowBo per pair, per
     * source-only row and per target-only row. Source-only rows carry only a source field list,
     * target-only rows only a target field list.
     */
    public List<CompareEntityRowBo> buildEntityDataCompareRow(Long confItemId, String entityNumber, List<RowDataBo> sourceDataList, List<RowDataBo> targetDataList, Map<String, Boolean> ignoreFieldMap) {
        List<CompareEntityRowBo> compareEntityRowBoList = new ArrayList<>(10);
        DynamicObject confDyn = configItemEntityService.queryOne(CONF_ITEM_SELECT_PROPERTIES, confItemId);
        // A missing config item, a number that does not match entityNumber, or an empty source
        // list all give an empty result, even when the target list has rows.
        if (confDyn == null || !StringUtils.equals(confDyn.getString("number"), entityNumber)
                || CollectionUtils.isEmpty(sourceDataList)) {
            LOG.info("构建实体比较数据行，confItemId={},entityNumber={},sourceDataList={}", confItemId, entityNumber, sourceDataList);
            return compareEntityRowBoList;
        }
        String confItemEntityNumber = confDyn.getString("number");
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(confItemEntityNumber);
        // With no target rows, every source row is reported as new. These rows get no rowPkId,
        // unlike the rows built further down.
        if (CollectionUtils.isEmpty(targetDataList)) {
            sourceDataList.forEach(rowDataBo1 -> compareEntityRowBoList.add(buildNewDataRow(rowDataBo1, ignoreFieldMap, mainEntityType)));
            return compareEntityRowBoList;
        }
        String keyFields = confDyn.getString("keyfields");
        LinkedHashSet<String> keyFieldSet = ConfItemUtils.getConfItemKeyFieldSet(keyFields);
        // Two lookups over the target rows, one by composite key value and one by primary key.
        // Both keep insertion order, and on a duplicate key the later target row replaces the
        // earlier one.
        Map<String, RowDataBo> targetKeyFieldVsRowDataMap = Maps.newLinkedHashMapWithExpectedSize(targetDataList.size());
        Map<Object, RowDataBo> targetIdVsRowDataMap = Maps.newLinkedHashMapWithExpectedSize(targetDataList.size());
        // For history entities the version fields are added to the key, so different versions of
        // the same record are not paired with each other.
        boolean hisEntity = MetadataUtils.hisEntity(entityNumber);
        for (RowDataBo rowDataBo : targetDataList) {
            StringBuilder keyFieldValueSb = buildRowKeyFieldValue(mainEntityType, keyFieldSet, hisEntity, rowDataBo);
            targetKeyFieldVsRowDataMap.put(keyFieldValueSb.toString(), rowDataBo);
            targetIdVsRowDataMap.put(rowDataBo.getPkId(), rowDataBo);
        }
        for (RowDataBo sourceRowDataBo : sourceDataList) {
            StringBuilder sourceKeyFieldValueSb = buildRowKeyFieldValue(mainEntityType, keyFieldSet, hisEntity, sourceRowDataBo);
            // A source row whose key comes out empty and whose pk matches no target row is skipped
            // and appears nowhere in the result. For a history entity the key is never empty,
            // because appending a null object to a StringBuilder writes the text null.
            if (StringUtils.isEmpty(sourceKeyFieldValueSb) && !targetIdVsRowDataMap.containsKey(sourceRowDataBo.getPkId())) {
                LOG.info("buildEntityDataCompareRow,sourceKeyFieldValueSb,is,emtpy.pkid={}", sourceRowDataBo.getPkId());
                continue;
            }

            // Matching by primary key is tried first, and the composite key is only the fallback.
            RowDataBo targetRowDataBo = getTargetRowDataBo(targetKeyFieldVsRowDataMap, targetIdVsRowDataMap, sourceRowDataBo, sourceKeyFieldValueSb);
            if (targetRowDataBo == null) {
                compareEntityRowBoList.add(buildNewDataRow(sourceRowDataBo, ignoreFieldMap, mainEntityType));
                continue;
            }
            CompareEntityRowBo compareEntityRowBo = new CompareEntityRowBo();
            // Both sides are flattened with the same ignore map and entity type, so their field
            // keys line up for compareDataFieldDifference.
            List<CompareRowFieldBo> sourceFieldList = buildCompareRowFieldBoList(ignoreFieldMap, mainEntityType, sourceRowDataBo);
            List<CompareRowFieldBo> targetFieldList = buildCompareRowFieldBoList(ignoreFieldMap, mainEntityType, targetRowDataBo);
            compareEntityRowBo.setSourceFieldList(sourceFieldList);
            compareEntityRowBo.setTargetFieldList(targetFieldList);
            compareEntityRowBo.setRowPkId(sourceRowDataBo.getPkId());
            compareEntityRowBoList.add(compareEntityRowBo);
            // The matched target is removed only from the id map. Whatever is left there
            // afterwards is a target-only row. The key map is left unchanged, so a second source
            // row with the same key can match the same target again.
            targetIdVsRowDataMap.remove(targetRowDataBo.getPkId());
        }
        // 目标存在而源不存在的数据行
        if (!ObjectUtils.isEmpty(targetIdVsRowDataMap)) {
            // Each remaining target row goes into the result with only a target field list, and
            // its own pk becomes the row pk.
            for (Map.Entry<Object, RowDataBo> targetRowEntry : targetIdVsRowDataMap.entrySet()) {
                RowDataBo targetRowDataBo = targetRowEntry.getValue();
                List<CompareRowFieldBo> targetFieldList = buildCompareRowFieldBoList(ignoreFieldMap, mainEntityType,
                        targetRowDataBo);
                CompareEntityRowBo compareEntityRowBo = new CompareEntityRowBo();
                compareEntityRowBo.setTargetFieldList(targetFieldList);
                compareEntityRowBo.setRowPkId(targetRowDataBo.getPkId());
                compareEntityRowBoList.add(compareEntityRowBo);
            }
        }
        return compareEntityRowBoList;
    }

    /**
     * Returns the target row with the same pkId as the source row, or else the one with the same
     * composite key, or else null.
     */
    private RowDataBo getTargetRowDataBo(Map<String, RowDataBo> targetKeyFieldVsRowDataMap, Map<Object,
            RowDataBo> targetIdVsRowDataMap, RowDataBo sourceRowDataBo, StringBuilder sourceKeyFieldValueSb) {
        RowDataBo targetRowDataBo = targetIdVsRowDataMap.get(sourceRowDataBo.getPkId());
        if (ObjectUtils.isEmpty(targetRowDataBo)) {
            targetRowDataBo = targetKeyFieldVsRowDataMap.get(sourceKeyFieldValueSb.toString());
        }
        return targetRowDataBo;
    }

    /**
     * Flattens one row into CompareRowFieldBo items, in the order buildCompareFieldMap emitted
     * them. entryPkId stays null for main-entity fields, because buildFieldMap writes it only for
     * entry fields.
     */
    private List<CompareRowFieldBo> buildCompareRowFieldBoList(Map<String, Boolean> ignoreFieldMap,
                                                               EntityType entityType,
                                                               RowDataBo sourceRowDataBo) {
        List<CompareRowFieldBo> compareRowFieldList = new ArrayList<>(10);
        List<LinkedHashMap<String, Object>> fieldInfoList = new ArrayList<>(10);
        buildCompareFieldMap(ignoreFieldMap, entityType, sourceRowDataBo, fieldInfoList);
        for (LinkedHashMap<String, Object> fieldInfoMap : fieldInfoList) {
            CompareRowFieldBo compareRowFieldBo = new CompareRowFieldBo((String) fieldInfoMap.get(COMPARE_FIELD_DISPLAY_NAME), (String) fieldInfoMap.get(COMPARE_FIELD_KEY), fieldInfoMap.get(COMPARE_FIELD_VALUE));
            compareRowFieldBo.setItemClassEntityNum((String) fieldInfoMap.get(COMPARE_FIELD_ITEM_CLASS_ENTITY_NUM));
            compareRowFieldBo.setEntryPkId(fieldInfoMap.get(COMPARE_ENTRY_PK_ID));
            compareRowFieldBo.setSourceFieldKey((String) fieldInfoMap.get(COMPARE_SOURCE_FIELD_KEY));
            compareRowFieldBo.setRowPkId(fieldInfoMap.get(COMPARE_PK_ID));
            compareRowFieldList.add(compareRowFieldBo);
        }
        return compareRowFieldList;
    }

    /**
     * Concatenates the values of the row's key fields, in the order they appear in the row's field
     * list, with no separator. A null row gives an empty builder, which the caller treats as no
     * key.
     */
    private StringBuilder buildRowKeyFieldValue(MainEntityType mainEntityType, LinkedHashSet<String> keyFieldSet, boolean hisEntity, RowDataBo rowDataBo) {
        StringBuilder keyFieldValueSb = new StringBuilder();
        if (rowDataBo == null) {
            return keyFieldValueSb;
        }
        for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
            String fieldName = fieldBo.getFieldName();
            String fieldType = fieldBo.getFieldType();
            // Only fields named in the config item's key field set contribute to the key.
            if (!keyFieldSet.contains(fieldName)) {
                continue;
            }
            // Item-class and base-data values add the referenced record's number, or its id when
            // the referenced entity has no number property. The item-class entity comes from the
            // field itself, while the base-data entity comes from the property's base entity id.
            if (EntityPropertyTypeEnum.ITEM_CLASS_PROP.getByType().equals(fieldType)) {
                String itemClassEntityNum = fieldBo.getItemClassEntityNum();
                MainEntityType itemClassBaseEntityType = MetadataUtils.getMainEntityType(itemClassEntityNum);
                Map<String, Object> singleF7Map = ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
                buildF7KeyFieldValue(keyFieldValueSb, itemClassBaseEntityType, singleF7Map);
            } else if (EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldType)) {
                BasedataProp property = (BasedataProp) mainEntityType.getProperty(fieldName);
                Map<String, Object> singleF7Map = ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
                buildF7KeyFieldValue(keyFieldValueSb, MetadataUtils.getMainEntityType(property.getBaseEntityId()), singleF7Map);
            } else if (EntityPropertyTypeEnum.MUL_I_LANG_TEXT_PROP.getByType().equals(fieldType)) {
                // 多语言-只取当前语言文本值作为key
                Object curLangFieldValue = ConfItemUtils.getCurLangFieldValue(fieldBo.getFieldValue());
                keyFieldValueSb.append(curLangFieldValue);
            } else {
                keyFieldValueSb.append(fieldBo.getFieldValue());
            }
        }
        // The values of iscurrentversion, datastatus and hisversion are appended in that fixed
        // order. For example, a key ABC with values true, 1 and 3 becomes ABCtrue13.
        if (hisEntity) {
            Object isCurValue = ConfItemUtils.getFieldValueByPropName(rowDataBo.getFieldBoList(), "iscurrentversion");
            Object dataStatusValue = ConfItemUtils.getFieldValueByPropName(rowDataBo.getFieldBoList(), "datastatus");
            Object hisVersionValue = ConfItemUtils.getFieldValueByPropName(rowDataBo.getFieldBoList(), "hisversion");
            keyFieldValueSb.append(isCurValue).append(dataStatusValue).append(hisVersionValue);
        }
        return keyFieldValueSb;
    }

    /**
     * A referenced record is keyed by its number when the base entity defines a number property,
     * and otherwise by its id.
     */
    private void buildF7KeyFieldValue(StringBuilder keyFieldValueSb, MainEntityType baseEntityType, Map<String, Object> singleF7Map) {
        if (ConfItemUtils.entityContainsProName(baseEntityType, "number")) {
            keyFieldValueSb.append(singleF7Map.get("number"));
        } else {
            keyFieldValueSb.append(singleF7Map.get("id"));
        }
    }

    /**
     * Builds a row that has only source fields, used when no target row matches. The row pk is
     * left unset.
     */
    private CompareEntityRowBo buildNewDataRow(RowDataBo sourceRowDataBo, Map<String, Boolean> ignoreFieldMap, MainEntityType mainEntityType) {
        CompareEntityRowBo compareEntityRowBo = new CompareEntityRowBo();
        List<CompareRowFieldBo> sourceCompareRowFieldBoList = buildCompareRowFieldBoList(ignoreFieldMap, mainEntityType, sourceRowDataBo);
        compareEntityRowBo.setSourceFieldList(sourceCompareRowFieldBoList);
        return compareEntityRowBo;
    }

    /**
     * 构建比较字段
     */
    private void buildCompareFieldMap(Map<String, Boolean> ignoreFieldMap, EntityType entityType, RowDataBo rowDataBo,
                                      List<LinkedHashMap<String, Object>> retList) {
        // The result list is filled in place, so a null list means there is nothing to fill.
        if (retList == null) {
            return;
        }
        // Walks the top-level fields of the row. Entry fields expand into one map per entry-row
        // field, and all other fields expand into one or more maps through buildBaseFieldInfo.
        List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
        for (FieldBo fieldBo : fieldBoList) {
            String proKey = fieldBo.getFieldName();
            Boolean isIgnoreField = ignoreFieldMap.get(proKey);
            // 过滤忽略字段
            if (isIgnoreField != null && isIgnoreField || StringUtils.isEmpty(proKey)) {
                continue;
            }
            DynamicProperty property = entityType.getProperty(proKey);
            // A field the entity type does not define is only logged and skipped, so data for a
            // missing property never reaches the comparison.
            if (ObjectUtils.isEmpty(property)) {
                LOG.info("buildCompareFieldMap,proKey={},entityType={}", proKey, entityType.getName());
                continue;
            }
            Object fieldValue = fieldBo.getFieldValue();
            String displayName = getDisplayName(null, proKey, property);
            String fieldType = fieldBo.getFieldType();
            // The top-level field name serves as both the compare key and the source field key.
            // The row pk travels with the bean so that every emitted map carries it.
            CompareFieldBean compareFieldBean = new CompareFieldBean(fieldBo.getFieldName(), fieldBo.getFieldName(), fieldBo.getFieldValue(), null, rowDataBo.getPkId());
            compareFieldBean.setItemClassEntityNum(fieldBo.getItemClassEntityNum()).setFieldDisplayName(displayName);
            // For an entry or sub-entry, a clone of the bean takes the entry's item type, and the
            // entry's name and display name become the prefixes of the inner fields. An entry with
            // no rows emits nothing.
            if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType) || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)) {
                EntryProp entryProp = (EntryProp) property;
                List<RowDataBo> entryRowDataBoList = ConfItemUtils.getRowDataBoList(fieldValue);
                if (CollectionUtils.isNotEmpty(entryRowDataBoList)) {
                    CompareFieldBean entryFieldBean = compareFieldBean.clone();
                    entryFieldBean.setEntityType((EntityType) entryProp.getDynamicCollectionItemPropertyType());
                    String prefixDisplayName = entryProp.getDisplayName().toString();
                    String prefixNumber = entryProp.getName();
                    buildEntryFieldInfo(entryRowDataBoList, entryFieldBean, prefixDisplayName, prefixNumber, retList);
                }
            } else {
                compareFieldBean.setItemClassEntityNum(fieldBo.getItemClassEntityNum());
                buildBaseFieldInfo(retList, fieldBo, compareFieldBean);
            }
        }
    }

    /**
     * Chooses how many maps one field produces. Multi base data and base data or item class give
     * an id map and a number map, a multilingual text gives one map per language, and anything
     * else gives a single map.
     */
    private void buildBaseFieldInfo(List<LinkedHashMap<String, Object>> retList, FieldBo fieldBo,
                                    CompareFieldBean compareFieldBean) {
        String fieldType = fieldBo.getFieldType();
        String displayNumber = compareFieldBean.getFieldKey();
        String displayName = compareFieldBean.getFieldDisplayName();
        if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(fieldType)) {
            buildMulBaseField(retList, compareFieldBean);
        } else if (EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldType) || EntityPropertyTypeEnum.ITEM_CLASS_PROP.getByType().equals(fieldType)) {
            buildBaseF7Field(retList, compareFieldBean);
        } else if (EntityPropertyTypeEnum.MUL_I_LANG_TEXT_PROP.getByType().equals(fieldType)) {
            buildMulTextField(retList, displayName, displayNumber, compareFieldBean);
        } else {
            // Plain fields keep the key the caller already set, for example entryentity.qty for an
            // entry field, and record the raw field name as the source field key.
            LinkedHashMap<String, Object> fieldMap = Maps.newLinkedHashMapWithExpectedSize(4);
            compareFieldBean.setFieldDisplayName(displayName).setSourceFieldKey(fieldBo.getFieldName());
            buildFieldMap(fieldMap, compareFieldBean);
            retList.add(fieldMap);
        }
    }

    /**
     * Recursively emits one map per field of every entry row. Keys hold no row index, for example
     * entryentity.qty, so rows are told apart only by their entryPkId. Display names do hold the
     * index, for example Items[0].Qty.
     */
    private void buildEntryFieldInfo(List<RowDataBo> entryRowDataBoList, CompareFieldBean entryFieldBean,
                                     String prefixDisplayName, String prefixNumber,
                                     List<LinkedHashMap<String, Object>> retList) {
        if (CollectionUtils.isEmpty(entryRowDataBoList)) {
            return;
        }
        if (CollectionUtils.isNotEmpty(entryRowDataBoList)) {
            // A sub-entity type set by the caller means this level is a sub-entry, and its fields
            // are then looked up there instead of in the top entry's item type.
            EntityType entityType = entryFieldBean.getSubEntityType() == null ? entryFieldBean.getEntityType() :
                    entryFieldBean.getSubEntityType();
            for (int enIdx = 0; enIdx < entryRowDataBoList.size(); enIdx++) {
                RowDataBo entryRowBo = entryRowDataBoList.get(enIdx);
                Object entryPkId = entryRowBo.getPkId();
                String entryPrefixDisplayName = prefixDisplayName + LEFT_CENTER_BRACKET + enIdx + RIGHT_CENTER_BRACKET;
                // The same bean is reused and changed for every field. This works because
                // buildFieldMap copies the bean's current values into a new map before the next
                // field overwrites them.
                entryFieldBean.setKeyPrefix(prefixNumber).setNamePrefix(entryPrefixDisplayName);
                for (FieldBo fieldBo : entryRowBo.getFieldBoList()) {
                    String proKey = fieldBo.getFieldName();
                    String fieldType = fieldBo.getFieldType();
                    DynamicProperty property = entityType.getProperty(fieldBo.getFieldName());
                    entryFieldBean.setFieldValue(fieldBo.getFieldValue());
                    // 分录实体类型中不存在该属性时跳过
                    if (ObjectUtils.isEmpty(property)) {
                        LOG.info("buildEntryFieldInfo,proKey={},entityType={}", fieldBo.getFieldName(),
                            entityType.getName());
                        continue;
                    }
                    // A sub-entry recurses with prefixes one level deeper, such as
                    // entryentity.subentry and Items[0].Sub. The clone's sub-entity type is
                    // cleared again after the call.
                    if (EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)) {
                        CompareFieldBean subEntryFieldBean = entryFieldBean.clone();
                        EntryProp entryProp = (EntryProp) property;
                        EntityType itemType = (EntityType) entryProp.getDynamicCollectionItemPropertyType();
                        String subEntryPrefixNumber = prefixNumber + "." + entryProp.getName();
                        String subEntryPrefixDisplayName =
                                entryPrefixDisplayName + "." + entryProp.getDisplayName().toString();
                        subEntryFieldBean.setSubEntityType(itemType);
                        List<RowDataBo> subEntryRowDataBoList = ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue());
                        buildEntryFieldInfo(subEntryRowDataBoList, subEntryFieldBean, subEntryPrefixDisplayName, subEntryPrefixNumber, retList);
                        subEntryFieldBean.setSubEntityType(null);
                    } else {
                        // Each field's entry pk is set before emitting, so the maps carry the pk
                        // of the entry row they came from.
                        String displayName = getDisplayName(entryPrefixDisplayName, proKey, property);
                        entryFieldBean.setFieldDisplayName(displayName).setSourceFieldKey(proKey).setFieldKey(prefixNumber + "." + proKey);
                        entryFieldBean.setItemClassEntityNum(fieldBo.getItemClassEntityNum()).setEntryPkId(entryPkId);
                        buildBaseFieldInfo(retList, fieldBo, entryFieldBean);
                    }
                }
            }
        }
    }

    /**
     * Emits one map per language value of a multilingual field. For a field name with zh_CN and
     * en_US values, the keys are name.zh_CN and name.en_US, and the display names get the same
     * suffixes.
     */
    private void buildMulTextField(List<LinkedHashMap<String, Object>> retList, String displayName,
                                   String displayNumber, CompareFieldBean compareFieldBean) {
        List<FieldBo> mulLangFieldBoList = ConfItemUtils.getFieldBoList(compareFieldBean.getFieldValue());
        for (FieldBo mulLangFieldBo : mulLangFieldBoList) {
            LinkedHashMap<String, Object> mulFieldMap = Maps.newLinkedHashMapWithExpectedSize(4);
            String langFieldName = mulLangFieldBo.getFieldName();
            CompareFieldBean mulFieldBean = compareFieldBean.clone();
            mulFieldBean.setFieldKey(displayNumber + "." + langFieldName).setFieldDisplayName(displayName + "." + langFieldName);
            mulFieldBean.setFieldValue(mulLangFieldBo.getFieldValue());
            buildFieldMap(mulFieldMap, mulFieldBean);
            retList.add(mulFieldMap);
        }
    }

    /**
     * Splits a single base-data or item-class value into two maps, key.id holding the referenced
     * id and key.number holding its number. The number map's display name uses the localized
     * number label.
     */
    private void buildBaseF7Field(List<LinkedHashMap<String, Object>> retList,
                                  CompareFieldBean compareFieldBean) {
        Object fieldValue = compareFieldBean.getFieldValue();
        String displayName = compareFieldBean.getFieldDisplayName();
        LinkedHashMap<String, Object> idFieldMap = Maps.newLinkedHashMapWithExpectedSize(4);
        String fieldKey = compareFieldBean.getFieldKey();
        Map<String, Object> singleF7Map = ConfItemUtils.getSingleF7Map(fieldValue);
        CompareFieldBean idFieldBean = compareFieldBean.clone();
        idFieldBean.setFieldKey(fieldKey + "." + "id").setFieldDisplayName(displayName + "." + "id");
        idFieldBean.setFieldValue(singleF7Map.get("id"));
        idFieldBean.setEntryPkId(compareFieldBean.getEntryPkId());
        buildFieldMap(idFieldMap, idFieldBean);
        LinkedHashMap<String, Object> fieldNumberMap = Maps.newLinkedHashMapWithExpectedSize(4);
        CompareFieldBean numberFieldBean = compareFieldBean.clone();
        numberFieldBean.setFieldKey(fieldKey + "." + "number").setFieldDisplayName(displayName + "." + getNumberDisplayName());
        numberFieldBean.setFieldValue(singleF7Map.get("number"));
        numberFieldBean.setEntryPkId(compareFieldBean.getEntryPkId());
        buildFieldMap(fieldNumberMap, numberFieldBean);
        retList.add(idFieldMap);
        retList.add(fieldNumberMap);
        // 辅类存在的场景,记录辅类实体类型
        if (StringUtils.isNotEmpty(compareFieldBean.getItemClassEntityNum())) {
            idFieldMap.put(COMPARE_FIELD_ITEM_CLASS_ENTITY_NUM, compareFieldBean.getItemClassEntityNum());
        }
    }

    /**
     * The id field always uses the localized primary key label. Other fields use their display
     * name, or their name when no display name exists. A non-empty prefix is joined with a dot,
     * for example Items[1].Qty.
     */
    private String getDisplayName(String prefixDisplayName, String proKey, DynamicProperty property) {
        String fieldDisplayName;
        if (StringUtils.equals(proKey, "id")) {
            fieldDisplayName = getIdDisplayName();
        } else {
            fieldDisplayName =
                    property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString();
        }
        return StringUtils.isNotEmpty(prefixDisplayName) ? prefixDisplayName + "." + fieldDisplayName : fieldDisplayName;
    }

    /**
     * Collapses a multi-select base-data value into two comma-joined maps, key.id and key.number.
     * For example, selected ids 101 and 102 give 101,102. With nothing selected, both values are
     * empty strings.
     */
    private void buildMulBaseField(List<LinkedHashMap<String, Object>> retList,
                                   CompareFieldBean fieldBean) {
        Object fieldValue = fieldBean.getFieldValue();
        String displayName = fieldBean.getFieldDisplayName();
        List<RowDataBo> mulRowDataBoList = ConfItemUtils.getRowDataBoList(fieldValue);
        LinkedHashMap<String, Object> mulBaseDataIdMap = Maps.newLinkedHashMapWithExpectedSize(4);
        LinkedHashMap<String, Object> mulBaseDataNumMap = Maps.newLinkedHashMapWithExpectedSize(4);
        List<Object> idList = Lists.newArrayListWithCapacity(mulRowDataBoList.size());
        List<Object> numList = Lists.newArrayListWithCapacity(mulRowDataBoList.size());
        buildMulF7Info(mulRowDataBoList, idList, numList);
        String idValues = "";
        if (CollectionUtils.isNotEmpty(idList)) {
            idValues = Joiner.on(",").join(idList);
        }
        String fieldKey = fieldBean.getFieldKey();
        CompareFieldBean idFieldBean = fieldBean.clone();
        idFieldBean.setFieldKey(fieldKey + "." + "id").setFieldDisplayName(displayName + "." + "id");
        idFieldBean.setFieldValue(idValues);
        buildFieldMap(mulBaseDataIdMap, idFieldBean);
        String numberValues = getMulF7NumValues(numList);
        CompareFieldBean numberFieldBean = fieldBean.clone();
        numberFieldBean.setFieldKey(fieldKey + "." + "number").setFieldDisplayName(displayName + "." + getNumberDisplayName());
        numberFieldBean.setFieldValue(numberValues);
        buildFieldMap(mulBaseDataNumMap, numberFieldBean);
        retList.add(mulBaseDataIdMap);
        retList.add(mulBaseDataNumMap);
    }

    /**
     * Reads each selected row's fbasedataid value. Rows without an id are skipped, so the id list
     * and number list stay the same length and in the same order.
     */
    private void buildMulF7Info(List<RowDataBo> mulRowDataBoList, List<Object> idList, List<Object> numList) {
        for (RowDataBo rowDataBo : mulRowDataBoList) {
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            for (FieldBo mulFieldBo : fieldBoList) {
                if (!StringUtils.equals(mulFieldBo.getFieldName(), "fbasedataid")) {
                    continue;
                }
                Map<String, Object> mulF7Map = ConfItemUtils.getSingleF7Map(mulFieldBo.getFieldValue());
                Object relF7Id = mulF7Map.get("id");
                if (ObjectUtils.isEmpty(relF7Id)) {
                    continue;
                }
                idList.add(mulF7Map.get("id"));
                numList.add(mulF7Map.get("number"));
            }
        }
    }

    /**
     * Returns an empty string unless at least one number is non-empty. If one is, the whole list
     * is joined with commas in order.
     */
    private String getMulF7NumValues(List<Object> numList) {
        String numberValues = "";
        if (CollectionUtils.isNotEmpty(numList)) {
            Set<Object> numSet = numList.stream().filter(num -> !ObjectUtils.isEmpty(num)).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(numSet)) {
                numberValues = Joiner.on(",").useForNull("").join(numList);
            }
        }
        return numberValues;
    }

    /**
     * The display name, key, value, source key and row pk are always written. The entry pk is
     * written only when present, and its absence is what marks a main-entity field in
     * compareDataFieldDifference.
     */
    private void buildFieldMap(LinkedHashMap<String, Object> fieldMap, CompareFieldBean fieldBean) {
        fieldMap.put(COMPARE_FIELD_DISPLAY_NAME, fieldBean.getFieldDisplayName());
        fieldMap.put(COMPARE_FIELD_KEY, fieldBean.getFieldKey());
        fieldMap.put(COMPARE_FIELD_VALUE, fieldBean.getFieldValue());
        fieldMap.put(COMPARE_SOURCE_FIELD_KEY, fieldBean.getSourceFieldKey());
        fieldMap.put(COMPARE_PK_ID, fieldBean.getRowPkId());
        if (fieldBean.getEntryPkId() != null) {
            fieldMap.put(COMPARE_ENTRY_PK_ID, fieldBean.getEntryPkId());
        }
    }

    /**
     * Turns each paired row from buildEntityDataCompareRow into a CompareRowResultBo holding
     * per-field results and core-field lists. A row with only source fields or only target fields
     * has every non-ignored field marked as a difference.
     */
    public List<CompareRowResultBo> compareDataRowDifference(String entityNumber,
                                                             List<CompareEntityRowBo> compareEntityRowBoList,
                                                             Map<String, Boolean> ignoreFieldMap) {
        List<CompareRowResultBo> compareRowResultBoList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(compareEntityRowBoList)) {
            return compareRowResultBoList;
        }
        LOG.info("比较数据行开始，entityNumber={},ignoreFieldMap={},compareEntityRowBoList.size={}", entityNumber,
                ignoreFieldMap, compareEntityRowBoList.size());
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        // Built once per call and then shared by all rows. It holds dotted field keys, in the same
        // form the flattening step produces, that must be reported as ignored.
        Set<String> ignoreFieldSet = getIgnoreFieldSet(ignoreFieldMap, mainEntityType);
        LOG.info("compareDataRowDifference,ignoreFieldSet={}", ignoreFieldSet);
        Set<String> entryNumSet = getEntryNumSet(mainEntityType);
        for (CompareEntityRowBo entityRowBo : compareEntityRowBoList) {
            List<CompareRowFieldBo> sourceFieldList = entityRowBo.getSourceFieldList();
            List<CompareRowFieldBo> targetFieldList = entityRowBo.getTargetFieldList();
            CompareRowResultBo compareRowResultBo = new CompareRowResultBo(entityRowBo.getRowPkId());
            Set<String> coreFieldNumberSet = compareRowResultBo.getCoreFieldNumberSet();
            // In this branch there is no target, so each source field is checked against the
            // ignore set, and every field that is not ignored becomes a difference with an empty
            // target value.
            if (CollectionUtils.isEmpty(targetFieldList) && CollectionUtils.isNotEmpty(sourceFieldList)) {
                // 目标无数据，只记录源头字段差异
                List<CompareRowFieldBo> curCoreFieldBoList = compareRowResultBo.getCurCoreFieldBoList();
                for (CompareRowFieldBo rowFieldBo : sourceFieldList) {
                    // 存在忽略字段情况下，差异记为忽略
                    CompareFieldResultBo ignoreFieldResultBo = buildIgnoreFieldResultBo(ignoreFieldSet, rowFieldBo, null);
                    if (ignoreFieldResultBo != null) {
                        // The row-level type set inside this loop is provisional, because it is
                        // always recomputed from the detail list after the branches.
                        compareRowResultBo.setDifferenceType(CompareDataDiffEnum.IGNORE.getDifferenceType());
                        compareRowResultBo.getDetailFieldList().add(ignoreFieldResultBo);
                        if (coreFieldNumberSet.contains(rowFieldBo.getFieldKey())) {
                            curCoreFieldBoList.add(rowFieldBo);
                        }
                        continue;
                    }
                    compareRowResultBo.setDifferenceType(CompareDataDiffEnum.DIFFERENCE.getDifferenceType());
                    if (coreFieldNumberSet.contains(rowFieldBo.getFieldKey())) {
                        curCoreFieldBoList.add(rowFieldBo);
                    }
                    CompareFieldResultBo compareFieldResultBo =
                            buildFieldResultBo(rowFieldBo, null, CompareDataDiffEnum.DIFFERENCE.getDifferenceType(),
                                    null);
                    compareRowResultBo.getDetailFieldList().add(compareFieldResultBo);
                }
            } else if (CollectionUtils.isNotEmpty(targetFieldList) && CollectionUtils.isEmpty(sourceFieldList)) {
                // 源头无数据，只记录目标字段差异
                List<CompareRowFieldBo> tarCoreFieldBoList = compareRowResultBo.getTarCoreFieldBoList();
                for (CompareRowFieldBo rowFieldBo : targetFieldList) {
                    // 存在忽略字段情况下，差异记为忽略
                    CompareFieldResultBo ignoreFieldResultBo = buildIgnoreFieldResultBo(ignoreFieldSet, null, rowFieldBo);
                    if (ignoreFieldResultBo != null) {
                        compareRowResultBo.setDifferenceType(CompareDataDiffEnum.IGNORE.getDifferenceType());
                        compareRowResultBo.getDetailFieldList().add(ignoreFieldResultBo);
                        if (coreFieldNumberSet.contains(rowFieldBo.getFieldKey())) {
                            tarCoreFieldBoList.add(rowFieldBo);
                        }
                        continue;
                    }
                    compareRowResultBo.setDifferenceType(CompareDataDiffEnum.DIFFERENCE.getDifferenceType());
                    if (rowFieldBo != null && coreFieldNumberSet.contains(rowFieldBo.getFieldKey())) {
                        tarCoreFieldBoList.add(rowFieldBo);
                    }
                    CompareFieldResultBo compareFieldResultBo = buildFieldResultBo(null, rowFieldBo, CompareDataDiffEnum.DIFFERENCE.getDifferenceType(),
                        null);
                    compareRowResultBo.getDetailFieldList().add(compareFieldResultBo);
                }
            } else {
                // 双方都存在数据，依次比较字段差异
                compareDataFieldDifference(compareRowResultBo, mainEntityType, sourceFieldList,
                    targetFieldList, ignoreFieldSet, entryNumSet);
            }
            // The row counts as a difference only if some detail is neither no-difference nor
            // ignore. A row whose details are all ignored or equal ends up as no difference, with
            // its explanation cleared.
            List<CompareFieldResultBo> diffDetailFieldBoList = compareRowResultBo.getDetailFieldList().stream().filter(bo -> (!ObjectUtils.isEmpty(bo) && !CompareDataDiffEnum.NO_DIFFERENCE.getDifferenceType().equals(bo.getDiffType())) && (!CompareDataDiffEnum.IGNORE.getDifferenceType().equals(bo.getDiffType()))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(diffDetailFieldBoList)) {
                compareRowResultBo.setDifferenceType(CompareDataDiffEnum.DIFFERENCE.getDifferenceType());
            } else {
                compareRowResultBo.setDifferenceType(CompareDataDiffEnum.NO_DIFFERENCE.getDifferenceType());
                // 无差异，说明记为空
                compareRowResultBo.setDiffExplain(null);
            }
            compareRowResultBoList.add(compareRowResultBo);
        }
        return compareRowResultBoList;
    }

    /**
     * Collects the names of top-level entries only. Sub-entries are left out, since their field
     * keys already begin with the top entry's name.
     */
    private Set<String> getEntryNumSet(MainEntityType mainEntityType) {
        Set<String> entryNumSet = new HashSet<>(16);
        if (mainEntityType == null) {
            return entryNumSet;
        }
        mainEntityType.getProperties().stream().filter(property -> !(property instanceof SubEntryProp) && property instanceof EntryProp).forEach(property -> entryNumSet.add(property.getName()));
        return entryNumSet;
    }

    /**
     * 构建忽略字段Set
     */
    private Set<String> getIgnoreFieldSet(Map<String, Boolean> ignoreFieldMap,
                                          MainEntityType mainEntityType) {
        Set<String> ignoreFieldSet = new HashSet<>(16);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        Set<String> entityRelF7PersonFieldSet = baseConfigEntityService.getEntityRelF7PersonFieldWhite();
        // The current language is read once and then used to keep that language's text compared
        // when multilingual fields are ignored.
        String curLang = Lang.get().toString();
        for (Map.Entry<String, Boolean> entry : ignoreFieldMap.entrySet()) {
            if (StringUtils.equals(IS_IGNORE_CREATE_INFO, entry.getKey()) && entry.getValue()) {
                // 忽略创建信息相关字段
                entityRelF7PersonFieldSet.forEach(fieldName -> {
                    ignoreFieldSet.add(fieldName + "." + "id");
                    ignoreFieldSet.add(fieldName + "." + "number");
                });
                ignoreFieldSet.add("createtime");
                ignoreFieldSet.add("modifytime");
            } else if (StringUtils.equals(IS_IGNORE_BD_ID, entry.getKey()) && entry.getValue()) {
                // 忽略基础资料ID
                for (IDataEntityProperty property : properties) {
                    if (property instanceof EntryProp) {
                        EntryProp entryProp = (EntryProp) property;
                        buildIgnoreDdRelId(ignoreFieldSet, property.getName(), property, entryProp);
                    } else {
                        buildIgnoreDdRelId(ignoreFieldSet, property.getName(), property, null);
                    }
                }
            } else if (StringUtils.equals(IS_IGNORE_MULTILINGUAL, entry.getKey()) && entry.getValue()) {
                // 忽略多语言字段
                for (IDataEntityProperty property : properties) {
                    if (property instanceof EntryProp) {
                        EntryProp entryProp = (EntryProp) property;
                        buildIgnoreMulLangField(ignoreFieldSet, curLang, property.getName(), property, entryProp);
                    } else {
                        buildIgnoreMulLangField(ignoreFieldSet, curLang, property.getName(), property, null);
                    }
                }
            } else if (StringUtils.equals(IS_IGNORE_KEY, entry.getKey()) && entry.getValue()) {
                ignoreFieldSet.add("id");
            }
        }
        return ignoreFieldSet;
    }

    /**
     * 构建忽略关联基础资料ID字段集合
     * keyPrefix is the dotted path of the entry (entry.subentry), the form of the flattened keys.
     */
    private void buildIgnoreDdRelId(Set<String> ignoreFieldSet,
                                    String keyPrefix,
                                    IDataEntityProperty property,
                                    EntryProp entryProp) {
        if (entryProp != null) {
            for (IDataEntityProperty entryPro : entryProp.getItemType().getProperties()) {
                if (entryPro instanceof EntryProp) {
                    EntryProp subEntryProp = (EntryProp) entryPro;
                    buildIgnoreDdRelId(ignoreFieldSet, keyPrefix + "." + entryPro.getName(), entryPro, subEntryProp);
                } else {
                    String fieldKey = keyPrefix;
                    if (entryPro instanceof IBasedataField && StringUtils.isNotEmpty(entryPro.getAlias())) {
                        fieldKey = fieldKey + "." + entryPro.getName() + "." + "id";
                        ignoreFieldSet.add(fieldKey);
                    }
                }
            }
        } else {
            if (property instanceof IBasedataField && StringUtils.isNotEmpty(property.getAlias())) {
                ignoreFieldSet.add(property.getName() + "." + "id");
            }
        }
    }

    /**
     * 构建忽略多语言字段集合
     * keyPrefix is the dotted path of the entry (entry.subentry), the form of the flattened keys.
     */
    private void buildIgnoreMulLangField(Set<String> ignoreFieldSet,
                                         String curLang,
                                         String keyPrefix,
                                         IDataEntityProperty property,
                                         EntryProp entryProp) {
        if (entryProp != null) {
            for (IDataEntityProperty entryPro : entryProp.getItemType().getProperties()) {
                if (entryPro instanceof EntryProp) {
                    EntryProp subEntryProp = (EntryProp) entryPro;
                    buildIgnoreMulLangField(ignoreFieldSet, curLang, keyPrefix + "." + entryPro.getName(), entryPro, subEntryProp);
                } else {
                    String fieldKey = keyPrefix + "." + entryPro.getName();
                    buildMulIgnoreField(ignoreFieldSet, curLang, fieldKey, entryPro);
                }
            }
        } else {
            buildMulIgnoreField(ignoreFieldSet, curLang, property.getName(), property);
        }
    }

    /**
     * 构建多语言忽略字段集合-排除当前语言字段
     */
    private void buildMulIgnoreField(Set<String> ignoreFieldSet, String curLang, String fieldKey,
                                     IDataEntityProperty property) {
        if (property instanceof MuliLangTextProp && StringUtils.isNotEmpty(property.getAlias())) {
            LocaleString displayName = property.getDisplayName();
            displayName.forEach((key, value) -> {
                if (StringUtils.equals(curLang, key)) {
                    return;
                }
                ignoreFieldSet.add(fieldKey + "." + key);
            });
            ignoreFieldSet.add(fieldKey + "." + G_LANG_KEY);
            ignoreFieldSet.add(fieldKey + "." + ZH_TW_KEY);
            ignoreFieldSet.add(fieldKey + "." + EN_US_KEY);
            ignoreFieldSet.remove(fieldKey + "." + curLang);
        }
    }

    /**
     * Compares one matched pair of rows field by field. Main-entity source fields are matched by
     * key. Entry fields are matched within the target entry row that has the same entryPkId.
     * Target fields that no source field matched are reported afterwards as target-only.
     */
    private void compareDataFieldDifference(CompareRowResultBo compareRowResultBo, MainEntityType mainEntityType,
        List<CompareRowFieldBo> sourceFieldList,
                                            List<CompareRowFieldBo> targetFieldList,
                                            Set<String> ignoreFieldSet,
                                            Set<String> entryNumSet) {
        if (CollectionUtils.isEmpty(sourceFieldList) || CollectionUtils.isEmpty(targetFieldList)) {
            return;
        }
        // Target fields that carry an entry pk are grouped by that pk, and the other target fields
        // are indexed by key.
        Map<Object, List<CompareRowFieldBo>> targetEntryGroupMap =
                targetFieldList.stream().filter(bean -> !ObjectUtils.isEmpty(bean.getEntryPkId())).collect(Collectors.groupingBy(CompareRowFieldBo::getEntryPkId));
        Map<String, CompareRowFieldBo> targetFieldBoMap =
                targetFieldList.stream().filter(bean -> ObjectUtils.isEmpty(bean.getEntryPkId())).collect(Collectors.toMap(CompareRowFieldBo::getFieldKey, bean -> bean));
        Map<String, String> allRelF7ProKeyMap = ConfItemUtils.getAllRelF7ProKey(mainEntityType);
        Set<String> coreFieldNumberSet = compareRowResultBo.getCoreFieldNumberSet();
        // Composite index of every target field of this pair of rows, built from the entry pk and
        // key with no separator, so paired rows with other ids share it. For example, a main field
        // name gives nullname, and an entry field in entry row 2001 gives 2001entryentity.qty.
        Map<String, CompareRowFieldBo> targetFieldIdxMap = targetFieldList.stream().collect(Collectors.toMap(bean -> bean.getEntryPkId() + bean.getFieldKey(), bean -> bean, (first, second) -> first));
        for (CompareRowFieldBo sourceFieldBo : sourceFieldList) {
            String sourceFieldKey = sourceFieldBo.getFieldKey();
            // A key counts as an entry field when it starts with a top-level entry name and a
            // dot. The comparison then uses that entry's item type.
            if (isEntryFieldNum(entryNumSet, sourceFieldKey)) {
                Object sourceEntryPkId = sourceFieldBo.getEntryPkId();
                EntityType entryType = getEntryType(mainEntityType, sourceFieldKey); // 分录实体类型
                // A source entry field with no entry pk cannot be matched, so it is compared
                // against a null target and counts as a difference unless it is ignored or empty.
                if (ObjectUtils.isEmpty(sourceEntryPkId)) { // 源分录行无主键
                    compareBaseFieldInfo(entryType, ignoreFieldSet, null,
                        allRelF7ProKeyMap, coreFieldNumberSet,
                        sourceFieldBo, compareRowResultBo);
                } else {
                    // 按分录PKID分组获取对应分录/子分录行的字段
                    List<CompareRowFieldBo> curTargetEntryRowFieldList = targetEntryGroupMap.get(sourceEntryPkId);
                    // 直接匹配当前FieldKey的字段
                    CompareRowFieldBo targetEntryRowFieldBo = getCurEntryRowFieldBo(sourceFieldKey,
                            curTargetEntryRowFieldList);
                    compareBaseFieldInfo(entryType, ignoreFieldSet, targetEntryRowFieldBo,
                        allRelF7ProKeyMap, coreFieldNumberSet,
                        sourceFieldBo, compareRowResultBo);
                }
            } else {
                CompareRowFieldBo targetRowFieldBo = targetFieldBoMap.get(sourceFieldKey);
                compareBaseFieldInfo(mainEntityType, ignoreFieldSet, targetRowFieldBo,
                    allRelF7ProKeyMap, coreFieldNumberSet,
                    sourceFieldBo, compareRowResultBo);
            }
            // Removes this source field's own composite key, whether or not a target was found.
            // Whatever remains afterwards exists only on the target side.
            targetFieldIdxMap.remove(sourceFieldBo.getEntryPkId() + sourceFieldBo.getFieldKey());
        }
        // 源头不存在，目标存在(分录/基础字段)
        if (!ObjectUtils.isEmpty(targetFieldIdxMap)) {
            for (Map.Entry<String, CompareRowFieldBo> entry : targetFieldIdxMap.entrySet()) {
                CompareRowFieldBo targetRowFieldBo = entry.getValue();
                Object entryPkId = targetRowFieldBo.getEntryPkId();
                // Leftover entry fields are reported only when their entry pk is non-empty and not
                // 0. Leftover main fields have no entry pk.
                if (!ObjectUtils.isEmpty(entryPkId) && !StringUtils.equals(entryPkId.toString(), "0")) {
                    String entryFieldKey = targetRowFieldBo.getFieldKey();
                    EntityType itemType = getEntryType(mainEntityType, entryFieldKey); // 分录实体类型
                    compareBaseFieldInfo(itemType, ignoreFieldSet, targetRowFieldBo, allRelF7ProKeyMap,
                        coreFieldNumberSet, null, compareRowResultBo);
                } else if (ObjectUtils.isEmpty(entryPkId)) {
                    compareBaseFieldInfo(mainEntityType, ignoreFieldSet, targetRowFieldBo, allRelF7ProKeyMap,
                        coreFieldNumberSet, null, compareRowResultBo);
                }
            }
        }
    }

    /**
     * Resolves the top-level entry from the text before the first dot. For example,
     * entryentity.sub.qty resolves to the item type of entryentity.
     */
    private EntityType getEntryType(MainEntityType mainEntityType, String entryFieldKey) {
        EntryProp entryProp = (EntryProp) mainEntityType.getProperty(entryFieldKey.split("\\" + ".")[0]);
        return (EntityType) entryProp.getDynamicCollectionItemPropertyType();
    }

    /**
     * Uses prefix matching on the entry name followed by a dot, so a main field whose name merely
     * begins with an entry's name is not taken for an entry field.
     */
    private boolean isEntryFieldNum(Set<String> allEntryFieldNum, String sourceFieldKey) {
        for (String entryFieldNumber : allEntryFieldNum) {
            if (sourceFieldKey.startsWith(entryFieldNumber + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前实体行分录对应行字段信息
     */
    private CompareRowFieldBo getCurEntryRowFieldBo(String sourceFieldKey, List<CompareRowFieldBo> curTargetEntryRowFieldList) {
        if (CollectionUtils.isEmpty(curTargetEntryRowFieldList)) {
            return null;
        }
        for (CompareRowFieldBo entryRowFieldBo : curTargetEntryRowFieldList) {
            String targetEntryFieldKey = entryRowFieldBo.getFieldKey();
            if (StringUtils.equals(targetEntryFieldKey, sourceFieldKey)) {
                return entryRowFieldBo;
            }
        }
        return null;
    }

    /**
     * 比较基础字段信息
     * 分录中为子实体类型
     */
    private void compareBaseFieldInfo(EntityType entityType,
                                      Set<String> ignoreFieldSet,
                                      CompareRowFieldBo targetRowFieldBo,
                                      Map<String, String> allRelF7ProKeyMap,
                                      Set<String> coreFieldNumberSet,
                                      CompareRowFieldBo sourceFieldBo,
                                      CompareRowResultBo compareRowResultBo) {
        List<CompareRowFieldBo> curCoreFieldBoList = compareRowResultBo.getCurCoreFieldBoList();
        List<CompareRowFieldBo> tarCoreFieldBoList = compareRowResultBo.getTarCoreFieldBoList();
        List<CompareFieldResultBo> detailFieldList = compareRowResultBo.getDetailFieldList();
        // 存在忽略字段，差异记为忽略
        CompareFieldResultBo ignoreFieldResultBo = buildIgnoreFieldResultBo(ignoreFieldSet, sourceFieldBo, targetRowFieldBo);
        if (ignoreFieldResultBo != null) {
            // Core fields are recorded even when ignored, but only for a side whose value is not
            // empty.
            if (!isEmptyFieldBo(sourceFieldBo) && coreFieldNumberSet.contains(sourceFieldBo.getFieldKey())) {
                curCoreFieldBoList.add(sourceFieldBo);
            }
            if (targetRowFieldBo != null && !isEmptyFieldBo(targetRowFieldBo) && coreFieldNumberSet.contains(
                    targetRowFieldBo.getFieldKey())) {
                tarCoreFieldBoList.add(targetRowFieldBo);
            }
            detailFieldList.add(ignoreFieldResultBo);
            return;
        }
        if (isEmptyFieldBo(sourceFieldBo) && isEmptyFieldBo(targetRowFieldBo)) {
            // 双方都为空值，默认无差别
            CompareFieldResultBo compareFieldResultBo =
                    buildFieldResultBo(sourceFieldBo, targetRowFieldBo, CompareDataDiffEnum.NO_DIFFERENCE.getDifferenceType(),
                            null);
            detailFieldList.add(compareFieldResultBo);
        } else if (isEmptyFieldBo(targetRowFieldBo) && !isEmptyFieldBo(sourceFieldBo)) {
            // 目标为空而源不为空，记为差异
            CompareFieldResultBo compareFieldResultBo = buildFieldResultBo(sourceFieldBo, targetRowFieldBo,
                    CompareDataDiffEnum.DIFFERENCE.getDifferenceType(), null);
            detailFieldList.add(compareFieldResultBo);
            if (coreFieldNumberSet.contains(sourceFieldBo.getFieldKey())) {
                curCoreFieldBoList.add(sourceFieldBo);
            }
        } else if (isEmptyFieldBo(sourceFieldBo) && !isEmptyFieldBo(targetRowFieldBo)) {
            CompareFieldResultBo compareFieldResultBo = buildFieldResultBo(sourceFieldBo, targetRowFieldBo,
                    CompareDataDiffEnum.DIFFERENCE.getDifferenceType(), null);
            if (compareFieldResultBo == null) {
                return;
            }
            detailFieldList.add(compareFieldResultBo);
            if (coreFieldNumberSet.contains(targetRowFieldBo.getFieldKey())) {
                tarCoreFieldBoList.add(targetRowFieldBo);
            }
        } else if (sourceFieldBo != null && targetRowFieldBo != null) {
            CompareFieldResultBo compareFieldResultBo =
                    compareFieldUpdate(entityType, sourceFieldBo, targetRowFieldBo, allRelF7ProKeyMap);
            detailFieldList.add(compareFieldResultBo);
            if (coreFieldNumberSet.contains(sourceFieldBo.getFieldKey())) {
                curCoreFieldBoList.add(sourceFieldBo);
                tarCoreFieldBoList.add(targetRowFieldBo);
            }
        }
    }

    /**
     * A field with an empty value is treated the same as a field that is absent, so null and empty
     * values on both sides compare as equal.
     */
    private boolean isEmptyFieldBo(CompareRowFieldBo fieldBo) {
        return fieldBo == null || ObjectUtils.isEmpty(fieldBo.getFieldValue());
    }

    /**
     * Looks up the source's key, or the target's key when there is no source, in the ignore set,
     * and returns an ignore result or null.
     */
    private CompareFieldResultBo buildIgnoreFieldResultBo(Set<String> ignoreFieldSet, CompareRowFieldBo sourceFieldBo,
                                                          CompareRowFieldBo targetRowFieldBo) {
        if (sourceFieldBo == null && targetRowFieldBo == null) {
            return null;
        }
        String fieldKey = sourceFieldBo != null ? sourceFieldBo.getFieldKey() : targetRowFieldBo.getFieldKey();
        if (ignoreFieldSet.contains(fieldKey)) {
            return buildFieldResultBo(sourceFieldBo, targetRowFieldBo, CompareDataDiffEnum.IGNORE.getDifferenceType(),
                    null);
        }
        return null;
    }

    /**
     * Builds a detail result from whichever sides exist. The name and key come from the source
     * when it is present. Returns null only when both sides are null.
     */
    private CompareFieldResultBo buildFieldResultBo(CompareRowFieldBo sourceFieldBo, CompareRowFieldBo targetFieldBo,
                                             String diffType, String describe) {
        CompareFieldResultBo compareFieldResultBo;
        if (sourceFieldBo == null && targetFieldBo != null) {
            compareFieldResultBo = new CompareFieldResultBo(targetFieldBo.getFieldName(), targetFieldBo.getFieldKey(),
                    null, targetFieldBo.getFieldValue());
        } else if (sourceFieldBo != null && targetFieldBo == null) {
            compareFieldResultBo = new CompareFieldResultBo(sourceFieldBo.getFieldName(), sourceFieldBo.getFieldKey(),
                    sourceFieldBo.getFieldValue(), null);
        } else if (sourceFieldBo != null) {
            compareFieldResultBo = new CompareFieldResultBo(sourceFieldBo.getFieldName(), sourceFieldBo.getFieldKey(),
                    sourceFieldBo.getFieldValue(), targetFieldBo.getFieldValue());
        } else {
            return null;
        }
        compareFieldResultBo.setDiffType(diffType);
        compareFieldResultBo.setDescribe(describe);
        return compareFieldResultBo;
    }

    /**
     * 构建更新状态下比较字段记录
     */
    private CompareFieldResultBo compareFieldUpdate(EntityType itemType, CompareRowFieldBo sourceFieldBo,
                                                    CompareRowFieldBo targetRowFieldBo,
                                                    Map<String, String> allRelF7ProKeyMap) {
        String sourceFieldKey = sourceFieldBo.getFieldKey();
        Object sourceFieldValue = sourceFieldBo.getFieldValue();
        String sourceFieldName = sourceFieldBo.getFieldName();
        Object targetFieldValue = targetRowFieldBo.getFieldValue();
        CompareFieldResultBo compareFieldResultBo =
                new CompareFieldResultBo(sourceFieldName, sourceFieldKey, sourceFieldValue, targetFieldValue);
        if (isValueEquals(sourceFieldBo, targetRowFieldBo, itemType, allRelF7ProKeyMap)) {
            compareFieldResultBo.setDiffType(CompareDataDiffEnum.NO_DIFFERENCE.getDifferenceType());
        } else {
            compareFieldResultBo.setDiffType(CompareDataDiffEnum.DIFFERENCE.getDifferenceType());
        }
        return compareFieldResultBo;
    }

    /**
     * 基础字段值是否相等
     */
    private boolean isValueEquals(CompareRowFieldBo sourceFieldBo, CompareRowFieldBo targetRowFieldBo,
                                  EntityType itemType, Map<String, String> allRelF7ProKeyMap) {
        Object sourceFieldValue = sourceFieldBo.getFieldValue();
        Object targetFieldValue = targetRowFieldBo.getFieldValue();
        String fieldKey = sourceFieldBo.getFieldKey();
        // The property and the related base entity are both resolved by the raw source key, for
        // example dept; the base entity's id type applies to the id sub-field (dept.id) only.
        DynamicProperty fieldPro = itemType.getProperty(sourceFieldBo.getSourceFieldKey());
        String relBaseEntityNum = fieldKey.endsWith(".id") ? allRelF7ProKeyMap.get(sourceFieldBo.getSourceFieldKey()) : null;
        if (fieldPro instanceof TextProp) {
            return StringUtils.equals((String) sourceFieldValue, (String) targetFieldValue);
        } else if (fieldPro instanceof LongProp) {
            // LongProp values are parsed without a null guard. The caller sends only pairs where
            // both sides are non-empty.
            long sourceFieldLongValue = Long.parseLong(sourceFieldValue.toString());
            long targetFieldLongValue = Long.parseLong(targetFieldValue.toString());
            return sourceFieldLongValue == targetFieldLongValue;
        } else if (fieldPro instanceof IBasedataField) {
            String baseEntityNumber = relBaseEntityNum;
            // The item-class entity recorded on the field takes precedence over the base entity
            // found from the property map.
            if (StringUtils.isNotEmpty(sourceFieldBo.getItemClassEntityNum())) {
                baseEntityNumber = sourceFieldBo.getItemClassEntityNum();
            }
            if (StringUtils.isEmpty(baseEntityNumber)) {
                return ObjectUtils.nullSafeEquals(sourceFieldValue, targetFieldValue);
            }
            // 获取关联基础资料实体
            MainEntityType relBaseEntityType = MetadataUtils.getMainEntityType(baseEntityNumber);
            // 获取关联基础资料实体主键类型
            DynamicProperty relBaseEntityIdPro = relBaseEntityType.getProperty("id");
            // Reference values are compared as text when the referenced entity's id property is
            // text, and as longs otherwise.
            if (relBaseEntityIdPro instanceof TextProp) {
                return StringUtils.equals((String) sourceFieldValue, (String) targetFieldValue);
            } else {
                return compareLongTypeFieldData(sourceFieldValue, targetFieldValue);
            }
        } else if (fieldPro instanceof BigIntProp) {
            return compareLongTypeFieldData(sourceFieldValue, targetFieldValue);
        } else if (fieldPro instanceof IntegerProp) {
            // Integer values treat a null as 0, so null and "0" compare as equal.
            int sourceFieldIntValue = Integer.parseInt(sourceFieldValue != null ? sourceFieldValue.toString() : "0");
            int targetFieldIntValue = Integer.parseInt(targetFieldValue != null ? targetFieldValue.toString() : "0");
            return sourceFieldIntValue == targetFieldIntValue;
        }
        return ObjectUtils.nullSafeEquals(sourceFieldValue, targetFieldValue);
    }

    /**
     * Parses both sides as long, treating null as 0, so a null and "0" count as the same value.
     */
    private boolean compareLongTypeFieldData(Object sourceFieldValue, Object targetFieldValue) {
        long sourceFieldLongValue = Long.parseLong(sourceFieldValue != null ? sourceFieldValue.toString() : "0");
        long targetFieldLongValue = Long.parseLong(targetFieldValue != null ? targetFieldValue.toString() : "0");
        return sourceFieldLongValue == targetFieldLongValue;
    }

    /**
     * Loads the localized primary key label on first call and keeps it for the rest of this
     * handler's life.
     */
    private String getIdDisplayName() {
        if (StringUtils.isEmpty(pkIdDisplayName)) {
            pkIdDisplayName = ResManager.loadKDString("主键", "EntityDataCompareHandler_0", "hdtc-hrcc-business"
                    , new Object[0]);
        }
        return pkIdDisplayName;
    }

    /**
     * Loads the localized number label in the same lazy way. It is used as the suffix in the
     * display names of the number sub-field.
     */
    private String getNumberDisplayName() {
        if (StringUtils.isEmpty(numberDisplayName)) {
            numberDisplayName = ResManager.loadKDString("编码", "EntityDataCompareHandler_2",
                    "hdtc-hrcc-business", new Object[0]);
        }
        return numberDisplayName;
    }
}
