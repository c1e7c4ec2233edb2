package kd.bos.openapi.base.security.acl;

import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.security.acl.ThirdAclService;

/**
 * 默认的访问控制扩展：启用的应用可调用全部接口，或该接口在应用的可调用接口中
 */
public class ThirdAclServiceImpl implements ThirdAclService {

    @Override
    public boolean checkAcl(String thirdId, String apiId, String accountId) {
        return ApilAclManager.isApiAllowed(Long.valueOf(thirdId), apiId);
    }
}
