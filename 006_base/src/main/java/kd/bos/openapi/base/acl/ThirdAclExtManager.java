package kd.bos.openapi.base.acl;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;

public class ThirdAclExtManager {

    private static final Log log = LogFactory.getLog(ThirdAclExtManager.class);
    private static boolean isThirdAppAclExtEnable = false;
    private static boolean initThirdAclExt = false;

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
     * only after it first reads true. While it reads false, it is read again on every call.
     * Because the flags are static, one enabled tenant enables the check for every caller in this
     * JVM.
     */
    private static boolean isThirdAclExtOpen() {
        if (!initThirdAclExt) {
            if (Boolean.TRUE.toString().equalsIgnoreCase(System.getProperty(RequestContext.get().getTenantId() + "_openapi.allow.apiacl.plugin", Boolean.FALSE.toString()))) {
                try {
                    // Loading the service here means a missing implementation leaves the extension
                    // disabled instead of failing each check.
                    ApiSecurityFactory.getThirdAclService();
                    isThirdAppAclExtEnable = true;
                } catch (Throwable e) {
                    isThirdAppAclExtEnable = false;
                }
                initThirdAclExt = true;
            }
        }
        return isThirdAppAclExtEnable;
    }
}
