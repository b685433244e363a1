/*
 * Checks the F7 reference fields of a packaged main entity and its related entities against the
 * database and against the other rows in the same packet. Where a value's number matches, the
 * stale id is rewritten to the database id, and every failure becomes a cue message.
 * validConfItemData registers each entity's rows in entityRowDataBoMap, then sends the main entity
 * and each related entity through validEntityRelF7Data and validRelF7Data, which run in turn: the
 * db load, the db comparison, the packet check, the org range check and the cue assembly.
 * validConfItemData also fills confItemRowDataMap with the main rows, which the related-entity cues
 * and history messages read back. A second path (validNeedAllHisData,
 * assemblyHisEntityErrMsg, validPacketPkIdRepeat) checks history versions and duplicate primary
 * keys and reports through a RowDataUpParamBo, and none of the maps this instance fills are
 * cleared along the way.
 */
package kd.hdtc.hrcc.business.common.model.confitem.valid;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.TransferValidCueEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.EntityRelF7FilterParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.F7DataParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.RowDataUpParamBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.service.history.core.HisModelGeneralService;
import kd.hr.hbp.common.model.history.HisBaseDataInfoBo;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Holds per-packet validation state: packet rows by entity, main rows by pk id, old-to-new F7 id
 * rewrites and the list of failed row cues, all filled as the validation methods run.
 */
public class ConfItemValidBo {

    private static final Log LOG = LogFactory.getLog(ConfItemValidBo.class);

    private String confItemEntityNumber;

    /**
     * 所有校验不通过的数据
     */
    private List<RowDataValidCueBo> f7RowDataValidCueBoList = new ArrayList<>(10);

    private boolean isAllSuccess = true;

    /**
     * Read from the request context once, when the instance is built, so it must be constructed on
     * a thread that has a request context; setSysPersonIdAndNumNoExistF7 writes this id into
     * missing whitelisted person F7 fields.
     */
    private final Long curUserId = RequestContext.get().getCurrUserId();

    /**
     * Packet F7 id mapped to database id, recorded by setF7BoValue only when the entity being
     * validated is base-data controlled and a value was resolved by number rather than by id.
     */
    private final Map<Object, Object> relOrgF7OldIdVsNewIdMap = new HashMap<>(16);

    /**
     * Main entity rows keyed by their pk id exactly as it appears in the packet (Long or String);
     * later rows with the same pk replace earlier ones, and related-entity cues look up their
     * owning row here.
     */
    private final Map<Object, RowDataBo> confItemRowDataMap = new HashMap<>(16);

    /**
     * Entity number to its rows in this packet; validF7AndUpInData uses it to decide whether an F7
     * target is also shipped in the packet, and related entities with no rows are never
     * registered.
     */
    private final Map<String, List<RowDataBo>> entityRowDataBoMap = new HashMap<>(16);

    /**
     * Shared helper used for org control lookups in validF7OrgView and for rebuilding history rows
     * in validNeedAllHisData, which clears its row list before each reuse.
     */
    private final EntityBo entityBo = new EntityBo();

    private final IHRCCBaseConfigEntityService ihrccBaseConfigEntityService = ServiceFactory.getService(IHRCCBaseConfigEntityService.class);

    /**
     * Loaded lazily by isSysPersonPro; while the loaded set is empty it is fetched again on every
     * call.
     */
    private Set<String> entityRelF7PersonFieldWhiteSet = new HashSet<>(16);

    /**
     * Cache for getEntityMainType, so cue assembly does not reload metadata for every failed row.
     */
    private final Map<String, MainEntityType> entityTypeMap = new HashMap<>(16);

    public ConfItemValidBo() {
    }

    public ConfItemValidBo(String confItemEntityNumber) {
        this.confItemEntityNumber = confItemEntityNumber;
    }

    /**
     * 校验传输成品是否可用
     */
    public void validConfItemData(MainEntityBo confItemEntityBo) {
        // Registration must happen before any validation, because validF7AndUpInData resolves
        // target rows through entityRowDataBoMap; the main entity is registered even when empty,
        // related entities only when they have rows.
        List<RowDataBo> rowDataBoList = confItemEntityBo.getRowDataBoList();
        entityRowDataBoMap.put(confItemEntityBo.getEntityNumber(), rowDataBoList);
        // Related-entity cues reach their owning main row through confItemRowDataMap, also when no
        // F7 of the main entity has ids to check.
        rowDataBoList.forEach(rowDataBo -> confItemRowDataMap.put(rowDataBo.getPkId(), rowDataBo));
        confItemEntityBo.getRelEntityBoList().forEach(relEntityBo -> {
            List<RowDataBo> relEntityRowDataBoList = relEntityBo.getRowDataBoList();
            if (CollectionUtils.isNotEmpty(relEntityRowDataBoList)) {
                entityRowDataBoMap.put(relEntityBo.getEntityNumber(), relEntityBo.getRowDataBoList());
            }
        });
        long startTime = System.currentTimeMillis();
        //校验主实体F7和主实体组织间接引用
        this.validMainEntityData(confItemEntityBo);
        long validMainDataTime = System.currentTimeMillis();
        LOG.info("validConfItemData.validMainEntityData,entityNumber={},cost={}ms", confItemEntityBo.getEntityNumber(), validMainDataTime - startTime);
        //校验实体关联实体F7和实体关联实体组织间接引用
        this.validRelEntityData(confItemEntityBo);
        long validRelDataTime = System.currentTimeMillis();
        LOG.info("validConfItemData.validRelEntityData,entityNumber={},cost={}ms", confItemEntityBo.getEntityNumber(), validRelDataTime - validMainDataTime);
        long upHisTime = System.currentTimeMillis();
        LOG.info("validConfItemData.updateHisEntityId,entityNumber={},cost={}ms", confItemEntityBo.getEntityNumber(), upHisTime - validRelDataTime);
    }

    /**
     * Passing true makes validRelF7Data register these rows in confItemRowDataMap and makes cue
     * assembly use the main-entity message templates.
     */
    private void validMainEntityData(MainEntityBo confItemEntityBo) {
        Map<String, String> confItemF7ProVsF7EntityNumMap = confItemEntityBo.getRelF7ProVsF7EntityNumMap();
        String confItemEntityNumber = confItemEntityBo.getEntityNumber();
        this.validEntityRelF7Data(confItemEntityBo, confItemEntityNumber,
                confItemEntityBo.getRowDataBoList(),
                confItemF7ProVsF7EntityNumMap, true);
    }

    /**
     * Each related entity is validated against its own F7 property map with isMainEntity false; an
     * empty row list is skipped field by field inside validEntityRelF7Data.
     */
    private void validRelEntityData(MainEntityBo confItemEntityBo) {
        List<RelEntityBo> relEntityBoList = confItemEntityBo.getRelEntityBoList();
        for (RelEntityBo relEntityBo : relEntityBoList) {
            String relEntityNumber = relEntityBo.getEntityNumber();
            Map<String, String> relEntityF7ProVsF7EntityNumMap = relEntityBo.getRelF7ProVsF7EntityNumMap();
            List<RowDataBo> relEntityRowDataBoList = relEntityBo.getRowDataBoList();
            this.validEntityRelF7Data(confItemEntityBo, relEntityNumber, relEntityRowDataBoList,
                    relEntityF7ProVsF7EntityNumMap, false);
        }

    }

    /**
     * Returns null when the entity type is null or there are no ids, so callers must treat null as
     * no matches; otherwise it queries only id, plus number when the entity has a number property.
     */
    public DynamicObject[] loadBaseDataFromDB(String mainEntityNumber, String entityType, String relFieldName, List<Object> idList, List<String> numberList) {
        if (entityType == null || ObjectUtils.isEmpty(idList)) {
            return null;
        }
        String selectedProperties = "id";
        CommonServiceImpl serviceHelper = new CommonServiceImpl(entityType);
        MainEntityType dataEntityType = MetadataUtils.getMainEntityType(entityType);
        QFilter filter = new QFilter("id", "in", idList);
        LOG.info("ConfItemValidBo.loadBaseDataFromDB,entityType={}", entityType);
        // For an entity with numbers, a row matches by id or by number: ids [1001] and numbers
        // ["A01"] give id in (1001) or number in ("A01"), which lets a value whose id changed
        // still be found by its number.
        if (ConfItemUtils.entityContainsNumber(dataEntityType)) {
            selectedProperties += ",number";
            if (!ObjectUtils.isEmpty(numberList)) {
                filter.or(new QFilter("number", "in", numberList));
            }
        }
        //历史单据参照历史，非历史单据参照最新版本
        if (MetadataUtils.hisEntity(entityType)) {
            // Only the first control attribute returned for relFieldName is considered; a null
            // entry, an isBo entry or an empty result restricts to current versions, any other
            // entry to non-current versions.
            List<HisBaseDataInfoBo> baseDataInfoBoList = HisModelGeneralService.getInstance().getHisControlAttributeBatch(mainEntityNumber, ImmutableSet.of(relFieldName));
            LOG.info("loadBaseDataFromDB,entityType={},relFieldName={},baseDataInfoBoList={}", entityType, relFieldName, JSON.toJSONString(baseDataInfoBoList));
            if (CollectionUtils.isNotEmpty(baseDataInfoBoList)) {
                HisBaseDataInfoBo hisBaseDataInfoBo = baseDataInfoBoList.get(0);
                if (hisBaseDataInfoBo == null || hisBaseDataInfoBo.isBo()) {
                    filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
                } else {
                    filter.and(new QFilter("iscurrentversion", "=", Boolean.FALSE));
                }
            } else {
                filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
            }
        }
        LOG.info("ConfItemValidBo.loadBaseDataFromDB,entityType={},filter={}", entityType, filter);
        // The result rows carry only the selected properties, which is all getDbF7EntityNumVsIdMap
        // reads.
        return serviceHelper.query(selectedProperties, new QFilter[]{filter});
    }

    /**
     * 校验实体F7
     */
    public void validEntityRelF7Data(MainEntityBo confItemEntityBo,
                                     String entityNumber,
                                     List<RowDataBo> rowDataBoList,
                                     Map<String, String> f7ProVsF7EntityNumMap,
                                     boolean isMainEntity) {
        long startTime = System.currentTimeMillis();
        // Computed once per entity and reused for every property: base-data control status,
        // attachment property names, the source-field relation map and the F7 whitelist.
        boolean ctrEntity = MetadataUtils.checkBaseDataCtrl(entityNumber);
        String confItemEntityNum = confItemEntityBo.getEntityNumber();
        MainEntityType entityMainType = MetadataUtils.getMainEntityType(entityNumber);
        Set<String> entityFieldAttachmentPropertySet = new HashSet<>(16);
        // Attachment properties collected here are skipped below, so they are never checked as F7
        // references.
        ConfItemUtils.findAllFieldAttachmentPropertyName(entityMainType.getProperties(), entityFieldAttachmentPropertySet);
        Map<String, Set<String>> sourceFieldRelationEntityMap = this.getSourceFieldRelationEntityMap(confItemEntityBo);
        Map<String, Set<String>> entityRelF7WhiteMap = ihrccBaseConfigEntityService.getEntityRelF7White();
        LOG.info("validEntityRelF7Data,entityNumber={},f7ProVsF7EntityNumMap={}", entityNumber, f7ProVsF7EntityNumMap);
        // Each entry maps an F7 property name to the entity number it references; each property is
        // validated independently with its own F7DataParamBo.
        for (Map.Entry<String, String> f7Entry : f7ProVsF7EntityNumMap.entrySet()) {
            String f7ProName = f7Entry.getKey();
            String baseEntityId = f7Entry.getValue();
            Set<String> relEntityNumSet = sourceFieldRelationEntityMap.get(f7ProName);
            Set<String> entityRelF7WhiteSet = entityRelF7WhiteMap.get(entityNumber);
            // A property is skipped when there are no rows, its name is blank, it is whitelisted
            // for this entity, its target entity is listed as a relation entity of that source
            // field, or it is an attachment.
            if (CollectionUtils.isEmpty(rowDataBoList) || StringUtils.isBlank(f7ProName)
                    || CollectionUtils.isNotEmpty(entityRelF7WhiteSet) && entityRelF7WhiteSet.contains(f7ProName)
                    || CollectionUtils.isNotEmpty(relEntityNumSet) && relEntityNumSet.contains(baseEntityId)
                    || entityFieldAttachmentPropertySet.contains(f7ProName)) {
                continue;
            }
            LOG.info("validEntityRelF7Data,entityNumber={},f7ProName={},baseEntityId={}", entityNumber, f7ProName, baseEntityId);
            // This parameter object carries the context for one property through every later step,
            // and those steps mutate it (db sets, current pk, current id and number), so its
            // contents depend on call order.
            F7DataParamBo f7DataParamBo = new F7DataParamBo(confItemEntityNum, entityNumber, f7ProName);
            f7DataParamBo.setProName(f7ProName).setF7EntityNumber(baseEntityId).setConfItemEntity(isMainEntity);
            f7DataParamBo.setFieldType(ConfItemUtils.getRelFieldKeyType(entityNumber, f7ProName));
            String fieldEntryName = ConfItemUtils.getFieldEntryName(entityMainType, f7ProName, null);
            f7DataParamBo.setEntryOrSubEntryName(fieldEntryName);
            Map<String, Set<Object>> entryOrSubEntryF7ProPkIdMap = new HashMap<>(16);
            // Item-class properties can point at different entities per row, so rows are grouped
            // by their concrete target entity; for any other property the map is empty and all
            // rows are checked against the declared F7 entity.
            Map<String, Set<RowDataBo>> itemClassEntityRowMap = buildItemClassEntityRowMap(entityNumber, rowDataBoList, f7ProName, entryOrSubEntryF7ProPkIdMap);
            if (ObjectUtils.isEmpty(itemClassEntityRowMap)) {
                validRelF7Data(rowDataBoList, ctrEntity, f7DataParamBo);
            } else {
                // Each target-entity group is validated separately with the F7 entity number
                // switched on the shared parameter object; the group's entry row ids are passed on
                // so comparisonEntryF7DataAndUpdate can include those entry rows.
                for (Map.Entry<String, Set<RowDataBo>> itemClassEntry : itemClassEntityRowMap.entrySet()) {
                    String f7EntityNumber = itemClassEntry.getKey();
                    Set<Object> rowIdSet = entryOrSubEntryF7ProPkIdMap.get(itemClassEntry.getKey());
                    if (CollectionUtils.isNotEmpty(rowIdSet)) {
                        f7DataParamBo.setEntryOrSubEntryIdSet(rowIdSet);
                    }
                    f7DataParamBo.setF7EntityNumber(f7EntityNumber);
                    Set<RowDataBo> rowDataBoSet = itemClassEntry.getValue();
                    if (CollectionUtils.isEmpty(rowDataBoSet)) {
                        continue;
                    }
                    this.validRelF7Data(new ArrayList<>(rowDataBoSet), ctrEntity, f7DataParamBo);
                }
            }
            LOG.info("validEntityRelF7Data,entityNumber={},baseEntityId={},cost={}ms",
                    entityNumber, baseEntityId, (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * 校验实体F7
     */
    private void validRelF7Data(List<RowDataBo> rowDataBoList, boolean ctrEntity, F7DataParamBo f7DataParamBo) {
        // The steps run in a fixed order: collect ids and numbers, load matches, compare and
        // rewrite ids, re-check misses against packet rows, check org range, then build messages.
        // Each later step reads flags and ids set by the earlier ones.
        String baseEntityId = f7DataParamBo.getF7EntityNumber();
        String mainEntityNumber = f7DataParamBo.getMainEntityNumber();
        String f7ProName = f7DataParamBo.getProName();
        EntityRelF7FilterParamBo relF7FilterBo = this.getEntityRelF7FilterBo(baseEntityId, rowDataBoList, f7ProName);
        relF7FilterBo.setMainEntityNumber(mainEntityNumber);
        // With no ids to look up there is nothing to compare, so the method returns without cues.
        if (CollectionUtils.isEmpty(relF7FilterBo.getIdList())) {
            LOG.info("ConfItemValidBo.validEntityRelF7Data,continue,baseEntityId={}", baseEntityId);
            return;
        }
        //数据库中存在的F7 id和编码
        Set<Object> dbRelF7IdSet = new HashSet<>(16);
        Set<String> dbRelF7NumSet = new HashSet<>(16);
        LOG.info("validEntityRelF7Data,mainEntityNumber={},baseEntityId={}", mainEntityNumber, baseEntityId);
        //校验F7在数据库不存在
        Map<String, Object> dbF7EntityNumVsIdMap = this.getDbF7EntityNumVsIdMap(baseEntityId,
                relF7FilterBo, dbRelF7IdSet, dbRelF7NumSet);
        // The db results are stored on the parameter object because comparisonF7DataAndUpdate,
        // compareF7Data and compareMulF7Data read them from there rather than taking them as
        // arguments.
        f7DataParamBo.setDbRelF7NumVsIdMap(dbF7EntityNumVsIdMap).
                setDbRelF7IdSet(dbRelF7IdSet).
                setCtrEntity(ctrEntity);
        // Produces one cue per failing row (or per org-checked row), and may rewrite F7 ids in the
        // row data that are matched by number.
        List<RowDataValidCueBo> rowDataValidCueBoList = this.validF7AndUpInDb(rowDataBoList, f7DataParamBo);
        //校验F7在数据包存在
        this.validF7AndUpInData(rowDataValidCueBoList, rowDataBoList, f7DataParamBo);
        //校验组织是否在主实体允许的组织范围
        this.validF7OrgView(rowDataValidCueBoList, mainEntityNumber, f7DataParamBo);
        //将成品实体rowDataBo放在map中，后续组装提示需要
        if (f7DataParamBo.getConfItemEntity()) {
            // Main rows are keyed by pk id so that related-entity cues and history messages can
            // reach the owning main row through the prefix of a struct long id.
            rowDataBoList.forEach(rowDataBo -> {
                RowDataBo bo = confItemRowDataMap.put(rowDataBo.getPkId(), rowDataBo);
            });
        }
        // Only cues whose validSuccess is false after the packet and org checks become messages.
        this.assemblyValidFailCueBoList(f7DataParamBo, rowDataBoList, rowDataValidCueBoList);
    }

    /**
     * 主要为了支持F7详情项枚举通用性
     */
    private Map<String, Set<RowDataBo>> buildItemClassEntityRowMap(String entityNumber, List<RowDataBo> rowDataBoList, String f7ProName, Map<String, Set<Object>> itemClassRelF7EntityDataPkIdIdMap) {
        // Example: property "p" pointing at entity A in row r1 and at entity B in an entry row e1
        // gives {A:{r1}, B:{e1}}, and the id map gets {A:{r1 pk}, B:{e1 pk}}; a property that is
        // not item class always yields an empty map.
        Map<String, Set<RowDataBo>> relF7RowDataBoMap = new HashMap<>(16);
        if (MetadataUtils.isF7ItemClass(entityNumber, f7ProName)) {
            for (RowDataBo rowDataBo : rowDataBoList) {
                List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                if (CollectionUtils.isEmpty(fieldBoList)) {
                    continue;
                }
                buildFieldDataBoMap(relF7RowDataBoMap, rowDataBo, f7ProName, itemClassRelF7EntityDataPkIdIdMap);
            }
        }
        return relF7RowDataBoMap;
    }

    /**
     * 主要为了分类F7业务场景
     */
    private void buildFieldDataBoMap(Map<String, Set<RowDataBo>> relF7RowDataBoMap,
                                     RowDataBo rowDataBo,
                                     String f7ProName, Map<String, Set<Object>> entryOrSubEntryF7ProPkIdMap) {
        // Entry and sub-entry fields are searched recursively, and the row added is the entry row
        // that holds the value, not the top-level row, so entry-level ids end up in the pk id map.
        List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
        for (FieldBo fieldBo : fieldBoList) {
            if (StringUtils.equals(fieldBo.getFieldType(), EntityPropertyTypeEnum.ENTRY_PROP.getByType())
                    || StringUtils.equals(fieldBo.getFieldType(), EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType())) {
                List<RowDataBo> entryRowDataList = ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue());
                if (CollectionUtils.isEmpty(entryRowDataList)) {
                    continue;
                }
                for (RowDataBo entryRowData : entryRowDataList) {
                    List<FieldBo> entryFieldBoList = entryRowData.getFieldBoList();
                    if (CollectionUtils.isEmpty(entryFieldBoList)) {
                        continue;
                    }
                    this.buildFieldDataBoMap(relF7RowDataBoMap, entryRowData, f7ProName, entryOrSubEntryF7ProPkIdMap);
                }
                // Entry fields are only descended into; they are never matched as the F7 property
                // themselves.
                continue;
            }
            if (StringUtils.isNotEmpty(fieldBo.getItemClassEntityNum())
                    && StringUtils.equals(f7ProName, fieldBo.getFieldName())) {
                String itemClassEntityNum = fieldBo.getItemClassEntityNum();
                // putIfAbsent creates each group's set on first sight, so rows pointing at the
                // same target entity accumulate in one set.
                relF7RowDataBoMap.putIfAbsent(itemClassEntityNum, new HashSet<>(16));
                relF7RowDataBoMap.get(itemClassEntityNum).add(rowDataBo);
                entryOrSubEntryF7ProPkIdMap.putIfAbsent(itemClassEntityNum, new HashSet<>(16));
                entryOrSubEntryF7ProPkIdMap.get(itemClassEntityNum).add(rowDataBo.getPkId());
            }
        }
    }

    /**
     * 来源字段编码去掉实体前缀后与关联实体编码集合的映射
     */
    private Map<String, Set<String>> getSourceFieldRelationEntityMap(MainEntityBo confItemEntityBo) {
        // Strips the entity prefix from each source field number: "ent.field" becomes "field", and
        // for "a.b.c" only "b" is kept, because the part after the first dot is taken; if two keys
        // strip to the same name, the later one wins.
        Map<String, Set<String>> sourceFieldNumVsRelEntityNumNewMap = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> relationEntry : confItemEntityBo.getSourceFieldNumVsRelEntityNumMap().entrySet()) {
            String sourceFieldNum = relationEntry.getKey();
            if (sourceFieldNum.contains(".")) {
                // 字段编码带实体前缀时取字段部分
                sourceFieldNum = sourceFieldNum.split("\\.")[1];
            }
            sourceFieldNumVsRelEntityNumNewMap.put(sourceFieldNum, relationEntry.getValue());
        }
        return sourceFieldNumVsRelEntityNumNewMap;
    }

    /**
     * 通过F7实体类型，F7实体id查询F7实体编码和F7实体id Map
     */
    private Map<String, Object> getDbF7EntityNumVsIdMap(String baseEntityId,
                                                        EntityRelF7FilterParamBo relF7FilterBo,
                                                        Set<Object> dbRelF7IdSet, Set<String> dbRelF7NumSet) {
        // Builds a number-to-id map from the loaded rows; for an entity without a number, the id's
        // text is the key, so id 1001 is stored under "1001". With duplicate numbers the last row
        // wins.
        Map<String, Object> dbF7EntityNumVsIdMap = new HashMap<>(16);
        DynamicObject[] baseDataDynArr = this.loadBaseDataFromDB(relF7FilterBo.getMainEntityNumber(), baseEntityId,
                relF7FilterBo.getRelFieldName(), relF7FilterBo.getIdList(),
                relF7FilterBo.getNumberList());
        MainEntityType baseEntityType = MetadataUtils.getMainEntityType(baseEntityId);
        boolean containerNumber = ConfItemUtils.entityContainsNumber(baseEntityType);
        // A null result (no ids or no entity type) leaves the map and sets empty, so every packet
        // value then fails both the id match and the number match.
        if (baseDataDynArr != null) {
            Arrays.stream(baseDataDynArr).forEach(dyn -> {
                Object f7Id = dyn.get("id");
                String f7Number = containerNumber ? dyn.getString("number") : f7Id.toString();
                dbRelF7IdSet.add(dyn.get("id"));
                dbRelF7NumSet.add(f7Number);
                dbF7EntityNumVsIdMap.put(f7Number, f7Id);
            });
        }
        return dbF7EntityNumVsIdMap;
    }

    /**
     * 校验F7在数据库是否存在
     */
    public List<RowDataValidCueBo> validF7AndUpInDb(List<RowDataBo> rowDataBoList,
                                                    F7DataParamBo f7DataParamBo) {
        // One cue per row is shared across that row's fields, while each field gets a fresh
        // F7FieldValidBo; the F7 entity's display name falls back to its number when its metadata
        // cannot be found.
        Boolean confItemEntity = f7DataParamBo.getConfItemEntity();
        String mainEntityNumber = f7DataParamBo.getMainEntityNumber();
        List<RowDataValidCueBo> rowDataValidCueBoList = new ArrayList<>(10);
        //校验是否F7是否存在数据包和数据库里面
        LOG.info("validF7AndUpInDb,entityNumber={},baseEntityId={}",
                f7DataParamBo.getMainEntityNumber(), f7DataParamBo.getF7EntityNumber());
        String f7EntityNumber = f7DataParamBo.getF7EntityNumber();
        MainEntityType f7EntityType = MetadataUtils.getMainEntityType(f7EntityNumber);
        f7DataParamBo.setF7EntityDisplayName(f7EntityType != null ? f7EntityType.getDisplayName().toString() : f7EntityNumber);
        long startTime = System.currentTimeMillis();
        for (RowDataBo rowDataBo : rowDataBoList) {
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            RowDataValidCueBo rowDataValidCueBo = new RowDataValidCueBo(mainEntityNumber, confItemEntity);
            if (confItemEntity) {
                rowDataValidCueBo.setConfItemEntityNumber(mainEntityNumber);
            }
            for (FieldBo fieldBo : fieldBoList) {
                F7FieldValidBo f7FieldValidBo = new F7FieldValidBo(f7DataParamBo.getF7EntityNumber(),
                        f7DataParamBo.getProName());
                String fieldName = fieldBo.getFieldName();
                String fieldType = fieldBo.getFieldType();
                // Fields without a type cannot be classified as base data, multi base data or
                // entry, so they are not compared.
                if (StringUtils.isBlank(fieldType)) {
                    continue;
                }
                String f7FieldDisplayName = MetadataUtils.getProDisplayName(f7DataParamBo.getMainEntityNumber(),
                        f7DataParamBo.getProName());
                f7FieldValidBo.setF7ProDisplayName(f7FieldDisplayName).setDataPkId(rowDataBo.getPkId());
                f7DataParamBo.setEntityDataPkId(rowDataBo.getPkId());
                f7DataParamBo.setF7ProDisplayName(f7FieldDisplayName);
                //构建校验提示基本信息
                this.buildValidCueBo(f7DataParamBo, rowDataBo, rowDataValidCueBo, fieldName);
                f7DataParamBo.setEntityDataPkId(rowDataBo.getPkId());
                //实体F7
                this.compareF7InDataPacket(f7DataParamBo, rowDataValidCueBoList, rowDataValidCueBo, fieldBo, f7FieldValidBo);
                //构建数据Bo
                this.buildValidCueBoList(f7DataParamBo, rowDataValidCueBoList, rowDataValidCueBo, fieldBo, f7FieldValidBo);
            }
        }
        LOG.info("validF7AndUpInDb,entityNumber={},baseEntityId={},cost={}ms",
                f7DataParamBo.getMainEntityNumber(), f7DataParamBo.getF7EntityNumber(),
                (System.currentTimeMillis() - startTime));
        return rowDataValidCueBoList;
    }

    /**
     * Copies row identity onto the cue; entityDataPkId comes from the parameter object, which
     * validF7AndUpInDb set to the top-level row pk just before.
     */
    private void buildValidCueBo(F7DataParamBo f7DataParamBo, RowDataBo rowDataBo, RowDataValidCueBo rowDataValidCueBo, String fieldName) {
        rowDataValidCueBo.setEntityDataPkId(f7DataParamBo.getEntityDataPkId());
        rowDataValidCueBo.setCurRowDataPkId(rowDataBo.getPkId());
        rowDataValidCueBo.setFieldName(fieldName);
        rowDataValidCueBo.setF7EntityNumber(f7DataParamBo.getF7EntityNumber());
        rowDataValidCueBo.setF7EntityDisplayName(f7DataParamBo.getF7EntityDisplayName());
        rowDataValidCueBo.setEntryOrSubEntryName(f7DataParamBo.getEntryOrSubEntryName());
    }

    /**
     * There are three outcomes: a missing F7 records a failed cue; for a base-data-controlled
     * entity, an existing bos_org reference on the validated property is recorded without failing
     * so validF7OrgView can check its range; an entry field holding the property flags cues with
     * missing values as entry cues.
     */
    private void buildValidCueBoList(F7DataParamBo f7DataParamBo, List<RowDataValidCueBo> rowDataValidCueBoList,
                                     RowDataValidCueBo rowDataValidCueBo, FieldBo fieldBo,
                                     F7FieldValidBo f7FieldValidBo) {
        String fieldType = fieldBo.getFieldType();
        if (!f7FieldValidBo.isRelF7Exist()) {
            LOG.info("validF7Data,ENTRY_PROP,fieldName={}", f7DataParamBo.getProName());
            rowDataValidCueBo.getF7FieldValidBoList().add(f7FieldValidBo);
            rowDataValidCueBo.setValidSuccess(Boolean.FALSE);
            rowDataValidCueBoList.add(rowDataValidCueBo);
        } else if (f7DataParamBo.getCtrEntity() && "bos_org".equals(f7FieldValidBo.getF7EntityNumber())
                && f7DataParamBo.getProName().equals(fieldBo.getFieldName())) {
            rowDataValidCueBo.getF7FieldValidBoList().add(f7FieldValidBo);
            rowDataValidCueBoList.add(rowDataValidCueBo);
        } else if (fieldType.equals(EntityPropertyTypeEnum.ENTRY_PROP.getByType())) {
            List<RowDataBo> entryRowDataBoList = ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue());
            if (!ConfItemUtils.isContainProNameInEntryField(entryRowDataBoList, f7DataParamBo.getProName())) {
                return;
            }
            // The flag is applied to every cue collected so far whose field results contain a
            // miss, including cues from earlier rows, so message assembly picks the entry
            // templates for them.
            for (RowDataValidCueBo validCueBo : rowDataValidCueBoList) {
                for (F7FieldValidBo fieldValidBo : validCueBo.getF7FieldValidBoList()) {
                    if (!fieldValidBo.isRelF7Exist()) {
                        validCueBo.setEntryOrSubEntryPro(true);
                    }
                }
            }
        }
    }

    /**
     * A single F7 value is a list of sub-fields with the id first and an optional number second:
     * [1001, "A01"] gives pk 1001 and number "A01", while a one-element list gives number "".
     * Entry fields are handled recursively and their cues appended to the row list.
     */
    private void compareF7InDataPacket(F7DataParamBo f7DataParamBo, List<RowDataValidCueBo> rowDataValidCueBoList, RowDataValidCueBo rowDataValidCueBo, FieldBo fieldBo, F7FieldValidBo f7FieldValidBo) {
        String fieldName = fieldBo.getFieldName();
        String fieldType = fieldBo.getFieldType();
        if (f7DataParamBo.getProName().equals(fieldName) && isBaseDataField(fieldType)) {
            List<FieldBo> f7BoList = ConfItemUtils.getFieldBoList(fieldBo.getFieldValue());
            Object f7PkIdVal = f7BoList.get(0).getFieldValue();
            String f7NumberVal = f7BoList.size() == 2 && f7BoList.get(1).getFieldValue() != null
                    ? f7BoList.get(1).getFieldValue().toString() : "";
            f7DataParamBo.setF7PkIdVal(f7PkIdVal).setF7NumberVal(f7NumberVal).setF7FieldBoList(f7BoList);
            //比较F7是否相同，故不相同更新
            this.comparisonF7DataAndUpdate(fieldBo, f7DataParamBo, f7FieldValidBo, rowDataValidCueBo);
        } else if (f7DataParamBo.getProName().equals(fieldName) && EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(fieldType)) {
            // The field type is overwritten to multi base data so that compareF7InDbData and cue
            // assembly treat the property as multi-valued.
            f7DataParamBo.setFieldType(EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType());
            this.comparisonF7DataAndUpdate(fieldBo, f7DataParamBo, f7FieldValidBo, rowDataValidCueBo);
        } else if (fieldType.equals(EntityPropertyTypeEnum.ENTRY_PROP.getByType())) {
            List<RowDataBo> entryRowDataBoList = ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue());
            List<RowDataValidCueBo> entryRowDataValidCueBoList = new ArrayList<>(10);
            // Entry cues are collected in a separate list first, then merged into the outer list
            // after the rewritten entry rows are written back to the field.
            this.comparisonEntryF7DataAndUpdate(f7DataParamBo, f7FieldValidBo, entryRowDataBoList, entryRowDataValidCueBoList);
            // 分录内可能多层嵌套，用更新后的数据回写
            fieldBo.setFieldValue(entryRowDataBoList);
            rowDataValidCueBoList.addAll(entryRowDataValidCueBoList);
        }
    }

    /**
     * Membership is by property name only, whatever the entity, and a whitelisted property
     * bypasses the packet check and, for base data, gets the current user when missing.
     */
    private boolean isSysPersonPro(F7DataParamBo f7DataParamBo) {
        // 判断字段是否在系统用户字段白名单中
        if (CollectionUtils.isEmpty(this.entityRelF7PersonFieldWhiteSet)) {
            this.entityRelF7PersonFieldWhiteSet = ihrccBaseConfigEntityService.getEntityRelF7PersonFieldWhite();
        }
        if (this.entityRelF7PersonFieldWhiteSet.contains(f7DataParamBo.getProName())) {
            return true;
        }
        return false;
    }

    /**
     * 校验F7是否存在于同一数据包的关联实体数据中
     */
    public List<RowDataValidCueBo> validF7AndUpInData(List<RowDataValidCueBo> rowDataValidCueBoList,
                                                      List<RowDataBo> rowDataBoList,
                                                      F7DataParamBo f7DataParamBo) {
        // The incoming cues are returned unchanged when there are none, the F7 entity is blank,
        // the property is a whitelisted person field, or the target entity has no rows in this
        // packet.
        String f7EntityNumber = f7DataParamBo.getF7EntityNumber();
        if (CollectionUtils.isEmpty(rowDataValidCueBoList)
                || StringUtils.isBlank(f7EntityNumber)) {
            return rowDataValidCueBoList;
        }
        if (this.isSysPersonPro(f7DataParamBo)) {
            LOG.info("validF7InDataPacket,isSysPersonField");
            return rowDataValidCueBoList;
        }
        List<RowDataBo> f7EntityRowDataBoList = entityRowDataBoMap.get(f7EntityNumber);
        if (CollectionUtils.isEmpty(f7EntityRowDataBoList)) {
            LOG.info("validF7AndUpInData,entityNumber={},baseEntityId={}",
                    f7DataParamBo.getMainEntityNumber(), f7DataParamBo.getF7EntityNumber());
            return rowDataValidCueBoList;
        }
        long startTime = System.currentTimeMillis();
        // Cues are grouped by entityDataPkId, the top-level row pk, so compareF7InDbData can find
        // them from each row's pk.
        Map<Object, List<RowDataValidCueBo>> rowDataValidCueBoGroupMap
                = rowDataValidCueBoList.stream()
                .collect(Collectors.groupingBy(RowDataValidCueBo::getEntityDataPkId));
        // The pk ids of the target entity's packet rows are the set that a value must fall into to
        // count as shipped in the same packet.
        Set<Object> relEntityF7PkIdSet = f7EntityRowDataBoList.stream()
                .map(RowDataBo::getPkId)
                .collect(Collectors.toSet());
        this.compareF7InDbData(rowDataBoList,
                f7DataParamBo,
                rowDataValidCueBoGroupMap, relEntityF7PkIdSet);
        // A cue becomes successful only when all of its field results exist: with one found and
        // one missing it stays failed. This loop never sets a cue back to failed.
        for (RowDataValidCueBo rowDataValidCueBo : rowDataValidCueBoList) {
            boolean isAllSuccess = true;
            for (F7FieldValidBo f7FieldValidBo : rowDataValidCueBo.getF7FieldValidBoList()) {
                if (!f7FieldValidBo.isRelF7Exist()) {
                    isAllSuccess = false;
                    break;
                }
            }
            if (isAllSuccess) {
                rowDataValidCueBo.setValidSuccess(true);
            }
        }
        LOG.info("validF7AndUpInData,entityNumber={},baseEntityId={},cost={}ms",
                f7DataParamBo.getMainEntityNumber(), f7DataParamBo.getF7EntityNumber(),
                (System.currentTimeMillis() - startTime));
        return rowDataValidCueBoList;
    }

    /**
     * Despite its name, this compares a row's F7 values with pk ids of the target entity's rows in
     * the packet. Field results for the property are keyed by dataPkId, and only the first is kept
     * when duplicates occur.
     */
    private void compareF7InDbData(List<RowDataBo> rowDataBoList,
                                   F7DataParamBo f7DataParamBo,
                                   Map<Object, List<RowDataValidCueBo>> rowDataValidCueBoGroupMap,
                                   Set<Object> relEntityF7PkIdSet) {
        LOG.info("compareF7InDbData,entityNumber={},f7EntityNumber={},proName={}",
                f7DataParamBo.getMainEntityNumber(), f7DataParamBo.getF7EntityNumber(), f7DataParamBo.getProName());
        long startTime = System.currentTimeMillis();
        String f7ProName = f7DataParamBo.getProName();
        String f7FieldType = f7DataParamBo.getFieldType();
        for (RowDataBo rowDataBo : rowDataBoList) {
            Object rowPkId = rowDataBo.getPkId();
            List<RowDataValidCueBo> pkIdRowDataValidCueBoList
                    = rowDataValidCueBoGroupMap.get(rowPkId);
            if (CollectionUtils.isEmpty(pkIdRowDataValidCueBoList)) {
                continue;
            }
            for (RowDataValidCueBo dataValidCueBo : pkIdRowDataValidCueBoList) {
                List<F7FieldValidBo> f7FieldValidBoList = dataValidCueBo.getF7FieldValidBoList();
                if (CollectionUtils.isEmpty(f7FieldValidBoList)) {
                    continue;
                }
                List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                Map<Object, F7FieldValidBo> f7FieldValidBoMap = f7FieldValidBoList.stream()
                        .filter(bo -> f7ProName.equals(bo.getF7ProName()))
                        .collect(Collectors.toMap(F7FieldValidBo::getDataPkId, bo -> bo, (key1, key2) -> key1));
                List<Object> dataF7IdValueList = ConfItemUtils.getFieldIdValueByPropName(fieldBoList, f7ProName);
                F7FieldValidBo f7FieldValidBo = f7FieldValidBoMap.get(rowPkId);
                // Base data requires every id value of the property in the row to be a packet pk;
                // a row with no values counts as all contained and is marked existing.
                if (f7FieldType.equals(EntityPropertyTypeEnum.BASE_DATA_PROP.getByType())) {
                    boolean isDataF7AllContains = true;
                    for (Object f7IdValue : dataF7IdValueList) {
                        if (!relEntityF7PkIdSet.contains(f7IdValue)) {
                            isDataF7AllContains = false;
                            break;
                        }
                    }
                    if (isDataF7AllContains) {
                        f7FieldValidBo.setRelF7Exist(true);
                    }
                } else if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(f7FieldType)) {
                    // For multi base data only the ids recorded as missing by compareMulF7Data are
                    // checked: {5:"A", 6:"B"} with only 5 in the packet gives count 1, not 2, so
                    // the result stays missing.
                    Map<Object, String> relF7IdVsNumMap = f7FieldValidBo.getRelF7IdVsNumMap();
                    Set<Object> dataRelF7IdSet = f7FieldValidBo.getRelF7IdVsNumMap().keySet();
                    int existCount = 0;
                    for (Object dataRelF7Id : dataRelF7IdSet) {
                        if (relEntityF7PkIdSet.contains(dataRelF7Id)) {
                            existCount++;
                        }
                    }
                    if (relF7IdVsNumMap.size() == existCount) {
                        f7FieldValidBo.setRelF7Exist(true);
                    }
                } else if (EntityPropertyTypeEnum.ITEM_CLASS_PROP.getByType().equals(f7FieldType)) {
                    boolean isDataF7AllContains = true;
                    for (Object f7IdValue : dataF7IdValueList) {
                        if (!relEntityF7PkIdSet.contains(f7IdValue)) {
                            isDataF7AllContains = false;
                            break;
                        }
                    }
                    if (isDataF7AllContains) {
                        f7FieldValidBo.setRelF7Exist(true);
                    }
                }
            }
        }
        LOG.info("compareF7InDbData,entityNumber={},f7EntityNumber={},proName={},cost={}ms",
                f7DataParamBo.getMainEntityNumber(), f7DataParamBo.getF7EntityNumber(), f7DataParamBo.getProName(),
                (System.currentTimeMillis() - startTime));
    }

    /**
     * 校验组织间接引用是否在主实体允许的范围内
     */
    private void validF7OrgView(List<RowDataValidCueBo> rowDataValidCueBoList,
                                String mainEntityNumber,
                                F7DataParamBo f7DataParamBo) {
        // Runs only for base-data-controlled entities and only on existing bos_org references,
        // whose ids are collected so the control info can be loaded in one batch.
        if (CollectionUtils.isEmpty(rowDataValidCueBoList) || !f7DataParamBo.getCtrEntity()) {
            return;
        }
        Set<Object> relF7IdSet = new HashSet<>(16);
        for (RowDataValidCueBo rowDataValidCueBo : rowDataValidCueBoList) {
            List<F7FieldValidBo> f7FieldValidBoList = rowDataValidCueBo.getF7FieldValidBoList();
            relF7IdSet.addAll(f7FieldValidBoList.stream()
                    .filter(f7ValidBo -> f7ValidBo.isRelF7Exist()
                            && "bos_org".equals(f7ValidBo.getF7EntityNumber()))
                    .map(F7FieldValidBo::getF7RelId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet()));
        }
        if (CollectionUtils.isEmpty(relF7IdSet)) {
            LOG.info("validF7OrgView,entityNumber={},baseEntityId={}",
                    f7DataParamBo.getMainEntityNumber(), f7DataParamBo.getF7EntityNumber());
            return;
        }
        long startTime = System.currentTimeMillis();
        // Loads the main entity's org control info for all collected org ids at once, instead of
        // one lookup per row.
        Map<Object, Boolean> entityOrgCtrInfo = entityBo.getEntityOrgCtrInfo(mainEntityNumber, relF7IdSet);
        for (RowDataValidCueBo rowDataValidCueBo : rowDataValidCueBoList) {
            List<F7FieldValidBo> f7FieldValidBoList = rowDataValidCueBo.getF7FieldValidBoList();
            for (F7FieldValidBo f7FieldValidBo : f7FieldValidBoList) {
                if (!f7FieldValidBo.isRelF7Exist()
                        || !"bos_org".equals(f7FieldValidBo.getF7EntityNumber())) {
                    continue;
                }
                Object f7RelId = f7FieldValidBo.getF7RelId();
                // An Integer key never equals a Long key in a map, so Integer ids parsed from JSON
                // are widened to Long before the lookup.
                if (f7RelId instanceof Integer) {
                    f7RelId = Long.parseLong(f7RelId.toString());
                }
                // Example: info {100:true, 200:false}; org 100 passes, org 200 fails, and an org
                // 300 missing from the map also fails, marking the result out of range and the
                // whole cue failed.
                if (entityOrgCtrInfo.get(f7RelId) == null || !entityOrgCtrInfo.get(f7RelId)) {
                    LOG.info("ConfItemValidBo.checkCtrOrgRange,f7RelId={},entityOrgCtrInfo={}", f7RelId, entityOrgCtrInfo);
                    f7FieldValidBo.setBuInCtrRangeExist(false);
                    rowDataValidCueBo.setValidSuccess(Boolean.FALSE);
                }
            }
        }
        LOG.info("validF7OrgView,entityNumber={},baseEntityId={},cost={}ms",
                f7DataParamBo.getMainEntityNumber(), f7DataParamBo.getF7EntityNumber(),
                (System.currentTimeMillis() - startTime));
    }

    /**
     * 组织提示错误信息
     * 共用校验错误提示方法
     */
    public void assemblyValidFailCueBoList(F7DataParamBo f7DataParamBo,
                                           List<RowDataBo> rowDataBoList,
                                           List<RowDataValidCueBo> rowDataValidCueBoList) {

        if (CollectionUtils.isEmpty(rowDataValidCueBoList) || CollectionUtils.isEmpty(rowDataBoList)) {
            return;
        }
        // Rows are indexed by pk id with the first kept on duplicates; each cue's entityDataPkId
        // then locates the row whose name and number identify the data in the message.
        Map<Object, RowDataBo> rowDataBoMap = rowDataBoList.stream().collect(Collectors.toMap(RowDataBo::getPkId, rowDataBo -> rowDataBo, (key1, key2) -> key1));
        for (RowDataValidCueBo rowDataValidCueBo : rowDataValidCueBoList) {
            if (rowDataValidCueBo.getValidSuccess()) {
                continue;
            }
            RowDataBo rowDataBo = rowDataBoMap.get(rowDataValidCueBo.getEntityDataPkId());
            String entityDataIde = ConfItemUtils.getEntityDataIde(f7DataParamBo.getContainNameField(),
                    f7DataParamBo.getContainNumberField(), rowDataBo.getFieldBoList());
            // 成品提示和实体数据提示不同
            if (f7DataParamBo.getConfItemEntity()) {
                this.assemblyConfItemValidFailCue(f7DataParamBo, rowDataValidCueBo, rowDataBo, entityDataIde);
            } else {
                this.assemblyRelEntityValidFailCue(f7DataParamBo, rowDataValidCueBo, rowDataBo, entityDataIde);
            }
            // The cue is collected even when the related-entity method returned early without a
            // message, because the owning main row was not found.
            this.f7RowDataValidCueBoList.add(rowDataValidCueBo);
        }
    }

    public void assemblyRelEntityValidFailCue(F7DataParamBo f7DataParamBo, RowDataValidCueBo rowDataValidCueBo, RowDataBo rowDataBo, String entityDataIde) {
        // Splits the field results into missing references and out-of-range orgs; each list feeds
        // a different message.
        List<F7FieldValidBo> f7FieldValidBoList = rowDataValidCueBo.getF7FieldValidBoList();
        List<F7FieldValidBo> f7FieldNotExistList = f7FieldValidBoList.stream()
                .filter(f7FieldValidBo -> !f7FieldValidBo.isRelF7Exist())
                .collect(Collectors.toList());
        List<F7FieldValidBo> buInCtrRangeNotExistList = f7FieldValidBoList.stream()
                .filter(f7FieldValidBo -> !f7FieldValidBo.isBuInCtrRangeExist())
                .collect(Collectors.toList());
        String f7FieldProInfoStr = this.getF7FieldValidFailStr(f7FieldNotExistList, f7DataParamBo);
        //数据包实体ID放置转换成成品数据参照实体ID
        //同一个数据包实体不能跨多个成品实体
        String confItemIdStr = rowDataBo.getStructLongId().split("!")[0];
        RowDataBo confItemRowDataBo = confItemRowDataMap.get(confItemIdStr);
        //成品实体主键为Long类型时按Long取
        MainEntityType confItemMainEntityType = this.getEntityMainType(f7DataParamBo.getConfItemEntityNum());
        IDataEntityProperty idProperty = confItemMainEntityType.getProperties().get("id");
        // Main pk ids held as Long are stored under Long keys, so for a LongProp id the lookup is
        // repeated with the parsed value; "1001" then becomes 1001L.
        if (idProperty instanceof LongProp) {
            LOG.info("assemblyRelEntityValidFailCue can change Long, PkId={},confItemIdStr={}",
                    rowDataBo.getPkId(), confItemIdStr);
            confItemRowDataBo = confItemRowDataMap.get(Long.parseLong(confItemIdStr));
        }
        // Without the owning main row no message can name it, so the cue keeps no text from this
        // method.
        if (confItemRowDataBo == null) {
            LOG.info("assemblyValidFailCueBoList,confItemIdStr={},ConfItemEntityNum={}", confItemIdStr, f7DataParamBo.getConfItemEntityNum());
            return;
        }
        String confItemEntityDataIde = ConfItemUtils.getEntityDataIde(ConfItemUtils.entityContainsProName(confItemMainEntityType, "name"),
                ConfItemUtils.entityContainsProName(confItemMainEntityType, "number"),
                confItemRowDataBo.getFieldBoList());
        rowDataValidCueBo.setConfItemEntityNumber(f7DataParamBo.getConfItemEntityNum())
                .setConfItemDataPkId(confItemRowDataBo.getPkId())
                .setConfItemDataIde(confItemEntityDataIde);
        rowDataValidCueBo.setEntityNumber(f7DataParamBo.getMainEntityNumber())
                .setEntityDataPkId(rowDataBo.getPkId())
                .setEntityDataIde(entityDataIde);
        String relEntityDataPkId = rowDataValidCueBo.getEntityDataPkId() != null
                ? rowDataValidCueBo.getEntityDataPkId().toString() : "";
        Object curEntryRowDataPkId = rowDataValidCueBo.getCurRowDataPkId();
        curEntryRowDataPkId = ObjectUtils.isEmpty(curEntryRowDataPkId) ? ""
                : curEntryRowDataPkId.toString();
        // Templates are chosen in order: entry multi value, entry single value, top-level single
        // value, top-level multi value; the entry flag comes from buildValidCueBoList.
        if (rowDataValidCueBo.getEntryOrSubEntryPro()
                && EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(f7DataParamBo.getFieldType())) {
            rowDataValidCueBo.
                    getMulF7ProNotExistsSb().
                    append(MessageFormat.format(TransferValidCueEnum.REL_ENTITY_ENTRY_MUL_F7.getValidCue(),
                            f7DataParamBo.getConfItemEntityNum(),
                            confItemRowDataBo.getPkId().toString(), confItemEntityDataIde,
                            f7DataParamBo.getMainEntityNumber(), entityDataIde,
                            rowDataValidCueBo.getEntryOrSubEntryName(), curEntryRowDataPkId,
                            f7FieldProInfoStr, getMulF7ValidFailSb(f7FieldNotExistList)));
        } else if (rowDataValidCueBo.getEntryOrSubEntryPro() && isBaseDataField(f7DataParamBo.getFieldType())) {
            rowDataValidCueBo.
                    getMulF7ProNotExistsSb().
                    append(MessageFormat.format(TransferValidCueEnum.REL_ENTITY_ENTRY_F7.getValidCue(),
                            f7DataParamBo.getConfItemEntityNum(),
                            confItemRowDataBo.getPkId().toString(), confItemEntityDataIde,
                            f7DataParamBo.getMainEntityNumber(), entityDataIde,
                            rowDataValidCueBo.getEntryOrSubEntryName(), curEntryRowDataPkId,
                            f7FieldProInfoStr,
                            getValidRelF7Info(f7DataParamBo, f7FieldNotExistList)));
        } else if (isBaseDataField(f7DataParamBo.getFieldType())) {
            if (CollectionUtils.isNotEmpty(f7FieldNotExistList)) {
                rowDataValidCueBo.
                        getF7ProNotExistsSb().
                        append(MessageFormat.format(
                                TransferValidCueEnum.REL_ENTITY_F7.getValidCue(),
                                f7DataParamBo.getConfItemEntityNum(),
                                confItemRowDataBo.getPkId().toString(), confItemEntityDataIde,
                                f7DataParamBo.getMainEntityNumber(), entityDataIde,
                                f7FieldProInfoStr, getValidRelF7Info(f7DataParamBo,
                                        f7FieldNotExistList)));
            }
            // Unlike the main-entity case, a related row can get both a missing-reference message
            // and an out-of-range message.
            if (CollectionUtils.isNotEmpty(buInCtrRangeNotExistList)) {
                rowDataValidCueBo.
                        getBuInCtrRangeNotExistSb().
                        append(MessageFormat.format(
                                TransferValidCueEnum.REL_ENTITY_F7_CTR.getValidCue(),
                                f7DataParamBo.getConfItemEntityNum(),
                                confItemRowDataBo.getPkId().toString(), confItemEntityDataIde,
                                f7DataParamBo.getMainEntityNumber(), rowDataBo.getPkId()));
            }
        } else if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(f7DataParamBo.getFieldType())) {
            // The top-level multi template takes the cue's entityDataPkId text, or "" when it is
            // null.
            rowDataValidCueBo.
                    getMulF7ProNotExistsSb().
                    append(MessageFormat.format(TransferValidCueEnum.REL_ENTITY_MUL_F7.getValidCue(),
                            f7DataParamBo.getConfItemEntityNum(),
                            confItemRowDataBo.getPkId().toString(), confItemEntityDataIde,
                            f7DataParamBo.getMainEntityNumber(), relEntityDataPkId,
                            f7FieldProInfoStr, getMulF7ValidFailSb(f7FieldNotExistList)));
        }
    }

    /**
     * Caches by entity number; a null metadata result is also stored, but since get then returns
     * null it is loaded again on the next call.
     */
    private MainEntityType getEntityMainType(String entityNumber) {
        MainEntityType confItemMainEntityType = entityTypeMap.get(entityNumber);
        if (confItemMainEntityType == null) {
            confItemMainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        }
        entityTypeMap.put(entityNumber, confItemMainEntityType);
        return confItemMainEntityType;
    }

    /**
     * The failed row is itself the main data, so its pk id becomes the main data pk id and no
     * owner lookup is needed.
     */
    public void assemblyConfItemValidFailCue(F7DataParamBo f7DataParamBo, RowDataValidCueBo rowDataValidCueBo, RowDataBo rowDataBo, String entityDataIde) {
        List<F7FieldValidBo> f7FieldValidBoList = rowDataValidCueBo.getF7FieldValidBoList();
        List<F7FieldValidBo> f7FieldNotExistList = f7FieldValidBoList.stream()
                .filter(f7FieldValidBo -> !f7FieldValidBo.isRelF7Exist())
                .collect(Collectors.toList());
        List<F7FieldValidBo> buInCtrRangeNotExistList = f7FieldValidBoList.stream()
                .filter(f7FieldValidBo -> !f7FieldValidBo.isBuInCtrRangeExist())
                .collect(Collectors.toList());
        String f7FieldNotExistStr = getF7FieldValidFailStr(f7FieldNotExistList, f7DataParamBo);
        rowDataValidCueBo.setConfItemDataPkId(rowDataBo.getPkId());
        if (rowDataValidCueBo.getEntryOrSubEntryPro() && EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(f7DataParamBo.getFieldType())) {
            // The entry row pk must be non-null here, because toString is called on it directly.
            Object entryOrSubEntryId = rowDataValidCueBo.getCurRowDataPkId().toString();
            rowDataValidCueBo.getMulF7ProNotExistsSb().
                    append(MessageFormat.format(TransferValidCueEnum.CONF_ENTRY_MUL_F7.getValidCue(),
                            f7DataParamBo.getConfItemEntityNum(),
                            rowDataBo.getPkId().toString(), entityDataIde,
                            rowDataValidCueBo.getEntryOrSubEntryName(), entryOrSubEntryId,
                            f7FieldNotExistStr, getMulF7ValidFailSb(f7FieldNotExistList)));
        } else if (rowDataValidCueBo.getEntryOrSubEntryPro() && isBaseDataField(f7DataParamBo.getFieldType())) {
            rowDataValidCueBo.getMulF7ProNotExistsSb().
                    append(MessageFormat.format(TransferValidCueEnum.CONF_ENTRY_F7.getValidCue(),
                            f7DataParamBo.getConfItemEntityNum(),
                            rowDataBo.getPkId().toString(), entityDataIde,
                            rowDataValidCueBo.getEntryOrSubEntryName(), rowDataValidCueBo.getCurRowDataPkId().toString(),
                            f7FieldNotExistStr,
                            getValidRelF7Info(f7DataParamBo, f7FieldNotExistList)));
        } else if (isBaseDataField(f7DataParamBo.getFieldType())) {
            // For top-level single values, a missing reference takes precedence: the out-of-range
            // message is built only when no reference is missing.
            if (CollectionUtils.isNotEmpty(f7FieldNotExistList)) {
                rowDataValidCueBo.getF7ProNotExistsSb().
                        append(MessageFormat.format(TransferValidCueEnum.CONF_F7.getValidCue(),
                                f7DataParamBo.getConfItemEntityNum(),
                                rowDataBo.getPkId().toString(), entityDataIde, f7FieldNotExistStr,
                                getValidRelF7Info(f7DataParamBo, f7FieldNotExistList)));
            } else if (CollectionUtils.isNotEmpty(buInCtrRangeNotExistList)) {
                rowDataValidCueBo.getBuInCtrRangeNotExistSb().
                        append(MessageFormat.format(TransferValidCueEnum.CONF_F7_CTR.getValidCue(),
                                f7DataParamBo.getConfItemEntityNum(),
                                rowDataBo.getPkId().toString(), entityDataIde));
            }
        } else if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(f7DataParamBo.getFieldType())) {
            rowDataValidCueBo.getMulF7ProNotExistsSb().
                    append(MessageFormat.format(TransferValidCueEnum.CONF_MUL_F7.getValidCue(),
                            f7DataParamBo.getConfItemEntityNum(),
                            rowDataBo.getPkId().toString(), entityDataIde,
                            f7FieldNotExistStr, getMulF7ValidFailSb(f7FieldNotExistList)));
        }
    }

    /**
     * Prefers the number last set on the parameter object and otherwise uses its pk id as text; a
     * null parameter gives "".
     */
    public String getValidRelF7Info(F7DataParamBo f7DataParamBo) {
        if (f7DataParamBo != null && StringUtils.isNotEmpty(f7DataParamBo.getF7NumberVal())) {
            return f7DataParamBo.getF7NumberVal();
        }
        return f7DataParamBo != null ? f7DataParamBo.getF7PkIdVal() + "" : "";
    }

    /**
     * Joins each missing result's number, or its related id when the number is empty, with ";" and
     * skips blanks: results with number "A01" and with id 1002 give "A01;1002". With nothing left,
     * it falls back to the parameter object's current values.
     */
    public String getValidRelF7Info(F7DataParamBo f7DataParamBo, List<F7FieldValidBo> f7FieldNotExistList) {
        // 优先 number 集合
        if (CollectionUtils.isNotEmpty(f7FieldNotExistList)) {
            StringBuilder sb = new StringBuilder();

            for (F7FieldValidBo bo : f7FieldNotExistList) {
                if (bo == null) continue;

                String num = bo.getF7NumberVal();
                String val;

                if (StringUtils.isNotEmpty(num)) {
                    val = num;
                } else if (bo.getF7RelId() != null) {
                    val = bo.getF7RelId().toString();
                } else {
                    val = "";
                }

                if (StringUtils.isEmpty(val)) continue;

                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(val);
            }

            if (sb.length() > 0) {
                return sb.toString();
            }
        }

        // number 为空时取 id
        return getValidRelF7Info(f7DataParamBo);
    }


    /**
     * Flattens the missing multi-value ids of all results, preferring numbers: {5:"A", 6:""} gives
     * "A;6". A result with no map is skipped, and an empty list gives "".
     */
    private String getMulF7ValidFailSb(List<F7FieldValidBo> f7FieldNotExistList) {
        List<String> displayValues = new ArrayList<>();

        for (F7FieldValidBo f7FieldValidBo : f7FieldNotExistList) {
            Map<Object, String> relF7IdVsNumMap = f7FieldValidBo.getRelF7IdVsNumMap();
            if (relF7IdVsNumMap == null) continue;

            for (Map.Entry<Object, String> entry : relF7IdVsNumMap.entrySet()) {
                Object id = entry.getKey();
                String num = entry.getValue();

                String display;

                // 优先使用 number
                if (StringUtils.isNotEmpty(num)) {
                    display = num;
                } else {
                    display = (id == null ? "" : id.toString());
                }

                if (StringUtils.isNotEmpty(display)) {
                    displayValues.add(display);
                }
            }
        }

        return String.join(";", displayValues);
    }


    /**
     * Each result appends its property name with the parameter's entity number and display name,
     * without separators: two results for property "org" on bos_org with display name D give
     * "org(bos_org-D)org(bos_org-D)".
     */
    public String getF7FieldValidFailStr(List<F7FieldValidBo> f7FieldValidBoList, F7DataParamBo f7DataParamBo) {
        StringBuilder f7FieldValidSb = new StringBuilder();
        f7FieldValidBoList.forEach(f7FieldValidBo ->
                f7FieldValidSb.append(f7FieldValidBo.getF7ProName()).append('(').append(f7DataParamBo.getF7EntityNumber()).
                        append("-").append(f7DataParamBo.getF7EntityDisplayName()).append(')'));
        return f7FieldValidSb.toString();
    }

    /**
     * 比较分录（含子分录）内的F7数据，能按编码匹配的更新为数据库id
     */
    private List<RowDataValidCueBo> comparisonEntryF7DataAndUpdate(F7DataParamBo f7DataParamBo, F7FieldValidBo f7FieldValidBo, List<RowDataBo> entryRowDataBoList, List<RowDataValidCueBo> entryRowDataValidCueBoList) {
        // Each entry row gets its own cue, and each checked field gets a serialized deep copy of
        // the template result, so one field's existence flags and ids never leak into another's.
        f7FieldValidBo.setF7ProDisplayName(f7DataParamBo.getF7ProDisplayName()).setDataPkId(f7FieldValidBo.getDataPkId());
        Set<Object> entryOrSubEntryIdSet = f7DataParamBo.getEntryOrSubEntryIdSet();
        for (RowDataBo entryRowBo : entryRowDataBoList) {
            //记录分录错误行
            RowDataValidCueBo entryRowDataValidCueBo = new RowDataValidCueBo(f7DataParamBo.getMainEntityNumber(), f7DataParamBo.getConfItemEntity());
            for (FieldBo entryFbo : entryRowBo.getFieldBoList()) {
                String entryFboType = entryFbo.getFieldType();
                // A field is skipped when it has no type, or when it is not base data, multi base
                // data or a sub-entry and its row is not among the entry ids gathered for an
                // item-class group.
                if (StringUtils.isEmpty(entryFboType)
                        || (!isBaseDataField(entryFboType)
                        && !EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(entryFboType)
                        && !EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(entryFboType)
                        && !entryOrSubEntryIdSet.contains(entryRowBo.getPkId()))) {
                    continue;
                }
                // SerializationUtils.clone copies through Java serialization, which requires
                // F7FieldValidBo to be Serializable and produces a fully independent copy.
                F7FieldValidBo entryF7FieldValidBo = SerializationUtils.clone(f7FieldValidBo);
                String fieldName = entryFbo.getFieldName();
                this.buildValidCueBo(f7DataParamBo, entryRowBo, entryRowDataValidCueBo, entryFbo.getFieldName());
                if (f7DataParamBo.getProName().equals(fieldName)) {
                    this.comparisonF7DataAndUpdate(entryFbo, f7DataParamBo, entryF7FieldValidBo, entryRowDataValidCueBo);
                } else if (EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(entryFboType)) {
                    // 递归嵌套分录簇
                    List<RowDataBo> subEntryRowDataBoList = ConfItemUtils.getRowDataBoList(entryFbo.getFieldValue());
                    // Sub-entry rows are checked with the same template and the same output list,
                    // then written back because their F7 ids may have been rewritten.
                    this.comparisonEntryF7DataAndUpdate(f7DataParamBo, f7FieldValidBo, subEntryRowDataBoList, entryRowDataValidCueBoList);
                    entryFbo.setFieldValue(subEntryRowDataBoList);
                }
                if (!entryF7FieldValidBo.isRelF7Exist()
                        && f7DataParamBo.getProName().equals(fieldName)) {
                    entryRowDataValidCueBo.getF7FieldValidBoList().add(entryF7FieldValidBo);
                    entryRowDataValidCueBo.setValidSuccess(Boolean.FALSE);
                }
            }
            // A failing entry cue records both the entry row pk and the top-level row pk, so the
            // failure can be traced from either level.
            if (!entryRowDataValidCueBo.getValidSuccess()) {
                entryRowDataValidCueBo.getAllFailRowIdSet().add(entryRowBo.getPkId());
                entryRowDataValidCueBo.getAllFailRowIdSet().add(f7DataParamBo.getEntityDataPkId());
                entryRowDataValidCueBoList.add(entryRowDataValidCueBo);
            }
        }
        return entryRowDataValidCueBoList;
    }

    /**
     * For single values, the number comes from the value's "number" key and falls back to the
     * second sub-field. The id, number and sub-fields are stored on the parameter object, where
     * compareF7Data and setF7BoValue read them.
     */
    private void comparisonF7DataAndUpdate(FieldBo fieldBo, F7DataParamBo f7DataParamBo, F7FieldValidBo f7FieldValidBo, RowDataValidCueBo entryRowDataValidCueBo) {
        Map<String, Object> dbF7EntityNumVsIdMap = f7DataParamBo.getDbRelF7NumVsIdMap();
        Set<Object> dbRelF7IdSet = f7DataParamBo.getDbRelF7IdSet();
        String fieldName = fieldBo.getFieldName();
        if (StringUtils.equals(fieldName, f7DataParamBo.getProName()) && isBaseDataField(fieldBo.getFieldType())) {
            List<FieldBo> f7FieldBoList = ConfItemUtils.getFieldBoList(fieldBo.getFieldValue());
            f7DataParamBo.setF7PkIdVal(f7FieldBoList.get(0).getFieldValue());
            Map<String, Object> f7Map = ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
            String numberValue = (String) f7Map.get("number");
            if (StringUtils.isEmpty(numberValue)) {
                if (f7FieldBoList.size() == 2) {
                    Object numFieldValue = f7FieldBoList.get(1).getFieldValue();
                    numberValue = numFieldValue != null ? numFieldValue.toString() : "";
                }
            }
            f7DataParamBo.setF7NumberVal(numberValue);
            f7DataParamBo.setF7FieldBoList(f7FieldBoList);
            entryRowDataValidCueBo.setF7FieldNumValue(numberValue);
            this.compareF7Data(fieldBo, f7DataParamBo, f7FieldValidBo);
        } else if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(fieldBo.getFieldType())
                && StringUtils.equals(fieldName, f7DataParamBo.getProName())) {
            // Multi values are compared item by item against the db id set and number map loaded
            // for this property.
            this.compareMulF7Data(fieldBo, f7FieldValidBo, dbF7EntityNumVsIdMap, dbRelF7IdSet);
        }
    }

    /**
     * Item-class values are checked the same way as plain base data: an id sub-field first, then
     * an optional number.
     */
    private boolean isBaseDataField(String fieldType) {
        return EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldType) ||
                EntityPropertyTypeEnum.ITEM_CLASS_PROP.getByType().equals(fieldType);
    }

    /**
     * Each multi-value row carries its reference in an "fbasedataid" sub-field. Ids missing from
     * the db are recovered by number when the entity has numbers: id 5 with number "A01" and db
     * {"A01":9} is rewritten to 9.
     */
    private void compareMulF7Data(FieldBo fieldBo, F7FieldValidBo f7FieldValidBo, Map<String, Object> dbF7EntityNumVsIdMap, Set<Object> dbRelF7IdSet) {
        List<RowDataBo> mulRowDataBoList = ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue());
        Map<Object, String> failRelF7IdVsNumMap = f7FieldValidBo.getRelF7IdVsNumMap();
        boolean isContainerNumber = ConfItemUtils.entityContainsNumber(MetadataUtils.getMainEntityType(f7FieldValidBo.getF7EntityNumber()));
        for (RowDataBo mulRowDataBo : mulRowDataBoList) {
            List<FieldBo> mulFieldBoList = mulRowDataBo.getFieldBoList();
            for (FieldBo mulFieldBo : mulFieldBoList) {
                String mulFieldName = mulFieldBo.getFieldName();
                if (!"fbasedataid".equals(mulFieldName)) {
                    continue;
                }
                List<FieldBo> mulBaseFieldBoList = ConfItemUtils.getFieldBoList(mulFieldBo.getFieldValue());
                Object pkIdValue = mulBaseFieldBoList.get(0).getFieldValue();
                String numberValue = mulBaseFieldBoList.size() == 2 ? (mulBaseFieldBoList.get(1).getFieldValue() != null ? mulBaseFieldBoList.get(1).getFieldValue().toString() : "") :
                        "";
                if (!dbRelF7IdSetContainerPkId(dbRelF7IdSet, pkIdValue)) {
                    Object dbRelF7PkId = isContainerNumber && StringUtils.isNotEmpty(numberValue) ? dbF7EntityNumVsIdMap.get(numberValue) : null;
                    if (dbRelF7PkId != null) {
                        mulBaseFieldBoList.get(0).setFieldValue(dbRelF7PkId);
                        mulBaseFieldBoList.get(0).setRelF7IdVal(dbRelF7PkId);
                        mulFieldBo.setFieldValue(mulBaseFieldBoList);
                        mulFieldBo.setRelF7IdVal(dbRelF7PkId);
                    } else {
                        // An id that cannot be recovered marks the whole field missing, and its id
                        // and number are kept for compareF7InDbData and for the message: id 6 with
                        // no number is stored as {6:""}.
                        f7FieldValidBo.setRelF7Exist(false);
                        failRelF7IdVsNumMap.put(pkIdValue, StringUtils.isNotEmpty(numberValue) ? numberValue : "");
                        f7FieldValidBo.setParentId(fieldBo.getParentId());
                    }
                }
            }
        }
        // Writes the possibly rewritten value rows back so the field holds updated ids instead of
        // the original JSON form.
        fieldBo.setFieldValue(mulRowDataBoList);
    }

    /**
     * There are three outcomes: an id match keeps the value; a number match rewrites it to the db
     * id, so packet 1001 "A01" with db {"A01":2002} becomes 2002; anything else is marked missing
     * with its id, number and parent kept for messages.
     */
    private void compareF7Data(FieldBo fieldBo, F7DataParamBo f7DataParamBo, F7FieldValidBo f7FieldValidBo) {
        Object f7PkIdVal = f7DataParamBo.getF7PkIdVal();
        Set<Object> dbRelF7IdSet = f7DataParamBo.getDbRelF7IdSet();
        String f7NumberVal = f7DataParamBo.getF7NumberVal();
        Map<String, Object> dbRelF7NumVsIdMap = f7DataParamBo.getDbRelF7NumVsIdMap();
        Set<String> dbRelF7NumSet = dbRelF7NumVsIdMap.keySet();
        String proName = f7DataParamBo.getProName();
        List<FieldBo> f7FieldBoList = f7DataParamBo.getF7FieldBoList();
        //如果id满足匹配插入
        if (dbRelF7IdSetContainerPkId(dbRelF7IdSet, f7PkIdVal)) {
            f7FieldValidBo.setRelF7Exist(true);
            f7FieldValidBo.setF7RelId(f7PkIdVal);
            return;
        }
        //如果number满足匹配插入
        if (CollectionUtils.isNotEmpty(dbRelF7NumSet)
                && dbRelF7NumSet.contains(f7NumberVal)) {
            this.setF7BoValue(fieldBo, f7FieldValidBo, f7DataParamBo);
            return;
        }
        f7FieldValidBo.setRelF7Exist(false);
        f7FieldValidBo.setF7RelId(f7PkIdVal);
        f7FieldValidBo.setF7NumberVal(f7NumberVal);
        f7FieldValidBo.setParentId(fieldBo.getParentId());
        //如果F7字段在系统用户远程参照，则F7不存在的情况下，直接替换为当前用户
        if (this.isSysPersonPro(f7DataParamBo) && EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(f7DataParamBo.getFieldType())) {
            LOG.info("comparisonF7DataAndUpdate isSysPersonField,proName={},f7PkIdVal={},f7NumberVal={},dbRelF7IdSet={},dbRelF7NumSet={}",
                    proName, f7PkIdVal, f7NumberVal, dbRelF7IdSet, dbRelF7NumSet);
            if (!f7FieldValidBo.isRelF7Exist()) {
                this.setSysPersonIdAndNumNoExistF7(fieldBo, f7FieldValidBo, f7FieldBoList);
            }
            f7FieldValidBo.setRelF7Exist(true);
        }
    }

    /**
     * fastjson parses small integers as Integer, while database ids are Long, and Integer 1001
     * does not equal Long 1001, so the value is widened before the contains check.
     */
    private boolean dbRelF7IdSetContainerPkId(Set<Object> dbRelF7IdSet, Object f7PkIdVal) {
        if (f7PkIdVal instanceof Integer) {
            f7PkIdVal = Long.parseLong(f7PkIdVal.toString());
        }
        return dbRelF7IdSet.contains(f7PkIdVal);
    }

    /**
     * Replaces the packet id with the db id found by number in the first sub-field, in the field's
     * related id and in its value, then marks the reference as existing with the new id.
     */
    private void setF7BoValue(FieldBo fieldBo, F7FieldValidBo f7FieldValidBo, F7DataParamBo f7DataParamBo) {
        Map<String, Object> dbRelF7NumVsIdMap = f7DataParamBo.getDbRelF7NumVsIdMap();
        String f7NumberVal = f7DataParamBo.getF7NumberVal();
        Object dbF7Id = dbRelF7NumVsIdMap.get(f7NumberVal);
        // The old-to-new id pair is kept only for base-data-controlled entities, and is keyed by
        // the field's related id value before the rewrite.
        if (MetadataUtils.checkBaseDataCtrl(f7DataParamBo.getMainEntityNumber())) {
            this.relOrgF7OldIdVsNewIdMap.put(fieldBo.getRelF7IdVal(), dbF7Id);
        }
        f7DataParamBo.getF7FieldBoList().get(0).setFieldValue(dbF7Id);
        f7DataParamBo.getF7FieldBoList().get(0).setRelF7IdVal(dbF7Id);
        fieldBo.setRelF7IdVal(dbF7Id);
        fieldBo.setFieldValue(f7DataParamBo.getF7FieldBoList());
        f7FieldValidBo.setRelF7Exist(true);
        f7FieldValidBo.setF7RelId(dbF7Id);
    }

    /**
     * Only the id is replaced by the current user's id; the number sub-field keeps its packet
     * value.
     */
    private void setSysPersonIdAndNumNoExistF7(FieldBo fieldBo, F7FieldValidBo f7FieldValidBo, List<FieldBo> f7BoList) {
        f7FieldValidBo.setRelF7Exist(true);
        fieldBo.setRelF7IdVal(curUserId);
        f7BoList.get(0).setFieldValue(curUserId);
        f7BoList.get(0).setRelF7IdVal(curUserId);
        fieldBo.setFieldValue(f7BoList);
    }

    /**
     * 汇总行数据中F7字段的id和编码，构建F7查询过滤参数
     */
    private EntityRelF7FilterParamBo getEntityRelF7FilterBo(String relEntityNumber, List<RowDataBo> rowDataBoList, String relFieldName) {
        // Collects every id and number of the property across all rows, so one query can match by
        // either. A value [1001, "A01"] contributes id 1001 and number "A01".
        EntityRelF7FilterParamBo relF7FilterBo = new EntityRelF7FilterParamBo(relEntityNumber, relFieldName);
        if (CollectionUtils.isEmpty(rowDataBoList)) {
            return relF7FilterBo;
        }
        List<FieldBo> relF7FieldBoList = ConfItemUtils.getRelF7FieldBoByPropName(rowDataBoList, relFieldName);
        Set<Object> idSet = new HashSet<>(16);
        Set<String> numSet = new HashSet<>(16);
        for (FieldBo f7FieldBo : relF7FieldBoList) {
            Object relF7IdVal = f7FieldBo.getRelF7IdVal();
            List<FieldBo> f7FieldBoList = new ArrayList<>(10);
            String fieldType = f7FieldBo.getFieldType();
            if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(fieldType)) {
                // Multi values must still be in their raw JSONArray form here; this runs before
                // the comparisons that replace them with row lists.
                JSONArray jsonArray = (JSONArray) f7FieldBo.getFieldValue();
                for (Object obj : jsonArray) {
                    JSONObject jsonObject = JSONObject.parseObject(obj.toString());
                    List<FieldBo> fieldBoList = JSONArray.parseArray(jsonObject.getString("fieldBoList"), FieldBo.class);
                    List<FieldBo> baseF7FieldBoList = fieldBoList.stream()
                            .filter(fieldBo -> "fbasedataid".equals(fieldBo.getFieldName()))
                            .collect(Collectors.toList());
                    f7FieldBoList.addAll(baseF7FieldBoList);
                }
            } else {
                f7FieldBoList = ConfItemUtils.getFieldBoList(f7FieldBo.getFieldValue());
            }
            // Sub-fields named "id" give ids, "fbasedataid" gives both an id and a number from its
            // map, and any other non-null sub-field is taken as a number.
            for (FieldBo f7Bo : f7FieldBoList) {
                if ("id".equals(f7Bo.getFieldName())
                        && f7Bo.getFieldValue() != null) {
                    idSet.add(f7Bo.getFieldValue());
                } else if ("fbasedataid".equals(f7Bo.getFieldName())
                        && f7Bo.getFieldValue() != null) {
                    Map<String, Object> singleF7Map = ConfItemUtils.getSingleF7Map(f7Bo.getFieldValue());
                    idSet.add(singleF7Map.get("id"));
                    numSet.add((String) singleF7Map.get("number"));
                } else if (f7Bo.getFieldValue() != null) {
                    numSet.add(f7Bo.getFieldValue().toString());
                }
            }
            // A value with no sub-fields falls back to the field's related id value, so it can
            // still be looked up.
            if (CollectionUtils.isEmpty(f7FieldBoList)) {
                relF7FilterBo.getIdList().add(relF7IdVal);
            }
        }
        relF7FilterBo.getIdList().addAll(idSet);
        relF7FilterBo.getNumberList().addAll(numSet);
        return relF7FilterBo;
    }

    /**
     * dbEntityDynList must carry id, boid and iscurrentversion. Non-current db versions absent
     * from the packet are found, rebuilt as rows and reference-checked. Example: db versions 10
     * (current), 11 and 12 of one boid with 10 and 11 in the packet leave 12 to check.
     */
    public void validNeedAllHisData(RowDataUpParamBo rowDataUpParamBo, List<DynamicObject> dbEntityDynList,
                                    List<RowDataBo> entityRowDataBoList) {
        String entityNumber = rowDataUpParamBo.getEntityNumber();
        //包内数据id
        Set<Object> dataPkIdSet = entityRowDataBoList.stream().map(RowDataBo::getPkId).collect(Collectors.toSet());
        List<Object> dbHisDataIdList = dbEntityDynList.stream()
                .filter(dyn -> !dyn.getBoolean("iscurrentversion")
                        && !dataPkIdSet.contains(dyn.get("id")))
                .map(dyn -> dyn.get("id"))
                .collect(Collectors.toList());

        // All db rows, current ones included, are grouped by boid; buildErrIdSetInDbData later
        // takes every version id of a matching boid from this grouping.
        Map<Long, List<DynamicObject>> hisBoDataMap = dbEntityDynList.stream()
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("boid")));

        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(rowDataUpParamBo.getEntityNumber());
        DynamicObject[] dbHisDynArr = entityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", dbHisDataIdList)});
        //验证保存的历史数据
        List<DynamicObject> dbVidNotExistInPacketDataList = dbEntityDynList.stream()
                .filter(dyn -> !dyn.getBoolean("iscurrentversion")
                        && !dataPkIdSet.contains(dyn.get("id")))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(dbVidNotExistInPacketDataList)) {
            IDataEntityType dynEntityType = MetadataUtils.getMainEntityType(entityNumber);
            List<Object> notExistPkIdList = dbVidNotExistInPacketDataList.stream()
                    .map(dyn -> dyn.get("id")).collect(Collectors.toList());
            Map<Object, Long> packetDataPkIdVsBoIdMap = dbVidNotExistInPacketDataList.stream()
                    .collect(Collectors.toMap(dyn -> dyn.get("id"), dyn -> dyn.getLong("boid")));

            List<RowDataBo> targetRowDataBoList = new ArrayList<>(10);
            // The shared entityBo is cleared and switched to this history mode before rebuilding,
            // so rows from an earlier call are not mixed in.
            entityBo.getRowDataBoList().clear();
            //构建对应的历史实体
            entityBo.setHisMod(rowDataUpParamBo.getHisMod());
            entityBo.handleDataInfo(dbHisDynArr);
            entityBo.handleStructLongId(new ArrayList<>());
            targetRowDataBoList.addAll(entityBo.getRowDataBoList());
            rowDataUpParamBo.setHisTargetRowDataBoList(targetRowDataBoList);
            rowDataUpParamBo.getDbHisBoDataMap().putAll(hisBoDataMap);
            LOG.info("validNeedAllHisData,entityNumber={},notExistPkIdList={}", entityNumber, notExistPkIdList);
            Map<Object, BaseDataCheckRefrenceResult> cheRelResultMap
                    = ConfItemUtils.checkRef((BasedataEntityType) dynEntityType,
                    notExistPkIdList.toArray(new Object[0]));
            // With no reference results nothing is reported, and the parameter's existing error
            // message is left untouched.
            if (cheRelResultMap == null || cheRelResultMap.size() == 0) {
                LOG.info("validNeedAllHisData,entityNumber={},notExistPkIdList={},is not had rel id.",
                        entityNumber, notExistPkIdList);
                return;
            }
            this.assemblyHisEntityErrMsg(rowDataUpParamBo, entityRowDataBoList, packetDataPkIdVsBoIdMap, cheRelResultMap);
        }
    }

    /**
     * For each referenced missing version, its rebuilt rows of the same boid are matched by key
     * fields against packet rows. Each match adds error ids and one message line, and the joined
     * lines replace the parameter's error message.
     */
    public void assemblyHisEntityErrMsg(RowDataUpParamBo rowDataUpParamBo,
                                        List<RowDataBo> entityRowDataBoList,
                                        Map<Object, Long> packetDataPkIdVsBoIdMap,
                                        Map<Object, BaseDataCheckRefrenceResult> cheRelResultMap) {
        List<RowDataBo> hisTargetRowDataBoList = rowDataUpParamBo.getHisTargetRowDataBoList();
        String entityNumber = rowDataUpParamBo.getEntityNumber();
        Set<String> keyFieldSet = rowDataUpParamBo.getKeyFieldSet();
        //包内历史数据的key,Object数据行id
        Map<String, Set<Object>> hisKeySetVsIdMap = this.getOldHisDataPkMap(entityRowDataBoList, keyFieldSet);
        //历史实体的id信息
        Map<Long, List<RowDataBo>> hisRelDataMap = hisTargetRowDataBoList
                .stream()
                .filter(rowDataBo -> !rowDataBo.getBoId().equals(rowDataBo.getPkId()))
                .collect(Collectors.groupingBy(RowDataBo::getBoId));
        StringBuilder cheHisErrCueMsgSb = new StringBuilder();
        //实体数据pkId
        Set<Object> cheErrAllPkIdSet = rowDataUpParamBo.getCheErrPkIdSet();
        //成品实体数据pkId
        Set<Object> cheErrConfItemPkIdSet = rowDataUpParamBo.getCheErrConfItemPkIdSet();
        //组装提示数据
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        boolean isContainerNumber = ConfItemUtils.entityContainsNumber(mainEntityType);
        boolean isContainerName = ConfItemUtils.entityContainsProName(mainEntityType, "name");
        for (Map.Entry<Object, BaseDataCheckRefrenceResult> relEntry : cheRelResultMap.entrySet()) {
            if (!relEntry.getValue().isRefence()) {
                continue;
            }
            Long packetDataBoId = packetDataPkIdVsBoIdMap.get(relEntry.getKey());
            List<RowDataBo> rowDataBoList = hisRelDataMap.get(packetDataBoId);
            if (CollectionUtils.isEmpty(rowDataBoList)) {
                LOG.info("packetDataBoId={}", packetDataBoId);
                continue;
            }
            LOG.info("compareMainEntityAndUpId,,ConfItemNumber={},EntityNumber={},relPkId={}",
                    rowDataUpParamBo.getConfItemNumber(),
                    rowDataUpParamBo.getEntityNumber(), relEntry.getKey());
            for (RowDataBo rowDataBo : rowDataBoList) {
                String notExistRowDataStructId = rowDataBo.getStructLongId();
                String confItemPkId = notExistRowDataStructId.split("!")[0];
                String entityDataIde = ConfItemUtils.getEntityDataIde(isContainerName,
                        isContainerNumber, rowDataBo.getFieldBoList());

                StringBuilder dataRowKeyField
                        = this.getDataRowKeyField(keyFieldSet, rowDataBo.getFieldBoList());
                // A rebuilt row with no key match in the packet has no packet counterpart to
                // blame, so it produces no message.
                if (!hisKeySetVsIdMap.containsKey(dataRowKeyField.toString())) {
                    LOG.info("compareMainEntityAndUpId,his data,ConfItemNumber={},EntityNumber={},pkId={},dataRowKeyField={}",
                            rowDataUpParamBo.getConfItemNumber(),
                            rowDataUpParamBo.getEntityNumber(), rowDataBo.getPkId(), dataRowKeyField);
                    continue;
                }
                if (StringUtils.isEmpty(notExistRowDataStructId)) {
                    LOG.info("compareMainEntityAndUpId,his data,ConfItemNumber={},EntityNumber={},pkId={}",
                            rowDataUpParamBo.getConfItemNumber(),
                            rowDataUpParamBo.getEntityNumber(), rowDataBo.getPkId());
                }
                String relMsg = ConfItemUtils.buildRefMessage(relEntry.getValue());
                // Adds the packet ids sharing the row's key, then every db version id under boids
                // whose rebuilt row has the same key, to both error id sets.
                this.addErrIdSet(keyFieldSet, hisKeySetVsIdMap,
                        cheErrAllPkIdSet, cheErrConfItemPkIdSet, rowDataBo);
                this.buildErrIdSetInDbData(rowDataUpParamBo, hisKeySetVsIdMap,
                        this.getDataRowKeyField(keyFieldSet, rowDataBo.getFieldBoList()));
                String hisRelCheCueErrMsg;
                if (rowDataUpParamBo.getRelEntity()) {
                    // For related entities, the owning main row is found under a Long key parsed
                    // from the struct long id prefix, so confItemRowDataMap must hold that row
                    // under a Long pk.
                    RowDataBo confItemRowDataBo = confItemRowDataMap.get(Long.parseLong(confItemPkId));
                    String confItemEntityDataIde = ConfItemUtils.getEntityDataIde(isContainerName,
                            isContainerNumber, confItemRowDataBo.getFieldBoList());
                    hisRelCheCueErrMsg = MessageFormat.
                            format(TransferValidCueEnum.NOT_ALL_HIS_CONF_ITEM_REL_ENTITY_REL.getValidCue(),
                                    rowDataUpParamBo.getConfItemNumber(),
                                    confItemRowDataBo.getPkId().toString(), confItemEntityDataIde,
                                    entityNumber, rowDataBo.getPkId(), relMsg);
                } else {
                    hisRelCheCueErrMsg = MessageFormat.
                            format(TransferValidCueEnum.NOT_ALL_HIS_CONF_ITEM_REL.getValidCue(),
                                    rowDataUpParamBo.getConfItemNumber(),
                                    rowDataBo.getPkId().toString(), entityDataIde, relMsg);
                }
                cheHisErrCueMsgSb.append(hisRelCheCueErrMsg).append("\r\n");

            }
        }
        if (cheHisErrCueMsgSb.length() > 0) {
            // Drops the final "\r\n" separator: "a\r\nb\r\n" becomes "a\r\nb".
            cheHisErrCueMsgSb.setLength(cheHisErrCueMsgSb.length() - "\r\n".length());
        }
        LOG.info("assemblyHisEntityErrMsg,isRefence.vids={},cheErrConfItemPkIdSet={},cheHisErrCueMsgSb={}",
                cheErrAllPkIdSet, cheErrConfItemPkIdSet, cheHisErrCueMsgSb);
        rowDataUpParamBo.setCheckErrCueMsg(cheHisErrCueMsgSb.toString());
    }

    /**
     * 将数据库中关键字段与当前数据一致的历史数据id加入错误id集合
     */
    private void buildErrIdSetInDbData(RowDataUpParamBo rowDataUpParamBo, Map<String, Set<Object>> hisKeySetVsIdMap, StringBuilder dataRowKeyField) {
        // For each rebuilt history row whose key equals the given key, every db version id of its
        // boid is added to both error id sets.
        Set<String> keyFieldSet = rowDataUpParamBo.getKeyFieldSet();
        Set<Object> cheErrConfItemPkIdSet = rowDataUpParamBo.getCheErrConfItemPkIdSet();
        Set<Object> cheErrPkIdSet = rowDataUpParamBo.getCheErrPkIdSet();
        Map<Long, List<DynamicObject>> dbHisBoDataMap = rowDataUpParamBo.getDbHisBoDataMap();
        List<RowDataBo> hisTargetRowDataBoList = rowDataUpParamBo.getHisTargetRowDataBoList();
        for (RowDataBo rowDataBo : hisTargetRowDataBoList) {
            StringBuilder targetDataRowKeyFieldSb
                    = this.getDataRowKeyField(keyFieldSet, rowDataBo.getFieldBoList());
            if (hisKeySetVsIdMap.containsKey(targetDataRowKeyFieldSb.toString())) {
                Long boId = rowDataBo.getBoId();
                List<DynamicObject> dbDynList = dbHisBoDataMap.get(boId);
                if (!CollectionUtils.isEmpty(dbDynList)
                        && StringUtils.equals(dataRowKeyField.toString(), targetDataRowKeyFieldSb.toString())) {
                    Set<Object> idSet = dbDynList.stream().map(dyn -> dyn.get("id")).
                            collect(Collectors.toSet());
                    cheErrConfItemPkIdSet.addAll(idSet);
                    cheErrPkIdSet.addAll(idSet);


                }
            }
        }
    }

    /**
     * The ids collected for this row's key in the packet are added to both error id sets; a row
     * whose key is absent adds nothing.
     */
    private void addErrIdSet(Set<String> keyFieldSet,
                             Map<String, Set<Object>> hisKeySetVsIdMap,
                             Set<Object> cheErrAllPkIdSet,
                             Set<Object> cheErrConfItemPkIdSet,
                             RowDataBo rowDataBo) {
        StringBuilder keySb = this.getDataRowKeyField(keyFieldSet, rowDataBo.getFieldBoList());
        if (hisKeySetVsIdMap.containsKey(keySb.toString())) {
            cheErrConfItemPkIdSet.addAll(hisKeySetVsIdMap.get(keySb.toString()));
            cheErrAllPkIdSet.addAll(hisKeySetVsIdMap.get(keySb.toString()));
        }
    }

    /**
     * 按关键字段组合key汇总包内数据id
     */
    private Map<String, Set<Object>> getOldHisDataPkMap(List<RowDataBo> entityRowDataBoList, Set<String> keyFieldSet) {
        // Groups packet row ids by key: two rows with number "A01" under keyFieldSet {number} give
        // {"A01_":{pk1, pk2}}; rows with an empty key are left out.
        Map<String, Set<Object>> hisKeySetVsIdMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(entityRowDataBoList)) {
            return hisKeySetVsIdMap;
        }
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            StringBuilder keySb = this.getDataRowKeyField(keyFieldSet, fieldBoList);
            if (StringUtils.isNotEmpty(keySb.toString())) {
                hisKeySetVsIdMap.putIfAbsent(keySb.toString(), new HashSet<>(16));
                Set<Object> idSet = hisKeySetVsIdMap.get(keySb.toString());
                idSet.add(rowDataBo.getPkId());
            }
        }
        return hisKeySetVsIdMap;
    }

    /**
     * Builds a key from the row's key fields, skipping boid and id, in field-list order with "_"
     * after each value. A base data value contributes its number, or its id when the number is
     * empty.
     */
    public StringBuilder getDataRowKeyField(Set<String> keyFieldSet,
                                            List<FieldBo> fieldBoList) {
        StringBuilder keySb = new StringBuilder();
        if (CollectionUtils.isEmpty(fieldBoList)) {
            return keySb;
        }
        for (FieldBo fieldBo : fieldBoList) {
            if (!"boid".equals(fieldBo.getFieldName())
                    && !"id".equals(fieldBo.getFieldName())
                    && keyFieldSet.contains(fieldBo.getFieldName())) {
                String fieldType = fieldBo.getFieldType();
                Object newFieldValue = fieldBo.getFieldValue();
                if (StringUtils.isNotEmpty(fieldType)
                        && EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldType)) {
                    Map<String, Object> f7Map = ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
                    newFieldValue = StringUtils.isNotEmpty((String) f7Map.get("number")) ? f7Map.get("number") : f7Map.get("id");
                }
                // Example: keyFieldSet {number, org} with number "A01" and org {id 5, number "O1"}
                // gives "A01_O1_"; a null value appends "null_", as StringBuilder does for null.
                keySb.append(newFieldValue).append("_");
            }
        }
        return keySb;
    }

    /**
     * 检验数据包内部存在相同的IDS
     */
    public void validPacketPkIdRepeat(RowDataUpParamBo rowDataUpParamBo) {
        // Groups packet rows by pk id; each pk shared by more than one row is added to the error
        // id set and gets a message line.
        List<RowDataBo> entityRowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        if (CollectionUtils.isEmpty(entityRowDataBoList)) {
            return;
        }
        Set<Object> cheErrAllPkIdSet = rowDataUpParamBo.getCheErrPkIdSet();
        Map<Object, List<RowDataBo>> pkIdGroupBoListMap = entityRowDataBoList.stream().
                collect(Collectors.groupingBy(RowDataBo::getPkId));
        // The localized template takes {0} the entity number, {1} the pk id and {2} the identities
        // of the conflicting rows.
        String entityCueDesc = ResManager.loadKDString("实体为{0}，数据id为{1}，数据标识为{2}发生主键冲突，请检查后重新打包传输同步。", "ConfItemValidBo_2", "hdtc-hrcc-business", new Object[0]);
        String entityNumber = rowDataUpParamBo.getEntityNumber();
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        boolean isContainerNumber = ConfItemUtils.entityContainsNumber(mainEntityType);
        boolean isContainerName = ConfItemUtils.entityContainsProName(mainEntityType, "name");
        StringBuilder idRepeatCueSb = new StringBuilder();
        for (Map.Entry<Object, List<RowDataBo>> boEntry : pkIdGroupBoListMap.entrySet()) {
            Object pkId = boEntry.getKey();
            List<RowDataBo> rowDataList = boEntry.getValue();
            if (rowDataList.size() > 1) {
                cheErrAllPkIdSet.add(pkId);
                StringBuilder repeatIdDataIdeSb = new StringBuilder();
                for (RowDataBo rowDataBo : rowDataList) {
                    repeatIdDataIdeSb.
                            append(ConfItemUtils.getEntityDataIde(isContainerName,
                                    isContainerNumber, rowDataBo.getFieldBoList())).append(';');
                }
                // Cutting at the last ";" drops the trailing separator: rows identified as "A" and
                // "B" give "A;B".
                String repeatIdDataIde = repeatIdDataIdeSb.substring(0,
                        repeatIdDataIdeSb.lastIndexOf(";"));
                idRepeatCueSb.
                        append(MessageFormat.format(entityCueDesc,
                                entityNumber, pkId.toString(),
                                repeatIdDataIde)).append("\r\n");
            }
        }
        StringBuilder errMsgSb = new StringBuilder();
        // The earlier message and the duplicate lines are joined with "\r\n" only when both exist;
        // with neither, the message is set to "".
        if (StringUtils.isNotEmpty(rowDataUpParamBo.getCheckErrCueMsg())) {
            errMsgSb.append(rowDataUpParamBo.getCheckErrCueMsg());
        }
        if (StringUtils.isNotEmpty(rowDataUpParamBo.getCheckErrCueMsg())
                && StringUtils.isNotEmpty(idRepeatCueSb.toString())) {
            errMsgSb.append("\r\n").append(idRepeatCueSb);
        } else if (StringUtils.isNotEmpty(idRepeatCueSb.toString())) {
            errMsgSb.append(idRepeatCueSb);
        }
        rowDataUpParamBo.setCheckErrCueMsg(errMsgSb.toString());
    }

    public String getConfItemEntityNumber() {
        return confItemEntityNumber;
    }

    public void setConfItemEntityNumber(String confItemEntityNumber) {
        this.confItemEntityNumber = confItemEntityNumber;
    }

    public boolean isAllSuccess() {
        return isAllSuccess;
    }

    public void setAllSuccess(boolean allSuccess) {
        isAllSuccess = allSuccess;
    }

    public List<RowDataValidCueBo> getF7RowDataValidCueBoList() {
        return f7RowDataValidCueBoList;
    }

    public void setF7RowDataValidCueBoList(List<RowDataValidCueBo> f7RowDataValidCueBoList) {
        this.f7RowDataValidCueBoList = f7RowDataValidCueBoList;
    }

    /**
     * Returns the live map rather than a copy, so callers see and can change the rows this
     * instance validates against.
     */
    public Map<String, List<RowDataBo>> getEntityRowDataBoMap() {
        return entityRowDataBoMap;
    }

    /**
     * Returns the live map of old-to-new F7 ids built by setF7BoValue during validation.
     */
    public Map<Object, Object> getRelOrgF7OldIdVsNewIdMap() {
        return relOrgF7OldIdVsNewIdMap;
    }

    /**
     * Returns the live map that assemblyHisEntityErrMsg also reads, so changes made by callers
     * affect later message assembly.
     */
    public Map<Object, RowDataBo> getConfItemRowDataMap() {
        return confItemRowDataMap;
    }
}
