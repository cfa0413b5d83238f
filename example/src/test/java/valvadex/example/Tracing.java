/*
 * Shared host for the tests. Its static initializer starts the local node, or reuses it if already
 * started, and builds one client per transport, so every test class talks to the same node through
 * the same two clients. configure rewrites the agent's configuration file and reloads it. trace
 * runs a call between startTrace and endTrace. steps, httpStep, methods and message read back what
 * a trace recorded.
 */
package valvadex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.opensearch.client.opensearch.OpenSearchClient;

import valvadex.agent.Configure;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.StepX;

/** The tests' host: one node, a client per transport, the agent's configuration and traces. */
final class Tracing {

    static final int PORT;
    static final OpenSearchClient REST;
    static final OpenSearchClient HTTP5;

    static {
        // A static initializer cannot throw a checked exception, so a failure is wrapped in
        // ExceptionInInitializerError and the class fails to load.
        try {
            PORT = LocalNode.httpPort();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        REST = new OpenSearchClient(Example.restClientTransport(PORT));
        HTTP5 = new OpenSearchClient(Example.apacheHttpClient5Transport(PORT));
    }

    /**
     * Unlike Runnable, Call lets the test lambdas throw checked exceptions.
     */
    interface Call {
        void run() throws Exception;
    }

    /** Writes the agent's configuration file, messages and query on unless overridden, and reloads it. */
    static void configure(String... settings) throws Exception {
        // The two defaults come first and the given settings after them. When Properties loads a
        // key twice, the later value wins. For example,
        // configure("trace_opensearch_query_enabled=false") writes true and then false, and false
        // takes effect.
        List<String> lines = new ArrayList<>(List.of("trace_opensearch_step_message_enabled=true", "trace_opensearch_query_enabled=true"));
        lines.addAll(Arrays.asList(settings));
        // Files.write replaces the file, so settings from an earlier configure call are gone.
        Files.write(Paths.get(System.getProperty(Configure.CONFIG_PROPERTY)), lines);
        Configure.getInstance().reload();
    }

    static TraceContext trace(Call call) throws Exception {
        // endTrace runs in finally even when the call throws. ctx is returned only on success and
        // is read after its trace has ended.
        TraceContext ctx = TraceContextManager.startTrace("test");
        try {
            call.run();
            return ctx;
        } finally {
            TraceContextManager.endTrace();
        }
    }

    static <T extends StepX> List<T> steps(TraceContext ctx, Class<T> type) {
        // The filter keeps the steps in recorded order.
        return ctx.profile.getSteps().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /** The trace's one HTTP call step. */
    static HttpcStepX httpStep(TraceContext ctx) {
        List<HttpcStepX> http = steps(ctx, HttpcStepX.class);
        // Also checks the trace's own HTTP call counter, not just the step list.
        assertEquals(1, http.size());
        assertEquals(1, ctx.httpc_count);
        return http.get(0);
    }

    /** The method steps as "Class.method", in the order they began. */
    static List<String> methods(TraceContext ctx) {
        return steps(ctx, MethodStepX.class).stream().map(step -> {
            String name = DataTextAgent.METHOD.getText(step.hash);
            // For "a.b.OpenSearchClient.index(x)", cutting at "(" gives
            // "a.b.OpenSearchClient.index". The search for the second-to-last dot then leaves
            // "OpenSearchClient.index". A name without "(" makes indexOf give -1, and substring
            // throws.
            name = name.substring(0, name.indexOf('('));
            return name.substring(name.lastIndexOf('.', name.lastIndexOf('.') - 1) + 1);
        }).collect(Collectors.toList());
    }

    /** The text of the one message with this title, or null when there is none. */
    static String message(TraceContext ctx, String title) {
        List<String> found = steps(ctx, MessageStepX.class).stream().filter(step -> step.title.equals(title))
                .map(step -> step.message).collect(Collectors.toList());
        // A title recorded twice fails the test instead of silently taking the first.
        if (found.size() > 1)
            throw new AssertionError("more than one message " + title + ": " + found);
        return found.isEmpty() ? null : found.get(0);
    }
}
