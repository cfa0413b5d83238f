package valvadex.agent.stat;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the valvadex agent: HTTP call statistics per service, url, host and port.
 */
public class StatHttpc {

    private static final StatHttpc instance = new StatHttpc();

    /** Calls, errors and total time (ms) of one url, host and port. */
    public static class Stat {
        public int count;
        public int errors;
        public long time;
    }

    private final ConcurrentHashMap<String, Stat> stats = new ConcurrentHashMap<String, Stat>();

    public static StatHttpc getInstance() {
        return instance;
    }

    public void addHttpcTime(int service, int url, int host, int port, int elapsed, boolean error) {
        Stat stat = stats.computeIfAbsent(key(service, url, host, port), k -> new Stat());
        synchronized (stat) {
            stat.count++;
            stat.time += elapsed;
            if (error)
                stat.errors++;
        }
    }

    public Stat get(int service, int url, int host, int port) {
        return stats.get(key(service, url, host, port));
    }

    private static String key(int service, int url, int host, int port) {
        return service + "/" + url + "/" + host + "/" + port;
    }
}
