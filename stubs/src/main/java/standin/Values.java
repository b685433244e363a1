/*
 * Stand-in machinery, not part of the platform: how the stand-in reads, converts and compares the
 * values of data objects and stored records (loose typing as a database would do it: 5 = "5" = 5L,
 * "1"/"0" = true/false, nulls first in order).
 */
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;

/**
 * Reduces data-object values to plain keys, numbers, booleans, dates and texts, then converts and
 * compares them loosely. Most readers start with plain, which swaps a locale string for its locale
 * value, a data object for its primary key, an enum for its name and a character for a one-letter
 * text; numberOf and boolOrNull build on it and give null rather than throwing when a value has no
 * such reading. convert, refId and the Of readers use these to turn written values into a field's
 * value class or an id, while longOf and decimalOf throw NumberFormatException on non-numeric text
 * and read blank text as zero. Dates are parsed by trying, non-leniently, each pattern whose
 * length equals the text, then as epoch milliseconds. looseEquals picks a boolean, date, number or
 * text comparison by the first kind either side has; compare does likewise, except that it
 * compares booleans only when both sides are booleans and falls back to the next kind when a side
 * does not convert.
 */
public final class Values {

    /** How dates are written into data files. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private Values() {
    }

    /** Value a field holds before anything is written to it. */
    public static Object initial(IDataEntityProperty property) {
        if (property instanceof MuliLangTextProp) {
            return null;
        }
        if (property instanceof LongProp || property instanceof BigIntProp) {
            return 0L;
        }
        if (property instanceof IntegerProp) {
            return 0;
        }
        if (property instanceof DecimalProp) {
            return BigDecimal.ZERO;
        }
        if (property instanceof BooleanProp) {
            return Boolean.FALSE;
        }
        if (property instanceof TextProp || property instanceof ComboProp || property instanceof PictureProp) {
            return "";
        }
        return null;
    }

    /** Converts a value written to a scalar field into the field's value class (kept as is when it does not convert). */
    public static Object convert(Class<?> type, Object value) {
        if (value == null) {
            return null;
        }
        if (type == Long.class) {
            Long converted = toLong(value);
            return converted == null ? value : converted;
        }
        if (type == Integer.class) {
            Long converted = toLong(value);
            return converted == null ? value : Integer.valueOf(converted.intValue());
        }
        if (type == BigDecimal.class) {
            BigDecimal converted = numberOf(value);
            if (converted == null && value instanceof String && ((String) value).trim().isEmpty()) {
                return BigDecimal.ZERO;
            }
            return converted == null ? value : converted;
        }
        if (type == Boolean.class) {
            Boolean converted = boolOrNull(value);
            if (converted == null && value instanceof String && ((String) value).trim().isEmpty()) {
                return Boolean.FALSE;
            }
            return converted == null ? value : converted;
        }
        if (type == Date.class) {
            if (value instanceof String && ((String) value).trim().isEmpty()) {
                return null;
            }
            Date converted = dateOf(value);
            return converted == null ? value : converted;
        }
        if (type == String.class) {
            return text(value);
        }
        return value;
    }

    /** Long of a number or of a numeric text ("" gives 0); null when it is neither. */
    public static Long toLong(Object value) {
        value = plain(value);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            BigDecimal number = numberOf(text);
            return number == null ? null : number.longValue();
        }
    }

    /** Normalised id of a reference: null for no reference (null, 0, ""), else a Long, or the text for text ids. */
    public static Object refId(Object value, boolean textId) {
        value = value instanceof java.util.Map<?, ?> map ? map.get("id") : plain(value);
        if (value == null) {
            return null;
        }
        if (textId) {
            String text = value.toString().trim();
            return text.isEmpty() ? null : text;
        }
        Long id = toLong(value);
        if (id == null) {
            String text = value.toString().trim();
            return text.isEmpty() ? null : text;
        }
        return id == 0L ? null : id;
    }

    public static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return formatDate((Date) value);
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value.toString();
    }

    public static long longOf(Object value) {
        value = plain(value);
        if (value == null) {
            return 0L;
        }
        Long converted = toLong(value);
        if (converted == null) {
            throw new NumberFormatException("not a number: " + value);
        }
        return converted;
    }

    public static int intOf(Object value) {
        return (int) longOf(value);
    }

    public static boolean boolOf(Object value) {
        Boolean converted = boolOrNull(value);
        return converted != null && converted;
    }

    public static BigDecimal decimalOf(Object value) {
        value = plain(value);
        if (value == null) {
            return null;
        }
        BigDecimal converted = numberOf(value);
        if (converted == null) {
            if (value.toString().trim().isEmpty()) {
                return BigDecimal.ZERO;
            }
            throw new NumberFormatException("not a number: " + value);
        }
        return converted;
    }

    /** Date of a Date, of epoch milliseconds or of a date text; null when it is none of them. */
    public static Date dateOf(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String text = value.toString().trim();
        for (String pattern : DATE_PATTERNS) {
            if (text.length() != pattern.replace("'", "").length()) {
                continue;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // next pattern
            }
        }
        try {
            return new Date(Long.parseLong(text));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /** Equality as a database compares a column with a parameter. Nulls are equal only to null. */
    public static boolean looseEquals(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = boolOrNull(a);
            Boolean y = boolOrNull(b);
            return x != null && x.equals(y);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = dateOf(a);
            Date y = dateOf(b);
            return x != null && y != null && x.getTime() == y.getTime();
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = numberOf(a);
            BigDecimal y = numberOf(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    /** Order of two values, nulls first; numbers and dates by value, texts as texts. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = dateOf(a);
            Date y = dateOf(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = numberOf(a);
            BigDecimal y = numberOf(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Enum<?>) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static Boolean boolOrNull(Object value) {
        value = plain(value);
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static BigDecimal numberOf(Object value) {
        value = plain(value);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return null;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
