/*
 * Stand-in for the platform's file-service extension factory.
 */
package kd.bos.fileservice.extension;

public final class FileServiceExtFactory {

    private static final AttachFileServiceExt ATTACH = new AttachFileServiceExt();

    private FileServiceExtFactory() {
    }

    public static AttachFileServiceExt getAttachFileServiceExt() {
        return ATTACH;
    }
}
