/*
 * Wraps the servlet request for 1.0 services; getRequest returns the instance given to the
 * constructor.
 */
package kd.bos.kcf.message;

import javax.servlet.http.HttpServletRequest;

/**
 * 1.0 服务请求
 */
public class KCFRequest {

    private final HttpServletRequest request;

    public KCFRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
