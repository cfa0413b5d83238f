package valvadex.agent.api.weaving;

import java.io.IOException;

/**
 * Stand-in for the valvadex agent: inside a woven method, a call of the original method with the
 * same arguments. The weaving replaces each call; unwoven code reaching here is an error.
 */
public class OriginMethod {

    public static Object call() {
        throw new IllegalStateException("OriginMethod.call() runs only in a woven class");
    }

    public static Object callIOException() throws IOException {
        throw new IllegalStateException("OriginMethod.callIOException() runs only in a woven class");
    }
}
