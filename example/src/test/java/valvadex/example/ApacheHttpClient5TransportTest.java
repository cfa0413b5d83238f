/*
 * Indexes one document through the HTTP5 client inside a trace. It then checks the two method
 * steps, the single HTTP step's URL and timing, and the recorded request message. configure()
 * first rewrites the agent's configuration with step messages and query bodies on.
 */
package valvadex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valvadex.example.Tracing.HTTP5;
import static valvadex.example.Tracing.configure;
import static valvadex.example.Tracing.httpStep;
import static valvadex.example.Tracing.message;
import static valvadex.example.Tracing.methods;
import static valvadex.example.Tracing.trace;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.opensearch.client.opensearch._types.Refresh;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;

/** ApacheHttpClient5Transport.performRequest; its status and host never reach the calling thread (a known limit). */
class ApacheHttpClient5TransportTest {

    @Test
    void indexRecordsTheHttpCallAndTheRequest() throws Exception {
        configure();
        // Taken before the trace starts, so wall bounds the whole traced call and serves as an
        // upper limit for the step's elapsed time.
        long before = System.currentTimeMillis();

        TraceContext ctx = trace(() -> HTTP5.index(i -> i.index("http5-books").id("1")
                .document(new Book("Dune", 1965)).refresh(Refresh.True)));

        long wall = System.currentTimeMillis() - before;
        assertEquals(List.of("OpenSearchClient.index", "ApacheHttpClient5Transport.performRequest"), methods(ctx));
        HttpcStepX http = httpStep(ctx);
        assertEquals("/http5-books/_doc/1", DataTextAgent.HTTPC_URL.getText(http.url));
        // Creating the index takes time; the step's elapsed is that round trip.
        assertTrue(http.elapsed > 0 && http.elapsed <= wall, http.elapsed + " of " + wall);
        // With exactly one HTTP step, the trace's total HTTP time equals that step's elapsed time.
        assertEquals(http.elapsed, ctx.httpc_time);
        // Labels are padded to one width, and the body carries both Book fields because neither is
        // null.
        assertEquals("method: PUT\npath:   /http5-books/_doc/1\nbody:   {\"title\":\"Dune\",\"year\":1965}\n",
                message(ctx, "OpenSearch Request"));
    }
}
