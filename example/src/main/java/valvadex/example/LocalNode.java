package valvadex.example;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.opensearch.common.settings.Settings;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.transport.Netty4Plugin;

/**
 * One real OpenSearch node in this JVM, started once: a single node on 127.0.0.1 with free ports
 * and a temporary home. It stops when the JVM exits.
 */
public final class LocalNode {

    private static int httpPort;

    private LocalNode() {
    }

    /** Starts the node on the first call and returns its HTTP port. */
    public static synchronized int httpPort() throws Exception {
        if (httpPort != 0)
            return httpPort;
        System.setProperty("opensearch.set.netty.runtime.available.processors", "false");
        Path home = Files.createTempDirectory("opensearch-home");
        int port = freePort();
        Settings settings = Settings.builder()
            .put("cluster.name", "weaving-example")
            .put("node.name", "node1")
            .put("path.home", home.toString())
            .put("discovery.type", "single-node")
            .put("network.host", "127.0.0.1")
            .put("http.port", port)
            .put("transport.port", freePort())
            .put("http.type", Netty4Plugin.NETTY_HTTP_TRANSPORT_NAME)
            .put("transport.type", Netty4Plugin.NETTY_TRANSPORT_NAME)
            .build();
        List<Class<? extends org.opensearch.plugins.Plugin>> plugins = Collections.singletonList(Netty4Plugin.class);
        Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "node1"),
                plugins, true) {
        };
        node.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (IOException e) {
                // the JVM is leaving anyway
            }
        }));
        httpPort = port;
        return port;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
