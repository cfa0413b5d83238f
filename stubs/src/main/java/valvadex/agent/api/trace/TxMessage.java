package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStepX;

/**
 * Stand-in for the valvadex agent: adds a message step to the current thread's trace, if any.
 */
public class TxMessage {

    public static void trace(String title, String message) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null)
            return;
        MessageStepX step = new MessageStepX();
        step.title = title;
        step.message = message;
        step.start_time = ctx.getElapsedTime();
        ctx.profile.add(step);
    }
}
