/*
 * Starts one embedded server lazily on a free port and shares its base address with every test in
 * the JVM. send builds a real HTTP request to that address through one shared HttpClient, and json
 * parses the reply body. Any call to url or send starts the server first if it is not yet running.
 */
package kd.bos.openapi.server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.eclipse.jetty.server.Server;

/**
 * 测试用：本JVM中第一次调用时启动服务（任一空闲端口），之后的测试共用；以真实http请求调用
 */
public final class TestServer {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Null until the first url call; after that it holds the scheme, host, bound port and context
     * path.
     */
    private static String baseUrl;

    private TestServer() {
    }

    /**
     * 服务地址，如 url("/kapi/echo") 得到 http://127.0.0.1:端口/ierp/kapi/echo
     */
    public static synchronized String url(String path) throws Exception {
        if (baseUrl == null) {
            // Port 0 lets the server take any free port, so getPort reads the port it actually
            // bound.
            Server server = OpenApiServer.start(0);
            baseUrl = "http://127.0.0.1:" + OpenApiServer.getPort(server) + OpenApiServer.CONTEXT_PATH;
        }
        return baseUrl + path;
    }

    /**
     * @param body    请求体，null 为没有
     * @param headers 请求头，名与值交替
     */
    public static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url(path))).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        // HttpRequest.Builder.headers throws on an empty array, so calls without extra headers
        // skip it.
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    public static JSONObject json(HttpResponse<String> response) {
        return JSON.parseObject(response.body());
    }
}
