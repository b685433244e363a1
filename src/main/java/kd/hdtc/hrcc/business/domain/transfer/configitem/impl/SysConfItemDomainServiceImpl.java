/*
 * Finds which records of a config item entity are selected in a given data packet. It looks up the
 * enabled config items bound to the entity's page, then finds the packet's sub-packets whose
 * business object is one of those items. It reads ids from the previewData array in each
 * sub-packet's custparam_tag JSON, typing each id as Long or String according to the entity's id
 * property. For entities with history versions, those values are also treated as boid values, and
 * the matching record ids are added to the result.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.transfer.configitem.ISysConfItemDomainService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ExternalProductAppPageUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 系统配置项领域服务
 */
public class SysConfItemDomainServiceImpl implements ISysConfItemDomainService {
    private static final Log LOG = LogFactory.getLog(SysConfItemDomainServiceImpl.class);
    /**
     * Both services are resolved through page names returned by ExternalProductAppPageUtils rather
     * than fixed entity numbers.
     */
    private final IBaseEntityService dataPacketService = CommonEntityServiceFactory.getEntityService(ExternalProductAppPageUtils.getDataPacketPage());
    private final IBaseEntityService riccConfItemService = CommonEntityServiceFactory.getEntityService(ExternalProductAppPageUtils.getConfItemPage());
    private static final String DATA_PACKET_QUERY_FIELDS = "id,subdatapacket.id,subdatapacket.custparam,subdatapacket.custparam_tag,subdatapacket.bizobject.id";
    private static final String CONF_ITEM_QUERY_FIELDS = "id,number";
    private static final String DATA_PACKET_ID_KEY = "subdatapacket.bizobject.id";
    /**
     * Holds the JSON text whose previewData array lists the selected records.
     */
    private static final String DATA_PACKET_CUST_PARAM_KEY = "subdatapacket.custparam_tag";
    private static final String DATA_PACKET_PREVIEW_DATA_KEY = "previewData";

    /**
     * 获取配置项当前云环境选择的主键id集合
     * @param dataPacketId 数据包id
     * @param configItemEntityNumber  配置项number
     * @return  配置项当前云环境选择的主键id集合
     */
    @Override
    public Set<Object> getConfigItemSelectedIds(Object dataPacketId, String configItemEntityNumber) {
        Set<Object> selectedIds = new HashSet<>(16);
        // A null or empty packet id returns an empty set without any query.
        if (ObjectUtils.isEmpty(dataPacketId)) {
            return selectedIds;
        }
        LOG.info("SysConfItemDomainServiceImpl.getConfigItemSelectedIds,dataPacketId={},configItemEntityNumber={}", dataPacketId, configItemEntityNumber);
        // Only enabled config items whose page number equals the requested entity number are
        // matched.
        List<DynamicObject> confItemDynList = riccConfItemService.queryOriginalList(CONF_ITEM_QUERY_FIELDS, new QFilter[] {new QFilter("enable", "=", "1"),
                new QFilter("page.number", "=", configItemEntityNumber)});
        if (CollectionUtils.isEmpty(confItemDynList)) {
            return selectedIds;
        }
        List<Long> confItemPkIdList = confItemDynList.stream().map(confItemDyn -> confItemDyn.getLong("id")).collect(Collectors.toList());
        // Keeps only sub-packets of this packet whose business object is one of the matched config
        // items.
        List<DynamicObject> subPacketDynCol = dataPacketService.queryOriginalList(DATA_PACKET_QUERY_FIELDS, new QFilter[] {new QFilter("id", "=", dataPacketId),
                new QFilter(DATA_PACKET_ID_KEY, "in", confItemPkIdList)});
        if (CollectionUtils.isEmpty(subPacketDynCol)) {
            return selectedIds;
        }
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(configItemEntityNumber);
        // The id property's type decides how preview ids are stored: "1001" becomes 1001L for a
        // LongProp or stays "1001" for a TextProp; other types add nothing.
        IDataEntityProperty idProperty = (IDataEntityProperty) mainEntityType.getProperties().get("id");
        for (DynamicObject dyn : subPacketDynCol) {
            String cuParamStr = dyn.getString(DATA_PACKET_CUST_PARAM_KEY);
            JSONObject jsonObject = JSONObject.parseObject(cuParamStr);
            JSONArray previewDataArr = jsonObject.getJSONArray(DATA_PACKET_PREVIEW_DATA_KEY);
            // Each array element is cast to a JSON object and read through its id key.
            for (Object obj : previewDataArr) {
                JSONObject dataJson = (JSONObject) obj;
                if (idProperty instanceof LongProp) {
                    selectedIds.add(Long.parseLong(dataJson.getString("id")));
                } else if (idProperty instanceof TextProp) {
                    selectedIds.add(dataJson.getString("id"));
                }
            }
        }
        //基础资料初始化历史版本 预览数据获取boId值转换为id
        if (CollectionUtils.isNotEmpty(selectedIds)
                && MetadataUtils.hisEntity(configItemEntityNumber)) {
            IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(configItemEntityNumber);
            List<DynamicObject> idDynList = entityService.queryOriginalList("id",
                    new QFilter[]{new QFilter("boid", "in", selectedIds)});
            if (CollectionUtils.isEmpty(idDynList)) {
                // When no version row matches, the preview values are returned unchanged.
                return selectedIds;
            }
            Set<Object> idSet = idDynList.stream().map(dyn -> dyn.get("id")).collect(Collectors.toSet());
            selectedIds.addAll(idSet);
        }
        return selectedIds;
    }
}
