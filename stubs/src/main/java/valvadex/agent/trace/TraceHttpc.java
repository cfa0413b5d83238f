package valvadex.agent.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.HashUtil;

/**
 * Stand-in for the valvadex agent: marks an HTTP call step as failed or slow. The error is the
 * hash of its text in DataTextAgent.ERROR.
 */
public class TraceHttpc {

    public static void checkStatusAndError(TraceContext ctx, HttpcStepX step, String statusReason, Throwable error) {
        if (error != null) {
            setError(step, error.toString());
        } else if (step.status >= 400) {
            setError(step, "HTTP " + step.status + (statusReason == null ? "" : " " + statusReason));
        }
    }

    public static void handleHttpcExceptionError(TraceContext ctx, HttpcStepX step, Throwable error) {
        if (step.error == 0) {
            setError(step, error.toString());
        }
    }

    public static void handleHttpcSlowError(TraceContext ctx, HttpcStepX step) {
        setError(step, "slow HTTP call: " + step.elapsed + " ms");
    }

    private static void setError(HttpcStepX step, String text) {
        step.error = HashUtil.hash(text);
        DataTextAgent.ERROR.add(step.error, text);
    }
}
