// Platform stand-in: one row of a DataSet, its columns found by name whatever their case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

public class Row {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = values.get(name);
        return value == null ? null : Long.valueOf(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal)values.get(name);
    }
}
