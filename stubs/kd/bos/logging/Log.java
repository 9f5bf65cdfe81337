// Stand-in for the platform's logger: writes to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String text) {
        System.err.println("INFO " + name + ": " + text);
    }

    public void error(String text) {
        System.err.println("ERROR " + name + ": " + text);
    }

    /** An error with its cause or detail text. */
    public void error(String text, Object detail) {
        System.err.println("ERROR " + name + ": " + text + " " + detail);
    }
}
