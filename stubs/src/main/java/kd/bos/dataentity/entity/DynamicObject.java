// Platform stand-in: a record or a row, its fields by name; a reference holds the referenced record itself.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObject {

    private final IDataEntityType dataEntityType;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(IDataEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal)get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject)get(name);
    }

    /** The rows of an entry; an entry not yet held is created empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection)values.computeIfAbsent(name, key -> new DynamicObjectCollection(() -> key));
    }

    /** Every field's value, entries among them. */
    public Iterable<Object> getValues() {
        return values.values();
    }
}
