/*
 * Stand-in for the platform's value converter: turns a value into the Java type of a
 * java.sql.Types column type, leaving it as it is when it does not convert.
 */
package kd.bos.utils;

import java.math.BigDecimal;
import java.sql.Types;

public final class DbTypeConverter {

    private DbTypeConverter() {
    }

    public static Object safeConvert(int dbType, Object value) {
        if (value == null) {
            return null;
        }
        try {
            switch (dbType) {
                case Types.BIGINT:
                    return value instanceof Long ? value : Long.valueOf(new BigDecimal(value.toString().trim()).longValueExact());
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return value instanceof Integer ? value : Integer.valueOf(new BigDecimal(value.toString().trim()).intValueExact());
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGVARCHAR:
                case Types.LONGNVARCHAR:
                    return value.toString();
                default:
                    return value;
            }
        } catch (NumberFormatException | ArithmeticException e) {
            return value;
        }
    }
}
