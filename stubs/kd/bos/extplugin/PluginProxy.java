/*
 * Stand-in for the kd.bos host platform: an extension point with a default instance. The extensions are
 * the implementations of the point's interface that java.util.ServiceLoader finds; the default is applied
 * only when none is found.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultInstance;
    private final Class<T> point;

    private PluginProxy(T defaultInstance, Class<T> point) {
        this.defaultInstance = defaultInstance;
        this.point = point;
    }

    public static <T> PluginProxy<T> create(T defaultInstance, Class<T> point) {
        return new PluginProxy<>(defaultInstance, point);
    }

    /** The results of the call on every extension found, or on the default when there is none. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T extension : ServiceLoader.load(point)) {
            results.add(call.apply(extension));
        }
        if (results.isEmpty()) {
            results.add(call.apply(defaultInstance));
        }
        return results;
    }
}
