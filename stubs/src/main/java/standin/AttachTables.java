/*
 * Stand-in machinery, not part of the platform: the platform's own tables in the embedded H2
 * database, created when missing on each connection. T_BAS_ATTACHMENT holds the attachment-panel
 * records (one row per file of a record's panel), on which the product also runs raw SQL;
 * T_BAS_FILEMAPPING records which record a stored file was attached to. A table that exists with
 * fewer columns gets the missing ones added.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;

public final class AttachTables {

    public static final String ATTACHMENT = "T_BAS_ATTACHMENT";
    public static final String FILE_MAPPING = "T_BAS_FILEMAPPING";

    private static final String[][] ATTACHMENT_COLUMNS = {
        {"FID", "BIGINT"},
        {"FNUMBER", "VARCHAR(255)"},
        {"FBILLTYPE", "VARCHAR(255)"},
        {"FINTERID", "VARCHAR(255)"},
        {"FATTACHMENTPANEL", "VARCHAR(255)"},
        {"FFILEID", "VARCHAR(2000)"},
        {"FURL", "VARCHAR(2000)"},
        {"FATTACHMENTNAME", "VARCHAR(1000)"},
        {"FEXTNAME", "VARCHAR(100)"},
        {"FATTACHMENTSIZE", "BIGINT"},
        {"FDESCRIPTION", "VARCHAR(4000)"},
        {"FSTATUS", "VARCHAR(50)"},
        {"FCREATETIME", "TIMESTAMP"},
        {"FCREATEMEN", "BIGINT"},
        {"FMODIFYTIME", "TIMESTAMP"},
    };

    private static final String[][] MAPPING_COLUMNS = {
        {"FID", "BIGINT"},
        {"FURL", "VARCHAR(2000)"},
        {"FKIND", "VARCHAR(50)"},
        {"FBILLTYPE", "VARCHAR(255)"},
        {"FINTERID", "VARCHAR(255)"},
        {"FCREATETIME", "TIMESTAMP"},
    };

    private static Connection ready;
    private static boolean attachmentIdColumn;

    private AttachTables() {
    }

    /** The platform database's connection, with the tables above in place. */
    public static synchronized Connection connection() {
        Connection connection = Sql.connection();
        if (connection != ready) {
            try (Statement statement = connection.createStatement()) {
                create(statement, ATTACHMENT, ATTACHMENT_COLUMNS);
                create(statement, FILE_MAPPING, MAPPING_COLUMNS);
                try (ResultSet rs = connection.getMetaData().getColumns(null, null, ATTACHMENT, "ID")) {
                    attachmentIdColumn = rs.next();
                }
            } catch (SQLException e) {
                throw new IllegalStateException("cannot create the platform tables", e);
            }
            ready = connection;
        }
        return connection;
    }

    /**
     * Whether T_BAS_ATTACHMENT also has an ID column (when the store created it for the entity
     * bos_attachment with its key in ID); rows then carry their key in both FID and ID.
     */
    public static synchronized boolean attachmentHasIdColumn() {
        connection();
        return attachmentIdColumn;
    }

    /** Records that a stored file was attached to a record (kind "attach" for attachments). */
    public static void addMapping(String url, String kind, String entity, String pk) {
        if (url == null || url.isBlank()) {
            return;
        }
        synchronized (DB.class) {
            String sql = "INSERT INTO " + FILE_MAPPING + " (FID, FURL, FKIND, FBILLTYPE, FINTERID, FCREATETIME) VALUES (?,?,?,?,?,?)";
            try (PreparedStatement ps = connection().prepareStatement(sql)) {
                ps.setLong(1, Ids.nextLong());
                ps.setString(2, url);
                ps.setString(3, kind);
                ps.setString(4, entity);
                ps.setString(5, pk);
                ps.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException("cannot record the file mapping of " + url, e);
            }
        }
    }

    /**
     * The forms one stored file may be written in: as given, as its stored path, and as that path
     * with a leading "/".
     */
    public static List<String> urlForms(String url) {
        Set<String> forms = new LinkedHashSet<>();
        forms.add(url);
        try {
            String stored = FilesStore.storedPath(url);
            forms.add(stored);
            forms.add("/" + stored);
        } catch (IllegalArgumentException e) {
            // not a path of the file store: only the text as given can match
        }
        return new ArrayList<>(forms);
    }

    /** "?,?,..." with one placeholder per value. */
    public static String placeholders(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(i == 0 ? "?" : ",?");
        }
        return text.toString();
    }

    private static void create(Statement statement, String table, String[][] columns) throws SQLException {
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        for (int i = 0; i < columns.length; i++) {
            ddl.append(i == 0 ? "" : ", ").append(columns[i][0]).append(' ').append(columns[i][1]);
            if (i == 0) {
                ddl.append(" PRIMARY KEY");
            }
        }
        statement.execute(ddl.append(')').toString());
        for (String[] column : columns) {
            statement.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column[0] + ' ' + column[1]);
        }
    }
}
