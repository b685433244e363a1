/*
 * Stand-in for the platform's SQL builder: SQL text with its "?" parameters in order. The text may
 * hold several statements separated by ";" (DB.execute runs them one by one).
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        if (text != null) {
            sql.append(text);
        }
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    /** Appends " column IN (?,?,...)" with one parameter per value; no value matches no row. */
    public SqlBuilder appendIn(String column, List<Object> values) {
        sql.append(' ').append(column).append(" IN (");
        if (values == null || values.isEmpty()) {
            sql.append("NULL");
        } else {
            for (int i = 0; i < values.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            params.addAll(values);
        }
        sql.append(')');
        return this;
    }

    public boolean isEmpty() {
        return sql.toString().trim().isEmpty();
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return Collections.unmodifiableList(params);
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
