// Stand-in for the host platform's server log.
package kd.bos.logging;

public interface Log {

    void error(String message, Throwable e);
}
