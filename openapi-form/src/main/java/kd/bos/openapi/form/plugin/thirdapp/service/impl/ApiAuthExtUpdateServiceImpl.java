/*
 * Keeps the authentication-extension-plugin strategy of a third-party app in step across three
 * places: the stored app record, the edit form model and a ThirdAppEditDto. init fills the DTO
 * from the stored record when no model is given, and from the form otherwise. loadData copies the
 * DTO back into a form. validate checks that proxy users are kept and that an enabled plugin is
 * configured, and confirm runs validate, then stores the DTO as JSON in the thirdAppModel field.
 * updateModel and delete set the authpluginenable field and hand persistence to the inherited save
 * and updateAndDelete.
 */
package kd.bos.openapi.form.plugin.thirdapp.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.isc.util.dt.D;
import kd.bos.openapi.base.util.CommonConfigUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateService;

/**
 * 接口认证扩展插件，安全策略更新服务类
 */
public class ApiAuthExtUpdateServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService,
        StrategyValidateService {
    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        // Stays null when the stored record is missing, and then no proxy-user map is set on the
        // DTO.
        DynamicObjectCollection dyc = null;
        if (model == null) {
            DynamicObject thirdApp = loadThirdApp(thirdAppEditDto.getId());
            if (thirdApp != null) {
                thirdAppEditDto.setAuthPluginEnable(thirdApp.getString("authpluginenable"));
                thirdAppEditDto.setAgencyUser(thirdApp.getBoolean("isagencyuser"));
                dyc = thirdApp.getDynamicObjectCollection("agencyuser");
            }
        } else {
            thirdAppEditDto.setAuthPluginEnable(D.s(model.getValue("authpluginenable")));
            thirdAppEditDto.setAgencyUser((Boolean) model.getValue("isagencyuser"));
            dyc = model.getEntryEntity("agencyuser");
        }

        if (dyc != null) {
            Map<Long, Integer> agencyUserMap = new HashMap<>();
            // The map value is always 1, so the map works as a set of proxy-user ids; a user
            // listed twice leaves one key, e.g. rows for ids 5, 5, 8 give {5=1, 8=1}.
            dyc.forEach(dynamicObject -> agencyUserMap.put(dynamicObject.getLong("fbasedataid.id"), 1));
            thirdAppEditDto.setAgencyUserMap(agencyUserMap);
        }
    }

    @Override
    public void loadData(IDataModel model) {
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        model.setValue("authpluginenable", thirdAppEditDto.getAuthPluginEnable());
        model.setValue("isagencyuser", thirdAppEditDto.isAgencyUser());

        // Rows are only appended, so rows already in the agencyuser entry stay; nothing is added
        // for a null or empty map.
        if (thirdAppEditDto.getAgencyUserMap() != null && thirdAppEditDto.getAgencyUserMap().size() > 0) {
            DynamicObjectCollection dynamicObjectCollection = model.getEntryEntity("agencyuser");
            DynamicObjectType dynamicObjectType = dynamicObjectCollection.getDynamicObjectType();
            for (Map.Entry<Long, Integer> user : thirdAppEditDto.getAgencyUserMap().entrySet()) {
                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                // Only the base-data id is set on each new row, and rows follow the HashMap key
                // order rather than any stored order.
                dynamicObject.set("fbasedataid_id", user.getKey());
                dynamicObjectCollection.add(dynamicObject);
            }
            // Pushes the appended rows into the model's entry cache so the form sees them.
            model.updateEntryCache(dynamicObjectCollection);
        }
    }

    @Override
    public void validate(IDataModel model) {
        // With no form model there is nothing to check, so validation passes.
        if (model == null) {
            return;
        }

        // 1. 必须维护代理用户
        if (!(Boolean) model.getValue("isagencyuser") || model.getValue("agencyuser") == null
                || ((MulBasedataDynamicObjectCollection) model.getValue("agencyuser")).isEmpty()) {
            // Thrown when proxy-user control is off or the agencyuser field holds no users; the
            // plugin configuration check below is then not reached.
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString(
                    "使用认证扩展插件，必须先启用代理用户控制并维护接口代理用户。",
                    "ApiAuthExtUpdateServiceImpl_0",
                    "bos-open-formplugin", new Object[0]));
        }

        // 启用的扩展插件信息
        String pluginInfo = CommonConfigUtil.getValue(7,
                "api_global_authplugin", RequestContext.get().getAccountId());
        // Becomes true only if the account-level global config holds a usable plugin entry;
        // otherwise the tenant settings below must supply one.
        boolean isPluginConfig = false;
        if (StringUtil.isNotEmpty(pluginInfo)) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.fromJsonString(pluginInfo, List.class);
            if (CollectionUtil.isNotEmpty(list)) {
                // Keeps entries whose Enabled value is true; an entry with no Enabled value counts
                // as disabled.
                List<Map<String, Object>> enableList =
                        list.stream().filter(item -> item.get("Enabled") != null && (Boolean) item.get("Enabled")).collect(Collectors.toList());

                // Only the first enabled entry is checked, so a later enabled entry cannot make up
                // for an incomplete first one.
                if (CollectionUtil.isNotEmpty(enableList) && enableList.get(0) != null) {
                    Map<String, Object> pluginMap = enableList.get(0);
                    if (StringUtil.isNotEmpty(D.s(pluginMap.get("ClassName")))
                            && StringUtil.isNotEmpty(D.s(pluginMap.get("api_global_pluginappid")))) {
                        isPluginConfig = true;
                    }
                }
            }
        }

        // Fallback: OpenApi.AuthExt.AppId and OpenApi.AuthExt.ClassName must both be non-empty for
        // the current tenant, and the empty-string default counts as missing.
        if (!isPluginConfig) {
            String appId = McConfigUtil.getPropertyByTenantWithDefault(RequestContext.get().getTenantId(), "OpenApi.AuthExt.AppId", "");
            String className = McConfigUtil.getPropertyByTenantWithDefault(RequestContext.get().getTenantId(), "OpenApi.AuthExt.ClassName", "");
            if (StringUtil.isEmpty(appId) || StringUtil.isEmpty(className)) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString(
                        "请先在参数配置中，配置好接口鉴权插件之后再添加。",
                        "AuthStrategyEditPlugin_1",
                        "bos-open-formplugin", new Object[0]));
            }
        }

    }

    @Override
    public ThirdAppEditDto confirm(IDataModel model) {
        // Validation runs first, so an invalid form throws before the DTO is built or
        // thirdAppModel is written.
        validate(model);

        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        thirdAppEditDto.setAuthPluginEnable(D.s(model.getValue("authpluginenable")));
        // The DTO, carrying the form's authpluginenable value, is kept as a JSON string in the
        // thirdAppModel field.
        model.setValue("thirdAppModel", JSON.toJSONString(thirdAppEditDto));
        return thirdAppEditDto;
    }

    @Override
    public void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        Long strategyTypeId = thirdAppEditDto.getStrategyId();
        model.setValue("authpluginenable", thirdAppEditDto.getAuthPluginEnable());
        save(model, strategyTypeId);
    }

    @Override
    public void delete(IDataModel model, String thirdAppStrategyId) {
        // A null or empty strategy id is refused before the model is touched.
        if (StringUtil.isEmpty(thirdAppStrategyId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdStrategyId is null.");
        }

        // The flag is reset to "0" in the model before the inherited updateAndDelete runs with the
        // parsed id; a non-numeric id makes Long.valueOf throw NumberFormatException.
        model.setValue("authpluginenable", "0");
        updateAndDelete(model, Long.valueOf(thirdAppStrategyId));
    }
}
