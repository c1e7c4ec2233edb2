/*
 * Writes and reads JSON with Jackson through one shared ObjectMapper, which Jackson allows across
 * threads once it is configured; failures are rethrown as OpenApiException.
 */
package kd.bos.openapi.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * jackson 序列化工具类，遵守 @JsonIgnore
 */
public class JacksonUtil {

    /**
     * With FAIL_ON_EMPTY_BEANS off, an object with no serializable properties is written as {}
     * instead of throwing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    public static String writeValueAsPrettyString(Object value) {
        try {
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (Exception e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, "Write json error: %s", e.getMessage());
        }
    }

    public static <T> T readValue(String text, Class<T> type) {
        try {
            return MAPPER.readValue(text, type);
        } catch (Exception e) {
            // Read failures map to Data_Invalid, while write failures map to HTTP_INTERNAL_ERROR.
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "Parse json error: %s", e.getMessage());
        }
    }
}
