/*
 * Extension contract that decides whether an app may call an interface within one data center.
 */
package kd.bos.openapi.security.acl;

/**
 * 第三方应用访问控制的扩展：应用（thirdId）可否调用接口（apiId）
 */
public interface ThirdAclService {

    boolean checkAcl(String thirdId, String apiId, String accountId);
}
