// Stand-in for the host SDK's log service: only the members the plug-in calls; callers print what it returns.
package space.sdk.core.service;

public class LogServiceOld {

    public String info(String message) {
        return line("INFO", message);
    }

    public String error(String message) {
        return line("ERROR", message);
    }

    public String fatal(String message) {
        return line("FATAL", message);
    }

    private String line(String level, String message) {
        return "[" + level + "] " + message;
    }
}
