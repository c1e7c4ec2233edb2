/*
 * Contract for custom servlet handlers: doAction writes the response itself, and the two getters
 * supply request and response text for logging.
 */
package kd.bos.openapi.common.spi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 自定义Servlet接口：实现类需有公共无参构造，自行写回响应，并给出记录日志用的请求与返回文本
 */
public interface ICustomApiServlet {

    void doAction(HttpServletRequest request, HttpServletResponse response);

    String getInputParameter();

    String getOutputParameter();
}
