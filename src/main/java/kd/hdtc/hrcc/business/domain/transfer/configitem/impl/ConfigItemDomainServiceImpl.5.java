/*
 * Imports configuration-item entity data and reports the rows that failed. syncConfItemData
 * resolves related-entity ids into the data packet and rewrites references. It then drops rows and
 * entry rows that failed validation, syncs related entities and then the configuration entity, and
 * imports attachments, returning all error text in one string. The post-sync microservice is
 * called in batches, and its per-row failures are merged into maps keyed by row primary key. One
 * set of failed row keys passes through every step, and steps both add to it and remove from it,
 * so the call order inside syncConfItemData matters.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.TransferValidCueEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.ConfigItemSyncEntityDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.RowDataUpParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.ConfItemValidBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.RowDataValidCueBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IAttachDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemMicroService;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrcc.common.model.ConfItemMicroserviceInfo;
import kd.hdtc.hrdbs.business.servicehelper.MSServiceHelper;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);
    /**
     * Used only at the end of syncConfItemData, and only for entities that support attachments;
     * its errors go into the same message builder as every other step.
     */
    private final IAttachDomainService attachDomainService = ServiceFactory.createInstance(IAttachDomainService.class);

    /**
     * Restores data converted from custom F7 entities and may add failed keys to the shared set;
     * its error text is appended only after the related and main entities are synced.
     */
    private final IConfigItemMicroService configItemMicroService = ServiceFactory.getService(IConfigItemMicroService.class);

    /**
     * Each syncConfItemData call adds its entity number; because it is a set, an entity synced
     * twice appears once.
     */
    private final Set<String> confItemEntityNumSet = new HashSet<>(16);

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
        retMap.put("successCount", (Integer) retMap.get("successCount") - possMicroServiceResult.size());
        retMap.put("failedCount", (Integer) retMap.get("failedCount") + possMicroServiceResult.size());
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
            // A failure without per-id data cannot be attributed to rows, so the whole sync stops
            // with an exception naming the entity, the service description and the service
            // message.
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
        buildMainEntityHisErrMsg(confItemEntityBo, allValidFailRowDataPkIdSet, failErrMsgSb,
                confItemRowDataUpParamBo);
        //刷新关联实体并非id字段
        updateRelEntityNotIdField(confItemEntityBo, confItemRowDataUpParamBo);
        //调用微服务验证动态实体是否由动态F7转换而来，进行数据还原
        StringBuilder microValidFailErrMsgSb = configItemMicroService.validConversionCustomF7Data(confItemEntityBo, allValidFailRowDataPkIdSet);
        //本地验证失败的分录数据移除
        filterFailEntryRowData(confItemEntityBo, allValidFailRowDataPkIdSet, confItemValidBo);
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
            attachDomainService.importAttach(confItemEntityBo.getConfItemZipFilePath(), confItemEntityBo.getEntityNumber(),confItemEntityBo.getAttachFileFieldInfoBeanList(), oldIdAndNewIdMap, failErrMsgSb);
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
     */
    private void filterFailEntryRowData(MainEntityBo confItemEntityBo, Set<Object> allValidFailRowDataPkIdSet, ConfItemValidBo confItemValidBo) {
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
        List<RowDataBo> rowDataBoList = confItemEntityBo.getRowDataBoList();
        // 兼容分录数据结构在原来的单据分录处理错误的数据，需要对其删除
        for (RowDataBo rowDataBo : rowDataBoList) {
            if(notEntryFailRowPkIdSet.contains(rowDataBo.getPkId())) {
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
        // Scans from the end, and after the first row found in the failed set, removes that row
        // and its key and returns true; false means no row matched or the list was empty.
        for(int i=entryRowDataList.size()-1;i>=0;i--){
            RowDataBo rowDataBo = entryRowDataList.get(i);
            if(allValidFailRowDataPkIdSet.contains(rowDataBo.getPkId())){
                entryRowDataList.remove(rowDataBo);
                // entry data remove from errPkId
                allValidFailRowDataPkIdSet.remove(rowDataBo.getPkId());
                return true;
            }
        }
        return false;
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
        for (int i = entityRowDataBoList.size() - 1; i > 0; i--) {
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
}
