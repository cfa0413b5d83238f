/*
 * Each test runs one client call over the REST client inside a trace. It checks that exactly two
 * method steps appear, the client method and then RestClientTransport.performRequest. It then
 * compares the operation message line by line. @BeforeEach rewrites the whole configuration with
 * only the default settings, so no setting from another test carries over.
 */
package valvadex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static valvadex.example.Tracing.REST;
import static valvadex.example.Tracing.configure;
import static valvadex.example.Tracing.message;
import static valvadex.example.Tracing.methods;
import static valvadex.example.Tracing.trace;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.Refresh;

import valvadex.agent.trace.TraceContext;

/** The five client calls: a method step each, and their "OpenSearch …" messages. */
class OpenSearchClientTest {

    /**
     * All tests share this index but use different ids (1 to 6), so no test reads a document
     * another test wrote.
     */
    private static final String INDEX = "client-books";

    @BeforeEach
    void settings() throws Exception {
        configure();
    }

    private static void assertMethodSteps(TraceContext ctx, String clientMethod) {
        assertEquals(List.of("OpenSearchClient." + clientMethod, "RestClientTransport.performRequest"), methods(ctx));
        // The count being 2 shows that no method step beyond the two listed was counted.
        assertEquals(2, ctx.method_count);
    }

    @Test
    void index() throws Exception {
        TraceContext ctx = trace(() -> REST.index(i -> i.index(INDEX).id("1").routing("r1")
                .document(new Book("Dune", 1965)).refresh(Refresh.True)));
        assertMethodSteps(ctx, "index");
        // The routing line appears because the request set routing. Refresh does not show up in
        // the message at all.
        assertEquals("operation: index\nindex:     client-books\nid:        1\ndoc_type:  Book\nrouting:   r1\n",
                message(ctx, "OpenSearch Index"));
    }

    @Test
    void search() throws Exception {
        TraceContext ctx = trace(() -> REST.search(s -> s.index(INDEX, "other-books").size(3).from(1).ignoreUnavailable(true)
                .query(q -> q.match(m -> m.field("title").query(FieldValue.of("dune")))), Book.class));
        assertMethodSteps(ctx, "search");
        // Both indices are joined with ", ". ignoreUnavailable and the query itself leave no line.
        assertEquals("operation: search\nindices:   client-books, other-books\nsize:      3\nfrom:      1\n",
                message(ctx, "OpenSearch Search"));
    }

    @Test
    void update() throws Exception {
        // The document is indexed outside any trace, so this setup call adds nothing to ctx.
        REST.index(i -> i.index(INDEX).id("2").document(new Book("Solaris", 1961)));
        TraceContext ctx = trace(() -> REST.update(u -> u.index(INDEX).id("2").doc(new Book(null, 1962))
                .docAsUpsert(true).retryOnConflict(2), Book.class));
        assertMethodSteps(ctx, "update");
        // docAsUpsert(true) shows as "upsert: true" and retryOnConflict(2) as "retry: 2".
        assertEquals("operation: update\nindex:     client-books\nid:        2\ndoc_type:  Book\nupsert:    true\nretry:     2\n",
                message(ctx, "OpenSearch Update"));
    }

    @Test
    void delete() throws Exception {
        REST.index(i -> i.index(INDEX).id("3").document(new Book("Eden", 1959)));
        TraceContext ctx = trace(() -> REST.delete(d -> d.index(INDEX).id("3")));
        assertMethodSteps(ctx, "delete");
        // No document is sent, so there is no doc_type line.
        assertEquals("operation: delete\nindex:     client-books\nid:        3\n", message(ctx, "OpenSearch Delete"));
    }

    @Test
    void bulkCountsEachKind() throws Exception {
        TraceContext ctx = trace(() -> REST.bulk(b -> b.index(INDEX)
                .operations(op -> op.index(i -> i.id("4").document(new Book("Fiasco", 1986))))
                .operations(op -> op.index(i -> i.id("5").document(new Book("Golem", 1981))))
                .operations(op -> op.create(c -> c.id("6").document(new Book("Tales", 1968))))
                .operations(op -> op.update(u -> u.id("4").document(new Book(null, 1987))))
                .operations(op -> op.delete(d -> d.id("5")))));
        assertMethodSteps(ctx, "bulk");
        // count 5 is 2 index + 1 create + 1 update + 1 delete. Labels are padded to 11 characters,
        // so "create_ops:" and "update_ops:", already 11 long, get no space.
        assertEquals("operation: bulk\ncount:     5\nindex_ops: 2\ncreate_ops:1\nupdate_ops:1\ndelete_ops:1\n",
                message(ctx, "OpenSearch Bulk"));
    }
}
