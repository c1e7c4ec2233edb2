// Stand-in for the host platform: the context of the current request, bound to the thread by the
// host's front filter.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String accountId;
    private String tenantId;
    private long currUserId;
    private Lang lang;
    private String api3rdAppId;
    private String client;
    private String globalSessionId;
    private String traceId = Long.toHexString(java.util.concurrent.ThreadLocalRandom.current().nextLong());

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    /**
     * A new context with the same values, for running a block under changed values.
     */
    public RequestContext copy() {
        RequestContext copy = new RequestContext();
        copy.accountId = accountId;
        copy.tenantId = tenantId;
        copy.currUserId = currUserId;
        copy.lang = lang;
        copy.api3rdAppId = api3rdAppId;
        copy.client = client;
        copy.globalSessionId = globalSessionId;
        copy.traceId = traceId;
        return copy;
    }

    /** The id of the request's trace, kept by copies. */
    public String getTraceId() {
        return traceId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getApi3rdAppId() {
        return api3rdAppId;
    }

    public void setApi3rdAppId(String api3rdAppId) {
        this.api3rdAppId = api3rdAppId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    /** The current user's id as text. */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /** The tenant's code: the tenant id here. */
    public String getTenantCode() {
        return tenantId;
    }

    /** The address of this web app, ending with "/". */
    public String getClientFullContextPath() {
        String url = kd.bos.url.UrlService.getDomainContextUrl();
        return url.endsWith("/") ? url : url + "/";
    }

    /** The session of the signed-in user; it serves as an access token. */
    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getYzjAppTicket() {
        return null;
    }
}
