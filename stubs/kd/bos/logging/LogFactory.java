// Stand-in for the host platform's log factory: the server log goes to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return (message, e) -> System.err.println(type.getName() + ": " + message + ": " + e);
    }
}
