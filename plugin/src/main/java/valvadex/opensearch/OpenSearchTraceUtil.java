package valvadex.opensearch;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.BuildPos;
import valvadex.agent.trace.LogSinkRemoteAccessStatus;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.HashUtil;
import valvadex.util.SysJMX;

/**
 * OpenSearch 추적 유틸리티
 *
 * 이 클래스는 OpenSearch 클라이언트 호출을 추적하고 Step을 생성합니다.
 */
public class OpenSearchTraceUtil {

    // 상수 정의
    private static final String DEFAULT_UNKNOWN_HOST = "unknown";
    /**
     * Ports outside 0..65535 are replaced with 0, which is then treated as "no port".
     */
    private static final int MIN_PORT = 0;
    private static final int MAX_PORT = 65535;

    /**
     * HTTP Call Step 생성 및 시작
     *
     * 전달받은 url, host, port를 TraceContext에 설정하고
     * HttpcStepX를 생성하여 프로파일에 추가합니다.
     *
     * @param ctx TraceContext
     * @param driver 드라이버명
     * @param host 호스트명
     * @param port 포트 번호
     * @param url 호출 URL
     * @param stepId Step ID
     * @return 생성된 HttpcStepX, 실패 시 null
     */
    public static HttpcStepX startRealHttpCall(TraceContext ctx, String driver, String host, int port, String url, long stepId) {
        try {
            if (ctx == null)
                return null;

            // 4. 호스트와 포트 설정
            if (host == null)
                host = DEFAULT_UNKNOWN_HOST;

            // 포트 유효성 검증
            if (port < MIN_PORT || port > MAX_PORT)
                port = MIN_PORT;

            ctx.httpc_url = url;
            ctx.httpc_host = host;
            ctx.httpc_port = port;

            // 5. HttpcStepX 생성
            HttpcStepX step = new HttpcStepX();
            // Times are offsets from the trace start, so elapsed at the end is a plain difference.
            step.start_time = ctx.getElapsedTime();

            // 6. 드라이버 설정
            step.driver = driver;
            step.stepId = stepId;
            step.param = null;

            if (url != null) {
                // The step keeps only the hash. The text is registered so the hash can be resolved
                // back to the URL.
                step.url = HashUtil.hash(url);
                DataTextAgent.HTTPC_URL.add(step.url, url);
            }

            step.port = ctx.httpc_port;
            if (host != null) {
                // The same host hash is kept on the step and on the context.
                step.host = ctx.httpc_host_hash = HashUtil.hash(host);
                DataTextAgent.HTTPC_HOST.add(step.host, host);
            }

            Configure conf = Configure.getInstance();

            // 7. CPU/Memory 캡처
            if (ConfTrace.trace_httpc_resource_enabled) {
                if (conf.trace_cpu_step_enabled)
                    step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
                if (conf.trace_malloc_step_enabled)
                    step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
            }

            // 8. Trace Position 설정
            if (ConfTrace._trace_position_httpc_hash != 0)
                BuildPos.profileHttpcPos(step, ctx.httpc_url);

            // 9. 프로파일에 추가
            ctx.profile.push(step);
            // These mark a call in progress. endRealHttpCall resets both to 0.
            ctx.active_httpc_hash = step.url;
            ctx.httpc_stime = step.start_time;

            return step;
        } catch (Throwable t) {
            Logger.println("opensearch", t);
            return null;
        }
    }

    /**
     * 실제 HTTP Call 완료 처리
     *
     * @param ctx TraceContext
     * @param step HttpcStepX
     * @param statusCode 응답 상태 코드
     * @param statusReason 응답 상태 메시지 (예외 발생 시)
     * @param error 예외 객체 (예외 발생 시)
     */
    public static void endRealHttpCall(TraceContext ctx, HttpcStepX step, int statusCode, String statusReason, Throwable error) {
        try {
            if (ctx == null || step == null)
                return;

            // 1. Status 설정
            step.status = statusCode;

            Configure conf = Configure.getInstance();

            // 2. Status/Error 체크 (상태 코드 또는 예외)
            if (conf.httpc_status_error_enable) {
                // This may set step.error, and the slow-call check below runs only when no error
                // was set.
                TraceHttpc.checkStatusAndError(ctx, step, statusReason, error);
            }

            // 3. 네트워크 예외 처리 (status == 0)
            if (step.status == 0 && error != null) {
                // A status of 0 with an exception means no response arrived.
                TraceHttpc.handleHttpcExceptionError(ctx, step, error);
            }

            // 4. elapsed 계산
            step.elapsed = ctx.getElapsedTime() - step.start_time;
            // Negative durations are clamped to 0 before they reach the metrics.
            if (step.elapsed < 0)
                step.elapsed = 0;

            // 5. 에러가 아닌 경우에만 느린 호출 검사
            if (step.error == 0 && step.elapsed > ConfTrace.trace_error_httpc_time_max) {
                TraceHttpc.handleHttpcSlowError(ctx, step);
            }

            // 6. 정상 응답 처리
            if (step.error == 0) {
                LogSinkRemoteAccessStatus.httpOk(ctx.httpc_host, step);
            }

            // 7. 메트릭 수집
            MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
            StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed, step.error != 0);

            // 8. Context 정리
            ctx.active_httpc_hash = 0;
            ctx.httpc_url = null;
            ctx.httpc_host = null;
            ctx.httpc_host_hash = 0;
            ctx.httpc_stime = 0;

            // 9. 카운터 업데이트
            ctx.httpc_count++;
            ctx.httpc_time += step.elapsed;

            // 10. 프로파일에서 Step 종료 처리
            ctx.profile.pop(step);
        } catch (Throwable t) {
            Logger.println("opensearch", t);
        }
    }

    /**
     * 실제 호출 호스트 정보 업데이트
     *
     * @param ctx TraceContext
     * @param step HttpcStepX
     * @param actualHost 실제 호출된 호스트
     * @param actualPort 실제 호출된 포트
     */
    public static void updateHttpCallHost(TraceContext ctx, HttpcStepX step, String actualHost, int actualPort) {
        try {
            if (ctx == null || step == null || actualHost == null)
                return;

            // 포트 유효성 검증
            if (actualPort < MIN_PORT || actualPort > MAX_PORT)
                actualPort = MIN_PORT;

            Configure conf = Configure.getInstance();
            String hostStr;

            // With the option on and a nonzero port, the port is folded into the host text, e.g.
            // "node1:9200", and the context port becomes 0. A port of 0 is never appended.
            if (conf.httpc_hostport_enabled && actualPort > 0) {
                // 호스트와 포트를 합쳐서 기록
                hostStr = actualHost + ":" + actualPort;
                ctx.httpc_host = hostStr;
                ctx.httpc_port = 0;
            } else {
                hostStr = actualHost;
                step.port = actualPort;
                ctx.httpc_port = actualPort;
            }

            if (hostStr != null) {
                step.host = ctx.httpc_host_hash = HashUtil.hash(hostStr);
                DataTextAgent.HTTPC_HOST.add(step.host, hostStr);
            }

            ctx.httpc_host = hostStr;
        } catch (Throwable t) {
            Logger.println("opensearch", t);
        }
    }
}
