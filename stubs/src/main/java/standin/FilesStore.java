/*
 * Stand-in machinery, not part of the platform: the bytes behind the file services and the
 * temp-file cache, kept under the platform home's files/ folder. A url is a path there, or a full
 * url whose path part (or "path=" parameter) is; a leading "/" is ignored, and a path may not
 * leave the folder.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FilesStore {

    private static final Pattern SCHEME_HOST = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*");
    private static final Pattern PATH_PARAM = Pattern.compile("[?&]path=([^&#]*)");

    private FilesStore() {
    }

    /** The stored path of a url: relative to files/, "/"-separated, without a leading "/". */
    public static String storedPath(String url) {
        if (url == null || url.isBlank()) {
            throw new IllegalArgumentException("empty file url");
        }
        String path = url.trim();
        Matcher param = PATH_PARAM.matcher(path);
        if (param.find()) {
            path = URLDecoder.decode(param.group(1), StandardCharsets.UTF_8);
        } else {
            path = SCHEME_HOST.matcher(path).replaceFirst("");
            int end = indexOfAny(path, '?', '#');
            if (end >= 0) {
                path = path.substring(0, end);
            }
        }
        path = path.replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        Path root = root();
        Path resolved = root.resolve(path).normalize();
        if (!resolved.startsWith(root) || resolved.equals(root)) {
            throw new IllegalArgumentException("file url outside the file store: " + url);
        }
        return root.relativize(resolved).toString().replace('\\', '/');
    }

    /** The local file of a url under files/ (it may not exist). */
    public static Path resolve(String url) {
        return root().resolve(storedPath(url));
    }

    public static boolean exists(String url) {
        return Files.isRegularFile(resolve(url));
    }

    /** The content of a stored file, or null when there is none. */
    public static InputStream open(String url) {
        Path file = resolve(url);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            return null;
        }
    }

    public static void delete(String url) {
        try {
            Files.deleteIfExists(resolve(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Stores the content at the url and closes the stream. When the file exists and newNameWhenExists
     * is set, the content goes to "name(1).ext", "name(2).ext", ... instead. Returns the url as given,
     * or with the new file name.
     */
    public static String store(String url, InputStream content, boolean newNameWhenExists) {
        try (InputStream in = content) {
            String target = url;
            if (newNameWhenExists && exists(target)) {
                int slash = url.lastIndexOf('/');
                String dir = url.substring(0, slash + 1);
                String name = url.substring(slash + 1);
                int dot = name.lastIndexOf('.');
                String base = dot > 0 ? name.substring(0, dot) : name;
                String ext = dot > 0 ? name.substring(dot) : "";
                for (int i = 1; exists(target); i++) {
                    target = dir + base + "(" + i + ")" + ext;
                }
            }
            Path file = resolve(target);
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path root() {
        return Home.sub("files").toAbsolutePath().normalize();
    }

    private static int indexOfAny(String text, char a, char b) {
        int i = text.indexOf(a);
        int j = text.indexOf(b);
        return i < 0 ? j : (j < 0 ? i : Math.min(i, j));
    }
}
