/*
 * Collects per-thread API call logs in two places. A thread-local StringBuilder accumulates log
 * text that starts with account, language and third-party app id. A thread-local WebApiLogInfo
 * keeps request and response headers and bodies as separate fields. Query and header values whose
 * lower-cased names are in the sensitive set are written as String hash codes. Bodies go into the
 * text log only when detail logging is configured. writeLogInfo emits and clears the text;
 * WebApiLogInfo is cleared separately through reomveApiLogInfo.
 */
package kd.bos.kcf;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.McConfigUtil;

/**
 * @description webapi写日志工具类，提供webapi可能会需要写得日志头声明，用ThreadLocal做容器收集loginfo。
 */
public class WebApiLog {

    private static Log log = LogFactory.getLog(WebApiLog.class);


    private static final String LOGINFO_TAG = "WebApi_log202112";
    /**
     * The initial value is built on the first get() per thread, and again after remove(). It reads
     * the RequestContext bound at that moment.
     */
    private static final ThreadLocal<StringBuilder> LogInfo = ThreadLocal.withInitial(() -> {
        //log头信息
        RequestContext rc = RequestContext.get();
        String logHead = String.format(" RequestContext info AccountId:%s Lang:%s Api3rdAppId:%s", rc.getAccountId(), rc.getLang(), rc.getApi3rdAppId() );
        return new StringBuilder(LOGINFO_TAG.concat(logHead));
    });
    private static final ThreadLocal<WebApiLogInfo> ApiLogInfo = ThreadLocal.withInitial(WebApiLogInfo::new);
    // 这些请求参数和请求头只记录哈希值
    private static Set<String> headerhashcode = new HashSet<>();
    static {
        // Entries are lower case because lookups lower-case the name first, so a header named
        // Cookie or Access_Token matches.
        headerhashcode.add("access_token");
        headerhashcode.add("accesstoken");
        headerhashcode.add("cookie");
        headerhashcode.add("jwt");
    }


    private static boolean needWriteLogDetail() {
        return McConfigUtil.needWriteLogDetail();
    }

    /**
     * 存放请求头到动态日志区域
     */
    public static void reqHeadersWriteLog(HttpServletRequest req) {
        if (RequestContext.get() != null && LogInfo.get() != null) {
            StringBuilder request = new StringBuilder();
            request.append("\r\n");
            request.append(req.getMethod()).append(" ").append(req.getRequestURI());
            if (req.getQueryString() != null) {
                request.append("?");
                StringBuilder queryString = new StringBuilder();
                Map<String, String[]> params = req.getParameterMap();
                for (Map.Entry<String, String[]> entry : params.entrySet()) {
                    // Only the first value of each parameter is logged. A sensitive key such as
                    // access_token is written as the value's hashCode, and each pair ends with
                    // '&'.
                    queryString.append(entry.getKey()).append("=").append(!headerhashcode.contains(entry.getKey().toLowerCase()) ? entry.getValue()[0] : entry.getValue()[0].hashCode()).append("&");
                }
                // Drops the trailing '&', so "a=1&b=2&" is appended as "a=1&b=2".
                if (queryString.length() > 1) {
                    request.append(queryString.toString(), 0, queryString.toString().length() - 1);
                }
            }
            Enumeration<String> headernames = req.getHeaderNames();
            request.append("\r\nRequest Headers");
            while (headernames.hasMoreElements()) {
                Object obj = headernames.nextElement();
                String header = obj.toString();
                // Header names come from the request as sent, and sensitive ones are logged as the
                // hash of their value.
                request.append("\r\n").append(header).append(":").append(headerhashcode.contains(header.toLowerCase()) ? req.getHeader(header).hashCode() : req.getHeader(header));
            }
            LogInfo.get().append(request);
            ApiLogInfo.get().setReqheader(request.toString());
        }
    }

    /**
     * 存放响应头到动态日志区域
     */
    public static void respHeadersWriteLog(HttpServletResponse resp) {
        if (RequestContext.get() != null && LogInfo.get() != null) {
            StringBuilder response = new StringBuilder();
            // Response headers are logged as-is, with no hashing of sensitive names.
            Collection<String> headerNames = resp.getHeaderNames();
            response.append("\r\nResponse Headers");
            for (String header : headerNames) {
                response.append("\r\n").append(header).append(":").append(resp.getHeader(header));
            }
            LogInfo.get().append(response);
            ApiLogInfo.get().setRespheader(response.toString());
        }
    }

    /**
     * 存放请求body到动态日志区域
     */
    public static void reqContentWriteLog(String content) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\r\n");
        stringBuilder.append("Request");
        stringBuilder.append("\r\n");
        stringBuilder.append(content);
        ApiLogInfo.get().setReqtext(stringBuilder.toString());
        // The body is always kept in WebApiLogInfo but is added to the text log only when
        // McConfigUtil reports that detail logging is on.
        if (LogInfo.get() != null && needWriteLogDetail()) {
            LogInfo.get().append(stringBuilder);
        }
    }


    /**
     * 存放响应body到动态日志区域
     */
    public static void respContentWriteLog(String content) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\r\n");
        stringBuilder.append("Response");
        stringBuilder.append("\r\n");
        stringBuilder.append(content);
        ApiLogInfo.get().setResptext(stringBuilder.toString());
        // Same rule as the request body, with an extra check that a RequestContext is bound.
        if (RequestContext.get() != null && LogInfo.get() != null && needWriteLogDetail()) {
            LogInfo.get().append(stringBuilder);
        }
    }

    /**
     * 输出收集的日志，之后清空日志缓存区
     */
    static void writeLogInfo() {
        // Removing the text buffer means the next request on a pooled thread starts a fresh buffer
        // with its own context header.
        log.info(LogInfo.get().toString());
        LogInfo.remove();
    }

    /**
     * 获取ThreadLocal中的ApiLogInfo数据
     */
    public static WebApiLogInfo getApiLogInfo() {
        return ApiLogInfo.get();
    }

    /**
     * 删除ThreadLocal中的ApiLogInfo数据
     */
    public static void reomveApiLogInfo() {
        // Needed in addition to writeLogInfo, which clears only the text buffer and leaves this
        // object in place.
        ApiLogInfo.remove();
    }
}
