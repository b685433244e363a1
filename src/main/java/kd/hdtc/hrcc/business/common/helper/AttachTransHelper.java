/*
 * Moves attachment and image files between the platform's file services and a local directory, and
 * lists which attachment-type keys an entity exposes. downAttachFile passes its URL through
 * checkUrl and streams the attachment straight into a file under localAttachPath. downloadImage
 * instead buffers the whole image in memory, writes it under a base directory and returns its byte
 * count. Both methods reject names that normalize to a path outside the directory, and they log
 * any failure before rethrowing it as an HRDBSBizException. getAttachTypeAndAttachKeysMap reads
 * form and entity metadata and groups keys under "AttachmentPanel", "Picture" and "Attachment";
 * the class keeps no state beyond its logger.
 */
package kd.hdtc.hrcc.business.common.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 附件/图片帮助类
 */
public class AttachTransHelper {

    private static final Log logger = LogFactory.getLog(AttachTransHelper.class);

    /**
     * Writes the attachment at url to localAttachPath/fileName. The outer catch takes every
     * failure, including the path rejection thrown just below, and rethrows it as the single
     * "download failed" exception that names fileName.
     */
    public static void downAttachFile(String fileName, String url, String localAttachPath) {

        try {
            // Only the joined path is normalized, and startsWith compares whole name elements. For
            // example, with localAttachPath "/data/att" the name "../x.txt" becomes "/data/x.txt"
            // and is rejected, while "sub/../x.txt" becomes "/data/att/x.txt" and passes.
            Path filePath = Paths.get(localAttachPath, fileName).normalize();
            if (!filePath.startsWith(localAttachPath)) {
                // 防止路径穿越攻击
                throw new HRDBSBizException(
                        ResManager.loadKDString("文件路径{%s}非法，可能包含路径穿越攻击", "AttachTransHelper_3", "hdtc-hrcc-business", localAttachPath));
            }
            File attachFile = filePath.toFile();
            // Opening the stream creates or truncates the local file before checkUrl and the
            // download run, so the file exists even when the download then fails.
            try (FileOutputStream fos = new FileOutputStream(attachFile)) {
                url = checkUrl(url);
                // The attachment file service writes directly into fos, so nothing of the
                // attachment is held in memory here.
                FileServiceFactory.getAttachmentFileService().download(url, fos, "hdtc-hrcc");
            }
        } catch (Exception e) {
            logger.error("file{} download fail,because:{}", fileName, e.toString());
            throw new HRDBSBizException(ResManager.loadKDString("文件{%1$s}下载失败。", "AttachTransHelper_4", "hdtc-hrcc-business", fileName));
        }
    }

    /** 打印文件系统下所有文件 */
    public static void printAllFile(Path filePath) {
        // Logs only the direct children of filePath, not the contents of subdirectories. A missing
        // directory is created first; if creation fails the error is logged and listing still
        // runs, listFiles returns null and nothing is printed. Exceptions are logged and never
        // rethrown.
        logger.info("start print allFile,filePath:{}", filePath.toString());
        try {
            File dir = filePath.toFile();
            if (!dir.exists() && !dir.mkdirs()) {
                logger.error("filePath: {} is empty", filePath.toString());
            }
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    logger.info("file:{}", file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            logger.error("importAttach failed for filePath: {}", filePath, e);
        }
        logger.info("end print allFile,filePath:{}", filePath.toString());

    }

    /**
     * Reads the image at imageUrl from the image file service entirely into memory, then writes it
     * to localAttachPath/newFileName and returns its length in bytes. attachKey is used only to
     * label log lines and messages.
     */
    public static long downloadImage(String attachKey, String localAttachPath, String imageUrl, String newFileName) {
        long fileSize;
        FileService fileService = FileServiceFactory.getImageFileService();
        try (InputStream inputStream = fileService.getInputStream(imageUrl);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // This exception is thrown inside the try, so the generic catch at the end rewraps it
            // with the plain failure message.
            if (inputStream == null) {
                throw new HRDBSBizException(ResManager.loadKDString("属性{%1$s},图片{%2$s}下载失败，无法获取输入流。", "AttachTransHelper_0", "hdtc-hrcc-business", attachKey, imageUrl));
            }
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            // 获取字节数组
            byte[] fileBytes = output.toByteArray();

            // The image has already been read when this check runs. Both paths are made absolute,
            // so a relative localAttachPath also works. equals(basePath) rejects names such as "."
            // that resolve to the directory itself. Example: with base "/data/img", "a/b.png"
            // passes, while "../b.png" resolves to "/data/b.png" and fails.
            Path basePath = Paths.get(localAttachPath).toAbsolutePath().normalize();
            Path targetPath = Paths.get(localAttachPath, newFileName).toAbsolutePath().normalize();
            if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
                throw new HRDBSBizException(
                        ResManager.loadKDString("文件路径{%s}非法，可能包含路径穿越攻击", "AttachTransHelper_3", "hdtc-hrcc-business", localAttachPath));
            }
            // newFileName may contain subdirectories, so missing parents are created here; the
            // check above keeps them inside basePath.
            Path parentDir = targetPath.getParent();
            if (parentDir != null && !Files.exists(parentDir)) {
                Files.createDirectories(parentDir);
            }
            try (FileOutputStream fos = new FileOutputStream(targetPath.toFile())) {
                fos.write(fileBytes);
            }
            fileSize = fileBytes.length;
        } catch (IOException e) {
            logger.error("field:{},image{} download fail,because:{}", attachKey, imageUrl, e.toString());
            throw new HRDBSBizException(ResManager.loadKDString("属性{%1$s},图片{%2$s}下载失败，IO异常。", "AttachTransHelper_1", "hdtc-hrcc-business", attachKey, imageUrl));
        } catch (Exception e) {
            logger.error("field:{},image{} download fail,because:{}", attachKey, imageUrl, e.toString());
            throw new HRDBSBizException(ResManager.loadKDString("属性{%1$s},图片{%2$s}下载失败。", "AttachTransHelper_2", "hdtc-hrcc-business", attachKey, imageUrl));
        }
        return fileSize;
    }

    public static String checkUrl(String url) {
        if (!StringUtils.isEmpty(url) && url.contains("path=")) {
            url = url.split("path=")[1];
        }
        return url;
    }

    /**
     * A kind with no matches gets no entry at all, so an entity with none of these keys yields an
     * empty map, never null.
     */
    public static Map<String, List<String>> getAttachTypeAndAttachKeysMap(String entityNumber) {
        Map<String, List<String>> attachTypeAndAttachKeysMap = new HashMap<>();

        // 获取表单配置中附件面板属性key，通过元数据获取附件字段不能获取附件面板key
        List<ControlAp<?>> formMetadata = MetadataUtils.getFormMetadata(entityNumber);
        if (CollectionUtils.isNotEmpty(formMetadata)) {
            formMetadata.forEach(controlAp -> {
                if (controlAp instanceof AttachmentPanelAp) {
                    // getOrDefault followed by put creates the list on the first match and reuses
                    // it afterwards, so keys keep the iteration order of the metadata.
                    List<String> attachKeys = attachTypeAndAttachKeysMap.getOrDefault("AttachmentPanel", new ArrayList<>());
                    attachKeys.add(controlAp.getKey());
                    attachTypeAndAttachKeysMap.put("AttachmentPanel", attachKeys);
                }
            });
        }

        // 获取实体配置中的附件字段
        Map<String, IDataEntityProperty> fields = ((EntityType) MetadataUtils.getMainEntityType(entityNumber)
                .getAllEntities().get(entityNumber)).getFields();

        if (CollectionUtils.isNotEmpty(fields)) {
            fields.forEach((fieldKey, field) -> {
                if (field instanceof PictureProp) {
                    List<String> attachKeys = attachTypeAndAttachKeysMap.getOrDefault("Picture", new ArrayList<>());
                    attachKeys.add(fieldKey);
                    attachTypeAndAttachKeysMap.put("Picture", attachKeys);
                }

                // This check is independent of the PictureProp check above, so a field matching
                // both types is listed under both "Picture" and "Attachment".
                if (field instanceof AttachmentProp) {
                    List<String> attachKeys = attachTypeAndAttachKeysMap.getOrDefault("Attachment", new ArrayList<>());
                    attachKeys.add(fieldKey);
                    attachTypeAndAttachKeysMap.put("Attachment", attachKeys);
                }
            });
        }
        return attachTypeAndAttachKeysMap;
    }
}
