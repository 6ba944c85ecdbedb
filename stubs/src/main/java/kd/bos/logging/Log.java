// Stand-in for the host platform's logger.
package kd.bos.logging;

public interface Log {
    void info(String format, Object... args);

    void warn(String message);

    /** The message with each "{}" replaced by the next argument. */
    void error(String format, Object... args);
}
