/*
 * Declares the authentication service contract: authenticating an AuthInfo and looking up
 * third-party apps, user info and account id by number, user name or token.
 */
package kd.bos.openapi.security.auth;

import java.util.Map;

import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;

public interface OpenApiAuthService {


    AuthResult auth(AuthInfo model);

    Long getThirdIdByNum(String thirdNum, String accountId);

    Open3rdappsDto getThirdAppDtoByNum(String thirdNum, String accountId);

    Map<String,String> getUserInfoByUserName(String userName);

    String getAccountIdByToken(String token);
}
