/*
 * Checks the parameter and request-body validators against annotations read by reflection from a
 * dummy method, and checks the success and failure shapes of the result envelope. Each validator
 * is built by hand and given the annotation taken from one parameter, so initialize must run
 * before isValid. The validator context argument is always passed as null.
 */
package kd.bos.openapi.common.custom.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;

class ApiValidationTest {

    /**
     * Exists only so its parameter annotations can be read: index 0 is a required parameter, index
     * 1 an optional one and index 2 a required body.
     */
    @SuppressWarnings("unused")
    public void api(@ApiParam(value = "name", required = true) String name,
                    @ApiParam("remark") String remark,
                    @ApiRequestBody(required = true) Object body) {
    }

    private static Method api() throws NoSuchMethodException {
        return ApiValidationTest.class.getMethod("api", String.class, String.class, Object.class);
    }

    private static ApiParam.ApiParamValidator paramValidator(int index) throws Exception {
        ApiParam.ApiParamValidator validator = new ApiParam.ApiParamValidator();
        // [index][0] takes the first annotation on that parameter, and each parameter here carries
        // exactly one.
        validator.initialize((ApiParam) api().getParameterAnnotations()[index][0]);
        return validator;
    }

    @Test
    void requiredParamRefusesNullAndBlank() throws Exception {
        ApiParam.ApiParamValidator required = paramValidator(0);
        assertFalse(required.isValid(null, null));
        assertFalse(required.isValid("  ", null));
        assertTrue(required.isValid("a", null));
        // A non-string value such as 0 passes, so the blank check does not reject non-null
        // non-text values.
        assertTrue(required.isValid(0, null));
        assertTrue(paramValidator(1).isValid(null, null));
    }

    @Test
    void requiredBodyRefusesOnlyNull() throws Exception {
        ApiRequestBody.ApiRequestBodyValidator validator = new ApiRequestBody.ApiRequestBodyValidator();
        validator.initialize((ApiRequestBody) api().getParameterAnnotations()[2][0]);
        assertFalse(validator.isValid(null, null));
        // An empty string passes the body check, while the parameter check rejects blank text.
        assertTrue(validator.isValid("", null));
    }

    @Test
    void resultEnvelope() {
        CustomApiResult<String> ok = CustomApiResult.success("data");
        assertTrue(ok.isStatus());
        // A success carries an empty error code, not null.
        assertEquals("", ok.getErrorCode());
        assertEquals("data", ok.getData());
        CustomApiResult<String> fail = CustomApiResult.fail("400", "bad");
        assertFalse(fail.isStatus());
        assertEquals("400", fail.getErrorCode());
        assertEquals("bad", fail.getMessage());
        assertNull(fail.getData());
    }
}
