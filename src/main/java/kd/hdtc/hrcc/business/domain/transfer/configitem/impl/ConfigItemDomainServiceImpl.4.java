/*
 * Imports configuration-item data from an exported package and supports the relation-entity tree
 * and export screens. handleConfItemImportData loads the package and then calls handleImportData.
 * That method validates the rows, syncs the ones that pass, and builds the failure text. It then
 * runs the post-sync microservice calls and fills one shared result map with counts, message and
 * code. The other public methods work on relation tree rows: they flatten them into maps, render
 * those maps as readable relation lines, compute node depth, report missing required fields, and
 * collect the ids of config items, their group tree nodes and relation configs.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;
import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HrConfItemDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.ConfItemValidBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.RowDataValidCueBo;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrcc.common.constants.ConfigItemConstants;
import kd.hdtc.hrcc.common.enums.TransferMicroTypeEnum;
import kd.hdtc.hrcc.common.model.ConfItemMicroserviceInfo;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {
    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);
    private final List<String> allConfItemEntityNumList = new ArrayList<>(10);
    /**
     * Fills retMap in a fixed order: the preparation step first, then the package lookup, then the
     * import. The temporary zip directory is deleted only after handleImportData returns normally,
     * so an exception thrown during the import leaves the directory in place.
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
        retMap = handleImportData(retMap, confItemEntityBo);
        //删除临时目录
        deleteZipDir(confItemEntityBo);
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
        //所有配置项校验不通过数据id(配置项数据id)
        Set<Object> allValidFailConfItemRowDataPkIdSet = new HashSet<>(16);
        //字符串拼接所有提示信息
        StringBuilder cheErrCueMsgSb = new StringBuilder();
        //校验缺失中 业务使用范围不存在的提示拼接
        StringBuilder buInCtrRangeNotExistBuilder = new StringBuilder();
        // Builds two failure sets from the failed cue objects. Example: one failed cue with entity
        // id 7, config-item id 3 and failed-row set {7, 8} gives the full set {3, 7, 8} and the
        // config-item set {3}. A second failed cue for item 3 leaves failedCount at 1 because the
        // set drops duplicates.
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
            //配置项校验失败数据行id
            allValidFailConfItemRowDataPkIdSet.add(rowDataValidCueBo.getConfItemDataPkId());
        }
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
        retMap.put("successCount", syncSuccessConfItemEntityRowList.size());
        //提醒信息赋值(转入失败记录数)
        retMap.put("failedCount", allValidFailConfItemRowDataPkIdSet.size());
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
        // kept and returned, while any other exception propagates to handleImportData.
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
            //异常只记录日志，返回已有结果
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
            IDataEntityProperty sencondPro = properties.get(fieldNameList.get(2));
            return sb.append(".").append(firstPro.getName()).append(".").append(sencondPro.getName()).toString();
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
}
