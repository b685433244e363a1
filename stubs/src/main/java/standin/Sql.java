/*
 * Stand-in machinery, not part of the platform: the embedded H2 database under the platform home's
 * db/ folder, on which raw SQL (DB, SqlBuilder, PreInsDataScriptBuilder) and the table-backed entities
 * such as the attachment panel's T_BAS_ATTACHMENT run. One connection, auto-commit.
 */
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class Sql {

    private static Connection connection;

    static {
        Home.onOpen(Sql::close);
    }

    private Sql() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                String url = "jdbc:h2:file:" + Home.sub("db").resolve("platform") + ";MODE=MySQL;DATABASE_TO_UPPER=TRUE;AUTO_SERVER=FALSE";
                connection = DriverManager.getConnection(url, "sa", "");
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the platform database", e);
        }
    }

    public static synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // the next connection() opens a new one
            }
            connection = null;
        }
    }
}
