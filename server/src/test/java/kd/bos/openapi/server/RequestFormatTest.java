/*
 * Checks that an API registered at a path with an {id} variable parses POST bodies by their
 * Content-Type and writes its answer in the format the caller asked for. Every case goes through
 * post, which calls the fixture with an echo header and requires status 200 and a response
 * Content-Type that starts with the expected type and a semicolon. JSON answers then go through
 * json, which takes the data object and checks that the path value 7 came back as id.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * 请求体按 Content-Type 解析（json、xml、soap 1.1/1.2、表单、multipart），结果按请求的格式写出
 */
class RequestFormatTest {

    /**
     * Envelope template whose %s takes the SOAP 1.1 or SOAP 1.2 namespace, so both versions send
     * the same request body.
     */
    private static final String SOAP = "<soap:Envelope xmlns:soap=\"%s\"><soap:Body><request><name>a</name></request></soap:Body></soap:Envelope>";

    @Test
    void bodiesAreParsedAndAnsweredInKind() throws Exception {
        ApiFixture.saveApi("pipe_format", "/v2/test/format/{id}", "1", "1");
        assertEquals("a", json(post("application/json", "{\"name\":\"a\"}", "application/json")).getString("name"));
        // Repeated form fields are collected into a JSON array, so two tag values come back as
        // ["x","y"] while the single name stays a plain string.
        assertEquals("[\"x\",\"y\"]", json(post("application/x-www-form-urlencoded", "name=a&tag=x&tag=y", "application/json")).getString("tag"));
        JSONObject multipart = json(post("multipart/form-data; boundary=XyZ", "--XyZ\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\na\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n--XyZ--\r\n", "application/json"));
        assertEquals("a", multipart.getString("name"));
        // A multipart part with a filename is echoed as an object carrying fileName, not as plain
        // text.
        assertEquals("a.txt", multipart.getJSONObject("file").getString("fileName"));

        String xml = post("application/xml", "<request><name>a</name></request>", "application/xml").body();
        // XML answers wrap the echoed fields in a data element, which also holds the id taken from
        // the path.
        assertTrue(xml.contains("<data>") && xml.contains("<name>a</name>") && xml.contains("<id>7</id>"), xml);
        String soap11 = post("text/xml", String.format(SOAP, "http://schemas.xmlsoap.org/soap/envelope/"), "text/xml").body();
        assertTrue(soap11.contains("http://schemas.xmlsoap.org/soap/envelope/") && soap11.contains("<name>a</name>"), soap11);
        String soap12 = post("application/soap+xml", String.format(SOAP, "http://www.w3.org/2003/05/soap-envelope"), "application/soap+xml").body();
        assertTrue(soap12.contains("http://www.w3.org/2003/05/soap-envelope") && soap12.contains("<name>a</name>"), soap12);
    }

    private static HttpResponse<String> post(String type, String body, String answerType) throws Exception {
        HttpResponse<String> response = ApiFixture.call("POST", "/v2/test/format/7", body, "Content-Type", type, "echo", "1");
        assertEquals(200, response.statusCode(), response.body());
        // The trailing semicolon requires a parameter such as a charset after the media type, so a
        // bare type with no parameter fails this check.
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith(answerType + ";"));
        return response;
    }

    private static JSONObject json(HttpResponse<String> response) {
        JSONObject data = TestServer.json(response).getJSONObject("data");
        assertEquals("7", data.getString("id"));
        return data;
    }
}
