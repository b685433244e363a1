/*
 * Stand-in for the HR base library's local file helpers. Local work files live under the
 * platform home, in files/local (generateLocalPath); downloads copy a stored file of the platform's
 * attachment file service, or a temp-file cache entry, into files/local/download under a new
 * name; zips are extracted with java.util.zip (folders kept, no entry may leave the target
 * folder); deleting a local file deletes a folder with its content.
 */
package kd.hdtc.hrdbs.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import standin.FilesStore;
import standin.FilesTemp;
import standin.Home;
import standin.Ids;

public final class FileUtils {

    private FileUtils() {
    }

    /** Root of the local work folder (created when missing). */
    public static String generateLocalPath() {
        Path root = Home.sub("files").resolve("local");
        createDirectories(root);
        return root.toString();
    }

    /** Creates the folder and its parents when missing. */
    public static void checkAndCreateDir(String dir) {
        createDirectories(Paths.get(dir));
    }

    /** Rejects a path that climbs out with "..", then creates it as a folder when missing. */
    public static void checkFilePath(String path) {
        if (path == null || path.isEmpty()) {
            throw new HRDBSBizException("the file path is empty");
        }
        Path given = Paths.get(path);
        for (Path part : given) {
            if ("..".equals(part.toString())) {
                throw new HRDBSBizException("the file path may not contain '..': " + path);
            }
        }
        createDirectories(given);
    }

    /** Extension of a file name without its dot; "" when it has none. */
    public static String getFileSuffix(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** Copies a file of the attachment file service to a new local file with the suffix given (".zip"). */
    public static File downloadPermanentFile(String url, String suffix) {
        return downloadFromFileService(url, suffix).toFile();
    }

    /** Same as downloadPermanentFile, giving the local path. */
    public static String downloadFile(String url, String suffix) {
        return downloadFromFileService(url, suffix).toString();
    }

    /** Copies a temp-file cache entry to a new local file with the entry's own suffix; gives the local path. */
    public static String downloadTempFile(String url) {
        TempFileCacheDownloadable.Content content = getCacheContentFromTempUrl(url);
        if (content == null) {
            throw new HRDBSBizException("no temporary file for " + url);
        }
        String suffix = getFileSuffix(content.getFilename());
        try (InputStream in = content.getInputStream()) {
            return copyToLocal(in, suffix.isEmpty() ? "" : "." + suffix).toString();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot download " + url, e);
        }
    }

    /** The temp-file cache entry of the url (stream and file name), or null when there is none. */
    public static TempFileCacheDownloadable.Content getCacheContentFromTempUrl(String url) {
        return FilesTemp.content(url);
    }

    /**
     * Full stored path of a file id or path, for the attachment (type null) or image ("image")
     * file service. A value holding a '/' is a path already and is returned as it is. The
     * stand-in's file store keeps no separate file ids: both services keep their files in one
     * folder, and a value without a '/' names a file at its top, so it is its own stored path.
     */
    public static String dealPath(String path, String type) {
        if (path == null || path.isEmpty() || path.contains("/")) {
            return path;
        }
        return FilesStore.storedPath(path);
    }

    /** Reads the whole stream as UTF-8 text. */
    public static String inputStreamToString(InputStream in) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Extracts the zip into the target folder (created when missing), keeping its folders. */
    public static void unzip(String zipPath, String targetDir) {
        extract(Paths.get(zipPath), Paths.get(targetDir));
    }

    /** Extracts the zip into the target folder (created when missing), keeping its folders. */
    public static void dirUnzip(String zipPath, String targetDir) {
        extract(Paths.get(zipPath), Paths.get(targetDir));
    }

    /** Deletes the file, or the folder with everything in it; nothing when it does not exist. */
    public static void deleteLocalFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(path);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot delete " + file, e);
        }
    }

    private static Path downloadFromFileService(String url, String suffix) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = fileService.getInputStream(url)) {
            if (in == null) {
                throw new HRDBSBizException("the file service has no file " + url);
            }
            return copyToLocal(in, suffix == null ? "" : suffix);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot download " + url, e);
        }
    }

    private static Path copyToLocal(InputStream in, String suffix) throws IOException {
        Path folder = Paths.get(generateLocalPath(), "download");
        createDirectories(folder);
        Path target = folder.resolve(Ids.nextString() + suffix);
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        return target.toAbsolutePath();
    }

    private static void extract(Path zip, Path targetDir) {
        try {
            extract(zip, targetDir, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | ZipException e) {
            // entry names written in the Chinese Windows code page rather than UTF-8
            try {
                extract(zip, targetDir, Charset.forName("GBK"));
            } catch (IOException again) {
                throw new UncheckedIOException("cannot unzip " + zip, again);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot unzip " + zip, e);
        }
    }

    private static void extract(Path zip, Path targetDir, Charset names) throws IOException {
        Path root = targetDir.toAbsolutePath().normalize();
        Files.createDirectories(root);
        try (ZipFile zipFile = new ZipFile(zip.toFile(), names)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path target = root.resolve(entry.getName().replace('\\', '/')).normalize();
                if (!target.startsWith(root)) {
                    throw new HRDBSBizException("zip entry leaves the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = Files.newOutputStream(target)) {
                    in.transferTo(out);
                }
            }
        }
    }

    private static void createDirectories(Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot create " + dir, e);
        }
    }
}
