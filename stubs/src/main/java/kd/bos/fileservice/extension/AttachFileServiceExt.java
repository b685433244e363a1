/*
 * Stand-in for the platform's attachment file-service extension: turns a stored url into the
 * path that the file service reads it from.
 */
package kd.bos.fileservice.extension;

import standin.FilesStore;

public class AttachFileServiceExt {

    AttachFileServiceExt() {
    }

    public String getRealPath(String url) {
        return FilesStore.storedPath(url);
    }
}
