package valvadex.agent.data;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the valvadex agent: the texts that steps refer to by hash, one table per kind.
 */
public class DataTextAgent {

    public static final DataTextAgent METHOD = new DataTextAgent();
    public static final DataTextAgent HTTPC_URL = new DataTextAgent();
    public static final DataTextAgent HTTPC_HOST = new DataTextAgent();
    public static final DataTextAgent ERROR = new DataTextAgent();

    private final ConcurrentHashMap<Integer, String> texts = new ConcurrentHashMap<Integer, String>();

    public void add(int hash, String text) {
        texts.put(hash, text);
    }

    public String getText(int hash) {
        return texts.get(hash);
    }
}
