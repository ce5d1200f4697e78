/*
 * Stand-in for the kd.bos host platform: the one in-memory store behind every service helper of stubs/.
 * It is loaded from a JSON data file: "records" (entity name -> records; a nested object is a reference by
 * its id, an array of objects holds entry rows), "sql" (statements that seed the in-memory H2 database),
 * "botp" (conversion rules by rule id), "required" (fields a submit or audit checks per entity) and
 * "parameters" (form and organisation parameters). Ids are unique across the whole file.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class Store {
    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static volatile Store current;

    private final Map<String, List<DynamicObject>> records = new LinkedHashMap<>();
    private final JSONObject config;
    private final Connection connection;
    private final Set<String> changed = new LinkedHashSet<>();
    private final List<String[]> published = new ArrayList<>();
    private long nextId = 1;

    private Store(JSONObject config) throws SQLException {
        this.config = config;
        JSONObject data = config.getJSONObject("records");
        if (data != null) {
            for (String entity : data.keySet()) {
                List<DynamicObject> list = records.computeIfAbsent(entity, k -> new ArrayList<>());
                for (Object record : data.getJSONArray(entity)) {
                    list.add(toObject(entity, (JSONObject)record));
                }
            }
        }
        connection = DriverManager.getConnection("jdbc:h2:mem:kd" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        JSONArray sql = config.getJSONArray("sql");
        if (sql != null) {
            try (Statement statement = connection.createStatement()) {
                for (Object line : sql) {
                    statement.execute(line.toString());
                }
            }
        }
    }

    /** Loads a data file and makes it the store every service helper works on. */
    public static Store load(Path file) throws IOException, SQLException {
        current = new Store(JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
        return current;
    }

    public static Store current() {
        return current;
    }

    public Connection connection() {
        return connection;
    }

    public JSONObject config(String section) {
        JSONObject value = config.getJSONObject(section);
        return value == null ? new JSONObject() : value;
    }

    private DynamicObject toObject(String typeName, JSONObject json) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(typeName));
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            obj.set(entry.getKey(), toValue(entry.getKey(), entry.getValue(), false));
        }
        Object id = obj.getPkValue();
        if (id instanceof Long) {
            nextId = Math.max(nextId, (Long)id + 1);
        }
        return obj;
    }

    private Object toValue(String name, Object value, boolean inReference) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject)value;
            if (json.size() == 1 && json.containsKey("id")) {
                return DynamicObject.reference(toValue("id", json.get("id"), true));
            }
            return toObject("", json);
        }
        if (value instanceof JSONArray && !((JSONArray)value).isEmpty() && ((JSONArray)value).get(0) instanceof JSONObject) {
            DynamicObjectCollection rows = new DynamicObjectCollection(name);
            for (Object row : (JSONArray)value) {
                rows.add(toObject(name, (JSONObject)row));
            }
            return rows;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof java.math.BigInteger) {
            return ((Number)value).longValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    public synchronized long newId() {
        return nextId++;
    }

    /** A copy of the record or entry row with this id, or null. */
    public synchronized DynamicObject find(Object id) {
        if (id == null) {
            return null;
        }
        for (List<DynamicObject> list : records.values()) {
            for (DynamicObject record : list) {
                DynamicObject found = find(record, id.toString());
                if (found != null) {
                    return found.copy(false);
                }
            }
        }
        return null;
    }

    private static DynamicObject find(DynamicObject obj, String id) {
        if (id.equals(String.valueOf(obj.getPkValue()))) {
            return obj;
        }
        for (Object value : obj.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection)value) {
                    DynamicObject found = find(row, id);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /** The stored record of the entity with this id (not a copy), or null. */
    public synchronized DynamicObject stored(String entity, Object id) {
        for (DynamicObject record : records.getOrDefault(entity, new ArrayList<>())) {
            if (String.valueOf(record.getPkValue()).equals(String.valueOf(id))) {
                return record;
            }
        }
        return null;
    }

    /** Copies of the whole records that meet the filters; entry filters need one entry row meeting all of them. */
    public synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : new ArrayList<>(records.getOrDefault(entity, new ArrayList<>()))) {
            DynamicObject copy = record.copy(false);
            if (!matchRows(copy, filters, entryKey(copy, new ArrayList<>(), filters)).isEmpty()) {
                result.add(copy);
            }
        }
        return result;
    }

    /** Flat rows keyed by the field strings (or their "as" aliases), one per matching entry row. */
    public synchronized List<Map<String, Object>> query(String entity, String fields, QFilter[] filters) {
        List<String[]> selects = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            selects.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            paths.add(parts[0].trim());
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject record : new ArrayList<>(records.getOrDefault(entity, new ArrayList<>()))) {
            DynamicObject copy = record.copy(false);
            String entryKey = entryKey(copy, paths, filters);
            for (DynamicObject row : matchRows(copy, filters, entryKey)) {
                Map<String, Object> flat = new LinkedHashMap<>();
                for (String[] select : selects) {
                    flat.put(select[1], read(copy, row == copy ? null : row, entryKey, select[0]));
                }
                result.add(flat);
            }
        }
        return result;
    }

    /** The entry rows of the record that meet the filters, or the record itself when no entry is involved. */
    private static List<DynamicObject> matchRows(DynamicObject record, QFilter[] filters, String entryKey) {
        List<DynamicObject> rows = new ArrayList<>();
        List<QFilter> all = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                all.addAll(filter.flatten());
            }
        }
        for (QFilter filter : all) {
            if (!filter.getProperty().split("\\.")[0].equals(entryKey)
                && !filter.test(read(record, null, null, filter.getProperty()))) {
                return rows;
            }
        }
        if (entryKey == null) {
            rows.add(record);
            return rows;
        }
        for (DynamicObject row : (DynamicObjectCollection)record.values().get(entryKey)) {
            boolean pass = true;
            for (QFilter filter : all) {
                if (filter.getProperty().split("\\.")[0].equals(entryKey)
                    && !filter.test(read(record, row, entryKey, filter.getProperty()))) {
                    pass = false;
                }
            }
            if (pass) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static String entryKey(DynamicObject record, List<String> paths, QFilter[] filters) {
        List<String> all = new ArrayList<>(paths);
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                filter.flatten().forEach(f -> all.add(f.getProperty()));
            }
        }
        for (String path : all) {
            String first = path.split("\\.")[0];
            if (record.values().get(first) instanceof DynamicObjectCollection) {
                return first;
            }
        }
        return null;
    }

    /** Reads a dotted path from the record, or from the entry row for paths under the entry; references give their id. */
    public static Object read(DynamicObject record, DynamicObject row, String entryKey, String path) {
        String[] segments = path.split("\\.");
        Object current = record;
        int i = 0;
        if (row != null && segments[0].equals(entryKey)) {
            current = row;
            i = 1;
        }
        for (; i < segments.length; i++) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            DynamicObject obj = (DynamicObject)current;
            current = "id".equals(segments[i]) ? obj.getPkValue() : obj.get(segments[i]);
        }
        return current instanceof DynamicObject ? ((DynamicObject)current).getPkValue() : current;
    }

    /** Writes a record back (new ids for the record and rows that have none); references are kept by id. */
    public synchronized void put(DynamicObject obj) {
        giveIds(obj);
        String entity = obj.getDynamicObjectType().getName();
        List<DynamicObject> list = records.computeIfAbsent(entity, k -> new ArrayList<>());
        DynamicObject stored = obj.copy(true);
        DynamicObject old = stored(entity, obj.getPkValue());
        if (old != null) {
            list.set(list.indexOf(old), stored);
        } else {
            list.add(stored);
        }
        changed.add(entity + "#" + obj.getPkValue());
    }

    private void giveIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || "0".equals(id.toString())) {
            obj.set("id", newId());
        }
        for (Object value : obj.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection)value).forEach(this::giveIds);
            }
        }
    }

    public synchronized boolean remove(String entity, Object id) {
        DynamicObject old = stored(entity, id);
        if (old != null) {
            records.get(entity).remove(old);
            changed.add(entity + "#" + id);
        }
        return old != null;
    }

    public synchronized void publish(String number, String json) {
        published.add(new String[] {number, json});
    }

    public List<String[]> published() {
        return published;
    }

    /** "entity#id" of every record saved or removed since the store was loaded. */
    public Set<String> changed() {
        return changed;
    }

    /** Plain maps and lists for the records, maps and lists in the value, for printing. */
    public static Object toJson(Object value) {
        if (value instanceof DynamicObject || value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            Map<?, ?> values = value instanceof Map ? (Map<?, ?>)value : ((DynamicObject)value).values();
            values.forEach((k, v) -> map.put(k, toJson(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>)value).forEach(item -> list.add(toJson(item)));
            return list;
        }
        return value;
    }
}
