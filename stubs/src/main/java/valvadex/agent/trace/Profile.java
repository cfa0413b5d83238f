package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.lang.step.StepX;

/**
 * Stand-in for the valvadex agent: the steps of one trace, in the order they began. push opens a
 * step under the one open now, pop closes it, add records a step with no duration.
 */
public class Profile {

    private final List<StepX> steps = new ArrayList<StepX>();
    private final List<StepX> open = new ArrayList<StepX>();

    public void push(StepX step) {
        add(step);
        open.add(step);
    }

    public void pop(StepX step) {
        open.remove(step);
    }

    public void add(StepX step) {
        step.index = steps.size();
        step.parent = open.isEmpty() ? -1 : open.get(open.size() - 1).index;
        steps.add(step);
    }

    public List<StepX> getSteps() {
        return steps;
    }
}
