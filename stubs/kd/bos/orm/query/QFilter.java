/* Stand-in for the kd.bos host platform: a query condition (property, operator, value) with and-ed conditions. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * Conditions combine only by and here, whereas the platform's filter also offers or.
     */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /** This condition and every condition and-ed to it, one by one. */
    public List<QFilter> flatten() {
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter(property, cp, value));
        for (QFilter and : ands) {
            all.addAll(and.flatten());
        }
        return all;
    }

    /** Whether a value read at the property meets this single condition; a reference compares by its id. */
    public boolean test(Object actual) {
        if ("in".equalsIgnoreCase(cp)) {
            Collection<?> options = value instanceof Collection ? (Collection<?>)value
                : value instanceof Object[] ? Arrays.asList((Object[])value) : Arrays.asList(value);
            for (Object option : options) {
                if (same(actual, option)) {
                    return true;
                }
            }
            return false;
        }
        if ("=".equals(cp)) {
            return same(actual, value);
        }
        if ("!=".equals(cp) || "<>".equals(cp)) {
            return !same(actual, value);
        }
        // Only "in", "=", "!=" and "<>" are evaluated here, and any other operator throws, whereas
        // the platform also accepts comparisons such as ">" and "like".
        throw new UnsupportedOperationException("operator " + cp);
    }

    private static boolean same(Object actual, Object expected) {
        actual = actual instanceof DynamicObject ? ((DynamicObject)actual).getPkValue() : actual;
        expected = expected instanceof DynamicObject ? ((DynamicObject)expected).getPkValue() : expected;
        if (expected instanceof Boolean) {
            return expected.equals(actual == null ? Boolean.FALSE : Boolean.valueOf(actual.toString()));
        }
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Number || expected instanceof Number) {
            try {
                return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return actual.toString().equals(expected.toString());
    }
}
