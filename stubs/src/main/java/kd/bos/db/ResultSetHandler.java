/*
 * Stand-in for the callback that DB.query hands the open result set to; it may throw SQLException.
 */
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws SQLException;
}
