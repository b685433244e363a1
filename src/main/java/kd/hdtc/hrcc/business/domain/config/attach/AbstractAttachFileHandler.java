/*
 * Base for the two attachment transfer handlers, which export attachments of entity records to a
 * local folder and import them back onto records. Each subclass turns attachment data into
 * AttachFileFieldInfoBean objects and downloads the files. On import it reads those files back,
 * builds upload items and binds them to records. The constructor fixes the attach type, entity
 * number and local root folder. All files live under the "attach" subfolder of that root, and
 * getFileItem depends on getTemUrl to find them there.
 */
package kd.hdtc.hrcc.business.domain.config.attach;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;
import kd.hdtc.hrcc.business.domain.fileimport.model.AttachFileFieldInfoBean;
import kd.hdtc.hrcc.business.domain.transfer.configitem.impl.AttachDomainServiceImpl;

public abstract class AbstractAttachFileHandler {
    /**
     * The logger is registered under AttachDomainServiceImpl, so all handler messages appear under
     * that class's log category.
     */
    protected static final Log logger = LogFactory.getLog(AttachDomainServiceImpl.class);
    protected String attachType;
    protected String entityNumber;
    protected String localAttachPath;

    public AbstractAttachFileHandler(String attachType, String entityNumber, String localAttachPath) {
        this.attachType = attachType;
        this.entityNumber = entityNumber;
        this.localAttachPath = localAttachPath;
    }

    public abstract AttachFileFieldInfoBean getAttachPanelFileFieldInfoBean(Object pkId, String attachKey, Object attachInfo);

    public abstract List<AttachFileFieldInfoBean> getAttachFileFieldInfoBeanList(List<Object> pkIds, List<String> attachKeyList);

    public abstract void importAttachPanelFile(List<AttachFileFieldInfoBean> attachFileFieldInfoBeanList, Map<Object, Object> oldIdAndNewIdMap, List<String> attachFieldNumberList, StringBuilder errorMsg);

    /**
     * Joins root, "attach" and fileName, normalizes the result and requires it to stay strictly
     * below the attach folder. For example, "12_a.pdf" resolves to root/attach/12_a.pdf, while
     * "../x" or "." is rejected with IllegalArgumentException. Null arguments are rejected in the
     * same way.
     */
    protected String getTemUrl(String localAttachPath, String fileName) {
        if (localAttachPath != null && fileName != null) {
            Path basePath = Paths.get(localAttachPath, "attach").normalize();
            Path filePath = basePath.resolve(fileName).normalize();
            if (!filePath.startsWith(basePath) || filePath.equals(basePath)) {
                throw new IllegalArgumentException("fileName must stay inside the attach folder: " + fileName);
            }
            return filePath.toString();
        } else {
            throw new IllegalArgumentException("localAttachPath and fileName must not be null");
        }
    }

    /**
     * Returns null rather than throwing when the local file is missing, so callers must check for
     * null and skip that file. The storage key combines tenant, account, the record pk plus a
     * 32-character dash-free UUID, and the original file name, so repeated imports of one record
     * get distinct keys.
     */
    protected FileItem getFileItem(AttachFileFieldInfoBean fileFieldInfoBean, String localAttachPath) {
        RequestContext requestContext = RequestContext.get();
        String temUrl = getTemUrl(localAttachPath, fileFieldInfoBean.getFileName());
        String fileName = fileFieldInfoBean.getSourceFileName();
        String attPk = fileFieldInfoBean.getDataPkId().toString();
        attPk = attPk + UUID.randomUUID().toString().replace("-", "");
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), attPk, fileName);
        FileItem item = null;
        try {
            item = new FileItem(fileFieldInfoBean.getSourceFileName(), pathParam, new FileInputStream(temUrl));
        } catch (FileNotFoundException e) {
            logger.error("file is not exist temUrl:{},e:{}", temUrl, e.toString());
        }
        if (item != null) {
            item.setCreateNewFileWhenExists(fileFieldInfoBean.getSupportSame());
            item.setFId(ID.genStringId());
        }
        return item;
    }

    /**
     * Closes the streams of the items once they are uploaded; a failed close is only logged.
     */
    protected void closeFileItems(List<FileItem> fileItemList) {
        for (FileItem fileItem : fileItemList) {
            try {
                fileItem.getInputStream().close();
            } catch (IOException e) {
                logger.error("close fileItem inputStream fail e:{}", e.toString());
            }
        }
    }
}
