/*
 * Entry point that handles one OpenAPI 2.0 servlet request and writes its response.
 */
package kd.bos.kcf.spi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * OpenAPI 2.0 请求的处理入口
 */
public interface OpenApiServletService {

    void doAction(HttpServletRequest req, HttpServletResponse resp);
}
