package valvadex.agent.trace;

import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.conf.ConfTrace;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.HashUtil;

/**
 * Stand-in for the valvadex agent: when the URL is the one set in "_trace_position_httpc", adds a
 * message step with the stack that made the call.
 */
public class BuildPos {

    public static void profileHttpcPos(HttpcStepX step, String url) {
        if (url == null || HashUtil.hash(url) != ConfTrace._trace_position_httpc_hash)
            return;
        StringBuilder stack = new StringBuilder();
        StackTraceElement[] frames = new Throwable().getStackTrace();
        for (int i = 1; i < frames.length; i++) {
            stack.append(frames[i]).append('\n');
        }
        TxMessage.trace("HTTP call position: " + url, stack.toString());
    }
}
