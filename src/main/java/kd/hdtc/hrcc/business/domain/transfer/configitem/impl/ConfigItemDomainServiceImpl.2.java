/*
 * Gathers the data of a configuration item for transfer and recursively pulls in the HR
 * configuration items it references. getConfItemData loads the item's config record, fills the
 * transfer parameters, and builds the main and sub-entity rows into a MainEntityBo. It then
 * follows each F7 reference field to another HR config item and recurses one level deeper for the
 * referenced ids, up to a depth of 50, appending every result to one shared list. References to
 * system preset config items are not recursed into; they are gathered as SysConfItemBo entries on
 * the main bo. The instance's collections persist across the recursive calls, so ids packaged at
 * one level are filtered out at later levels.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;
import com.alibaba.fastjson.JSONArray;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.TransferValidCueEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.SysConfItemBo;
import kd.hdtc.hrcc.business.domain.common.entity.IBosEntityObjectEntityService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.ISysConfItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;
import kd.hdtc.hrcc.common.model.ConfItemMicroserviceInfo;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Instances keep mutable collections that getConfItemData fills, so data from earlier calls on the
 * same instance affects the filtering done in later calls.
 */
public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);

    /**
     * Supplies the empty relation entity config objects that structRelEntitySaveEntityMap fills.
     */
    private final IConfigItemRelEntityService relEntityConfService = ServiceFactory.getService(IConfigItemRelEntityService.class);

    /**
     * Resolves entity objects by number for handleRelConfigItem; an empty result there makes that
     * method return null.
     */
    private final IBosEntityObjectEntityService bosEntityObjectEntityService = ServiceFactory.createInstance(IBosEntityObjectEntityService.class);

    /**
     * Reports the ids already chosen for a data packet and entity, which filterFieldIdValueList
     * drops so they are not packaged twice.
     */
    private final ISysConfItemDomainService sysConfItemDomainService = ServiceFactory.getService(ISysConfItemDomainService.class);

    /**
     * 主业务表配置项业务表实体编码
     */
    private final Set<String> confItemEntityNumSet = new HashSet<>(16);
    /**
     * 所有配置项业务表实体编码
     */
    private final List<String> allConfItemEntityNumList = new ArrayList<>(10);

    /**
     * 配置项单据主键集合
     */
    private final Map<String, Set<Object>> confItemEntityIdSetMap = new HashMap<>(16);

    /**
     * 构建长编码，按父级链路以"!"拼接
     *
     * @param relEntityConfMap 关联实体配置Map
     * @param parent           当前节点
     * @return 长编码
     */
    private String structLongNumber(Map<Long, DynamicObject> relEntityConfMap, DynamicObject parent) {
        // Walks up the pid chain recursively, so every ancestor must be present in
        // relEntityConfMap; a missing ancestor leaves a null node for the next call.
        long parentId = parent.getLong("id");
        long pid = parent.getLong("pid");
        // A pid of 0 marks the root and ends the recursion.
        if (pid == 0L) {
            return ID.toStringId(parentId);
        }
        // For example, node 3 with pid 2, where node 2 has pid 0, yields the string id of 2, then
        // "!", then the string id of 3, so the root comes first.
        return structLongNumber(relEntityConfMap, relEntityConfMap.get(pid)) + "!" + ID.toStringId(parentId);
    }

    /**
     * 构建待保存的关联实体配置并放入relEntityConfMap
     *
     * @param relEntityConfMap 关联实体配置Map
     * @param dyn              配置项dyn
     * @param newDyn           新配置项dyn
     * @param relEntityList    关联实体数据
     */
    private void structRelEntitySaveEntityMap(Map<Long, DynamicObject> relEntityConfMap, DynamicObject dyn,
                                              DynamicObject newDyn, List<Map<String, Object>> relEntityList) {
        // The current user is read once and used as the creator of every relation row built below.
        long currUserId = RequestContext.get().getCurrUserId();
        relEntityList.forEach(rel -> {
            DynamicObject relEntity = relEntityConfService.generateEmptyDynamicObject();
            Long id = (Long) rel.get("id");
            relEntity.set("id", id);
            Long pid = (Long) rel.get("pid");
            // A child's parent and long number come from relEntityConfMap, so parents must appear
            // earlier in relEntityList than their children.
            if (pid.equals(0L)) {
                relEntity.set("parent", null);
                relEntity.set("longnumber", ID.toStringId(id));
            } else {
                relEntity.set("parent", relEntityConfMap.get(pid));
                // For example, a parent with long number "10" and a child id 11 produce "10!11",
                // in ID.toStringId form.
                relEntity.set("longnumber", relEntityConfMap.get(pid).getString("longnumber") + "!" + ID.toStringId(id));
            }
            DynamicObject relDyn = (DynamicObject) rel.get("targetentity");
            // The return leaves only this lambda call, so the element is left out of the map while
            // the loop goes on with the next one.
            if (relDyn == null) {
                return;
            }
            relEntity.set("keyfields", rel.get("relkeyfields"));
            relEntity.set("sourceentity", rel.get("sourceentity"));
            relEntity.set("sourcefieldnumber", rel.get("sourcerelfield"));
            relEntity.set("relcomparator", rel.get("logicalrel"));
            relEntity.set("relentity", relDyn);
            relEntity.set("relfieldnumber", rel.get("targetrelfield"));
            relEntity.set("configitem", newDyn);
            relEntity.set("configitemnumber", newDyn.getString("number"));
            relEntity.set("creator", currUserId);
            // The order is the element's position in relEntityList; because indexOf matches by
            // equals, equal maps get the index of the first one.
            relEntity.set("order", relEntityList.indexOf(rel));
            relEntity.set("relenmicroservice", rel.get("relenmicroservice"));
            relEntity.set("iscontrolentity", rel.get("reliscontrolentity"));
            relEntity.set("ishismod", rel.get("relishismod"));
            // The new row is stored under its id so that later children can find it as their
            // parent.
            relEntityConfMap.put(relEntity.getLong("id"), relEntity);
        });
    }

    /**
     * 处理关联配置项，按实体引用的F7实体生成关联配置项
     *
     * @param entityNumber 实体编码
     * @param dyc          配置项dyn
     * @param fieldType    0时取分录中的关联配置项
     * @return 关联配置项集合，无引用实体时返回null
     */
    @Override
    public DynamicObjectCollection handleRelConfigItem(String entityNumber, DynamicObject dyc, int fieldType) {
        DynamicObjectCollection relConfigItemList;
        // When fieldType is 0, the collection comes from the first row of entryentity, so that
        // entry must hold at least one row.
        if (fieldType == 0) {
            relConfigItemList = dyc.getDynamicObjectCollection("entryentity").get(0)
                    .getDynamicObjectCollection("relconfigitem");
        } else {
            relConfigItemList = dyc.getDynamicObjectCollection("relconfigitem");
        }
        // The values of this map are the entity numbers referenced by the entity's F7 properties;
        // only those values are queried.
        Map<String, String> entityAllRefF7ProMap = MetadataUtils.getEntityRefF7ProMap(entityNumber);
        MulBasedataDynamicObjectCollection dys = new MulBasedataDynamicObjectCollection();
        Map<String, DynamicObject> entryMap = bosEntityObjectEntityService.queryOneByNumberList(new ArrayList<>(entityAllRefF7ProMap.values()));
        // If no referenced entity is found, the method returns null before it adds anything to
        // relConfigItemList.
        if (CollectionUtils.isEmpty(entryMap)) {
            return null;
        }
        entryMap.values().forEach(val -> {
            // Each found entity is added as a new row of the item's own relconfigitem collection,
            // which changes dyc, and the same row is also collected into the returned collection.
            DynamicObject item = relConfigItemList.addNew();
            item.set("fbasedataid", val);
            dys.add(item);
        });
        return dys;
    }

    /**
     * 设置配置项对宿主微服务及关系微服务
     *
     * @param entityBo        boe
     * @param entityConfDyn   入口配置项dyn
     * @param isRelSubEntity  是否是关联子实体
     */
    private void setConfItemPostMicroservice(EntityBo entityBo, DynamicObject entityConfDyn, boolean isRelSubEntity) {
        // Missing input is ignored, and any microservice params already on entityBo stay as they
        // were.
        if (entityBo == null || entityConfDyn == null) {
            return;
        }
        String microserviceKey = "microservice";
        // Relation sub-entities read their microservices from relenmicroservice instead of
        // microservice.
        if (isRelSubEntity) {
            microserviceKey = "relenmicroservice";
        }
        DynamicObjectCollection microserviceCol = entityConfDyn.getDynamicObjectCollection(microserviceKey);
        if (microserviceCol == null) {
            return;
        }
        List<ConfItemMicroserviceInfo> confItemMicroserviceInfoList = new ArrayList<>(16);
        for (DynamicObject microserviceDyn : microserviceCol) {
            DynamicObject mulMicroserviceDyn = microserviceDyn.getDynamicObject("fbasedataid");
            // Rows with no base data, or whose microservice is not enabled, are skipped.
            if (mulMicroserviceDyn == null || !mulMicroserviceDyn.getBoolean("enable")) {
                continue;
            }
            ConfItemMicroserviceInfo confItemMicroserviceInfo = new ConfItemMicroserviceInfo(mulMicroserviceDyn);
            confItemMicroserviceInfoList.add(confItemMicroserviceInfo);
        }
        // Params are written only when at least one enabled microservice remains, and they are
        // stored as a fastjson array string.
        if (CollectionUtils.isNotEmpty(confItemMicroserviceInfoList)) {
            entityBo.setMicroserviceParams(JSONArray.toJSONString(confItemMicroserviceInfoList));
        }
    }

    /**
     * 解析配置项数据
     *
     * @param transferDataParamBo 传输数据Bo
     * @param mainEntityBoList    所有EntityData
     * @param currentDepth        当前递归深度
     * @return 所有EntityData
     */
    @Override
        public List<MainEntityBo> getConfItemData(TransferDataParamBo transferDataParamBo, List<MainEntityBo> mainEntityBoList, int currentDepth) {
        // 递归终止条件：超出设定的最大深度
        if (currentDepth > 50) {
            // Cyclic references between config items would otherwise recurse without end; past
            // depth 50 this throws with the item number, the limit and the depth.
            String confItemEntityNum = transferDataParamBo.getEntityNumber();
            // The log shows allConfItemEntityNumList, every item number visited so far, which
            // helps trace the chain that ran too deep.
            LOG.info("getConfItemData,curConfItemNumber={},currentDepth={},allConfItemEntityNumList={}", confItemEntityNum, currentDepth, allConfItemEntityNumList);
            throw new HDTCBizException(new ErrorCode(EnumResponseCode.FAIL_501.getCode(),
                    MessageFormat.format(TransferValidCueEnum.RECURSION_DEPTH_EXCEEDED_LIMIT.getValidCue(), confItemEntityNum, 50, currentDepth)));
        }

        String confItemEntityNumber = transferDataParamBo.getEntityNumber();
        // Each visited number is recorded before the lookup, including items that later turn out
        // to have no rows.
        allConfItemEntityNumList.add(confItemEntityNumber);
        DynamicObject curConfItemDyn = getCurConfItemDyn(confItemEntityNumber);
        if (curConfItemDyn == null) {
            // An item with no config record in the filtered query stops the whole transfer with
            // CONFIG_ITEM_NOT_EXIST.
            throw new KDBizException(new ErrorCode("CONFIG_ITEM_NOT_EXIST", MessageFormat.format(TransferValidCueEnum.CONFIG_ITEM_NOT_EXIST.getValidCue(), confItemEntityNumber)));
        }

        // This must run before the sub-entity relation lookup on the next line, because it sets
        // the confItemEntityNum that the lookup reads.
        initConfItemTransferDataParamBo(transferDataParamBo, confItemEntityNumber, curConfItemDyn);
        // 获取子实体关系数组
        DynamicObject[] subEntityRelationArr = getConfItemSubEntityRelation(transferDataParamBo.getConfItemEntityNum());
        // 构建主子实体数据
        MainEntityBo mainEntityBo = getMainAndSubEntityData(transferDataParamBo, confItemEntityNumber, curConfItemDyn, subEntityRelationArr);
        // An item with no rows adds nothing and triggers no recursion and no preset handling.
        if (mainEntityBo == null) {
            return mainEntityBoList;
        }

        // 构建注册实体数据集合
        buildConfItemEntityIdSetMap(confItemEntityNumber, mainEntityBo);
        // The row ids were registered in confItemEntityIdSetMap just above, before the loop
        // recurses, so nested levels that reach this entity drop those ids.
        mainEntityBoList.add(mainEntityBo);
        // 子实体处理完成，处理配置项相关的HR基础资料
        // 分别获取配置项下关联另一个实体的单据的ID集合
        Map<String, List<Object>> hrRelF7ProFilterMap = getRelF7ProFilterMap(mainEntityBo, mainEntityBo.getHrConfItemEntityNumList());
        Set<String> relBaseEntityBlackSet = getEntityBlackList();
        Map<String, String> relF7ProVsF7EntityNumMap = mainEntityBo.getRelF7ProVsF7EntityNumMap();
        List<String> hrConfItemEntityNumList = mainEntityBo.getHrConfItemEntityNumList();
        LOG.info("getConfItemData,entityNumber={},relF7ProVsF7EntityNumMap={},HrConfItemEntityNumList={},SysConfItemEntityNumList={}",
                transferDataParamBo.getEntityNumber(), relF7ProVsF7EntityNumMap, mainEntityBo.getHrConfItemEntityNumList(), mainEntityBo.getSysConfItemEntityNumList());

        // Each entry maps an F7 property of the main entity to the entity number it references.
        for (Map.Entry<String, String> f7Entry : relF7ProVsF7EntityNumMap.entrySet()) {
            String f7ProName = f7Entry.getKey();
            String baseDataEntityNum = relF7ProVsF7EntityNumMap.get(f7ProName);
            List<Object> fieldValueList = hrRelF7ProFilterMap.get(f7ProName);
            // A property is skipped if its entity is blacklisted, it has no values, its entity is
            // not an HR config item, it points back to this item, it is an item-class F7, or its
            // entity is already a related sub-entity.
            if (relBaseEntityBlackSet.contains(baseDataEntityNum)
                    || CollectionUtils.isEmpty(fieldValueList)
                    || !hrConfItemEntityNumList.contains(baseDataEntityNum)
                    || baseDataEntityNum.equals(confItemEntityNumber)
                    || MetadataUtils.isF7ItemClass(confItemEntityNumber, f7ProName)
                    || getCurConfItemRelEntity(subEntityRelationArr).contains(baseDataEntityNum)) {
                LOG.info("confItemNumber={},baseDataEntityNum={},is,not,handle", mainEntityBo.getEntityNumber(), baseDataEntityNum);
                continue;
            }
            // 过滤掉已经打包进主数据包和已经注册进Map中的数据
            filterFieldIdValueList(transferDataParamBo, baseDataEntityNum, fieldValueList);
            // An empty list is only logged here; the recursive call below still runs with it.
            if (CollectionUtils.isEmpty(fieldValueList)) {
                LOG.info("baseDataEntityNum={},is,Physical data has been packaged", baseDataEntityNum);
            }
            LOG.info("handleConfItemRelBaseData,baseDataEntityNum={},fieldValues={}", baseDataEntityNum, fieldValueList);
            // The referenced entity becomes both the entity number and the config item number of
            // the nested call, with "id" as the key field and the current item as its parent.
            TransferDataParamBo relTransferDataParamBo = new TransferDataParamBo(baseDataEntityNum, baseDataEntityNum,
                    "id", confItemEntityNumber);
            initParamTransferDataBo(relTransferDataParamBo, "in", fieldValueList);
            // The nested call appends to the same mainEntityBoList at one level deeper, so results
            // come back depth-first.
            getConfItemData(relTransferDataParamBo, mainEntityBoList, currentDepth + 1);
        }
        // 处理系统预设配置项HR基础资料
        handleSysConfItemData(transferDataParamBo, mainEntityBo, relBaseEntityBlackSet);
        return mainEntityBoList;
    }

    /**
     * 过滤被打包进主数据包和已经注册成系统预设的数据ID（避免重复打包）
     *
     * @param transferDataParamBo transferDataParamBo
     * @param baseDataEntityNum   基础资料实体编码
     * @param fieldValueList      需要过滤的数据
     */
    private void filterFieldIdValueList(TransferDataParamBo transferDataParamBo, String baseDataEntityNum,
                                       List<Object> fieldValueList) {
        // Two sources are removed: ids already picked for this data packet, and ids that earlier
        // levels of this instance have already packaged.
        Set<Object> curEntitySelectIdSet = sysConfItemDomainService.getConfigItemSelectedIds(transferDataParamBo.getDataPacketId(), baseDataEntityNum);
        Set<Object> curDependentConfSelectIdSet = confItemEntityIdSetMap.get(baseDataEntityNum);
        if (CollectionUtils.isNotEmpty(curDependentConfSelectIdSet)) {
            // removeAll compares by equals, so ids are removed only when their boxed type matches
            // the stored one.
            fieldValueList.removeAll(curDependentConfSelectIdSet);
        }
        if (CollectionUtils.isNotEmpty(curEntitySelectIdSet)) {
            fieldValueList.removeAll(curEntitySelectIdSet);
        }
    }

    /**
     * 构建配置项注册数据Map，主要用于过滤已经被打包进主数据包或已经注册成系统预设项的数据
     *
     * @param confItemNumber confItemNumber
     * @param mainEntityBo   mainEntityBo 主业务表及子业务表实体数据
     */
    private void buildConfItemEntityIdSetMap(String confItemNumber, MainEntityBo mainEntityBo) {
        // Duplicate primary keys collapse in the set.
        Set<Object> pkIdSet = mainEntityBo.getRowDataBoList().stream().map(RowDataBo::getPkId).collect(Collectors.toSet());
        // putIfAbsent keeps earlier ids when the same item is visited again, so repeat visits add
        // to the set.
        confItemEntityIdSetMap.putIfAbsent(confItemNumber, new HashSet<>(16));
        confItemEntityIdSetMap.get(confItemNumber).addAll(pkIdSet);
    }

    /**
     * 获取子实体关系中的关联实体编码集合
     *
     * @param subRelEntityDynArr subRelEntityList
     * @return 关联实体编码集合
     */
    private Set<String> getCurConfItemRelEntity(DynamicObject[] subRelEntityDynArr) {
        // An empty or null array gives an empty set, so the caller's contains check stays false.
        if (ObjectUtils.isEmpty(subRelEntityDynArr)) {
            return new HashSet<>();
        }
        // Every relation must carry a non-null relentity; its number is what the set holds.
        return Arrays.stream(subRelEntityDynArr)
                .map(k -> k.getDynamicObject("relentity").getString("number"))
                .collect(Collectors.toSet());
    }

    /**
     * 初始化配置项参数业务对象
     *
     * @param transferDataParamBo 传输数据参数业务对象
     * @param confItemNumber      配置项编码
     * @param curConfItemDyn      当前配置项Dyn
     */
    private void initConfItemTransferDataParamBo(TransferDataParamBo transferDataParamBo, String confItemNumber, DynamicObject curConfItemDyn) {
        // The blacklist is set on the parameter object as well as being used by getConfItemData's
        // own loop.
        transferDataParamBo.setBaseEntityBlackList(getEntityBlackList());
        MainEntityType dataEntityType = MetadataUtils.getMainEntityType(confItemNumber);
        transferDataParamBo.setDataEntityType(dataEntityType);
        // needallhis, the item number and the deffilter JSON all come from the config record
        // chosen by getCurConfItemDyn.
        transferDataParamBo.setNeedAllHis(curConfItemDyn.getBoolean("needallhis"));
        transferDataParamBo.setConfItemEntityNum(confItemNumber);
        transferDataParamBo.setEntityDelFilterJson(curConfItemDyn.getString("deffilter"));
    }

    /**
     * 获取MainEntityBo及SubEntityBo
     *
     * @param transferDataParamBo transferDataParamBo
     * @param confItemNumber      confItemNumber
     * @param curConfItemDyn      curConfItemDyn
     * @return mainEntityBo
     */
    private MainEntityBo getMainAndSubEntityData(TransferDataParamBo transferDataParamBo, String confItemNumber, DynamicObject curConfItemDyn,
                                                 DynamicObject[] subEntityRelationArr) {
        // generateEntityData takes a list, so the single parameter object is wrapped in one.
        List<TransferDataParamBo> transferDataParamBoList = new ArrayList<>(10);
        transferDataParamBoList.add(transferDataParamBo);

        MainEntityBo mainEntityBo = new MainEntityBo(transferDataParamBo.getEntityNumber(), transferDataParamBo.getParentEntity(), transferDataParamBo.getNeedAllHis());
        // The main entity uses the item's microservice field, not relenmicroservice.
        setConfItemPostMicroservice(mainEntityBo, curConfItemDyn, false);
        mainEntityBo.generateEntityData(transferDataParamBoList);
        mainEntityBo.setSupportAttach(curConfItemDyn.getBoolean("supportattach"));
        mainEntityBo.setEntryPartSuccess(curConfItemDyn.getBoolean("entrypartsuccess"));
        // With no rows, null is returned before the item number is added to confItemEntityNumSet,
        // and before any sub-entities are built.
        if (CollectionUtils.isEmpty(mainEntityBo.getRowDataBoList())) {
            return null;
        }
        confItemEntityNumSet.add(confItemNumber);
        // The map starts with the main rows under the item number and is passed to
        // getRelSubEntityData.
        Map<String, List<RowDataBo>> allRelEntityBoMap = new HashMap<>(16);
        allRelEntityBoMap.put(confItemNumber, mainEntityBo.getRowDataBoList());
        List<RelEntityBo> relSubEntityData = getRelSubEntityData(transferDataParamBo, subEntityRelationArr, allRelEntityBoMap);
        mainEntityBo.setRelEntityBoList(relSubEntityData);
        // The relation field map is filled only after the sub-entity data has been set.
        setRelEntityRelationField(mainEntityBo, subEntityRelationArr);
        return mainEntityBo;
    }

    /**
     * sourceFieldNumVsRelEntityNumMap置源实体字段有关联子实体的数据
     *
     * @param mainEntityBo         mainEntityBo主业务实体数据
     * @param subEntityRelationArr 所有子实体关系List
     */
    private void setRelEntityRelationField(MainEntityBo mainEntityBo, DynamicObject[] subEntityRelationArr) {
        // The map returned by the bo is changed in place.
        Map<String, Set<String>> sourceFieldNumVsRelEntityNumMap = mainEntityBo.getSourceFieldNumVsRelEntityNumMap();
        if (!ObjectUtils.isEmpty(subEntityRelationArr)) {
            for (DynamicObject subEntityRelDyn : subEntityRelationArr) {
                String sourceFieldNum = subEntityRelDyn.getString("sourcefieldnumber");
                sourceFieldNumVsRelEntityNumMap.putIfAbsent(sourceFieldNum, new HashSet<>(16));
                // For example, two relations on source field "org" pointing to entities A and B
                // give "org" mapped to {A, B}.
                sourceFieldNumVsRelEntityNumMap.get(sourceFieldNum).add(subEntityRelDyn.getDynamicObject("relentity").getString("number"));
            }
        }
    }

    /**
     * 查询当前配置项Dyn
     *
     * @param confItemNumber 配置项Number
     * @return 当前配置项Dyn
     */
    private DynamicObject getCurConfItemDyn(String confItemNumber) {

        List<QFilter> filterList = new ArrayList<>(10);
        // Only records whose bizdatastate is 1 and whose number matches are loaded.
        filterList.add(new QFilter("bizdatastate", "=", "1"));
        filterList.add(new QFilter("number", "=", confItemNumber));
        List<DynamicObject> currentItemDynList = getEnableConfItemInfoByEntityNumbers(
                "id,number,issyspreset,needallhis,microservice,microentityfield,deffilter,supportattach,entrypartsuccess",
                "hrcc_configitems", filterList);
        if (CollectionUtils.isEmpty(currentItemDynList)) {
            return null;
        }

        DynamicObject curConfItemDyn;
        // When several records match, a system preset record wins; otherwise the first record
        // returned is used.
        List<DynamicObject> presetConfItemDynList = currentItemDynList.stream().filter(dyn -> dyn.getBoolean("issyspreset"))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(presetConfItemDynList)) {
            curConfItemDyn = presetConfItemDynList.get(0);
        } else {
            curConfItemDyn = currentItemDynList.get(0);
        }
        return curConfItemDyn;
    }

    /**
     * 处理系统预设配置项单据数据
     *
     * @param transferDataParamBo transferDataParamBo
     * @param mainEntityBo        mainEntityBo
     */
    private void handleSysConfItemData(TransferDataParamBo transferDataParamBo, MainEntityBo mainEntityBo, Set<String> relBaseEntityBlackSet) {
        // A null bo is ignored, and sysConfItemBoList is left unchanged.
        if (ObjectUtils.isEmpty(mainEntityBo)) {
            return;
        }
        List<SysConfItemBo> sysConfItemBoList = mainEntityBo.getSysConfItemBoList();
        // 获取标准HR基础资料
        Map<String, List<Object>> sysRelF7ProFilterMap = getRelF7ProFilterMap(mainEntityBo, mainEntityBo.getSysConfItemEntityNumList());
        Map<String, List<Object>> sysRelF7EntityNumMap = new HashMap<>(16);
        Map<String, String> relF7ProVsF7EntityNumMap = mainEntityBo.getRelF7ProVsF7EntityNumMap();
        for (Map.Entry<String, List<Object>> entry : sysRelF7ProFilterMap.entrySet()) {
            String fieldKey = entry.getKey();
            String sysBaseDataEntityNum = relF7ProVsF7EntityNumMap.get(fieldKey);
            // Properties with no mapped entity, a blacklisted entity, or an item-class F7 are
            // skipped.
            if (HRStringUtils.isEmpty(sysBaseDataEntityNum)
                    || relBaseEntityBlackSet.contains(sysBaseDataEntityNum)
                    || MetadataUtils.isF7ItemClass(mainEntityBo.getEntityNumber(), fieldKey)) {
                continue;
            }
            // Ids from several properties that point to the same entity are merged. For example,
            // "a" giving [1] and "b" giving [2, 1] for entity X become [1, 2, 1], and the set
            // below reduces this to {1, 2}.
            List<Object> idList = sysRelF7EntityNumMap.get(sysBaseDataEntityNum);
            if (idList == null) {
                idList = new ArrayList<>(10);
            }
            idList.addAll(entry.getValue());
            sysRelF7EntityNumMap.put(sysBaseDataEntityNum, idList);
        }

        for (Map.Entry<String, List<Object>> sysEntityNumEntry : sysRelF7EntityNumMap.entrySet()) {
            SysConfItemBo sysConfItemBo = new SysConfItemBo();
            // The parent is the current config item number from the transfer parameters.
            sysConfItemBo.setParentEntityNum(transferDataParamBo.getConfItemEntityNum());
            Set<Object> idSet = new HashSet<>(sysEntityNumEntry.getValue());
            String entityNumber = sysEntityNumEntry.getKey();
            //过滤黑名单
            if (relBaseEntityBlackSet.contains(entityNumber)) {
                continue;
            }
            // 如果所有数据都是预设的，则跳过
            Set<Object> notPresetIdSet = getNotPresetIdSet(idSet, entityNumber);
            if (CollectionUtils.isEmpty(notPresetIdSet)) {
                LOG.info("handleSysConfItemData,notPresetIdSet,confItemNumber={},entityNumber={}", mainEntityBo.getEntityNumber(), entityNumber);
                continue;
            }

            sysConfItemBo.setIdValSet(notPresetIdSet);
            sysConfItemBo.setConfItemEntityNumber(entityNumber);
            // The entry is added to the list obtained from the bo, so it is changed in place.
            sysConfItemBoList.add(sysConfItemBo);
        }
    }
}
