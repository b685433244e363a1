/*
 * Stand-in for the platform's file-name helper: builds the target path of an upload in the file
 * store from its parts, "tenant/account/attachments/<pk>/<file>" and
 * "tenant/account/images/<app>/<entity>/<key>/<file>". Empty parts are left out, and "/" or "\"
 * inside a part becomes "_", so each part stays one folder level.
 */
package kd.bos.util;

public final class FileNameUtils {

    private FileNameUtils() {
    }

    public static String getAttachmentFileName(String tenantId, String accountId, String pk, String fileName) {
        return join(tenantId, accountId, "attachments", pk, fileName);
    }

    public static String getImageFileName(String tenantId, String accountId, String appId, String entityNumber,
                                          String key, String fileName) {
        return join(tenantId, accountId, "images", appId, entityNumber, key, fileName);
    }

    private static String join(String... parts) {
        StringBuilder path = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            String clean = part.trim().replace('/', '_').replace('\\', '_');
            if (clean.equals(".") || clean.equals("..")) {
                clean = "_";
            }
            if (path.length() > 0) {
                path.append('/');
            }
            path.append(clean);
        }
        return path.toString();
    }
}
