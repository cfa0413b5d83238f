/*
 * Tests what the agent records around RestClientTransport.performRequest: the HTTP step, the HTTP
 * meter, the per-host ok count and the HTTP stat. The meter and ok count are shared by every test
 * in the run. Each test therefore reads them before its traced call and checks only the change.
 * httpc_hostport_enabled decides whether the port is folded into the host text or kept in the
 * step's port field.
 */
package valvadex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valvadex.example.Tracing.PORT;
import static valvadex.example.Tracing.REST;
import static valvadex.example.Tracing.configure;
import static valvadex.example.Tracing.httpStep;
import static valvadex.example.Tracing.message;
import static valvadex.example.Tracing.methods;
import static valvadex.example.Tracing.steps;
import static valvadex.example.Tracing.trace;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.opensearch.client.opensearch._types.OpenSearchException;

import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.LogSinkRemoteAccessStatus;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MethodStepX;

/** RestClientTransport.performRequest: the HTTP call step, its meters and stats, and the request message. */
class RestClientTransportTest {

    @Test
    void indexRecordsTheHttpCallWithHostAndPort() throws Exception {
        configure("httpc_hostport_enabled=true");
        String hostPort = "127.0.0.1:" + PORT;
        // Baseline for the ok count, keyed by "host:port" because hostport is on.
        int ok = LogSinkRemoteAccessStatus.getOkCount(hostPort);
        long calls = MeterHTTPC.getInstance().count.get();
        long errors = MeterHTTPC.getInstance().errors.get();

        TraceContext ctx = trace(() -> REST.index(i -> i.index("rest-books").id("1").document(new Book("Dune", 1965))));

        assertEquals(List.of("OpenSearchClient.index", "RestClientTransport.performRequest"), methods(ctx));
        HttpcStepX http = httpStep(ctx);
        assertEquals("/rest-books/_doc/1", DataTextAgent.HTTPC_URL.getText(http.url));
        // With hostport on, the host text carries the port and the port field stays 0.
        assertEquals(hostPort, DataTextAgent.HTTPC_HOST.getText(http.host));
        assertEquals(0, http.port);
        // 201 because the document was created.
        assertEquals(201, http.status);
        assertEquals(0, http.error);
        assertEquals(ok + 1, LogSinkRemoteAccessStatus.getOkCount(hostPort));
        assertEquals(calls + 1, MeterHTTPC.getInstance().count.get());
        // A successful call leaves the error meter unchanged.
        assertEquals(errors, MeterHTTPC.getInstance().errors.get());
        // The stat key uses port 0, matching the step's port field when hostport is on.
        assertEquals(1, StatHttpc.getInstance().get(ctx.service_hash, http.url, http.host, 0).count);
        assertEquals("method: PUT\npath:   /rest-books/_doc/1\nbody:   {\"title\":\"Dune\",\"year\":1965}\n",
                message(ctx, "OpenSearch Request"));
    }

    @Test
    void hostAndPortStaySeparateWhenHostPortIsOff() throws Exception {
        configure("httpc_hostport_enabled=false");
        // With hostport off, the ok count is keyed by the bare host.
        int ok = LogSinkRemoteAccessStatus.getOkCount("127.0.0.1");

        HttpcStepX http = httpStep(trace(() -> REST.get(g -> g.index("rest-books").id("1"), Book.class)));

        assertEquals("127.0.0.1", DataTextAgent.HTTPC_HOST.getText(http.host));
        // The port now sits in its own field, and a get of an existing document returns 200.
        assertEquals(PORT, http.port);
        assertEquals(200, http.status);
        assertEquals(ok + 1, LogSinkRemoteAccessStatus.getOkCount("127.0.0.1"));
    }

    @Test
    void failedSearchIsRethrownAndRecordedAsAnError() throws Exception {
        configure();
        long errors = MeterHTTPC.getInstance().errors.get();

        // assertThrows runs inside the trace, so the exception stays inside the traced call and
        // trace still returns ctx with the failed call's steps.
        TraceContext ctx = trace(() -> assertThrows(OpenSearchException.class,
                () -> REST.search(s -> s.index("no-such-index"), Book.class)));

        HttpcStepX http = httpStep(ctx);
        // A failed call records status 0 and a nonzero error hash. That hash's text holds the
        // server's error type.
        assertEquals(0, http.status);
        assertNotEquals(0, http.error);
        assertTrue(DataTextAgent.ERROR.getText(http.error).contains("index_not_found_exception"));
        assertEquals(errors + 1, MeterHTTPC.getInstance().errors.get());
        // Every method step, client and transport alike, carries the server's error message.
        for (MethodStepX method : steps(ctx, MethodStepX.class)) {
            assertTrue(method.exception.contains("no such index [no-such-index]"), method.exception);
        }
    }
}
