/*
 * Stand-in for the platform's ORM filter: a condition (field path, operator, value) with further
 * filters joined by and/or. and/or change this filter and return it; the joins are applied left to
 * right, so a.or(b).and(d) means (a or b) and d, and a joined filter counts as one unit.
 *
 * Evaluated in memory by standin.Store through test(...), which gets the values a field path has
 * on one record (several when the path goes through an entry or a multi-select field; the
 * condition holds when one of them matches). Operators: =, !=, <>, in, not in, like, not like
 * (SQL % and _), >, >=, <, <=, is null, is not null; values compare loosely (5 = "5" = 5L,
 * "1"/"0" = true/false); "in" takes a Collection (fastjson JSONArray included), an array or one
 * value, and an empty one matches nothing. A field path that is a number ("1") is that constant.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import standin.Values;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Join> joins = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        if (property == null || cp == null) {
            throw new IllegalArgumentException("a filter needs a field and an operator");
        }
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
        check(this.cp);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            joins.add(new Join(true, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            joins.add(new Join(false, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Field paths of this filter and of everything joined to it. */
    public Set<String> getAllProperties() {
        Set<String> properties = new LinkedHashSet<>();
        collectProperties(properties);
        return properties;
    }

    /** Whether a record matches, given the values that each field path has on it. */
    public boolean test(Function<String, List<Object>> valuesOf) {
        boolean result = testOwn(valuesOf);
        for (Join join : joins) {
            result = join.and ? result && join.filter.test(valuesOf) : result || join.filter.test(valuesOf);
        }
        return result;
    }

    public String toSerializedString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            text.append(' ').append(describe(value));
        }
        text.append(')');
        for (Join join : joins) {
            text.insert(0, '(').append(join.and ? " AND " : " OR ").append(join.filter.toSerializedString()).append(')');
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return toSerializedString();
    }

    private void collectProperties(Set<String> properties) {
        properties.add(property);
        for (Join join : joins) {
            join.filter.collectProperties(properties);
        }
    }

    private boolean testOwn(Function<String, List<Object>> valuesOf) {
        List<Object> found = isConstant(property) ? List.of(property) : valuesOf.apply(property);
        switch (cp) {
            case "is null":
                return found.stream().anyMatch(QFilter::isNull);
            case "is not null":
                return found.stream().anyMatch(v -> !isNull(v));
            case "=":
                if (value == null) {
                    return found.stream().anyMatch(QFilter::isNull);
                }
                return found.stream().anyMatch(v -> v != null && Values.looseEquals(v, value));
            case "!=":
            case "<>":
                if (value == null) {
                    return found.stream().anyMatch(v -> !isNull(v));
                }
                return found.stream().anyMatch(v -> v != null && !Values.looseEquals(v, value));
            case "in":
            case "not in": {
                List<Object> options = options(value);
                boolean in = "in".equals(cp);
                if (options.isEmpty()) {
                    return !in;
                }
                return found.stream().anyMatch(v -> v != null
                    && options.stream().anyMatch(option -> Values.looseEquals(v, option)) == in);
            }
            case "like":
            case "not like": {
                if (value == null) {
                    return false;
                }
                Pattern pattern = likePattern(value.toString());
                boolean like = "like".equals(cp);
                return found.stream().anyMatch(v -> v != null
                    && pattern.matcher(Values.text(v)).matches() == like);
            }
            case ">":
                return found.stream().anyMatch(v -> v != null && value != null && Values.compare(v, value) > 0);
            case ">=":
                return found.stream().anyMatch(v -> v != null && value != null && Values.compare(v, value) >= 0);
            case "<":
                return found.stream().anyMatch(v -> v != null && value != null && Values.compare(v, value) < 0);
            case "<=":
                return found.stream().anyMatch(v -> v != null && value != null && Values.compare(v, value) <= 0);
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private static void check(String cp) {
        switch (cp) {
            case "=", "!=", "<>", "in", "not in", "like", "not like", ">", ">=", "<", "<=", "is null", "is not null" -> {
            }
            default -> throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private static boolean isNull(Object value) {
        return value == null || value instanceof String && ((String) value).isEmpty();
    }

    private static boolean isConstant(String property) {
        return property.matches("-?\\d+(\\.\\d+)?");
    }

    private static List<Object> options(Object value) {
        List<Object> options = new ArrayList<>();
        if (value == null) {
            return options;
        }
        if (value instanceof Collection<?>) {
            options.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                options.add(Array.get(value, i));
            }
        } else {
            options.add(value);
        }
        return options;
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static String describe(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Collection<?> || value.getClass().isArray()) {
            return options(value).toString().replace('[', '(').replace(']', ')');
        }
        return value instanceof String ? "'" + value + "'" : value.toString();
    }

    private static final class Join implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean and;
        private final QFilter filter;

        private Join(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }
    }
}
