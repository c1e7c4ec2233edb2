/*
 * Keeps the Digest-authentication strategy of a third-party app in step across the stored record,
 * the edit form and a ThirdAppEditDto; its only data is the publickey sign key. init reads the key
 * and marks Digest as enabled with sign type 1. confirm requires a non-blank key and stores it
 * encoded, both in the DTO and as JSON. updateModel writes that encoded key and is_digest "1"
 * before the inherited save, and delete clears both.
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
 * 接口认证Digest方式安全策略更新服务类
 */
public class DigestAuthUpdateServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService,
        StrategyValidateService {

    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        // Without a form model the key comes from the stored record; if that record is missing,
        // the key stays unset while the flags below are still set.
        if (model == null) {
            DynamicObject thirdApp = loadThirdApp(thirdAppEditDto.getId());
            if (thirdApp != null) {
                thirdAppEditDto.setDigestSignKey(thirdApp.getString("publickey"));
            }
        } else {
            thirdAppEditDto.setDigestSignKey((String) model.getValue("publickey"));
        }

        thirdAppEditDto.setDigestAuthEnable(true);
        thirdAppEditDto.setDigestSignType(1L);
    }

    @Override
    public void loadData(IDataModel model) {
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        model.setValue("publickey", thirdAppEditDto.getDigestSignKey());
    }

    @Override
    public void validate(IDataModel model) {
        if (model == null) {
            return;
        }
        String digestSignKey = (String) model.getValue("publickey");
        // Blank covers a null, empty or whitespace-only key, and any of these makes confirm fail.
        if (StringUtils.isBlank(digestSignKey)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString(
                    "请刷新认证密钥。",
                    "AuthStrategyEditPlugin_1",
                    "bos-open-formplugin", new Object[0]));
        }
    }

    @Override
    public ThirdAppEditDto confirm(IDataModel model) {
        validate(model);

        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        // The key is encoded here, so updateModel writes the already encoded value into publickey
        // without encoding it again.
        thirdAppEditDto.setDigestSignKey(encode((String) model.getValue("publickey")));
        model.setValue("thirdAppModel", JSON.toJSONString(thirdAppEditDto));
        return thirdAppEditDto;
    }

    @Override
    public void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        Long strategyTypeId = thirdAppEditDto.getStrategyId();
        model.setValue("publickey", thirdAppEditDto.getDigestSignKey());
        model.setValue("is_digest", "1");
        save(model, strategyTypeId);
    }

    @Override
    public void delete(IDataModel model, String thirdAppStrategyId) {
        if (StringUtil.isEmpty(thirdAppStrategyId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdStrategyId is null.");
        }
        model.setValue("is_digest", "0");
        // The key is cleared along with is_digest before updateAndDelete runs with the parsed id.
        model.setValue("publickey", "");
        updateAndDelete(model, Long.valueOf(thirdAppStrategyId));
    }
}
