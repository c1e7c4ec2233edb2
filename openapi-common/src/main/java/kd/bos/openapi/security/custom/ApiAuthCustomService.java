/*
 * Declares a single extension hook, authExt, returning an authentication result wrapped in
 * ApiCommonResult.
 */
package kd.bos.openapi.security.custom;

import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthResult;

public interface ApiAuthCustomService {

    ApiCommonResult<AuthResult> authExt();

}
