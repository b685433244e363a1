/*
 * Packages and imports the attachments held on one entity's records. Both directions first ask
 * AttachTransHelper for the entity's attachment types, each mapped to its field keys. Each type is
 * then handed to a handler built by getAttachFileHandler, which knows three types; an unknown type
 * gets null and is only logged. attachPackage writes under <filePath>/attach and collects the
 * handlers' field-info beans. importAttach reads from <localAttachPath>/<entityNumber> and remaps
 * each bean's old data id through preHandler before the handlers import files. Failures never
 * throw: packaging returns an empty list, and import appends per-type errors to errorMsg.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import com.google.common.collect.Lists;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.helper.AttachTransHelper;
import kd.hdtc.hrcc.business.domain.config.attach.AbstractAttachFileHandler;
import kd.hdtc.hrcc.business.domain.config.attach.AttachFieldFileHandler;
import kd.hdtc.hrcc.business.domain.config.attach.AttachPanelFileHandler;
import kd.hdtc.hrcc.business.domain.config.attach.AttachPictureFileHandler;
import kd.hdtc.hrcc.business.domain.fileimport.model.AttachFileFieldInfoBean;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IAttachDomainService;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 配置项对应附件领域服务实现类
 */
public class AttachDomainServiceImpl implements IAttachDomainService {

    private static final Log logger = LogFactory.getLog(AttachDomainServiceImpl.class);

    /**
     * Matching is exact and case-sensitive, and a null attachType throws NullPointerException;
     * every call builds a fresh handler bound to the given entity and directory.
     */
    private AbstractAttachFileHandler getAttachFileHandler(String attachType, String entityNumber, String localAttachPath) {
        if (attachType.equals("AttachmentPanel")) {
            return new AttachPanelFileHandler(attachType, entityNumber, localAttachPath);
        } else if (attachType.equals("Attachment")) {
            return new AttachFieldFileHandler(attachType, entityNumber, localAttachPath);
        } else if (attachType.equals("Picture")) {
            return new AttachPictureFileHandler(attachType, entityNumber, localAttachPath);
        }
        return null;
    }


    /**
     * 附件打包
     *
     * @param pkIds        主键id
     * @param entityNumber 实体标识
     * @param filePath     本地附件路径
     * @return 附件字段信息列表
     */
    @Override
    public List<AttachFileFieldInfoBean> attachPackage(List<Object> pkIds, String entityNumber,
                                                       String filePath) {
        // 防止空指针异常
        if (pkIds == null || pkIds.isEmpty()) {
            // 入参为空,直接返回
            logger.warn("pkIds is null or empty, no attachment will be processed.");
            // Returns a new mutable list rather than null, so callers can add to the result
            // directly.
            return Lists.newArrayListWithExpectedSize(10);
        }
        // 一个种类的附件不止一个字段,所以需要找出所有的种类去处理, 一个key表示一种类型的附件
        // key:附件类型,value:相同附件类型的附件字段编码
        Map<String, List<String>> attachTypeAndAttachKeysMap =
                AttachTransHelper.getAttachTypeAndAttachKeysMap(entityNumber);

        // 所有的附件记录按种类去分别处理,如果种类为空,本实体就没有附件需要处理,不用处理
        if (attachTypeAndAttachKeysMap.isEmpty()) {
            logger.warn("attachTypeAndAttachKeysMap is empty for entityNumber: {}", entityNumber);
            return Lists.newArrayListWithExpectedSize(10);
        }
        // 判断并创建本实体附件所在的文件夹
        Path attachDirPath = Paths.get(filePath, "attach");
        // The directory path does not include entityNumber. For example, filePath "/tmp/pkg" gives
        // "/tmp/pkg/attach" for every entity packaged into it.
        File eachEntityFileContainer = attachDirPath.toFile();
        // 如果文件夹已存在或者不存在创建均成功为true
        if (eachEntityFileContainer.exists() || eachEntityFileContainer.mkdirs()) {
            List<AttachFileFieldInfoBean> attachFileFieldInfoBeanList = Lists.newArrayListWithExpectedSize(10);
            // 遍历所有的附件种类
            attachTypeAndAttachKeysMap.forEach((attachType, attachKeys) -> {
                AbstractAttachFileHandler attachFileHandler = getAttachFileHandler(attachType, entityNumber, attachDirPath.toString());

                // 根据不同的附件类型分别处理
                if (attachFileHandler != null) {
                    // Each handler receives all pkIds but only the field keys of its own type;
                    // beans are appended in the iteration order of the type map.
                    List<AttachFileFieldInfoBean> attachFileFieldInfoBeans =
                            attachFileHandler.getAttachFileFieldInfoBeanList(pkIds, attachKeys);
                    attachFileFieldInfoBeanList.addAll(attachFileFieldInfoBeans);
                } else {
                    logger.error("attachPackage not get AttachFileHandler, attachType: {}, entityNumber: {}", attachType, entityNumber);
                }
            });
            return attachFileFieldInfoBeanList;
        } else {
            // The empty list returned here looks the same to callers as "no attachments", so only
            // this log shows that the directory could not be created.
            logger.error("Failed to create directory: {}", attachDirPath);
            return Lists.newArrayListWithExpectedSize(10);
        }
    }

    /**
     * 附件导入
     *
     * @param localAttachPath         本地附件路径
     * @param entityNumber         单据标识
     * @param attachInfoList       附件导入单据头旧id及文件名称
     * @param oldIdAndNewIdMappingMap 旧id - 新id映射
     * @param errorMsg             错误信息收集
     * @return 返回导入结果
     */
    @Override
    public boolean importAttach(String localAttachPath, String entityNumber,
                                List<AttachFileFieldInfoBean> attachInfoList, Map<Object, Object> oldIdAndNewIdMappingMap,
                                StringBuilder errorMsg) {
        // This is the only case that returns false; every later failure is reported through
        // errorMsg while the method still returns true.
        if (StringUtils.isEmpty(localAttachPath)) {
            logger.error("importAttach param error, localAttachPath: {}, attachFileFieldInfoBeans: {}, oldIdAndNewIdMap: {}",
                    localAttachPath, attachInfoList == null ? "null" : attachInfoList.size(), oldIdAndNewIdMappingMap == null ? "null" : oldIdAndNewIdMappingMap.size());
            return false;
        }
        logger.info("importAttach start localAttachPath:{}", localAttachPath);
        // 合并旧id-新id映射，未映射的数据id映射为自身
        Map<Object, Object> oldIdAndNewIdAllMap = this.preHandler(attachInfoList, oldIdAndNewIdMappingMap);

        // 根据attachType分组
        Map<String, List<AttachFileFieldInfoBean>> attachTypeAndAttachFileInfoListMap =
                attachInfoList.stream().collect(Collectors.groupingBy(AttachFileFieldInfoBean::getAttachType));

        // 文件路径根据实体标识拼装
        Path filePath = Paths.get(localAttachPath, entityNumber);
        AttachTransHelper.printAllFile(filePath);

        // 生成 key:附件类型,value:相同附件类型的附件字段编码
        Map<String, List<String>> attachTypeAndAttachKeysMap =
                AttachTransHelper.getAttachTypeAndAttachKeysMap(entityNumber);
        // The loop is driven by the entity's attachment metadata, not by attachInfoList: a type
        // with no beans gets null from the grouping map, and a type found only in the beans is
        // never imported.
        attachTypeAndAttachKeysMap.forEach((attachType, attachFieldNumberList) -> {
            List<AttachFileFieldInfoBean> attachFileFieldInfoBeans = attachTypeAndAttachFileInfoListMap.get(attachType);
            // 根据不同的附件类型分别处理
            AbstractAttachFileHandler attachFileHandler = getAttachFileHandler(attachType, entityNumber, filePath.toString());
            if (attachFileHandler != null) {
                // Catching per type lets the remaining types still import; a failure adds
                // "importAttachPanelFile failed for attachType: X, error: msg;" to errorMsg.
                try {
                    attachFileHandler.importAttachPanelFile(attachFileFieldInfoBeans,
                            oldIdAndNewIdAllMap, attachFieldNumberList, errorMsg);
                } catch (Exception e) {
                    logger.error("importAttachPanelFile failed for attachType: {}", attachType, e);
                    errorMsg.append("importAttachPanelFile failed for attachType: ").append(attachType).append(", error: ").append(e.getMessage()).append(";");
                }
            } else {
                logger.error("importAttach not get AttachFileHandler,attachType:{}", attachType);
            }
        });
        logger.info("importAttach end localAttachPath");
        // Returns true even when errorMsg received entries, so callers must inspect errorMsg to
        // detect partial failure.
        return true;
    }

    /**
     * 将原来的ID跟新的ID合并到一起
     */
    protected Map<Object, Object> preHandler(List<AttachFileFieldInfoBean> attachFileFieldInfoBeans, Map<Object, Object> oldIdAndNewIdMap) {
        // Builds a new map, so the caller's mapping is never modified.
        Map<Object, Object> oldIdAndNewIdAllMap = new HashMap<>();
        if (oldIdAndNewIdMap != null) {
            oldIdAndNewIdAllMap.putAll(oldIdAndNewIdMap);
        }
        if (attachFileFieldInfoBeans != null) {
            attachFileFieldInfoBeans.forEach(attachFileFieldInfoBean -> {
                // Example: mapping {1001→2001} with beans for ids 1001 and 1002 yields {1001→2001,
                // 1002→1002}; ids without a new id keep pointing to themselves.
                Object oldId = attachFileFieldInfoBean.getDataPkId();
                // 已有映射时保留原映射，否则映射为自身
                oldIdAndNewIdAllMap.putIfAbsent(oldId, oldId);
            });
        }
        return oldIdAndNewIdAllMap;
    }

}
