/*
 * Traces the OpenSearch client's RestClient-based transport, which builds a low-level Request and
 * converts a low-level Response. performRequest opens an HTTP call step, plus an optional method
 * step, when the current thread has a trace context. It runs the original call and closes the
 * steps in its finally block. Body and response details arrive by side channel:
 * prepareLowLevelRequest and getHighLevelResponse each write one thread-local during the original
 * call on that thread, and performRequest reads and then clears both. Every hook swallows its own
 * failures so that tracing does not change what the client returns or throws.
 */
package org.opensearch.client.transport.rest_client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.entity.BufferedHttpEntity;
import org.opensearch.client.Request;
import org.opensearch.client.Response;
import org.opensearch.client.transport.Endpoint;
import org.opensearch.client.transport.TransportOptions;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.opensearch.OpenSearchTraceUtil;
import valvadex.opensearch.WeaveConf;
import valvadex.util.HashUtil;

/**
 * OpenSearch RestClientTransport Weaving
 * 
 * performRequest 메서드를 hook하여:
 * - Request body 추출
 * - Response data 추출 (host, statusCode, statusReason)
 * - MethodStep 및 HttpcStep 생성
 */
@Weaving
public class RestClientTransport {

    /**
     * Error-log budget for this class. A failure is logged only while the counter is above zero,
     * and each log lowers it, so ten sequential failures use up the budget.
     */
    private static final AtomicInteger errorCount = new AtomicInteger(10);
    private static final String CLASS_NAME = "org.opensearch.client.transport.rest_client.RestClientTransport";
    private static final String PERFORM_REQUEST_METHOD_DESCRIPTOR =
        "performRequest(Ljava/lang/Object;Lorg/opensearch/client/transport/Endpoint;Lorg/opensearch/client/transport/TransportOptions;)Ljava/lang/Object;";
    private static final String DRIVER_NAME = "OpenSearch";
    /**
     * Padding with spaces makes "path:" and "body:" as wide as "method: ", so the values line up
     * when beautify is on.
     */
    private static final String LABEL_METHOD_BEAUTIFY = "method: ";
    private static final String LABEL_PATH_BEAUTIFY = "path:   ";
    private static final String LABEL_BODY_BEAUTIFY = "body:   ";
    /**
     * Compact variant: one space after each colon, so the values do not line up.
     */
    private static final String LABEL_METHOD = "method: ";
    private static final String LABEL_PATH = "path: ";
    private static final String LABEL_BODY = "body: ";
    private static final String NEWLINE = "\n";
    /**
     * Per-thread request body, either the entity text (possibly truncated) or a size placeholder.
     * It is set only when query capture is on, and removed at the end of performRequest.
     */
    private static final ThreadLocal<String> requestBodyHolder = new ThreadLocal<String>();
    /**
     * Per-thread status and host snapshot, written by getHighLevelResponse and consumed once by
     * performRequest.
     */
    private static final ThreadLocal<ResponseData> responseDataHolder = new ThreadLocal<ResponseData>();

    /**
     * Value holder for the four response fields. Its defaults (0, null, empty host, 0) mark values
     * the response did not provide.
     */
    private static class ResponseData {
        final int statusCode;
        final String statusReason;
        final String host;
        final int port;
        ResponseData(int statusCode, String statusReason, String host, int port) {
            this.statusCode = statusCode;
            this.statusReason = statusReason;
            this.host = host;
            this.port = port;
        }
    }
    
    /**
     * prepareLowLevelRequest() hook - Request body 추출
     */
    private <RequestT> Request prepareLowLevelRequest(RequestT request, Endpoint<RequestT, ?, ?> endpoint,
            TransportOptions options) {
        // The request the original method builds is returned as is; capture happens only after it
        // exists.
        Request clientReq = (Request) OriginMethod.call();
        
        // Request body 추출
        try {
            // With tracing or query capture off, no body is extracted and the entity is not read.
            if (WeaveConf.trace_opensearch_enabled && WeaveConf.trace_opensearch_query_enabled && clientReq != null) {
                String requestBody = extractRequestBody(clientReq);
                // Stores only a non-null result, so a missing entity leaves no body line in the
                // message step.
                if (requestBody != null) {
                    requestBodyHolder.set(requestBody);
                }
            }
        } catch (Throwable t) {
            // On failure the holder is cleared, so a body from an earlier request on this thread
            // cannot be shown instead.
            try { requestBodyHolder.remove(); } catch (Throwable inner) {
                if (errorCount.get() > 0) { errorCount.decrementAndGet(); Logger.println("opensearch", inner); }
            }
            if (errorCount.get() > 0) { errorCount.decrementAndGet(); Logger.println("opensearch", t); }
        }
        return clientReq;
    }
    
    /**
     * Request에서 Body 추출
     */
    private String extractRequestBody(Request request) {
        if (request == null) return null;
        
        try {
            HttpEntity entity = request.getEntity();
            if (entity == null) return null;
            
            // Writing out a non-repeatable entity would consume content the client still has to
            // send, so only repeatable or buffered entities are read.
            if (entity.isRepeatable() || entity instanceof BufferedHttpEntity) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                entity.writeTo(baos);
                // Always decoded as UTF-8, not in the charset the entity declares.
                String body = baos.toString("UTF-8");
                
                // 크기 제한
                if (body != null && body.length() > WeaveConf.trace_opensearch_query_max_size) {
                    // Cut to max_size characters plus a marker; with a max of 3, "{\"a\":1}"
                    // becomes "{\"a... (truncated)".
                    body = body.substring(0, WeaveConf.trace_opensearch_query_max_size) + "... (truncated)";
                }
                return body;
            } else {
                // Placeholder text with the declared length, which is -1 when the length is
                // unknown.
                return "[Non-repeatable entity, size=" + entity.getContentLength() + "]";
            }
        } catch (Throwable t) {
            if (errorCount.get() > 0) { errorCount.decrementAndGet();
                Logger.println("opensearch", "Failed to extract body: " + t.getMessage());
            }
            // Returning null on any read error means no body is stored.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private <ResponseT, ErrorT> ResponseT getHighLevelResponse(Response clientResp, Endpoint<?, ResponseT, ErrorT> endpoint)
            throws IOException {
        // Captures the response details first, then delegates, so a capture failure cannot block
        // the conversion.
        try {
                if (clientResp != null) {
                    int statusCode = 0;
                    String statusReason = null;
                    // An empty host tells performRequest that the answering node is unknown, and
                    // the step keeps its initial host.
                    String host = "";
                    int port = 0;

                    // getStatusLine
                    if (clientResp.getStatusLine() != null) {
                        // Status code and reason phrase come from the low-level status line; they
                        // stay 0 and null without it.
                        statusCode = clientResp.getStatusLine().getStatusCode();
                        statusReason = clientResp.getStatusLine().getReasonPhrase();
                    }

                    if (clientResp.getHost() != null) {
                        HttpHost httpHost = clientResp.getHost();
                        host = httpHost.getHostName();
                        port = httpHost.getPort();
                    }

                    // Overwrites any earlier snapshot on this thread; performRequest removes it
                    // after reading.
                    responseDataHolder.set(new ResponseData(statusCode, statusReason, host, port));
                }
        } catch (Throwable t) {
            // Clears a partial or stale snapshot so performRequest does not report another
            // response's status.
            try { responseDataHolder.remove(); } catch (Throwable inner) { 
                if (errorCount.get() > 0) { errorCount.decrementAndGet(); Logger.println("opensearch", inner); }
            }
            if (errorCount.get() > 0) { errorCount.decrementAndGet(); Logger.println("opensearch", t); }
        }
        
        // Delegates outside the capture try, so the caller sees the original result or IOException
        // unchanged.
        return (ResponseT) OriginMethod.callIOException();
    }

    @SuppressWarnings("unchecked")
    public <RequestT, ResponseT, ErrorT> ResponseT performRequest(RequestT request,
            Endpoint<RequestT, ResponseT, ErrorT> endpoint,
            TransportOptions options) throws IOException {
        // Kept outside the setup try so the finally block can tell which steps exist; a null step
        // is simply not closed.
        TraceContext ctx = null;
        MethodStepX methodStep = null;
        HttpcStepX httpStep = null;
        Throwable throwable = null;
        String method = null;
        String path = null;

        try {
            // Tracing off or no local context leaves ctx null; the original call still runs below.
            if (WeaveConf.trace_opensearch_enabled) {
                ctx = TraceContextManager.getLocalContext();

                if (ctx != null) {
                    // Read from the endpoint before sending, since the message step shows the
                    // method and URL the client asked for.
                    method = endpoint.method(request);
                    path = endpoint.requestUrl(request);

                    // MethodStep 생성
                    if (WeaveConf.trace_opensearch_step_method_enabled) {
                        // Pushed before the HTTP step starts, so the finally block ends the HTTP
                        // step first and then pops this one.
                        methodStep = createMethodStep(ctx, PERFORM_REQUEST_METHOD_DESCRIPTOR);
                    }

                    // 실제 네트워크 호출용 HttpcStep 시작
                    // 호스트 정보는 perform request method 호출 전 시점엔 알 수 없으므로, node selector 처리 및 정상 응답 이후 host 값 설정
                    long stepId = TraceContext.getNextCallerStepId();
                    // The node is chosen only during the call, so the step opens with an empty
                    // host and port 0 and is updated from the response snapshot afterwards.
                    httpStep = OpenSearchTraceUtil.startRealHttpCall(ctx, 
                        DRIVER_NAME,
                        "", //host
                        0, //port
                        path, stepId);
                }
            }
        } catch (Throwable t) {
            // Setup errors are logged within the budget and otherwise ignored; the request
            // proceeds.
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }

        // Reached even if setup failed. With ctx null (tracing off or no local trace) the finally
        // block skips all tracing and only clears the holders.
        try {
            // The outcome of the original call is noted for the steps, then returned or rethrown
            // as is.
            return (ResponseT) OriginMethod.callIOException();
        } catch (IOException e) {
            throwable = e;
            throw e;
        } catch (Throwable t) {
            throwable = t;
            throw t;
        } finally {
            try {
                // Steps are closed only for a traced call; the holders are cleared on both paths.
                if (ctx != null) {
                    // Message step
                    if (WeaveConf.trace_opensearch_step_message_enabled) {
                        // Rechecks query capture here, so a body is shown only if capture is still
                        // on when the call ends.
                        String requestBody = WeaveConf.trace_opensearch_query_enabled ? requestBodyHolder.get() : null;
                        addMessageStep(ctx, method, path, requestBody);
                    }

                    // ThreadLocal 및 response 정보 추출
                    ResponseData responseData = responseDataHolder.get();

                    // ThreadLocal 정리
                    requestBodyHolder.remove();
                    // The snapshot is already in a local, so clearing now leaves the thread clean
                    // even if closing a step throws.
                    responseDataHolder.remove();

                    // HttpcStep 종료
                    if (httpStep != null) {
                        // The host is updated only for a non-empty host from the snapshot;
                        // otherwise the step keeps its empty host and port 0.
                        if (responseData != null && responseData.host != null && responseData.host.length() > 0) {
                            OpenSearchTraceUtil.updateHttpCallHost(ctx, httpStep, responseData.host, responseData.port);
                        }
                        
                        int statusCode = 0;
                        String statusReason = null;

                        // Status selection: a thrown exception gives 0 and its message; else a
                        // snapshot gives its code and reason, for example 404 and "Not Found";
                        // else 0 and null.
                        if (throwable != null) {
                            // 예외 발생
                            statusCode = 0;
                            statusReason = throwable.getMessage();
                        } else if (responseData != null) {
                            // 성공 or HTTP 에러 응답
                            statusCode = responseData.statusCode;
                            statusReason = responseData.statusReason;
                        }
                        
                        // The exception, if any, is passed along with the status so the HTTP step
                        // records both.
                        OpenSearchTraceUtil.endRealHttpCall(ctx, httpStep, statusCode, statusReason, throwable);
                    }

                    // MethodStep 종료
                    if (methodStep != null) {
                        // exception은 Throwable의 message만 저장 (Response는 저장하지 않음)
                        if (throwable != null) {
                            // Stores the message text only, not the exception object.
                            methodStep.exception = throwable.getMessage();
                        }
                        // Closed last, after the HTTP step, to keep push and pop in stack order.
                        endMethodStep(ctx, methodStep);
                    }
                } else {
                    // An untraced call clears the holders too, so a reused thread does not hand
                    // its body or host to a later traced call.
                    cleanup();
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
     * MethodStep 생성
     */
    private MethodStepX createMethodStep(TraceContext ctx, String methodDescriptor) {
        try {
            // Null here means performRequest has no method step to end.
            if (ctx == null || methodDescriptor == null || !WeaveConf.trace_opensearch_step_method_enabled) {
                return null;
            }

            // Class name plus the JVM descriptor identifies the method; the text is registered
            // under its hash, and the step stores only the hash.
            String fullMethodName = CLASS_NAME + "." + methodDescriptor;
            int hash = HashUtil.hash(fullMethodName);
            DataTextAgent.METHOD.add(hash, fullMethodName);

            MethodStepX methodStep = new MethodStepX();
            // Measured on the trace's elapsed clock, so endMethodStep can subtract to get the
            // duration.
            methodStep.start_time = ctx.getElapsedTime();
            methodStep.hash = hash;

            // 스택에 추가
            ctx.profile.push(methodStep);

            return methodStep;
        } catch (Throwable t) {
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
            return null;
        }
    }

    /**
     * MethodStep 종료
     */
    private void endMethodStep(TraceContext ctx, MethodStepX methodStep) {
        try {
            if (ctx == null || methodStep == null) {
                return;
            }

            // 실행 시간 계산
            methodStep.elapsed = ctx.getElapsedTime() - methodStep.start_time;

            // 프로파일에 추가
            ctx.method_count++;
            // The trace totals grow by one call and by this step's elapsed time; a step from 200
            // to 260 adds 60 to method_time.
            ctx.method_time += methodStep.elapsed;

            // Removes the same step object that createMethodStep pushed.
            ctx.profile.pop(methodStep);
        } catch (Throwable t) {
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }
    }

    /**
     * Method + Path + 선택적 Body (APM 화면 표시용)
     */
    private void addMessageStep(TraceContext ctx, String method, String path, String requestBody) {
        try {
            StringBuilder desc = new StringBuilder();

            // The two branches differ only in label padding; each line ends with a newline.
            if (WeaveConf.trace_opensearch_step_message_beautify_enabled) {
                desc.append(LABEL_METHOD_BEAUTIFY).append(method).append(NEWLINE);
                desc.append(LABEL_PATH_BEAUTIFY).append(path).append(NEWLINE);
                // The body line needs query capture on and a captured body; a placeholder such as
                // "[Non-repeatable entity, size=-1]" also counts as a body.
                if (WeaveConf.trace_opensearch_query_enabled && requestBody != null) {
                    desc.append(LABEL_BODY_BEAUTIFY).append(requestBody).append(NEWLINE);
                }
            } else {
                desc.append(LABEL_METHOD).append(method).append(NEWLINE);
                desc.append(LABEL_PATH).append(path).append(NEWLINE);
                if (WeaveConf.trace_opensearch_query_enabled && requestBody != null) {
                    desc.append(LABEL_BODY).append(requestBody).append(NEWLINE);
                }
            }

            // Records the built text under the title "OpenSearch Request".
            TxMessage.trace("OpenSearch Request", desc.toString());
        } catch (Throwable t) {
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }
    }

    /**
     * ThreadLocal 정리 메서드
     */
    public static void cleanup() {
        // Clears both holders on the current thread, after an untraced performRequest or for callers outside it.
        requestBodyHolder.remove();
        // Removing an already-empty holder does nothing, so extra calls are harmless.
        responseDataHolder.remove();
    }
}
