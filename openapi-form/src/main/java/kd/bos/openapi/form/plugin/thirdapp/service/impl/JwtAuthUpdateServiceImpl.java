/*
 * Moves a third-party app's JWT authentication settings between the form model, a stored app
 * record and a ThirdAppEditDto. init fills the DTO from the stored record when no model is given,
 * or from the form otherwise. loadData copies the DTO back into the form. confirm validates the
 * form, then builds a DTO from it, passing the key through the inherited encode, and also writes
 * that DTO as JSON into thirdAppModel. updateModel writes the DTO into the form before the
 * inherited save, and delete clears the key and flag before the inherited updateAndDelete.
 */
package kd.bos.openapi.form.plugin.thirdapp.service.impl;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateService;

/**
 * jwt authentication udpate
 */
public class JwtAuthUpdateServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService, StrategyValidateService {


    /**
     * init info
     *
     * @param model
     * @param thirdAppEditDto
     */
    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppEditDto) {

        // With no form model, values come from the record loaded by the DTO's id; if no record is
        // found, the DTO's key and sign type are left as they were.
        if (model == null) {
            DynamicObject thirdApp = loadThirdApp(thirdAppEditDto.getId());

            if (thirdApp != null) {
                thirdAppEditDto.setJwtShaKey(thirdApp.getString("securitypublickey"));
                thirdAppEditDto.setJwtSignType(thirdApp.getLong("jwt_type"));
            }
        } else {
            // The casts expect a String key and a Long sign type in the form; any other type
            // throws ClassCastException.
            thirdAppEditDto.setJwtShaKey((String) model.getValue("securitypublickey"));
            thirdAppEditDto.setJwtSignType((Long) model.getValue("jwt_type"));
        }
        // The JWT flag is set even when no record was found.
        thirdAppEditDto.setJwtAuthEnable(true);
    }


    /**
     * load bill and update model
     *
     * @param model
     */
    @Override
    public void loadData(IDataModel model) {

        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);

        model.setValue("securitypublickey", thirdAppEditDto.getJwtShaKey());

        // A new app (isNew "1") always gets sign type "1"; otherwise the stored type is turned
        // into text, so a null type becomes the string "null".
        model.setValue("jwt_type",
                "1".equals(thirdAppEditDto.getIsNew()) ? "1" : (thirdAppEditDto.getJwtSignType() + ""));
    }

    /**
     * validate
     *
     * @param model
     */
    @Override
    public void validate(IDataModel model) {

        // Without a model there is nothing to check, so validation passes.
        if (model == null) {
            return;
        }

        String jwtSignKey = (String) model.getValue("securitypublickey");
        // 未刷新认证密钥时校验失败
        if (StringUtils.isBlank(jwtSignKey)) {
            // Blank covers null, empty and whitespace-only keys.
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请刷新认证密钥。", "AuthStrategyEditPlugin_1", "bos-open-formplugin", new Object[0]), new Object[0]);
        }
    }

    /**
     * confirm to save
     *
     * @param model
     * @return
     */
    @Override
    public ThirdAppEditDto confirm(IDataModel model) {

        // Validation runs first, so a blank key stops confirm before the DTO is built or
        // thirdAppModel is written.
        validate(model);
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        thirdAppEditDto.setJwtShaKey(encode((String) model.getValue("securitypublickey")));
        // jwt_type is read here as a String and parsed, so a non-numeric value throws
        // NumberFormatException.
        thirdAppEditDto.setJwtSignType(Long.valueOf((String) model.getValue("jwt_type")));
        // Besides being returned, the DTO is serialized into the thirdAppModel field.
        model.setValue("thirdAppModel", JSON.toJSONString(thirdAppEditDto));

        return thirdAppEditDto;
    }

    /**
     * save method
     *
     * @param model
     * @param thirdAppEditDto
     */
    @Override
    public void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto) {

        Long strategyTypeId = thirdAppEditDto.getStrategyId();

        model.setValue("securitypublickey", thirdAppEditDto.getJwtShaKey());
        // The flag is set to "1" on save; delete sets it back to "0".
        model.setValue("jwtasymmetic", "1");
        model.setValue("jwt_type", thirdAppEditDto.getJwtSignType());

        super.save(model, strategyTypeId);
    }


    /**
     * Clears the JWT flag and key, then hands the model and the strategy id, parsed as a Long, to
     * the inherited updateAndDelete.
     */
    @Override
    public void delete(IDataModel model, String thirdAppStrategyId) {
        // The guard throws before any field changes, so an empty id leaves the model untouched.
        if (StringUtil.isEmpty(thirdAppStrategyId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdStrategyId is null.");
        }

        model.setValue("jwtasymmetic", "0");
        model.setValue("securitypublickey", "");
        // 更新
        super.updateAndDelete(model, Long.valueOf(thirdAppStrategyId));
    }
}
