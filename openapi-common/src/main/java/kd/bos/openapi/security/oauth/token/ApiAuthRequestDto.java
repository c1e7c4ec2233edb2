/*
 * Immutable request body for the getToken call: client id and secret, user name, data center,
 * nonce, timestamp and language.
 */
package kd.bos.openapi.security.oauth.token;

/**
 * /kapi/oauth2/getToken 的请求体：应用编码与其 AccessToken 认证密钥、数据中心下的用户名
 */
public class ApiAuthRequestDto {

    /**
     * The fields are named in snake_case (client_id, client_secret), and the getters getClient_id
     * and getClient_secret follow those names, while the constructor takes camelCase parameters.
     */
    private final String client_id;
    private final String client_secret;
    private final String username;
    private final String accountId;
    private final String nonce;
    private final String timestamp;
    private final String language;

    /**
     * The nonce and the timestamp arrive as ready-made strings; this class neither creates nor
     * checks them.
     */
    public ApiAuthRequestDto(String clientId, String clientSecret, String username, String accountId, String nonce,
            String timestamp, String language) {
        this.client_id = clientId;
        this.client_secret = clientSecret;
        this.username = username;
        this.accountId = accountId;
        this.nonce = nonce;
        this.timestamp = timestamp;
        this.language = language;
    }

    public String getClient_id() {
        return client_id;
    }

    public String getClient_secret() {
        return client_secret;
    }

    public String getUsername() {
        return username;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getNonce() {
        return nonce;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getLanguage() {
        return language;
    }
}
