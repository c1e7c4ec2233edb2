/*
 * Static entry points for updating API flow-limit rules, each handing its arguments straight to
 * LimitFlowRuleConfigUtil. The anonymous variant first derives the limit resource id from the
 * current request's account.
 */
package kd.bos.openapi.form.plugin.rule;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.limit.LimitFlowRuleConfigUtil;
import kd.bos.openapi.common.util.ApiDataUtil;

public class LimitFlowRuleUtil {
    private static final Log log = LogFactory.getLog(LimitFlowRuleUtil.class);


    /**
     * 账户具体应用下的接口限流配置
     *  注意： 只用一条数据
     *
     */
    public static void  updateFlowRule(String accountId, String resourceThirdId ,int limitCount){
        LimitFlowRuleConfigUtil.updateFlowRule(accountId, resourceThirdId, limitCount);
    }

    @Deprecated
    public static void updateAnonymousFlowRule(int limitCount) {
        // A null third-party id is passed, so the resource id comes from the current account id
        // alone.
        String flowLimitResId = ApiDataUtil.getThirdResLimitResId(RequestContext.get().getAccountId(), null);
        updateFlowRuleByResourceId(flowLimitResId, limitCount );
    }


    /**
     * 初始化限流规则 - 匿名请求
     *  注意： 可能为空，可能有数据
     *
     */
    private static void updateFlowRuleByResourceId(String resourceId,int limitCount) {
        LimitFlowRuleConfigUtil.updateFlowRuleByResourceId(resourceId, limitCount);
    }


    /**
     * 账户具体应用下的接口限流配置 - 配置具体规则
     *  注意： 只用一条数据
     *
     */
    public static void  updateFlowRule(String limitRuleId, String ruleDetailIds) {
        LimitFlowRuleConfigUtil.updateFlowRule(limitRuleId, ruleDetailIds);
    }
}
