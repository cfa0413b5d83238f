package valvadex.agent.trace;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import valvadex.lang.step.HttpcStepX;

/**
 * Stand-in for the valvadex agent: counts the successful HTTP calls per remote host text.
 */
public class LogSinkRemoteAccessStatus {

    private static final ConcurrentHashMap<String, AtomicInteger> okByHost = new ConcurrentHashMap<String, AtomicInteger>();

    public static void httpOk(String host, HttpcStepX step) {
        okByHost.computeIfAbsent(String.valueOf(host), k -> new AtomicInteger()).incrementAndGet();
    }

    public static int getOkCount(String host) {
        AtomicInteger count = okByHost.get(String.valueOf(host));
        return count == null ? 0 : count.get();
    }
}
