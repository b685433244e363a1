/*
 * Stand-in for the platform's file service: stores and serves bytes under the platform home's
 * files/ folder (standin.FilesStore). A url is a path there, or a full url whose path part is.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import standin.FilesStore;

public class FileService {

    private final String kind;

    FileService(String kind) {
        this.kind = kind;
    }

    /** Stores the item's content at its path (its file name when it has none); returns the stored path. */
    public String upload(FileItem item) {
        String path = item.getPath() == null || item.getPath().isBlank() ? item.getFileName() : item.getPath();
        if (item.getInputStream() == null) {
            throw new KDException(new ErrorCode("file.upload", "no content to upload for " + path));
        }
        return FilesStore.store(path, item.getInputStream(), item.isCreateNewFileWhenExists());
    }

    /** Stores every item; returns their stored paths in the items' order. */
    public List<String> upload(FileItem[] items) {
        List<String> paths = new ArrayList<>();
        if (items != null) {
            for (FileItem item : items) {
                paths.add(upload(item));
            }
        }
        return paths;
    }

    /** Content of a stored file, or null when it cannot be read (also for a url outside the store). */
    public InputStream getInputStream(String url) {
        return valid(url) ? FilesStore.open(url) : null;
    }

    public boolean exists(String url) {
        return valid(url) && FilesStore.exists(url);
    }

    /** Deletes a stored file; nothing happens when there is none. */
    public void delete(String url) {
        if (valid(url)) {
            FilesStore.delete(url);
        }
    }

    private static boolean valid(String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        try {
            FilesStore.storedPath(url);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Writes the stored file into out; fails when there is no such file. */
    public void download(String url, OutputStream out, String appId) {
        try (InputStream in = getInputStream(url)) {
            if (in == null) {
                throw new KDException(new ErrorCode("file.notfound", "no " + kind + " file at " + url));
            }
            in.transferTo(out);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("file.download", "cannot download " + url + ": " + e.getMessage()));
        }
    }
}
