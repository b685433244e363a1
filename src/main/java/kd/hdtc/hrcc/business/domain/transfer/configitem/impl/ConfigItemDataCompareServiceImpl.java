/*
 * Loads and compares one entity's configuration item data between the current and a target
 * environment. Data moves as rows, each a list of maps that hold either one field (fieldName,
 * fieldValue and so on), the row ids (pkId, rowParentId, structLongId) or related-entity JSON.
 * parseDataPacket reads rows from a package, and getTargetEntityData queries target rows whose key
 * fields match the source rows. Both find the item record with getConfItemDyn and flatten rows
 * with getConfItemDataList. dataCompare rebuilds both sides as RowDataBo with dates formatted as
 * text, runs EntityDataCompareHandler and turns its results into maps.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import com.alibaba.fastjson.JSONArray;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.compare.CompareEntityRowBo;
import kd.hdtc.hrcc.business.common.model.confitem.compare.CompareRowFieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.compare.CompareRowResultBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDataCompareService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.business.handler.transfer.datacompare.EntityDataCompareHandler;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrcc.common.util.JacksonConverter;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * Keeps no per-call state: its only fields are the logger, the entity service fetched once from
 * ServiceFactory, and constant map keys.
 */
public class ConfigItemDataCompareServiceImpl implements IConfigItemDataCompareService {

    private static final Log LOG = LogFactory.getLog(ConfigItemDataCompareServiceImpl.class);

    /**
     * Source of the configuration item records that getConfItemDyn chooses between.
     */
    private final IConfigItemEntityService configItemEntityService = ServiceFactory.getService(IConfigItemEntityService.class);


    /**
     * Columns read for the item record. keyfields drives the key-field lookup and the keyFields
     * return value. number locates the package data. enable and issyspreset decide which of
     * several matching records is used.
     */
    private static final String CONF_ITEM_SELECT_PROPERTIES = "id,number,keyfields,needallhis,enable,issyspreset";

    // 返回参数key键-联查字段
    private static final String RET_KEY_FIELDS = "keyFields";
    // 返回参数key键-联查数量
    private static final String RET_SELECT_COUNT = "selectCount";

    // 返回参数key键-联查数据
    private static final String RET_SELECT_DATAS = "selectDatas";

    //数据对比结果是否成功key
    private static final String SUCCESS_KEY = "success";

    private static final String ERR_MESSAGE_KEY = "errMessage";


    private static final String DATA_KEY = "data";

    // 对比结果关系行列key
    private static final String DATA_REL_LIST_KEY = "dataRelList";

    // 对比结果明细行列key
    private static final String DATA_DETAIL_LIST_KEY = "dataDetailList";

    //对比结果
    private static final String CUR_DATA_MAP_KEY = "curDataMap";

    private static final String TAR_DATA_MAP_KEY = "tarDataMap";

    /**
     * Holds the handler's difference type for each result row.
     */
    private static final String COMPARE_RESULT_KEY = "compareResult";

    /**
     * Holds the handler's explanation of the row's difference.
     */
    private static final String DIFF_EXPLAIN_KEY = "diffExplain";


    /**
     * Queries the target environment for rows that match the source rows on the item's key fields.
     * Key values are gathered from the source, one in-condition is built per key field,
     * MainEntityBo loads the data and the rows are flattened into the input's shape. Returns an
     * empty list when the id or source list is empty or no usable key value is found. Any failure,
     * including a missing item record, is logged and rethrown as KDBizException.
     */
    @Override
    public List<List<Map<String, Object>>> getTargetEntityData(Long confItemId, String entityNumber, List<List<Map<String, Object>>> sourceDataList) {
        if (confItemId == null || CollectionUtils.isEmpty(sourceDataList)) {
            return new ArrayList<>();
        }
        LOG.info("数据对比接口，获取目标环境配置项实体数据开始，confItemId={},sourceDataList.size={}", confItemId, sourceDataList.size());
        long startTime = System.currentTimeMillis();
        List<List<Map<String, Object>>> confItemDataList = null;
        try {
            // The lookup matches either the id or the entity number, so a record with the same
            // entity number but another id is also accepted.
            DynamicObject confItemDyn = getConfItemDyn(confItemId, entityNumber);
            String errMsgPattern = ResManager.loadKDString("实体：{0}，对应配置项在目标环境传输配置方案列表不存在，无法对比，请在当前环境同步配置项。", "ConfigItemDataCompareServiceImpl_1", "hdtc-hrcc-business");
            if (confItemDyn == null) {
                // Thrown inside the try, so the catch below wraps it in a second KDBizException
                // that carries this message.
                throw new KDBizException(new ErrorCode("confItemId." + confItemId, MessageFormat.format(errMsgPattern, entityNumber)));
            }
            String keyFields = confItemDyn.getString("keyfields");
            LinkedHashSet<String> confItemKeyFieldSet = ConfItemUtils.getConfItemKeyFieldSet(keyFields);
            // 构建查询条件
            // key-字段名称，value-键值集合
            Map<String, List<Object>> keyFieldValueMap = new HashMap<>(16);
            // 构建联查业务编码集合
            buildKeyFieldValueMap(entityNumber, sourceDataList, confItemKeyFieldSet, keyFieldValueMap);
            // No source row carried a usable key value, so no query is built.
            if (ObjectUtils.isEmpty(keyFieldValueMap)) {
                return new ArrayList<>();
            }
            // 是否有时态
            boolean isHisEntity = MetadataUtils.hisEntity(entityNumber);
            LOG.info("数据对比接口，配置项实体信息，entityNumber={},keyFields={}", entityNumber, keyFields);

            // 实体数据包组装
            List<TransferDataParamBo> confItemDataParamBoList = getTransferDataParamBos(entityNumber, keyFieldValueMap, keyFields, isHisEntity, true);

            //获取实体数据包
            MainEntityBo mainEntityBo = new MainEntityBo(entityNumber, entityNumber, true);
            mainEntityBo.generateEntityData(confItemDataParamBoList);
            mainEntityBo.setKeyFields(keyFields);
            // Rows are flattened the same way as in parseDataPacket, so both sides of a comparison
            // share the shape that buildEntityRowDataList reads back.
            confItemDataList = getConfItemDataList(mainEntityBo);
        } catch (Exception e) {
            LOG.error("获取目标实体数据异常，confItemId=" + confItemId, e);
            throw new KDBizException(e, new ErrorCode("getTargetEntityData,confItemId=" + confItemId, e.getMessage()));
        } finally {
            // Runs on every exit, including the early empty return and exceptions, so the cost is
            // always logged.
            LOG.info("获取目标实体数据结束,confItemId={},sourceDataList.size={},cost={}ms", confItemId, sourceDataList.size(), (System.currentTimeMillis() - startTime));
        }
        return confItemDataList;

    }

    /**
     * Collects key values from the source rows into keyFieldValueMap, keyed by each key field's
     * query path. Fields that are not properties of the entity, or are not among the item's key
     * fields, are skipped. Reference fields are keyed by the referenced entity's number when it
     * has one, else by id. Multilingual text uses only the current-language value. Empty results
     * are dropped and duplicates are kept. Example: key field org, whose referenced entity has
     * number, with A01 and A02 in two rows, gives org.number -> [A01, A02].
     */
    private void buildKeyFieldValueMap(String entityNumber, List<List<Map<String, Object>>> sourceDataList, LinkedHashSet<String> confItemKeyFieldSet, Map<String, List<Object>> keyFieldValueMap) {
        // With no entity number there is no metadata to check fields against, so the map stays
        // empty and the caller returns an empty list.
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        for (List<Map<String, Object>> sourceDataFieldList : sourceDataList) {
            for (Map<String, Object> fieldMap : sourceDataFieldList) {
                String fileName = (String) fieldMap.get("fieldName");

                // Source field names unknown to the local entity metadata are ignored.
                DynamicProperty property = mainEntityType.getProperty(fileName);
                if (property == null) {
                    continue;
                }
                String keyFieldName = fileName;
                if (!confItemKeyFieldSet.contains(fileName)) {
                    continue;
                }
                Object fieldValue = fieldMap.get("fieldValue");
                Object keyFieldValue = fieldValue;
                // The ItemClassProp test comes first, so a property that would also pass the
                // BasedataProp test takes this branch. Its referenced entity comes from the row's
                // itemClassEntityNum, not from the property.
                if (property instanceof ItemClassProp && !ObjectUtils.isEmpty(fieldValue)) {
                    Map<String, Object> f7Map = ConfItemUtils.getSingleF7Map(fieldValue);

                    String itemClassBaseEntityNumber = (String) fieldMap.get("itemClassEntityNum");


                    MainEntityType itemClassBaseEntityType = MetadataUtils.getMainEntityType(itemClassBaseEntityNumber);

                    boolean containerNumber = ConfItemUtils.entityContainsProName(itemClassBaseEntityType, "number");

                    keyFieldValue = buildF7KeyFieldValue(containerNumber, f7Map);

                    keyFieldName = buildF7KeyFieldsName(fileName, containerNumber);
                } else if (property instanceof BasedataProp && !ObjectUtils.isEmpty(fieldValue)) {
                    Map<String, Object> f7Map = ConfItemUtils.getSingleF7Map(fieldValue);

                    BasedataProp basePro = (BasedataProp) property;
                    MainEntityType baseEntityType = MetadataUtils.getMainEntityType(basePro.getBaseEntityId());

                    boolean containerNumber = ConfItemUtils.entityContainsProName(baseEntityType, "number");


                    keyFieldName = buildF7KeyFieldsName(fileName, containerNumber);

                    keyFieldValue = buildF7KeyFieldValue(containerNumber, f7Map);
                } else if (property instanceof MuliLangTextProp) {
                    // 处理多语言字段 忽略其他语言
                    keyFieldValue = ConfItemUtils.getCurLangFieldValue(fieldValue);
                }

                // Covers an empty raw value as well as a reference whose number or id was missing
                // from its map.
                if (ObjectUtils.isEmpty(keyFieldValue)) {
                    continue;
                }

                // One list per query path; values from all rows are appended in source order.
                keyFieldValueMap.putIfAbsent(keyFieldName, new ArrayList<>(10));
                List<Object> valueList = keyFieldValueMap.get(keyFieldName);
                valueList.add(keyFieldValue);
            }

        }
    }

    /**
     * Builds the query path for a reference key field. For example, org becomes org.number when
     * the referenced entity has a number property and org.id otherwise. It must agree with
     * buildF7KeyFieldValue.
     */
    private String buildF7KeyFieldsName(String fileName, boolean containerNumber) {
        String keyFieldName;
        if (containerNumber) {
            // 优先处理number字段
            keyFieldName = fileName + "." + "number";
        } else {
            keyFieldName = fileName + "." + "id";
        }
        return keyFieldName;
    }

    /**
     * Picks the value that matches buildF7KeyFieldsName's choice: number when the entity has it,
     * otherwise id. Either can be null if the map lacks that key.
     */
    private Object buildF7KeyFieldValue(boolean containerNumber, Map<String, Object> singleF7Map) {
        if (containerNumber) {
            return singleF7Map.get("number");
        }
        return singleF7Map.get("id");
    }

    /**
     * 实体数据包组装
     *
     * @param entityNumber       实体编码
     * @param keyFieldValueMap   业务编码集合
     * @param keyFields          联查字段
     * @param isHisEntity        是否含时态
     * @param isNeedAllHisVerVal 是否是全历史版本
     * @return 参数包
     */
    private List<TransferDataParamBo> getTransferDataParamBos(String entityNumber, Map<String, List<Object>> keyFieldValueMap, String keyFields,
                                                              boolean isHisEntity, boolean isNeedAllHisVerVal) {
        List<TransferDataParamBo> confItemDataParamBoList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(keyFieldValueMap)) {
            return confItemDataParamBoList;
        }
        // One parameter per key field, each an in-condition over all collected values; fields with
        // empty value lists are skipped. Example: {org.number=[A01,A02], code=[X]} gives two
        // parameters, and MainEntityBo decides how they combine.
        for (Map.Entry<String, List<Object>> entry : keyFieldValueMap.entrySet()) {
            List<Object> valueList = entry.getValue();
            if (CollectionUtils.isEmpty(valueList)) {
                continue;
            }
            // 配置项组装查询语句参数
            TransferDataParamBo transferDataParamBo = new TransferDataParamBo(entityNumber, entityNumber);
            transferDataParamBo.setCp("in");
            transferDataParamBo.setFieldKey(entry.getKey());
            transferDataParamBo.setFieldValueList(entry.getValue());
            transferDataParamBo.setKeyFields(keyFields);
            transferDataParamBo.setHisMod(isHisEntity);
            transferDataParamBo.setNeedAllHis(isNeedAllHisVerVal);
            confItemDataParamBoList.add(transferDataParamBo);
        }
        return confItemDataParamBoList;
    }

    /**
     * 解析数据包
     *
     * @param confItemId 配置项id
     * @param fileUrl    zip包地址
     * @return 数据包
     */
    @Override
    public Map<String, Object> parseDataPacket(Long confItemId, String entityNumber, String fileUrl) {
        LOG.info("配置项数据包解析开始,confItemId={},fileUrl={}", confItemId, fileUrl);
        long startTime = System.currentTimeMillis();
        Map<String, Object> dataRetMap = new HashMap<>(16);
        // A null or zero id, or an empty url, returns an empty map without reading the package.
        if (StringUtils.isEmpty(fileUrl) || confItemId == null || confItemId == 0L) {
            return dataRetMap;
        }
        List<List<Map<String, Object>>> dataList = null;
        try {
            // Same id-or-number lookup and preference order as in getTargetEntityData.
            DynamicObject confItemDyn = getConfItemDyn(confItemId, entityNumber);
            String errMsgPattern = ResManager.loadKDString("实体：{0}，对应配置项在当前环境传输配置方案列表不存在，无法对比，请在当前环境同步配置项。",
                    "ConfigItemDataCompareServiceImpl_0", "hdtc-hrcc-business");
            if (confItemDyn == null) {
                throw new KDBizException(new ErrorCode("confItemId." + confItemId, MessageFormat.format(errMsgPattern, entityNumber)));
            }
            // 获取配置项全量数据
            MainEntityBo mainEntityBo = ConfItemUtils.getConfItemImportData(fileUrl, confItemDyn.getString("number"));
            // A package with no rows yields the empty map, not a map with a zero count.
            if (mainEntityBo == null || CollectionUtils.isEmpty(mainEntityBo.getRowDataBoList())) {
                return dataRetMap;
            }

            List<RowDataBo> rowDataBoList = mainEntityBo.getRowDataBoList();

            // 去重处理
            Set<Object> seen = new HashSet<>(16);
            // Keeps the first row for each pkId and drops later ones. The HashSet treats null as
            // one value, so only the first row with a null pkId survives.
            List<RowDataBo> rowDataBoDistinctList = rowDataBoList.stream()
                    .filter(bean -> seen.add(bean.getPkId()))
                    .collect(Collectors.toList());

            // 如果是时态实体，则按boId排序
            if (MetadataUtils.hisEntity(mainEntityBo.getEntityNumber())) {
                // For history entities, rows with the same boId become adjacent. sorted on a
                // parallel stream still collects in sorted order. A null boId makes the sort
                // throw.
                rowDataBoDistinctList = rowDataBoDistinctList.parallelStream().sorted(Comparator.comparing(RowDataBo::getBoId)).collect(Collectors.toList());
            }

            mainEntityBo.setRowDataBoList(rowDataBoDistinctList);

            // Drops the referenced and related entity lists from the bundle before it is
            // flattened.
            mainEntityBo.setHrConfItemEntityNumList(null);
            mainEntityBo.setSysConfItemEntityNumList(null);
            mainEntityBo.setCtrlRelTableBoList(null);
            mainEntityBo.setRelEntityBoList(null);
            LOG.info("配置项数据包解析,confItemId={},rowDataBoList.size={}", confItemId, mainEntityBo.getRowDataBoList().size());
            dataList = getConfItemDataList(mainEntityBo);
            // The returned map carries the raw keyfields text, the row count, the flattened rows
            // and isSpecialData set to true.
            dataRetMap.put(RET_KEY_FIELDS, confItemDyn.getString("keyfields"));
            dataRetMap.put(RET_SELECT_COUNT, dataList.size());
            dataRetMap.put(RET_SELECT_DATAS, dataList);
            dataRetMap.put("isSpecialData", Boolean.TRUE);
        } catch (Exception e) {
            LOG.error("parseDataPacket,is,exception", e);
            // Every failure, including the missing-record exception above, reaches the caller as a
            // KDBizException keyed by the item id.
            throw new KDBizException(e, new ErrorCode("confItemId." + confItemId, e.getMessage()));
        } finally {
            LOG.info("配置项数据包解析结束,confItemId={},dataList={},cost={}ms", confItemId, (dataList != null) ? dataList.size() : 0, (System.currentTimeMillis() - startTime));
        }
        return dataRetMap;
    }

    /**
     * 获取配置项动态对象
     *
     * @param confItemId  配置项id
     * @param entityNumber 实体编码
     * @return 动态对象
     */
    private DynamicObject getConfItemDyn(Object confItemId, String entityNumber) {
        // Matches records by id or by number. It prefers an enabled custom record, then an enabled
        // preset one, then the first record returned whatever its state. Returns null only when
        // nothing matches. Example: a disabled custom record and an enabled preset record that
        // both match give the preset one.
        QFilter qFilter = new QFilter("id", "=", confItemId);
        qFilter.or(new QFilter("number", "=", entityNumber));

        List<DynamicObject> dynList = configItemEntityService.queryOriginalList(CONF_ITEM_SELECT_PROPERTIES, new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(dynList)) {
            return null;
        }
        List<DynamicObject> customDynList = dynList.stream().filter(dyn -> dyn.getBoolean("enable") && !dyn.getBoolean("issyspreset")).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(customDynList)) {
            return customDynList.get(0);
        }
        List<DynamicObject> preDynList = dynList.stream().filter(dyn -> dyn.getBoolean("enable") && dyn.getBoolean("issyspreset")).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(preDynList)) {
            return preDynList.get(0);
        }
        // No enabled record: falls back to the first result, even if it is disabled.
        return dynList.get(0);
    }

    /**
     * 获取配置项所有实体数据
     *
     * @param mainEntityBo 配置项数据包实体
     * @return 配置项数据List
     */
    private List<List<Map<String, Object>>> getConfItemDataList(MainEntityBo mainEntityBo) {
        // Each output row holds the row's field maps in field order, then one id map, then, when
        // any related-entity data exists, one relEntityData map. buildEntityRowDataList reads the
        // id map back by its pkId key and drops the relEntityData map because it has no fieldName.
        List<List<Map<String, Object>>> dataList = new ArrayList<>(10);
        if (mainEntityBo == null) {
            return dataList;
        }
        // Map<String, Map<String, List<RelEntityBo>>> <配置项id，<关联实体编码,<待设置的树形关系列表>>>
        Map<String, Map<String, List<RelEntityBo>>> confItemIdVsRelEntityBoListMap = getAllEntityDataBoMap(mainEntityBo);
        List<Map<String, Object>> selectDataList;
        for (RowDataBo rowDataBo : mainEntityBo.getRowDataBoList()) {
            selectDataList = new ArrayList<>(10);
            // 设置实体值
            buildRowFieldList(rowDataBo, selectDataList);
            // 放置行数据id信息、以及父行id信息
            Map<String, Object> rowIdMap = new HashMap<>(16);
            rowIdMap.putIfAbsent("pkId", rowDataBo.getPkId());
            rowIdMap.putIfAbsent("rowParentId", rowDataBo.getParentId());
            rowIdMap.putIfAbsent("structLongId", rowDataBo.getStructLongId());
            selectDataList.add(rowIdMap);

            // When no related data exists at all, rows get no relEntityData map. Otherwise every
            // row gets one, possibly empty.
            if (ObjectUtils.isEmpty(confItemIdVsRelEntityBoListMap)) {
                dataList.add(selectDataList);
                continue;
            }
            Map<String, Object> relEntityRowDataMap = new HashMap<>(16);
            buildConfItemRelEntityDataMap(confItemIdVsRelEntityBoListMap, rowDataBo, relEntityRowDataMap);
            selectDataList.add(relEntityRowDataMap);
            dataList.add(selectDataList);
        }
        return dataList;
    }

    /**
     * 构建关联实体数据map关系
     *
     * @param confItemIdVsRelEntityBoListMap 配置项id vs 关联实体数据列表
     * @param rowDataBo                      行实体数据
     * @param relEntityRowDataMap            关联实体数据map，value为<关联实体编码, 关联实体数据>
     */
    private void buildConfItemRelEntityDataMap(Map<String, Map<String, List<RelEntityBo>>> confItemIdVsRelEntityBoListMap,
                                               RowDataBo rowDataBo,
                                               Map<String, Object> relEntityRowDataMap) {
        // 获取实体关联的所有配置项关联规则数据
        Map<String, List<RelEntityBo>> relEntityDataMap = confItemIdVsRelEntityBoListMap.get(rowDataBo.getPkId().toString());
        // The row is looked up by its pkId text against the first structLongId segment used as key
        // in getAllEntityDataBoMap, so pkId must be non-null.
        Map<String, Object> allRelEntityDataMap = new HashMap<>(16);
        if (!ObjectUtils.isEmpty(relEntityDataMap)) {
            for (Map.Entry<String, List<RelEntityBo>> relEntry : relEntityDataMap.entrySet()) {
                String relEntityNumber = relEntry.getKey();
                List<RelEntityBo> rowRelEntityBoList = relEntry.getValue();
                // Each relation entity number maps to its RelEntityBo list serialized as one JSON
                // array string. A row with no match gets an empty map.
                allRelEntityDataMap.put(relEntityNumber, JSONArray.toJSONString(rowRelEntityBoList));
            }
        }
        relEntityRowDataMap.put("relEntityData", allRelEntityDataMap);
    }

    /**
     * 获取配置项所有关联实体数据
     *
     * @param mainEntityBo 配置项数据包实体
     * @return 树形数据map, <配置项id，<关联实体编码,<待设置的树形关系列表>>>
     */
    private Map<String, Map<String, List<RelEntityBo>>> getAllEntityDataBoMap(MainEntityBo mainEntityBo) {
        if (mainEntityBo == null) {
            return new HashMap<>();
        }
        List<RelEntityBo> relEntityBoList = mainEntityBo.getRelEntityBoList();
        Map<String, Map<String, List<RelEntityBo>>> confItemIdVsRelEntityBoListMap = new HashMap<>(16);
        for (RelEntityBo relEntityBo : relEntityBoList) {
            List<RowDataBo> relRowDataBoList = relEntityBo.getRowDataBoList();
            // 循环关联实体数据添加至
            for (RowDataBo relRowDataBo : relRowDataBoList) {
                // structLongId 的首段为配置项id
                String confItemIdStr = relRowDataBo.getStructLongId().split("!")[0];
                // Example: structLongId 1001!2002 gives key 1001. A RelEntityBo is appended once
                // per row it holds, so one with three rows under the same key appears three times
                // in that list.
                confItemIdVsRelEntityBoListMap.putIfAbsent(confItemIdStr, new HashMap<>(16));
                Map<String, List<RelEntityBo>> relEntityRowDataListMap = confItemIdVsRelEntityBoListMap.get(confItemIdStr);
                relEntityRowDataListMap.putIfAbsent(relEntityBo.getConfItemEntityNumber(), new ArrayList<>(10));
                List<RelEntityBo> relEntityBos = relEntityRowDataListMap.get(relEntityBo.getConfItemEntityNumber());
                // 每一行的关联实体对应数据集合
                relEntityBos.add(relEntityBo);
            }
        }
        return confItemIdVsRelEntityBoListMap;
    }

    /**
     * 解析字段值，并放置于Map结构
     *
     * @param rowDataBo         当前实体行数据
     * @param selectDataList    所有树形行字段Map数据
     */
    private void buildRowFieldList(RowDataBo rowDataBo, List<Map<String, Object>> selectDataList) {
        Map<String, Object> selectDataMap;
        // One map per field with six fixed keys, null values kept. These keys are the ones
        // buildEntityRowDataList and buildKeyFieldValueMap read back.
        for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
            selectDataMap = new HashMap<>(16);
            selectDataMap.put("fieldName", fieldBo.getFieldName());
            selectDataMap.put("fieldValue", fieldBo.getFieldValue());
            selectDataMap.put("itemClassEntityNum", fieldBo.getItemClassEntityNum());
            selectDataMap.put("fieldType", fieldBo.getFieldType());
            selectDataMap.put("parentId", fieldBo.getParentId());
            selectDataMap.put("relF7IdVal", fieldBo.getRelF7IdVal());
            selectDataList.add(selectDataMap);
        }
    }

    /**
     * 此方法描述的是： 数据对比
     */
    @Override
    public Map<String, Object> dataCompare(Map<String, Object> paramMap) {
        // success starts true and is set false on empty or invalid input or any exception, with
        // errMessage explaining why. dataCompareResult is present only when success stays true.
        Map<String, Object> retMap = new HashMap<>(16);
        retMap.put(SUCCESS_KEY, Boolean.TRUE);
        if (ObjectUtils.isEmpty(paramMap)) {
            retMap.put(SUCCESS_KEY, Boolean.FALSE);
            retMap.put(ERR_MESSAGE_KEY, "params is empty.");
            return retMap;
        }
        LOG.info("配置项数据对比开始，itemId={},entityNumber={}", paramMap.get("itemId"), paramMap.get("entityNumber"));
        long startTime = System.currentTimeMillis();

        String entityNumber = (String) paramMap.get("entityNumber");
        // itemId must arrive as a Long. This cast sits outside the try, so another type throws to
        // the caller instead of returning success false.
        Long itemId = (Long) paramMap.get("itemId");
        Object sourceDataObj = paramMap.get("sourceData");
        Object targetDataObj = paramMap.get("tarData");
        try {
            // 是否比较此字段
            @SuppressWarnings("unchecked")
            Map<String, Boolean> isIgnoreMap = (Map<String, Boolean>) paramMap.get("isIgnore");
            LOG.info("数据比较开始，entityNumber={},itemId={},isIgnoreMap={}", entityNumber, itemId, isIgnoreMap);
            // Source data is required. Target data may be absent, in which case the source rows
            // are compared against an empty target list.
            if (StringUtils.isEmpty(entityNumber) || itemId == null || ObjectUtils.isEmpty(sourceDataObj)) {
                retMap.put(SUCCESS_KEY, Boolean.FALSE);
                retMap.put(ERR_MESSAGE_KEY, "params is error.");
                return retMap;
            }
            // 目标环境数据集合，父集合1代表一条行数据，子集合1代表一个字段
            @SuppressWarnings("unchecked")
            List<Object> targetDataList = (List<Object>) targetDataObj;
            @SuppressWarnings("unchecked")
            List<List<Map<String, Object>>> sourceEntityDataList = (List<List<Map<String, Object>>>) sourceDataObj;
            List<List<Map<String, Object>>> targetEntityDataList = CollectionUtils.isNotEmpty(targetDataList) ? (List<List<Map<String, Object>>>) targetDataObj : new ArrayList<>();
            LOG.info("entityNumber={},itemId={},sourceEntityDataList.size={},targetEntityDataList.size={}",
                    entityNumber, itemId, sourceEntityDataList.size(), targetEntityDataList.size());

            // 1.转换数据为经过通用化处理的实体数据
            List<RowDataBo> sourceRowDataBoList = buildEntityRowDataList(entityNumber, sourceEntityDataList);
            // Both sides go through the same conversion, so their date values are formatted the
            // same way before comparing.
            List<RowDataBo> targetRowDataBoList = buildEntityRowDataList(entityNumber, targetEntityDataList);

            EntityDataCompareHandler entityDataCompareHandler = new EntityDataCompareHandler();
            // The item is found by id or entity number, as parseDataPacket and getTargetEntityData find it.
            DynamicObject confItemDyn = getConfItemDyn(itemId, entityNumber);
            Long confItemId = confItemDyn == null ? itemId : (Long) confItemDyn.getLong("id");
            // 3.构建实体行对比数据
            List<CompareEntityRowBo> compareEntityRowBos = entityDataCompareHandler.buildEntityDataCompareRow(confItemId, entityNumber, sourceRowDataBoList, targetRowDataBoList, isIgnoreMap);


            // 4.进行不同情况比较，获取比较结果
            List<CompareRowResultBo> compareRowResultBoList = entityDataCompareHandler.compareDataRowDifference(entityNumber, compareEntityRowBos, isIgnoreMap);
            // No result rows gives success true with an empty dataCompareResult list.
            if (CollectionUtils.isEmpty(compareRowResultBoList)) {
                retMap.put("dataCompareResult", new ArrayList<>());
                return retMap;
            }
            LOG.info("buildDataCompareResult,is,start.entityNumber={},compareRowResultBoList.size={}", entityNumber, compareRowResultBoList.size());
            // 5.构造返回数据
            List<Map<String, Object>> dataCompareResultMapList = buildDataCompareResult(compareRowResultBoList);
            retMap.put("dataCompareResult", dataCompareResultMapList);
        } catch (Exception e) {
            LOG.error("dataCompare,error,entityNumber=" + entityNumber, e);
            retMap.put(SUCCESS_KEY, Boolean.FALSE);
            // Failures are reported through the map as exception text and are not rethrown.
            retMap.put(ERR_MESSAGE_KEY, ThrowableUtils.toString(e));
            return retMap;
        } finally {
            // Also runs on the early returns above, so the cost is logged for every call past the
            // empty-map check.
            LOG.info("配置项数据对比结束，itemId={},entityNumber={},cost={}ms", paramMap.get("itemId"), paramMap.get("entityNumber"), (System.currentTimeMillis() - startTime));
        }
        return retMap;
    }

    /**
     * 构建返回格式化数据
     *
     * @param compareRowResultBoList 实体数据list
     * @return 格式化数据
     */
    private List<Map<String, Object>> buildDataCompareResult(List<CompareRowResultBo> compareRowResultBoList) {
        List<Map<String, Object>> dataCompareResultMapList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(compareRowResultBoList)) {
            return dataCompareResultMapList;
        }
        LOG.info("构建返回接口出参开始，compareRowResultBoList.size={}", compareRowResultBoList.size());
        long startTime = System.currentTimeMillis();
        Map<String, Object> dataCompareResultMap;
        // One result map per compared row. dataRelList is always an empty list here, and
        // curDataMap or tarDataMap stays empty when that side has no core fields.
        for (CompareRowResultBo compareRowResultBo : compareRowResultBoList) {
            dataCompareResultMap = new HashMap<>(16);
            // JacksonConverter turns the detail field objects into plain maps for the result.
            List<Map<String, Object>> detailFieldList = JacksonConverter.convert(compareRowResultBo.getDetailFieldList());
            // 获取当前行字段信息
            Map<String, Object> curDataMap = new HashMap<>(16);
            // 获取目标行字段信息
            Map<String, Object> tarDataMap = new HashMap<>(16);
            List<CompareRowFieldBo> curCoreFieldBoList = compareRowResultBo.getCurCoreFieldBoList();
            if (CollectionUtils.isNotEmpty(curCoreFieldBoList)) {
                buildRetCoreFieldBo(curDataMap, curCoreFieldBoList);
            }
            List<CompareRowFieldBo> tarCoreFieldBoList = compareRowResultBo.getTarCoreFieldBoList();
            if (CollectionUtils.isNotEmpty(tarCoreFieldBoList)) {
                buildRetCoreFieldBo(tarDataMap, tarCoreFieldBoList);
            }

            // 设置关联关系，从明细实体表格
            dataCompareResultMap.put(DATA_REL_LIST_KEY, new ArrayList<>());
            // 设置明细实体表格
            dataCompareResultMap.put(DATA_DETAIL_LIST_KEY, detailFieldList);
            // 设置当前数据
            dataCompareResultMap.put(CUR_DATA_MAP_KEY, curDataMap);
            // 设置目标数据
            dataCompareResultMap.put(TAR_DATA_MAP_KEY, tarDataMap);
            // 设置比较结果
            dataCompareResultMap.put(COMPARE_RESULT_KEY, compareRowResultBo.getDifferenceType());
            // 设置差异说明
            dataCompareResultMap.put(DIFF_EXPLAIN_KEY, compareRowResultBo.getDiffExplain());

            dataCompareResultMapList.add(dataCompareResultMap);
        }
        LOG.info("构建返回接口出参结束，compareRowResultBoList.size={},cost={}ms", compareRowResultBoList.size(), (System.currentTimeMillis() - startTime));
        return dataCompareResultMapList;
    }

    private void buildRetCoreFieldBo(Map<String, Object> curDataMap, List<CompareRowFieldBo> curCoreFieldBoList) {
        if (CollectionUtils.isEmpty(curCoreFieldBoList)) {
            return;
        }
        for (CompareRowFieldBo bean : curCoreFieldBoList) {
            String fieldKey = bean.getFieldKey();
            // The name.zh_CN key is exposed as plain name. Other keys are kept as given, and a
            // later field with the same key overwrites an earlier one.
            if (StringUtils.equals(fieldKey, "name.zh_CN")) {
                curDataMap.put("name", bean.getFieldValue());
                continue;
            }
            curDataMap.put(fieldKey, bean.getFieldValue());
        }

    }

    /**
     * 转换数据为经过通用化处理的实体数据
     *
     * @param entityNumber   实体编码
     * @param entityDataList 当前环境数据List
     * @return 实体行数据
     */
    private List<RowDataBo> buildEntityRowDataList(String entityNumber, List<List<Map<String, Object>>> entityDataList) {
        List<RowDataBo> rowDataBoList = new ArrayList<>(10);
        // Metadata is looked up once and reused for date formatting of every field in every row.
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        // Reverses getConfItemDataList. The map with pkId sets the row ids, maps with fieldName
        // become FieldBo in order, and any other map, such as relEntityData, is dropped. A row
        // without an id map keeps null ids.
        for (List<Map<String, Object>> rowFieldList : entityDataList) {
            RowDataBo rowDataBo = new RowDataBo();
            List<FieldBo> fieldBoList = new ArrayList<>(10);
            for (Map<String, Object> fieldMap : rowFieldList) {
                // Checked first so the id map is never taken as a field.
                if (fieldMap.containsKey("pkId")) {
                    // 构造pkId信息
                    rowDataBo.setPkId(fieldMap.get("pkId"));
                    rowDataBo.setParentId(fieldMap.get("rowParentId"));
                    rowDataBo.setStructLongId((String) fieldMap.get("structLongId"));
                    continue;
                }
                //TODO 多级树形、树形的如何处理
                if (fieldMap.containsKey("fieldName")) {
                    FieldBo fieldBo = new FieldBo();
                    fieldBo.setFieldName((String) fieldMap.get("fieldName"));
                    fieldBo.setFieldValue(fieldMap.get("fieldValue"));
                    fieldBo.setFieldType((String) fieldMap.get("fieldType"));
                    fieldBo.setItemClassEntityNum((String) fieldMap.get("itemClassEntityNum"));
                    fieldBo.setParentId(fieldMap.get("parentId"));
                    fieldBo.setRelF7IdVal(fieldMap.get("relF7IdVal"));
                    // 格式化日期字段值
                    buildDateFieldValue(mainEntityType, fieldBo);
                    fieldBoList.add(fieldBo);
                }
            }
            rowDataBo.setFieldBoList(fieldBoList);
            rowDataBoList.add(rowDataBo);
        }
        return rowDataBoList;
    }

    /**
     * 构建返回格式化日期字段
     *
     * @param entryType 实例类型
     * @param fieldBo   字段
     */
    private void buildDateFieldValue(EntityType entryType, FieldBo fieldBo) {
        // 仅处理未设置类型的字段与分录字段
        if (StringUtils.isNotEmpty(fieldBo.getFieldType())
                && !StringUtils.equals(fieldBo.getFieldType(), EntityPropertyTypeEnum.ENTRY_PROP.getByType())) {
            // Typed fields other than entries keep their raw value.
            return;
        }
        String fieldType = fieldBo.getFieldType();
        // Entry fields hold nested rows whose dates are formatted against the entry's own item
        // type. Untyped fields are formatted against the main entity.
        if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType)) {
            EntryProp entryProp = (EntryProp) entryType.getProperty(fieldBo.getFieldName());
            EntityType entryProType = (EntityType) entryProp.getItemType();
            // 处理分录字段
            buildEntryDateField(fieldBo, entryProType);
        } else {
            buildDateFieldFormatVal(entryType, fieldBo);
        }

    }

    private void buildDateFieldFormatVal(EntityType entryType, FieldBo fieldBo) {
        // Scans every property for one with the field's name. A DateProp gives yyyy-MM-dd and any
        // other DateTimeProp gives yyyy-MM-dd HH:mm:ss. Non-date fields are left unchanged. A date
        // value must be a non-null Long of epoch milliseconds; anything else throws on the cast or
        // unboxing.
        for (IDataEntityProperty property : entryType.getProperties()) {
            String propertyName = property.getName();
            if (StringUtils.equals(propertyName, fieldBo.getFieldName())) {
                // 处理日期字段重新格式化
                if (property instanceof DateTimeProp) {
                    if (property instanceof DateProp) {
                        fieldBo.setFieldValue(DateTimeUtils.format(new Date((Long) fieldBo.getFieldValue()), "yyyy-MM-dd"));
                    } else {
                        fieldBo.setFieldValue(DateTimeUtils.format(new Date((Long) fieldBo.getFieldValue()), "yyyy-MM-dd HH:mm:ss"));
                    }
                }
            }
        }
    }

    /**
     * 构建分录日期字段格式
     *
     * @param fieldBo      字段信息
     * @param entryProType 分录字段类型
     */
    private void buildEntryDateField(FieldBo fieldBo, EntityType entryProType) {
        // Turns the entry value into rows with ConfItemUtils. Sub-entry fields are handled
        // recursively with their own item type, and other fields are formatted against this entry
        // type.
        List<RowDataBo> entryRowBoList = ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue());
        for (RowDataBo entryRowBo : entryRowBoList) {
            List<FieldBo> entryFieldBoList = entryRowBo.getFieldBoList();
            for (FieldBo entryBo : entryFieldBoList) {
                String entryFieldType = entryBo.getFieldType();
                if (StringUtils.equals(EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType(), entryFieldType)) {
                    EntryProp entryProp = (EntryProp) entryProType.getProperty(entryBo.getFieldName());
                    EntityType subEntryProType = (EntityType) entryProp.getItemType();
                    buildEntryDateField(entryBo, subEntryProType);
                } else {
                    buildDateFieldFormatVal(entryProType, entryBo);
                }
            }
            entryRowBo.setFieldBoList(entryFieldBoList);
        }
        // From here the field value is the parsed row list itself, not the form it arrived in.
        fieldBo.setFieldValue(entryRowBoList);
    }


}
