/*
 * Mutable serializable pair of a token string and its expiry time in milliseconds since the epoch.
 */
package kd.bos.service.authorize.model;

import java.io.Serializable;

/**
 * 令牌及其过期时间（毫秒时间戳）
 */
public class AccessTokenInfo implements Serializable {

    private static final long serialVersionUID = -3121589071164958416L;

    private String token;
    /**
     * This is a primitive, so an expiry that was never set reads as 0.
     */
    private long expireTime;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
