/* Stand-in for the kd.bos host platform: a logger. */
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void error(String message);

    void error(Throwable throwable);
}
