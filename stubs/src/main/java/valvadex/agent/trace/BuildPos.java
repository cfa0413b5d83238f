package valvadex.agent.trace;

import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStepX;
import valvadex.util.HashUtil;
import valvadex.agent.conf.ConfTrace;

/**
 * Stand-in for the valvadex agent: when the URL is the one set in "_trace_position_httpc", adds a
 * message step with the stack that made the call.
 */
public class BuildPos {

    public static void profileHttpcPos(HttpcStepX step, String url) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null || url == null || HashUtil.hash(url) != ConfTrace._trace_position_httpc_hash)
            return;
        StringBuilder stack = new StringBuilder();
        StackTraceElement[] frames = new Throwable().getStackTrace();
        for (int i = 1; i < frames.length; i++) {
            stack.append(frames[i]).append('\n');
        }
        MessageStepX position = new MessageStepX();
        position.title = "HTTP call position: " + url;
        position.message = stack.toString();
        position.start_time = step.start_time;
        ctx.profile.add(position);
    }
}
