package valvadex.lang.step;

/**
 * Stand-in for the valvadex agent: what every step of a trace's profile has. Times are ms from
 * the start of the trace; parent is the index of the step that was open when this one began.
 */
public abstract class StepX {
    public int index;
    public int parent = -1;
    public int start_time;
    public int elapsed;
}
