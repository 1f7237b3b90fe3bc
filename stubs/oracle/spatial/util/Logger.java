/*
 * Wraps java.util.logging; error logs at SEVERE level.
 */
package oracle.spatial.util;

/** Stand-in for the spatial library's logger, on java.util.logging. */
public class Logger {
    private final java.util.logging.Logger m_logger;

    private Logger(String name) {
        m_logger = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void info(String message) {
        m_logger.info(message);
    }

    public void error(String message) {
        m_logger.severe(message);
    }
}
