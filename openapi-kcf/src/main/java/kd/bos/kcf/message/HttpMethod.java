package kd.bos.kcf.message;

/**
 * KCF 处理的请求方式
 */
public enum HttpMethod {
    Get,
    Post
}
