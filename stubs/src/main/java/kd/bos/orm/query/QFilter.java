// Stand-in for the host platform: a filter of the ORM: a property path (dotted paths follow
// base data and entries), a compare operator and a value, joined with further filters by and/or.
// Operators: =, !=, <>, >, >=, <, <=, in, not in, like, not like, is null, is not null.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDException;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern EXPRESSION = Pattern.compile("\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|(?i:not like|like|not in|in))\\s*\\?\\s*");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A filter written as "property operator ?", e.g. "number = ?". */
    public static QFilter of(String expression, Object... params) {
        Matcher m = EXPRESSION.matcher(expression);
        if (!m.matches() || params.length != 1) {
            throw new KDException("Unsupported filter expression: " + expression);
        }
        return new QFilter(m.group(1), m.group(2), params[0]);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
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

    public List<QFilterNest> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property).append(' ').append(cp);
        if (value != null) {
            s.append(value instanceof String ? " '" + value + "'" : " " + value);
        }
        for (QFilterNest nest : nests) {
            s.insert(0, '(').append(' ').append(nest.getOp()).append(' ').append(nest.getFilter()).append(')');
        }
        return s.toString();
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
