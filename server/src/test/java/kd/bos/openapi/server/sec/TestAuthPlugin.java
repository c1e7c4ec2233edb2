/*
 * Global auth plugin for tests: it passes only when the header x-plugin-pass is exactly yes, and
 * otherwise fails with code 401 and the message AuthExtendTest looks for.
 */
package kd.bos.openapi.server.sec;

import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.security.custom.ApiAuthCustomService;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthResult;

/**
 * 测试用的全局认证插件：请求头 x-plugin-pass 为 yes 时通过
 */
public class TestAuthPlugin implements ApiAuthCustomService {

    @Override
    public ApiCommonResult<AuthResult> authExt() {
        // Comparing from the literal also covers a missing header.
        return "yes".equals(OpenApiAuthContext.getContext().getHeaders().get("x-plugin-pass"))
                ? ApiCommonResult.getSuccessResult("0", null) : ApiCommonResult.getFailResult("401", "refused by the plugin");
    }
}
