package valvadex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Stand-in for the valvadex agent: the current thread's CPU time (ms) and allocated bytes.
 */
public class SysJMX {

    private static final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

    public static long getCurrentThreadCPU() {
        return threads.isCurrentThreadCpuTimeSupported() ? threads.getCurrentThreadCpuTime() / 1000000L : 0;
    }

    public static long getCurrentThreadAllocBytes() {
        if (threads instanceof com.sun.management.ThreadMXBean) {
            return ((com.sun.management.ThreadMXBean) threads).getThreadAllocatedBytes(Thread.currentThread().getId());
        }
        return 0;
    }
}
