/*
 * Turns a JSON configuration string into microservice descriptors and then calls those services
 * with transfer-package row data. getConfItemMicroserviceInfo parses the string, keeps only the
 * entries whose service type is in the caller's set, and stamps a method name on them. The two
 * invoke methods then take one such descriptor and call the remote service through
 * MSServiceHelper, passing the arguments by position. The descriptor's cloud number, app number,
 * service number and method name must all be set before an invoke call, because each is read
 * without a check.
 */
package kd.hdtc.hrcc.business.common.utils.confItem;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.common.model.ConfItemMicroserviceInfo;
import kd.hdtc.hrdbs.business.servicehelper.MSServiceHelper;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * 迁移包微服务工具类
 *
 */
public class TransferMicroUtils {

    private static final Log LOG = LogFactory.getLog(TransferMicroUtils.class);

    /**
     * 迁移包关系字段支持校验的关联方式
     */
    private static final Set<String> relF7PackageValidConTypeSet = ImmutableSet.of("1", "2");


    /**
     * 处理 微服务参数配置
     *
     * @param confItemMicroserviceParams 微服务参数配置
     * @param mircoTypeSet               微服务类型集合
     * @param methodName                 方法名
     * @return 微服务信息集合
     */
    public static List<ConfItemMicroserviceInfo> getConfItemMicroserviceInfo(String confItemMicroserviceParams,
                                                                             Set<String> mircoTypeSet, String methodName) {
        //为空，返回空列表
        if (StringUtils.isEmpty(confItemMicroserviceParams)) {
            // Null or empty configuration yields a fresh mutable list rather than null, so callers
            // can iterate or add to it without a check.
            return new ArrayList<>();
        }
        //解析为ConfItemMicroserviceInfo对象
        List<ConfItemMicroserviceInfo> confItemMicroserviceInfoList = JSONArray.parseArray(confItemMicroserviceParams,
                ConfItemMicroserviceInfo.class);
        //为空，返回空列表
        if (CollectionUtils.isEmpty(confItemMicroserviceInfoList)) {
            // A JSON array that parses to no elements is handled the same way as no configuration
            // at all.
            return new ArrayList<>();
        }
        //过滤已知的微服务类型
        List<ConfItemMicroserviceInfo> mircoServiceInfoList = confItemMicroserviceInfoList.stream()
                .filter(bean -> mircoTypeSet.contains(bean.getServiceType())).collect(Collectors.toList());
        // The method name replaces the one each parsed entry carried, but only when one is given;
        // an empty methodName keeps the configured names. For example, entries of types A and B
        // with mircoTypeSet {A} and methodName "m" return only the A entries, each now calling
        // "m".
        if (CollectionUtils.isNotEmpty(mircoServiceInfoList) && StringUtils.isNotEmpty(methodName)) {
            mircoServiceInfoList.forEach(bean -> bean.setMethodName(methodName));
        }
        return mircoServiceInfoList;
    }

    /**
     * 调用迁移包接口
     *
     * @param entityNumber            迁移包明细实体编码
     * @param confItemMicroserviceInfo 配置项微服务参数
     * @param rowDataBoList           行数据集合
     * @param fieldRelBaseEntityMap   字段关联基础实体
     * @return 微服务执行结果
     */
    public static HRMServiceResult invokeTransferPackageMicroService(String entityNumber, ConfItemMicroserviceInfo confItemMicroserviceInfo,
                                                                     List<RowDataBean> rowDataBoList, Map<String, String> fieldRelBaseEntityMap) {
        long startTime = System.currentTimeMillis();
        LOG.info("调用微服务接口：serviceNumber={},methodName={},entityNumber={},fieldRelBaseEntityMap={}",confItemMicroserviceInfo.getServiceNumber(),
                confItemMicroserviceInfo.getMethodName(),entityNumber,fieldRelBaseEntityMap );
        // The cloud number is lower-cased with Locale.ROOT so the result does not depend on the
        // server's default locale. The Object array is matched to the remote method's parameters
        // by position, so its order (entity number, rows, field-to-base-entity map) must follow
        // that method's signature. The result is cast, so the service has to return an
        // HRMServiceResult.
        HRMServiceResult result = (HRMServiceResult) MSServiceHelper.invokeCommonService(confItemMicroserviceInfo.getCloudNumber().toLowerCase(Locale.ROOT),
                confItemMicroserviceInfo.getAppNumber(), confItemMicroserviceInfo.getServiceNumber(), confItemMicroserviceInfo.getMethodName(),
                new Object[]{entityNumber, rowDataBoList, fieldRelBaseEntityMap});
        // Elapsed time is measured from startTime, which is taken before the call; rowDataBoList
        // must be non-null because its size is logged here.
        LOG.info("调用微服务接口结束：serviceNumber={},entityNumber={},fieldRelBaseEntityMap={},rowDataBoList.size={},cost={}ms",
                confItemMicroserviceInfo.getServiceNumber(),entityNumber, fieldRelBaseEntityMap, rowDataBoList.size(), System.currentTimeMillis() - startTime );
        return result;
    }

    /**
     * 调用迁移包接口
     *
     * @param entityNumber            迁移包明细实体编码
     * @param confItemMicroserviceInfo 配置项微服务参数
     * @param rowDataBeanList  行数据集合
     * @param relEntityRowDataListMap  字段关联基础实体对应的数据
     * @param fieldRelBaseEntityMap    字段关联基础实体
     * @return 结果
     */
    public static HRMServiceResult invokeTransferValidConversionMicroService(String entityNumber, ConfItemMicroserviceInfo confItemMicroserviceInfo,
                                                                             List<RowDataBean> rowDataBeanList, Map<String, List<RowDataBean>> relEntityRowDataListMap, Map<String, String> fieldRelBaseEntityMap) {
        // Uses the same call pattern as invokeTransferPackageMicroService but without timing logs,
        // and inserts the related-entity row map as the third positional argument, before the
        // field map.
        return (HRMServiceResult) MSServiceHelper.invokeCommonService(confItemMicroserviceInfo.getCloudNumber().toLowerCase(Locale.ROOT), confItemMicroserviceInfo.getAppNumber(), confItemMicroserviceInfo.getServiceNumber(),
                confItemMicroserviceInfo.getMethodName(), new Object[]{entityNumber, rowDataBeanList, relEntityRowDataListMap, fieldRelBaseEntityMap});
    }

}
