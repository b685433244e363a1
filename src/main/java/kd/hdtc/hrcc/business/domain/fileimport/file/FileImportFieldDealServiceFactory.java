/*
 * Hands out the deal service of a file field type: pictures, attachment fields and attachment
 * panels each have their own. These services implement one interface, so they cannot be looked up
 * by interface name through ServiceFactory; the factory keeps one shared instance of each, as the
 * services hold no state.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file;

import java.util.EnumMap;
import java.util.Map;

import kd.hdtc.hrcc.business.domain.fileimport.file.impl.AttachmentFieldDealServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.file.impl.AttachmentPanelApDealServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.file.impl.PictureFieldDealServiceImpl;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;

/**
 * @desc: 文件字段处理服务工厂
 */
public class FileImportFieldDealServiceFactory {

    private static final Map<FileFieldTypeEnum, IFileFieldDealService> SERVICE_MAP = new EnumMap<>(FileFieldTypeEnum.class);

    static {
        SERVICE_MAP.put(FileFieldTypeEnum.PICTURE, new PictureFieldDealServiceImpl());
        SERVICE_MAP.put(FileFieldTypeEnum.ATTACHMENT_FIELD, new AttachmentFieldDealServiceImpl());
        SERVICE_MAP.put(FileFieldTypeEnum.ATTACHMENT_PANEL, new AttachmentPanelApDealServiceImpl());
    }

    private FileImportFieldDealServiceFactory() {
    }

    /**
     * The deal service of the type. A null type, which is what an unknown stored code turns into,
     * is refused with a business exception.
     */
    public static IFileFieldDealService getServiceByType(FileFieldTypeEnum fileFieldTypeEnum) {
        IFileFieldDealService fileFieldDealService = fileFieldTypeEnum == null ? null : SERVICE_MAP.get(fileFieldTypeEnum);
        if (fileFieldDealService == null) {
            throw new HDTCBizException("unsupported file field type: " + fileFieldTypeEnum);
        }
        return fileFieldDealService;
    }
}
