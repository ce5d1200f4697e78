/* Stand-in for the kd.bos host platform: thread-local values with an initial value. */
package kd.bos.util;

import java.util.function.Supplier;

public class ThreadLocals {
    public static <T> ThreadLocal<T> create(Supplier<T> initial) {
        return ThreadLocal.withInitial(initial);
    }
}
