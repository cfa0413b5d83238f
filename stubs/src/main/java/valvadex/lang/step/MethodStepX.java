package valvadex.lang.step;

/**
 * Stand-in for the valvadex agent: a method step; hash names the method in DataTextAgent.METHOD.
 */
public class MethodStepX extends StepX {
    public int hash;
    public String exception;
}
