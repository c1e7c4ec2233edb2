package kd.bos.openapi.security;

/**
 * 安全服务的提供者，通过 META-INF/services 注册；ApiSecurityFactory 初始化时加载
 */
public interface ApiSecurityService {
}
