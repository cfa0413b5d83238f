/*
 * Start time is set at creation; every context draws step ids from one shared counter.
 */
package valvadex.agent.trace;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the valvadex agent: one trace, with its profile and the running totals.
 */
public class TraceContext {

    private static final AtomicLong stepIds = new AtomicLong();

    public final long startTime = System.currentTimeMillis();
    public final Profile profile = new Profile();
    public int service_hash;
    public long start_cpu;
    public long start_malloc;

    public String httpc_url;
    public String httpc_host;
    public int httpc_host_hash;
    public int httpc_port;
    public int active_httpc_hash;
    public int httpc_stime;
    public int httpc_count;
    public long httpc_time;

    public int method_count;
    public long method_time;

    public int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public static long getNextCallerStepId() {
        return stepIds.incrementAndGet();
    }
}
