/*
 * Keeps rate-limit flow rules in step with a remote flow rule service called through
 * DispatchApiServiceHelper. Single-resource updates and the diff against a stored limit strategy
 * both build lightweight rules holding only a resource and a count. batchUpdateFlowRule looks up
 * each resource's existing rule and turns it into an add, update or delete request. It then sends
 * the whole list in one call. A count of zero or less means the rule is removed, or not created.
 */
package kd.bos.openapi.base.limit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.rule.FlowRule;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LimitFlowRuleConfigUtil {

    private static final Log log = LogFactory.getLog(LimitFlowRuleConfigUtil.class);

    /**
     * Request type codes set on each rule sent for update: 0 add, 2 update, 3 delete.
     */
    public static final int REQUEST_TYPE_DELETE = 3;
    public static final int REQUEST_TYPE_ADD = 0;
    public static final int REQUEST_TYPE_UPDATE = 2;
    public static final String LIMIT_APP_DEFAULT = "default";
    public static final int FLOW_STRATEGY = 0;
    public static final int FLOW_GRADE = 1;
    public static final int FLOW_CONTROL_BEHAVIOR = 0;
    //暂时无用
    public static final String FLOW_APP_NAME = "default";
    //用于调度的service
    public static final String FLOW_RULE_SERVICE = "FlowRuleService";
    public static final String FIND_RULE_BY_RESOURCE = "findRuleByResource";
    public static final String UPDATE_RULE_SERVICE = "updateRuleService";
    public static final String UPDATE_RULE_LIST_SERVICE = "updateRuleListService";

    public static final String RESOURCE_TYPE = "resourcetype";
    private static final String OPENAPI_LIMIT_STRATEGY = "openapi_limit_strategy";
    private static final String LIMIT_ENTRY = "limitentryentity";
    public static final String RESOURCE = "resource";
    private static final String COUNT = "count";
    public static final String THIRD_ID = "third.id";
    public static final String API_ID = "api.id";
    public static final String NIMIN_ID = "nimin.id";
    public static final String RESOURCE_TYPE_THIRD = "0";
    public static final String RULE_SPLIT = "@";
    public static final String SPLIT = ",";
    public static final String RESOURCE_TYPE_NIMIN = "2";
    public static final String RESOURCE_NIMIN_ID = "0";

    /**
     * Builds a complete new rule with fixed defaults for the given resource and count, marked as
     * an add request.
     */
    public static FlowRule createFlowRule(String resourceThirdId, int limitCount) {
        FlowRule flowRuleVo = new FlowRule();
        flowRuleVo.setCount(limitCount);
        flowRuleVo.setAppName(LIMIT_APP_DEFAULT);
        flowRuleVo.setControlBehavior(FLOW_CONTROL_BEHAVIOR);
        flowRuleVo.setGrade(FLOW_GRADE);
        flowRuleVo.setLimitApp(LIMIT_APP_DEFAULT);
        flowRuleVo.setResource(resourceThirdId);
        flowRuleVo.setStrategy(FLOW_STRATEGY);
        flowRuleVo.setRequestType(REQUEST_TYPE_ADD);
        return flowRuleVo;
    }

    public static void updateFlowRule(String accountId, String resourceThirdId, int limitCount) {
        // The limit resource id is derived from the account and the third-party id. An empty
        // result makes the next call return without doing anything.
        String flowLimitResId = ApiDataUtil.getThirdResLimitResId(accountId, resourceThirdId);
        updateFlowRuleByResourceId(flowLimitResId, limitCount);
    }

    public static void updateFlowRuleByResourceId(String resourceId, int limitCount) {
        if (StringUtil.isEmpty(resourceId)) {
            return;
        }
        // Only the resource and the count are set, because batchUpdateFlowRule reads just these
        // two fields.
        FlowRule rule = new FlowRule();
        rule.setResource(resourceId);
        rule.setCount(limitCount);
        List<FlowRule> list = new ArrayList<>();
        list.add(rule);
        batchUpdateFlowRule(list);
    }

    public static void updateFlowRule(String limitRuleId, String ruleDetailIds) {
        // limitRuleId must parse as a long, and a missing strategy record throws.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.parseLong(limitRuleId), OPENAPI_LIMIT_STRATEGY);
        if (object == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "Can't find object by limitRuleId:%s.", limitRuleId);
        }

        List<String> ruleDetailIdList = StringUtil.strToList(ruleDetailIds);
        Map<Long, String> ruleDetailMap = new HashMap<>();

        List<Long> beforeIdList = new ArrayList<>();
        List<Long> afterIdList = new ArrayList<>();

        if (CollectionUtil.isNotEmpty(ruleDetailIdList)) {
            ruleDetailIdList.forEach(ruleDetail -> {
                // Each item has the form "id@resource". A non-numeric id throws
                // NumberFormatException, and an item without "@" throws
                // ArrayIndexOutOfBoundsException.
                String[] details = ruleDetail.split(RULE_SPLIT);
                Long beforeId = Long.parseLong(details[0]);
                ruleDetailMap.put(beforeId, details[1]);
                beforeIdList.add(beforeId);
            });
        }

        // One count from the strategy header applies to every added and updated resource.
        Integer limitCount = object.getInt(COUNT);
        String resourceType = object.getString(RESOURCE_TYPE);

        DynamicObjectCollection limitObjectList = object.getDynamicObjectCollection(LIMIT_ENTRY);
        limitObjectList.forEach(dynamicObject -> {
            // Resource type "0" takes ids from the third-party reference, and any other type takes
            // them from the API reference. A stored row's resource overwrites the one parsed from
            // the input for the same id.
            Long ruleDetailId = dynamicObject.getLong(RESOURCE_TYPE_THIRD.equalsIgnoreCase(resourceType) ? THIRD_ID : API_ID);
            afterIdList.add(ruleDetailId);
            ruleDetailMap.put(ruleDetailId, dynamicObject.getString(RESOURCE));
        });

        // Diffs the ids from the input against the stored rows. For example, input [1,2] and
        // stored [2,3] give update [2], delete [1] and add [3]. Ids 2 and 3 take their resource
        // from the stored rows, and id 1 keeps the resource from the input string.
        List<Long> updateList = beforeIdList.stream().filter(num -> afterIdList.contains(num)).collect(Collectors.toList());
        List<Long> deleteList = beforeIdList.stream().filter(num -> !afterIdList.contains(num)).collect(Collectors.toList());
        List<Long> addList = afterIdList.stream().filter(num -> !beforeIdList.contains(num)).collect(Collectors.toList());

        List<FlowRule> flowRuleList = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(addList)) {
            addList.forEach(ruleDetailId -> {
                // Ids with an empty resource are skipped in all three lists.
                if (StringUtil.isNotEmpty(ruleDetailMap.get(ruleDetailId))) {
                    FlowRule rule = new FlowRule();
                    rule.setResource(ruleDetailMap.get(ruleDetailId));
                    rule.setCount(limitCount);
                    flowRuleList.add(rule);
                }
            });
        }
        if (CollectionUtil.isNotEmpty(updateList)) {
            updateList.forEach(ruleDetailId -> {
                if (StringUtil.isNotEmpty(ruleDetailMap.get(ruleDetailId))) {
                    FlowRule rule = new FlowRule();
                    rule.setResource(ruleDetailMap.get(ruleDetailId));
                    rule.setCount(limitCount);
                    flowRuleList.add(rule);
                }
            });
        }
        if (CollectionUtil.isNotEmpty(deleteList)) {
            deleteList.forEach(ruleDetailId -> {
                if (StringUtil.isNotEmpty(ruleDetailMap.get(ruleDetailId))) {
                    FlowRule rule = new FlowRule();
                    rule.setResource(ruleDetailMap.get(ruleDetailId));
                    // A count of -1 makes the batch send a delete, or skip the entry when no rule
                    // exists.
                    rule.setCount(-1);
                    flowRuleList.add(rule);
                }
            });
        }

        batchUpdateFlowRule(flowRuleList);
    }

    public static void batchUpdateFlowRule(List<FlowRule> flowRuleList) {
        if (CollectionUtil.isEmpty(flowRuleList)) {
            return;
        }
        List<FlowRule> updateRuleList = new ArrayList<>();
        try {
            for (FlowRule flowRule : flowRuleList) {
                String flowLimitResId = flowRule.getResource();
                int limitCount = flowRule.getCount();

                // One remote lookup is made per rule, keyed by the resource id.
                FlowRule flowRuleVo = (FlowRule) DispatchApiServiceHelper.invokeApiService("kd.bos.openapi.servicehelper", "api",
                        FLOW_RULE_SERVICE, FIND_RULE_BY_RESOURCE, new Object[]{flowLimitResId});
                if (flowRuleVo == null) {
                    // With no existing rule and a count of zero or less, nothing needs to be
                    // removed, so the entry is dropped.
                    if (limitCount <= 0) {
                        // 不存在且数量小于等于0，不需要添加
                        continue;
                    }
                    flowRuleVo = createFlowRule(flowLimitResId, limitCount);
                } else {
                    // An existing rule is reused as it was returned. Only the count and the
                    // request type change, so its other settings are sent back unchanged.
                    if (limitCount <= 0) {
                        flowRuleVo.setRequestType(REQUEST_TYPE_DELETE);
                    } else {
                        flowRuleVo.setCount(limitCount);
                        flowRuleVo.setRequestType(REQUEST_TYPE_UPDATE);
                    }
                }
                updateRuleList.add(flowRuleVo);
            }
            if (CollectionUtil.isNotEmpty(updateRuleList)) {
                // The changes go out in a single call, and only when at least one exists. An
                // exception during the lookups therefore means nothing is sent.
                DispatchApiServiceHelper.invokeApiService("kd.bos.openapi.servicehelper", "api",
                        FLOW_RULE_SERVICE, UPDATE_RULE_LIST_SERVICE, new Object[]{updateRuleList});
            }
        } catch (Exception e) {
            // Every exception is logged and then rethrown as an internal-error OpenApiException
            // that keeps the cause.
            log.error("batch update flowRule list error:", e);
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, "batch update flowRule list error:");
        }
    }
}
