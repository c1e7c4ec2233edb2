/*
 * Sends HTTP requests with Apache HttpClient and returns the response body as UTF-8 text. Each
 * public method builds a GET or POST with its body and hands it to execute. execute applies the
 * caller's headers, opens a new default client for that single request, and closes both client and
 * response afterwards. get wraps I/O and URI errors in OpenApiException, while post and postjson
 * let them propagate to the caller.
 */
package kd.bos.openapi.base.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * http 调用，返回响应体文本（任何状态码都返回响应体）
 */
public class HttpClientOpenUtils {

    public static String post(String url, Map<String, String> headers, String body) throws Exception {
        HttpPost post = new HttpPost(url);
        // A null body is sent as an empty string. StringEntity labels it text/plain, but a
        // Content-Type in the caller's headers takes its place, since HttpClient adds the entity's
        // type only when the request has none.
        post.setEntity(new StringEntity(body == null ? "" : body, StandardCharsets.UTF_8));
        return execute(post, headers);
    }

    /**
     * json 为 true 时请求体为 json，否则为表单字段；超时单位毫秒
     */
    public static String postjson(String url, Map<String, String> headers, Map<String, Object> body, int connectTimeout,
                                  int readTimeout, boolean json) throws IOException {
        HttpPost post = new HttpPost(url);
        // These timeouts apply only to this request; in RequestConfig, 0 means no timeout.
        post.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
        if (json) {
            post.setEntity(new StringEntity(JSON.toJSONString(body), ContentType.APPLICATION_JSON));
        } else {
            List<NameValuePair> fields = new ArrayList<>();
            if (body != null) {
                // Values are sent through toString, and a null value stays null in the pair.
                body.forEach((k, v) -> fields.add(new BasicNameValuePair(k, v == null ? null : v.toString())));
            }
            post.setEntity(new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8));
        }
        return execute(post, headers);
    }

    /**
     * 参数拼到地址的查询串中；请求失败时抛出 OpenApiException
     */
    public static String get(String url, Map<String, String> headers, Map<String, ?> params) {
        try {
            URIBuilder uri = new URIBuilder(url);
            if (params != null) {
                // addParameter appends, so query parameters already in url are kept, and
                // URIBuilder encodes the new values.
                params.forEach((k, v) -> uri.addParameter(k, v == null ? null : v.toString()));
            }
            return execute(new HttpGet(uri.build()), headers);
        } catch (IOException | URISyntaxException e) {
            throw new OpenApiException(e, ApiErrorCode.ERROR, ResManager.loadKDString("请求%1$s失败：%2$s", "HttpClientOpenUtils_0",
                    ResSystemType.BASE.getType()), url, e.getMessage());
        }
    }

    private static String execute(HttpRequestBase request, Map<String, String> headers) throws IOException {
        if (headers != null) {
            headers.forEach(request::setHeader);
        }
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request)) {
            // A response without an entity yields an empty string.
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
