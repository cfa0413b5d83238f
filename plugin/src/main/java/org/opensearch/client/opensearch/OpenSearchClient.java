/*
 * Wraps five OpenSearch client calls (index, search, update, delete and bulk) so that each is
 * recorded as a traced step, without changing the call's result or its exceptions. Each public
 * method reads configuration flags and the thread's local trace context. It can push a timed
 * method step onto the context's profile through createMethodStep, and it can emit a text message
 * that summarises the request. It then takes its response from OriginMethod.callIOException(). In
 * a finally block it stores any exception message on the step and closes the step through
 * endMethodStep. All tracing work sits in its own try/catch, so a tracing failure is only logged
 * against the shared static errorCount budget and never reaches the caller.
 */
package org.opensearch.client.opensearch;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.DeleteRequest;
import org.opensearch.client.opensearch.core.DeleteResponse;
import org.opensearch.client.opensearch.core.IndexRequest;
import org.opensearch.client.opensearch.core.IndexResponse;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.UpdateRequest;
import org.opensearch.client.opensearch.core.UpdateResponse;
import org.opensearch.client.opensearch.core.bulk.BulkOperation;
import org.opensearch.client.opensearch.core.search.TrackHits;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MethodStepX;
import valvadex.opensearch.WeaveConf;
import valvadex.util.HashUtil;

/**
 * Holds no instance state: every field is static, so all instances and threads share it.
 */
@Weaving
public class OpenSearchClient {

    /**
     * Shared budget for error logging. Each logged tracing failure takes one from it, and once it
     * is no longer positive, later failures are swallowed without output. Starting at 10, logging
     * stops after about ten failures.
     */
    private static final AtomicInteger errorCount = new AtomicInteger(10);
    /**
     * Prefixed to each descriptor below to form the full method name that createMethodStep hashes
     * and registers. For example, this prefix plus DELETE_METHOD_DESCRIPTOR gives
     * org.opensearch.client.opensearch.OpenSearchClient.delete(...) followed by the descriptor's
     * parameter and return types.
     */
    private static final String CLIENT_CLASS_PREFIX = "org.opensearch.client.opensearch.OpenSearchClient.";
    /**
     * JVM-style signatures, one per wrapped method. In this class they are used only to build step
     * names, so they should follow any change to the signatures declared below.
     */
    private static final String INDEX_METHOD_DESCRIPTOR = "index(Lorg/opensearch/client/opensearch/core/IndexRequest;)Lorg/opensearch/client/opensearch/core/IndexResponse;";
    private static final String SEARCH_METHOD_DESCRIPTOR = "search(Lorg/opensearch/client/opensearch/core/SearchRequest;Ljava/lang/Class;)Lorg/opensearch/client/opensearch/core/SearchResponse;";
    private static final String UPDATE_METHOD_DESCRIPTOR = "update(Lorg/opensearch/client/opensearch/core/UpdateRequest;Ljava/lang/Class;)Lorg/opensearch/client/opensearch/core/UpdateResponse;";
    private static final String DELETE_METHOD_DESCRIPTOR = "delete(Lorg/opensearch/client/opensearch/core/DeleteRequest;)Lorg/opensearch/client/opensearch/core/DeleteResponse;";
    private static final String BULK_METHOD_DESCRIPTOR = "bulk(Lorg/opensearch/client/opensearch/core/BulkRequest;)Lorg/opensearch/client/opensearch/core/BulkResponse;";

    /**
     * Index a document in OpenSearch
     */
    public <TDocument> IndexResponse index(IndexRequest<TDocument> request) throws IOException {
        // Starts null so the finally block can tell whether tracing was set up. It stays null when
        // tracing is disabled or the thread has no local context.
        TraceContext ctx = null;
        // Stays null unless method steps are enabled and createMethodStep succeeded. endMethodStep
        // ignores a null step.
        MethodStepX methodStep = null;
        // Set by either catch clause so the finally block knows the call failed.
        Throwable thr = null;

        // Setup has its own try, so a tracing fault, including one raised while reading the
        // request, is logged and the client call still runs.
        try {
            // Gating works in order: first the master switch, then a trace context must exist for
            // this thread, then method-step and message-step output are each chosen independently.
            if (WeaveConf.trace_opensearch_enabled) {
                ctx = TraceContextManager.getLocalContext();
                if (ctx != null) {
                    if (WeaveConf.trace_opensearch_step_method_enabled) {
                        // The step is pushed before the message is built, so its start time also
                        // covers building the message.
                        methodStep = createMethodStep(ctx, INDEX_METHOD_DESCRIPTOR);
                    }
                    if (WeaveConf.trace_opensearch_step_message_enabled) {
                        addIndexMessageStep(ctx, request);
                    }
                }
            }
        } catch (Throwable t) {
            // Logging only while the shared budget is positive keeps a recurring tracing fault
            // from flooding the log.
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }

        try {
            // The response comes from OriginMethod.callIOException(), is cast to this method's
            // return type and is returned unchanged.
            return (IndexResponse) OriginMethod.callIOException();
        } catch (IOException e) {
            // The exception is recorded and then rethrown as-is, so callers see the same failure
            // they would see without tracing.
            thr = e;
            throw e;
        } catch (Throwable e) {
            thr = e;
            throw e;
        } finally {
            // Closing the step is guarded separately, so a fault here cannot replace the call's
            // own result or exception.
            try {
                // With ctx null nothing was pushed, so there is nothing to close.
                if (ctx != null) {
                    if (thr != null && methodStep != null) {
                        // Only the message text is kept; an exception with no message leaves the
                        // field null.
                        methodStep.exception = thr.getMessage();
                    }
                    // Runs whether the call returned or threw, so a pushed step is popped and
                    // counted in both cases.
                    endMethodStep(ctx, methodStep);
                }
            } catch (Throwable t) {
                if (errorCount.get() > 0) {
                    errorCount.decrementAndGet();
                    Logger.println("opensearch", t);
                }
            }
        }
    }

    /**
     * Search documents in OpenSearch
     */
    public <TDocument> SearchResponse<TDocument> search(SearchRequest request, Class<TDocument> tDocumentClass) throws IOException {
        TraceContext ctx = null;
        MethodStepX methodStep = null;
        Throwable thr = null;

        try {
            if (WeaveConf.trace_opensearch_enabled) {
                // Same flow as index: the flags and the thread's context decide whether a step and
                // a message are produced.
                ctx = TraceContextManager.getLocalContext();
                if (ctx != null) {
                    if (WeaveConf.trace_opensearch_step_method_enabled) {
                        methodStep = createMethodStep(ctx, SEARCH_METHOD_DESCRIPTOR);
                    }
                    if (WeaveConf.trace_opensearch_step_message_enabled) {
                        // The message lists indices, paging, hit tracking and routing taken from
                        // the request; the query itself is not included.
                        addSearchMessageStep(ctx, request);
                    }
                }
            }
        } catch (Throwable t) {
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }

        try {
            // The cast to the generic response type is unchecked, so nothing verifies TDocument at
            // runtime; the returned object is passed through as-is.
            return (SearchResponse<TDocument>) OriginMethod.callIOException();
        } catch (IOException e) {
            thr = e;
            throw e;
        } catch (Throwable e) {
            thr = e;
            throw e;
        } finally {
            try {
                if (ctx != null) {
                    if (thr != null && methodStep != null) {
                        // Failure text goes onto the step only when a step exists. Any message for
                        // this call was already emitted before the call ran.
                        methodStep.exception = thr.getMessage();
                    }
                    endMethodStep(ctx, methodStep);
                }
            } catch (Throwable t) {
                if (errorCount.get() > 0) {
                    errorCount.decrementAndGet();
                    Logger.println("opensearch", t);
                }
            }
        }
    }

    /**
     * Update a document in OpenSearch
     */
    public <TDocument, TPartialDocument> UpdateResponse<TDocument> update(UpdateRequest<TDocument, TPartialDocument> request, Class<TDocument> tDocumentClass) throws IOException {
        TraceContext ctx = null;
        MethodStepX methodStep = null;
        Throwable thr = null;

        try {
            if (WeaveConf.trace_opensearch_enabled) {
                ctx = TraceContextManager.getLocalContext();
                if (ctx != null) {
                    if (WeaveConf.trace_opensearch_step_method_enabled) {
                        // UPDATE_METHOD_DESCRIPTOR names the two-argument form, matching this
                        // method's request and class parameters.
                        methodStep = createMethodStep(ctx, UPDATE_METHOD_DESCRIPTOR);
                    }
                    if (WeaveConf.trace_opensearch_step_message_enabled) {
                        addUpdateMessageStep(ctx, request);
                    }
                }
            }
        } catch (Throwable t) {
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }

        try {
            // Passed through unchanged, like the other wrappers; the unchecked generic cast adds
            // no runtime type check.
            return (UpdateResponse<TDocument>) OriginMethod.callIOException();
        } catch (IOException e) {
            thr = e;
            throw e;
        } catch (Throwable e) {
            thr = e;
            throw e;
        } finally {
            try {
                if (ctx != null) {
                    if (thr != null && methodStep != null) {
                        methodStep.exception = thr.getMessage();
                    }
                    // Pops the update step on both success and failure.
                    endMethodStep(ctx, methodStep);
                }
            } catch (Throwable t) {
                if (errorCount.get() > 0) {
                    errorCount.decrementAndGet();
                    Logger.println("opensearch", t);
                }
            }
        }
    }

    /**
     * Delete a document from OpenSearch
     */
    public DeleteResponse delete(DeleteRequest request) throws IOException {
        TraceContext ctx = null;
        MethodStepX methodStep = null;
        Throwable thr = null;

        try {
            if (WeaveConf.trace_opensearch_enabled) {
                ctx = TraceContextManager.getLocalContext();
                if (ctx != null) {
                    if (WeaveConf.trace_opensearch_step_method_enabled) {
                        // Delete takes only the request, and its descriptor reflects that single
                        // parameter.
                        methodStep = createMethodStep(ctx, DELETE_METHOD_DESCRIPTOR);
                    }
                    if (WeaveConf.trace_opensearch_step_message_enabled) {
                        addDeleteMessageStep(ctx, request);
                    }
                }
            }
        } catch (Throwable t) {
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }

        try {
            // The delete response is returned exactly as obtained.
            return (DeleteResponse) OriginMethod.callIOException();
        } catch (IOException e) {
            thr = e;
            throw e;
        } catch (Throwable e) {
            thr = e;
            throw e;
        } finally {
            try {
                if (ctx != null) {
                    if (thr != null && methodStep != null) {
                        methodStep.exception = thr.getMessage();
                    }
                    endMethodStep(ctx, methodStep);
                }
            } catch (Throwable t) {
                if (errorCount.get() > 0) {
                    errorCount.decrementAndGet();
                    Logger.println("opensearch", t);
                }
            }
        }
    }

    /**
     * Bulk operations in OpenSearch
     */
    public BulkResponse bulk(BulkRequest request) throws IOException {
        TraceContext ctx = null;
        MethodStepX methodStep = null;
        Throwable thr = null;

        try {
            if (WeaveConf.trace_opensearch_enabled) {
                ctx = TraceContextManager.getLocalContext();
                if (ctx != null) {
                    if (WeaveConf.trace_opensearch_step_method_enabled) {
                        // One step covers the whole bulk request, however many operations it
                        // carries.
                        methodStep = createMethodStep(ctx, BULK_METHOD_DESCRIPTOR);
                    }
                    if (WeaveConf.trace_opensearch_step_message_enabled) {
                        // The bulk message reports counts per kind of operation, not the documents
                        // themselves.
                        addBulkMessageStep(ctx, request);
                    }
                }
            }
        } catch (Throwable t) {
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }

        try {
            // The bulk response is returned as obtained, including any per-item errors it holds;
            // only thrown exceptions are recorded on the step.
            return (BulkResponse) OriginMethod.callIOException();
        } catch (IOException e) {
            thr = e;
            throw e;
        } catch (Throwable e) {
            thr = e;
            throw e;
        } finally {
            try {
                if (ctx != null) {
                    if (thr != null && methodStep != null) {
                        methodStep.exception = thr.getMessage();
                    }
                    // Pops the bulk step on both success and failure.
                    endMethodStep(ctx, methodStep);
                }
            } catch (Throwable t) {
                if (errorCount.get() > 0) {
                    errorCount.decrementAndGet();
                    Logger.println("opensearch", t);
                }
            }
        }
    }

    /**
     * Helper method to create a MethodStepX
     */
    private MethodStepX createMethodStep(TraceContext ctx, String methodDescriptor) {
        try {
            // Returns null instead of a step when the flag is off or an input is missing, and
            // callers treat null as no step to close. The flag is checked again here even though
            // callers test it first.
            if (ctx == null || methodDescriptor == null || !WeaveConf.trace_opensearch_step_method_enabled) {
                return null;
            }

            // For example, the search descriptor yields
            // org.opensearch.client.opensearch.OpenSearchClient.search(...), and the hash of that
            // full text becomes the step's identifier.
            String fullMethodName = CLIENT_CLASS_PREFIX + methodDescriptor;
            int hash = HashUtil.hash(fullMethodName);
            // Registers the mapping from hash to text, so the name can later be resolved from the
            // hash the step carries.
            DataTextAgent.METHOD.add(hash, fullMethodName);

            MethodStepX methodStep = new MethodStepX();
            // The start time comes from the context's elapsed clock, the same clock endMethodStep
            // reads.
            methodStep.start_time = ctx.getElapsedTime();
            methodStep.hash = hash;

            // Pushed last, so a failure earlier in this method leaves the profile untouched and
            // returns null.
            ctx.profile.push(methodStep);
            return methodStep;
        } catch (Throwable t) {
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
            // A null result makes endMethodStep return without touching the context.
            return null;
        }
    }

    /**
     * Helper method to end a MethodStepX
     */
    private void endMethodStep(TraceContext ctx, MethodStepX methodStep) {
        try {
            // A null step means none was pushed, so there is nothing to pop or count.
            if (ctx == null || methodStep == null) {
                return;
            }

            // Example: a step started at elapsed time 120 and ended at 155 gets elapsed 35, and 35
            // is also added to the context's method_time.
            methodStep.elapsed = ctx.getElapsedTime() - methodStep.start_time;
            // The counters are updated before the pop, so they already include this step if
            // popping fails.
            ctx.method_count++;
            ctx.method_time += methodStep.elapsed;
            ctx.profile.pop(methodStep);
        } catch (Throwable t) {
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }
    }

    /**
     * Add a trace message for index operation
     */
    private <TDocument> void addIndexMessageStep(TraceContext ctx, IndexRequest<TDocument> request) {
        try {
            // All fields are read up front. A null index is appended as the text null, while the
            // optional id, document, routing and pipeline lines are left out when absent.
            String index = request.index();
            String id = request.id();
            TDocument document = request.document();
            String routing = request.routing();
            String pipeline = request.pipeline();

            StringBuilder desc = new StringBuilder();
            // Both branches emit the same lines. The beautified one pads each label so values
            // start at the same column, for example "index:     logs".
            if (WeaveConf.trace_opensearch_step_message_beautify_enabled) {
                desc.append("operation: index").append("\n");
                desc.append("index:     ").append(index).append("\n");
                if (id != null) {
                    desc.append("id:        ").append(id).append("\n");
                }
                if (document != null) {
                    // Only the simple class name of the document is logged, not its contents.
                    desc.append("doc_type:  ").append(document.getClass().getSimpleName()).append("\n");
                }
                if (routing != null) {
                    desc.append("routing:   ").append(routing).append("\n");
                }
                if (pipeline != null) {
                    desc.append("pipeline:  ").append(pipeline).append("\n");
                }
            } else {
                desc.append("operation: index").append("\n");
                desc.append("index: ").append(index).append("\n");
                if (id != null) {
                    desc.append("id: ").append(id).append("\n");
                }
                if (document != null) {
                    desc.append("doc_type: ").append(document.getClass().getSimpleName()).append("\n");
                }
                if (routing != null) {
                    desc.append("routing: ").append(routing).append("\n");
                }
                if (pipeline != null) {
                    desc.append("pipeline: ").append(pipeline).append("\n");
                }
            }

            // Emitted under the title OpenSearch Index, with each line built above ending in a
            // newline.
            TxMessage.trace("OpenSearch Index", desc.toString());
        } catch (Throwable t) {
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }
    }

    /**
     * Add a trace message for search operation
     */
    private void addSearchMessageStep(TraceContext ctx, SearchRequest request) {
        try {
            List<String> indices = request.index();
            // A null index list is shown as _all. For example, indices [a, b] are joined as "a,
            // b".
            String[] indexArray = indices != null ? indices.toArray(new String[0]) : new String[]{"_all"};
            Integer size = request.size();
            Integer from = request.from();
            TrackHits trackTotalHits = request.trackTotalHits();
            String routing = request.routing();

            StringBuilder desc = new StringBuilder();
            if (WeaveConf.trace_opensearch_step_message_beautify_enabled) {
                desc.append("operation: search").append("\n");
                desc.append("indices:   ").append(String.join(", ", indexArray)).append("\n");
                if (size != null) {
                    desc.append("size:      ").append(size).append("\n");
                }
                if (from != null) {
                    desc.append("from:      ").append(from).append("\n");
                }
                if (trackTotalHits != null) {
                    // track_hits has no space after the colon in either mode, and its value is
                    // whatever TrackHits' toString gives.
                    desc.append("track_hits:").append(trackTotalHits).append("\n");
                }
                if (routing != null) {
                    desc.append("routing:   ").append(routing).append("\n");
                }
            } else {
                desc.append("operation: search").append("\n");
                desc.append("indices: ").append(String.join(", ", indexArray)).append("\n");
                if (size != null) {
                    desc.append("size: ").append(size).append("\n");
                }
                if (from != null) {
                    desc.append("from: ").append(from).append("\n");
                }
                if (trackTotalHits != null) {
                    desc.append("track_hits:").append(trackTotalHits).append("\n");
                }
                if (routing != null) {
                    desc.append("routing: ").append(routing).append("\n");
                }
            }

            // Emitted under the title OpenSearch Search.
            TxMessage.trace("OpenSearch Search", desc.toString());
        } catch (Throwable t) {
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }
    }

    /**
     * Add a trace message for update operation
     */
    private <TDocument, TPartialDocument> void addUpdateMessageStep(TraceContext ctx, UpdateRequest<TDocument, TPartialDocument> request) {
        try {
            String index = request.index();
            String id = request.id();
            // doc is the partial document; as with index, only its class name is logged.
            TPartialDocument doc = request.doc();
            Boolean docAsUpsert = request.docAsUpsert();
            String routing = request.routing();
            Integer retryOnConflict = request.retryOnConflict();

            StringBuilder desc = new StringBuilder();
            if (WeaveConf.trace_opensearch_step_message_beautify_enabled) {
                desc.append("operation: update").append("\n");
                desc.append("index:     ").append(index).append("\n");
                // id is appended even when null, showing as the text null, unlike index, where the
                // id line is optional.
                desc.append("id:        ").append(id).append("\n");
                if (doc != null) {
                    desc.append("doc_type:  ").append(doc.getClass().getSimpleName()).append("\n");
                }
                if (docAsUpsert != null) {
                    desc.append("upsert:    ").append(docAsUpsert).append("\n");
                }
                if (routing != null) {
                    desc.append("routing:   ").append(routing).append("\n");
                }
                if (retryOnConflict != null) {
                    // retryOnConflict appears only when set on the request.
                    desc.append("retry:     ").append(retryOnConflict).append("\n");
                }
            } else {
                desc.append("operation: update").append("\n");
                desc.append("index: ").append(index).append("\n");
                desc.append("id: ").append(id).append("\n");
                if (doc != null) {
                    desc.append("doc_type: ").append(doc.getClass().getSimpleName()).append("\n");
                }
                if (docAsUpsert != null) {
                    desc.append("upsert: ").append(docAsUpsert).append("\n");
                }
                if (routing != null) {
                    desc.append("routing: ").append(routing).append("\n");
                }
                if (retryOnConflict != null) {
                    desc.append("retry: ").append(retryOnConflict).append("\n");
                }
            }

            // Emitted under the title OpenSearch Update.
            TxMessage.trace("OpenSearch Update", desc.toString());
        } catch (Throwable t) {
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }
    }

    /**
     * Add a trace message for delete operation
     */
    private void addDeleteMessageStep(TraceContext ctx, DeleteRequest request) {
        try {
            String index = request.index();
            String id = request.id();
            String routing = request.routing();

            StringBuilder desc = new StringBuilder();
            if (WeaveConf.trace_opensearch_step_message_beautify_enabled) {
                desc.append("operation: delete").append("\n");
                desc.append("index:     ").append(index).append("\n");
                // index and id are always written; only routing is optional here.
                desc.append("id:        ").append(id).append("\n");
                if (routing != null) {
                    desc.append("routing:   ").append(routing).append("\n");
                }
            } else {
                desc.append("operation: delete").append("\n");
                desc.append("index: ").append(index).append("\n");
                desc.append("id: ").append(id).append("\n");
                if (routing != null) {
                    desc.append("routing: ").append(routing).append("\n");
                }
            }

            // Emitted under the title OpenSearch Delete.
            TxMessage.trace("OpenSearch Delete", desc.toString());
        } catch (Throwable t) {
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }
    }

    /**
     * Add a trace message for bulk operation
     */
    private void addBulkMessageStep(TraceContext ctx, BulkRequest request) {
        try {
            // A null operations list counts as 0 and skips the per-kind breakdown, so only the
            // operation and count lines are emitted.
            int operationCount = request.operations() != null ? request.operations().size() : 0;
            List<BulkOperation> operations = request.operations();

            StringBuilder desc = new StringBuilder();
            if (WeaveConf.trace_opensearch_step_message_beautify_enabled) {
                desc.append("operation: bulk").append("\n");
                desc.append("count:     ").append(operationCount).append("\n");

                if (operations != null && !operations.isEmpty()) {
                    int indexCount = 0;
                    int updateCount = 0;
                    int deleteCount = 0;
                    int createCount = 0;

                    // Each operation is counted once, under the first kind that matches, checked
                    // in the order index, update, delete, create. An operation matching none is
                    // still in count but in no breakdown. Example: 3 index and 1 delete give count
                    // 4, index_ops 3 and delete_ops 1, with no create or update line.
                    for (BulkOperation op : operations) {
                        if (op.isIndex()) indexCount++;
                        else if (op.isUpdate()) updateCount++;
                        else if (op.isDelete()) deleteCount++;
                        else if (op.isCreate()) createCount++;
                    }

                    // Zero counts are omitted, and lines appear in the order index, create,
                    // update, delete, which differs from the checking order.
                    if (indexCount > 0) {
                        desc.append("index_ops: ").append(indexCount).append("\n");
                    }
                    if (createCount > 0) {
                        // In this branch, create_ops, update_ops and delete_ops have no space
                        // after the colon, since the label already fills the padded column.
                        desc.append("create_ops:").append(createCount).append("\n");
                    }
                    if (updateCount > 0) {
                        desc.append("update_ops:").append(updateCount).append("\n");
                    }
                    if (deleteCount > 0) {
                        desc.append("delete_ops:").append(deleteCount).append("\n");
                    }
                }
            } else {
                desc.append("operation: bulk").append("\n");
                desc.append("count: ").append(operationCount).append("\n");

                if (operations != null && !operations.isEmpty()) {
                    int indexCount = 0;
                    int updateCount = 0;
                    int deleteCount = 0;
                    int createCount = 0;

                    // Same counting as the beautified branch; only the label spacing differs.
                    for (BulkOperation op : operations) {
                        if (op.isIndex()) indexCount++;
                        else if (op.isUpdate()) updateCount++;
                        else if (op.isDelete()) deleteCount++;
                        else if (op.isCreate()) createCount++;
                    }

                    if (indexCount > 0) {
                        desc.append("index_ops: ").append(indexCount).append("\n");
                    }
                    if (createCount > 0) {
                        desc.append("create_ops: ").append(createCount).append("\n");
                    }
                    if (updateCount > 0) {
                        desc.append("update_ops: ").append(updateCount).append("\n");
                    }
                    if (deleteCount > 0) {
                        desc.append("delete_ops: ").append(deleteCount).append("\n");
                    }
                }
            }

            // Emitted under the title OpenSearch Bulk, whichever formatting branch ran.
            TxMessage.trace("OpenSearch Bulk", desc.toString());
        } catch (Throwable t) {
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }
    }
}
