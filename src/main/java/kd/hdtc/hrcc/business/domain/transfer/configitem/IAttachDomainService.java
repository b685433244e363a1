package kd.hdtc.hrcc.business.domain.transfer.configitem;

import java.util.List;
import java.util.Map;

import kd.hdtc.hrcc.business.domain.fileimport.model.AttachFileFieldInfoBean;

/**
 * 配置项对应附件领域服务接口
 */
public interface IAttachDomainService {

    /**
     * 附件打包
     *
     * @param pkIds        主键id
     * @param entityNumber 实体标识
     * @param filePath     本地附件路径
     * @return 附件字段信息列表
     */
    List<AttachFileFieldInfoBean> attachPackage(List<Object> pkIds, String entityNumber, String filePath);

    /**
     * 附件导入
     *
     * @param header               本地附件路径
     * @param entityNumber         单据标识
     * @param attachInfoList       附件导入单据头旧id及文件名称
     * @param oldIdAndNewIdMappingMap 旧id - 新id映射
     * @param errorMsg             错误信息收集
     * @return 返回导入结果
     */
    boolean importAttach(String header, String entityNumber, List<AttachFileFieldInfoBean> attachInfoList, Map<Object, Object> oldIdAndNewIdMappingMap, StringBuilder errorMsg);

}
