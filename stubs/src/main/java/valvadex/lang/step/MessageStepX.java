package valvadex.lang.step;

/**
 * Stand-in for the valvadex agent: a message step, a title with its text.
 */
public class MessageStepX extends StepX {
    public String title;
    public String message;
}
