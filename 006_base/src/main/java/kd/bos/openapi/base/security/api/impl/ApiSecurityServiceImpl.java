package kd.bos.openapi.base.security.api.impl;

import kd.bos.openapi.security.ApiSecurityService;

/**
 * 本程序的安全服务提供者
 */
public class ApiSecurityServiceImpl implements ApiSecurityService {
}
