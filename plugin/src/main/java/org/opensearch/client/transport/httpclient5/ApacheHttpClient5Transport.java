/*
 * Traces the OpenSearch client's Apache HttpClient 5 transport: each performRequest on a thread
 * with a trace context records an optional method step, a step for the outbound HTTP call and an
 * optional message step. Two helper hooks pass data in through thread-locals on the same thread.
 * prepareLowLevelRequest stores the request body, and prepareResponse stores the status line and
 * the host that answered. performRequest reads both in its finally block, after the original call
 * returns or throws, and then clears them, so a hook must run on that thread before then to be
 * seen. Tracing errors are caught and logged; they are not passed to the caller.
 */
package org.opensearch.client.transport.httpclient5;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.BufferedHttpEntity;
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
 * OpenSearch ApacheHttpClient5Transport APM Trace
 */
@Weaving
public class ApacheHttpClient5Transport {

    /**
     * Shared error-log budget. Each failure checks that the counter is above zero, lowers it and
     * then logs, so after ten failures in turn this class logs nothing more.
     */
    private static final AtomicInteger errorCount = new AtomicInteger(10);
    private static final String CLASS_NAME = "org.opensearch.client.transport.httpclient5.ApacheHttpClient5Transport";
    private static final String PERFORM_REQUEST_METHOD_DESCRIPTOR =
        "performRequest(Ljava/lang/Object;Lorg/opensearch/client/transport/Endpoint;Lorg/opensearch/client/transport/TransportOptions;)Ljava/lang/Object;";
    private static final String DRIVER_NAME = "OpenSearch";
    /**
     * The beautify labels pad "path:" and "body:" to the eight characters of "method: ", so all
     * three values start in the same column.
     */
    private static final String LABEL_METHOD_BEAUTIFY = "method: ";
    private static final String LABEL_PATH_BEAUTIFY = "path:   ";
    private static final String LABEL_BODY_BEAUTIFY = "body:   ";
    /**
     * The compact labels put a single space after each colon.
     */
    private static final String LABEL_METHOD = "method: ";
    private static final String LABEL_PATH = "path: ";
    private static final String LABEL_BODY = "body: ";
    private static final String NEWLINE = "\n";
    /**
     * Holds the body captured by prepareLowLevelRequest: the text, possibly truncated, or a
     * placeholder for a non-repeatable entity. performRequest reads and removes it on the same
     * thread.
     */
    private static final ThreadLocal<String> requestBodyHolder = new ThreadLocal<String>();
    /**
     * Stays unset when prepareResponse did not run on this thread or got a null response;
     * performRequest then closes the HTTP step with status 0.
     */
    private static final ThreadLocal<ResponseData> responseDataHolder = new ThreadLocal<ResponseData>();

    /**
     * Snapshot of the only response fields needed to close the HTTP step. Status and port stay 0
     * and host stays empty when the response lacked them.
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
    private <RequestT> HttpUriRequestBase prepareLowLevelRequest(RequestT request, Endpoint<RequestT, ?, ?> endpoint,
            ApacheHttpClient5Options options) {
        // The original method's request is obtained first and returned unchanged, whether or not
        // body capture succeeds.
        HttpUriRequestBase clientReq = (HttpUriRequestBase) OriginMethod.call();
        
        // Request body 추출
        try {
            // Capture needs both tracing and query capture turned on; otherwise nothing is stored
            // for performRequest.
            if (WeaveConf.trace_opensearch_enabled && WeaveConf.trace_opensearch_query_enabled && clientReq != null) {
                String requestBody = extractRequestBody(clientReq);
                // A null result (no entity, or a read failure) stores nothing, and the message
                // step then has no body line.
                if (requestBody != null) {
                    requestBodyHolder.set(requestBody);
                }
            }
        } catch (Throwable t) {
            // Drops any body left on the thread, so a failed capture is never shown as this
            // request's body.
            try { requestBodyHolder.remove(); } catch (Throwable inner) {
                if (errorCount.get() > 0) { errorCount.decrementAndGet(); Logger.println("opensearch", inner); }
            }
            if (errorCount.get() > 0) { errorCount.decrementAndGet(); Logger.println("opensearch", t); }
        }
        return clientReq;
    }
    
    /**
     * HttpUriRequestBase에서 Body 추출
     */
    private String extractRequestBody(HttpUriRequestBase request) {
        if (request == null) return null;
        
        try {
            HttpEntity entity = request.getEntity();
            if (entity == null) return null;
            
            // Only repeatable or buffered entities are written out, because their content can be
            // written again and the client can still send it.
            if (entity.isRepeatable() || entity instanceof BufferedHttpEntity) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                entity.writeTo(baos);
                // Decodes the bytes as UTF-8 whatever charset the entity declares.
                String body = baos.toString("UTF-8");
                
                // 크기 제한
                if (body != null && body.length() > WeaveConf.trace_opensearch_query_max_size) {
                    // Keeps the first max_size characters and marks the cut; with a max of 5,
                    // "abcdefgh" becomes "abcde... (truncated)".
                    body = body.substring(0, WeaveConf.trace_opensearch_query_max_size) + "... (truncated)";
                }
                return body;
            } else {
                // A streamed entity is not read; only its length is shown, which the entity
                // reports as -1 when it is unknown.
                return "[Non-repeatable entity, size=" + entity.getContentLength() + "]";
            }
        } catch (Throwable t) {
            if (errorCount.get() > 0) { errorCount.decrementAndGet();
                Logger.println("opensearch", "Failed to extract body: " + t.getMessage());
            }
            // A failure yields null, so the caller stores no body.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private <ResponseT, ErrorT> ResponseT prepareResponse(Response clientResp, Endpoint<?, ResponseT, ErrorT> endpoint) 
            throws IOException {
        // Captures the status line and the answering host before the original conversion runs.
        // performRequest needs the host because the node is not known when the HTTP step starts.
        try {
            if (clientResp != null) {
                int statusCode = 0;
                String statusReason = null;
                // Host defaults to empty, which performRequest treats as unknown and leaves the
                // step's host as it was.
                String host = "";
                int port = 0;

                // getStatusLine
                if (clientResp.getStatusLine() != null) {
                    statusCode = clientResp.getStatusLine().getStatusCode();
                    statusReason = clientResp.getStatusLine().getReasonPhrase();
                }

                if (clientResp.getHost() != null) {
                    HttpHost httpHost = clientResp.getHost();
                    host = httpHost.getHostName();
                    port = httpHost.getPort();
                }

                // One snapshot per response; a later response on the same thread overwrites it
                // until performRequest removes it.
                responseDataHolder.set(new ResponseData(statusCode, statusReason, host, port));
            }
        } catch (Throwable t) {
            try { responseDataHolder.remove(); } catch (Throwable inner) {
                if (errorCount.get() > 0) { errorCount.decrementAndGet(); Logger.println("opensearch", inner); }
            }
            if (errorCount.get() > 0) { errorCount.decrementAndGet(); Logger.println("opensearch", t); }
        }

        // The original conversion runs outside the capture try, so its result and any IOException
        // reach the caller unchanged.
        return (ResponseT) OriginMethod.callIOException();
    }

    @SuppressWarnings("unchecked")
    public <RequestT, ResponseT, ErrorT> ResponseT performRequest(RequestT request, Endpoint<RequestT, ResponseT, ErrorT> endpoint, TransportOptions options)
            throws IOException {
        // Declared before setup so the finally block can tell which steps were started; each stays
        // null when its setup was skipped or failed.
        TraceContext ctx = null;
        MethodStepX methodStep = null;
        HttpcStepX httpStep = null;
        Throwable throwable = null;
        String method = null;
        String path = null;

        try {
            // With tracing off, ctx stays null and the call runs untraced.
            if (WeaveConf.trace_opensearch_enabled) {
                ctx = TraceContextManager.getLocalContext();

                if (ctx != null) {
                    // Method and path are read from the endpoint before the call, so the message
                    // step and the HTTP step both describe the request as the endpoint builds it.
                    method = endpoint.method(request);
                    path = endpoint.requestUrl(request);

                    // MethodStep 생성
                    if (WeaveConf.trace_opensearch_step_method_enabled) {
                        // The method step starts before the HTTP step and ends after it in the
                        // finally block, which keeps the profile's push and pop in order.
                        methodStep = createMethodStep(ctx, PERFORM_REQUEST_METHOD_DESCRIPTOR);
                    }

                    // 실제 네트워크 호출용 HttpcStep 시작
                    // 호스트 정보는 perform request method 호출 전 시점엔 알 수 없으므로, node selector 처리 및 정상 응답 이후 host 값 설정
                    long stepId = TraceContext.getNextCallerStepId();
                    // Host and port start as empty and 0 because the node is chosen during the
                    // call; updateHttpCallHost fills them in from the response snapshot.
                    httpStep = OpenSearchTraceUtil.startRealHttpCall(ctx, 
                        DRIVER_NAME,
                        "", //host
                        0, //port
                        path, stepId);
                }
            }
        } catch (Throwable t) {
            // A setup failure only costs tracing for this call; the original request still runs
            // below.
            if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }

        // Runs even if setup failed. ctx stays null when tracing is off or no local trace exists,
        // and the finally block then only clears the holders.
        try {
            // Any exception from the original call is recorded for the steps and then rethrown
            // unchanged.
            return (ResponseT) OriginMethod.callIOException();
        } catch (IOException e) {
            throwable = e;
            throw e;
        } catch (Throwable t) {
            throwable = t;
            throw t;
        } finally {
            try {
                // Only a traced call closes steps, but both branches clear the thread-local
                // holders.
                if (ctx != null) {
                    // Message step
                    if (WeaveConf.trace_opensearch_step_message_enabled) {
                        // The body is passed only if query capture is still on at this point, so
                        // turning it off during a request hides a body that was already captured.
                        String requestBody = WeaveConf.trace_opensearch_query_enabled ? requestBodyHolder.get() : null;
                        addMessageStep(ctx, method, path, requestBody);
                    }

                    // ThreadLocal 및 response 정보 추출
                    ResponseData responseData = responseDataHolder.get();

                    // ThreadLocal 정리
                    requestBodyHolder.remove();
                    // Both holders are read into locals before removal, so the rest of the block
                    // works on this request's values and the thread is left empty even if a later
                    // step throws.
                    responseDataHolder.remove();

                    // HttpcStep 종료
                    if (httpStep != null) {
                        // Skips the host update when there is no snapshot or its host is empty,
                        // leaving the empty host the step started with.
                        if (responseData != null && responseData.host != null && responseData.host.length() > 0) {
                            OpenSearchTraceUtil.updateHttpCallHost(ctx, httpStep, responseData.host, responseData.port);
                        }
                        
                        int statusCode = 0;
                        String statusReason = null;

                        // An exception takes priority over any snapshot: status 0, with the
                        // exception message as the reason. With neither an exception nor a
                        // snapshot, the status is 0 and the reason null.
                        if (throwable != null) {
                            // 예외 발생
                            statusCode = 0;
                            statusReason = throwable.getMessage();
                        } else if (responseData != null) {
                            // 성공 or HTTP 에러 응답
                            statusCode = responseData.statusCode;
                            statusReason = responseData.statusReason;
                        }
                        
                        OpenSearchTraceUtil.endRealHttpCall(ctx, httpStep, statusCode, statusReason, throwable);
                    }

                    // MethodStep 종료
                    if (methodStep != null) {
                        // exception은 Throwable의 message만 저장 (Response는 저장하지 않음)
                        if (throwable != null) {
                            // Only the exception message is kept on the method step.
                            methodStep.exception = throwable.getMessage();
                        }
                        // Ended after the HTTP step, so the profile pops in reverse order of the
                        // pushes.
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
            // Returns null when the context or descriptor is missing or method steps are off, and
            // performRequest then skips ending it.
            if (ctx == null || methodDescriptor == null || !WeaveConf.trace_opensearch_step_method_enabled) {
                return null;
            }

            // The full name is registered under its hash, so the step carries only the int.
            String fullMethodName = CLASS_NAME + "." + methodDescriptor;
            int hash = HashUtil.hash(fullMethodName);
            DataTextAgent.METHOD.add(hash, fullMethodName);

            MethodStepX methodStep = new MethodStepX();
            // Start time is the trace's elapsed time, so the difference taken in endMethodStep is
            // the step's duration in the same units.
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
            // Adds this call to the trace's method totals; a step started at 120 and ended at 150
            // has an elapsed of 30, and method_time grows by 30.
            ctx.method_time += methodStep.elapsed;

            // Pops this specific step, matching the push in createMethodStep.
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

            // Both layouts write the method, the path and an optional body, one per line; beautify
            // only changes the label padding.
            if (WeaveConf.trace_opensearch_step_message_beautify_enabled) {
                desc.append(LABEL_METHOD_BEAUTIFY).append(method).append(NEWLINE);
                desc.append(LABEL_PATH_BEAUTIFY).append(path).append(NEWLINE);
                // The body line appears only when query capture is on and a body was captured; a
                // body "x" renders as "body:   x".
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

            // Recorded under the fixed title "OpenSearch Request" with the lines built above as
            // its text.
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
        // Clears both holders on the calling thread, after an untraced performRequest or from outside it.
        requestBodyHolder.remove();
        // Safe to call when nothing is set; removing an empty thread-local has no effect.
        responseDataHolder.remove();
    }
}
