/*
 * Declares the domain operations on config items. These cover deleting, querying by entity number
 * or state, and saving with or without an operation. They also cover resolving related entities
 * layer by layer, with progress measured in layers, importing backup data from a file path, and
 * computing the next order and number values for new items. Only the shared enabled filter has
 * code here; every behaviour of the methods lives in implementing classes. Several methods take
 * Set or List inputs of entity numbers and return DynamicObject arrays or lists.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HrConfItemDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;

/**
 * 配置项领域服务接口-接口名称加项目缩写
 *
 */
public interface IConfigItemDomainService {
    /**
     * As an interface field it is implicitly public static final, so every implementer and caller
     * shares one instance; adding it to a filter list restricts a query to rows whose enable field
     * equals "1".
     */
    QFilter ENABLE_FILTER = new QFilter("enable", "=", "1");

    /**
     * 批量删除系统配置项
     *
     * @param idSet 配置项id集合
     */
    void batchDelConfigItem(Set<Long> idSet);

    /**
     * 获取系统配置项信息
     *
     * @param entityNumberSet 实体标识集合
     * @return 配置项数据集合
     */
    DynamicObject[] getSysPresetConfigItemInfo(Set<Long> entityNumberSet);

    /**
     * 加载关联实体分录信息
     * @param targetEntries 分录
     * @param configItemId 配置项链接
     */
    void loadRelEntityEntry(DynamicObjectCollection targetEntries, long configItemId);

    /**
     * 根据配置项目标识和状态获取配置项
     * @param number 配置项目标识集合
     * @return 配置项
     */
    DynamicObject[] getEnableConfigItemByNumbers(Set<String> number);

    /**
     * 获取配置项目标识集合
     * @return 配置项目标识集合
     */
    Set<String> getConfigItemNumber();

    /**
     * 根据配置项目标识获取配置项信息
     * @param entityNumbers 配置项目标识
     * @return 配置项信息
     */
    DynamicObject[] getConfigItemInfoByConfigItemNumbers(Set<String> entityNumbers);

    /**
     * 批量保存配置项
     * @param confItemRepo 配置项仓库
     */
    List<Long> batchSaveConfigItem(DynamicObject confItemRepo);

    /**
     *保存配置项
     * @param confItemObj 配置项
     * @param isNewRecord 是否新增加
     */
    void saveConfigItem(DynamicObject confItemObj, boolean isNewRecord);

    /**
     * 保存动态对象(不走事务)
     *
     * @param configItems 动态对象集合
     */
    void saveConfigItemNotOp(DynamicObject[] configItems);

    /**
     * 删除配置项目关联配置项
     * @param configIds 配置项
     */
    void delConfItemAndRelCof(List<Long> configIds);

    /**
     * 递归处理措施类型 返回基础实体分录信息
     * @param entityNumber 基础实体
     * @param confItemObj 配置项信息
     * @param layer 层级
     * @return  基础实体分录信息
     */
    DynamicObjectCollection handleRelConfigItem(String entityNumber, DynamicObject confItemObj, int layer);

    /**
     * 获取递归配置项数据
     * @param transferDataParam 参数
     * @param mainEntityBoList 上次查询的数据
     * @param relConfItemLayer 查询次数
     * @return 递归配置项数组
     */
    List<MainEntityBo> getConfItemData(TransferDataParamBo transferDataParam, List<MainEntityBo> mainEntityBoList,
                                       int relConfItemLayer);

    /**
     * 获取递归的第一次查询数据
     * @param numbers 备份数据参数
     * @return 查询数据
     */
    List<HrConfItemDataBo> getHrConfItemItselfData(List<String> numbers);

    /**
     *根据实体标识获取BosEntityObject
     * @param entityNumber 实体标识
     * @return BosEntityObject
     */
    DynamicObject getBosEntityObjectByNumber(String entityNumber);

    /**
     * 获取枚举回写数据
     * @param confItemEntryList 回写数据
     * @return 枚举类型
     */
    ILocaleString getWriteBackRelEntity(List<Map<String, Object>> confItemEntryList);

    /**
     * 组装递归返回信息
     * @param relEntries 递归返回信息
     * @return 返回信息
     */
    List<Map<String, Object>> assembleReturnInfo(DynamicObjectCollection relEntries);

    /**
     * 获取当前查询进度
     * @param selectedConfigItemId 选中配置项标识
     * @param relEntries 关联信息
     * @param totalLayer 总进度
     * @return 当前进度
     */
    int getCurrentLayer(Long selectedConfigItemId, DynamicObjectCollection relEntries, int totalLayer);

    /**
     * 获取关联实体组装字符串
     * @param relEntries 实体关联信息
     * @return 字符串
     */
    String getRelEntityRequireMsgTip(DynamicObjectCollection relEntries);


    /**
     * 备份业务数据
     * @param filePath 文件地址
     * @return 备份结果
     */
    Map<String, Object> handleConfItemImportData(String filePath) throws Exception;

    /**
     * 根据配置项原实体标识获取可用配置项信息
     * @param selectFields 查询字段
     * @param entityNumber 实体标识
     * @param qFilters 过滤关系
     * @return 配置项信息
     */
    List<DynamicObject> getEnableConfItemInfoByEntityNumbers(String selectFields, String entityNumber,
                                                             List<QFilter> qFilters);

    /**
     * 获取所有配置项分录数据
     * @param selectFields 查询字段
     * @param entityNumbers 实体标识
     * @param groupByField 分组字段
     * @param orderByField 排序字段
     * @return 配置项分录数据
     */
    List<DynamicObject> getAllConfItemInfoByEntityNumbers(String selectFields, Set<String> entityNumbers,
                                                          String groupByField, String orderByField);

    /**
     * 获取子数据
     * @param fpids 父级list
     * @param itemtype 数据类型
     * @return 子数据
     */
    DynamicObjectCollection getChildrenDynamicObject(Object[] fpids, BasedataEntityType itemtype);

    /**
     * 获取删除配置组描述
     * @param selectedCollection 选中配置项
     * @param operationResult 错误信息集合
     * @param pagetype 页面类型
     * @param selectedConfItem 选中构造项列表
     * @return 返回描述信息
     */
    FormShowParameter getDelConfGroupFormShowParameter(Map<Long, Object> selectedCollection,
                                                       OperationResult operationResult, String pagetype,
                                                       Map<Long, Object> selectedConfItem);

    /**
     * 根据字段信息分组各字段值（已去重）
     *
     * @param mainmodelList       单据数据（分录中获取的bean）
     * @param readTemplateKeyList 读取模板关键字段（已去除主键ID->普通数据用名称，基础资料用编码）
     * @return 分组后的值（已去重）
     */
    @Deprecated
    Map<String, List<Object>> getKeyFieldFilterValueMap(List<RowDataBo> mainmodelList, Set<String> readTemplateKeyList);

    /**
     * 查找当前配置项实体数据中最大顺序号，没有则返回0
     *
     * @param confItemObj 配置项实体
     * @return 最大顺序号
     */
    int queryMaxConfigItemOrderField(DynamicObject confItemObj);

    /**
     * 查找当前配置项实体数据中最大顺序号，并且进行+1, 返回String格式，没有则返回0
     *
     * @param confItemObj 配置项实体
     * @return 最大顺序号
     */
    String queryNewConfigItemOrderField(DynamicObject confItemObj);

    /**
     * 查找当前配置项实体数据中自定义的配置项，，并且进行+1,返回扩展配置项中最大数字，没有则返回扩展开始
     *
     * @return 最大顺序号
     */
    int queryExtendConfigNumber();

    /**
     * 查找当前配置项实体数据中自定义的配置项，，并且进行+1,返回预置配置项中最大数字，没有则返回预置开始
     *
     * @return 最大顺序号
     */
    int queryPresetConfigNumber();
}
