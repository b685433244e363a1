/*
 * String keys used for attachment transfer. The top-level constants name the three control kinds,
 * and each nested interface lists the property keys belonging to one kind.
 */
package kd.hdtc.hrcc.business.common.constants;

/**
 * 附件传输功能常量类
 */
public interface AttachTransConstants {

    String ATTACHMENT_PANEL = "AttachmentPanel";

    String PICTURE = "Picture";

    String ATTACHMENT = "Attachment";

    String ATTACH = "attach";

    /**
     * 附件字段常量类
     */
    interface AttachmentField {
        /**
         * AttachmentField.SIZE and AttachmentPanelField.SIZE hold the same value, so refer to them
         * qualified by their kind.
         */
        String SIZE = "size";
        String CREATOR_ID = "creator.id";
        String CREATOR_NAME = "creator.name";
    }

    /**
     * 图片字段常量类
     */
    interface PictureField {
        String NEW_FILE_NAME = "newFileName";
        String SOURCE_FILE_NAME = "sourceFileName";
        String FILE_SIZE = "fileSize";
    }

    /**
     * 附件面板字段常量类
     */
    interface AttachmentPanelField {
        String ATT_PKID = "attPkId";
        String URL = "url";
        String SIZE = "size";
        String CREATE_USER_ID = "createUserId";
        String CREATE_DATE = "createdate";
        String CREATOR = "creator";
    }
}
