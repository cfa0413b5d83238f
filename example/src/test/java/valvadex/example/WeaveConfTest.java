/*
 * Tests that the trace_opensearch_* settings take effect once configure rewrites and reloads the
 * configuration. Each test calls configure first, and a setting lasts only until the next call
 * because configure rewrites the whole file. indexBook traces one index of the same Book into
 * conf-books, and the checks read its messages, step lists and the HTTP meter.
 */
package valvadex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valvadex.example.Tracing.HTTP5;
import static valvadex.example.Tracing.REST;
import static valvadex.example.Tracing.configure;
import static valvadex.example.Tracing.message;
import static valvadex.example.Tracing.trace;

import org.junit.jupiter.api.Test;
import org.opensearch.client.opensearch.OpenSearchAsyncClient;
import org.opensearch.client.opensearch.OpenSearchClient;

import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.trace.TraceContext;

/** The trace_opensearch_* settings, taken from the agent's configuration on each reload. */
class WeaveConfTest {

    private static TraceContext indexBook(OpenSearchClient client) throws Exception {
        return trace(() -> client.index(i -> i.index("conf-books").id("1").document(new Book("Dune", 1965))));
    }

    @Test
    void messagesFollowTheConfigurationAfterReload() throws Exception {
        configure("trace_opensearch_step_message_enabled=true");
        assertNotNull(message(indexBook(REST), "OpenSearch Index"));

        // Turning messages off removes both messages, yet both method steps are still counted.
        configure("trace_opensearch_step_message_enabled=false");
        TraceContext ctx = indexBook(REST);
        assertNull(message(ctx, "OpenSearch Index"));
        assertNull(message(ctx, "OpenSearch Request"));
        assertEquals(2, ctx.method_count);
    }

    @Test
    void plainLabelsWhenBeautifyIsOff() throws Exception {
        configure("trace_opensearch_step_message_beautify_enabled=false");
        TraceContext ctx = indexBook(REST);
        // With beautify off, each label is followed by a single space instead of padding.
        assertEquals("operation: index\nindex: conf-books\nid: 1\ndoc_type: Book\n", message(ctx, "OpenSearch Index"));
        assertEquals("method: PUT\npath: /conf-books/_doc/1\nbody: {\"title\":\"Dune\",\"year\":1965}\n",
                message(ctx, "OpenSearch Request"));
    }

    @Test
    void longBodyIsTruncated() throws Exception {
        configure("trace_opensearch_query_max_size=10");
        // With a limit of 10, the body keeps its first 10 characters, {"title":", and then gets
        // the truncation mark.
        assertTrue(message(indexBook(REST), "OpenSearch Request").endsWith("body:   {\"title\":\"... (truncated)\n"));
    }

    @Test
    void bodyIsLeftOutWhenQueryTracingIsOff() throws Exception {
        configure("trace_opensearch_query_enabled=false");
        // With query tracing off, the body line is dropped but the message remains. Using HTTP5
        // covers that transport.
        assertEquals("method: PUT\npath:   /conf-books/_doc/1\n", message(indexBook(HTTP5), "OpenSearch Request"));
    }

    @Test
    void nothingIsRecordedWhenDisabledOrUntraced() throws Exception {
        configure("trace_opensearch_enabled=false");
        TraceContext ctx = indexBook(REST);
        // With the feature off, not even method steps are recorded.
        assertTrue(ctx.profile.getSteps().isEmpty());

        // Back on, the calls below still run outside any trace, and the HTTP meter must not move.
        configure();
        long calls = MeterHTTPC.getInstance().count.get();
        REST.index(i -> i.index("conf-books").id("2").document(new Book("Eden", 1959)));
        HTTP5.index(i -> i.index("conf-books").id("3").document(new Book("Eden", 1959)));
        assertEquals(calls, MeterHTTPC.getInstance().count.get());
    }

    @Test
    void anUntracedCallLeavesNoBodyForTheNextTrace() throws Exception {
        configure();
        for (OpenSearchClient client : new OpenSearchClient[] {REST, HTTP5}) {
            // An untraced index that sends a body. The traced delete after it sends none, so its
            // message must show only method and path.
            client.index(i -> i.index("conf-books").id("5").document(new Book("Left behind", 2000)));
            TraceContext ctx = trace(() -> client.delete(d -> d.index("conf-books").id("5")));
            assertEquals("method: DELETE\npath:   /conf-books/_doc/5\n", message(ctx, "OpenSearch Request"),
                    client._transport().getClass().getSimpleName());
        }
    }

    @Test
    void cleanupClearsABodyLeftByAnAsyncCall() throws Exception {
        configure();
        for (OpenSearchClient client : new OpenSearchClient[] {REST, HTTP5}) {
            // getMethod finds a public cleanup on the transport's class, and invoke(null) calls it
            // as a static method.
            Class<?> transport = client._transport().getClass();
            new OpenSearchAsyncClient(client._transport())
                    .index(i -> i.index("conf-books").id("4").document(new Book("Left behind", 2000))).get();
            transport.getMethod("cleanup").invoke(null);
            TraceContext ctx = trace(() -> client.delete(d -> d.index("conf-books").id("4")));
            assertEquals("method: DELETE\npath:   /conf-books/_doc/4\n", message(ctx, "OpenSearch Request"), transport.getSimpleName());
        }
    }
}
