/*
 * Contract for checking a request's IP against the whitelist of its third-party app, with the
 * inputs given in an ApiIpInfoDto.
 */
package kd.bos.openapi.security;

import kd.bos.openapi.security.model.ApiIpInfoDto;

/**
 * 开放网关：第三方应用的IP白名单校验，不通过时抛出 OpenApiException(HTTP_FORBIDDEN)
 */
public interface ApiGateService {

    void checkIP(ApiIpInfoDto apiIpInfoDto);
}
