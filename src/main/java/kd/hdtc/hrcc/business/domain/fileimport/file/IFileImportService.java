package kd.hdtc.hrcc.business.domain.fileimport.file;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;

/**
 * @desc  文件导入文件服务
 */
public interface IFileImportService {

    /**
     * @desc: 根据选择字段，按行查询业务数据
     * @param entityNumber
     * @param selectFields
     * @param billIdSet
     * @return DynamicObject[]
     */
    DynamicObject[] getBizDataDynArr(String entityNumber, Set<String> selectFields, Set<Long> billIdSet, Map<String,Set<String>> entityEntriesFieldMap);

    /**
    * @desc: 判断字段类型为图片或者附件
    * @param fieldObj
    * @return FileFieldTypeEnum
    */
    FileFieldTypeEnum getFileFieldTypeEnum(DynamicObject fieldObj);
    /**
     * 批量附件ID获取附件动态对象Map
     * @param pkId 主键
     * @param fileIdSet 附件ID
     * @param fieldNumberSet 字段编码
     * @param entityNumber 实体编码
     * @return Map<附件ID, 附件对象>
     */
    Map<String,DynamicObject> queryAttachmentByEntityId(String entityNumber, String pkId, Set<String> fieldNumberSet, Set<String> fileIdSet);
}
