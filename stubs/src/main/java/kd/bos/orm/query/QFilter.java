/* Stand-in for the ERP platform (kd.bos): a query condition over dotted property paths, evaluated in memory by the stand-in store. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Operators: =, !=, <>, in, not in, is null, is not null, >, <, >=, <=, like. A path through a
 * collection (entry, multi-select) matches when any row matches. A reference compares by its pk,
 * a multi-select row by the pk of its {@code fbasedataid}. {@code and}/{@code or} change this
 * filter in place and are applied left to right.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Link> links = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        links.add(new Link(true, filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        links.add(new Link(false, filter));
        return this;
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

    /** Whether the object satisfies this filter and the filters joined to it. */
    public boolean test(DynamicObject object) {
        boolean result = testSelf(object);
        for (Link link : links) {
            if (link.filter == null) {
                continue;
            }
            result = link.and ? result && link.filter.test(object) : result || link.filter.test(object);
        }
        return result;
    }

    private boolean testSelf(DynamicObject object) {
        List<Object> leaves = new ArrayList<>();
        Object direct = object.get(property);
        if (direct != null) {
            addLeaf(direct, leaves);
        } else {
            resolve(object, property.split("\\."), 0, leaves);
        }
        if (leaves.isEmpty()) {
            leaves.add(null);
        }
        for (Object leaf : leaves) {
            if (matches(leaf)) {
                return true;
            }
        }
        return false;
    }

    private static void resolve(Object current, String[] parts, int index, List<Object> leaves) {
        if (index == parts.length) {
            addLeaf(current, leaves);
        } else if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            if (rows.isEmpty()) {
                leaves.add(null);
            }
            for (DynamicObject row : rows) {
                resolve(row, parts, index, leaves);
            }
        } else if (current instanceof DynamicObject) {
            resolve(((DynamicObject) current).get(parts[index]), parts, index + 1, leaves);
        } else {
            leaves.add(null);
        }
    }

    private static void addLeaf(Object value, List<Object> leaves) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (rows.isEmpty()) {
                leaves.add(null);
            }
            for (DynamicObject row : rows) {
                leaves.add(normalize(row));
            }
        } else {
            leaves.add(normalize(value));
        }
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            if (object.getDynamicObjectType().getProperty("fbasedataid") != null) {
                DynamicObject ref = object.getDynamicObject("fbasedataid");
                return ref == null ? null : ref.getPkValue();
            }
            return object.getPkValue();
        }
        return value;
    }

    private boolean matches(Object leaf) {
        switch (cp) {
            case "=":
                return eq(leaf, normalize(value));
            case "!=":
            case "<>":
                return !eq(leaf, normalize(value));
            case "in":
                return in(leaf);
            case "not in":
                return !in(leaf);
            case "is null":
                return leaf == null;
            case "is not null":
                return leaf != null;
            case ">":
                return leaf != null && value != null && compare(leaf, normalize(value)) > 0;
            case "<":
                return leaf != null && value != null && compare(leaf, normalize(value)) < 0;
            case ">=":
                return leaf != null && value != null && compare(leaf, normalize(value)) >= 0;
            case "<=":
                return leaf != null && value != null && compare(leaf, normalize(value)) <= 0;
            case "like":
                return leaf != null && value != null && like(String.valueOf(leaf), String.valueOf(value));
            default:
                throw new IllegalArgumentException("Unsupported QFilter operator: " + cp);
        }
    }

    private boolean in(Object leaf) {
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (eq(leaf, normalize(item))) {
                    return true;
                }
            }
            return false;
        }
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                if (eq(leaf, normalize(Array.get(value, i)))) {
                    return true;
                }
            }
            return false;
        }
        return eq(leaf, normalize(value));
    }

    private static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return String.valueOf(a).equalsIgnoreCase(String.valueOf(b));
        }
        BigDecimal na = a instanceof String && b instanceof String ? null : number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static int compare(Object a, Object b) {
        BigDecimal na = a instanceof String && b instanceof String ? null : number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Numbers and dates (as epoch millis) compare as numbers; text against a number too. */
    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            text.append(' ').append(value != null && value.getClass().isArray()
                ? java.util.Arrays.deepToString(new Object[]{value}) : value);
        }
        for (Link link : links) {
            text.append(link.and ? " and " : " or ").append(link.filter);
        }
        return text.append(')').toString();
    }

    private static final class Link implements Serializable {
        private static final long serialVersionUID = 1L;
        private final boolean and;
        private final QFilter filter;

        private Link(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }
    }
}
