/*
 * Test access-control extension that lets any app in ALLOWED call any API, whatever the apiId or
 * accountId.
 */
package kd.bos.openapi.server.sec;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.openapi.security.acl.ThirdAclService;

/**
 * 测试用的访问控制扩展：允许 ALLOWED 中的第三方应用调用任何接口
 */
public class TestAclService implements ThirdAclService {

    /**
     * Concurrent, so additions from the test thread are visible to other threads that read the
     * set.
     */
    static final Set<String> ALLOWED = ConcurrentHashMap.newKeySet();

    @Override
    public boolean checkAcl(String thirdId, String apiId, String accountId) {
        return ALLOWED.contains(thirdId);
    }
}
