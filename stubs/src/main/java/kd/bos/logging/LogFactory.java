// Stand-in for the host platform's log factory: warnings and errors go to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            // Info messages are dropped in this stub, while the platform's logger records them at
            // info level.
            @Override
            public void info(String format, Object... args) {
            }

            @Override
            public void warn(String message) {
                System.err.println("WARN " + name + ": " + message);
            }

            @Override
            public void error(String format, Object... args) {
                String message = format;
                for (Object arg : args) {
                    message = message.contains("{}") ? message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)))
                            : message + " " + arg;
                }
                System.err.println("ERROR " + name + ": " + message);
            }
        };
    }
}
