/*
 * Stand-in for the platform's filter builder: turns a FilterCondition into the equivalent QFilter
 * of the entity. Each row becomes a QFilter(field, operator, value); rows are joined by their
 * logic with brackets honoured and AND binding tighter than OR. Compare types are operator texts
 * ("=", "!=", "<>", ">", ">=", "<", "<=", "in", "not in", "like", "is null", "is not null", any
 * case) or "105", the code the product's own data uses for "equals". A row on a basedata field
 * compares the referenced id. "in" / "not in" take all the row's values, other operators the first.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private static final String OPEN = "(";
    private static final String CLOSE = ")";

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    /** Tokens of the condition: "(", ")", "AND", "OR" or a QFilter of one row. */
    private List<Object> tokens;
    private int next;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean unused) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter(boolean unused) {
        tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            repeat(OPEN, count(row.getLeftBracket(), '('));
            tokens.add(toFilter(row));
            repeat(CLOSE, count(row.getRightBracket(), ')'));
            if (i < rows.size() - 1) {
                String logic = row.getLogic() == null ? "" : row.getLogic().trim().toUpperCase(Locale.ROOT);
                tokens.add(LogicOperate.OR.name().equals(logic) ? LogicOperate.OR.name() : LogicOperate.AND.name());
            }
        }
        dropUnmatchedCloses();
        next = 0;
        qFilter = tokens.isEmpty() ? null : orExpression();
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private QFilter orExpression() {
        QFilter result = andExpression();
        while (LogicOperate.OR.name().equals(peek())) {
            next++;
            QFilter right = andExpression();
            result = join(result, right, false);
        }
        return result;
    }

    private QFilter andExpression() {
        QFilter result = primary();
        while (LogicOperate.AND.name().equals(peek())) {
            next++;
            QFilter right = primary();
            result = join(result, right, true);
        }
        return result;
    }

    private QFilter primary() {
        Object token = peek();
        if (OPEN.equals(token)) {
            next++;
            QFilter inner = orExpression();
            if (CLOSE.equals(peek())) {
                next++;
            }
            return inner;
        }
        if (token instanceof QFilter) {
            next++;
            return (QFilter) token;
        }
        throw new IllegalArgumentException("filter condition is not well formed near token " + next);
    }

    /** Removes each ")" that closes no "("; a "(" left open is closed at the end. */
    private void dropUnmatchedCloses() {
        int depth = 0;
        List<Object> kept = new ArrayList<>();
        for (Object token : tokens) {
            if (OPEN.equals(token)) {
                depth++;
            } else if (CLOSE.equals(token)) {
                if (depth == 0) {
                    continue;
                }
                depth--;
            }
            kept.add(token);
        }
        tokens = kept;
    }

    private static QFilter join(QFilter left, QFilter right, boolean and) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return and ? left.and(right) : left.or(right);
    }

    private Object peek() {
        return next < tokens.size() ? tokens.get(next) : null;
    }

    private void repeat(String token, int times) {
        for (int i = 0; i < times; i++) {
            tokens.add(token);
        }
    }

    private static int count(String text, char c) {
        int count = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }

    private QFilter toFilter(SimpleFilterRow row) {
        String field = row.getFieldName();
        if (field == null || field.isBlank()) {
            throw new IllegalArgumentException("filter row without a field");
        }
        field = field.trim();
        String op = operator(row.getCompareType());
        List<String> values = new ArrayList<>();
        if (row.getValue() != null) {
            for (FilterValue value : row.getValue()) {
                if (value != null) {
                    values.add(value.getValue());
                }
            }
        }
        if (entityType != null && field.indexOf('.') < 0) {
            DynamicProperty property = entityType.getProperty(field);
            if (property instanceof IBasedataField) {
                field = field + ".id";
            }
        }
        Object value;
        if (op.equals("in") || op.equals("not in")) {
            value = values;
        } else if (op.equals("is null") || op.equals("is not null")) {
            value = null;
        } else {
            value = values.isEmpty() ? null : values.get(0);
        }
        return new QFilter(field, op, value);
    }

    private static String operator(String compareType) {
        String type = compareType == null ? "" : compareType.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        switch (type) {
            case "105":
            case "=":
            case "==":
                return "=";
            case "!=":
            case "<>":
                return "!=";
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "in":
            case "not in":
            case "like":
            case "is null":
            case "is not null":
                return type;
            default:
                throw new IllegalArgumentException("unknown filter compare type: " + compareType);
        }
    }
}
