/*
 * Edits and checks the AccessToken strategy of a third-party app. init copies the form's token,
 * enhanced-token, JWT and agency-user values into the DTO and records the current token in
 * accesstoken_old. loadData puts the DTO values onto the strategy dialog. validate and confirm
 * compare the entered token with accesstoken_old to decide whether the complexity rule and
 * encryption apply. confirm then stores the DTO as JSON in thirdAppModel, updateModel copies it
 * back to the main form, and deleting this strategy is always refused.
 */
package kd.bos.openapi.form.plugin.thirdapp.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.isc.util.dt.D;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.CommonConfigUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CacheUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateService;
import kd.bos.util.PasswordEncryptUtil;

/**
 * 用于控制Token认证的更新，变更界面状态以及保存
 */
public class AccessTokenUpdateServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService, StrategyValidateService {

    private static final Log log = LogFactory.getLog(AccessTokenUpdateServiceImpl.class);

    /**
     * App number for which confirm also writes the entered token into common config.
     */
    private static final String OPENAPI_UNITTEST_NUM = "openapi_unittest";

    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        thirdAppEditDto.setAccessToken((String) model.getValue("syspwd"));
        thirdAppEditDto.setNumber(D.s(model.getValue("number")));
        // A null or zero id marks an app that is not yet saved, and such an app gets
        // enhanced-token mode switched on by default.
        Long thirdId = (Long) model.getValue("id");
        if (thirdId != null && 0 != thirdId) {
            thirdAppEditDto.setEnhanceToken(D.x(model.getValue("isenhancetoken")));
        } else {//新增应用，默认为启用增强型token认证
            thirdAppEditDto.setEnhanceToken(true);
        }
        thirdAppEditDto.setAgencyUser(D.x(model.getValue("isagencyuser")));
        DynamicObjectCollection dyc = model.getEntryEntity("agencyuser");
        // accesstoken_old keeps the token as it was loaded, so later steps can tell whether the
        // user typed a new one.
        model.setValue("accesstoken_old", model.getValue("syspwd"));
        thirdAppEditDto.setJwtAuthEnable(D.x(model.getValue("jwtasymmetic")));
        thirdAppEditDto.setJwtShaKey((String) model.getValue("securitypublickey"));
        thirdAppEditDto.setJwtSignType((Long) model.getValue("jwt_type"));
        //代理用户初始化
        if (dyc != null) {
            // Only the keys matter here. Each agency user id maps to 1, so the map works as a set
            // of user ids.
            Map<Long, Integer> agencyUserMap = new HashMap<>();
            dyc.forEach((dynamicObject -> {
                agencyUserMap.put(dynamicObject.getLong("fbasedataid.id"), 1);
            }));
            thirdAppEditDto.setAgencyUserMap(agencyUserMap);
        }

    }

    @Override
    public void loadData(IDataModel model) {
        // Reads the DTO that was serialized into thirdAppModel. The boolean flags are written to
        // the model as "1" or "0" strings.
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        model.setValue("syspwd", thirdAppEditDto.getAccessToken());
        model.setValue("accesstoken_old", thirdAppEditDto.getAccessToken());
        model.setValue("isenhancetoken", thirdAppEditDto.isEnhanceToken() ? "1" : "0");
        model.setValue("jwtasymmetic", thirdAppEditDto.isJwtAuthEnable() ? "1" : "0");
        //新对象默认使用签名策略"1"
        model.setValue("jwt_type", "1".equals(thirdAppEditDto.getIsNew()) ? "1" : (thirdAppEditDto.getJwtSignType() + ""));
        model.setValue("securitypublickey", thirdAppEditDto.getJwtShaKey());
        //代理用户
        model.setValue("isagencyuser", thirdAppEditDto.isAgencyUser());
        // Each map key from the DTO is appended as a new row of the agencyuser entry.
        if (thirdAppEditDto.getAgencyUserMap() != null && thirdAppEditDto.getAgencyUserMap().size() > 0) {
            DynamicObjectCollection dynamicObjectCollection = model.getEntryEntity("agencyuser");
            DynamicObjectType dynamicObjectType = dynamicObjectCollection.getDynamicObjectType();
            for (Map.Entry<Long, Integer> user : thirdAppEditDto.getAgencyUserMap().entrySet()) {
                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                dynamicObject.set("fbasedataid_id", user.getKey());
                dynamicObjectCollection.add(dynamicObject);
            }
            model.updateEntryCache(dynamicObjectCollection);
        }
    }

    /**
     * Throws Data_Invalid on the first rule broken, checked in this order: token complexity, then
     * JWT sign type, then enhanced-token prerequisites. A null model passes without any check.
     */
    @Override
    public void validate(IDataModel model) {
        if (model == null) {
            return;
        }
        String isSave = D.s(model.getValue("issave"));
        String accessToken = (String) model.getValue("syspwd");
        // The complexity check is skipped when issave is "1", when the token still equals
        // accesstoken_old, or when the token is blank, so an unchanged stored token is never
        // rechecked.
        String accessTokenOld = (String) model.getValue("accesstoken_old");

        //密码复杂性校验
        // 该密码须同时包含大写字母、小写字母、数字及特殊字符，长度16~50位
        if (!"1".equalsIgnoreCase(isSave) && !accessTokenOld.equals(accessToken) && StringUtils.isNotBlank(accessToken)
                && !accessToken.matches("^(?![A-Za-z0-9_]+$)(?![a-z0-9_\\W]+$)(?![A-Za-z_\\W]+$)(?![A-Z0-9_\\W]+$)[a-zA-Z0-9_\\W]{16,50}$")) {

            // Each negative lookahead rejects a token that lacks one character class. For example,
            // "Abcdefgh12345678" has no character outside letters, digits and underscore, so it
            // fails. The underscore belongs to every class and never counts as the special
            // character.
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString(String.format("“%1$s”不符合密码复杂性及长度要求（16~50位字符，大小写及数字、特殊符号混合）。", "AccessToken认证"), "OpenApi3rdappsPlugin_2", "bos-open-formplugin"));
        }

        //启用了JWT Token，但未选择JWT签名策略
        Boolean jwtEnable = D.x(model.getValue("jwtasymmetic"));
        // jwt_type is required only when JWT is enabled. With JWT off, an empty type passes.
        String jwtType = D.s(model.getValue("jwt_type"));
        if (jwtEnable && StringUtil.isEmpty(jwtType)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("启用JWT Token后，需要选择JWT签名策略。",
                    "AccessTokenUpdateServiceImpl_0", "bos-open-formplugin"));
        }

        //使用增强型token认证，必须先启用代理用户控制并维护接口代理用户
        Boolean isEnhanceToken = D.x(model.getValue("isenhancetoken"));
        // Enhanced mode needs both the isagencyuser switch on and at least one row in agencyuser.
        if (isEnhanceToken) {
            if (!(Boolean) model.getValue("isagencyuser") || model.getValue("agencyuser") == null || ((MulBasedataDynamicObjectCollection) (model.getValue("agencyuser"))).isEmpty()) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("使用增强型Token认证，必须先启用代理用户控制并维护接口代理用户。",
                        "AccessTokenUpdateServiceImpl_1", "bos-open-formplugin"));
            }
        }
    }

    @Override
    public ThirdAppEditDto confirm(IDataModel model) {

        // Validation runs first, so a rejected token is never encrypted or put into the DTO.
        validate(model);

        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        String accessToken = (String) model.getValue("syspwd");
        String accessTokenOld = (String) model.getValue("accesstoken_old");
        // Stays empty when a changed token has been cleared, so the DTO then receives an empty
        // token.
        String encrypted = "";
        //未变更或已是加密后的值时保留原值，否则加密新值
        if ((StringUtil.isEmpty(accessToken) && StringUtil.isEmpty(accessTokenOld))
                || accessTokenOld.equals(accessToken)
                || accessTokenOld.equals(PasswordEncryptUtil.getEncryptePasswordWithSalt(accessToken))
        ) {
            encrypted = accessToken;
        } else {
            if (StringUtil.isNotEmpty(accessToken)) {
                // For a changed, non-empty token, the DTO receives its salted encryption from
                // PasswordEncryptUtil.
                encrypted = PasswordEncryptUtil.getEncryptePasswordWithSalt(accessToken);
                saveOpenApiUnit(thirdAppEditDto.getNumber(), accessToken);
            }
            saveOpenApiUnit(thirdAppEditDto.getNumber(), accessToken);
        }

        thirdAppEditDto.setAccessToken(encrypted);
        boolean isEnhanceToken = D.x(model.getValue("isenhancetoken"));
        if (isEnhanceToken != thirdAppEditDto.isEnhanceToken()) {
            thirdAppEditDto.setEnhanceToken(isEnhanceToken);
        }
        thirdAppEditDto.setJwtAuthEnable(D.x(model.getValue("jwtasymmetic")));
        // The public key passes through encode before it is stored. loadData and updateModel write
        // the DTO value back to the model as it is.
        thirdAppEditDto.setJwtShaKey(encode((String) model.getValue("securitypublickey")));
        // An empty "jwt_type" keeps the sign type already held by the DTO.
        String jwtSignType = (String) model.getValue("jwt_type");
        if (StringUtil.isNotEmpty(jwtSignType)) {
            thirdAppEditDto.setJwtSignType(Long.valueOf(jwtSignType));
        }

        // Writing the DTO back into thirdAppModel lets a later loadThirdApp on this model read the
        // confirmed values.
        model.setValue("thirdAppModel", JSON.toJSONString(thirdAppEditDto));
        return thirdAppEditDto;
    }

    private void saveOpenApiUnit(String thirdAppNum, String accessToken) {

        // Only the app numbered openapi_unittest triggers the config write and the cache call. For
        // any other app number this method does nothing.
        if (OPENAPI_UNITTEST_NUM.equals(thirdAppNum)) {
            CommonConfigUtil.setValue(6, "unittest_token", accessToken);
            CacheUtil.cacheBuilder("");
        }
    }

    /**
     * 用于将修改更新到本地模型
     * 1.将数据写入模型
     * 2.当前策略类型的数据行不存在时新增
     */
    @Override
    public void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        // The DTO's strategy id is used as the strategy type id, which save uses to find or add
        // the strategy row.
        Long strategyTypeId = thirdAppEditDto.getStrategyId();
        model.setValue("syspwd", thirdAppEditDto.getAccessToken());
        model.setValue("isenhancetoken", thirdAppEditDto.isEnhanceToken() ? "1" : "0");
        model.setValue("securitypublickey", thirdAppEditDto.getJwtShaKey());
        model.setValue("jwtasymmetic", thirdAppEditDto.isJwtAuthEnable() ? "1" : "0");
        model.setValue("jwt_type", thirdAppEditDto.getJwtSignType());
        save(model, strategyTypeId);
    }

    /**
     * AccessToken认证策略不允许删除
     */
    @Override
    public void delete(IDataModel model, String thirdAppStrategyId) {
        // Refused unconditionally, so this class never removes its strategy row from the form.
        throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("AccessToken认证策略不允许删除。",
                "ThirdAppPlugin_8", "bos-open-formplugin"));
    }
}
