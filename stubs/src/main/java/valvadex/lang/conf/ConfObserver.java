/*
 * Observers run on a snapshot outside the lock; a failing one is logged and the rest still run.
 */
package valvadex.lang.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Logger;

/**
 * Stand-in for the valvadex agent: the observers run after each reload of the configuration.
 */
public class ConfObserver {

    private static final Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

    public static synchronized void add(String name, Runnable observer) {
        observers.put(name, observer);
    }

    public static void run() {
        List<Runnable> all;
        synchronized (ConfObserver.class) {
            all = new ArrayList<Runnable>(observers.values());
        }
        for (Runnable observer : all) {
            try {
                observer.run();
            } catch (Throwable t) {
                Logger.println("config", t);
            }
        }
    }
}
