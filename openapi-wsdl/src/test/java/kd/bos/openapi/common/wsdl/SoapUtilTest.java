/*
 * Unit tests that fix SoapUtil's behavior. SOAP 1.1 and 1.2 bodies become JSON objects with
 * repeated elements as arrays, and the envelope namespace decides the message type. A result map
 * renders to an envelope that parses back, and empty or malformed XML raises OpenApiException.
 */
package kd.bos.openapi.common.wsdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.RestSoapType;
import kd.bos.openapi.common.exception.OpenApiException;

class SoapUtilTest {

    /**
     * SOAP 1.1 fixture: the operation element's children become fields, with rows appearing twice
     * and tags once.
     */
    private static final String SOAP11 = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:kapi=\"http://openapi.vendor.example\"><soapenv:Header/><soapenv:Body>"
            + "<kapi:save><number>A01</number><rows><qty>1</qty></rows><rows><qty>2</qty></rows><tags>x</tags></kapi:save>"
            + "</soapenv:Body></soapenv:Envelope>";

    /**
     * SOAP 1.2 fixture whose operation element has no prefix.
     */
    private static final String SOAP12 = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\">"
            + "<env:Body><query><id>7</id></query></env:Body></env:Envelope>";

    @Test
    void soapRequestsBecomeJson() {
        // The second argument lists names forced into arrays: tags, present once, still comes back
        // as a one-element array, while rows becomes an array because it repeats.
        JSONObject data = SoapUtil.readSoapToJson(SOAP11, Collections.singleton("tags"));
        assertEquals("A01", data.getString("number"));
        assertEquals(2, data.getJSONArray("rows").size());
        // Leaf values come back as strings, e.g. qty 2 as "2".
        assertEquals("2", data.getJSONArray("rows").getJSONObject(1).getString("qty"));
        assertEquals(1, data.getJSONArray("tags").size());
        // The one-argument overload reads the SOAP 1.2 body as well.
        assertEquals("7", SoapUtil.readSoapToJson(SOAP12).getString("id"));
    }

    @Test
    void soapTypeIsToldFromTheNamespace() {
        assertEquals(RestSoapType.SOAP1_1, SoapUtil.getRestSoapType(SOAP11));
        assertEquals(RestSoapType.SOAP1_2, SoapUtil.getRestSoapType(SOAP12));
        // Text that is not XML is typed as REST.
        assertEquals(RestSoapType.REST, SoapUtil.getRestSoapType("{\"id\":7}"));
        assertTrue(SoapUtil.isSoapBody(SOAP11));
        // isSoapBody is true here only for the SOAP 1.1 envelope; a 1.2 envelope and plain XML
        // both give false.
        assertFalse(SoapUtil.isSoapBody(SOAP12));
        assertFalse(SoapUtil.isSoapBody("<data><id>7</id></data>"));
    }

    @Test
    void resultBecomesAnEnvelopeThatReadsBack() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", true);
        result.put("errorCode", "0");
        result.put("data", Arrays.asList("a", "b"));
        // With a null namespace, the output declares the default kapi namespace, as the next
        // assertions check.
        String soap = SoapUtil.getSoapXml(result, RestSoapType.SOAP1_1, null, "saveResponse");
        assertTrue(soap.contains("xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""));
        assertTrue(soap.contains("xmlns:kapi=\"http://openapi.vendor.example\""));
        JSONObject back = SoapUtil.readSoapToJson(soap);
        // The round trip turns the boolean true into the string "true" and the list into a
        // two-item array.
        assertEquals("true", back.getString("status"));
        assertEquals("0", back.getString("errorCode"));
        assertEquals(2, back.getJSONArray("data").size());
        // SOAP1_2 switches the envelope namespace.
        assertTrue(SoapUtil.getSoapXml(result, RestSoapType.SOAP1_2, "urn:x", "r")
                .contains("http://www.w3.org/2003/05/soap-envelope"));
    }

    @Test
    void envelopeWithoutDataIsRefused() {
        String empty = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body/></soapenv:Envelope>";
        // An empty Body raises Data_Invalid with exactly the message checked below.
        OpenApiException ex = assertThrows(OpenApiException.class, () -> SoapUtil.readSoapToJson(empty));
        assertEquals(ApiErrorCode.Data_Invalid.getStatusCode(), ex.getCode());
        assertEquals("Parse soap/xml error(Not a valid soap data)", ex.getMessage());
        // Mismatched tags also surface as OpenApiException rather than a raw parser exception.
        assertThrows(OpenApiException.class, () -> SoapUtil.readSoapToJson("<a><b></a>"));
    }
}
