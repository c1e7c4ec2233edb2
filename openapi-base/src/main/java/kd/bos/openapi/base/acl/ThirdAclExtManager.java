package kd.bos.openapi.base.acl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;

public class ThirdAclExtManager {

    private static final Log log = LogFactory.getLog(ThirdAclExtManager.class);
    private static final Map<String, Boolean> isThirdAppAclExtEnable = new ConcurrentHashMap<>();

    /**
     * Returns false when the extension is off or when the ACL service throws. A false result never
     * comes from an exception escaping.
     */
    public static boolean checkAcl(String thirdId, String apiId , String accountId) {
        if(!isThirdAclExtOpen()){
            return false;
        }
        boolean result=false;
        try {
            result = ApiSecurityFactory.getThirdAclService().checkAcl(thirdId, apiId , accountId);
        } catch (Exception e) {
            log.error("An error occurred while checking checkAcl in ThirdAclExtManager:" + e.getMessage(), e);
            result=false;
        }
        return result;
    }

    /**
     * The property is named per tenant and needs a current request context. The result is fixed
     * per tenant only after it first reads true. While it reads false, it is read again on every
     * call.
     */
    private static boolean isThirdAclExtOpen() {
        String tenantId = RequestContext.get().getTenantId();
        if (!isThirdAppAclExtEnable.containsKey(tenantId)) {
            if (Boolean.TRUE.toString().equalsIgnoreCase(System.getProperty(tenantId + "_openapi.allow.apiacl.plugin", Boolean.FALSE.toString()))) {
                try {
                    // Loading the service here means a missing implementation leaves the extension
                    // disabled instead of failing each check.
                    ApiSecurityFactory.getThirdAclService();
                    isThirdAppAclExtEnable.put(tenantId, true);
                } catch (Throwable e) {
                    isThirdAppAclExtEnable.put(tenantId, false);
                }
            }
        }
        return Boolean.TRUE.equals(isThirdAppAclExtEnable.get(tenantId));
    }
}
