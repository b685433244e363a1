/*
 * Stand-in for the platform's file-service factory: the attachment and the image service both
 * keep their files under the platform home's files/ folder.
 */
package kd.bos.fileservice;

public final class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService("attachment");
    private static final FileService IMAGE = new FileService("image");

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    public static FileService getImageFileService() {
        return IMAGE;
    }
}
