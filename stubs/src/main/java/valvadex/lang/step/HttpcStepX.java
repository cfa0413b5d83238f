package valvadex.lang.step;

/**
 * Stand-in for the valvadex agent: an HTTP call step; url, host and error are hashes of texts in
 * DataTextAgent.
 */
public class HttpcStepX extends StepX {
    public String driver;
    public long stepId;
    public String param;
    public int url;
    public int host;
    public int port;
    public int status;
    public int error;
    public int start_cpu;
    public int start_mem;
}
