package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.common.entity.IBosEntityObjectEntityService;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IAttachDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfItemCommonService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemMicroService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.ISysConfItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * description: 配置项目 domain Service 实现类
 */
public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);

    /**
     * 	查询 单据配置树字段
     */
    private static final String SELECT_CONFIG_TREE_FIELD = "id,name,number,parent,issyspreset,enable,orderfield";

    /**
     * 	查询 关联实体配置字段
     */
    private static final String SELECT_REL_ENTITY_FIELD = "id,parent,sourceentity,sourcefieldnumber,relentity,relfieldnumber,"
            + "relcomparator,relenmicroservice,keyfields,iscontrolentity ,ishismod";

    /**
     * 	配置项目 查询所有字段
     */
    private static final String SELECT_CONFIG_ITEM_FIELD =
            "id,name,number,keyfields,confignumber,group,supportaddtopacket," + "issyspreset,importtype,plugin,custparampage,bizentity,enable,orderfield,pageenterparam";

    private static final String PREFIX_C = "c_";

    private static final String ISPRESET = "ispreset";

    private static final String ORDER = "order";

    private static final String SELECT_CUR_CONF_ITEM_FIELDS =
            "id,number,issyspreset,needallhis,microservice,microentityfield," + "deffilter,supportattach,entrypartsuccess";

    /**
     * 	查询关联实体上的部分配置项目字段
     */
    private static final String SELECT_REL_ENTITY_CONF_ITEM_FIELDS =
            "relentity,relcomparator,relfieldnumber,sourceentity,"
                    + "sourcefieldnumber,configitem,relenmicroservice,microentityfield,reldeffilter";

    /* -------------------------------------------------------------- 服务 start -------------------------------------------------------------- */
    private final IConfigItemEntityService configItemEntityService =
            ServiceFactory.getService(IConfigItemEntityService.class);

    private final IConfigGroupEntityService configTreeEntityService =
            ServiceFactory.getService(IConfigGroupEntityService.class);

    private final IConfigItemRelEntityService relEntityConfService =
            ServiceFactory.getService(IConfigItemRelEntityService.class);

    private final IBosEntityObjectEntityService bosEntityObjectEntityService =
            ServiceFactory.createInstance(IBosEntityObjectEntityService.class);

    private final IHRCCBaseConfigEntityService ihrccBaseConfigEntityService =
            ServiceFactory.createInstance(IHRCCBaseConfigEntityService.class);

    private final IAttachDomainService attachDomainService =
            ServiceFactory.createInstance(IAttachDomainService.class);

    private final ISysConfItemDomainService sysConfItemDomainService =
            ServiceFactory.getService(ISysConfItemDomainService.class);

    private final IConfigItemMicroService configItemMicroService =
            ServiceFactory.getService(IConfigItemMicroService.class);

    private final IConfItemCommonService confItemCommonService =
            ServiceFactory.getService(IConfItemCommonService.class);
    /* -------------------------------------------------------------- 服务 end -------------------------------------------------------------- */

    /**
     * 	配置项目实体编号 set 集合
     */
    private final Set<String> confItemEntityNumSet = new HashSet<>(16);

    /**
     * 	配置实体集合 key 映射表
     */
    private Map<String, String> confItemKeyFieldMap;

    /**
     * 	不可导入的实体黑名单
     */
    private Set<String> entityBlackList;

    private final int batchSize = 200;

    private final String SPLIT_EQUAL_EMPTY = "= ";

    private static final String SUCCESS_COUNT = "successCount";

    private static final String FAILED_COUNT = "failedCount";

    private static final String IS_SYSTEM = "issystem";

    private static final String HIS_FIRST_VER_NO = "V0001";

    private final List<String> allConfItemEntityNumList = new ArrayList<>(10);

    private final Map<String, Set<Object>> confItemEntityIdSetMap = new HashMap<>(16);

    private final String localLang = RequestContext.get().getLang().name();

    /**
     * description: 批量删除
     *
     * @param idSet   idSet
     */
    @Override
    public void batchDelConfigItem(Set<Long> idSet) {
        TXHandle txHandle = TX.requiresNew();
        try {
            // 删除配置实体和子节点
            relEntityConfService.deleteByFilter(new QFilter("configitem", "in", idSet).toArray());
            // 删除主节点
            configItemEntityService.deleteByFilter(new QFilter("id", "in", idSet).toArray());
        } catch (Exception e) {
            LOG.error("hrdt delConfigItems error:", e);
            txHandle.markRollback();
            throw new KDBizException(BizModeMsgEnum.DEL_CONFIG_ITEM_FAIL_TIP.get());
        } finally {
            txHandle.close();
        }
    }

    /**
     * description: 获取系统预设单据配置项目
     *
     * @param idSet   idSet
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    @Override
    public DynamicObject[] getSysPresetConfigItemInfo(Set<Long> idSet) {
        DynamicObject[] idArr = this.configItemEntityService.query("id",
                new QFilter("id", "in", idSet).and("issyspreset", "=", "1").toArray());
        if (ObjectUtils.isEmpty(idArr)) {
            return new DynamicObject[0];
        } else {
            return idArr;
        }
    }

    /**
     * description: 加载 关联实体配置项目分录
     *
     * @param treeEntry   treeEntry
     * @param id   id
     */
    @Override
    public void loadRelEntityEntry(DynamicObjectCollection treeEntry, long id) {
        DynamicObject[] relEntityArr = relEntityConfService.query(SELECT_REL_ENTITY_FIELD,
                new QFilter("configitem", "=", id).toArray(), ORDER);

        treeEntry.clear();

        Arrays.stream(relEntityArr).forEach(rel -> {
            DynamicObject dyc = new DynamicObject(treeEntry.getDynamicObjectType());
            dyc.set("id", rel.getLong("id"));
            DynamicObject parent = rel.getDynamicObject("parent");
            if (parent == null) {
                dyc.set("pid", 0L);
            } else {
                dyc.set("pid", rel.getDynamicObject("parent").getLong("id"));
            }
            dyc.set("sourceentity", rel.getDynamicObject("sourceentity"));
            dyc.set("sourcerelfield", rel.getString("sourcefieldnumber"));
            dyc.set("targetentity", rel.getDynamicObject("relentity"));
            dyc.set("targetrelfield", rel.getString("relfieldnumber"));
            dyc.set("logicalrel", rel.getString("relcomparator"));
            // 映射 关联微服务 到 动态对象集合中
            dyc.set("relenmicroservice", rel.getDynamicObjectCollection("relenmicroservice"));
            dyc.set("relkeyfields", rel.getString("keyfields"));
            dyc.set("reliscontrolentity", rel.getString("iscontrolentity"));
            dyc.set("relishismod", rel.getString("ishismod"));
            treeEntry.add(dyc);
        });
    }

    /**
     * description: 描述 根据配置项目 number 获取启用的配置项目
     *
     * @param numberSet   numberSet
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    @Override
    public DynamicObject[] getEnableConfigItemByNumbers(Set<String> numberSet) {
        QFilter numberFilter = new QFilter("number", "in", numberSet);
        DynamicObject[] resultArr = configItemEntityService.query("number",
                numberFilter.and(new QFilter("enable", "=", "1")).toArray());
        if (ObjectUtils.isEmpty(resultArr)) {
            return new DynamicObject[0];
        }

        return resultArr;
    }

    /**
     * description: 获取所有启用的配置项目编号
     *
     * @return Set<String>
     */
    @Override
    public Set<String> getConfigItemNumber() {
        DynamicObject[] result = this.configItemEntityService.query("number"
                , new QFilter("enable", "=", "1").toArray());
        return Arrays.stream(result).map(dyc -> dyc.getString("number")).collect(Collectors.toSet());
    }

    /**
     * description: 描述 根据配置项目编号集合查询对应的配置项目
     *
     * @param configItemNumberSet   configItemNumberSet
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    @Override
    public DynamicObject[] getConfigItemInfoByConfigItemNumbers(Set<String> configItemNumberSet) {
        DynamicObject[] result = this.configItemEntityService.query("id,confignumber",
                new QFilter("confignumber", "in", configItemNumberSet).toArray());
        if (ObjectUtils.isEmpty(result)) {
            return new DynamicObject[0];
        }
        return result;
    }

    /**
     * description: 描述 实现批量保存新增方案项包下的配置项目
     *
     * @param dataEntity   dataEntity
     * @return 新增配置项目主键列表
     */
    @Override
    public List<Long> batchSaveConfigItem(DynamicObject dataEntity) {
        List<Long> retPkIdList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject groupDyn = dataEntity.getDynamicObject("group");
        String relEntityInfo = dataEntity.getString("relentityinfo");

        // 配置项目保存列表
        List<DynamicObject> confItemList = new ArrayList<>(entryEntity.size());
        // 关联实体配置 保存集合
        Map<Long, DynamicObject> relEntityConfMap = Maps.newHashMap();
        // id 池
        Queue<Long> idQueue = new LinkedList<>();
        // 生成配置项目主key和子key
        long[] ids = ID.genLongIds(entryEntity.size() * 2);
        Arrays.stream(ids).forEach(id-> idQueue.offer(id));

        long currUserId = RequestContext.get().getCurrUserId();
        // 查询最大排序号
        int maxOrderNum = queryMaxConfigItemOrderField(dataEntity);
        for (DynamicObject dyn : entryEntity) {
            DynamicObject newDyn = this.configItemEntityService.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyn, newDyn);
            // 复制后重新分配主键
            newDyn.set("id", idQueue.poll());

            newDyn.set("group", groupDyn);
            newDyn.set("enable", "1");
            // 取系统实体的名字
            DynamicObject bizEntity = dyn.getDynamicObject("bizentity");
            String entityNumber = bizEntity.getString("number");
            newDyn.set("number", entityNumber);
            newDyn.set("confignumber", dyn.getString("confignumber"));
            newDyn.set("name", bizEntity.getLocaleString("name"));
            newDyn.set("status", "C");
            newDyn.set("orderfield", groupDyn.getString("orderfield") + "." + getNewOrderNum(maxOrderNum));
            // 加上1
            maxOrderNum++;
            // 设置创建人为当前用户
            newDyn.set("creator", currUserId);
            newDyn.set("bizdatastate", "1");
            retPkIdList.add(newDyn.getLong("id"));

            confItemList.add(newDyn);

            if (HRStringUtils.isEmpty(relEntityInfo)) {
                continue;
            }

            // 反序列化关联实体信息
            Map<String, List<Map<String, Object>>> resultTreeMap =
                    (Map<String, List<Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(relEntityInfo);
            // {实体 1:[{关联实体 relEntity:String,关联实体字段 relEntityField:String},{},{}]}
            List<Map<String, Object>> relEntityList = resultTreeMap.get(entityNumber);
            if (CollectionUtils.isEmpty(relEntityList)) {
                continue;
            }
            // 关联实体生成树结构保存
            structRelEntitySaveEntityMap(relEntityConfMap, dyn, newDyn, relEntityList);
        }
        // 配置项目保存
        configItemEntityService.save(confItemList.toArray(new DynamicObject[0]));
        // 关联实体保存
        relEntityConfService.save(relEntityConfMap.values().toArray(new DynamicObject[0]));
        return retPkIdList;
    }

    /**
     * description: 获取配置分组单据下最新的一条的orderfield字段值，并取出最后的顺序号+1作为下条数据的顺序号
     *
     * @param dynamicObject  配置项目单据数据集合
     * @return int
     */
    @Override
    public int queryMaxConfigItemOrderField(DynamicObject dynamicObject) {
        // 当前选中配置分组
        DynamicObject groupDyn = dynamicObject.getDynamicObject("group");
        QFilter groupIdFilter =
                new QFilter("group", "=", Long.parseLong(groupDyn.getString("masterid")));
        // 查询
        DynamicObject[] configItemArray = configItemEntityService.query(SELECT_CONFIG_ITEM_FIELD,
                        new QFilter[] {groupIdFilter}, "orderfield desc");

        if (!ObjectUtils.isEmpty(configItemArray)) {
            DynamicObject confItemDyn = configItemArray[0];
            String curOrderField = confItemDyn.getString("orderfield");
            if (HRStringUtils.isNotEmpty(curOrderField)) {
                String[] orderFieldArr = curOrderField.split("\\.");
                int maxOrderNum = 1;
                if (orderFieldArr.length > 1) {
                    String lastOrderNumStr = orderFieldArr[orderFieldArr.length - 1];
                    maxOrderNum = Integer.parseInt(lastOrderNumStr) + maxOrderNum;
                    return maxOrderNum;
                }
            }
        }

        return 1;
    }

    /**
     * description: 将顺序号补零格式化为orderfield的末段
     *
     * @param maxOrderNum   maxOrderNum
     * @return java.lang.String
     */
    private String getNewOrderNum(int maxOrderNum) {
        return maxOrderNum >= 10 ? "0" + maxOrderNum : "00" + maxOrderNum;
    }

    /**
     * description: 查询配置分组下的最新的一条数据的orderfield字段值，并取出最后的顺序号+1作为下条数据的顺序号
     *
     * @param dynamicObject  配置项目单据数据集合
     * @return java.lang.String
     */
    @Override
    public String queryNewConfigItemOrderField(DynamicObject dynamicObject) {
        // 当前选中配置分组
        DynamicObject groupDyn = dynamicObject.getDynamicObject("group");
        if (groupDyn == null) {
            return null;
        }
        QFilter groupIdFilter =
                new QFilter("group", "=", Long.parseLong(groupDyn.getString("masterid")));
        // 查询
        DynamicObject[] configItemArray = configItemEntityService.query(SELECT_CONFIG_ITEM_FIELD,
                        new QFilter[] {groupIdFilter}, "orderfield desc");
        // 设置配置项目单据number过滤条件
        QFilter numberFilter = new QFilter("number", "=", dynamicObject.getString("number"));
        DynamicObject configItem = configItemEntityService.queryOne(SELECT_CONFIG_ITEM_FIELD,
                new QFilter[] {numberFilter});
        if (configItem != null) {
            DynamicObject group = (DynamicObject)configItem.get("group");
            if (group.getLong("id") == groupDyn.getLong("id")) {
                return configItem.getString("orderfield");
            }
        }
        if (!ObjectUtils.isEmpty(configItemArray)) {
            DynamicObject confItemDyn = configItemArray[0];
            String curOrderField = confItemDyn.getString("orderfield");
            if (HRStringUtils.isNotEmpty(curOrderField)) {
                String[] orderFieldArr = curOrderField.split("\\.");
                int maxOrderNum = 1;
                if (orderFieldArr.length > 1) {
                    String lastOrderNumStr = orderFieldArr[orderFieldArr.length - 1];
                    maxOrderNum = Integer.parseInt(lastOrderNumStr) + maxOrderNum;
                    return groupDyn.getString("orderfield") + "." + getNewOrderNum(maxOrderNum);
                }
            }
        }
        // 如果没有查到，使用配置分组的数据，后面加上00XX
        return groupDyn.getString("orderfield") + "." + getNewOrderNum(1);
    }

    /**
     * description: 保存配置项目
     *
     * @param dataEntity   dataEntity
     * @param isUpdate   isUpdate
     */
    @Override
    public void saveConfigItem(DynamicObject dataEntity, boolean isUpdate) {
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection relEntityDys = dataEntity.getDynamicObjectCollection("treeentryentity");

        // 根据配置项目id查询出关联实体配置 数据
        DynamicObject[] relDbDynArr = this.relEntityConfService.loadDynamicObjectArray(new QFilter[] {
                new QFilter("configitem.id", "=", dataEntity.getLong("id"))});
        Map<Long, DynamicObject> relDbDynMap = new HashMap<>(16);
        if (!ObjectUtils.isEmpty(relDbDynArr)) {
            relDbDynMap =
                    Arrays.stream(relDbDynArr).collect(
                            Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn, (v1, v2) -> v1));
        }

        // 关联实体配置 保存集合
        Map<Long, DynamicObject> relEntityConfMap = relEntityDys.stream().collect(
                Collectors.toMap(rel -> rel.getLong("id"), rel -> rel));

        List<DynamicObject> relEntitySaveList = Lists.newArrayListWithCapacity(relEntityDys.size());

        Map<Long, DynamicObject> finalRelDbDynMap = relDbDynMap;
        Set<Long> relPkIdSet = new HashSet<>(16);
        relEntityDys.forEach(rel -> {
            Long id = rel.getLong("id");
            // 记录当前分录中的主键
            relPkIdSet.add(id);
            DynamicObject relEntity = finalRelDbDynMap.get(id);
            if (relEntity == null) {
                relEntity = this.relEntityConfService.generateEmptyDynamicObject();
            }
            relEntity.set("id", id);

            long pid = rel.getLong("pid");
            // 无父节点时为根节点，否则绑定父节点并生成长编码
            if (pid == 0) {
                relEntity.set("parent", null);
                relEntity.set("longnumber", ID.toStringId(id));
            } else {
                DynamicObject parent = relEntityConfMap.get(pid);
                relEntity.set("parent", parent.getLong("id"));
                relEntity.set("longnumber", structLongNumber(relEntityConfMap, parent) + "!" + ID.toStringId(id));
            }
            DynamicObject relEntityDyn = rel.getDynamicObject("targetentity");
            if (relEntityDyn == null) {
                return;
            }

            relEntity.set("keyfields", rel.getString("relkeyfields"));
            relEntity.set("sourceentity", rel.getDynamicObject("sourceentity"));
            relEntity.set("sourcefieldnumber", rel.getString("sourcerelfield"));
            relEntity.set("relcomparator", rel.getString("logicalrel"));
            relEntity.set("relentity", relEntityDyn);
            relEntity.set("relfieldnumber", rel.getString("targetrelfield"));
            relEntity.set("configitem", dataEntity);
            relEntity.set("configitemnumber", dataEntity.getString("number"));
            // 关联微服务保存
            relEntity.set("relenmicroservice", rel.getDynamicObjectCollection("relenmicroservice"));
            String relEntityNumber = relEntityDyn.getString("number");
            // 是否包含历史版本
            relEntity.set("ishismod", MetadataUtils.hisEntity(relEntityNumber));
            // 是否为基础资料管控实体
            relEntity.set("iscontrolentity", MetadataUtils.checkBaseDataCtrl(relEntityNumber));
            relEntity.set("creator", currUserId);
            relEntity.set("order", relEntityDys.indexOf(rel));
            relEntitySaveList.add(relEntity);
        });

        dataEntity.getDynamicObjectCollection("treeentryentity").clear();
        List<Long> neeDelRelIdList = Arrays.stream(relDbDynArr)
                .filter(dyn -> !relPkIdSet.contains(dyn.getLong("id")))
                .map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(neeDelRelIdList)) {
            this.relEntityConfService.delete(neeDelRelIdList.toArray(new Long[0]));
        }
        // 保存关联实体配置
        this.relEntityConfService.save(relEntitySaveList.toArray(new DynamicObject[0]));
    }

    /**
     * description: 描述 不经操作直接保存配置项目
     *
     * @param dataEntityArr   dataEntityArr
     */
    @Override
    public void saveConfigItemNotOp(DynamicObject[] dataEntityArr) {
        // 删除已经存在的数据 编号 为唯一
        delDbExistData(dataEntityArr);
        CommonServiceImpl commonService = new CommonServiceImpl("hrcc_configitems");
        List<DynamicObject> dynList = new ArrayList<>(10);
        for (DynamicObject dyn : dataEntityArr) {
            DynamicObject toConfItemDyn = commonService.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyn, toConfItemDyn);
            // 沿用原数据主键
            toConfItemDyn.set("id", dyn.getLong("id"));
            dynList.add(toConfItemDyn);
        }
        this.configItemEntityService.save(dynList.toArray(new DynamicObject[0]));
    }

    /**
     * description: 删除配置项目和对应的关联节点
     *
     * @param confItemPkIdList   confItemPkIdList
     */
    @Override
    public void delConfItemAndRelCof(List<Long> confItemPkIdList) {
        if (CollectionUtils.isEmpty(confItemPkIdList)) {
            return;
        }
        List<DynamicObject> confItemDynList =
                this.configItemEntityService.queryOriginalList("id", new QFilter[] {
                        new QFilter("id", "in", confItemPkIdList)});
        if (CollectionUtils.isEmpty(confItemDynList)) {
            return;
        }
        List<Long> confItemExistPkIdList =
                confItemDynList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        // 删除子关联关系
        this.relEntityConfService.deleteByFilter(
                new QFilter("configitem", "in", confItemExistPkIdList).toArray());
        this.configItemEntityService.deleteByFilter(
                new QFilter("id", "in", confItemExistPkIdList).toArray());
    }

    private void delDbExistData(DynamicObject[] dataEntityArr) {
        if (dataEntityArr == null) {
            return;
        }
        List<String> numberList =
                Arrays.stream(dataEntityArr).map(dyn -> dyn.getString("confignumber"))
                        .collect(Collectors.toList());
        DynamicObject[] dbDataDycArr =
                this.configItemEntityService.query("id,confignumber", new QFilter("confignumber",
                        "in", numberList).toArray());
        if (ObjectUtils.isEmpty(dbDataDycArr)) {
            return;
        }
        Map<Long, String> dbDataDycMap = Arrays.stream(dbDataDycArr).collect(
                Collectors.toMap(dyc -> dyc.getLong("id"), dyc -> dyc.getString("confignumber"),
                        (k1, k2) -> k1));
        this.configItemEntityService.deleteByFilter(
                new QFilter("confignumber", "in", dbDataDycMap.values()).toArray());
    }
}
