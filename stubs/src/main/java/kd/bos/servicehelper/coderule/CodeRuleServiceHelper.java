/*
 * Stand-in for the platform's coding rules: a number is the entity number in upper case, "-" and
 * a six-digit counter kept per entity in the H2 table T_BAS_CODERULECOUNTER, so numbers stay
 * unique across runs on the same platform home.
 */
package kd.bos.servicehelper.coderule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import standin.AttachTables;

public final class CodeRuleServiceHelper {

    private static final String TABLE = "T_BAS_CODERULECOUNTER";

    private CodeRuleServiceHelper() {
    }

    /** The next number of the entity's rule; the data object and org do not change it. */
    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        if (entityNumber == null || entityNumber.isBlank()) {
            throw new IllegalArgumentException("a code rule needs an entity");
        }
        long next;
        synchronized (DB.class) {
            Connection connection = AttachTables.connection();
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (FENTITY VARCHAR(255) PRIMARY KEY, FLAST BIGINT)");
                long last = 0;
                try (PreparedStatement ps = connection.prepareStatement("SELECT FLAST FROM " + TABLE + " WHERE FENTITY = ?")) {
                    ps.setString(1, entityNumber);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            last = rs.getLong(1);
                        }
                    }
                }
                next = last + 1;
                try (PreparedStatement ps = connection.prepareStatement("MERGE INTO " + TABLE + " (FENTITY, FLAST) KEY (FENTITY) VALUES (?, ?)")) {
                    ps.setString(1, entityNumber);
                    ps.setLong(2, next);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                throw new KDException(e, new ErrorCode("coderule.error", e.getMessage()));
            }
        }
        return entityNumber.toUpperCase(Locale.ROOT) + "-" + String.format("%06d", next);
    }
}
