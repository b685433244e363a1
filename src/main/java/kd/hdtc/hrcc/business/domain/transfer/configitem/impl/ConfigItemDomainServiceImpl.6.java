/*
 * Matches a configuration item's incoming related-entity rows against data already stored, then
 * writes them, with control-policy tables written first. upRelEntityDataIdInPacket runs
 * updateEntityIdInDataPacket once per related entity and writes the matched rows back into each
 * RelEntityBo. It also gathers every row that failed validation, with its message, into a set and
 * builder owned by the caller. syncRelEntityData later takes that same set, so failed rows are
 * dropped and any control-policy SQL line naming a failed id is skipped. Key fields come from the
 * instance fields confItemEntityNumSet and confItemKeyFieldMap, so one instance carries state
 * between these calls.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CtrlRelTableBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.ConfigItemSyncEntityDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.RowDataUpParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.ConfItemValidBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 配置项-核心域服务
 */
public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);

    private final IConfigItemEntityService configItemEntityService =
            ServiceFactory.getService(IConfigItemEntityService.class);

    private final IConfigItemRelEntityService relEntityConfService =
            ServiceFactory.getService(IConfigItemRelEntityService.class);

    /**
     * Numbers of the configuration item entities whose key fields are looked up. When it is empty,
     * getConfItemAndRelEntityKeyFieldsMap returns an empty map without querying.
     */
    private final Set<String> confItemEntityNumSet = new HashSet<>(16);

    /**
     * Maps an entity number to its key fields and is read by syncEntityAllData for every synced
     * entity. It must be assigned before any sync, because get is called on it directly.
     */
    private Map<String, String> confItemKeyFieldMap;

    /**
     * @descr 更新数据包中关联实体数据的主键id，并返回关联实体数据id与数据库id的映射
     */
    private Map<String, Map<Object, Object>> upRelEntityDataIdInPacket(MainEntityBo confItemEntityBo,
                                                                       ConfItemValidBo confItemValidBo, Set<Object> allValidFailRowDataPkIdSet, Map<String, String> entityKeyFieldsMap,
                                                                       StringBuilder hisNeedAllVerDataErrCueMsgSb, DynamicObject[] subEntityRelationArr) {
        List<RelEntityBo> relEntityBoList = confItemEntityBo.getRelEntityBoList();
        // 收集所有关联实体的数据id与数据库id映射
        Map<String, Map<Object, Object>> allRelEntityDataIdVsDbIdMap = new HashMap<>(16);
        // Each related entity's id map is merged with putAll, so a key produced by two related
        // entities keeps the value from the later one in list order.
        for (RelEntityBo relEntityBo : relEntityBoList) {
            // 获取本次子实体包装的数据
            List<RowDataBo> relEntityRowDataBoList = relEntityBo.getRowDataBoList();
            String relEntityNumber = relEntityBo.getEntityNumber();
            RowDataUpParamBo rowDataUpParamBo =
                    new RowDataUpParamBo(relEntityBo.getEntityNumber(), confItemEntityBo.getEntityNumber(),
                            relEntityRowDataBoList, true);
            // Key fields are looked up by the related entity's number; an entity missing from
            // entityKeyFieldsMap gets null here.
            rowDataUpParamBo.setParentEntityNumber(relEntityBo.getParentEntity()).setHisMod(relEntityBo.getHisMod())
                    .setNeedAllHis(relEntityBo.getNeedAllHis()).setControlMod(relEntityBo.getControlMod())
                    .setKeyFields(entityKeyFieldsMap.get(relEntityNumber));
            // The full related-entity list and the sub-entity relation array are handed to every
            // parameter object, not only the current entity's part.
            rowDataUpParamBo.setRelEntityBoList(confItemEntityBo.getRelEntityBoList());
            rowDataUpParamBo.setRelF7ProVsF7EntityNumMap(relEntityBo.getRelF7ProVsF7EntityNumMap());
            rowDataUpParamBo.setSubEntityRelationArr(subEntityRelationArr);
            rowDataUpParamBo.setEntityCtrlRelTableBoList(relEntityBo.getCtrlRelTableBoList());
            // 根据校验结果匹配数据包-并返回实体所有数据主键id
            updateEntityIdInDataPacket(rowDataUpParamBo, confItemValidBo);
            // updateEntityIdInDataPacket's return value is ignored; the id map is read back from
            // the parameter object it filled in. Matching must finish before the error summary
            // below, since that reads the failed ids, matched rows and message the matching left
            // on the parameter object.
            if (!ObjectUtils.isEmpty(rowDataUpParamBo.getAllEntityDataIdVsDbIdMap())) {
                allRelEntityDataIdVsDbIdMap.putAll(rowDataUpParamBo.getAllEntityDataIdVsDbIdMap());
            }
            // 汇总校验失败的数据主键和错误提示信息
            buildRelEntityHisErrMsg(allValidFailRowDataPkIdSet, hisNeedAllVerDataErrCueMsgSb, relEntityBo,
                    rowDataUpParamBo);
        }
        return allRelEntityDataIdVsDbIdMap;
    }

    /**
     * Folds one related entity's matching result into the caller's shared state. Failed primary
     * keys go into the set that later filters syncing, and the entity's rows are replaced by the
     * matched list. A non-empty check message is appended followed by CRLF, so messages from
     * several entities appear one per line.
     */
    private void buildRelEntityHisErrMsg(Set<Object> allValidFailRowDataPkIdSet,
                                         StringBuilder hisNeedAllVerDataErrCueMsgSb, RelEntityBo relEntityBo, RowDataUpParamBo rowDataUpParamBo) {
        allValidFailRowDataPkIdSet.addAll(rowDataUpParamBo.getCheErrPkIdSet());
        // 更新为匹配后的数据
        relEntityBo.setRowDataBoList(rowDataUpParamBo.getEntityRowDataBoList());
        String cheHisErrCueMsg = rowDataUpParamBo.getCheckErrCueMsg();
        if (StringUtils.isNotEmpty(cheHisErrCueMsg)) {
            hisNeedAllVerDataErrCueMsgSb.append(cheHisErrCueMsg).append("\r\n");
        }
    }

    /**
     * Writes each related entity in list order, using the failed-id set collected during matching.
     * An entity whose sync object holds no rows is skipped inside syncEntityAllData.
     */
    private void syncRelEntityData(Set<Object> allValidFailRowDataPkIdSet, List<RelEntityBo> relEntityBoList) {
        for (RelEntityBo relEntityBo : relEntityBoList) {
            String relEntityNumber = relEntityBo.getEntityNumber();
            // The failed-id set is shared across all related entities, so an id that failed in any
            // entity also removes matching control-policy SQL lines for this one.
            ConfigItemSyncEntityDataBo configItemSyncEntityDataBo =
                    new ConfigItemSyncEntityDataBo(relEntityBo.getConfItemEntityNumber(), relEntityNumber,
                            relEntityBo.getRowDataBoList(), relEntityBo.getCtrlRelTableBoList(),
                            allValidFailRowDataPkIdSet);
            configItemSyncEntityDataBo.setNeedAllHis(relEntityBo.getNeedAllHis());
            // 过滤校验失败的数据
            filterErrConfItemRowData(configItemSyncEntityDataBo, allValidFailRowDataPkIdSet);
            // 表明需要同步的实体是子实体
            configItemSyncEntityDataBo.setRelEntity(Boolean.TRUE);
            // The RelEntityBo itself is passed as the EntityBo, so it builds this entity's
            // delete-or-backup filter.
            syncEntityAllData(configItemSyncEntityDataBo, relEntityBo);
        }
    }

    /**
     * @descr 获取配置项实体及关联实体<实体标识,关键字段>关系
     */
    private Map<String, String> getConfItemAndRelEntityKeyFieldsMap(List<RelEntityBo> relEntityBoList) {
        Map<String, String> entityKeyFieldsMap = new HashMap<>(16);
        // Returns an empty map without querying when no configuration item numbers are set, even
        // if related entities were given, so none of them gets key fields.
        if (CollectionUtils.isEmpty(confItemEntityNumSet)) {
            return entityKeyFieldsMap;
        }
        Set<String> relEntityNumberSet = new HashSet<>(16);
        Set<String> relParentEntityNumberSet = new HashSet<>(16);
        // Parent numbers are collected alongside entity numbers, so the second query only matches
        // related-entity settings whose source is one of those parents. A non-empty list always
        // yields a non-empty parent set.
        if (CollectionUtils.isNotEmpty(relEntityBoList)) {
            for (RelEntityBo relEntityBo : relEntityBoList) {
                relEntityNumberSet.add(relEntityBo.getEntityNumber());
                relParentEntityNumberSet.add(relEntityBo.getParentEntity());
            }
        }
        List<DynamicObject> confItemDynList = configItemEntityService.queryOriginalList("id,number,keyfields",
                new QFilter[]{new QFilter("number", "in", confItemEntityNumSet), ENABLE_FILTER});
        if (CollectionUtils.isNotEmpty(confItemDynList)) {
            // If the same number appears in several records, toMap keeps the first one's
            // keyfields.
            entityKeyFieldsMap.putAll(confItemDynList.stream()
                    .collect(Collectors.toMap(dyn -> dyn.getString("number"), dyn -> dyn.getString("keyfields"),
                            (key1, key2) -> key1)));
        }
        if (CollectionUtils.isNotEmpty(relParentEntityNumberSet)) {
            // 获取已启用配置项下关联实体的关键字段
            QFilter relEntityFilter = new QFilter("relentity.number", "in", relEntityNumberSet);
            // Only related-entity settings under enabled configuration items are read; the flag is
            // compared against the string "1".
            relEntityFilter.and(new QFilter("configitem.enable", "=", "1"))
                    .and(new QFilter("sourceentity.number", "in", relParentEntityNumberSet));
            List<DynamicObject> relEntityDynList = relEntityConfService.queryOriginalList(
                    "id,relentity.number,keyfields", new QFilter[]{relEntityFilter});
            if (CollectionUtils.isNotEmpty(relEntityDynList)) {
                // These entries are added after the item entries, so a number that is both a
                // configuration item and a related entity takes the related entity's keyfields.
                // Example: item X with "number" and related entity X with "number,org" leaves
                // "number,org".
                entityKeyFieldsMap.putAll(relEntityDynList.stream()
                        .collect(Collectors.toMap(dyn -> dyn.getString("relentity.number"),
                                dyn -> dyn.getString("keyfields"), (key1, key2) -> key1)));
            }
        }
        return entityKeyFieldsMap;
    }

    /**
     * @descr 同步一个实体的所有数据，包括控制策略表和实体自身数据
     */
    private void syncEntityAllData(ConfigItemSyncEntityDataBo configItemSyncEntityDataBo, EntityBo entityBo) {
        String entityNumber = configItemSyncEntityDataBo.getEntityNumber();
        List<RowDataBo> entityRowDataBoList = configItemSyncEntityDataBo.getEntityRowDataBoList();
        // An entity with no rows returns before anything is written, including its control-policy
        // tables.
        if (CollectionUtils.isEmpty(entityRowDataBoList)) {
            return;
        }
        // Control-policy tables are synced before the entity's own rows. The key fields are then
        // set from confItemKeyFieldMap, not from the caller's map, and only after that does the
        // EntityBo build the delete-or-backup filter.
        long startTime = System.currentTimeMillis();
        LOG.info("syncEntityAllData,entityNumber={},syncRowData.size={}", entityNumber, entityRowDataBoList.size());
        // 同步控制策略表数据
        syncCtrEntityData(configItemSyncEntityDataBo);
        // 设置本次操作实体的keyFields
        configItemSyncEntityDataBo.setEntityKeyFields(confItemKeyFieldMap.get(entityNumber));
        // 获取实体同步前的删除或备份过滤条件
        QFilter entityDelFilter = entityBo.getEntityDataDelOrBakFilter(configItemSyncEntityDataBo);
        // 历史实体同时按boid过滤
        if (MetadataUtils.hisEntity(entityNumber) && entityDelFilter != null) {
            // For history entities the filter is widened with OR on boid, so rows of every version
            // belonging to the same business objects as the incoming rows are included. Nothing is
            // added when the EntityBo returns no filter.
            Set<Long> boIdSet = entityRowDataBoList.stream().map(RowDataBo::getBoId).collect(Collectors.toSet());
            entityDelFilter.or(new QFilter("boid", "in", boIdSet));
        }
        syncEntityItselfData(configItemSyncEntityDataBo, entityDelFilter, entityBo);
        LOG.info("syncEntityAllData,entityNumber={},entityRowDataBoList.size={},cost={}ms", entityNumber,
                entityRowDataBoList.size(), System.currentTimeMillis() - startTime);
    }

    /**
     * @descr 同步控制策略关联表数据
     */
    private void syncCtrEntityData(ConfigItemSyncEntityDataBo configItemSyncEntityDataBo) {
        // 判断可以同步控制策略实体，并且带上了同步请求数据
        if (!MetadataUtils.checkBaseDataCtrl(configItemSyncEntityDataBo.getEntityNumber())
                || CollectionUtils.isEmpty(configItemSyncEntityDataBo.getEntityRowDataBoList())) {
            return;
        }
        // Returns early when the entity is not under base-data control, has no rows, or carries no
        // control-policy tables.
        List<CtrlRelTableBo> entityCtrlRelTableBoList = configItemSyncEntityDataBo.getEntityCtrlRelTableBoList();
        if (CollectionUtils.isEmpty(entityCtrlRelTableBoList)) {
            return;
        }
        // The filtered statements of all tables are joined into one script, separated by CRLF, and
        // run once on the route of the entity's own database.
        StringBuilder saveSqlSb = new StringBuilder();
        String entityNumber = configItemSyncEntityDataBo.getEntityNumber();
        // 获取数据库路由
        DBRoute dbRoute = DBRoute.of(MetadataUtils.getMainEntityType(entityNumber).getDBRouteKey());
        for (CtrlRelTableBo ctrlRelTableBo : entityCtrlRelTableBoList) {
            String dataSql = ctrlRelTableBo.getKsql();
            // 根据失败的数据id过滤控制策略同步sql行
            String filterCtrSql = filterCtrSqlLineByDataId(configItemSyncEntityDataBo, dataSql);
            // A table is skipped when every line of its SQL was dropped for failed ids, or when
            // the table does not exist on this route. Existence is checked once per table.
            if (HRStringUtils.isEmpty(filterCtrSql) || !DB.exitsTable(dbRoute, ctrlRelTableBo.getTableName())) {
                continue;
            }
            saveSqlSb.append(filterCtrSql).append("\r\n");
        }
        // 删除旧的控制策略表数据
        delOldCtrTableData(dbRoute, configItemSyncEntityDataBo);
        // delOldCtrTableData is called before this emptiness check, so it runs even when no insert
        // statement remains.
        if (!HRStringUtils.isNotEmpty(saveSqlSb.toString())) {
            return;
        }
        long syncCtrSqlStartTime = System.currentTimeMillis();
        executeSql(dbRoute, saveSqlSb);
        LOG.info("syncCtrEntityData,entityNumber={},cost={}ms", configItemSyncEntityDataBo.getEntityNumber(),
                System.currentTimeMillis() - syncCtrSqlStartTime);
    }

    /**
     * @descr 过滤控制策略sql，去掉包含校验失败数据主键的sql行
     */
    private String filterCtrSqlLineByDataId(ConfigItemSyncEntityDataBo configItemSyncEntityDataBo, String dataSql) {
        // Returns the SQL unchanged when there is no sync object, no failed ids or no SQL.
        if (ObjectUtils.isEmpty(configItemSyncEntityDataBo)
                || CollectionUtils.isEmpty(configItemSyncEntityDataBo.getAllValidFailRowDataPkIdSet()) || StringUtils
                .isEmpty(dataSql)) {
            return dataSql;
        }
        // Splits on any line-break sequence. Kept lines are rejoined with CRLF and each gets a
        // trailing CRLF, so the result can differ from the input even when nothing is dropped.
        String[] sqlLines = dataSql.split("\\R");
        StringBuilder filterSqlSb = new StringBuilder();
        for (String sqlLine : sqlLines) {
            boolean failLine = false;
            for (Object pkId : configItemSyncEntityDataBo.getAllValidFailRowDataPkIdSet()) {
                // A line is dropped when its text contains the string form of any failed id.
                // Example: with failed ids {1001} and lines "...values (1001,'a')" and "...values
                // (2002,'b')", only the second is kept, returned as that line plus CRLF. If every
                // line is dropped the result is empty and the caller skips the table.
                if (sqlLine.contains(pkId + "") || sqlLine.contains(pkId + ",")) {
                    // 过滤校验未通过的数据
                    failLine = true;
                    break;
                }
            }
            if (!failLine) {
                filterSqlSb.append(sqlLine).append("\r\n");
            }
        }
        return filterSqlSb.toString();
    }

    /**
     * @descr 根据数据包查询本地实体已有数据，并更新数据包中的实体数据id
     */
    private Map<String, Map<Object, Object>> updateEntityIdInDataPacket(RowDataUpParamBo rowDataUpParamBo,
                                                                        ConfItemValidBo confItemValidBo) {
        Set<String> keyFieldSet = rowDataUpParamBo.getKeyFieldSet();
        String entityNumber = rowDataUpParamBo.getEntityNumber();
        List<RowDataBo> entityRowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        // With no incoming rows nothing is queried, and the parameter object's current id map is
        // returned as is.
        if (CollectionUtils.isEmpty(entityRowDataBoList)) {
            return rowDataUpParamBo.getAllEntityDataIdVsDbIdMap();
        }
        // Both collections start empty and are filled by getKeyFieldValue before getUpEntityFilter
        // builds the lookup filter from them.
        Set<Object> pkIdSet = new HashSet<>(16);
        Map<String, Set<Object>> keyFieldMap = new HashMap<>(16);
        // 获取包含的pkId主键数据
        getKeyFieldValue(entityRowDataBoList, keyFieldSet, pkIdSet, keyFieldMap);
        // 根据查找条件获取实体keyField、数据包pkId的组合过滤条件
        QFilter[] filterArr = getUpEntityFilter(rowDataUpParamBo, pkIdSet, keyFieldMap);
        // 查询实体数据所需字段
        String selectFields = "id," + String.join(",", keyFieldSet);
        // "id" is always selected; when the key fields already include it, the leading "id," is
        // dropped so the column is not listed twice. Example: key fields {number} give
        // "id,number", while {id,number} give the two joined in set order.
        if (keyFieldSet.contains("id")) {
            selectFields = String.join(",", keyFieldSet);
        }
        // 历史实体部分要求的字段
        if (rowDataUpParamBo.getHisMod()) {
            // getHisMod returns a Boolean that is unboxed here, as hisMod and needAllHis are
            // below, so a null flag would throw.
            selectFields = selectFields + "," + "boid" + "," + "iscurrentversion";
        }
        // 从数据库查询实体已有数据
        List<DynamicObject> dbEntityDynList = getEntityDynListFromDb(entityNumber, selectFields, filterArr);
        Boolean hisMod = rowDataUpParamBo.getHisMod();
        Boolean needAllHis = rowDataUpParamBo.getNeedAllHis();
        // When nothing stored matches, compareMainEntityAndUpId is not run. Only control-policy
        // org ids and item-class F7 ids are updated, and history entities that keep just the
        // current version get their source version id and version number reset.
        if (CollectionUtils.isEmpty(dbEntityDynList)) {
            // 更新控制策略相关的组织id数据
            upCtrRelF7OrgIdData(rowDataUpParamBo, confItemValidBo);
            // 更新固化关联基础资料的id
            updateEntityRelItemClassF7Id(rowDataUpParamBo);
            // 历史实体且不保留全部历史时，重新设置源版本id和版本号
            if (hisMod && !needAllHis) {
                updateHisSourceVidAndVerNo(rowDataUpParamBo);
            }
            return rowDataUpParamBo.getAllEntityDataIdVsDbIdMap();
        }
        // With stored matches, compareMainEntityAndUpId handles the rows. Control-policy table
        // data and org ids are then updated only for control-mode entities, and
        // updateEntityRelItemClassF7Id is not called on this path.
        compareMainEntityAndUpId(rowDataUpParamBo, dbEntityDynList, confItemValidBo);
        if (rowDataUpParamBo.getControlMod()) {
            upCtrRelTableData(rowDataUpParamBo);
            upCtrRelF7OrgIdData(rowDataUpParamBo, confItemValidBo);
        }
        return rowDataUpParamBo.getAllEntityDataIdVsDbIdMap();
    }

    /**
     * @descr 将匹配后的新数据值填入固化关联的基础资料项中
     */
    private void updateEntityRelItemClassF7Id(RowDataUpParamBo rowDataUpParamBo) {
        // 关联实体无需处理
        if (rowDataUpParamBo.getRelEntity()) {
            // Related-entity parameter objects return at once, so only the main entity's F7 values
            // are rewritten.
            return;
        }
        Map<String, String> confItemF7ProVsF7EntityNumMap = rowDataUpParamBo.getRelF7ProVsF7EntityNumMap();
        // 收集子实体
        Map<String, List<RowDataBo>> relEntityNumVsRowDataListMap = new HashMap<>(16);
        // Rows of each related entity are keyed by its number; if two related entities share a
        // number, the later one's rows are kept.
        List<RelEntityBo> relEntityBoList = rowDataUpParamBo.getRelEntityBoList();
        relEntityBoList.forEach(relEntityBo -> relEntityNumVsRowDataListMap.put(relEntityBo.getEntityNumber(),
                relEntityBo.getRowDataBoList()));
        // 主实体
        List<RowDataBo> rowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        // Each entry pairs an F7 property of the main entity with the entity number its rows are
        // looked up under.
        for (Map.Entry<String, String> f7Entry : confItemF7ProVsF7EntityNumMap.entrySet()) {
            String f7ProName = f7Entry.getKey();
            String baseEntityId = f7Entry.getValue();
            // 子实体实体数据
            List<RowDataBo> relEntityRowDataBoList = relEntityNumVsRowDataListMap.get(baseEntityId);
            // 非固化基础资料且没有关联实体数据时跳过
            boolean f7ItemClass = MetadataUtils.isF7ItemClass(rowDataUpParamBo.getEntityNumber(), f7ProName);
            // Plain F7 properties are processed only when that entity has rows in this packet.
            // Item-class properties always go on, because their entity is chosen per row from the
            // type property and relEntityRowDataBoList may be null for them.
            if (!f7ItemClass && (CollectionUtils.isEmpty(relEntityRowDataBoList)
                    || rowDataUpParamBo.getRelEntity())) {
                continue;
            }
            // The main entity's metadata is passed down unchanged, so nested entry fields are also
            // checked against it.
            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(rowDataUpParamBo.getEntityNumber());
            // 递归比较固化关联的f7字段基础资料值
            compareItemClassF7Up(relEntityNumVsRowDataListMap, rowDataBoList, f7ProName, relEntityRowDataBoList,
                    mainEntityType);
        }
    }

    /**
     * @param relEntityNumVsRowDataListMap 子实体标识与子实体数据
     * @param mainEntityRowDALB            主体实体的行数据
     * @param f7ProName                    主体实体关联基础资料的属性名
     * @param relEntityRowDataBoList       关联实体的行数据集合
     * @param mainEntityType               主体实体对象元数据
     */
    private void compareItemClassF7Up(Map<String, List<RowDataBo>> relEntityNumVsRowDataListMap,
                                      List<RowDataBo> mainEntityRowDALB, String f7ProName, List<RowDataBo> relEntityRowDataBoList,
                                      MainEntityType mainEntityType) {
        // 因为需要判断实体自身的属性和实体行体子体的属性所以使用递归方法来实现
        boolean f7ItemClass = MetadataUtils.isF7ItemClass(mainEntityType.getName(), f7ProName);
        // Walks every row and field. A base-data field with the wanted property name is rewritten,
        // and entry or sub-entry fields recurse into their nested rows with the same property and
        // lists.
        for (RowDataBo mainRowDataBo : mainEntityRowDALB) {
            for (FieldBo fieldBo : mainRowDataBo.getFieldBoList()) {
                String mainFieldName = fieldBo.getFieldName();
                // 匹配到的是指定的基础资料字段
                if (StringUtils.equals(f7ProName, mainFieldName) && StringUtils
                        .equals(EntityPropertyTypeEnum.BASE_DATA_PROP.getByType(), fieldBo.getFieldType())) {
                    // 固化基础资料按类型属性取对应关联实体的数据
                    if (f7ItemClass) {
                        // For item-class fields the related rows are resolved again for each
                        // matching row from its type property, so a list inherited from the caller
                        // or an earlier row is replaced before use. A row with no type value is
                        // skipped.
                        relEntityRowDataBoList =
                                getItemClassRowDataList(relEntityNumVsRowDataListMap, f7ProName, mainEntityType,
                                        mainRowDataBo);
                        if (relEntityRowDataBoList == null) {
                            continue;
                        }
                    }
                    // 获取主实体基础资料的值
                    Map<String, Object> mainRelF7Map = ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
                    // 映射关联的子体行体的主键id
                    Object mainPkId = mainRelF7Map.get("id");
                    // 映射关联的实体编码
                    Object mainNumber = mainRelF7Map.get("number");
                    // An F7 value without a number cannot be matched and is left as it is.
                    if (mainNumber == null) {
                        continue;
                    }
                    // 在关联实体数据中查找并更新基础资料值
                    compareFromRelEntityAndUpRelClassF7Val(relEntityRowDataBoList, fieldBo, mainPkId, mainNumber);
                } else if (StringUtils.equals(EntityPropertyTypeEnum.ENTRY_PROP.getByType(), fieldBo.getFieldType())
                        || StringUtils.equals(EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType(),
                        fieldBo.getFieldType())) {
                    compareItemClassF7Up(relEntityNumVsRowDataListMap,
                            ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue()), f7ProName,
                            relEntityRowDataBoList, mainEntityType);
                }
            }
        }
    }

    /**
     * Picks the related rows for one item-class field. It reads the field's type property name
     * from the main entity metadata, takes the first value that property holds in this row, and
     * uses it as the entity number to look up. Returns null when the row holds no value or no
     * related entity has that number. Example: a type value "A" returns the rows of related entity
     * "A". The property must be an ItemClassProp, or the cast throws.
     */
    private List<RowDataBo> getItemClassRowDataList(Map<String, List<RowDataBo>> relEntityNumVsRowDataListMap,
                                                    String f7ProName, MainEntityType mainEntityType, RowDataBo mainEntityRowDALB) {
        // 获取固化基础资料的类型属性名称
        String typePropName = ((ItemClassProp)MetadataUtils.getFieldEntityPropertyByFieldNum(mainEntityType, f7ProName))
                .getTypePropName();
        List<Object> itemClassEntityNumList =
                ConfItemUtils.getFieldIdValueByPropName(mainEntityRowDALB.getFieldBoList(), typePropName);
        if (CollectionUtils.isEmpty(itemClassEntityNumList)) {
            return null;
        }
        String itemClassEntityNumber = (String)itemClassEntityNumList.get(0);
        return relEntityNumVsRowDataListMap.get(itemClassEntityNumber);
    }

    /**
     * @param relEntityRowDataBoList 匹配到的关联实体的数据对象列表
     * @param fieldBo                需要更新的基础资料的字段对象
     */
    private void compareFromRelEntityAndUpRelClassF7Val(List<RowDataBo> relEntityRowDataBoList, FieldBo fieldBo,
                                                        Object mainPkId, Object mainNumber) {
        // Scans the related rows in order and stops at the first whose primary key already equals
        // the F7 id, leaving later rows unchecked.
        for (RowDataBo relRowDataBo : relEntityRowDataBoList) {
            Object pkId = relRowDataBo.getPkId();
            // 主键一致时无需更新
            if (mainPkId.equals(pkId)) {
                break;
            }
            // Rows are matched by their "number" field; rows without one are skipped.
            Object relEntityNumVal =
                    ConfItemUtils.getFieldValueByPropName(relRowDataBo.getFieldBoList(), "number");
            if (relEntityNumVal == null) {
                continue;
            }
            Long boId = relRowDataBo.getBoId();
            // 编码一致时用关联实体的主键替换基础资料的id
            if (mainNumber.equals(relEntityNumVal)) {
                // On a number match, the F7's "id" sub-field is set to the related row's primary
                // key and the F7 value is replaced. The scan goes on, so a later row with the same
                // number overrides an earlier match. Example: F7 {id:10, number:"N1"} and a
                // related row with key 55 and number "N1" end with id 55 and relF7IdVal 55.
                List<FieldBo> fieldBoList = ConfItemUtils.getFieldBoList(fieldBo.getFieldValue());
                for (FieldBo mainF7FieldBo : fieldBoList) {
                    if (StringUtils.equals(mainF7FieldBo.getFieldName(), "id") && boId != null && Long
                            .parseLong(pkId + "") == boId) {
                        mainF7FieldBo.setFieldValue(pkId);
                        continue;
                    }
                    if (StringUtils.equals(mainF7FieldBo.getFieldName(), "id")) {
                        mainF7FieldBo.setFieldValue(pkId);
                    }
                }
                fieldBo.setFieldValue(fieldBoList);
                // 记录固化基础资料对应的关联实体id
                fieldBo.setRelF7IdVal(pkId);
            }
        }
    }
}
