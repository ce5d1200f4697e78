/*
 * Stand-in for the kd.bos host platform: loggers that write to standard error, "{}" taking the arguments in
 * turn. The system property kd.log=off silences info lines.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                if (!"off".equals(System.getProperty("kd.log"))) {
                    System.err.println("INFO  " + name + " " + format(message, args));
                }
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + " " + message);
            }

            @Override
            public void error(Throwable throwable) {
                System.err.println("ERROR " + name + " " + throwable);
            }
        };
    }

    private static String format(String message, Object[] args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(message, from, at).append(arg);
            from = at + 2;
        }
        return text.append(message.substring(from)).toString();
    }
}
