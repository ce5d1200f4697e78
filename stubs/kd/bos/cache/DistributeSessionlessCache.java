/* Stand-in for the kd.bos host platform: the shared cache, kept in this process's memory (timeouts are not applied). */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Map<String, String>> values = new ConcurrentHashMap<>();

    public boolean contains(String key, String field) {
        Map<String, String> fields = values.get(key);
        return fields != null && fields.containsKey(field);
    }

    public void put(String key, String field, String value, int timeoutSeconds) {
        values.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(field, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
