/*
 * Moves the picture fields of one entity's records between the image file service and a local
 * folder. On export, getAttachFileFieldInfoBeanList reads each non-empty picture field, downloads
 * the image locally under a name built from the id, the field and the source name, and wraps it in
 * an AttachFileFieldInfoBean. On import, importAttachPanelFile first clears the target records'
 * picture fields and deletes their old images. It then uploads each local file, writes the
 * returned path into the matching record found through oldIdAndNewIdMap, and saves every record
 * once at the end. Failures are appended to errorMsg instead of being thrown.
 */
package kd.hdtc.hrcc.business.domain.config.attach;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.FileNameUtils;
import kd.hdtc.hrcc.business.common.helper.AttachTransHelper;
import kd.hdtc.hrcc.business.domain.fileimport.model.AttachFileFieldInfoBean;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 导入附件
 * 图片
 */
public class AttachPictureFileHandler extends AbstractAttachFileHandler {

    public AttachPictureFileHandler(String attachType, String entityNumber, String localAttachPath) {
        super(attachType, entityNumber, localAttachPath);
    }

    @Override
    public void importAttachPanelFile(List<AttachFileFieldInfoBean> imageFieldFileFieldInfoBeanList, Map<Object, Object> oldIdAndNewIdMap, List<String> attachFieldNumberList, StringBuilder errorMsg) {
        logger.info("picture importAttachPanelFile start");
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(this.entityNumber);
        // Clearing runs before anything else: getImageFilePathSet empties every listed field on
        // the target records, saves them and returns the old paths, and a null result means that
        // save failed, so the old images are kept.
        Set<String> filePathSet = this.getImageFilePathSet(oldIdAndNewIdMap, errorMsg, attachFieldNumberList, entityService);

        if (filePathSet != null) {
            FileService imageFileService = FileServiceFactory.getImageFileService();
            // Old images are deleted only after the cleared records were saved, so no saved record
            // still points at a deleted file.
            filePathSet.forEach(imageFileService::delete);
        }

        // 1.判空
        if (CollectionUtils.isEmpty(imageFieldFileFieldInfoBeanList)) {
            // Returning here still leaves the fields cleared and the old images deleted by the
            // steps above.
            return;
        }

        // 2.打印
        AttachTransHelper.printAllFile(Paths.get(localAttachPath, "attach"));

        // 3.遍历 找到对应附件数据 上传 并且处理对应单据 对应字段数据
        // 按照数据主键id进行分组
        Map<Object, List<AttachFileFieldInfoBean>> dataIdAndAttachFileFieldInfoListMap =
                imageFieldFileFieldInfoBeanList.stream().collect(Collectors.groupingBy(AttachFileFieldInfoBean::getDataPkId));

        FileService fileService = FileServiceFactory.getImageFileService();
        RequestContext requestContext = RequestContext.get();
        MainEntityType dataEntityType = MetadataUtils.getMainEntityType(this.entityNumber);
        // 直接获取单据数据
        DynamicObject[] dys = entityService.query(String.join(",", attachFieldNumberList), oldIdAndNewIdMap.values().toArray());
        // The map is keyed by the loaded record's id, which is the new id, so the lookup below
        // uses newId rather than the grouping key.
        Map<Object, DynamicObject> dataIdAndDyMap = Arrays.stream(dys)
                .collect(Collectors.toMap(dy -> dy.get("id"), dy -> dy));
        dataIdAndAttachFileFieldInfoListMap.forEach((dataId, attachFileFieldInfoBeanList) -> {
            Object newId = oldIdAndNewIdMap.get(dataId);

            for (AttachFileFieldInfoBean fileFieldInfoBean : attachFileFieldInfoBeanList) {
                // The stored name joins newId with the bean's file uid, which
                // getAttachPanelFileFieldInfoBean sets to the old id; for example, new id 200, old
                // id 100 and source a.png give a name built from 200_100 and a.png.
                String relativePath = FileNameUtils.getImageFileName(requestContext.getTenantId(),
                        requestContext.getAccountId(), dataEntityType.getAppId(),
                        this.entityNumber, newId + "_" + fileFieldInfoBean.getFileUid(),
                        fileFieldInfoBean.getSourceFileName());


                String temUrl = getTemUrl(this.localAttachPath, fileFieldInfoBean.getFileName());
                File file = new File(temUrl);
                // A missing or unreadable file skips only this bean, and the other files and the
                // final save still go ahead.
                if (!file.exists() || !file.canRead()) {
                    logger.error("picture file is not exist or not read temUrl:{}", temUrl);
                    errorMsg.append("文件不存在或不可读: ").append(temUrl).append("\n");
                    continue;
                }
                FileItem fileItem = null;
                try {
                    fileItem = new FileItem(fileFieldInfoBean.getSourceFileName(), relativePath, new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    logger.error("picture build fileItem fail temUrl:{},e:{}", temUrl, e.toString());
                    errorMsg.append("文件读取失败: ").append(temUrl)
                            .append(" - ")
                            .append(e.getMessage())
                            .append("\n");
                    continue;
                }
                // 上传单个附件
                String filePath;
                try {
                    filePath = fileService.upload(fileItem);
                } finally {
                    closeFileItems(Collections.singletonList(fileItem));
                }
                // An empty returned path counts as a failed upload, and the field stays empty.
                if (StringUtils.isEmpty(filePath)) {
                    logger.error("picture upload fail temUrl:{}", temUrl);
                    errorMsg.append("文件上传失败: ").append(temUrl).append("\n");
                    continue;
                }
                DynamicObject dy = dataIdAndDyMap.get(newId);
                // 数据中添加对应字段附件地址
                if (dy != null) {
                    dy.set(fileFieldInfoBean.getFiledNumber(), filePath);
                }
            }
        });
        try {
            // One save covers every record, so the fields filled above are persisted only here,
            // and a save error is reported in errorMsg rather than rethrown.
            entityService.save(dys);
        } catch (Exception e) {
            errorMsg.append("最终数据保存失败: ").append(e.getMessage()).append("\n");
        }

        logger.info("picture importAttachPanelFile end");
    }

    /**
     * 清空附件字段并返回原附件地址，保存失败时返回 null
     *
     * @param oldIdAndNewIdMap        旧id 和 新ID
     * @param errorMsg                错误信息
     * @param attachFieldNumberList   附件字段
     * @param entityService           实体服务
     */
    private Set<String> getImageFilePathSet(Map<Object, Object> oldIdAndNewIdMap, StringBuilder errorMsg, List<String> attachFieldNumberList, IBaseEntityService entityService) {
        // 直接获取单据数据
        DynamicObject[] dys = entityService.query(String.join(",", attachFieldNumberList), oldIdAndNewIdMap.values().toArray());

        // A set, so a path held by several fields or records is deleted once.
        Set<String> filePathSet = new HashSet<>();
        for (DynamicObject dy : dys) {
            attachFieldNumberList.forEach(
                    filedNumber -> {
                        String filePath = dy.getString(filedNumber);
                        if (StringUtils.isNotEmpty(filePath)) {
                            // 保存处理前的附件urls
                            filePathSet.add(filePath);

                            // 设置为空字符串
                            dy.set(filedNumber, "");
                        }
                    });
        }
        try {
            entityService.save(dys);
        } catch (Exception e) {
            errorMsg.append("保存数据失败: ").append(e.getMessage()).append("\n");
            // The null return tells the caller to keep the old files, since the unsaved records
            // may still reference them.
            return null;
        }
        return filePathSet;
    }

    @Override
    public AttachFileFieldInfoBean getAttachPanelFileFieldInfoBean(Object pkId, String attachKey, Object attachInfo) {
        // attachInfo must be a Map holding newFileName, sourceFileName and fileSize, as
        // getAttachFileFieldInfoBeanList builds it; a missing key throws NullPointerException on
        // toString.
        Map<String, Object> pictureInfo = (Map<String, Object>) attachInfo;
        AttachFileFieldInfoBean fileFieldInfoBean = new AttachFileFieldInfoBean();
        fileFieldInfoBean.setEntityNumber(this.entityNumber);
        fileFieldInfoBean.setDataPkId(pkId);
        // The uid is the old primary key as text, and the import later uses it to name the
        // uploaded file.
        fileFieldInfoBean.setFileUid(pkId + "");
        fileFieldInfoBean.setFiledNumber(attachKey);
        fileFieldInfoBean.setAttachType(this.attachType);
        fileFieldInfoBean.setSupportSame(false);
        fileFieldInfoBean.setFileName(pictureInfo.get("newFileName").toString());
        String sourceFileName = pictureInfo.get("sourceFileName").toString();
        fileFieldInfoBean.setSourceFileName(sourceFileName);
        // The format is the text after the last dot, so photo.jpg gives jpg; a name without a dot
        // gives the whole name, since lastIndexOf returns -1.
        fileFieldInfoBean.setFormat(sourceFileName.substring(sourceFileName.lastIndexOf('.') + 1));
        // fileSize must be boxed as a Long, as the long from downloadImage is when it is put into
        // the map; any other number type throws ClassCastException.
        fileFieldInfoBean.setSize((Long) pictureInfo.get("fileSize"));
        return fileFieldInfoBean;
    }

    @Override
    public List<AttachFileFieldInfoBean> getAttachFileFieldInfoBeanList(List<Object> pkIds, List<String> attachKeyList) {
        // 查询 界面 上传图片控件数据
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(this.entityNumber);
        // Only the listed picture fields are loaded for the given ids, and each non-empty field
        // yields one bean, so a record with two filled fields gives two beans.
        DynamicObject[] dys = entityService.query(String.join(",", attachKeyList),
                new QFilter[]{new QFilter("id", "in", pkIds.toArray())});

        List<AttachFileFieldInfoBean> attachFileFieldInfoBeans = Lists.newArrayListWithExpectedSize(10);
        Arrays.stream(dys).forEach(dy ->
                attachKeyList.forEach(attachKey -> {
                    String imageUrl = dy.getString(attachKey);
                    if (StringUtils.isNotEmpty(imageUrl)) {
                        Object pkId = dy.get("id");
                        // The source name is the last URL segment, so .../x/pic.png gives pic.png.
                        String sourceFileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                        String newFileName = getNewFileName(pkId, imageUrl, attachKey);
                        // The file is downloaded before the bean is built, and the size this
                        // returns is stored as fileSize.
                        long size = AttachTransHelper.downloadImage(attachKey, this.localAttachPath, imageUrl, newFileName);
                        Map<String, Object> attachInfo = new HashMap<>();
                        attachInfo.put("sourceFileName", sourceFileName);
                        attachInfo.put("newFileName", newFileName);
                        attachInfo.put("fileSize", size);
                        AttachFileFieldInfoBean fileFieldInfoBean = getAttachPanelFileFieldInfoBean(pkId, attachKey, attachInfo);
                        attachFileFieldInfoBeans.add(fileFieldInfoBean);
                    }
                }));
        return attachFileFieldInfoBeans;
    }


    /**
     * Prefixing the id and field keeps local names distinct when records or fields share a source
     * name; for example, id 100, field photo and .../pic.png give 100_photo_pic.png.
     */
    private String getNewFileName(Object pkId, String imageUrl, String attachKey) {
        String sourceFileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
        return pkId + "_" + attachKey + "_" + sourceFileName;
    }
}
