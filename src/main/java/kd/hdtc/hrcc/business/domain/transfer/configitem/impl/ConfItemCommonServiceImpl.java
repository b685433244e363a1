/*
 * For each config item entity, finds the ids of the config items that entity references through
 * its F7 properties. First, it reads each entity's referenced base entities from metadata and
 * builds a reverse map from each base entity to the config entities that reference it. It then
 * looks up the base entities among enabled hrcc_configitems rows by number. Any not found there
 * are looked up in the enabled system config item page by page.number. Each id found is added to
 * the set of every entity that references it. An entity whose metadata read throws KDException is
 * recorded in errEntityNumberMap and left out of the result.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfItemCommonService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.common.util.ExternalProductAppPageUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 配置项公共领域服务类
 *
 */
public class ConfItemCommonServiceImpl implements IConfItemCommonService {

    private static final Log LOG = LogFactory.getLog(ConfItemCommonServiceImpl.class);
    /**
     * An instance field with the same condition as IConfigItemDomainService.ENABLE_FILTER;
     * getEnableConfItemInfoByEntityNumbers appends it to every query made here.
     */
    QFilter ENABLE_FILTER = new QFilter("enable", "=", "1");

    /**
     * 获取配置项实体和对应配置项引用的id列表
     *
     * @param confItemEntityNumberSet 配置项实体集合
     * @param errEntityNumberMap 报错的实体和异常信息map
     */
    @Override
    public Map<String, Set<Long>> getAllConfItemIdList(Set<String> confItemEntityNumberSet, Map<String, Exception> errEntityNumberMap) {
        // 用来准备返回值
        Map<String, Set<Long>> retMap = new HashMap<>(16);
        // 判空
        if (ObjectUtils.isEmpty(confItemEntityNumberSet)) {
            // Empty input returns before the null check on errEntityNumberMap, so a null error map
            // is accepted only in that case.
            return retMap;
        }
        // 判断报错map
        if (errEntityNumberMap == null) {
            throw new IllegalArgumentException("errEntityNumberMap must not be null");
        }

        // * 反查map,一个基础实体被引用时，可能存在多个配置项都进行了引用,因此反查的key-value一般为1-n
        Map<String, Set<String>> relBaseToConfItemEntitySetMap = new HashMap<>(16);

        // 所有需要查询的基础实体的求和
        Set<String> allBaseEntityNumberSet = new HashSet<>(16);

        // 遍历配置项集合，如果配置项存在实体引用
        for (String confItemEntity : confItemEntityNumberSet) {
            Map<String, String> entityAllRefF7ProMap;
            try {
                // Only the values of this map are used below; they are treated as the numbers of
                // the referenced base entities.
                entityAllRefF7ProMap = MetadataUtils.getEntityRefF7ProMap(confItemEntity);
            } catch (KDException e) {
                // 记录出错实体及异常后跳过，当前实体相关的都不需要查询
                LOG.error("getAllConfItemIdList,exception.confItemEntity=" + confItemEntity, e);
                // A failed entity gets no entry in retMap at all, so absence from the result marks
                // failure, while an empty set means no references were found.
                errEntityNumberMap.put(confItemEntity, e);
                continue;
            }
            // 当前配置项引用的其他实体
            for (String relBaseEntity : entityAllRefF7ProMap.values()) {
                // Example: if entities A and B both reference base X, the reverse map holds X→{A,
                // B}, and an id found for X is later added to both A's set and B's set.
                relBaseToConfItemEntitySetMap.computeIfAbsent(relBaseEntity, k -> new HashSet<>(16)).add(confItemEntity);
            }
            allBaseEntityNumberSet.addAll(entityAllRefF7ProMap.values());
            // 向返回值中添加新增的实体信息
            retMap.putIfAbsent(confItemEntity, new HashSet<>(16));
        }

        // 收集了存在引用关系的实体，一个都没有时，不需要查询，直接返回
        if (allBaseEntityNumberSet.isEmpty()) {
            return retMap;
        }

        // 收集完之后，查询hrcc配置项中哪些配置项被引用了
        List<QFilter> hrConfFilterList = new ArrayList<>(10);
        // 将配置实体号设置进过滤条件中
        hrConfFilterList.add(new QFilter("number", "in", allBaseEntityNumberSet));
        // Returns id, number and bizdatastate of enabled hrcc_configitems rows whose number is one
        // of the referenced base entities.
        List<DynamicObject> hrConfItemDynList = getEnableConfItemInfoByEntityNumbers("id,number,bizdatastate", "hrcc_configitems", hrConfFilterList);
        // 未在hrcc_configitems中找到的基础实体，再去系统配置项中查询
        Set<String> sysEntityNumSet = new HashSet<>(allBaseEntityNumberSet);

        // 在判断数据列表存在的环境下，对结构化数据进行处理
        if (!ObjectUtils.isEmpty(hrConfItemDynList)){
            for (DynamicObject hrConfItemDyn : hrConfItemDynList) {
                String hrConfItemEntityNum = hrConfItemDyn.getString("number");
                // 已在hrcc配置项中找到的实体移除,剩下的从系统配置项中查询
                sysEntityNumSet.remove(hrConfItemEntityNum);
                // 引用该基础实体的配置项的集合
                Set<String> confItemRelBaseNumberSet = relBaseToConfItemEntitySetMap.get(hrConfItemEntityNum);
                if (!ObjectUtils.isEmpty(confItemRelBaseNumberSet) && "1".equals(hrConfItemDyn.getString("bizdatastate"))){
                    // 引用关系为1-n,每个引用的配置项都要添加这个id
                    for (String confItemEntity : confItemRelBaseNumberSet) {
                        retMap.computeIfAbsent(confItemEntity, k -> new HashSet<>(16)).add(hrConfItemDyn.getLong("id"));
                    }
                }
            }
        }

        // 没有剩余实体时，无需从系统配置项查询
        if (sysEntityNumSet.isEmpty()){
            return retMap;
        }

        // 对于集合进行过滤查询
        List<QFilter> sysConfFilterList = new ArrayList<>(10);
        // 设置过滤条件
        sysConfFilterList.add(new QFilter("page.number", "in", sysEntityNumSet));

        // 从系统配置项页面中进行查询
        List<DynamicObject> sysConfItemDynList = getEnableConfItemInfoByEntityNumbers("id,page.number", ExternalProductAppPageUtils.getConfItemPage(), sysConfFilterList);
        if (ObjectUtils.isEmpty(sysConfItemDynList)){
            return retMap;
        }

        // * 进行数据处理
        for (DynamicObject sysConfItemDyn : sysConfItemDynList) {
            // 获取页面标识
            String sysConfItemEntityNum = sysConfItemDyn.getString("page.number");
            // 这里获取可能引用这个配置项的所有的单据
            Set<String> sysConfItemEntityNumberSet = relBaseToConfItemEntitySetMap.get(sysConfItemEntityNum);
            // Skips a page with no referring entity in the reverse map.
            if (ObjectUtils.isEmpty(sysConfItemEntityNumberSet)){
                continue;
            }
            // 所有引用这个配置项的单据都要向里面添加这个id
            for (String confItemEntity : sysConfItemEntityNumberSet) {
                retMap.computeIfAbsent(confItemEntity, k -> new HashSet<>(16)).add(sysConfItemDyn.getLong("id"));
            }
        }
        return retMap;
    }


    /**
     * 根据配置项原实体标识获取可用配置项信息
     * @param selectFields 查询字段
     * @param entityNumber 实体标识
     * @param qFilters 过滤关系
     * @return 配置项信息
     */
    public List<DynamicObject> getEnableConfItemInfoByEntityNumbers(String selectFields, String entityNumber,
                                                                    List<QFilter> qFilters) {
        // This adds to the caller's list, so passing the same list twice would add the enabled
        // filter twice; each caller here builds a fresh list.
        qFilters.add(ENABLE_FILTER);
        // 根据实体标识查询
        final DynamicObject[] dynArr =
                CommonEntityServiceFactory.getEntityService(entityNumber).query(selectFields,
                        qFilters.toArray(new QFilter[0]));
        return Arrays.stream(dynArr).collect(Collectors.toList());
    }
}
