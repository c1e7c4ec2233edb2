// Stand-in for the host platform: runs a block under another tenant and account; closing the
// returned handle puts the previous RequestContext back.
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {

    private final String tenantId;
    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public AutoCloseable setupThreadRequestContext() {
        RequestContext previous = RequestContext.get();
        RequestContext context = previous == null ? new RequestContext() : previous.copy();
        context.setTenantId(tenantId);
        context.setAccountId(accountId);
        RequestContext.set(context);
        return () -> RequestContext.set(previous);
    }
}
