package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;

/**
 * Stand-in for the valvadex agent: the trace settings, taken from the configuration on each load.
 */
public class ConfTrace {

    public static boolean trace_httpc_resource_enabled = false;
    /** Hash of the URL whose calling position is recorded ("_trace_position_httpc"), 0 for none. */
    public static int _trace_position_httpc_hash = 0;
    /** An HTTP call that takes longer than this, in ms, is marked as a slow-call error. */
    public static int trace_error_httpc_time_max = 10000;

    public static void apply(Configure conf) {
        trace_httpc_resource_enabled = conf.getBoolean("trace_httpc_resource_enabled", false);
        String position = conf.getValue("_trace_position_httpc", "");
        _trace_position_httpc_hash = position.isEmpty() ? 0 : HashUtil.hash(position);
        trace_error_httpc_time_max = conf.getInt("trace_error_httpc_time_max", 10000);
    }
}
