/*
 * Handles a third-party app's signature authentication settings, which, unlike a key-only setup,
 * also keep an agent user and a secret in rows of type "1" of the entryentity_basicauth entry.
 * init reads the key, sign type and agent row into a ThirdAppEditDto, from the stored record when
 * no model is given and from the form otherwise. loadData puts these values back into the form: a
 * value built from the secret and the account id is shown, while the decoded secret is kept in
 * signsecretkeydb. confirm validates, builds the DTO from the form and stores it as JSON in
 * thirdAppModel. updateModel writes the DTO into the form, updating the first type-1 row or adding
 * a new one, before the inherited save; delete clears the flag, the key and every type-1 row
 * before the inherited updateAndDelete.
 */
package kd.bos.openapi.form.plugin.thirdapp.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.isc.util.dt.D;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateService;

/**
 * sign authentication update service
 */
public class SignAuthUpdateServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService, StrategyValidateService {

    /**
     * init
     *
     * @param model
     * @param thirdAppEditDto
     */
    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        // dyEntry stays null when no record is found, which skips the agent scan below.
        DynamicObjectCollection dyEntry = null;

        if (model == null) {
            DynamicObject thirdApp = loadThirdApp(thirdAppEditDto.getId());

            if (thirdApp != null) {
                thirdAppEditDto.setSignShaKey(thirdApp.getString("signature_key"));
                thirdAppEditDto.setSignType(thirdApp.getLong("sign_type"));
                dyEntry = thirdApp.getDynamicObjectCollection("entryentity_basicauth");
            }
        } else {
            thirdAppEditDto.setSignShaKey((String) model.getValue("signature_key"));
            thirdAppEditDto.setSignType((Long) model.getValue("sign_type"));
            dyEntry = model.getEntryEntity("entryentity_basicauth");
        }

        thirdAppEditDto.setSignAuthEnable(true);
        if (dyEntry != null) {
            // Each row of type "1" overwrites the agent id and secret, so with several such rows
            // the last one wins.
            dyEntry.forEach(dynamicObject -> {
                if ("1".equals(dynamicObject.getString("type"))) {
                    thirdAppEditDto.setSignAgentUserId(dynamicObject.getLong("agentuserid.id"));
                    thirdAppEditDto.setSignSecretKey(dynamicObject.getString("basesigncode"));
                }
            });

        }
    }

    /**
     * load data
     *
     * @param model
     */
    @Override
    public void loadData(IDataModel model) {

        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);

        model.setValue("signature_key", thirdAppEditDto.getSignShaKey());
        // A new app (isNew "1") always gets sign type "1"; otherwise the stored type is turned
        // into text, so null becomes "null".
        model.setValue("sign_type",
                "1".equals(thirdAppEditDto.getIsNew()) ? "1" : (thirdAppEditDto.getSignType() + ""));
        model.setValue("signagentuserid", thirdAppEditDto.getSignAgentUserId());
        // The stored secret is decoded first; if the result is empty, signsecretkey and
        // signsecretkeydb are left unchanged.
        String signSecretKey = EncryptUtil.decode(thirdAppEditDto.getSignSecretKey());
        if (StringUtil.isNotEmpty(signSecretKey)) {
            // The visible field gets the result of genSignWithAccountId on the secret and the
            // current account id, while the raw decoded secret goes to signsecretkeydb, which
            // confirm reads back.
            model.setValue("signsecretkey",
                    EncryptUtil.genSignWithAccountId(signSecretKey, RequestContext.get().getAccountId()));
            model.setValue("signsecretkeydb", signSecretKey);
        }
    }

    /**
     * validate
     *
     * @param model
     */
    @Override
    public void validate(IDataModel model) {

        if (model == null) {
            return;
        }

        String signKey = (String) model.getValue("signature_key");
        // 校验是否刷新加密密钥
        if (StringUtils.isBlank(signKey)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("请刷新认证密钥。", "AuthStrategyEditPlugin_1", "bos-open-formplugin", new Object[0]));
        }
        // This check passes when either a user is picked in signagentuserid or a type "1" row
        // already exists; it fails only when both are missing.
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity_basicauth");
        List<DynamicObject> agentList = entryEntity.stream().filter(agent -> "1".equals(agent.getString("type")))
                .collect(Collectors.toList());
        // 验证是否选择代理用户 或 配置过代理用户
        if (model.getValue("signagentuserid") == null && !CollectionUtil.isNotEmpty(agentList)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("请选签名认证-代理用户。", "AuthStrategyEditPlugin_2", "bos-open-formplugin", new Object[0]));
        }

    }

    /**
     * confirm to save
     *
     * @param model
     */
    @Override
    public ThirdAppEditDto confirm(IDataModel model) {
        // Validation runs first, so a blank key or a missing agent stops confirm before the DTO is
        // built.
        validate(model);
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        thirdAppEditDto.setSignShaKey(encode((String) model.getValue("signature_key")));
        thirdAppEditDto.setSignType(Long.valueOf((String) model.getValue("sign_type")));
        thirdAppEditDto.setSignSecretKey(encode(D.s(model.getValue("signsecretkeydb"))));
        // Only the primary key of the selected agent user goes into the DTO, not the object
        // itself.
        thirdAppEditDto.setSignAgentUserId(D.l(((DynamicObject) model.getValue("signagentuserid")).getPkValue()));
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

        model.setValue("signature_key", thirdAppEditDto.getSignShaKey());
        model.setValue("is_signature", "1");
        model.setValue("sign_type", thirdAppEditDto.getSignType());
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity_basicauth");
        List<DynamicObject> agentList = entryEntity.stream().filter(agent -> "1".equals(agent.getString("type")))
                .collect(Collectors.toList());
        // Only the first type-1 row is updated; any further ones are left as they are.
        DynamicObject agent = null;
        if (CollectionUtil.isNotEmpty(agentList)) {
            agent = agentList.get(0);
            agent.set("agentuserid", thirdAppEditDto.getSignAgentUserId());
            // basesigncode gets encode applied to the DTO's secret; init reads this column back as
            // the secret.
            agent.set("basesigncode", encode(thirdAppEditDto.getSignSecretKey()));
            agent.set("basicstatus", "1");
            // The agent id is written both to the reference field and to its _id column.
            agent.set("agentuserid_id", thirdAppEditDto.getSignAgentUserId());
            // 类型1：签名认证
            agent.set("type", "1");

        } else {
            // With no type-1 row, a new row is built from the entry's row type, with an id taken
            // from DB.genLongId for t_open_3rdapps_basicauth.
            DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
            agent = new DynamicObject(dynamicObjectType);
            agent.set("id", DB.genLongId("t_open_3rdapps_basicauth"));
            agent.set("agentuserid", thirdAppEditDto.getSignAgentUserId());
            agent.set("basesigncode", encode(thirdAppEditDto.getSignSecretKey()));
            agent.set("basicstatus", "1");
            agent.set("agentuserid_id", thirdAppEditDto.getSignAgentUserId());
            agent.set("type", "1");
            entryEntity.add(agent);
            // After the new row is added, the entry cache is refreshed; the existing-row branch
            // edits the row in place without this call.
            model.updateEntryCache(entryEntity);
        }
        super.save(model, strategyTypeId);
    }

    /**
     * delete strategy
     *
     * @param model
     * @param thirdAppStrategyId
     */
    @Override
    public void delete(IDataModel model, String thirdAppStrategyId) {
        // The guard throws before any field or row changes, so an empty id leaves the model
        // untouched.
        if (StringUtil.isEmpty(thirdAppStrategyId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdStrategyId is null.");
        }
        model.setValue("is_signature", "0");
        model.setValue("signature_key", "");
        // Row indexes are taken as seq minus 1; for example, type-1 rows with seq 2 and 4 give
        // indexes [1, 3], and all of them are deleted in one call.
        List<Integer> deleteIndexList = model.getEntryEntity("entryentity_basicauth").stream()
                .filter(agent -> "1".equals(agent.getString("type")))
                .map(dy -> dy.getInt("seq") - 1)
                .collect(Collectors.toList());
        model.deleteEntryRows("entryentity_basicauth", deleteIndexList.stream().mapToInt(Integer::intValue).toArray());
        // 更新
        super.updateAndDelete(model, Long.valueOf(thirdAppStrategyId));
    }
}
