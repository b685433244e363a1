/*
 * Stand-in machinery, not part of the platform: the temp-file cache. A temp url names a file under
 * the platform home's files/ folder, like any stored url (see FilesStore); its content is that
 * file, and its file name the last part of the path.
 */
package standin;

import java.io.InputStream;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public final class FilesTemp {

    private FilesTemp() {
    }

    /** The cached content of a temp url (stream and file name), or null when nothing is cached there. */
    public static TempFileCacheDownloadable.Content content(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        InputStream in = FilesStore.open(url);
        if (in == null) {
            return null;
        }
        String path = FilesStore.storedPath(url);
        return new TempFileCacheDownloadable.Content(path.substring(path.lastIndexOf('/') + 1), in);
    }
}
