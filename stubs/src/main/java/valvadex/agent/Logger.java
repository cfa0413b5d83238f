package valvadex.agent;

/**
 * Stand-in for the valvadex agent: its log, written to stderr.
 */
public class Logger {

    public static void println(String id, Throwable t) {
        System.err.println("[valvadex] " + id + " " + t);
        t.printStackTrace();
    }

    public static void println(String id, String message) {
        System.err.println("[valvadex] " + id + " " + message);
    }
}
