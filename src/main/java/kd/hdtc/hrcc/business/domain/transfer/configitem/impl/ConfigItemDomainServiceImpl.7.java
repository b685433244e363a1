/*
 * Matches uploaded configuration rows against records already in the database and rewrites their
 * ids, so that a data packet can be saved over existing data. compareMainEntityAndUpId is the
 * entry point. It turns the queried records into a map from key-field string to database id.
 * updateEntityDataId then looks up each packet row by the same kind of string, records packet id
 * to database id in the dataIdVsDbIdMap held by RowDataUpParamBo, and patches the id, masterid,
 * boid and structure id. That map is then filed under the entity number so that related sub-entity
 * fields, control-table ksql text and history sourcevid values can be remapped afterwards. The
 * file also gathers key-field values and query filters, and deletes then re-saves entity rows.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CtrlRelTableBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.ConfigItemSyncEntityDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.RowDataUpParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.ConfItemValidBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * Holds no per-call state except the request language; every mapping result is written into the
 * RowDataUpParamBo or ConfItemValidBo passed in.
 */
public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);

    /**
     * Read once when the instance is built, so every call on this instance filters multilingual
     * values by the language of the request that created it.
     */
    private final String localLang = RequestContext.get().getLang().name();

    /**
     * 更新控制字段id,一体化分录分类f7字段id
     * @param rowDataUpParamBo 上传数据上下文bo
     * @param confItemValidBo 配置项bo
     */
    private void upCtrRelF7OrgIdData(RowDataUpParamBo rowDataUpParamBo, ConfItemValidBo confItemValidBo) {
        List<CtrlRelTableBo> entityCtrlRelTableBoList = rowDataUpParamBo.getEntityCtrlRelTableBoList();
        // 旧id：新id
        Map<Object, Object> relOrgF7OldIdVsNewIdMap = confItemValidBo.getRelOrgF7OldIdVsNewIdMap();
        // Nothing to rewrite when there is no control table or no old-to-new F7 organisation id
        // map.
        if (CollectionUtils.isEmpty(entityCtrlRelTableBoList) || ObjectUtils.isEmpty(relOrgF7OldIdVsNewIdMap)) {
            return;
        }
        // The F7 id rewrite only happens in control mode; otherwise the ksql text is left as
        // uploaded.
        if (!rowDataUpParamBo.getControlMod()) {
            return;
        }
        replaceAllCtrlId(rowDataUpParamBo, entityCtrlRelTableBoList, relOrgF7OldIdVsNewIdMap);
    }

    /**
     * Every packet-id/database-id pair is applied to every control relation's ksql text in turn.
     * Later pairs therefore see the text already changed by earlier ones. Only the four delimited
     * forms below are rewritten.
     */
    public void replaceAllCtrlId(RowDataUpParamBo rowDataUpParamBo,
        List<CtrlRelTableBo> entityCtrlRelTableBoList, Map<Object, Object> dataIdVsDbIdMap) {
        for (Map.Entry<Object, Object> relF7OrgEntry : dataIdVsDbIdMap.entrySet()) {
            Object dataId = relF7OrgEntry.getKey();
            Object dbId = relF7OrgEntry.getValue();
            // Half-empty pairs cannot form a replacement and are skipped.
            if (dataId == null || dbId == null) {
                continue;
            }
            // 数据包中的报错记录过滤
            if (rowDataUpParamBo.getCheErrPkIdSet().contains(dataId)) {
                continue;
            }
            for (CtrlRelTableBo ctrlRelTableBo : entityCtrlRelTableBoList) {
                if (StringUtils.isEmpty(ctrlRelTableBo.getKsql())) {
                    continue;
                }
                String ksql = ctrlRelTableBo.getKsql();
                // = ID; 和 = ID 和 (ID, 和 ,ID,
                ksql = ksql.replaceAll("= " + dataId.toString() + ";", "= " + dbId.toString() + ";");
                ksql = ksql.replaceAll("= " + dataId.toString() + " ", "= " + dbId.toString() + " ");
                ksql = ksql.replaceAll("\\(" + dataId.toString() + ",", "(" + dbId.toString() + ",");
                ksql = ksql.replaceAll("," + dataId.toString() + ",", "," + dbId.toString() + ",");
                // dataId为数据包中的id，dbId为系统对应的id
                ctrlRelTableBo.setKsql(ksql);
            }
        }
    }

    /**
     * 更新控制模型表数据
     * @param rowDataUpParamBo 数据中枢上传描述bo
     */
    private void upCtrRelTableData(RowDataUpParamBo rowDataUpParamBo) {
        // Reuses the general packet-id to database-id map filled by updateEntityDataId, so it must
        // run after that method.
        Map<Object, Object> dataIdVsDbIdMap = rowDataUpParamBo.getDataIdVsDbIdMap();
        List<CtrlRelTableBo> entityCtrlRelTableBoList = rowDataUpParamBo.getEntityCtrlRelTableBoList();
        if (CollectionUtils.isEmpty(entityCtrlRelTableBoList)) {
            return;
        }
        this.replaceAllCtrlId(rowDataUpParamBo, entityCtrlRelTableBoList, dataIdVsDbIdMap);
    }

    /**
     * 获取关键字段值
     * 特殊处理：F7取number，多语言需过滤本种语言
     *
     * @param entityRowDataBoList 实体行数据
     * @param keyFieldSet 关键字段集合
     * @param pkIdSet 主维度id
     * @param keyFieldMap 关键字段值map
     */
    private void getKeyFieldValue(List<RowDataBo> entityRowDataBoList, Set<String> keyFieldSet, Set<Object> pkIdSet,
        Map<String, Set<Object>> keyFieldMap) {
        // Fills the caller's pkIdSet and keyFieldMap in place. Each map key is a field name, or
        // "field.number" for F7 fields, and holds the set of values seen across all rows.
        entityRowDataBoList.forEach(bo -> {
            pkIdSet.add(bo.getPkId());
            bo.getFieldBoList()
            // 过滤关键字段值
            .stream().filter(fieldBo -> keyFieldSet.contains(fieldBo.getFieldName())).forEach(fieldBo -> {
                // F7值特殊处理，取number
                if (EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldBo.getFieldType())) {
                    // Example: F7 field "org" whose value carries number "A01" adds "A01" under
                    // key "org.number". An F7 field with no number adds nothing.
                    Map<String, Object> f7FieldMap = ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
                    String numberVal = (String)f7FieldMap.get("number");
                    if (StringUtils.isNotEmpty(numberVal)) {
                        String f7RelProKey = fieldBo.getFieldName() + "." + "number";
                        keyFieldMap.putIfAbsent(f7RelProKey, new HashSet<>(10));
                        keyFieldMap.get(f7RelProKey).add(numberVal);
                    }
                }
                // 多语言，只保存本语言
                else if (EntityPropertyTypeEnum.MUL_I_LANG_TEXT_PROP.getByType().equals(fieldBo.getFieldType())) {
                    // The key's set is created before the language check, so a multilingual field
                    // with no entry in the local language leaves an empty set.
                    keyFieldMap.putIfAbsent(fieldBo.getFieldName(), new HashSet<>(10));
                    List<FieldBo> fieldBoList = ConfItemUtils.getFieldBoList(fieldBo.getFieldValue());
                    for (FieldBo mulFieldBo : fieldBoList) {
                        String langName = mulFieldBo.getFieldName();
                        if (!StringUtils.equals(langName, this.localLang)) {
                            continue;
                        }
                        keyFieldMap.get(fieldBo.getFieldName()).add(mulFieldBo.getFieldValue());
                    }
                } else {
                    keyFieldMap.putIfAbsent(fieldBo.getFieldName(), new HashSet<>(10));
                    keyFieldMap.get(fieldBo.getFieldName()).add(fieldBo.getFieldValue());
                }
            });
        });
    }

    /**
     * 获取实体上传数据过滤条件
     * 描述：按数据包主实体id（追溯历史时按boid）或实体关键字段值筛选数据，
     *      追溯历史且不需要追溯所有历史时，额外按数据状态过滤
     * @param rowDataUpParamBo 数据中枢上传描述bo
     * @param pkIdSet 数据包主实体id集合
     * @param keyFieldMap 关键字段集合
     * @return 过滤条件
     */
    private QFilter[] getUpEntityFilter(RowDataUpParamBo rowDataUpParamBo, Set<Object> pkIdSet,
        Map<String, Set<Object>> keyFieldMap) {
        // 根据上传主数据id查询
        QFilter filter = new QFilter("id", "in", pkIdSet);

        // In history mode the packet ids are matched against boid, so every version of the same
        // business object is found, not only the row with the same id.
        if (rowDataUpParamBo.getHisMod()) {
            // 需保存历史时按boid过滤
            filter = new QFilter("boid", "in", pkIdSet);
        }

        QFilter keyFieldFilter = null;
        // 关键字段和值集合，各字段条件取且
        if (!ObjectUtils.isEmpty(keyFieldMap)) {
            // Key fields are ANDed with each other. Example: number in {A01} and name in {X}. The
            // whole group is then ORed with the id/boid condition.
            for (Map.Entry<String, Set<Object>> keyFieldEntry : keyFieldMap.entrySet()) {
                // 获取实际的关键字段值
                Set<Object> keyFieldValueSet = getKeyFieldValue(keyFieldEntry.getValue());
                if (keyFieldFilter == null) {
                    keyFieldFilter = new QFilter(keyFieldEntry.getKey(), "in", keyFieldValueSet);
                    continue;
                }
                keyFieldFilter.and(new QFilter(keyFieldEntry.getKey(), "in", keyFieldValueSet));
            }
        }

        // 数据状态过滤条件
        QFilter verDataStatusFilter = null;
        // 追溯历史且不需要所有历史时，按数据状态过滤
        if (rowDataUpParamBo.getHisMod() && (!rowDataUpParamBo.getNeedAllHis())) {
            // Only current versions (datastatus "1") are fetched when history is kept but not all
            // of it; in every other case the first array element stays null.
            verDataStatusFilter = new QFilter("datastatus", "=", "1");
        }

        if (keyFieldFilter != null) {
            // id条件与关键字段条件取或
            filter.or(keyFieldFilter);
        }

        // The id/boid and key-field condition is the second element; the data status condition,
        // when present, is the first.
        return new QFilter[] {verDataStatusFilter, filter};
    }

    /**
     * Reduces stored multilingual values, which are JSON arrays of fieldName/fieldValue objects,
     * to the value whose fieldName equals the request language. Plain values are returned as they
     * are.
     */
    private Set<Object> getKeyFieldValue(Set<Object> keyFieldValueSet) {
        Set<Object> keyFieldValueNewSet = new HashSet<>(16);
        for (Object valueObj : keyFieldValueSet) {
            if (valueObj instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray)valueObj;
                for (Object obj : jsonArray) {
                    JSONObject jsonObj = (JSONObject)obj;
                    String value = jsonObj.getString("fieldName");
                    if (StringUtils.equals(this.localLang, value)) {
                        keyFieldValueNewSet.add(jsonObj.getString("fieldValue"));
                    }
                }
            } else {
                // A non-array value makes the whole input set the result, so plain values pass
                // through unchanged.
                keyFieldValueNewSet = keyFieldValueSet;
            }
        }

        // If no local-language value was found, the original values are kept so the filter is
        // still built on something.
        if (CollectionUtils.isEmpty(keyFieldValueNewSet)) {
            return keyFieldValueSet;
        }

        return keyFieldValueNewSet;
    }

    /**
     * 比对主表数据获取数据包主数据id
     * 描述：1.需要保存历史，且不需要保存所有历史，则比对关键字段和当前版本标识找出原先的id，并更新sourcevid、hisversion
     *      2.需要保存历史，且需要保存所有历史，则校验所有历史数据
     *      3.不需要保存历史，则比对数据包key和db查询出的key，找出原先的id
     * @param rowDataUpParamBo 数据中枢上传描述bo
     * @param dbEntityDynList 查询数据库得到的动态实体集合
     * @param confItemValidBo 配置项校验bo
     */
    public void compareMainEntityAndUpId(RowDataUpParamBo rowDataUpParamBo, List<DynamicObject> dbEntityDynList,
        ConfItemValidBo confItemValidBo) {
        List<RowDataBo> entityRowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        // 数据库id
        Set<Object> dbPkIdSet = new HashSet<>(16);
        // 数据库中数据的关键字段值：数据id
        Map<Object, Object> dbKeyFieldsProValVsIdMap = new HashMap<>(16);
        // hisMod with needAllHis only validates the history rows and does no key matching. The
        // other two branches both remap ids by key fields, and only history-without-all-history
        // also fixes sourcevid and hisversion.
        Boolean hisMod = rowDataUpParamBo.getHisMod();
        Boolean needAllHis = rowDataUpParamBo.getNeedAllHis();
        // 需要保存历史，且不需要保存所有历史
        if (hisMod && (!needAllHis)) {
            this.getDbKeyFieldsValVsIdMap(rowDataUpParamBo, dbEntityDynList, dbPkIdSet, dbKeyFieldsProValVsIdMap);
            this.updateEntityDataId(rowDataUpParamBo, dbPkIdSet, dbKeyFieldsProValVsIdMap);
            // Runs after updateEntityDataId because it reads the packet-id/database-id map that
            // method fills.
            this.updateHisSourceVidAndVerNo(rowDataUpParamBo);
        } else if (hisMod) {
            confItemValidBo.validNeedAllHisData(rowDataUpParamBo, dbEntityDynList, entityRowDataBoList);
        } else {
            this.getDbKeyFieldsValVsIdMap(rowDataUpParamBo, dbEntityDynList, dbPkIdSet, dbKeyFieldsProValVsIdMap);
            this.updateEntityDataId(rowDataUpParamBo, dbPkIdSet, dbKeyFieldsProValVsIdMap);
        }
        // Runs on every branch, after any id remapping, so it sees the final ids.
        this.updateEntityRelItemClassF7Id(rowDataUpParamBo);
        // 校验主维度id重复
        confItemValidBo.validPacketPkIdRepeat(rowDataUpParamBo);
    }

    /**
     * 更新历史的sourcevid与hisversion
     * @param rowDataUpParamBo 数据中枢上传描述bo
     */
    private void updateHisSourceVidAndVerNo(RowDataUpParamBo rowDataUpParamBo) {
        // For a main-version row, meaning one whose boid equals its own id, sourcevid is remapped
        // to the database id if the map has it. For every other row, hisversion is reset to
        // "V0001".
        Map<Object, Object> dataIdVsDbIdMap = rowDataUpParamBo.getDataIdVsDbIdMap();
        for (RowDataBo rowDataBo : rowDataUpParamBo.getEntityRowDataBoList()) {
            // 获取数据包id和boid
            Object pkIdOjb = rowDataBo.getPkId();
            Long boId = rowDataBo.getBoId();
            // The packet id is parsed from its text form, so it must be numeric. boId is unboxed
            // for the comparisons below.
            long pkId = Long.parseLong(pkIdOjb.toString());
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                // 主版本
                if (boId == pkId && "sourcevid".equals(fieldBo.getFieldName())) {
                    Object fieldValue = fieldBo.getFieldValue();
                    // A sourcevid that points to a row new to the database has no mapping and
                    // keeps its packet value.
                    Object newPkIdObj = dataIdVsDbIdMap.get(fieldValue);
                    if (ObjectUtils.isEmpty(newPkIdObj)) {
                        // 找不到该id的更新
                        continue;
                    }
                    fieldBo.setFieldValue(dataIdVsDbIdMap.get(fieldValue));
                } else if (boId != pkId && "hisversion".equals(fieldBo.getFieldName())) {
                    // 历史版本改为固定为初始值
                    fieldBo.setFieldValue("V0001");
                }
            }
        }
    }

    /**
     * 更新实体数据id
     * @param rowDataUpParamBo 数据中枢上传描述bo
     * @param dbPkIdSet 数据库主实体id集合
     * @param dbKeyFieldsProValVsIdMap 数据库中数据的关键字段值对应的数据库id的map
     */
    public void updateEntityDataId(RowDataUpParamBo rowDataUpParamBo, Set<Object> dbPkIdSet,
        Map<Object, Object> dbKeyFieldsProValVsIdMap) {
        // Writes its results into rowDataUpParamBo: the shared packet-id/database-id map, each
        // row's pkId and fields, and the per-entity map. Rows whose key matches no database record
        // are left as new rows.
        List<RowDataBo> entityRowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        // 实体关键字段集合
        Set<String> keyFieldSet = rowDataUpParamBo.getKeyFieldSet();
        Boolean hisMod = rowDataUpParamBo.getHisMod();
        Map<Object, Object> dataIdVsDbIdMap = rowDataUpParamBo.getDataIdVsDbIdMap();
        // 原先当前版本的boid、新boid的map
        Map<Long, Long> oldBoVsDbBoIdMap = new HashMap<>(16);
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            Object dataPkId = rowDataBo.getPkId();
            // 跳过已存在的数据
            if (dbPkIdSet.contains(dataPkId)) {
                continue;
            }
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            StringBuilder dataKeyFieldsValue = new StringBuilder();
            // The row key is the key-field values concatenated in keyFieldSet order, looked up
            // against keys built by getDbKeyFieldsValVsIdMap. Example without history: number
            // "A01" gives "A01". In history mode the row's iscurrentversion value is appended
            // after each key value.
            for (String keyFieldProName : keyFieldSet) {
                Object keyFieldProValue = ConfItemUtils.getFieldValueByPropName(fieldBoList, keyFieldProName);
                if (hisMod) {
                    // 历史模式拼接是否当前版本标识
                    dataKeyFieldsValue.append(keyFieldProValue)
                        .append(ConfItemUtils.getFieldValueByPropName(fieldBoList, "iscurrentversion"));
                } else {
                    dataKeyFieldsValue.append(keyFieldProValue);
                }
            }
            Object dbPkId = dbKeyFieldsProValVsIdMap.get(dataKeyFieldsValue.toString());
            // 数据库没有的数据，新增
            if (dbPkId == null) {
                continue;
            }
            // 原数据包id-数据库id
            dataIdVsDbIdMap.put(dataPkId, dbPkId);
            rowDataBo.setPkId(dbPkId);
            // 更新id字段和指定字段的值的id
            for (FieldBo fieldBo : fieldBoList) {
                Object fieldValue = fieldBo.getFieldValue();
                if ("id".equals(fieldBo.getFieldName())) {
                    fieldBo.setFieldValue(dbPkId);
                    rowDataBo.setPkId(dbPkId);
                } else if (!hisMod && StringUtils.equals("masterid", fieldBo.getFieldName())) {
                    // 非历史模式时masterid同步为数据库id
                    fieldBo.setFieldValue(dbPkId);
                }
                // 原先当前版本的boid、新boid的map
                if (hisMod && "iscurrentversion".equals(fieldBo.getFieldName()) && Boolean.TRUE == fieldValue) {
                    oldBoVsDbBoIdMap.put(this.idToLong(dataPkId), this.idToLong(dbPkId));
                }
            }
            // 更新结构id
            upEntityStructLongId(rowDataUpParamBo, rowDataBo, dataPkId, dbPkId);
        }
        // Applied after the loop, so every row's boid can use pairs found on any row, including a
        // current version listed after its history rows.
        this.upEntityBoId(entityRowDataBoList, hisMod, oldBoVsDbBoIdMap);

        // 构建实体id对应数据库id放到总集合中，供关联关系处理使用
        buildEntityDataIdVsDbIdMap(rowDataUpParamBo, dataIdVsDbIdMap);
        // 处理子关联实体主维度id字段
        this.handleConfItemRelFieldId(rowDataUpParamBo);
    }

    /**
     * 处理子关联实体主维度id字段
     * @param rowDataUpParamBo 数据中枢上传描述bo
     */
    private void handleConfItemRelFieldId(RowDataUpParamBo rowDataUpParamBo) {
        // Only a main entity that has sub-entity relations remaps its fields; a relation entity
        // returns at once.
        DynamicObject[] subEntityRelationArr = rowDataUpParamBo.getSubEntityRelationArr();
        if (rowDataUpParamBo.getRelEntity() || ObjectUtils.isEmpty(subEntityRelationArr)) {
            return;
        }

        Map<String, Map<Object, Object>> allEntityDataIdVsDbIdMap = rowDataUpParamBo.getAllEntityDataIdVsDbIdMap();
        // 数据源字段编码对应的子关联实体编号集合
        Map<String, Set<String>> sourceFieldNumVsRelSubEntityNumMap =
            rowDataUpParamBo.getSourceFieldNumVsRelSubEntityNumMap(rowDataUpParamBo.getEntityNumber());

        for (RowDataBo rowDataBo : rowDataUpParamBo.getEntityRowDataBoList()) {
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                String fieldName = fieldBo.getFieldName();
                Set<String> relSubEntityNumSet = sourceFieldNumVsRelSubEntityNumMap.get(fieldName);
                String fieldType = fieldBo.getFieldType();
                // Only fields that act as a data source for some sub-entity are remapped. F7
                // fields and the id field are excluded.
                if (CollectionUtils.isEmpty(relSubEntityNumSet)
                    || StringUtils.equals(EntityPropertyTypeEnum.BASE_DATA_PROP.getByType(), fieldType)
                    || StringUtils.equals("id", fieldName)) {
                    continue;
                }

                Object fieldValue = fieldBo.getFieldValue();
                relSubEntityNumSet.forEach(subEntityNum -> {
                    Map<Object, Object> entityDataIdVsDbIdMap = allEntityDataIdVsDbIdMap.get(subEntityNum);
                    if (ObjectUtils.isEmpty(entityDataIdVsDbIdMap)) {
                        return;
                    }
                    // The lookup uses the field's current value, so a field shared by several
                    // sub-entities is remapped against each sub-entity's map in turn.
                    Object dbIdValue = entityDataIdVsDbIdMap.get(fieldBo.getFieldValue());

                    // The values are compared as text, so a value that differs only in type, such
                    // as Long 5 against "5", is left unchanged.
                    if (!StringUtils.equals(dbIdValue + "", fieldValue + "")) {
                        fieldBo.setFieldValue(dbIdValue);
                    }
                });
            }
        }
    }

    /**
     * 构建实体id对应数据库id放到总集合中，供关联关系处理使用
     * @param rowDataUpParamBo 数据中枢上传描述bo
     * @param dataIdVsDbIdMap 数据包id：数据库id map
     */
    private void buildEntityDataIdVsDbIdMap(RowDataUpParamBo rowDataUpParamBo, Map<Object, Object> dataIdVsDbIdMap) {
        // An empty map is not filed, so the entity has no entry for relation handling.
        if (ObjectUtils.isEmpty(dataIdVsDbIdMap)) {
            return;
        }
        // 实体编号：数据包id对应数据库id的map
        Map<String, Map<Object, Object>> allRelEntityDataIdVsDbIdMap = rowDataUpParamBo.getAllEntityDataIdVsDbIdMap();
        String entityNumber = rowDataUpParamBo.getEntityNumber();
        // putIfAbsent keeps the first map filed under an entity number; later calls for the same
        // number do not replace it.
        allRelEntityDataIdVsDbIdMap.putIfAbsent(entityNumber, dataIdVsDbIdMap);
    }

    /**
     * 更新实体结构id
     * @param rowDataUpParamBo 数据中枢上传描述bo
     * @param rowDataBo 实体行数据Bo
     * @param dataPkId 数据包主实体id
     * @param dbPkId 数据库主实体id
     */
    private void upEntityStructLongId(RowDataUpParamBo rowDataUpParamBo, RowDataBo rowDataBo, Object dataPkId,
        Object dbPkId) {
        // 非关联实体，structLongId直接使用id
        if (!rowDataUpParamBo.getRelEntity()) {
            // Example: database id 200 gives structLongId "200".
            rowDataBo.setStructLongId(dbPkId.toString());
        } else {
            // 关联实体，替换structLongId中以!分隔的id
            String oldStructLongId = rowDataBo.getStructLongId();
            // Example: "!100!300" with packet id 100 and database id 200 becomes "!200!300". The
            // packet id is used as a regular-expression pattern.
            rowDataBo.setStructLongId(oldStructLongId.replaceAll("!" + dataPkId, "!" + dbPkId));
        }
    }

    /**
     * 更新实体boId字段
     * @param entityRowDataBoList 实体行数据
     * @param isHis 是否需保存历史
     * @param oldBoVsDbBoIdMap 原先当前版本的boid、新boid的map
     */
    private void upEntityBoId(List<RowDataBo> entityRowDataBoList, boolean isHis, Map<Long, Long> oldBoVsDbBoIdMap) {
        // 仅历史模式下按映射更新boid
        if (!isHis || CollectionUtils.isEmpty(oldBoVsDbBoIdMap)) {
            return;
        }
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                // The field name is matched ignoring case. Rows whose boid has no pair keep their
                // uploaded boid.
                if ("boid".equalsIgnoreCase(fieldBo.getFieldName())) {
                    Long dbBoId = oldBoVsDbBoIdMap.get(this.idToLong(fieldBo.getFieldValue()));
                    if (dbBoId == null) {
                        continue;
                    }
                    fieldBo.setFieldValue(dbBoId);
                    // The row's own boId is kept in step with the field, because
                    // updateHisSourceVidAndVerNo compares boId with pkId.
                    rowDataBo.setBoId(dbBoId);
                }
            }
        }
    }

    /**
     * 获取数据库关键字段与id关系map
     * 描述：1.不需要保存历史的以关键字段值为key
     *      2.需要保存历史的以关键字段值加是否当前版本为key
     * @param rowDataUpParamBo 数据中枢上传描述bo
     * @param dbEntityDynList 查询数据库得到的动态实体集合
     * @param dbPkIdSet 数据库主实体id集合
     * @param dbKeyFieldsProValVsIdMap 数据库中数据的关键字段值对应的数据库id的map
     */
    private void getDbKeyFieldsValVsIdMap(RowDataUpParamBo rowDataUpParamBo, List<DynamicObject> dbEntityDynList,
        Set<Object> dbPkIdSet, Map<Object, Object> dbKeyFieldsProValVsIdMap) {
        // 主实体属性
        DataEntityPropertyCollection entityProperties =
            MetadataUtils.getMainEntityType(rowDataUpParamBo.getEntityNumber()).getProperties();
        // 实体关键字段集合
        Set<String> keyFieldSet = rowDataUpParamBo.getKeyFieldSet();
        Boolean hisMod = rowDataUpParamBo.getHisMod();
        // The key is built from key fields in entity-property order, plus "iscurrentversion" in
        // history mode. If two records share a key, the later one's id wins.
        for (DynamicObject dbEntityDyn : dbEntityDynList) {
            Object dbPkId = dbEntityDyn.get("id");
            // All database ids are collected so that updateEntityDataId can skip packet rows
            // already stored under the same id.
            dbPkIdSet.add(dbPkId);
            StringBuilder dbKeyFieldsValue = new StringBuilder();
            for (IDataEntityProperty property : entityProperties) {
                String proName = property.getName();
                if (keyFieldSet.contains(proName)) {
                    dbKeyFieldsValue.append(dbEntityDyn.get(proName));
                }
            }
            // 历史数据带上版本标识比较
            if (hisMod) {
                dbKeyFieldsValue.append(dbEntityDyn.getString("iscurrentversion"));
            }
            dbKeyFieldsProValVsIdMap.put(dbKeyFieldsValue.toString(), dbPkId);
        }
    }

    private List<DynamicObject> getEntityDynListFromDb(String entityNumber, String selectFields, QFilter[] filterArr) {
        // Loads the entity's records with the given select fields and filter array from the
        // entity's common service.
        return CommonEntityServiceFactory.getEntityService(entityNumber).queryOriginalList(selectFields, filterArr);
    }

    /**
     * 同步实体自身数据
     * @param configItemSyncEntityDataBo 同步实体数据bo
     * @param entityDelFilter 删除过滤条件
     * @param entityBo 实体bo
     */
    private void syncEntityItselfData(ConfigItemSyncEntityDataBo configItemSyncEntityDataBo, QFilter entityDelFilter,
        EntityBo entityBo) {
        // Rows must already carry database ids; this method only converts and stores them.
        List<RowDataBo> entityRowDataBoList = configItemSyncEntityDataBo.getEntityRowDataBoList();
        String entityNumber = configItemSyncEntityDataBo.getEntityNumber();
        if (CollectionUtils.isEmpty(entityRowDataBoList)) {
            return;
        }
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        List<DynamicObject> newDataDynList = new ArrayList<>(10);
        // Each row is copied into a fresh empty object of the entity's type, so no loaded database
        // state is reused.
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            DynamicObject entityDyn = entityService.generateEmptyDynamicObject();
            // 行数据转为实体数据
            entityBo.boToDynamicObject(entityDyn, rowDataBo);
            newDataDynList.add(entityDyn);
        }
        long startTime = System.currentTimeMillis();

        // Deleting before saving lets the saved rows replace whatever the filter matched. With no
        // filter, rows are only added.
        if (!ObjectUtils.isEmpty(entityDelFilter)) {
            entityService.deleteByFilter(new QFilter[] {entityDelFilter});
        }

        if (!ObjectUtils.isEmpty(entityRowDataBoList)) {
            this.batchSaveEntityData(entityService, newDataDynList);
        }
        // Logs the entity, the row count, the filter, and the time spent on the delete and save.
        LOG.info("ConfigItemDomainServiceImpl.entityDelAndSave,entityNumber={},newDataDynList.size={},cost={}ms,delFilter={}",
            entityNumber, newDataDynList.size(), System.currentTimeMillis() - startTime, entityDelFilter);
    }
}
