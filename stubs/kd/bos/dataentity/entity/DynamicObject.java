/*
 * Stand-in for the kd.bos host platform: a record, an entry row or a reference, held as named values.
 * A value that is a DynamicObject is a reference; one that is a DynamicObjectCollection holds entry rows.
 * A reference that carries only its id is resolved from the in-memory store when it is first read.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean unresolved;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A reference to the record with this id, resolved from the store when read. */
    public static DynamicObject reference(Object id) {
        DynamicObject ref = new DynamicObject(new DynamicObjectType(""));
        ref.values.put("id", id);
        ref.unresolved = true;
        return ref;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObject && ((DynamicObject)value).unresolved) {
            DynamicObject ref = (DynamicObject)value;
            DynamicObject found = Store.current() == null ? null : Store.current().find(ref.getPkValue());
            if (found != null) {
                value = found;
                values.put(name, found);
            } else {
                ref.unresolved = false;
            }
        }
        return value;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof Number ? Long.valueOf(((Number)id).longValue()) : id;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject)value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number)value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : new BigDecimal(value.toString()).longValue();
    }

    public int getInt(String name) {
        return (int)getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean)value;
        }
        if (value instanceof Number) {
            return ((Number)value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /** A number of any type converts; an empty value reads as zero, as a decimal field's default. */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal)value;
        }
        return value == null || value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject)get(name);
    }

    /** The entry rows under this name; an entry not yet filled reads as empty rows. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            value = new DynamicObjectCollection(name);
            values.put(name, value);
        }
        return (DynamicObjectCollection)value;
    }

    /** A deep copy; with asStored, references are kept as id-only references, as the store holds them. */
    public DynamicObject copy(boolean asStored) {
        DynamicObject copy = new DynamicObject(type);
        copy.unresolved = unresolved;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            copy.values.put(entry.getKey(), copyValue(entry.getValue(), asStored));
        }
        return copy;
    }

    private static Object copyValue(Object value, boolean asStored) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection)value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getEntryName());
            for (DynamicObject row : rows) {
                copy.add(row.copy(asStored));
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject)value;
            if (asStored && Store.current() != null && Store.current().find(ref.getPkValue()) != null) {
                return reference(ref.getPkValue());
            }
            return ref.copy(asStored);
        }
        return value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
