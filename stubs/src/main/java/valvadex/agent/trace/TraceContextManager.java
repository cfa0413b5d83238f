package valvadex.agent.trace;

import valvadex.util.HashUtil;
import valvadex.util.SysJMX;

/**
 * Stand-in for the valvadex agent: the trace of the current thread, opened and closed by the host.
 */
public class TraceContextManager {

    private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static TraceContext startTrace(String serviceName) {
        TraceContext ctx = new TraceContext();
        ctx.service_hash = HashUtil.hash(serviceName);
        ctx.start_cpu = SysJMX.getCurrentThreadCPU();
        ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
        local.set(ctx);
        return ctx;
    }

    public static TraceContext endTrace() {
        TraceContext ctx = local.get();
        local.remove();
        return ctx;
    }
}
