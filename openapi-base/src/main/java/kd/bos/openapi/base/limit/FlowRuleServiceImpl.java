/*
 * Keeps flow-limit rules in a process-wide map and mirrors each change to the circuit breaker.
 * Lookups return a JSON round-trip copy, so a caller's edits reach the map only through
 * updateRuleListService.
 */
package kd.bos.openapi.base.limit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.mservice.circuitbreaker.CircuitbreakerFactory;
import kd.bos.openapi.api.FlowRuleService;
import kd.bos.openapi.api.rule.FlowRule;

/**
 * 限流规则保存在本进程，并交给熔断限流按资源标识执行：新增、修改时限为规则的每秒请求数，删除时撤销
 */
public class FlowRuleServiceImpl implements FlowRuleService {

    /**
     * Static, so every instance of the service shares the same rules; ConcurrentHashMap allows
     * lookups during updates.
     */
    private static final Map<String, FlowRule> RULES = new ConcurrentHashMap<>();

    /**
     * 调用方改了查到的规则后再提交，所以给它一份副本
     */
    @Override
    public FlowRule findRuleByResource(String resource) {
        FlowRule rule = RULES.get(resource);
        // The JSON round trip also copies nested values, so editing the returned rule cannot
        // change the stored one.
        return rule == null ? null : JSON.parseObject(JSON.toJSONString(rule), FlowRule.class);
    }

    @Override
    public void updateRuleListService(List<FlowRule> rules) {
        // Rules apply in list order, so a later entry for the same resource overrides an earlier
        // one.
        for (FlowRule rule : rules) {
            if (rule.getRequestType() == LimitFlowRuleConfigUtil.REQUEST_TYPE_DELETE) {
                RULES.remove(rule.getResource());
                CircuitbreakerFactory.setFlowRule(rule.getResource(), 0);
            } else {
                // put replaces any existing rule with the same resource.
                RULES.put(rule.getResource(), rule);
                CircuitbreakerFactory.setFlowRule(rule.getResource(), rule.getCount());
            }
        }
    }
}
