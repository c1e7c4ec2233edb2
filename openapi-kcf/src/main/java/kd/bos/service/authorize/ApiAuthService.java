/*
 * Contract only: implementations decide the authentication and IP policy, and generateJWTToken is
 * generic over the payload type carried in JwtInfo.
 */
package kd.bos.service.authorize;

import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.ApiIpInfo;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.JwtInfo;

/**
 * 认证服务：按认证方式认证、签发JWT、校验第三方应用的IP白名单
 */
public interface ApiAuthService {

    AuthResult auth(AuthInfo authInfo);

    <T> String generateJWTToken(JwtInfo<T> jwtInfo);

    ApiCommonResult checkIP(ApiIpInfo apiIpInfo);
}
