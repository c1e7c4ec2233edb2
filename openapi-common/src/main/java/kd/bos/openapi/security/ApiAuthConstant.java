/*
 * Collects the header and parameter names, cache type names, key prefixes and a few numeric limits
 * shared by the open gateway authentication code; as interface fields they are all implicitly
 * public static final compile-time constants.
 */
package kd.bos.openapi.security;

/**
 * 开放网关鉴权常量
 *
 */
public interface ApiAuthConstant {
    /**
     * Authorization and Accept-Language are the standard HTTP header names.
     */
    String AUTHORIZATION = "Authorization";
    String ACCOUNT_ID = "accountId";
    String API_VERSION = "OpenApiVer";
    String ACCEPT_LANGUAGE = "Accept-Language";
    String DEFAULT_LANGUAGE = "zh_CN";
    String API_ONLY_DATA = "ApiOnlyData";

    String POST = "post";

    String BASIC = "Basic";
    String CLIENT_ID = "client_id";
    String CLIENT_SECRET = "client_secret";

    String USER_NAME = "username";

    String OPEN_API_AUTH_TYPE = "OpenApiAuth";
    String ACCESS_TOKEN = "access_token";
    /**
     * ACCESS_TOKEN and ACCESSTOKEN differ only by the underscore, so the two spellings are
     * separate keys.
     */
    String ACCESSTOKEN = "accesstoken";
    String JWT = "jwt";
    String IS_NEW_TOKEN_AUTH = "isNewTokenAuth";
    String GRANT_TYPE = "grant_type";
    String REFRESH_TOKEN = "refresh_token";

    String HEADER_DECRYPT_TYPE = "decryptType";
    String DECRYPT_TYPE_RSA = "rsa";


    String OPENAPI_AUTH_PREFIX = "OPENAPIAUTH_";

    String CACHE_TYPE_OPENAPI_AUTH_ACCESS_TOKEN = "AUTH_ACCESS_TOKEN_CACHE";

    String API_TOKEN_EXT_VERSION = "custom";

    String CACHE_OPENAPI_AUTH = "CACHE_OPENAPI_AUTH";

    String VERIFY_TOKEN_TYPE_HINT_KEY = "token_type_hint";
    String VERIFY_TOKEN_KEY = "token";

    /**
     * Evaluated in int arithmetic as 24*60*60*1000 = 86,400,000, which fits below
     * Integer.MAX_VALUE before being widened to long.
     */
    long REFRESH_TOKEN_EXPIRE = 24 * 60 * 60 * 1000;
    String AD_FAIL_LOCK_PREFIX = "AD_FAIL_LOCK_";
    String CACHE_TYPE_CLIENT_ID_LOCK = "CACHE_TYPE_CLIENT_ID_LOCK";
    String AD_LOCK_KEY = "ad_lock_key";
    /**
     * Held as a String rather than a number, unlike AD_LOCK_Time below.
     */
    String AD_LOCK_KEY_TIMES = "5";
    int AD_LOCK_Time = 180;
    String CACHE_TYPE_REFRESH_TOKEN = "AUTH_REFRESH_TOKEN_CACHE";
    String REFRESH_TOKEN_KEY_PREFIX = "REFRESH_TOKEN_KEY_";
    String LANGUAGE = "language";
    String AUTH_TYPE = "authType";
    String ACCESS_TOKEN_KEY_PREFIX = "ACCESS_TOKEN_KEY_";
    String TIMESTAMP = "timestamp";
    String NONCE = "nonce";
    String MC_AUTH_APPID = "OpenApi.AuthExt.AppId";
    String MC_AUTH_CLASS_NAME = "OpenApi.AuthExt.ClassName";
}
