package valvadex.agent.counter.meter;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the valvadex agent: the HTTP call meter, counting calls, errors and time (ms).
 */
public class MeterHTTPC {

    private static final MeterHTTPC instance = new MeterHTTPC();

    public final AtomicLong count = new AtomicLong();
    public final AtomicLong errors = new AtomicLong();
    public final AtomicLong time = new AtomicLong();

    public static MeterHTTPC getInstance() {
        return instance;
    }

    public void add(int host, int elapsed, boolean error) {
        count.incrementAndGet();
        time.addAndGet(elapsed);
        if (error)
            errors.incrementAndGet();
    }
}
