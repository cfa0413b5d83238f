/*
 * Runs the example end to end: main gets the local node's HTTP port, builds one transport of each
 * kind on it, and sends the same sequence of client calls through each transport. run opens a
 * trace with TraceContextManager.startTrace and issues index, search, update, delete and bulk
 * against its own index. In a finally block it ends the trace and passes the result to print, so
 * the recorded steps are printed even when a call throws. print walks the steps in recorded order
 * and uses describe to turn each one into text.
 */
package valvadex.example;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.opensearch.client.RestClient;
import org.opensearch.client.json.jackson.JacksonJsonpMapper;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.Refresh;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.transport.OpenSearchTransport;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5TransportBuilder;
import org.opensearch.client.transport.rest_client.RestClientTransport;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.StepX;

/**
 * The start: does the host's part and no more. Run with -javaagent:<stand-in agent jar>=<plug-in
 * jar> and -Dvalvadex.config=<configuration file>, it starts a local OpenSearch node, opens a
 * trace, calls the client over both transports, closes the trace and prints what was recorded.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        int port = LocalNode.httpPort();
        // Try-with-resources closes both transports, http5 first and then rest, before the exit
        // below.
        try (OpenSearchTransport rest = restClientTransport(port);
                OpenSearchTransport http5 = apacheHttpClient5Transport(port)) {
            // Each transport gets its own index name, so the two runs never share documents.
            run("RestClientTransport", new OpenSearchClient(rest), "books-rest");
            run("ApacheHttpClient5Transport", new OpenSearchClient(http5), "books-http5");
        }
        // Exiting runs the shutdown hook that LocalNode.httpPort registered, and that hook closes
        // the node.
        System.exit(0);
    }

    /**
     * Public because the tests' Tracing class builds its REST client through this method too.
     */
    public static OpenSearchTransport restClientTransport(int port) {
        RestClient restClient = RestClient.builder(new HttpHost("127.0.0.1", port, "http")).build();
        return new RestClientTransport(restClient, new JacksonJsonpMapper());
    }

    public static OpenSearchTransport apacheHttpClient5Transport(int port) {
        // The httpclient5 HttpHost takes scheme, host and port in that order, unlike the httpcore
        // 4 HttpHost above, which takes host, port and scheme.
        return ApacheHttpClient5TransportBuilder
            .builder(new org.apache.hc.core5.http.HttpHost("http", "127.0.0.1", port))
            .setMapper(new JacksonJsonpMapper())
            .build();
    }

    private static void run(String transport, OpenSearchClient client, String index) throws IOException {
        TraceContextManager.startTrace("example");
        try {
            // Refresh.True makes the document visible to the search on the next line; without it
            // the search could find 0 hits.
            client.index(i -> i.index(index).id("1").document(new Book("Dune", 1965)).refresh(Refresh.True));
            SearchResponse<Book> found = client.search(s -> s.index(index).size(5)
                    .query(q -> q.match(m -> m.field("title").query(FieldValue.of("dune")))), Book.class);
            // The title is null, so the document sent holds only year, and the stored title stays
            // Dune.
            client.update(u -> u.index(index).id("1").doc(new Book(null, 1966)), Book.class);
            client.delete(d -> d.index(index).id("1"));
            // Three operations go in one request: index 2, index 3, delete 2. The refresh applies
            // to the whole request, which leaves only document 3 in the index.
            client.bulk(b -> b.index(index).refresh(Refresh.True)
                    .operations(op -> op.index(i -> i.id("2").document(new Book("Solaris", 1961))))
                    .operations(op -> op.index(i -> i.id("3").document(new Book("Roadside Picnic", 1972))))
                    .operations(op -> op.delete(d -> d.id("2"))));
            // The hit count comes from the search, which ran before the update and delete.
            System.out.println("== " + transport + ": search found " + found.hits().hits().size() + " hit(s)");
        } finally {
            print(TraceContextManager.endTrace());
        }
    }

    /** Every step of the trace, indented under the step that was open when it began. */
    public static void print(TraceContext ctx) {
        // depth.get(i) is the depth of the step at list position i. This relies on each step's
        // index equal to its position and its parent coming earlier. For example, with parents -1,
        // 0, 1, 0 the depths are 0, 1, 2, 1.
        List<Integer> depth = new ArrayList<>();
        for (StepX step : ctx.profile.getSteps()) {
            depth.add(step.parent < 0 ? 0 : depth.get(step.parent) + 1);
            String indent = "  ".repeat(depth.get(step.index));
            // Continuation lines of multi-line text, such as a message, get the step's indent plus
            // four spaces. stripTrailing drops the bare indent left behind when the text ends in a
            // newline.
            System.out.println(indent + describe(step).replace("\n", "\n" + indent + "    ").stripTrailing());
        }
        System.out.println("methods: " + ctx.method_count + ", HTTP calls: " + ctx.httpc_count);
    }

    /**
     * Any step that is neither a method step nor an HTTP step is cast to MessageStepX, so any
     * other step type throws ClassCastException here.
     */
    private static String describe(StepX step) {
        if (step instanceof MethodStepX) {
            MethodStepX method = (MethodStepX) step;
            return "method  " + DataTextAgent.METHOD.getText(method.hash) + "  " + step.elapsed + " ms"
                    + (method.exception == null ? "" : "  exception: " + method.exception);
        }
        if (step instanceof HttpcStepX) {
            HttpcStepX http = (HttpcStepX) step;
            // Hash fields are turned back into text through their own DataTextAgent table. An
            // error of 0 prints as "-" instead of being looked up.
            return "http    " + http.driver + " url=" + DataTextAgent.HTTPC_URL.getText(http.url)
                    + " host=" + DataTextAgent.HTTPC_HOST.getText(http.host) + " port=" + http.port
                    + " status=" + http.status
                    + " error=" + (http.error == 0 ? "-" : DataTextAgent.ERROR.getText(http.error))
                    + "  " + step.elapsed + " ms";
        }
        MessageStepX message = (MessageStepX) step;
        return "message " + message.title + "\n" + message.message;
    }
}
