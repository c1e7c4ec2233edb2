/*
 * Wraps a real servlet request for in-process calls and delegates everything to it. getData
 * returns the already parsed parameter map supplied at construction.
 */
package kd.bos.openapi.kcf.mock;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 进程内调用接口时的请求：请求参数已解析好，不再读取请求流
 */
public class MockHttpServletRequest extends HttpServletRequestWrapper {

    private final Map<String, Object> data;

    public MockHttpServletRequest(HttpServletRequest request, Map<String, Object> data) {
        super(request);
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
