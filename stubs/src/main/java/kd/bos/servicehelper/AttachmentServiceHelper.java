/*
 * Stand-in for the platform's attachment service. Attachment-panel records live in the H2 table
 * T_BAS_ATTACHMENT (one row per file of a record's panel: FNUMBER uid, FBILLTYPE entity,
 * FINTERID record pk as text, FATTACHMENTPANEL panel key, FFILEID/FURL stored path, name, size,
 * creation and change time and user), so the product's own SQL on that table sees them.
 * Attachment-field bindings are records of the entity bd_attachment in the store, referenced from
 * the record's attachment field (see standin.AttachFields). Removing records does not delete the
 * stored files; callers do that themselves after checkRefByPath.
 */
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import standin.AttachFields;
import standin.AttachTables;
import standin.Ids;

public final class AttachmentServiceHelper {

    private static final String KIND = "attach";

    private AttachmentServiceHelper() {
    }

    public static String generateUid() {
        return Ids.nextString();
    }

    /**
     * Registers files in a record's attachment panel, one row per map: "url" (stored path), "name",
     * "size", "uid" (a new one when empty), "description", "status", "lastModified" (millis or Date).
     */
    public static void upload(String entityNumber, Object pk, String panelKey, List<Map<String, Object>> rows) {
        if (entityNumber == null || pk == null || panelKey == null) {
            throw new IllegalArgumentException("an attachment needs an entity, a record and a panel");
        }
        if (rows == null || rows.isEmpty()) {
            return;
        }
        boolean idColumn = AttachTables.attachmentHasIdColumn();
        String sql = "INSERT INTO " + AttachTables.ATTACHMENT + " (FID, FNUMBER, FBILLTYPE, FINTERID, FATTACHMENTPANEL,"
                + " FFILEID, FURL, FATTACHMENTNAME, FEXTNAME, FATTACHMENTSIZE, FDESCRIPTION, FSTATUS, FCREATETIME,"
                + " FCREATEMEN, FMODIFYTIME" + (idColumn ? ", ID" : "") + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
                + (idColumn ? ",?" : "") + ")";
        Timestamp now = new Timestamp(System.currentTimeMillis());
        long userId = currentUserId();
        synchronized (DB.class) {
            try (PreparedStatement ps = AttachTables.connection().prepareStatement(sql)) {
                for (Map<String, Object> row : rows) {
                    String uid = text(row.get("uid"));
                    String url = text(row.get("url"));
                    String name = text(row.get("name"));
                    Timestamp modified = time(row.get("lastModified"));
                    long id = Ids.nextLong();
                    ps.setLong(1, id);
                    ps.setString(2, uid == null || uid.isEmpty() ? generateUid() : uid);
                    ps.setString(3, entityNumber);
                    ps.setString(4, pk.toString());
                    ps.setString(5, panelKey);
                    ps.setString(6, url);
                    ps.setString(7, url);
                    ps.setString(8, name);
                    ps.setString(9, extension(name));
                    ps.setObject(10, number(row.get("size")));
                    ps.setString(11, text(row.get("description")));
                    ps.setString(12, text(row.get("status")));
                    ps.setTimestamp(13, now);
                    ps.setLong(14, userId);
                    ps.setTimestamp(15, modified == null ? now : modified);
                    if (idColumn) {
                        ps.setLong(16, id);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            } catch (SQLException e) {
                throw new KDException(e, new ErrorCode("attachment.upload", e.getMessage()));
            }
        }
        for (Map<String, Object> row : rows) {
            AttachTables.addMapping(text(row.get("url")), KIND, entityNumber, pk.toString());
        }
    }

    /** The panel's attachment rows of one record (see getAttachments of several records). */
    public static List<Map<String, Object>> getAttachments(String entityNumber, Object pk, String panelKey, boolean unused) {
        List<Map<String, Object>> rows = getAttachments(entityNumber, new Object[]{pk}, panelKey, unused).get(String.valueOf(pk));
        return rows == null ? new ArrayList<>() : rows;
    }

    /**
     * The panel's attachment rows of the records, keyed by the record pk as text (records without
     * attachments are left out). Each row map holds "attPkId", "uid", "name", "url", "relativeUrl",
     * "type" (extension), "size", "description", "status", "createUserId", "createdate" and
     * "lastModified" (millis), "fattachmentpanel", "entityNum" and "billPkId".
     */
    public static Map<String, List<Map<String, Object>>> getAttachments(String entityNumber, Object[] pks, String panelKey,
                                                                         boolean unused) {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        List<String> ids = texts(pks);
        if (entityNumber == null || ids.isEmpty()) {
            return result;
        }
        String sql = "SELECT * FROM " + AttachTables.ATTACHMENT + " WHERE FBILLTYPE = ? AND FINTERID IN ("
                + AttachTables.placeholders(ids.size()) + ")" + (panelKey == null ? "" : " AND FATTACHMENTPANEL = ?")
                + " ORDER BY FCREATETIME, FID";
        synchronized (DB.class) {
            try (PreparedStatement ps = AttachTables.connection().prepareStatement(sql)) {
                int i = 1;
                ps.setString(i++, entityNumber);
                for (String id : ids) {
                    ps.setString(i++, id);
                }
                if (panelKey != null) {
                    ps.setString(i, panelKey);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.computeIfAbsent(rs.getString("FINTERID"), key -> new ArrayList<>()).add(row(rs));
                    }
                }
            } catch (SQLException e) {
                throw new KDException(e, new ErrorCode("attachment.query", e.getMessage()));
            }
        }
        return result;
    }

    /** Removes the panel attachment with this uid from the record. */
    public static void remove(String entityNumber, Object pk, String fileUid) {
        if (entityNumber == null || pk == null || fileUid == null) {
            return;
        }
        delete("FBILLTYPE = ? AND FINTERID = ? AND FNUMBER = ?", entityNumber, pk.toString(), fileUid);
    }

    /** Removes every panel attachment of the records. */
    public static void batchRemove(String entityNumber, List<Object> pks) {
        List<String> ids = texts(pks == null ? null : pks.toArray());
        if (entityNumber == null || ids.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>();
        params.add(entityNumber);
        params.addAll(ids);
        delete("FBILLTYPE = ? AND FINTERID IN (" + AttachTables.placeholders(ids.size()) + ")", params.toArray());
    }

    /** Whether a panel attachment or an attachment-field record still refers to the stored file. */
    public static boolean checkRefByPath(String path) {
        if (path == null || path.isBlank()) {
            return false;
        }
        List<String> forms = AttachTables.urlForms(path);
        String in = AttachTables.placeholders(forms.size());
        String sql = "SELECT COUNT(*) FROM " + AttachTables.ATTACHMENT + " WHERE FFILEID IN (" + in + ") OR FURL IN (" + in + ")";
        synchronized (DB.class) {
            try (PreparedStatement ps = AttachTables.connection().prepareStatement(sql)) {
                for (int i = 0; i < forms.size(); i++) {
                    ps.setString(i + 1, forms.get(i));
                    ps.setString(i + 1 + forms.size(), forms.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next() && rs.getLong(1) > 0) {
                        return true;
                    }
                }
            } catch (SQLException e) {
                throw new KDException(e, new ErrorCode("attachment.query", e.getMessage()));
            }
        }
        return AttachFields.refersTo(forms);
    }

    /** The parameter of bindingAttachment: the record (entity, pk as text) and the files to bind. */
    public static Map<String, Object> genBindingParam(String entityNumber, String pk, List<AttDto> attachments) {
        Map<String, Object> param = new HashMap<>();
        param.put("entityNumber", entityNumber);
        param.put("pkId", pk);
        param.put("attachments", attachments == null ? new ArrayList<AttDto>() : new ArrayList<>(attachments));
        return param;
    }

    /** Binds the files of a genBindingParam parameter to the record's attachment fields. */
    @SuppressWarnings("unchecked")
    public static void bindingAttachment(Map<String, Object> param) {
        String entityNumber = (String) param.get("entityNumber");
        String pk = (String) param.get("pkId");
        List<AttDto> attachments = (List<AttDto>) param.get("attachments");
        AttachFields.bind(entityNumber, pk, attachments);
        for (AttDto attachment : attachments) {
            AttachTables.addMapping(attachment.getPath(), KIND, entityNumber, pk);
        }
    }

    private static void delete(String where, Object... params) {
        synchronized (DB.class) {
            Connection connection = AttachTables.connection();
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM " + AttachTables.ATTACHMENT + " WHERE " + where)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new KDException(e, new ErrorCode("attachment.remove", e.getMessage()));
            }
        }
    }

    private static Map<String, Object> row(ResultSet rs) throws SQLException {
        Map<String, Object> row = new HashMap<>();
        String url = rs.getString("FURL") != null ? rs.getString("FURL") : rs.getString("FFILEID");
        row.put("attPkId", rs.getLong("FID"));
        row.put("uid", rs.getString("FNUMBER"));
        row.put("name", rs.getString("FATTACHMENTNAME"));
        row.put("url", url);
        row.put("relativeUrl", rs.getString("FFILEID") != null ? rs.getString("FFILEID") : url);
        row.put("type", rs.getString("FEXTNAME"));
        row.put("size", rs.getObject("FATTACHMENTSIZE") == null ? 0L : rs.getLong("FATTACHMENTSIZE"));
        row.put("description", rs.getString("FDESCRIPTION"));
        row.put("status", rs.getString("FSTATUS"));
        row.put("createUserId", rs.getLong("FCREATEMEN"));
        row.put("createdate", millis(rs.getTimestamp("FCREATETIME")));
        row.put("lastModified", millis(rs.getTimestamp("FMODIFYTIME")));
        row.put("fattachmentpanel", rs.getString("FATTACHMENTPANEL"));
        row.put("entityNum", rs.getString("FBILLTYPE"));
        row.put("billPkId", rs.getString("FINTERID"));
        return row;
    }

    private static long millis(Timestamp time) {
        return time == null ? 0L : time.getTime();
    }

    private static List<String> texts(Object[] values) {
        List<String> texts = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                if (value != null && !texts.contains(value.toString())) {
                    texts.add(value.toString());
                }
            }
        }
        return texts;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    private static Long number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().isBlank()) {
            return null;
        }
        return Long.valueOf(value.toString().trim());
    }

    private static Timestamp time(Object value) {
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        return null;
    }

    private static String extension(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase() : "";
    }

    private static long currentUserId() {
        RequestContext context = RequestContext.get();
        return context == null ? 0L : context.getCurrUserId();
    }
}
