/*
 * Works out which fields identify the rows of each entity, and runs the validation and conversion
 * microservices over a config item's row data, writing the results back. getEntityKeyFields
 * queries three config tables. For each entity it takes the first non-empty key-field list in
 * priority order, and falls back to number or id when none is found; an F7 key field gets
 * ".number" appended when its base entity has a number field. validConversionCustomF7Data first
 * gathers every related entity's rows into one map. It validates each related entity against the
 * other related entities' rows, then validates the main entity's rows against all related rows.
 * Every microservice result is merged back the same way: failed row keys go into the caller's set,
 * returned values overwrite field values, and failure messages are appended to one shared
 * StringBuilder.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.common.utils.confItem.TransferMicroUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemMicroService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IMicroEntityRelEntityService;
import kd.hdtc.hrcc.common.constants.ConfigItemConstants;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrcc.common.model.ConfItemMicroserviceInfo;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * 配置项获取转换配置类
 */
public class ConfigItemMicroServiceImpl implements IConfigItemMicroService {
    private static final Log LOG = LogFactory.getLog(ConfigItemMicroServiceImpl.class);
    /**
     * Select list shared by the config item query and the related-entity key-field query; both
     * tables expose number and keyfields columns.
     */
    private static final String NUMBER_KEY_FIELDS_KEY = "number,keyfields";
    /**
     * Fallback values are wrapped in leading and trailing commas, the same shape that
     * getEntityKeyFields(String, MainEntityType) produces for configured lists.
     */
    private static final String NUMBER_FIELDS_KEY = ",number,";
    private static final String ID_FIELDS_KEY = ",id,";
    /**
     * Suffix appended to an F7 key field whose base entity has a number field, e.g. org becomes
     * org.number.
     */
    private static final String F7_NUMBER = ".number";
    /**
     * Supplies, per entity number, the field-to-base-entity map that is passed to every validation
     * microservice call.
     */
    private final IMicroEntityRelEntityService microEntityRelEntityService = ServiceFactory.getService(IMicroEntityRelEntityService.class);

    /**
     * @param entityNumberSet 实体编码集合
     * @return entityKeyFieldsMap key-实体编码；value-实体编码key字段列表
     * 实体key字段获取优先级：
     * 1.正式配置项实体主体key字段；
     * 2.正式配置项实体分录key字段；
     * 3.关联实体key字段；
     * 4.实体number字段；
     * 5.实体id字段
     */
    @Override
    public Map<String, String> getEntityKeyFields(Set<String> entityNumberSet) {
        LOG.info("getEntityKeyFields,entityNumberSet:{}", entityNumberSet);
        Map<String, String> entityKeyFieldsMap = new HashMap<>(16);
        // A null or empty set returns an empty mutable map without running any query.
        if (CollectionUtils.isEmpty(entityNumberSet)) {
            return entityKeyFieldsMap;
        }
        // One service per key-field source: related-entity key config, config item header, and
        // config item entry rows.
        IBaseEntityService relEntityKeyFieldService = CommonEntityServiceFactory.getEntityService("hrcc_rentitykeyfieldcon");
        IBaseEntityService confItemService = CommonEntityServiceFactory.getEntityService("hrcc_configitems");
        IBaseEntityService confItemRelEntityService = CommonEntityServiceFactory.getEntityService("hrcc_relentityconf");

        //1.获取配置项实体key字段
        QFilter confItemEntityFilter = new QFilter("enable", "=", "1");
        // Only enabled config items whose number is among the requested entities are considered.
        confItemEntityFilter.and(new QFilter("number", "in", entityNumberSet));
        Map<String, String> confItemEntityVsKeyFieldsMap = getEntityKeyFieldsMap(confItemService, NUMBER_KEY_FIELDS_KEY, confItemEntityFilter, "number");

        //2.获取配置项分录key字段
        QFilter confItemRelEntityFilter = new QFilter("configitem.enable", "=", "1");
        confItemRelEntityFilter.and(new QFilter("relentity.number", "in", entityNumberSet));
        // The key fields of a relation row describe its related entity, so relentity.number serves
        // both as the filter and as the key of the resulting map.
        Map<String, String> confItemRelEntityVsKeyFieldsMap = getEntityKeyFieldsMap(confItemRelEntityService, "relentity.number,keyfields", confItemRelEntityFilter, "relentity.number");

        //3.获取关联实体key字段
        Map<String, String> relEntityVsKeyFieldsMap = getEntityKeyFieldsMap(relEntityKeyFieldService, NUMBER_KEY_FIELDS_KEY,
                new QFilter("number", "in", entityNumberSet).and(new QFilter("enable", "=", "1")), "number");

        //构建实体key字段映射
        buildEntityKeyFieldsMap(entityNumberSet, entityKeyFieldsMap, confItemEntityVsKeyFieldsMap, confItemRelEntityVsKeyFieldsMap, relEntityVsKeyFieldsMap);
        LOG.info("getEntityKeyFields,entityNumberSet:{},entityKeyFieldsMap:{}", entityNumberSet, entityKeyFieldsMap);
        // Every requested entity number has exactly one entry, because buildEntityKeyFieldsMap
        // always writes a value for each one.
        return entityKeyFieldsMap;
    }

    /**
     * 构建实体key字段映射
     *
     * @param entityNumberSet                      实体编码集合
     * @param entityKeyFieldsMap                   最终实体key字段map
     * @param confItemEntityVsKeyFieldsMap         配置项实体key字段map
     * @param confItemRelEntityVsKeyFieldsMap      配置项分录key字段map
     * @param relEntityVsKeyFieldsMap              关联实体key字段map
     */
    private void buildEntityKeyFieldsMap(Set<String> entityNumberSet, Map<String, String> entityKeyFieldsMap, Map<String, String> confItemEntityVsKeyFieldsMap, Map<String, String> confItemRelEntityVsKeyFieldsMap, Map<String, String> relEntityVsKeyFieldsMap) {
        // Each number gets a value even when it appears in none of the three sources, through the
        // number or id fallback below.
        for (String entityNumber : entityNumberSet) {
            String confItemKeyFields = confItemEntityVsKeyFieldsMap.get(entityNumber);
            String confItemRelEntityKeyFields = confItemRelEntityVsKeyFieldsMap.get(entityNumber);
            String relEntityKeyFields = relEntityVsKeyFieldsMap.get(entityNumber);

            //按优先级选取key字段
            String keyFields = null;
            // Empty strings count as missing, so an empty keyfields value falls through to the
            // next source; e.g. header "" and related entity "a,b" gives "a,b".
            if (StringUtils.isNotEmpty(confItemKeyFields)) {
                keyFields = confItemKeyFields;
            } else if (StringUtils.isNotEmpty(confItemRelEntityKeyFields)) {
                keyFields = confItemRelEntityKeyFields;
            } else if (StringUtils.isNotEmpty(relEntityKeyFields)) {
                keyFields = relEntityKeyFields;
            }

            // Metadata is loaded for every entity, because F7 resolution and the number fallback
            // both need it.
            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
            if (keyFields != null) {
                String entityKeyFields = getEntityKeyFields(keyFields, mainEntityType);
                entityKeyFieldsMap.put(entityNumber, entityKeyFields);
            } else {
                //4.若实体存在number字段
                if (ConfItemUtils.entityContainsNumber(mainEntityType)) {
                    // Used only when no source gave a non-empty list and the entity has a number
                    // field; otherwise id is used.
                    entityKeyFieldsMap.put(entityNumber, NUMBER_FIELDS_KEY);
                } else {
                    //5.以上均不满足，则用id字段作为key字段
                    entityKeyFieldsMap.put(entityNumber, ID_FIELDS_KEY);
                }
            }
        }
    }

    /**
     * 获取实体key字段
     *
     * @param keyFields     实体key字段
     * @param mainEntityType 实体对象
     * @return 实体key字段-f7字段+".number"的形式
     */
    private String getEntityKeyFields(String keyFields, MainEntityType mainEntityType) {
        // Blank pieces from leading, trailing or doubled commas are skipped, so ",org,name,"
        // yields org and name.
        String[] keyFieldsArr = keyFields.split(",");
        List<String> keyFieldList = new ArrayList<>(10);
        for (String keyFieldNum : keyFieldsArr) {
            if (StringUtils.isEmpty(keyFieldNum)) {
                continue;
            }
            // A name with no matching property is not a BasedataProp and is kept as written.
            DynamicProperty property = mainEntityType.getProperty(keyFieldNum);
            String keyField = keyFieldNum;
            if (property instanceof BasedataProp) {
                //若key字段为f7类型，则判断基础资料是否含有number字段，若含有则key字段为f7字段+".number"的形式
                BasedataProp basedataProp = (BasedataProp) property;
                String baseEntityId = basedataProp.getBaseEntityId();
                // The F7's target base entity decides whether the .number suffix applies.
                MainEntityType baseEntityType = MetadataUtils.getMainEntityType(baseEntityId);
                if (ConfItemUtils.entityContainsNumber(baseEntityType)) {
                    keyField = keyFieldNum + F7_NUMBER;
                }
            }
            keyFieldList.add(keyField);
        }
        // The result is wrapped in commas, e.g. org (F7 to base data with number) plus name gives
        // ",org.number,name,"; an input of only commas gives ",,".
        return "," + String.join(",", keyFieldList) + ",";
    }

    /**
     * Runs one query and maps the value of entityNumField in each row to that row's keyfields.
     */
    private Map<String, String> getEntityKeyFieldsMap(IBaseEntityService confItemService, String selectFields, QFilter filter, String entityNumField) {
        List<DynamicObject> confItemEntityDynList = confItemService.queryOriginalList(selectFields, new QFilter[]{filter});
        // No rows gives an empty map; when several rows share an entity number, the merge function
        // keeps the first row's keyfields.
        if (CollectionUtils.isEmpty(confItemEntityDynList)) {
            return new HashMap<>();
        }
        //实体编码-keyFields
        return confItemEntityDynList.stream()
                .collect(Collectors.toMap(dyn -> dyn.getString(entityNumField),
                        dyn -> dyn.getString("keyfields"), (key1, key2) -> key1));
    }

    /**
     * 校验隐藏客户F7完整性
     *
     * @param confItemEntityBo          配置项实体
     * @param allValidFailRowDataPkIdSet 校验失败行数据主键id集合
     */
    @Override
    public StringBuilder validConversionCustomF7Data(MainEntityBo confItemEntityBo, Set<Object> allValidFailRowDataPkIdSet) throws Exception {
        // Collects messages from related-entity validation first, then from main-entity
        // validation, in that order.
        StringBuilder errMsgSb = new StringBuilder();
        //关联子实体行数据
        List<RelEntityBo> relSubEntityBoList = confItemEntityBo.getRelEntityBoList();
        // Built once from all related entities and reused as context for every microservice call
        // below.
        Map<String, List<RowDataBean>> relEntityRowDataListMap = getRelSubEntityRowDataBeanMap(relSubEntityBoList);

        //关联分录执行隐藏F7完整性校验
        relSubEntityValidConversionCustomRelF7Data(confItemEntityBo, allValidFailRowDataPkIdSet, errMsgSb, relEntityRowDataListMap);

        // Main entity number, used both to call the microservice and to look up its
        // field-to-base-entity map.
        String confItemEntityNumber = confItemEntityBo.getEntityNumber();

        // Picks microservice entries from the main entity's parameters using the configured type
        // set and the validationConversionData key.
        List<ConfItemMicroserviceInfo> microserviceInfoList = TransferMicroUtils.getConfItemMicroserviceInfo(confItemEntityBo.getMicroserviceParams(),
                ConfigItemConstants.REL_F7_PACKAGE_VALID_CON_TYPE_SET, "validationConversionData");
        // The field-to-base-entity query runs only when at least one microservice applies;
        // otherwise an empty map is used.
        Map<String, Map<String, String>> confItemFieldRelBaseEntityMap = CollectionUtils.isNotEmpty(microserviceInfoList) ?
                microEntityRelEntityService.queryFieldRelBaseEntityMapByEntityNumSet(ImmutableSet.of(confItemEntityNumber)) : new HashMap<>();

        //校验主表隐藏F7
        if (CollectionUtils.isNotEmpty(microserviceInfoList)) {
            for (ConfItemMicroserviceInfo microserviceInfo : microserviceInfoList) {
                // Rows are rebuilt into beans on every iteration, so each microservice call works
                // from the values written back by the previous call.
                List<RowDataBo> confItemRowDataBoList = confItemEntityBo.getRowDataBoList();
                List<RowDataBean> rowDataBeanList = ConfItemUtils.buildMicroserviceRowDataBeanList(confItemRowDataBoList);
                HRMServiceResult confItemResult = TransferMicroUtils.invokeTransferValidConversionMicroService(confItemEntityNumber, microserviceInfo,
                        rowDataBeanList, relEntityRowDataListMap, confItemFieldRelBaseEntityMap.get(confItemEntityNumber));
                // Each returned bean carries a row key, a success flag, a message and the field
                // values to merge.
                List<RowDataBean> retRowDataBeanList = (List<RowDataBean>) confItemResult.getReturnData();
                // Values are merged into the row objects before messages are collected; both use
                // the same returned list.
                buildValidSuccessRowFieldToEntityRowField(confItemRowDataBoList, retRowDataBeanList, allValidFailRowDataPkIdSet);
                buildMicroErrorMsg(errMsgSb, retRowDataBeanList);
            }
        }
        // An empty builder means no returned row failed with a non-empty message.
        return errMsgSb;
    }

    /**
     * @param relSubEntityBoList 关联分录实体行数据集合
     * @return 关联分录实体行数据集合
     */
    private Map<String, List<RowDataBean>> getRelSubEntityRowDataBeanMap(List<RelEntityBo> relSubEntityBoList) throws Exception {
        // Related entries that share an entity number have their rows joined into one list under
        // that number.
        Map<String, List<RowDataBean>> relEntityRowDataListMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(relSubEntityBoList)) {
            for (RelEntityBo relSubEntityBo : relSubEntityBoList) {
                // Creates the list on the first occurrence of an entity number so later
                // occurrences append to it.
                relEntityRowDataListMap.putIfAbsent(relSubEntityBo.getEntityNumber(), new ArrayList<>(10));
                List<RowDataBo> relSubRowDataBoList = relSubEntityBo.getRowDataBoList();
                List<RowDataBean> rowDataBeanList = ConfItemUtils.buildMicroserviceRowDataBeanList(relSubRowDataBoList);
                relEntityRowDataListMap.get(relSubEntityBo.getEntityNumber()).addAll(rowDataBeanList);
            }
        }
        return relEntityRowDataListMap;
    }

    /**
     * 关联分录转换完整性校验
     *
     * @param confItemEntityBo          配置项实体
     * @param allValidFailRowDataPkIdSet 校验失败行主键id集合
     * @param errMsgSb                   错误信息
     * @param relEntityRowDataListMap   关联分录行数据列表map
     */
    private void relSubEntityValidConversionCustomRelF7Data(MainEntityBo confItemEntityBo, Set<Object> allValidFailRowDataPkIdSet, StringBuilder errMsgSb, Map<String, List<RowDataBean>> relEntityRowDataListMap) {
        //关联子实体行数据
        List<RelEntityBo> relEntityBoList = confItemEntityBo.getRelEntityBoList();
        // With no related entities nothing runs and errMsgSb is left as it was.
        if (CollectionUtils.isEmpty(relEntityBoList)) {
            return;
        }
        Set<String> relSubEntityNumberSet = relEntityBoList.stream().map(EntityBo::getEntityNumber).collect(Collectors.toSet());
        // One query covers every related entity number, instead of one query per related entity.
        Map<String, Map<String, String>> relSubFieldRelBaseEntityMap = microEntityRelEntityService.queryFieldRelBaseEntityMapByEntityNumSet(relSubEntityNumberSet);
        for (RelEntityBo relSubEntityBo : relEntityBoList) {
            List<ConfItemMicroserviceInfo> microserviceInfoList = TransferMicroUtils.getConfItemMicroserviceInfo(relSubEntityBo.getMicroserviceParams(),
                    ConfigItemConstants.REL_F7_PACKAGE_VALID_CON_TYPE_SET, "validationConversionData");
            // Related entities without an applicable microservice are skipped entirely.
            if (CollectionUtils.isEmpty(microserviceInfoList)) {
                continue;
            }
            for (ConfItemMicroserviceInfo microserviceInfo : microserviceInfoList) {
                List<RowDataBo> relSubRowDataBoList = relSubEntityBo.getRowDataBoList();
                List<RowDataBean> relSubRowDataBeanList = ConfItemUtils.buildMicroserviceRowDataBeanList(relSubRowDataBoList);
                // The context excludes the entity's own rows, e.g. related A, B and C validating B
                // receive only A and C.
                Map<String, List<RowDataBean>> newRelEntityRowDataListMap = getCurEntityRelEntityDataMap(relEntityRowDataListMap, relSubEntityBo);
                HRMServiceResult confItemResult = TransferMicroUtils.invokeTransferValidConversionMicroService(relSubEntityBo.getEntityNumber(), microserviceInfo,
                        relSubRowDataBeanList, newRelEntityRowDataListMap, relSubFieldRelBaseEntityMap.get(relSubEntityBo.getEntityNumber()));
                List<RowDataBean> retRowDataBoList = (List<RowDataBean>) confItemResult.getReturnData();
                // Failures and written-back values apply to this related entity's rows, and
                // messages go to the shared builder.
                buildValidSuccessRowFieldToEntityRowField(relSubRowDataBoList, retRowDataBoList, allValidFailRowDataPkIdSet);
                buildMicroErrorMsg(errMsgSb, retRowDataBoList);
            }
        }
    }

    /**
     * @param relEntityRowDataListMap 关联分录实体行数据
     * @param relSubEntityBo          关联子实体
     * @return 不含当前分录的关联分录实体行数据
     */
    private Map<String, List<RowDataBean>> getCurEntityRelEntityDataMap(Map<String, List<RowDataBean>> relEntityRowDataListMap, RelEntityBo relSubEntityBo) {
        // The new map is shallow: the row lists are the same instances as in the source map.
        Map<String, List<RowDataBean>> newRelEntityRowDataListMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(relEntityRowDataListMap)) {
            return newRelEntityRowDataListMap;
        }
        for (Map.Entry<String, List<RowDataBean>> entry : relEntityRowDataListMap.entrySet()) {
            if (StringUtils.equals(relSubEntityBo.getEntityNumber(), entry.getKey())) {
                continue;
            }
            newRelEntityRowDataListMap.put(entry.getKey(), entry.getValue());
        }
        return newRelEntityRowDataListMap;
    }

    /**
     * Merges a microservice response into the original rows by row key, recursing into entry and
     * sub-entry fields so nested failures land in the same set.
     */
    private void buildValidSuccessRowFieldToEntityRowField(List<RowDataBo> rowDataBoList, List<RowDataBean> retRowDataBeanList, Set<Object> allValidFailRowDataPkIdSet) {
        // Nothing happens when either side is empty; the failure set is left unchanged.
        if (CollectionUtils.isEmpty(rowDataBoList) || CollectionUtils.isEmpty(retRowDataBeanList)) {
            return;
        }
        // Rows are indexed by primary key; if keys repeat, the first row wins.
        Map<Object, RowDataBo> rowDataBoMap = rowDataBoList.stream().collect(Collectors.toMap(RowDataBo::getPkId,
                row -> row, (key1, key2) -> key1));
        for (RowDataBean retRowDataBean : retRowDataBeanList) {
            // A failed row's key is recorded only if the row belongs to this list; its fields are
            // not merged.
            if (!retRowDataBean.isSuccess()) {
                RowDataBo rowDataBo = rowDataBoMap.get(retRowDataBean.getRowPkId());
                if (rowDataBo != null) {
                    allValidFailRowDataPkIdSet.add(retRowDataBean.getRowPkId());
                }
                continue;
            }
            RowDataBo rowDataBo = rowDataBoMap.get(retRowDataBean.getRowPkId());
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            List<FieldBean> fieldBeanList = retRowDataBean.getFieldBeanList();
            if (CollectionUtils.isEmpty(fieldBeanList) || CollectionUtils.isEmpty(fieldBoList)) {
                continue;
            }
            Map<String, FieldBean> retFieldBeanInfoMap = fieldBeanList.stream().collect(Collectors.toMap(FieldBean::getFieldName,
                    bean -> bean));
            for (FieldBo fieldBo : fieldBoList) {
                String fieldType = fieldBo.getFieldType();
                // Fields missing from the response keep their current value.
                FieldBean fieldBean = retFieldBeanInfoMap.get(fieldBo.getFieldName());
                if (fieldBean == null) {
                    continue;
                }
                //以下字段不用赋值
                if (StringUtils.equals(fieldType, EntityPropertyTypeEnum.MUL_I_LANG_TEXT_PROP.getByType()) ||
                        StringUtils.equals(fieldType, EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType()) ||
                        StringUtils.equals(fieldType, EntityPropertyTypeEnum.BASE_DATA_PROP.getByType())) {
                    // Multilingual text, multi-select base data and single base data fields keep
                    // their original values, even when the response carries new ones.
                    continue;
                }
                //校验影响的F7字段的值进行赋值
                Object retFieldBeanValue = fieldBean.getFieldValue();
                // Entry and sub-entry fields hold nested rows, so they are merged by a recursive
                // call instead of by direct assignment.
                if (StringUtils.equals(fieldType, EntityPropertyTypeEnum.ENTRY_PROP.getByType()) ||
                        StringUtils.equals(fieldType, EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType())) {
                    List<RowDataBo> entryRowDataBoList = ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue());
                    List<RowDataBean> entryRowDataBeanList = ConfItemUtils.getMicroRowDataBeanList(retFieldBeanValue);
                    buildValidSuccessRowFieldToEntityRowField(entryRowDataBoList, entryRowDataBeanList, allValidFailRowDataPkIdSet);
                } else if (!ObjectUtils.isEmpty(retFieldBeanValue)) {
                    // Empty returned values do not overwrite, so a null from the service leaves
                    // the original value in place.
                    fieldBo.setFieldValue(fieldBean.getFieldValue());
                }
            }
        }
    }

    /**
     * Messages are appended without separators, in response order; failed rows with empty messages
     * add nothing.
     */
    private void buildMicroErrorMsg(StringBuilder errMsgSb, List<RowDataBean> retRowDataBoList) {
        if (CollectionUtils.isNotEmpty(retRowDataBoList)) {
            for (RowDataBean retRowDataBean : retRowDataBoList) {
                if (!retRowDataBean.isSuccess() && StringUtils.isNotEmpty(retRowDataBean.getMessage())) {
                    errMsgSb.append(retRowDataBean.getMessage());
                }
            }
        }
    }


}
