// Platform stand-in: a condition on a record's field, matched against the records in memory.
package kd.bos.orm.query;

import java.util.ArrayList;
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

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The value at a dotted path, through references; a further part on a plain value (".id" on an id) keeps it. */
    public static Object getValue(DynamicObject record, String path) {
        Object value = record;
        for (String part : path.split("\\.")) {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject)value).get(part);
            }
        }
        return value;
    }

    /** =, != and in compare values by their text, <= by compareTo. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean match(DynamicObject record) {
        Object actual = getValue(record, property);
        boolean matched;
        switch (cp) {
            case "=":
                matched = String.valueOf(actual).equals(String.valueOf(value));
                break;
            case "!=":
                matched = !String.valueOf(actual).equals(String.valueOf(value));
                break;
            case "in":
                matched = ((Collection<?>)value).stream().anyMatch(item -> String.valueOf(item).equals(String.valueOf(actual)));
                break;
            case "<=":
                matched = actual != null && ((Comparable)actual).compareTo(value) <= 0;
                break;
            default:
                throw new IllegalArgumentException("Unknown compare type: " + cp);
        }
        return matched && ands.stream().allMatch(filter -> filter.match(record));
    }
}
