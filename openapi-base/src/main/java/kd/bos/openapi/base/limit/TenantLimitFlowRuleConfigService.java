/*
 * Pushes per-tenant API flow-limit rules to FlowRuleService at startup and again whenever the
 * limit configuration changes. initConfig checks a distributed-cache marker. Only when the marker
 * is absent does it read each tenant's limit from MC into the static map, apply the rules,
 * register change listeners and then write the marker, so nodes that find the marker skip setup.
 * setLimitRule turns each tenant's count into a create, update or delete request for every account
 * of that tenant. The listeners re-read counts and call setLimitRule with a fresh one-entry map
 * per tenant.
 */
package kd.bos.openapi.base.limit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.rule.FlowRule;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 多租户模式下，按租户配置限流规则
 *
 * 在启动配置时，就需要对限流规则进行配置
 **/
public class TenantLimitFlowRuleConfigService {
    private static final Log log = LogFactory.getLog(TenantLimitFlowRuleConfigService.class);
    /**
     * Filled by readConfigFromMc with one entry per tenant and read only by the startup call to
     * setLimitRule. The listeners build their own maps and never update this one, so its values
     * can go stale after a config change.
     */
    private static Map<String, Integer> TENANT_ACCOUNT_LIMIT_COUNT_MAP =  new HashMap<>();

    public static void initConfig(){

        try {
            // A non-null value means setup already ran. The marker is written only after the
            // listeners are registered, so a failure anywhere in this block leaves it unset and a
            // later initConfig call retries.
            Object check = DistributeCacheUtil.getCacheByKey("STARTER_MC_CONFIG_CHECK", "TENANT_ACCOUNT_LIMIT_KEY","limit_key");
            log.info("OepnApi-TenantLimitFlowRule-start check:"+(check == null?"":check.toString()));
            if (check == null) {
                //首次初始化之后，在缓存中记录已启动标记，有效期10分钟
                readConfigFromMc();
                setLimitRule(TENANT_ACCOUNT_LIMIT_COUNT_MAP);
                initMcConfigListener();
                DistributeCacheUtil.setCacheByKey("STARTER_MC_CONFIG_CHECK","TENANT_ACCOUNT_LIMIT_KEY","started","limit_key",600);
            }

        }catch (Exception e){
            log.error(" initConfig flowRule error:"+e.getMessage(),e);
        }

    }

    /**
     * 从MC读配置
     */
    private static void readConfigFromMc() {
        List<TenantInfo> tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv();
        if (CollectionUtil.isNotEmpty(tenantInfoList)) {
            tenantInfoList.forEach(tenantInfo -> {
               TENANT_ACCOUNT_LIMIT_COUNT_MAP.put(tenantInfo.getId(), getMcTenantLimitCount(tenantInfo.getId()));
            });
        }
    }

    /**
     * Returns the configured count, or -1 when the value is missing (default "-1") or not a plain
     * digit string. For example, "100" gives 100, while "-1" and "5.0" give -1 because isDigits
     * rejects signs and dots.
     */
    private static Integer getMcTenantLimitCount(String tenantId) {
        String tenantLimitCount = McConfigUtil.getPropertyByTenantWithDefault(tenantId, "OpenApi.LimitQtyByTenant", "-1");
        if (NumberUtils.isDigits(tenantLimitCount)){
            return Integer.parseInt(tenantLimitCount);
        }
        return -1;
    }

    private static void initMcConfigListener() {
        List<TenantInfo> tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv();
        if (CollectionUtil.isNotEmpty(tenantInfoList)) {
            // The tenant list is captured once here, so tenants added later get no listener. A
            // change to the shared key re-reads every captured tenant and applies each one
            // separately, ignoring the callback's key and value.
            ConfigurationUtil.observeChange("OpenApi.LimitQtyByTenant", ((k, v) -> {
                tenantInfoList.forEach(tenantInfo -> {
                    Map<String,Integer> limitMap = new HashMap<>();
                    limitMap.put(tenantInfo.getId(),getMcTenantLimitCount(tenantInfo.getId()));
                    setLimitRule(limitMap);
                  });
                }
            ));
            // 每个租户单独的配置项变化时，只刷新该租户的限流规则
            tenantInfoList.forEach(tenantInfo -> {
                String limitKey = String.format("%s_%s", tenantInfo.getId(), "OpenApi.LimitQtyByTenant");
                ConfigurationUtil.observeChange(limitKey, ((k, v) -> {
                    Map<String,Integer> limitMap = new HashMap<>();
                    limitMap.put(tenantInfo.getId(),getMcTenantLimitCount(tenantInfo.getId()));
                    setLimitRule(limitMap);
                }));
            });
        }
    }

    private static void setLimitRule(Map<String, Integer> tenantLimitCountMap) {
        if (CollectionUtil.isEmpty(tenantLimitCountMap)) {
            return;
        }

        // Shared across all accounts and tenants and cleared before each add, so each update call
        // sends only the current account's rule.
        List<FlowRule> updateRuleList = new ArrayList<>();

        tenantLimitCountMap.forEach((tenantId, limitCount) -> {
            // Negative counts, including the -1 default, leave existing rules untouched. This
            // return skips only the current tenant.
            if (limitCount == null || limitCount < 0){
                return;
            }
            List<Account> accountList = AccountUtils.getAllAccounts(tenantId);
            if (CollectionUtil.isNotEmpty(accountList)) {
                accountList.forEach(account -> {
                    // Each account's lookup and update run with that account's tenant and account
                    // set as the thread request context. Try-with-resources closes the context
                    // after each account, even when a call throws.
                    RequestContextInfo rci = new RequestContextInfo(account.getTenantId(), account.getAccountId());
                    try (AutoCloseable closeable = rci.setupThreadRequestContext()) {
                        String flowLimitResId = ApiDataUtil.getTenantResLimitResId(tenantId, account.getAccountId());
                        FlowRule flowRuleVo = (FlowRule)DispatchApiServiceHelper.invokeApiService("kd.bos.openapi.servicehelper", "api",
                                "FlowRuleService", "findRuleByResource", new Object[] {flowLimitResId});
                        // Worked cases: count 50 with no rule creates one for 50, and count 50
                        // with an existing rule sets its count to 50 and marks it as an update.
                        // Count 0 with an existing rule marks it for deletion. Count 0 with no
                        // rule sends nothing, and this return moves on to the next account only.
                        if (flowRuleVo == null) {
                            if (limitCount <= 0) {
                                return;
                            }
                            flowRuleVo = LimitFlowRuleConfigUtil.createFlowRule(flowLimitResId, limitCount);
                        }else {
                            if (limitCount <= 0) {
                                flowRuleVo.setRequestType(LimitFlowRuleConfigUtil.REQUEST_TYPE_DELETE);
                            }else {
                                flowRuleVo.setCount(limitCount);
                                flowRuleVo.setRequestType(LimitFlowRuleConfigUtil.REQUEST_TYPE_UPDATE);
                            }
                        }
                        updateRuleList.clear();
                        updateRuleList.add(flowRuleVo);
                        DispatchApiServiceHelper.invokeApiService("kd.bos.openapi.servicehelper", "api",
                                "FlowRuleService", "updateRuleListService", new Object[] {updateRuleList});
                    } catch (Exception e) {
                        // A failure for one account aborts the remaining accounts and tenants of
                        // this call. At startup the exception reaches initConfig's catch, so the
                        // cache marker is not written.
                        throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, " setLimitRule flowRule list error, call FlowRuleService error:" + e.getMessage(), e);
                    }


                });
            }
        });

    }

}
