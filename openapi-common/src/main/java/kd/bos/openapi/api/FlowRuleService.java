package kd.bos.openapi.api;

import java.util.List;

import kd.bos.openapi.api.rule.FlowRule;

/**
 * 限流规则服务：按限流资源标识保存规则，由 DispatchApiServiceHelper 按名称调用
 */
public interface FlowRuleService {

    /**
     * 资源没有规则时为 null
     */
    FlowRule findRuleByResource(String resource);

    /**
     * 按每条规则的 requestType 新增（0）、修改（2）或删除（3）
     */
    void updateRuleListService(List<FlowRule> rules);
}
