package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.DbTypeConverter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.TransferCtrExtEnum;
import kd.hdtc.hrcc.business.common.enums.TransferValidCueEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CtrlRelTableBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HrConfItemDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.SysConfItemBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.ConfigItemSyncEntityDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.RowDataUpParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.ConfItemValidBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.RowDataValidCueBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.common.entity.IBosEntityObjectEntityService;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.AttachFileFieldInfoBean;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IAttachDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfItemCommonService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemMicroService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.ISysConfItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrcc.common.constants.ConfigItemConstants;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrcc.common.enums.TransferMicroTypeEnum;
import kd.hdtc.hrcc.common.model.ConfItemMicroserviceInfo;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.business.servicehelper.MSServiceHelper;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * description: 配置项目 domain Service 实现类
 * <p>
 * Instances keep mutable collections that getConfItemData fills, so data from earlier calls on the
 * same instance affects the filtering done in later calls.
 * <p>
 * Stateless apart from the logger and one entity-object service created per instance; every query
 * builds its own CommonServiceImpl or entity service for the entity number it is given.
 * <p>
 * 配置项-核心域服务
 * <p>
 * Holds no per-call state except the request language; every mapping result is written into the
 * RowDataUpParamBo or ConfItemValidBo passed in.
 * <p>
 * 配置项
 */
public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    /**
     * Used only when getEntityRefCol exceeds its recursion limit, to log the inputs before the
     * exception is thrown.
     */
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

    /**
     * Supplies the empty relation entity config objects that structRelEntitySaveEntityMap fills.
     */
    private final IConfigItemRelEntityService relEntityConfService =
            ServiceFactory.getService(IConfigItemRelEntityService.class);

    /**
     * Resolves entity objects by number for handleRelConfigItem; an empty result there makes that
     * method return null.
     */
    private final IBosEntityObjectEntityService bosEntityObjectEntityService =
            ServiceFactory.createInstance(IBosEntityObjectEntityService.class);

    private final IHRCCBaseConfigEntityService ihrccBaseConfigEntityService =
            ServiceFactory.createInstance(IHRCCBaseConfigEntityService.class);

    /**
     * Used only for entities that support attachments: getMainAndSubEntityData packs them, and the
     * end of syncConfItemData imports them; import errors go into the same message builder as
     * every other step.
     */
    private final IAttachDomainService attachDomainService =
            ServiceFactory.createInstance(IAttachDomainService.class);

    /**
     * Reports the ids already chosen for a data packet and entity, which filterFieldIdValueList
     * drops so they are not packaged twice.
     */
    private final ISysConfItemDomainService sysConfItemDomainService =
            ServiceFactory.getService(ISysConfItemDomainService.class);

    /**
     * Restores data converted from custom F7 entities and may add failed keys to the shared set;
     * its error text is appended only after the related and main entities are synced.
     */
    private final IConfigItemMicroService configItemMicroService =
            ServiceFactory.getService(IConfigItemMicroService.class);

    private final IConfItemCommonService confItemCommonService =
            ServiceFactory.getService(IConfItemCommonService.class);
    /* -------------------------------------------------------------- 服务 end -------------------------------------------------------------- */

    /**
     * 	配置项目实体编号 set 集合
     * <p>
     * 主业务表配置项业务表实体编码
     * <p>
     * Each syncConfItemData call adds its entity number; because it is a set, an entity synced
     * twice appears once.
     * <p>
     * Numbers of the configuration item entities whose key fields are looked up. When it is empty,
     * getConfItemAndRelEntityKeyFieldsMap returns an empty map without querying.
     */
    private final Set<String> confItemEntityNumSet = new HashSet<>(16);

    /**
     * 	配置实体集合 key 映射表
     * <p>
     * Maps an entity number to its key fields and is read by syncEntityAllData for every synced
     * entity. It must be assigned before any sync, because get is called on it directly.
     * <p>
     * Maps a config item number or related entity number to its keyfields string. It is null until
     * initBeforeHandleConfItemData creates it, and it accumulates across initConfItemKeyField
     * calls until the next reset.
     */
    private Map<String, String> confItemKeyFieldMap;

    /**
     * 	不可导入的实体黑名单
     * <p>
     * 基本数据实体黑名单
     */
    private Set<String> entityBlackList;

    private final int batchSize = 200;

    private final String SPLIT_EQUAL_EMPTY = "= ";

    private static final String SUCCESS_COUNT = "successCount";

    private static final String FAILED_COUNT = "failedCount";

    private static final String IS_SYSTEM = "issystem";

    private static final String HIS_FIRST_VER_NO = "V0001";

    /**
     * 所有配置项业务表实体编码
     */
    private final List<String> allConfItemEntityNumList = new ArrayList<>(10);

    /**
     * 配置项单据主键集合
     */
    private final Map<String, Set<Object>> confItemEntityIdSetMap = new HashMap<>(16);

    /**
     * Read once when the instance is built, so every call on this instance filters multilingual
     * values by the language of the request that created it.
     */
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
        return String.format("%03d", maxOrderNum);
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
            relEntity.set(ORDER, relEntityDys.indexOf(rel));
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

    // ===================== former ConfigItemDomainServiceImpl.2.java =====================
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
            relEntity.set(ORDER, relEntityList.indexOf(rel));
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
            relTransferDataParamBo.setDataPacketId(transferDataParamBo.getDataPacketId());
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
        // The records' attachments go to <package folder>/attach, and their list travels in the
        // package to importAttach.
        if (mainEntityBo.getSupportAttach()) {
            mainEntityBo.setAttachFileFieldInfoBeanList(attachDomainService.attachPackage(mainEntityBo.getRowDataBoList().stream()
                    .map(RowDataBo::getPkId).collect(Collectors.toList()), mainEntityBo.getEntityNumber(), mainEntityBo.getConfItemZipFilePath()));
        }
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
                SELECT_CUR_CONF_ITEM_FIELDS,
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

    // ===================== former ConfigItemDomainServiceImpl.3.java =====================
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
        boolean isContainerSystemField = mainEntityType.getProperties().containsKey(IS_SYSTEM);
        String sysPresetField = isContainerSysPresetField ? "issyspreset" : isContainerSystemField ? IS_SYSTEM : "";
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
            // Maps each collected filter value back to the structLongId of the source row it came
            // from, which starts with the main row's id. If two source rows share a value, the row
            // processed last overwrites the earlier one.
            Map<Object, Object> filterValVsSourceIdMap = new HashMap<>(16);
            List<Object> filterRelProValList = new ArrayList<>(10);
            sourceEntityDataBoList.forEach(sourceRelBo -> {
                List<Object> filterRelProValTempList = new ArrayList<>(10);
                List<Object> entityRefCol = getEntityRefCol(curRelSourceEntityNumber, sourceFieldNumber, sourceRelBo, filterRelProValTempList, 0);
                Set<Object> entityRelColSet = new HashSet<>(entityRefCol);
                // The per-row set stops one row from putting the same value twice; the flat list
                // below still keeps duplicates across rows until deduplicate runs.
                entityRelColSet.forEach(filterVal -> filterValVsSourceIdMap.put(filterVal, sourceRelBo.getStructLongId()));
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
        return relEntityConfHelper.query(SELECT_REL_ENTITY_CONF_ITEM_FIELDS,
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

    // ===================== former ConfigItemDomainServiceImpl.4.java =====================
    /*
     * Imports configuration-item data from an exported package and supports the relation-entity tree
     * and export screens. handleConfItemImportData loads the package and then calls handleImportData.
     * That method validates the rows, syncs the ones that pass, and builds the failure text. It then
     * runs the post-sync microservice calls and fills one shared result map with counts, message and
     * code. The other public methods work on relation tree rows: they flatten them into maps, render
     * those maps as readable relation lines, compute node depth, report missing required fields, and
     * collect the ids of config items, their group tree nodes and relation configs.
     */

    /**
     * Fills retMap in a fixed order: the preparation step first, then the package lookup, then the
     * import. The temporary zip directory is deleted once handleImportData finishes, whether it
     * returns normally or throws.
     */
    @Override
    public Map<String, Object> handleConfItemImportData(String exportUrl) throws Exception {
        LOG.info("handleConfItemImportData,start,exportUrl={}", exportUrl);
        long startTime = System.currentTimeMillis();
        Map<String, Object> retMap = new HashMap<>(16);

        //转入数据，前置处理。
        initBeforeHandleConfItemData(retMap);

        // When no entity can be resolved from the URL, the map returned holds only what
        // initBeforeHandleConfItemData put into it. No import or directory deletion takes place in
        // that case.
        MainEntityBo confItemEntityBo = getConfItemImportDataByUrl(exportUrl);
        //配置项实体对象
        if (confItemEntityBo == null) {
            return retMap;
        }
        LOG.info("handleImportData,start,entityNumber={}", confItemEntityBo.getEntityNumber());
        // handleImportData writes into the same map it receives and returns it, so the
        // reassignment keeps the same instance.
        try {
            retMap = handleImportData(retMap, confItemEntityBo);
        } finally {
            //删除临时目录
            deleteZipDir(confItemEntityBo);
        }
        LOG.info("handleImportData,end,entityNumber={},cost={}ms", confItemEntityBo.getEntityNumber(), System.currentTimeMillis() - startTime);

        return retMap;
    }
    /**
     * 删除zip包目录
     *
     * @param confItemEntityBo 主配置实体
     */
    private void deleteZipDir(MainEntityBo confItemEntityBo) {
        // The path comes from the loaded entity, so this must run after the import that still
        // reads from the unpacked files.
        String confItemZipFilePath = confItemEntityBo.getConfItemZipFilePath();
        //删除zip包目录
        FileUtils.deleteLocalFile(new File(confItemZipFilePath));
    }
    /**
     * 配置项 导入逻辑
     *
     * @param retMap          导入信息
     * @param confItemEntityBo 系统配置项实体数据
     * @return 导入成功/失败记录数，失败原因
     */
    public Map<String, Object> handleImportData(Map<String, Object> retMap, MainEntityBo confItemEntityBo) throws Exception {
        // Runs validation, sync, message building and post-processing in that order, since each
        // step uses the id sets or row lists produced by the one before. The returned map carries
        // successCount, failedCount, msg and code, plus whatever handleRetMap adds.
        String confItemEntityNum = confItemEntityBo.getEntityNumber();
        //初始化检验所需要的 f7字段和基础资料字段
        initConfItemKeyField(confItemEntityNum);
        long validStartTime = System.currentTimeMillis();
        //系统配置项数据校验
        ConfItemValidBo confItemValidBo = new ConfItemValidBo(confItemEntityNum);
        //执行校验
        confItemValidBo.validConfItemData(confItemEntityBo);
        LOG.info("handleImportData.validConfItemData,entityNumber={},cost={}ms", confItemEntityBo.getEntityNumber(), System.currentTimeMillis() - validStartTime);
        //所有校验不通过的数据id(配置项数据id和配置项数据列表id)
        Set<Object> allValidFailRowDataPkIdSet = new HashSet<>(16);
        //字符串拼接所有提示信息
        StringBuilder cheErrCueMsgSb = new StringBuilder();
        //校验缺失中 业务使用范围不存在的提示拼接
        StringBuilder buInCtrRangeNotExistBuilder = new StringBuilder();
        // Builds the failure set from the failed cue objects. Example: one failed cue with entity
        // id 7, config-item id 3 and failed-row set {7, 8} gives the set {3, 7, 8}.
        for (RowDataValidCueBo rowDataValidCueBo : confItemValidBo.getF7RowDataValidCueBoList()) {
            //校验通过
            if (rowDataValidCueBo.getValidSuccess()) {
                continue;
            }
            //实体数据id
            allValidFailRowDataPkIdSet.add(rowDataValidCueBo.getEntityDataPkId());
            //配置项数据Id
            allValidFailRowDataPkIdSet.add(rowDataValidCueBo.getConfItemDataPkId());
            //所有该行数据失败的id(包括失败行在内的同id数据)
            allValidFailRowDataPkIdSet.addAll(rowDataValidCueBo.getAllFailRowIdSet());
        }
        // Every row of the package counts once, as synced or as failed.
        int rowCount = confItemEntityBo.getRowDataBoList().size();
        // syncConfItemData receives the full failure id set. Its returned history error text is
        // appended last, after all validation messages.
        String cheHisErrMsg = syncConfItemData(confItemEntityBo, confItemValidBo, allValidFailRowDataPkIdSet);
        // A row counts as synced only if its pkId is absent from the mixed failure set. A row
        // whose id appears as an entity id, a config-item id or an id in any failed-row set is
        // therefore excluded from successCount and from post-processing.
        List<RowDataBo> syncSuccessConfItemEntityRowList = confItemEntityBo.getRowDataBoList()
                .stream()
                .filter(rowDataBo -> !allValidFailRowDataPkIdSet.contains(rowDataBo.getPkId()))
                .collect(Collectors.toList());
        // 构建错误信息
        buildErrMsg(confItemValidBo, cheErrCueMsgSb, buInCtrRangeNotExistBuilder, cheHisErrMsg);
        //转入成功记录数
        retMap.put(SUCCESS_COUNT, syncSuccessConfItemEntityRowList.size());
        //提醒信息赋值(转入失败记录数)
        retMap.put(FAILED_COUNT, rowCount - syncSuccessConfItemEntityRowList.size());
        // Each message piece is prefixed with a CRLF, so a non-empty message always starts with a
        // line break; with no failures the message is an empty string.
        String failMsg = cheErrCueMsgSb.toString();
        retMap.put("msg", failMsg);
        LOG.info("handleImportData.validConfItemData,entityNumber={},failMsg={}", confItemEntityBo.getEntityNumber(), failMsg);
        //微服务后置处理动态规则
        Map<Object, String> postMicroResultMap = syncPostMicroservice(confItemEntityBo, syncSuccessConfItemEntityRowList);
        handleRetMap(confItemEntityNum, postMicroResultMap, syncSuccessConfItemEntityRowList, retMap);
        //存在校验失败数据或后置处理结果时 code 为1，否则为0
        retMap.put("code", CollectionUtils.isNotEmpty(allValidFailRowDataPkIdSet) ? 1 : !ObjectUtils.isEmpty(postMicroResultMap) ? 1 : 0);
        return retMap;
    }

    /**
     * Output order is fixed: per failed row, the single-F7 text and then the multi-F7 text.
     * Business-range texts from all rows are collected separately and appended together after the
     * loop, and the history error text comes last. Passing rows contribute nothing.
     */
    private void buildErrMsg(ConfItemValidBo confItemValidBo, StringBuilder cheErrCueMsgSb, StringBuilder buInCtrRangeNotExistBuilder, String cheHisErrMsg) {
        for (RowDataValidCueBo rowDataValidCueBo : confItemValidBo.getF7RowDataValidCueBoList()) {
            //校验通过
            if (rowDataValidCueBo.getValidSuccess()) {
                continue;
            }
            //不存在的提示
            if (StringUtils.isNotEmpty(rowDataValidCueBo.getF7ProNotExistsSb().toString())) {
                cheErrCueMsgSb.append("\r\n").append(rowDataValidCueBo.getF7ProNotExistsSb().toString());
            }
            if (StringUtils.isNotEmpty(rowDataValidCueBo.getMulF7ProNotExistsSb().toString())) {
                cheErrCueMsgSb.append("\r\n").append(rowDataValidCueBo.getMulF7ProNotExistsSb().toString());
            }
            if (StringUtils.isNotEmpty(rowDataValidCueBo.getBuInCtrRangeNotExistSb().toString())) {
                buInCtrRangeNotExistBuilder.append("\r\n").append(rowDataValidCueBo.getBuInCtrRangeNotExistSb().toString());
            }
        }

        //业务使用范围不存在错误提示拼接
        if (buInCtrRangeNotExistBuilder != null && StringUtils.isNotEmpty(buInCtrRangeNotExistBuilder.toString())) {
            cheErrCueMsgSb.append("\r\n").append(buInCtrRangeNotExistBuilder);
        }
        if (StringUtils.isNotEmpty(cheHisErrMsg)) {
            cheErrCueMsgSb.append("\r\n").append(cheHisErrMsg);
        }
    }

    /**
     * 微服务后置处理动态规则
     *
     * @param confItemEntityBo               主配置项
     * @param syncSuccessConfItemEntityRowList 获取校验通过的
     * @return 微服务同步结果数据(id,成功/失败的错误提示信息)
     */
    private Map<Object, String> syncPostMicroservice(MainEntityBo confItemEntityBo, List<RowDataBo> syncSuccessConfItemEntityRowList) {
        // Only HDTCBizException is caught. Results already recorded by earlier microservices are
        // kept, every other synced row gets the exception's message as its failure, and the map is
        // returned; any other exception propagates to handleImportData.
        Map<Object, String> possMicroServiceResult = new HashMap<>(16);
        try {
            String confItemMicroserviceListStr = confItemEntityBo.getMicroserviceParams();
            // A missing or empty parameter string means no post-processing, and an empty map is
            // returned.
            if (!StringUtils.isNotEmpty(confItemMicroserviceListStr)) {
                return possMicroServiceResult;
            }
            List<ConfItemMicroserviceInfo> confItemMicroserviceInfoList = JSONArray.parseArray(confItemMicroserviceListStr, ConfItemMicroserviceInfo.class);
            // The parameter string is a JSON array of service descriptors; only entries whose
            // service type equals the POST_SYNC type are kept.
            List<ConfItemMicroserviceInfo> postMicroInfoList = confItemMicroserviceInfoList.stream().filter(bean -> StringUtils.equals(bean.getServiceType(), TransferMicroTypeEnum.POST_SYNC.getType())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(postMicroInfoList)) {
                return possMicroServiceResult;
            }
            //有后置处理需要执行
            for (ConfItemMicroserviceInfo confItemMicroserviceInfo : postMicroInfoList) {
                // Every post microservice receives the same list of passing rows and writes into
                // the same result map, in descriptor order.
                batchSyncPostProcess(confItemEntityBo, syncSuccessConfItemEntityRowList, possMicroServiceResult, confItemMicroserviceInfo);
            }
        } catch (HDTCBizException exception) {
            LOG.error("syncPostMicroservice,is,exception.", exception);
            //异常记录日志，未有结果的行记为后置处理失败，返回结果
            syncSuccessConfItemEntityRowList.forEach(rowDataBo -> possMicroServiceResult.putIfAbsent(rowDataBo.getPkId(), exception.getMessage()));
        }
        return possMicroServiceResult;
    }

    /**
     * Expects maps shaped like those from assembleReturnInfo. Each entry yields one line of source
     * name, source field, relation text, target name and target field. Example: source A, field
     * emp, relation "=", target B, field id gives "A.emp=B.id" plus a newline. The return inside
     * the lambda only skips entries without a target entity.
     */
    @Override
    public ILocaleString getWriteBackRelEntity(List<Map<String, Object>> resultTreeList) {
        StringBuilder sb = new StringBuilder();
        resultTreeList.forEach(entry -> {
            DynamicObject sourceEntity = (DynamicObject) entry.get("sourceentity");
            DynamicObject targetEntity = (DynamicObject) entry.get("targetentity");
            if (targetEntity == null) {
                return;
            }
            // sourceentity, sourcerelfield and targetrelfield must be non-null here, because their
            // values are dereferenced or converted with toString without any check.
            sb.append(sourceEntity.getLocaleString("name").getLocaleValue())
                    .append(".")
                    .append(handleShowName(sourceEntity, entry.get("sourcerelfield").toString()))
                    .append(entry.get("logicalrel"))
                    .append(targetEntity.getLocaleString("name").getLocaleValue())
                    .append(".")
                    .append(handleShowName(targetEntity, entry.get("targetrelfield").toString()))
                    .append("\n");
        });
        return new LocaleString(sb.toString());
    }

    /**
     * 保存数据回写，关联实体显示名称
     *
     * @param entity       实体对象
     * @param relFieldName 关联字段名，分录字段以"."分隔
     * @return 字段显示名称
     */
    private String handleShowName(DynamicObject entity, String relFieldName) {
        // Metadata is looked up by the entity record's number field. A plain field name returns
        // that property's name, or an empty string when the property is absent.
        DataEntityPropertyCollection properties = MetadataUtils.getMainEntityType(entity.getString("number")).getProperties();
        if (!relFieldName.contains(".")) {
            IDataEntityProperty property = properties.get(relFieldName);
            if (property == null) {
                return "";
            } else {
                return property.getName();
            }
        }
        // Dotted paths are resolved level by level. Example: "entry.sub.field", where sub is an
        // entry property, returns the three property names joined by dots, while "entry.field"
        // returns two. The first segment must name an entry property, otherwise the cast below
        // throws.
        List<String> fieldNameList = Splitter.on(".").splitToList(relFieldName);
        IDataEntityProperty pro = properties.get(fieldNameList.get(0));
        StringBuilder sb = new StringBuilder(pro.getName());
        properties = ((EntryProp) pro).getDynamicCollectionItemPropertyType().getProperties();
        IDataEntityProperty firstPro = properties.get(fieldNameList.get(1));
        if (firstPro instanceof EntryProp) {
            properties = ((EntryProp) firstPro).getDynamicCollectionItemPropertyType().getProperties();
            IDataEntityProperty secondPro = properties.get(fieldNameList.get(2));
            return sb.append(".").append(firstPro.getName()).append(".").append(secondPro.getName()).toString();
        } else {
            return sb.append(".").append(firstPro.getName()).toString();
        }
    }

    @Override
    public List<Map<String, Object>> assembleReturnInfo(DynamicObjectCollection treeList) {
        List<Map<String, Object>> resultTreeList = Lists.newArrayListWithExpectedSize(treeList.size());
        treeList.forEach(node -> {
            Map<String, Object> resultTreeMap = Maps.newTreeMap();
            resultTreeMap.put("id", node.getLong("id"));
            resultTreeMap.put("seq", node.getInt("seq"));
            resultTreeMap.put("pid", node.getLong("pid"));
            resultTreeMap.put("isGroupNode", node.getBoolean("isGroupNode"));
            resultTreeMap.put("sourceentity", node.getDynamicObject("sourceentity"));
            resultTreeMap.put("sourcerelfield", node.getString("sourcerelfield"));
            resultTreeMap.put("targetentity", node.getDynamicObject("targetentity"));
            resultTreeMap.put("targetrelfield", node.getString("targetrelfield"));
            resultTreeMap.put("logicalrel", node.getString("logicalrel"));
            resultTreeMap.put("relkeyfields", node.getString("relkeyfields"));
            resultTreeMap.put("relishismod", node.getString("relishismod"));
            resultTreeMap.put("reliscontrolentity", node.getString("reliscontrolentity"));
            resultTreeMap.put("relenmicroservice", node.getDynamicObjectCollection("relenmicroservice"));
            resultTreeList.add(resultTreeMap);
        });
        return resultTreeList;
    }

    @Override
    public int getCurrentLayer(Long pid, DynamicObjectCollection treeEntry, int layer) {
        if (pid != 0L) {
            layer++;
            DynamicObject parentNode = treeEntry.stream().filter(node -> pid.compareTo(node.getLong("id")) == 0L).findFirst().get();
            return getCurrentLayer(parentNode.getLong("pid"), treeEntry, layer);
        }
        return layer;
    }

    @Override
    public String getRelEntityRequireMsgTip(DynamicObjectCollection treeEntry) {
        List<String> msgList = Lists.newArrayList();
        treeEntry.forEach(node -> {
            StringBuilder sb = new StringBuilder();
            DynamicObject sourceEntity = node.getDynamicObject("sourceentity");
            String sourceRelField = node.getString("sourcerelfield");
            DynamicObject targetEntity = node.getDynamicObject("targetentity");
            String targetRelField = node.getString("targetrelfield");
            sb.append(BizModeMsgEnum.ENTITY_NAME_TIP.get());
            sb.append(sourceEntity.getLocaleString("name").getLocaleValue());
            sb.append(BizModeMsgEnum.CORRESPOND_TIP.get());
            List<String> fieldNameList = Lists.newArrayList();
            if (HRStringUtils.isEmpty(sourceRelField)) {
                fieldNameList.add(BizModeMsgEnum.ENTITY_FIELD_TIP.get());
            }
            if (targetEntity == null) {
                fieldNameList.add(BizModeMsgEnum.REL_ENTITY_NAME_TIP.get());
            }
            if (HRStringUtils.isEmpty(targetRelField)) {
                fieldNameList.add(BizModeMsgEnum.REL_ENTITY_FIELD_TIP.get());
            }
            if (CollectionUtils.isEmpty(fieldNameList)) {
                return;
            }
            String msg = fieldNameList.stream().collect(Collectors.joining("、",
                    ConfigItemConstants.DOUBLE_QUOTATION_MARKS,
                    ConfigItemConstants.DOUBLE_QUOTATION_MARKS));
            sb.append(msg).append(BizModeMsgEnum.IS_EMPTY_TIP.get());
            msgList.add(sb.toString());
        });
        return String.join("", msgList);
    }

    /**
     * 判断是不是基础资料，和f7字段。
     *
     * @param dataEntityType 实体类型
     * @param relField       关联字段
     */
    private boolean isF7Field(IDataEntityType dataEntityType, String relField) {
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            if (property instanceof BasedataProp && relField.equals(property.getName())) {
                return true;
            }
            if (property instanceof EntryProp) {
                DataEntityPropertyCollection entryItemTypeCol = ((EntryProp) property).getItemType().getProperties();
                for (IDataEntityProperty iDataEntityProperty : entryItemTypeCol) {
                    if (iDataEntityProperty instanceof BasedataProp && relField.equals(iDataEntityProperty.getName())) {
                        return true;
                    }
                    if (iDataEntityProperty instanceof SubEntryProp) {
                        DataEntityPropertyCollection subEntryItemTypeCol = ((SubEntryProp) iDataEntityProperty).getItemType().getProperties();
                        for (IDataEntityProperty subProp : subEntryItemTypeCol) {
                            if (subProp instanceof BasedataProp && relField.equals(subProp.getName())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public List<HrConfItemDataBo> getHrConfItemItselfData(List<String> allConfItemEntityNumList) {
        List<HrConfItemDataBo> hrConfItemDataBoList = new ArrayList<>(10);
        if (ObjectUtils.isEmpty(allConfItemEntityNumList)) {
            return null;
        }
        //非系统预置数据过滤条件
        QFilter isNotSysPresetFilter = new QFilter("issyspreset", "=", Boolean.FALSE);
        //查询配置项的id和分组的longnumber
        CommonServiceImpl confItemTreeService = new CommonServiceImpl("hrcc_configitems");
        QFilter confItemEnableFilter = new QFilter("enable", "=", "1");
        confItemEnableFilter.and(isNotSysPresetFilter);
        DynamicObject[] confItemDynArr = confItemTreeService.query("id, group,number,issyspreset", new QFilter[]{new QFilter("number", "in", allConfItemEntityNumList), confItemEnableFilter});
        if (ObjectUtils.isEmpty(confItemDynArr)) {
            return hrConfItemDataBoList;
        }
        List<Long> relIdList = new ArrayList<>(10);//关联实体配置id
        Set<Long> confItemIdSet = new HashSet<>(16);//配置项id
        Set<String> longNumberSet = new HashSet<>(16);//配置项分组号的集合
        //系统预置的集合
        Set<String> sysPreSet = Arrays.stream(confItemDynArr).filter(dyn -> dyn.getBoolean("issyspreset")).map(dyn -> dyn.getString("number")).collect(Collectors.toSet());
        for (DynamicObject confItemDyn : confItemDynArr) {
            String entityNumber = confItemDyn.getString("number");
            //同一编码存在系统预置数据时，跳过其非系统预置的数据
            if (sysPreSet.contains(entityNumber) && !confItemDyn.getBoolean("issyspreset")) {
                continue;
            }
            confItemIdSet.add(confItemDyn.getLong("id"));
            // Each group long number is split into its dot-separated segments, so "a.b.c" adds
            // "a", "b" and "c". Tree nodes for every level of the path are then matched by number
            // below.
            String[] longNumberArr = confItemDyn.getString("group.longnumber").split("\\.");
            longNumberSet.addAll(Arrays.stream(longNumberArr).collect(Collectors.toSet()));
        }
        //查询关联实体配置的id
        CommonServiceImpl confItemRelService = new CommonServiceImpl("hrcc_relentityconf");
        //查询配置Id所有配置项关联的过滤条件id
        List<DynamicObject> relConfItemList = confItemRelService.queryOriginalList("id,configitem.id", new QFilter[]{new QFilter("configitem", "in", confItemIdSet)});
        // relIdList stays an empty list when no relation config references the collected
        // config-item ids.
        if (!ObjectUtils.isEmpty(relConfItemList)) {
            relIdList = relConfItemList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        }
        //查询树目录id
        CommonServiceImpl confTreeService = new CommonServiceImpl("hrcc_configtree");
        // Tree nodes are matched by number against all collected path segments, limited to
        // enabled, non-preset records.
        DynamicObject[] confTreeDynArr = confTreeService.query("id, number", new QFilter[]{new QFilter("number", "in", longNumberSet), ENABLE_FILTER, isNotSysPresetFilter});
        //树目录id
        List<Long> confTreeIdList = new ArrayList<>(10);
        // The result lists tree nodes first, then config items, then relation configs. Each group
        // is added only when it has at least one id, so any of them can be absent.
        if (!ObjectUtils.isEmpty(confTreeDynArr)) {
            confTreeIdList = Arrays.stream(confTreeDynArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
            //树目录
            HrConfItemDataBo confTreeBo = new HrConfItemDataBo();
            confTreeBo.setEntityNumber("hrcc_configtree").setIdList(confTreeIdList);
            hrConfItemDataBoList.add(confTreeBo);
        }
        //配置id和关联实体id
        HrConfItemDataBo confItemBo = new HrConfItemDataBo();
        HrConfItemDataBo relEntityBo = new HrConfItemDataBo();

        //配置id
        if (CollectionUtils.isNotEmpty(confItemIdSet)) {
            confItemBo.setEntityNumber("hrcc_configitems").setIdList(new ArrayList<>(confItemIdSet));
            hrConfItemDataBoList.add(confItemBo);
        }
        //关联实体
        if (!ObjectUtils.isEmpty(relIdList)) {
            relEntityBo.setEntityNumber("hrcc_relentityconf").setIdList(relIdList);
            hrConfItemDataBoList.add(relEntityBo);
        }
        return hrConfItemDataBoList;
    }

    // ===================== former ConfigItemDomainServiceImpl.5.java =====================
    /*
     * Imports configuration-item entity data and reports the rows that failed. syncConfItemData
     * resolves related-entity ids into the data packet and rewrites references. It then drops rows and
     * entry rows that failed validation, syncs related entities and then the configuration entity, and
     * imports attachments, returning all error text in one string. The post-sync microservice is
     * called in batches, and its per-row failures are merged into maps keyed by row primary key. One
     * set of failed row keys passes through every step, and steps both add to it and remove from it,
     * so the call order inside syncConfItemData matters.
     */

    /**
     * 处理微服务的返回结果
     *
     * @param confItemEntityNum         配置项实体编码
     * @param possMicroServiceResult    后置微服务处理结果
     * @param syncSuccessConfItemEntityRowList 同步成功的行数据
     * @param retMap                    原数据同步结果
     */
    private void handleRetMap(String confItemEntityNum, Map<Object, String> possMicroServiceResult,
                              List<RowDataBo> syncSuccessConfItemEntityRowList, Map<String, Object> retMap) {
        // With no post-service failures, retMap keeps its counts and message exactly as given.
        if (ObjectUtils.isEmpty(possMicroServiceResult)) {
            return;
        }
        // New lines are appended after any existing message, with a CRLF separator added only when
        // that message was non-empty.
        String errMsg = (String) retMap.get("msg");
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(confItemEntityNum);
        // Whether the entity has a number field and a name field decides which identifier
        // getEntityDataIde builds for each failed row in the messages below.
        boolean isContainsNumber = ConfItemUtils.entityContainsNumber(mainEntityType);
        boolean isContainsName = ConfItemUtils.entityContainsProName(mainEntityType,
                "name");
        StringBuilder errMsgSb = new StringBuilder(errMsg);
        if (StringUtils.isNotEmpty(errMsg)) {
            errMsgSb.append("\r\n");
        }
        //找到执行失败的id -> 更新retMap成功和失败的数量信息
        syncSuccessConfItemEntityRowList.stream()
                .filter(rowDataBo -> possMicroServiceResult.containsKey(rowDataBo.getPkId()))
                .forEach(rowBo -> {
                    String confItemEntityDataIde = ConfItemUtils.getEntityDataIde(isContainsNumber, isContainsName,
                            rowBo.getFieldBoList());
                    errMsgSb.append(MessageFormat.format(TransferValidCueEnum.POST_MICROSERVICE.getValidCue(),confItemEntityNum,
                            rowBo.getPkId().toString(), confItemEntityDataIde, possMicroServiceResult.get(rowBo.getPkId()))).append("\r\n");
                });
        // Counts shift by the size of the failure map, not by the number of matched rows; e.g.
        // successCount 10, failedCount 2 and 3 failures give 7 and 5. Both counts must already be
        // Integer values in retMap.
        retMap.put(SUCCESS_COUNT, (Integer) retMap.get(SUCCESS_COUNT) - possMicroServiceResult.size());
        retMap.put(FAILED_COUNT, (Integer) retMap.get(FAILED_COUNT) + possMicroServiceResult.size());
        retMap.put("msg", errMsgSb.toString());
    }
    /**
     * 批量后置执行 post
     *
     * @param confItemEntityBo 实体数据
     * @param syncSuccessConfItemEntityRowList 行数据列表
     * @param retMap           全量处理的map
     * @param confItemMicroserviceInfo 微服务信息
     */
    private void batchSyncPostProcess(MainEntityBo confItemEntityBo, List<RowDataBo> syncSuccessConfItemEntityRowList, Map<Object, String> retMap,
                                      ConfItemMicroserviceInfo confItemMicroserviceInfo) {
        // batchCount must be positive; the page count is a ceiling division, e.g. 25 rows with
        // batch 10 gives (25+9)/10 = 3 pages covering [0,10), [10,20) and [20,25). An empty list
        // gives 0 pages and no service call.
        Integer batchCount = confItemMicroserviceInfo.getBatchCount();
        //批量调用后置处理器
        int totalPages = (syncSuccessConfItemEntityRowList.size() + batchCount - 1) / batchCount;
        LOG.info("syncSuccessConfItemEntityRowList.size={},totalPages={},batchCount={}",syncSuccessConfItemEntityRowList.size(),totalPages,batchCount);
        for (int i = 0; i < totalPages; i++) {
            int fromIndex = i * batchCount;
            int toIndex = Math.min(fromIndex + batchCount, syncSuccessConfItemEntityRowList.size());
            // subList returns a view over the caller's list, so each batch reads the original rows
            // without copying.
            List<RowDataBo> rowDataBoList = syncSuccessConfItemEntityRowList.subList(fromIndex, toIndex);

            Map<Object, String> idVsNumMap = new HashMap<>(16);
            // Each batch sends the service a map from row pk id to that row's number field value,
            // together with the entity number.
            rowDataBoList.forEach(rowDataBo -> idVsNumMap.put(rowDataBo.getPkId(),(String)ConfItemUtils.getFieldValueByPropName(rowDataBo.getFieldBoList(),"number")));
            LOG.info("batchSyncPostProcess invokeBizService start,serviceNumber={},entityNumber={},idVsNumMap={}",confItemMicroserviceInfo.getServiceNumber(),confItemEntityBo.getEntityNumber(),idVsNumMap);
            long startTime = System.currentTimeMillis();
            // Lowercasing the cloud number with Locale.ROOT keeps the result independent of the
            // server's default locale; the generic return value is cast to HRMServiceResult.
            HRMServiceResult hrmServiceResult = (HRMServiceResult) MSServiceHelper.invokeCommonService(confItemMicroserviceInfo.getCloudNumber().toLowerCase(Locale.ROOT),
                    confItemMicroserviceInfo.getAppNumber(),
                    confItemMicroserviceInfo.getServiceNumber(),
                    confItemMicroserviceInfo.getMethodName(), new Object[]{confItemEntityBo.getEntityNumber(), idVsNumMap});
            LOG.info("batchSyncPostProcess,invokeBizService,end,entityNumber={},cost={}ms", confItemEntityBo.getEntityNumber(), (System.currentTimeMillis() - startTime));
            // Every batch merges into the same retMap, so failures from later batches are added
            // alongside those from earlier ones.
            assemblyPostMicroserviceSyncRetMap(confItemEntityBo.getEntityNumber(), retMap, hrmServiceResult,confItemMicroserviceInfo);
        }
    }

    /**
     * 组装后置微服务相关的同步结果的错误消息
     *
     * @param entityNumber       实体编码
     * @param retMap             返回结果
     * @param hrmServiceResult   微服务同步后的返回结果
     * @param confItemMicroserviceInfo 微服务信息
     */
    @SuppressWarnings("unchecked")
    private void assemblyPostMicroserviceSyncRetMap(String entityNumber, Map<Object, String> retMap,
                                                    HRMServiceResult hrmServiceResult, ConfItemMicroserviceInfo confItemMicroserviceInfo) {
        // A successful result leaves retMap untouched.
        if (!hrmServiceResult.isSuccess()) {
            Map<Object, String> returnErrDataMap = (Map<Object, String>) hrmServiceResult.getReturnData();
            // A failure without per-id data cannot be attributed to rows, so the post-processing
            // stops with an exception naming the entity, the service description and the service
            // message, which syncPostMicroservice records for the rows without a result.
            if (ObjectUtils.isEmpty(returnErrDataMap)) {
                throw new HDTCBizException(MessageFormat.format(ResManager.loadKDString("实体{0}后置服务{1}异常，异常信息：{2}。",
                        "ConfigItemDomainServiceImpl_6", "hdtc-hrcc-business", new Object[0]), entityNumber,confItemMicroserviceInfo.getDescription(),
                        hrmServiceResult.getMessage()));
            } else {
                String errMsgPattern = ResManager.loadKDString("“{0}”处理错误信息：{1}。",
                        "ConfigItemDomainServiceImpl_7", "hdtc-hrcc-business", new Object[0]);
                // For each failed id, any message already stored for it comes first, then the new
                // one after a CRLF, and the pair is wrapped in the pattern with the service
                // description; e.g. stored "A" and new "B" give pattern(desc, "A\r\nB").
                for (Map.Entry<Object, String> errMap : returnErrDataMap.entrySet()) {
                    Object idObj = errMap.getKey();
                    String errMsg = retMap.get(idObj);
                    if (StringUtils.isNotEmpty(errMsg)) {
                        errMsg = errMsg + "\r\n" + errMap.getValue();
                    } else {
                        errMsg = errMap.getValue();
                    }
                    retMap.put(idObj, MessageFormat.format(errMsgPattern,confItemMicroserviceInfo.getDescription(), errMsg));
                }
            }
        }
    }

    /**
     * 同步配置项的数据
     *
     * @param confItemEntityBo 配置项实体数据
     * @return 同步失败的错误信息
     * @throws Exception 同步异常
     */
    private String syncConfItemData(MainEntityBo confItemEntityBo, ConfItemValidBo confItemValidBo,
                                    Set<Object> allValidFailRowDataPkIdSet) throws Exception {
        List<RelEntityBo> relEntityBoList = confItemEntityBo.getRelEntityBoList();
        // Records the entity number before any other step, so it is kept even when a later step
        // throws.
        confItemEntityNumSet.add(confItemEntityBo.getEntityNumber());
        //获取配置项的所有父子关联关系
        DynamicObject[] subEntityRelationArr = getConfItemSubEntityRelation(confItemEntityBo.getEntityNumber());
        //配置项实体的唯一性字段
        Map<String, String> entityKeyFieldsMap = getConfItemAndRelEntityKeyFieldsMap(relEntityBoList);
        // Collects every error for this entity; buildMainEntityHisErrMsg ends each piece it adds
        // with CRLF, and one trailing CRLF is cut off before returning.
        StringBuilder failErrMsgSb = new StringBuilder();
        //获取并补充关联实体和配置项的id
        Map<String, Map<Object, Object>> allRelEntityDataIdVsDbIdMap = upRelEntityDataIdInPacket(confItemEntityBo,
                confItemValidBo, allValidFailRowDataPkIdSet, entityKeyFieldsMap, failErrMsgSb, subEntityRelationArr);
        RowDataUpParamBo confItemRowDataUpParamBo = new RowDataUpParamBo(confItemEntityBo.getEntityNumber(),
                confItemEntityBo.getEntityNumber(), confItemEntityBo.getRowDataBoList(),Boolean.FALSE);
        confItemRowDataUpParamBo.setEntityCtrlRelTableBoList(confItemEntityBo.getCtrlRelTableBoList())
                .setHisMod(confItemEntityBo.getHisMod())
                .setNeedAllHis(confItemEntityBo.getNeedAllHis())
                .setControlMod(confItemEntityBo.getControlMod())
                .setKeyFields(entityKeyFieldsMap.get(confItemEntityBo.getEntityNumber()));
        confItemRowDataUpParamBo.setRelEntityBoList(confItemEntityBo.getRelEntityBoList());
        confItemRowDataUpParamBo.setRelF7ProVsF7EntityNumMap(confItemEntityBo.getRelF7ProVsF7EntityNumMap());
        // Merging into the parameter's map lets the id update, the related-field rewrite and the
        // attachment import all see the related-entity id mappings.
        if (!ObjectUtils.isEmpty(allRelEntityDataIdVsDbIdMap)) {
            confItemRowDataUpParamBo.getAllEntityDataIdVsDbIdMap().putAll(allRelEntityDataIdVsDbIdMap);
        }
        confItemRowDataUpParamBo.setSubEntityRelationArr(subEntityRelationArr);
        //更新需要同步的数据包中的实体id
        updateEntityIdInDataPacket(confItemRowDataUpParamBo, confItemValidBo);
        // Failures were recorded under the packet's ids; rows matched to stored records now carry
        // the stored ids, which fail with them.
        confItemRowDataUpParamBo.getAllEntityDataIdVsDbIdMap().values().forEach(idMap -> idMap.forEach((dataId, dbId) -> {
            if (allValidFailRowDataPkIdSet.contains(dataId)) {
                allValidFailRowDataPkIdSet.add(dbId);
            }
        }));
        buildMainEntityHisErrMsg(confItemEntityBo, allValidFailRowDataPkIdSet, failErrMsgSb,
                confItemRowDataUpParamBo);
        //刷新关联实体并非id字段
        updateRelEntityNotIdField(confItemEntityBo, confItemRowDataUpParamBo);
        //调用微服务验证动态实体是否由动态F7转换而来，进行数据还原
        StringBuilder microValidFailErrMsgSb = configItemMicroService.validConversionCustomF7Data(confItemEntityBo, allValidFailRowDataPkIdSet);
        //本地验证失败的分录数据移除
        filterFailEntryRowData(confItemEntityBo, allValidFailRowDataPkIdSet, confItemValidBo, confItemRowDataUpParamBo.getDataIdVsDbIdMap());
        // Built from the row list as it stands after the rewrites above, together with the final
        // failed-key set.
        ConfigItemSyncEntityDataBo configItemSyncEntityDataBo = new ConfigItemSyncEntityDataBo(confItemEntityBo.getEntityNumber(),
                confItemEntityBo.getEntityNumber(), confItemEntityBo.getRowDataBoList(),
                confItemEntityBo.getCtrlRelTableBoList(), allValidFailRowDataPkIdSet);
        configItemSyncEntityDataBo.setNeedAllHis(confItemEntityBo.getNeedAllHis());
        // Removes failed rows, and tree children of failed rows, from the list that
        // syncEntityAllData will write.
        filterErrConfItemRowData(configItemSyncEntityDataBo, allValidFailRowDataPkIdSet);
        //同步关联实体
        syncRelEntityData(allValidFailRowDataPkIdSet, confItemEntityBo.getRelEntityBoList());
        //同步配置型实体
        syncEntityAllData(configItemSyncEntityDataBo, confItemEntityBo);
        if (StringUtils.isNotEmpty(microValidFailErrMsgSb.toString())) {
            failErrMsgSb.append(microValidFailErrMsgSb);
        }
        //导入该实体下的附件
        Map<Object, Object> oldIdAndNewIdMap = confItemRowDataUpParamBo.getAllEntityDataIdVsDbIdMap().get(confItemEntityBo.getEntityNumber());
        if (confItemEntityBo.getSupportAttach()) {
            // When there is neither attachment field info nor an id map, pk ids are mapped to
            // themselves; Collectors.toMap throws if two rows share a pk id.
            if (CollectionUtils.isEmpty(confItemEntityBo.getAttachFileFieldInfoBeanList()) && CollectionUtils.isEmpty(oldIdAndNewIdMap)) {
                //单据附件时，oldIdAndNewIdMap传的参数是单据id与id的映射关系
                oldIdAndNewIdMap = confItemRowDataUpParamBo.getEntityRowDataBoList().stream()
                        .collect(java.util.stream.Collectors.toMap(RowDataBo::getPkId, RowDataBo::getPkId));
            }
            // Rows that failed keep the attachments they have: their files and ids stay out.
            List<AttachFileFieldInfoBean> attachInfoList = Optional.ofNullable(confItemEntityBo.getAttachFileFieldInfoBeanList()).orElse(new ArrayList<>()).stream()
                    .filter(bean -> !allValidFailRowDataPkIdSet.contains(bean.getDataPkId())).collect(Collectors.toList());
            Map<Object, Object> syncedIdMap = new HashMap<>(Optional.ofNullable(oldIdAndNewIdMap).orElse(new HashMap<>()));
            syncedIdMap.keySet().removeAll(allValidFailRowDataPkIdSet);
            attachDomainService.importAttach(confItemEntityBo.getConfItemZipFilePath(), confItemEntityBo.getEntityNumber(), attachInfoList, syncedIdMap, failErrMsgSb);
        }
        // Cuts the final CRLF, e.g. "e1\r\ne2\r\n" becomes "e1\r\ne2"; an empty builder is
        // returned unchanged as an empty string.
        if (failErrMsgSb.length() > 0) {
            failErrMsgSb.setLength(failErrMsgSb.length() - "\r\n".length());
        }
        return failErrMsgSb.toString();
    }

    /**
     * 本地验证失败的分录数据移除
     * 1. 获取单据头存在校验错误的单据
     * 2. 单据头没有校验错误的，移除校验失败的分录，单据本身不再视为失败
     * 3. 单据头有校验错误的，不做处理
     * @param confItemEntityBo 配置项实体数据
     * @param allValidFailRowDataPkIdSet 所有校验失败的行id
     * @param confItemValidBo 校验结果
     * @param dataIdVsDbIdMap 数据包id与数据库id映射（匹配到已有数据的单据）
     */
    private void filterFailEntryRowData(MainEntityBo confItemEntityBo, Set<Object> allValidFailRowDataPkIdSet, ConfItemValidBo confItemValidBo,
                                        Map<Object, Object> dataIdVsDbIdMap) {
        Boolean entryPartSuccess = confItemEntityBo.getEntryPartSuccess();
        List<RowDataValidCueBo> f7RowDataValidCueBoList = confItemValidBo.getF7RowDataValidCueBoList();
        // Acts only when entryPartSuccess is TRUE (null counts as false) and there are both failed
        // keys and F7 validation cues.
        if (entryPartSuccess == null || !entryPartSuccess ||
                CollectionUtils.isEmpty(allValidFailRowDataPkIdSet) || CollectionUtils.isEmpty(f7RowDataValidCueBoList)) {
            return;
        }
        // Documents with header-level errors are skipped entirely and stay in the failed set.
        Set<Object> notEntryFailRowPkIdSet = getEntityHeaderRowPkIdSet(f7RowDataValidCueBoList);
        // A document matched to a stored record carries the stored id, while the cues and the
        // failed set name it by the packet's id too.
        Map<Object, Object> dbIdVsDataIdMap = new HashMap<>(16);
        dataIdVsDbIdMap.forEach((dataId, dbId) -> dbIdVsDataIdMap.put(dbId, dataId));
        List<RowDataBo> rowDataBoList = confItemEntityBo.getRowDataBoList();
        // 兼容分录数据结构在原来的单据分录处理错误的数据，需要对其删除
        for (RowDataBo rowDataBo : rowDataBoList) {
            Object dataPkId = dbIdVsDataIdMap.getOrDefault(rowDataBo.getPkId(), rowDataBo.getPkId());
            if(notEntryFailRowPkIdSet.contains(dataPkId)) {
                continue;
            }
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            for (FieldBo fieldBo : fieldBoList) {
                String fieldType = fieldBo.getFieldType();
                // For each entry-type field of the other documents, a failing entry row is
                // removed; when one is removed, the document's own key leaves the failed set so
                // the document can still sync.
                if(EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType)) {
                    Object fieldValue = fieldBo.getFieldValue();
                    List<RowDataBo> entryRowDataList = ConfItemUtils.getRowDataBoList(fieldValue);
                    boolean result = removeFailEntryRowData(entryRowDataList, allValidFailRowDataPkIdSet);
                    if(result){
                        allValidFailRowDataPkIdSet.remove(rowDataBo.getPkId());
                        allValidFailRowDataPkIdSet.remove(dataPkId);
                    }
                }
            }
        }

    }

    /**
     * 获取单据头（非分录）存在校验错误的单据id
     * @param f7RowDataValidCueBoList 校验错误提示列表
     * @return 单据头存在校验错误的单据id集合
     */
    private Set<Object> getEntityHeaderRowPkIdSet(List<RowDataValidCueBo> f7RowDataValidCueBoList) {
        if(CollectionUtils.isEmpty(f7RowDataValidCueBoList)){
            return new HashSet<>();
        }
        // Groups cues by document key; a document counts as header-failed when any of its cues has
        // no entry or sub-entry name. E.g. doc 1 with cues named "e1" and "" is included, while
        // doc 2 whose cues all name an entry is not.
        Map<Object, List<RowDataValidCueBo>> entityRowGroupMap = f7RowDataValidCueBoList.stream().collect(Collectors.groupingBy(RowDataValidCueBo::getEntityDataPkId));
        Set<Object> notEntryFailRowPkIdSet = new HashSet<>(16);
        for (Map.Entry<Object, List<RowDataValidCueBo>> entry : entityRowGroupMap.entrySet()) {
            List<RowDataValidCueBo> cueBoList = entry.getValue();
            for (RowDataValidCueBo validCueBo : cueBoList) {
                if(StringUtils.isEmpty(validCueBo.getEntryOrSubEntryName())){
                    notEntryFailRowPkIdSet.add(entry.getKey());
                    break;
                }
            }
        }
        return notEntryFailRowPkIdSet;
    }

    /**
     * removeFailRowData
     * @param entryRowDataList 分录行数据
     * @param allValidFailRowDataPkIdSet 所有校验失败的行id
     * @return removeFail return true
     */
    private boolean removeFailEntryRowData(List<RowDataBo> entryRowDataList, Set<Object> allValidFailRowDataPkIdSet) {
        if(CollectionUtils.isEmpty(entryRowDataList)){
            return false;
        }
        // Scans from the end and removes every row found in the failed set, with its key; returns
        // true when any was removed, false when no row matched or the list was empty.
        boolean removed = false;
        for(int i=entryRowDataList.size()-1;i>=0;i--){
            RowDataBo rowDataBo = entryRowDataList.get(i);
            if(allValidFailRowDataPkIdSet.contains(rowDataBo.getPkId())){
                entryRowDataList.remove(rowDataBo);
                // entry data remove from errPkId
                allValidFailRowDataPkIdSet.remove(rowDataBo.getPkId());
                removed = true;
            }
        }
        return removed;
    }

    /**
     * 移除所有与错误信息pkId相关的行数据
     *
     * @param configItemSyncEntityDataBo 配置项的同步数据
     */
    private void filterErrConfItemRowData(ConfigItemSyncEntityDataBo configItemSyncEntityDataBo, Set<Object>
            allValidFailRowDataPkIdSet) {
        // A null bo or an empty failed set leaves the row list unchanged.
        if (configItemSyncEntityDataBo == null || CollectionUtils.isEmpty(allValidFailRowDataPkIdSet)) {
            return;
        }
        List<RowDataBo> entityRowDataBoList = configItemSyncEntityDataBo.getEntityRowDataBoList();
        // Walking backward means remove(i) only shifts rows that have already been visited.
        for (int i = entityRowDataBoList.size() - 1; i >= 0; i--) {
            RowDataBo rowDataBo = entityRowDataBoList.get(i);
            Object pkId = rowDataBo.getPkId();
            String structLongId = rowDataBo.getStructLongId();
            // Rows without a structLongId are kept even when their key is in the failed set.
            if (StringUtils.isEmpty(structLongId)) {
                continue;
            }
            if (allValidFailRowDataPkIdSet.contains(pkId)) {
                entityRowDataBoList.remove(i);
            } else {
                //兼容树型，树型存在层次结构的数据错误时，需要移除改行的子节点数据
                for (Object failPkIdObj : allValidFailRowDataPkIdSet) {
                    // Null or empty failed ids are skipped so they do not match any path.
                    if (ObjectUtils.isEmpty(failPkIdObj)) {
                        continue;
                    }
                    if (structLongId.contains(failPkIdObj.toString())) {
                        entityRowDataBoList.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 刷新关联实体并非id字段，如组织F7对应的实体为部门、账簿，该类数据需要映射为目标账套的数据后，再进行刷新
     *
     * @param confItemEntityBo 配置项业务数据
     */
    private void updateRelEntityNotIdField(MainEntityBo confItemEntityBo, RowDataUpParamBo confItemRowDataUpParamBo) {
        // Maps a related entity number to (field name -> source entity number) for fields that
        // hold values other than ids.
        Map<String, Map<String, String>> relSbuEntityNotIdProVsSourceEntityNumMap = confItemRowDataUpParamBo.getRelSbuEntityNotIdProVsSourceEntityNumMap();
        Map<String, Map<Object, Object>> allEntityDataIdVsDbIdMap = confItemRowDataUpParamBo.getAllEntityDataIdVsDbIdMap();
        for (RelEntityBo relEntityBo : confItemEntityBo.getRelEntityBoList()) {
            Map<String, String> relSubEntityProVsSourceEntityNumMap = relSbuEntityNotIdProVsSourceEntityNumMap.get(relEntityBo.getEntityNumber());
            if (ObjectUtils.isEmpty(relSubEntityProVsSourceEntityNumMap)) {
                continue;
            }
            List<RowDataBo> relEntityBoRowDataBoList = relEntityBo.getRowDataBoList();
            for (RowDataBo rowDataBo : relEntityBoRowDataBoList) {
                for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                    String sourceEntityNum = relSubEntityProVsSourceEntityNumMap.get(fieldBo.getFieldName());
                    // Fields with no source entity, or whose source is the related entity's own
                    // configuration entity, are left as they are.
                    if (StringUtils.isEmpty(sourceEntityNum)||StringUtils.equals(sourceEntityNum,relEntityBo.getConfItemEntityNumber())) {
                        continue;
                    }
                    Map<Object, Object> sourceEntityDataIdVsDbIdMap = allEntityDataIdVsDbIdMap.get(sourceEntityNum);
                    // A value is replaced only when its source entity has a database id mapped for
                    // it; e.g. a field value 11 with source map {11 -> 900} becomes 900, and an
                    // unmapped 12 stays 12.
                    if (ObjectUtils.isEmpty(sourceEntityDataIdVsDbIdMap) || ObjectUtils.isEmpty(sourceEntityDataIdVsDbIdMap.get(fieldBo.getFieldValue()))) {
                            continue;
                    }
                    fieldBo.setFieldValue(sourceEntityDataIdVsDbIdMap.get(fieldBo.getFieldValue()));
                }
            }
        }
    }

    /**
     * 构建实体的历史数据校验错误提示消息
     *
     * @param confItemEntityBo   配置项实体数据
     */
    private void buildMainEntityHisErrMsg(MainEntityBo confItemEntityBo, Set<Object> allValidFailRowDataPkIdSet,
                                          StringBuilder hisNeedAllVerDataErrCueMsgSb, RowDataUpParamBo rowDataUpParamBo) {
        // Adds the keys that the parameter's check marked as failed, so every later filter and
        // sync skips those rows.
        allValidFailRowDataPkIdSet.addAll(rowDataUpParamBo.getCheErrPkIdSet());
        // Takes the parameter's row list, so confItemEntityBo carries the rows with rewritten ids
        // from here on.
        confItemEntityBo.setRowDataBoList(rowDataUpParamBo.getEntityRowDataBoList());
        String cheHisErrCueMsg = rowDataUpParamBo.getCheckErrCueMsg();
        if (StringUtils.isNotEmpty(cheHisErrCueMsg)) {
            // The CRLF appended here is the separator that syncConfItemData trims from the final
            // message.
            hisNeedAllVerDataErrCueMsgSb.append(cheHisErrCueMsg).append("\r\n");
        }
    }

    // ===================== former ConfigItemDomainServiceImpl.6.java =====================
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
     * @param mainEntityRowDataBoList            主体实体的行数据
     * @param f7ProName                    主体实体关联基础资料的属性名
     * @param relEntityRowDataBoList       关联实体的行数据集合
     * @param mainEntityType               主体实体对象元数据
     */
    private void compareItemClassF7Up(Map<String, List<RowDataBo>> relEntityNumVsRowDataListMap,
                                      List<RowDataBo> mainEntityRowDataBoList, String f7ProName, List<RowDataBo> relEntityRowDataBoList,
                                      MainEntityType mainEntityType) {
        // 因为需要判断实体自身的属性和实体行体子体的属性所以使用递归方法来实现
        boolean f7ItemClass = MetadataUtils.isF7ItemClass(mainEntityType.getName(), f7ProName);
        // Walks every row and field. A base-data field with the wanted property name is rewritten,
        // and entry or sub-entry fields recurse into their nested rows with the same property and
        // lists.
        for (RowDataBo mainRowDataBo : mainEntityRowDataBoList) {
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
                                                    String f7ProName, MainEntityType mainEntityType, RowDataBo mainRowDataBo) {
        // 获取固化基础资料的类型属性名称
        String typePropName = ((ItemClassProp)MetadataUtils.getFieldEntityPropertyByFieldNum(mainEntityType, f7ProName))
                .getTypePropName();
        List<Object> itemClassEntityNumList =
                ConfItemUtils.getFieldIdValueByPropName(mainRowDataBo.getFieldBoList(), typePropName);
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

    // ===================== former ConfigItemDomainServiceImpl.7.java =====================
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
     * Later pairs therefore see the text already changed by earlier ones. Only the five delimited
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
                // = ID; 和 = ID 和 (ID, 和 ,ID, 和 ,ID)
                ksql = ksql.replaceAll("= " + dataId.toString() + ";", "= " + dbId.toString() + ";");
                ksql = ksql.replaceAll("= " + dataId.toString() + " ", "= " + dbId.toString() + " ");
                ksql = ksql.replaceAll("\\(" + dataId.toString() + ",", "(" + dbId.toString() + ",");
                ksql = ksql.replaceAll("," + dataId.toString() + ",", "," + dbId.toString() + ",");
                ksql = ksql.replaceAll("," + dataId.toString() + "\\)", "," + dbId.toString() + ")");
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
            Object pkIdObj = rowDataBo.getPkId();
            Long boId = rowDataBo.getBoId();
            // The packet id is parsed from its text form, so it must be numeric. boId is unboxed
            // for the comparisons below.
            long pkId = Long.parseLong(pkIdObj.toString());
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
                    fieldBo.setFieldValue(HIS_FIRST_VER_NO);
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
            // The row key is built as getDbKeyFieldsValVsIdMap builds the stored rows' keys: the
            // key-field values in entity-property order. Example without history: number "A01"
            // gives "A01". In history mode the row's iscurrentversion value is appended once.
            for (IDataEntityProperty property : MetadataUtils.getMainEntityType(rowDataUpParamBo.getEntityNumber()).getProperties()) {
                if (keyFieldSet.contains(property.getName())) {
                    dataKeyFieldsValue.append(ConfItemUtils.getFieldValueByPropName(fieldBoList, property.getName()));
                }
            }
            if (hisMod) {
                // 历史模式拼接是否当前版本标识
                dataKeyFieldsValue.append(ConfItemUtils.getFieldValueByPropName(fieldBoList, "iscurrentversion"));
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

    // ===================== former ConfigItemDomainServiceImpl.8.java =====================
    /*
     * Reads and applies configuration-item transfer data and supports related maintenance tasks. It
     * loads an exported package from a temp-file URL, either a bare .json file or a zip holding one,
     * and parses it into a MainEntityBo. It caches key-field definitions per config item and related
     * entity, saves rows in batches of 200, and deletes control-table rows by id. It also expands
     * base-data ids to their descendants by longnumber prefix, builds the result dialog for a group
     * delete, and counts preset and extended config items. confItemKeyFieldMap is shared state:
     * initBeforeHandleConfItemData must run before initConfItemKeyField, because it creates the map
     * that the latter fills.
     */

	/**
	 * For each TransferCtrExtEnum value, deletes from the table named by the main table alias plus
	 * that value's suffix every row whose ext field holds one of the row pk ids that passed
	 * validation. A table missing on the route is skipped, as the export and the insert skip it.
	 * No SQL runs when the alias is empty or no ids passed.
	 */
	private void delOldCtrTableData(DBRoute dbRoute, ConfigItemSyncEntityDataBo configItemSyncEntityDataBo) {
		MainEntityType mainEntityType = MetadataUtils.getMainEntityType(configItemSyncEntityDataBo.getEntityNumber());
		String mainTableName = mainEntityType.getAlias();
		Set<Object> allValidSuccessRowDataPkIdSet = configItemSyncEntityDataBo.getAllValidSuccessRowDataPkIdSet();
		if (StringUtils.isEmpty(mainTableName) || CollectionUtils.isEmpty(allValidSuccessRowDataPkIdSet)) {
			return;
		}
		for (TransferCtrExtEnum transferCtrExtEnum : TransferCtrExtEnum.values()) {
			String tableName = mainTableName.toUpperCase(Locale.ROOT) + transferCtrExtEnum.getExtSuffix();
			if (!DB.exitsTable(dbRoute, tableName)) {
				continue;
			}
			List<Object> params = new ArrayList<>(allValidSuccessRowDataPkIdSet);
			// Builds one placeholder per id so that each id is bound rather than inlined. For ids
			// {5, 9} the clause becomes "IN (?,?)" with 5 and 9 bound in set order.
			String placeholders = params.stream()
				.map(p -> "?")
				.collect(Collectors.joining(","));
			String sql = "DELETE FROM " + tableName +
				" WHERE " + transferCtrExtEnum.getExtFieldName() + " IN (" + placeholders + ")";
			SqlBuilder sqlBuilder = new SqlBuilder().append(sql, params.toArray());
			DB.execute(dbRoute, sqlBuilder);
		}
	}

	/**
	 * The outer key is a table name and the inner map goes from a field name to the ids to delete.
	 * One DELETE runs per table and field pair, with appendIn building the IN condition. An empty
	 * map returns without touching the database.
	 */
	public void delOldCtrData(DBRoute dbRoute, Map<String, Map<String, List<Object>>> ctrlTableVsDataIdMap) {
		if (ObjectUtils.isEmpty(ctrlTableVsDataIdMap)) {
			return;
		}
		for (Map.Entry<String, Map<String, List<Object>>> ctrEntry : ctrlTableVsDataIdMap.entrySet()) {
			String tableName = ctrEntry.getKey();
			Map<String, List<Object>> fieldVsIdListMap = ctrEntry.getValue();
			for (Map.Entry<String, List<Object>> fieldVsIdEntry : fieldVsIdListMap.entrySet()) {
				SqlBuilder sqlBuilder = new SqlBuilder();
				// Upper-casing uses Locale.ROOT so the table name does not change with the default
				// locale, for example the Turkish dotless i.
				sqlBuilder.append("DELETE FROM ", new Object[0]).append(tableName.toUpperCase(Locale.ROOT), new Object[0]).append(" WHERE ", new Object[0]);
				sqlBuilder.appendIn(fieldVsIdEntry.getKey(), fieldVsIdEntry.getValue());
				DB.execute(dbRoute, sqlBuilder);
			}
		}
	}

	/**
	 * Runs the text with no bound parameters, so any values must already be in the SQL string.
	 */
	private void executeSql(DBRoute dbRoute, StringBuilder sqlSb) {
		SqlBuilder sqlBuilder = new SqlBuilder().append(sqlSb.toString(), new Object[0]);
		DB.execute(dbRoute, sqlBuilder);
	}

	/**
	 * Replaces the key-field map with a fresh empty one, dropping entries from earlier runs on
	 * this instance. It also seeds the caller's result map with code 0 and empty msg and dev_msg.
	 */
	public void initBeforeHandleConfItemData(Map<String, Object> retMap) {
		this.confItemKeyFieldMap = new HashMap<>(16);
		retMap.put("code", 0);
		retMap.put("msg", "");
		retMap.put("dev_msg", "");
	}

	/**
	 * Returns null when the URL has no cached content. Any exception raised while reading or
	 * parsing is logged and rethrown as a KDBizException with the same message, and this includes
	 * the missing-dataJson error.
	 */
	private MainEntityBo getConfItemImportDataByUrl(String exportUrl) {
		MainEntityBo mainEntityBo = null;
		TempFileCacheDownloadable.Content cacheContentFromTempContent = FileUtils.getCacheContentFromTempUrl(exportUrl);
		if (null == cacheContentFromTempContent) {
			return mainEntityBo;
		}
		InputStream inputStream = null;
		InputStream dataJsonInputStream = null;
		String nowTimeStr = DateTimeUtils.format(DateTimeUtils.getNowDateTime(), "yyyyMMddHHmmSSS");
		try {
			long startTime = System.currentTimeMillis();
			inputStream = cacheContentFromTempContent.getInputStream();
			String filename = cacheContentFromTempContent.getFilename();
			// The extraction directory is the generated local path, then the time string, then the
			// file name without its last extension. For example, "conf.zip" gives
			// ".../<time>/conf". A name with no dot makes substring throw, and the catch below
			// turns that into a KDBizException.
			String localPath = FileUtils.generateLocalPath()+File.separator + nowTimeStr + File.separator + filename.substring(0, filename.lastIndexOf("."));
			String dataStr;
			if (filename.endsWith(".json")) {
				dataStr = FileUtils.inputStreamToString(inputStream);
			} else {
				File tempFile = this.getZipTempFile(inputStream);
				File tempFileDir = new File(localPath);
				tempFileDir.mkdirs();
				// getZipTempFile returns null only for a null stream. In that case the method
				// returns null instead of throwing, after the directory has already been created.
				if (null == tempFile) {
					return null;
				}
				try {
					FileUtils.dirUnzip(tempFile.getAbsolutePath(), localPath);
				} finally {
					org.apache.commons.io.FileUtils.deleteQuietly(tempFile);
				}
				File dataJsonFile = this.getDataJsonFile(localPath);
				if (dataJsonFile == null) {
					throw new KDBizException(ResManager.loadKDString("dataJson文件不存在", "ConfigItemDomainServiceImpl_8",
							"hdtc-hrcc-business", new Object[0]));
				}
				try (InputStream is = new FileInputStream(dataJsonFile)) {
					dataStr = FileUtils.inputStreamToString(is);
				}
			}
			mainEntityBo = JSON.parseObject(dataStr, MainEntityBo.class);
			// The directory path is recorded for both branches, so later steps can find files that
			// were unzipped next to the JSON.
			mainEntityBo.setConfItemZipFilePath(localPath);
			LOG.info("initBeforeHandleConfItemData,entityNumber={},cost={}ms", mainEntityBo.getEntityNumber(), System.currentTimeMillis() - startTime);
		} catch (Exception exception) {
			LOG.error(exception.getMessage(), exception);
			throw new KDBizException(exception.getMessage());
		} finally {
			// Closes the cached content stream on every outcome. The data-json stream opened above
			// is closed by its own try-with-resources.
			this.closeIoStream(inputStream, dataJsonInputStream);
		}
		return mainEntityBo;
	}

	/**
	 * Copies the stream to a new file in the system temp directory, named with a random UUID
	 * prefix and a .zip suffix. An IOException is logged and rethrown as an HDTCBizException.
	 */
	private File getZipTempFile(InputStream inputStream) {
		if (inputStream == null) {
			return null;
		}
		try {
			File tempFile = File.createTempFile(UUID.randomUUID().toString(), ".zip");
			org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStream, tempFile);
			return tempFile;
		} catch (IOException ioException) {
			LOG.error("getZipTempFile,is,exception.", ioException);
			throw new HDTCBizException(ioException.getMessage());
		}
	}

	/**
	 * Each close has its own try block, so a failure closing the first stream does not skip the
	 * second. Close failures are only logged.
	 */
	private void closeIoStream(InputStream inputStream, InputStream dataJsonInputStream) {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
			LOG.error("inputStream.close is exception,handleConfItemImportData");
		}
		try {
			if (dataJsonInputStream != null) {
				dataJsonInputStream.close();
			}
		} catch (IOException e) {
			LOG.error("dataJsonInputStream,close,is,IOException");
		}
	}

	/**
	 * Searches only the top level and one directory level below it, in listFiles order. If the
	 * first top-level entry is a plain file, that entry alone decides the result: it is returned
	 * if it is a .json file and null otherwise. For a directory, the first .json file directly
	 * inside it is returned.
	 */
	private File getDataJsonFile(String localPath) {
		File dirFile = new File(localPath);
		if (!dirFile.exists() || dirFile.listFiles() == null) {
			return null;
		}
		for (File file : Objects.requireNonNull(dirFile.listFiles())) {
			if (!file.isDirectory()) {
				return this.getJsonFile(file);
			}
			for (File listFile : Objects.requireNonNull(file.listFiles())) {
				File jsonFile = this.getJsonFile(listFile);
				if (jsonFile != null) {
					return this.getJsonFile(listFile);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the argument only when it is a regular file whose name ends in ".json", compared
	 * case-sensitively. Otherwise it returns null.
	 */
	private File getJsonFile(File listFile) {
		if (listFile == null) {
			return null;
		}
		if (listFile.isFile() && listFile.getName().endsWith(".json")) {
			return listFile;
		}
		return null;
	}

	/**
	 * Looks up the config item by number together with ENABLE_FILTER and stores its keyfields
	 * under its number. It then adds the keyfields of every hrcc_relentityconf row that points to
	 * that item, keyed by the related entity number. If no item matches, the map is left
	 * unchanged. A related entity number equal to an existing key overwrites that key's entry.
	 */
	private void initConfItemKeyField(String confItemName) {
		CommonServiceImpl confItemService = new CommonServiceImpl("hrcc_configitems");
		DynamicObject confItemDyn = confItemService.queryOne("id, number,keyfields", new QFilter[]{new QFilter("number", "=", confItemName), ENABLE_FILTER});
		if (confItemDyn == null) {
			return;
		}
		long confItemPkId = confItemDyn.getLong("id");
		confItemKeyFieldMap.put(confItemDyn.getString("number"), confItemDyn.getString("keyfields"));
		CommonServiceImpl confItemRelEntityService = new CommonServiceImpl("hrcc_relentityconf");
		List<DynamicObject> configItemRelEntityDynList = confItemRelEntityService.queryOriginalList("id,relentity.number,keyfields", new QFilter[]{new QFilter("configitem", "=", confItemPkId)});
		if (!ObjectUtils.isEmpty(configItemRelEntityDynList)) {
			configItemRelEntityDynList.forEach(relDyn -> confItemKeyFieldMap.put(relDyn.getString("relentity.number"), relDyn.getString("keyfields")));
		}
		LOG.info("initConfItemKeyField,confItemKeyFieldMap={}", SerializationUtils.toJsonString(confItemKeyFieldMap));
	}

	/**
	 * 分批保存实体数据
	 *
	 * @param entityService 实体服务
	 * @param newDataDynList 新数据行对象列表
	 */
	private void batchSaveEntityData(IBaseEntityService entityService, List<DynamicObject> newDataDynList) {
		// Uses ceiling division by the page size of 200. For 450 rows this gives (450+199)/200 = 3
		// pages, covering index ranges 0-200, 200-400 and 400-450. An empty list gives 0 pages, so
		// nothing is saved. Each page is a separate save call.
		int totalPages = (newDataDynList.size() + 200 - 1) / 200;
				LOG.info("newDataDynList.size={},totalPages={}", newDataDynList.size(), totalPages);
		for (int i = 0; i < totalPages; i++) {
			int fromIndex = i * 200;
			int toIndex = Math.min(fromIndex + 200, newDataDynList.size());
			List<DynamicObject> subList = newDataDynList.subList(fromIndex, toIndex);
			entityService.save(subList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Null maps to 0L, an Integer is widened, and a String is parsed, so non-numeric text throws
	 * NumberFormatException. Any other type is cast to Long, so a value such as a BigDecimal
	 * throws ClassCastException.
	 */
	private Long idToLong(Object obj) {
		if (obj == null) {
			return 0L;
		}
		if (obj instanceof Integer) {
			return ((Integer) obj).longValue();
		}
		if (obj instanceof String) {
			return Long.parseLong(obj.toString());
		}
		return (Long) obj;
	}

	@Override
	public DynamicObjectCollection getChildrenDynamicObject(Object[] ids, BasedataEntityType entityType) {
		ORM orm = ORM.create();
		String number = entityType.getNumberProperty();
		if (entityType.getProperty("longnumber") == null) {
			return null;
		}
		String entityName = entityType.getName();
		String selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
		String orderBy = "longnumber desc";
		final int dbType = entityType.getPrimaryKey().getDbType();
		// Converts the caller's array in place to the primary key's database type, so the caller
		// sees the converted values afterwards.
		for (int i = 0, len = ids.length; i < len; i++) {
			ids[i] = DbTypeConverter.safeConvert(dbType, ids[i]);
		}
		QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
		DynamicObjectCollection collection = orm.query(entityName, selectFields, filters, orderBy);
		List<String> list = new ArrayList<>(10);
		for (DynamicObject dynamicObject : collection) {
			if (dynamicObject.getString("longnumber") != null && !"".equals(dynamicObject.getString("longnumber").trim())) {
				list.add(dynamicObject.getString("longnumber"));
			}
		}
		selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
		ParentBasedataProp parentProp = null;
		DataEntityPropertyCollection props = entityType.getProperties();
		for (IDataEntityProperty prop : props) {
			// Only a parent-basedata property declared directly on the main entity supplies the
			// delimiter. Otherwise the default "." is used.
			if (prop.getParent() instanceof MainEntityType && prop instanceof ParentBasedataProp) {
				parentProp = (ParentBasedataProp) prop;
				break;
			}
		}
		String longNumberDLM = ".";
		if (parentProp != null) {
			longNumberDLM = parentProp.getLongNumberDLM();
		}
		QFilter baseQfilter = new QFilter("id", "in", ids);
		// More than 1000 ids skips the descendant search and returns only the directly requested
		// rows.
		if (ids.length > 1000) {
			return collection;
		}
		for (int i = 0; i < list.size(); i++) {
			// The delimiter is appended before the wildcard so that only true children match. With
			// "01.02" and ".", the pattern matches "01.02.05" but not "01.020".
			baseQfilter.or(new QFilter("longnumber", "like", list.get(i) + longNumberDLM + "%"));
		}
		return list.isEmpty() ? collection : orm.query(entityName, selectFields, new QFilter[]{baseQfilter}, orderBy);
	}

	/**
	 * Merges platform validation failures with group-sync delete failures into a modal
	 * bos_operationresult dialog. The total is the bill count plus every sync failure whose
	 * errorCode is not notExistRecords. For example, a bill count of 5 with 3 successes and one
	 * such sync failure gives a total of 6 and 3 failures.
	 */
	@Override
	public FormShowParameter getDelConfGroupFormShowParameter(Map<Long, Object> delDataMap, OperationResult curOperationResult,
															  String operateName, Map<Long, Object> syncDelSysGroupFailMap) {
		List<Object> successPkIds = curOperationResult.getSuccessPkIds();
		int totalBillCount = curOperationResult.getBillCount();
		Map<Long, OperateErrorInfo> curResultFailMap = new HashMap<>(16);
		if (curOperationResult.getValidateResult() != null && curOperationResult.getValidateResult().getValidateErrors() != null) {
			for (ValidateResult res : curOperationResult.getValidateResult().getValidateErrors()) {
				List<OperateErrorInfo> errorInfos = res.getAllErrorInfo();
				if (CollectionUtils.isNotEmpty(errorInfos)) {
					for (OperateErrorInfo info : errorInfos) {
						// Failures are keyed by pk parsed as a long, so a non-numeric pk throws. A
						// later error for the same pk replaces an earlier one.
						curResultFailMap.put(Long.parseLong(info.getPkValue().toString()), info);
					}
				}
			}
		}
		for (Map.Entry<Long, Object> sysGroupFailEntry : syncDelSysGroupFailMap.entrySet()) {
			@SuppressWarnings("unchecked")
			Map<String, String> errMsgInfoMap = (Map<String, String>) sysGroupFailEntry.getValue();
			String errorCode = errMsgInfoMap.get("errorCode");
			if ("notExistRecords".equals(errorCode)) {
				continue;
			}
			totalBillCount++;
		}
		StringBuilder failMsgSb = new StringBuilder();
		for (Map.Entry<Long, Object> dataEntry : delDataMap.entrySet()) {
			Long pkId = dataEntry.getKey();
		Object sysDelSysGroupObj = syncDelSysGroupFailMap.get(pkId);
		OperateErrorInfo curOperateErrorInfo = curResultFailMap.get(pkId);
		// A sync message is used only when the operation itself raised no error for that pk.
		// notExistRecords is skipped because it is not counted as a failure. An operation error
		// takes precedence over a sync message for the same pk.
		if (sysDelSysGroupObj != null && curOperateErrorInfo == null) {
				@SuppressWarnings("unchecked")
				Map<String, String> sysSyncFailMsgMap = (Map<String, String>) sysDelSysGroupObj;
				String errorCode = sysSyncFailMsgMap.get("errorCode");
				if ("notExistRecords".equals(errorCode)) {
					continue;
				}
				String sysSyncErrorMsg = sysSyncFailMsgMap.get("errorMsg");
				failMsgSb.append(sysSyncErrorMsg).append("\r\n");
				continue;
			}
			if (curOperateErrorInfo != null) {
				String curOpErrMsg = curOperateErrorInfo.getMessage();
				failMsgSb.append(curOpErrMsg).append("\r\n");
			}
		}
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId("bos_operationresult");
		parameters.setShowTitle(false);
		parameters.setCustomParam("operateName", operateName);
		parameters.setCustomParam("errorMsg", failMsgSb);
		int successCount = successPkIds.size();
		// The failure count is whatever part of the total did not succeed. This count selects
		// which title template is used.
		int validError = totalBillCount - successCount;
		String title;
		if (validError > 0) {
			title = String.format(ResManager.loadKDString("所选数据共%1$s条分组，%2$s成功%3$s条，失败%4$s条。", "ConfigItemDomainServiceImpl_4", "hdtc-hrcc-business", new Object[0]),
					totalBillCount, StringUtils.isBlank(operateName) ? "" : operateName, successCount, validError);
		} else {
			title = String.format(ResManager.loadKDString("共%1$s条分组，%2$s成功%3$s条", "ConfigItemDomainServiceImpl_5", "hdtc-hrcc-business", new Object[0]),
					totalBillCount, StringUtils.isBlank(operateName) ? "" : operateName, successCount);
		}
		parameters.setCustomParam("title", title);
		return parameters;
	}

	/**
	 * Counts non-preset items (issyspreset '0') in enabled groups with bizdatastate "1". It loads
	 * all matching rows and returns the array length.
	 */
	@Override
	public int queryExtendConfigNumber() {
		QFilter groupEnableFilter = new QFilter("group.enable", "=", "1");
		QFilter sysPresetsFilter = new QFilter("issyspreset", "=", '0');
		QFilter bizStateFilter = new QFilter("bizdatastate", "=", "1");
		DynamicObject[] configItemDynArr = configItemEntityService.query("id,number", new QFilter[]{sysPresetsFilter, groupEnableFilter, bizStateFilter});
		return configItemDynArr.length;
	}

	@Override
	public int queryPresetConfigNumber() {
		QFilter groupEnableFilter = new QFilter("group.enable", "=", "1");
		QFilter sysPresetsFilter = new QFilter("issyspreset", "=", '1');
		QFilter bizStateFilter = new QFilter("bizdatastate", "=", "1");
		DynamicObject[] configItemDynArr = configItemEntityService.query("id,number", new QFilter[]{sysPresetsFilter, groupEnableFilter, bizStateFilter});
		return configItemDynArr.length;
	}

	/**
	 * Loads the blacklist once per instance. If the service returns null, it is queried again on
	 * the next call.
	 */
	public Set<String> getEntityBlackList() {
		if (entityBlackList == null) {
			entityBlackList = ihrccBaseConfigEntityService.getRelBaseEntityBlackList();
		}
		return entityBlackList;
	}

	/**
	 * Delegates to a new EntityBo, so no state from this service is involved.
	 */
	@Override
	@Deprecated
	public Map<String, List<Object>> getKeyFieldFilterValueMap(List<RowDataBo> entityRowBoList, Set<String> keyFieldSet) {
		return new EntityBo().getKeyFieldFilterValueMap(entityRowBoList, keyFieldSet);
	}
}
