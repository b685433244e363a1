/*
 * Stand-in for the platform's data-script builder: reads the rows of a table that match a where
 * text from the embedded H2 database and writes one INSERT statement with literal values per row,
 * one statement a line, e.g. "INSERT INTO t_x (fid,fname) VALUES (1001,'a');".
 */
package kd.bos.sqlscript;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import standin.AttachTables;

public class PreInsDataScriptBuilder {

    /**
     * Builds the INSERT script of the rows of table matching where (all rows when where is blank).
     * The result map holds the script under "sql".
     */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String columns, String where,
                                                  Object unused1, Object unused2) {
        if (columns == null || columns.isBlank()) {
            throw new KDException(new ErrorCode("sqlscript.columns", "No columns given for table " + table));
        }
        List<String> keys = DB.getPrimaryKeys(route, table);
        StringBuilder select = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(table);
        if (where != null && !where.isBlank()) {
            select.append(" WHERE ").append(where);
        }
        if (!keys.isEmpty()) {
            select.append(" ORDER BY ").append(String.join(",", keys));
        }
        StringBuilder script = new StringBuilder();
        synchronized (DB.class) {
            Connection connection = AttachTables.connection();
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(select.toString())) {
                int width = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    script.append("INSERT INTO ").append(table).append(" (").append(columns.replace(" ", ""))
                            .append(") VALUES (");
                    for (int i = 1; i <= width; i++) {
                        if (i > 1) {
                            script.append(',');
                        }
                        script.append(literal(rs.getObject(i)));
                    }
                    script.append(");\n");
                }
            } catch (SQLException e) {
                throw new KDException(e, new ErrorCode("sqlscript.error", e.getMessage() + " [" + select + "]"));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("sql", script.toString());
        return result;
    }

    private static String literal(Object value) throws SQLException {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        }
        if (value instanceof Timestamp) {
            return "TIMESTAMP '" + value + "'";
        }
        if (value instanceof LocalDateTime || value instanceof OffsetDateTime) {
            return "TIMESTAMP '" + value.toString().replace('T', ' ') + "'";
        }
        if (value instanceof java.sql.Date || value instanceof LocalDate) {
            return "DATE '" + value + "'";
        }
        if (value instanceof java.sql.Time || value instanceof LocalTime) {
            return "TIME '" + value + "'";
        }
        if (value instanceof byte[]) {
            return "X'" + HexFormat.of().formatHex((byte[]) value) + "'";
        }
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            return text(clob.getSubString(1, (int) clob.length()));
        }
        return text(value.toString());
    }

    /** A quoted text literal; line breaks become CHAR(10)/CHAR(13) so each statement stays on one line. */
    private static String text(String value) {
        String quoted = "'" + value.replace("'", "''") + "'";
        if (value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return quoted;
        }
        return "CONCAT(" + quoted.replace("\r", "',CHAR(13),'").replace("\n", "',CHAR(10),'") + ")";
    }
}
