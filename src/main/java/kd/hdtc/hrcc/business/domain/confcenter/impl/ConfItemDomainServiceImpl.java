/*
 * Carries configuration settings over to configuration items when setting records are
 * synchronised. synConfigItem keeps the records marked istransfer that have a business entity and
 * reloads them. It then finds existing hrcc_configitems records by business entity id and ricc
 * config items by the entity's dentityid. Each collected record is routed to one of two places: a
 * local save of a copied or newly built hrcc_configitems record, or a parameter map sent in one
 * batch to the sync service. The local save runs before the remote call, and the reloaded setting
 * records are saved last.
 */
package kd.hdtc.hrcc.business.domain.confcenter.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.application.external.entity.IRiccConfigItemsEntityService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.confcenter.IConfItemDomainService;
import kd.hdtc.hrcc.business.domain.setcenter.entity.ISetItemEntityService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfItemCommonService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfItemSyncService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.common.constants.HRCCConstants;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 处理配置项相关逻辑
 */
public class ConfItemDomainServiceImpl implements IConfItemDomainService {

    private static final Log LOG = LogFactory.getLog(ConfItemDomainServiceImpl.class);
    private final ISetItemEntityService setItemEntityService = ServiceFactory.getService(ISetItemEntityService.class);
    private final IConfigItemEntityService configItemEntityService = ServiceFactory.getService(IConfigItemEntityService.class);
    private final IRiccConfigItemsEntityService riccConfigItemsEntityService = ServiceFactory.getService(IRiccConfigItemsEntityService.class);

    private final IConfItemSyncService confItemSyncService = ServiceFactory.getService(IConfItemSyncService.class);

    protected final IBaseCommonDomainService iBaseCommonDomainService = (IBaseCommonDomainService) kd.hdtc.hrdbs.business.common.ServiceFactory.getService(IBaseCommonDomainService.class);
    IConfigItemDomainService configItemDomainService = ServiceFactory.getService(IConfigItemDomainService.class);
    private final IConfItemCommonService confItemCommonService = ServiceFactory.getService(IConfItemCommonService.class);

    private static final String ISPRESET = "ispreset";
    private static final String PREFIX_C = "c_";

    @Override
    public void synConfigItem(DynamicObject[] dataEntities) {
        // The two id lists are filled in step: ricc lookups use the business entity's dentityid,
        // and hrcc lookups use its id.
        List<String> riccBizEntityIdList = Lists.newArrayListWithExpectedSize(10);
        List<String> hrccbizEntityIdList = Lists.newArrayListWithExpectedSize(10);

        Map<Long, DynamicObject> needUpdateConfItemIdAndConfItemMap = Maps.newHashMapWithExpectedSize(HRCCConstants.MAP_SIZE);

        // Only records whose istransfer is true and that carry a business entity are collected;
        // the map is keyed by record id, so a repeated id keeps the last record.
        Arrays.stream(dataEntities).forEach(dy -> {
            DynamicObject bizEntity = dy.getDynamicObject("bizentity");
            if (dy.getBoolean("istransfer") && bizEntity != null) {
                riccBizEntityIdList.add(bizEntity.getString("dentityid"));
                hrccbizEntityIdList.add(bizEntity.getString("id"));
                needUpdateConfItemIdAndConfItemMap.put(dy.getLong("id"), dy);
            }
        });

        // With nothing to transfer, the method returns before any query, save or remote call.
        if (CollectionUtils.isEmpty(needUpdateConfItemIdAndConfItemMap)) {
            return;
        }

        // Reloads the setting records by id; these reloaded objects, not dataEntities, are the
        // ones saved at the end.
        DynamicObject[] confItems = setItemEntityService.queryByIds(needUpdateConfItemIdAndConfItemMap.keySet());

        DynamicObject[] configItems = configItemEntityService.queryByBizEntityIds(hrccbizEntityIdList);
        // Several config items for one business entity collapse to the last one returned.
        Map<String, DynamicObject> bizEntityIdAndConfigItemMap = Arrays.stream(configItems).collect(Collectors.toMap(dy -> dy.getString("bizentity.id")
            , Function.identity(), (X1, X2) -> X2));

        // Entity numbers come from the reloaded records, skipping those without a business entity,
        // and are the keys of the dependency id map that buildRiccConfigItem reads.
        Set<String> numberSet = Arrays.stream(confItems).filter(dd -> dd.getDynamicObject("bizentity") != null)
            .map(config -> config.getDynamicObject("bizentity").getString("number")).collect(Collectors.toSet());
        Map<String, Exception> errEntityNumberMap = new HashMap<>(16);
        Map<String, Set<Long>> bizEntityNumberAndAllConfItemIdListMap = this.confItemCommonService.getAllConfItemIdList(numberSet, errEntityNumberMap);

        DynamicObject[] riccConfigItems = riccConfigItemsEntityService.queryByBizEntityIds(riccBizEntityIdList);
        // Ricc items are keyed by page.id, which is matched against the setting's dentityid; again
        // the last duplicate wins.
        Map<String, DynamicObject> bizEntityIdAndRiccConfigItemMap = Arrays.stream(riccConfigItems).collect(Collectors.toMap(dy -> dy.getString("page.id"),
            Function.identity(), (X1, X2) -> X2));

        List<DynamicObject> needSaveConfigItemList = Lists.newArrayListWithCapacity(10);
        List<Map<String, Object>> configItemList = Lists.newArrayListWithCapacity(confItems.length);
        needUpdateConfItemIdAndConfItemMap.values().forEach(setItem -> {
            DynamicObject bizEntity = setItem.getDynamicObject("bizentity");
            if (bizEntity != null) {
                String riccBizEntityId = bizEntity.getString("dentityid");
                String hrccBizEntityId = bizEntity.getString("id");
                DynamicObject configItem = bizEntityIdAndConfigItemMap.get(hrccBizEntityId);
                DynamicObject riccConfigItem = bizEntityIdAndRiccConfigItemMap.get(riccBizEntityId);
                DynamicObject confItemGroup = setItem.getDynamicObject("confitemgroup");
                // An existing config item that is not preset is updated in place; a preset one is
                // left as it is, because no later branch applies when configItem is non-null.
                if (configItem != null && !configItem.getBoolean("issyspreset")) {
                    copyConfigItemField(setItem, configItem);
                    needSaveConfigItemList.add(configItem);
                } else if (configItem == null && riccConfigItem == null && !"hrcc_bos_item"
                    .equals(confItemGroup.getString("number"))) {
                    // Reached when neither kind of config item exists and the group number is not
                    // hrcc_bos_item; confitemgroup is read without a null check here, so it must
                    // be set.
                    DynamicObject newConfigItem = buildConfigItem(setItem);
                    needSaveConfigItemList.add(newConfigItem);
                } else if (configItem == null && riccConfigItem == null && "hrcc_bos_item"
                    .equals(confItemGroup.getString("number"))) {

                    // A group numbered hrcc_bos_item with no existing item goes to the ricc sync
                    // instead of becoming a local record.
                    Map<String, Object> paramMap = buildRiccConfigItem(setItem, bizEntityNumberAndAllConfItemIdListMap);
                    configItemList.add(paramMap);
                } else if (configItem == null && riccConfigItem != null && !riccConfigItem.getBoolean(ISPRESET)) {
                    // An existing ricc item that is not preset is sent again; a preset ricc item
                    // with no local config item matches no branch and is skipped.
                    Map<String, Object> paramMap = buildRiccConfigItem(setItem, bizEntityNumberAndAllConfItemIdListMap);
                    configItemList.add(paramMap);
                }
            }
        });
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        option.setVariableValue("ispagesave", Boolean.TRUE.toString());
        if (CollectionUtils.isNotEmpty(needSaveConfigItemList)) {
            // Runs without a transaction, and the returned result is only logged, never checked,
            // before the method goes on.
            OperationResult operationResult = iBaseCommonDomainService.executeOperateNoTransaction(option, "save", "hrcc_configitems",
                needSaveConfigItemList);
            LOG.info("SaveConfigItem result:{}", (operationResult != null) ? operationResult.getMessage() : "");
        }
        if (CollectionUtils.isNotEmpty(configItemList)) {
            // All ricc parameter maps go to the sync service in a single call, and its JSON result
            // is only logged.
            JSONObject jsonObject = confItemSyncService.invokeSyncConfItemService(configItemList);
            LOG.info("SaveRiccConfigItem result:{}", jsonObject);
        }
        // Runs whenever a record was collected, even if both lists are empty; this method changes
        // no field of these records before saving them.
        setItemEntityService.save(confItems);
    }

    /**
     * Copies the group, key fields, control flag and history flags from a setting record onto an
     * existing config item. It then
     * passes the item's treeentryentity collection and id to loadRelEntityEntry.
     */
    private void copyConfigItemField(DynamicObject dy, DynamicObject configItem) {
        configItem.set("group", dy.get("confitemgroup"));
        configItem.set("keyfields", dy.get("keyfields"));
        configItem.set("iscontrolentity", dy.get("iscontrolentity"));
        configItem.set("ishismod", dy.get("ishismod"));
        configItem.set("needallhis", dy.get("needallhis"));
        configItemDomainService.loadRelEntityEntry(
            configItem.getDynamicObjectCollection("treeentryentity"), configItem.getLong("id"));
    }

    private DynamicObject buildConfigItem(DynamicObject dy) {
        // Starts from an empty object from the config item entity service with a newly generated
        // long id; for example, a setting numbered abc gets confignumber c_abc, while number and
        // name come from the business entity.
        DynamicObject configItem = configItemEntityService.generateEmptyDynamicObject();
        configItem.set("id", ID.genLongId());
        configItem.set("bizentity", dy.get("bizentity"));
        configItem.set("confignumber", PREFIX_C + dy.get("number"));
        configItem.set("number", dy.get("bizentity.number"));
        configItem.set("name", dy.get("bizentity.name"));
        configItem.set("group", dy.get("confitemgroup"));
        configItem.set("keyfields", dy.get("keyfields"));
        configItem.set("iscontrolentity", dy.get("iscontrolentity"));
        configItem.set("ishismod", dy.get("ishismod"));
        configItem.set("needallhis", dy.get("needallhis"));
        configItem.set("supportattach", dy.get("supportattach"));
        configItem.set("bizdatastate", "1");
        return configItem;
    }

    private Map<String, Object> buildRiccConfigItem (DynamicObject config,
        Map<String, Set<Long>> bizEntityNumberAndAllConfItemIdListMap) {
        // Builds the map sent to the ricc sync service; it reuses the setting record's own id
        // instead of generating a new one.
        Map<String, Object> paramMap = Maps.newHashMap();
        DynamicObject bizEntity = config.getDynamicObject("bizentity");
        DynamicObject group = config.getDynamicObject("confitemgroup");
        String enable = config.getString("enable");
        boolean isSysPreset = false;

        paramMap.put("id", config.getLong("id"));
        paramMap.put("name", config.getString("name"));
        // Both numbers come from the business entity number; for example, entity abc gives number
        // c_abc and page.number abc.
        paramMap.put("number", PREFIX_C + bizEntity.getString("number"));
        paramMap.put("page.number", bizEntity.getString("number"));
        paramMap.put("group.id", group.getLong("id"));
        paramMap.put("group.number", group.getString("number"));
        paramMap.put("configtype", "A");
        paramMap.put(ISPRESET, isSysPreset);
        // Only the exact string 1 is kept; null, 0 or any other value is sent as 0.
        paramMap.put("enable", HRStringUtils.equals(enable, "1") ? enable : "0");
        paramMap.put("supportaddtopacket", true);
        paramMap.put("importtype", "microService");
        paramMap.put("microParam", structMicroParam());
        paramMap.put("canexportall", true);

        // Each dependency id becomes one relyitementry row that holds relyitem.id as a string, so
        // ids 5 and 9 give two rows. The map must hold a set for this entity number, because the
        // set is iterated without a null check.
        Set<Long> relConfigItemSet = bizEntityNumberAndAllConfItemIdListMap.get(bizEntity.getString("number"));
        List<Map<String, String>> relyItemEntry = new ArrayList(10);
        for (Long rel : relConfigItemSet) {
            Map<String, String> relMap = new HashMap(16);
            relMap.put("relyitem.id", String.valueOf(rel));
            relyItemEntry.add(relMap);
        }

        paramMap.put("relyitementry", relyItemEntry);
        return paramMap;
    }

    /**
     * Builds a new descriptor on every call, so no two parameter maps share one; it names the hdtc
     * cloud, the hrcc app, IConfigItemService, batches of 1000 and an empty param list.
     */
    private Map<String, Object> structMicroParam() {
        Map<String, Object> microParam = new HashMap(6);
        microParam.put("cloud", "hdtc");
        microParam.put("appid", "hrcc");
        microParam.put("servicename", "IConfigItemService");
        microParam.put("filetransfertype", "tempFile");
        microParam.put("batchcount", 1000);
        microParam.put("param", new ArrayList());
        return microParam;
    }
}
