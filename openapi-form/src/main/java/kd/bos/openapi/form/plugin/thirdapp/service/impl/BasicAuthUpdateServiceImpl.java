/*
 * Keeps the Basic-authentication strategy of a third-party app in step across the stored app
 * record, the edit form and a ThirdAppEditDto. Its core is the entryentity_basicauth rows, each
 * holding a proxy user, a secret key and a status. init reads proxy users and the type "0" Basic
 * rows into DTO maps, and loadData writes those rows into a form sorted by seq. confirm validates
 * the form, rebuilds the row map keyed by basicauthid and stores the DTO as JSON. updateModel
 * diffs the model's current type "0" rows against that map by id to update, delete and add rows,
 * encoding each secret, then calls the inherited save; delete drops every type "0" row.
 */
package kd.bos.openapi.form.plugin.thirdapp.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.BasicAgentUserDto;
import kd.bos.openapi.form.plugin.thirdapp.entity.CommonEntryDto;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateService;

/**
 * 接口认证Basic方式安全策略更新服务类
 */
public class BasicAuthUpdateServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService,
        StrategyValidateService {

    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppDto) {
        // Both collections stay null when the stored record is missing, leaving the DTO maps
        // unset.
        DynamicObjectCollection dyEntry = null;
        DynamicObjectCollection dyc = null;
        if (model == null) {
            DynamicObject thirdApp = loadThirdApp(thirdAppDto.getId());
            if (thirdApp != null) {
                thirdAppDto.setAgencyUser(thirdApp.getBoolean("isagencyuser"));
                dyc = thirdApp.getDynamicObjectCollection("agencyuser");
                dyEntry = thirdApp.getDynamicObjectCollection("entryentity_basicauth");
            }
        } else {
            thirdAppDto.setAgencyUser((Boolean) model.getValue("isagencyuser"));
            dyc = model.getEntryEntity("agencyuser");
            dyEntry = model.getEntryEntity("entryentity_basicauth");
        }

        if (dyc != null) {
            Map<Long, Integer> agencyUserMap = new HashMap<>();
            // Values are always 1, so the map acts as a set of proxy-user ids and duplicate users
            // collapse into one key.
            dyc.forEach(dynamicObject -> agencyUserMap.put(dynamicObject.getLong("fbasedataid.id"), 1));
            thirdAppDto.setAgencyUserMap(agencyUserMap);
        }

        if(dyEntry != null) {
            Map<Long, BasicAgentUserDto> agentserMap = new HashMap<>();
            dyEntry.forEach(dynamicObject -> {
                // Only rows of type "0" count as Basic-auth proxy rows; other rows in the same
                // entry are left out of the map.
                if("0".equals(dynamicObject.getString("type"))) {
                    agentserMap.put(dynamicObject.getLong("id"), BasicAgentUserDto.ofThirdApp(dynamicObject));
                }
            });
            thirdAppDto.setAgentUserMap(agentserMap);
        }

        // 启用基础认证方式
        thirdAppDto.setBasicAuthEnable(true);
    }

    @Override
    public void loadData(IDataModel model) {
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);

        // Skipped when the DTO has no rows, which leaves the form entry as it is.
        if(thirdAppEditDto.getAgentUserMap() != null && CollectionUtil.isNotEmpty(thirdAppEditDto.getAgentUserMap().values())) {
            List<BasicAgentUserDto> list = new ArrayList<>(thirdAppEditDto.getAgentUserMap().values());
            // Sorting by seq restores the stored row order, which the HashMap values do not keep.
            Collections.sort(list, Comparator.comparing(CommonEntryDto::getSeq));

            // 基本认证参数赋值
            for (BasicAgentUserDto dto : list) {
                int index = model.createNewEntryRow("entryentity_basicauth");
                model.setValue("agentuserid", dto.getAgentUserId(), index);
                // The stored secret goes into basesigncode, while the displayed field gets a fixed
                // mask and showsecretkey is false, so the key is hidden on load.
                model.setValue("basesigncode", dto.getSecretKey(), index);
                model.setValue("showsecretkey", false, index);
                model.setValue("secretkeydisp", "******", index);
                model.setValue("basicstatus", dto.getStatus(), index);
                // basicauthid carries the stored row id, which confirm later uses as the map key
                // to match edited rows back to stored ones.
                model.setValue("basicauthid", dto.getEntryId(), index);
            }
        }
    }

    @Override
    public void validate(IDataModel model) {
        if (model == null) {
            return;
        }

        StringBuilder message = new StringBuilder();
        // Read from the form model, so this checks the rows the user edited.
        DynamicObjectCollection data = model.getEntryEntity("entryentity_basicauth");

        // 代理用户必录
        if(data.isEmpty()) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString(
                    "请选择代理用户。", "OpenApi3rdappsPlugin_10",
                    "bos-open-formplugin", new Object[0]));
        }

        // Row checks collect messages instead of throwing, so every bad row is reported in one go.
        for (int i = 0; i < data.size(); i++) {
            DynamicObject apiData = data.get(i);
            Long agentUserId = apiData.getLong("agentuserid.id");
            StringBuilder errorMsg = new StringBuilder();

            // 必录依赖：代理用户必录
            if (agentUserId == null || agentUserId == 0L) {
                // A null or zero agent user id means no proxy user was picked on this row.
                errorMsg.append(ResManager.loadKDString(
                        "请选基本认证-代理用户。",
                        "BasicAuthUpdateServiceImpl_0",
                        "bos-open-formplugin", new Object[0])).append(" ");
            }

            if (errorMsg.length() > 0) {
                // The row number is 1-based: a missing user on the third row is reported as number
                // 3, and each row message ends with the newline argument.
                message.append(String.format(ResManager.loadKDString("序号：%1$s, 校验错误：%2$s  %3$s",
                        "AccessControlStrategyEditPlugin_0",
                        "bos-open-formplugin", new Object[0]), i + 1, errorMsg.toString(), "\n"));
            }

        }

        if (message.length() > 0) {
            // A single exception carries the messages of all failing rows.
            throw new OpenApiException(ApiErrorCode.Data_Invalid, message.toString());
        }
    }

    @Override
    public ThirdAppEditDto confirm(IDataModel model) {
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);

        // Read before validate runs; validate only reads the entry, so this is the same data it
        // checks.
        DynamicObjectCollection saveAfter = model.getEntryEntity("entryentity_basicauth");

        // 1. 页面校验
        validate(model);

        // 2. 设置保存后数据
        if(saveAfter.size() == 0) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString(
                    "若要使用基本认证，请维护至少一个代理用户。",
                    "OpenApi3rdappsPlugin_13",
                    "bos-open-formplugin", new Object[0]));
        }

        Map<Long, BasicAgentUserDto> agentserMap = new HashMap<>();
        // Each row is keyed by its basicauthid, the stored row id set by loadData, which is what
        // updateModel matches against the stored rows' ids.
        saveAfter.forEach(dynamicObject -> agentserMap.put(dynamicObject.getLong("basicauthid"), BasicAgentUserDto.ofBasicAuthEdit(dynamicObject)));
        thirdAppEditDto.setAgentUserMap(agentserMap);
        // The DTO, now holding the edited rows, is kept as JSON in thirdAppModel.
        model.setValue("thirdAppModel", JSON.toJSONString(thirdAppEditDto));
        return thirdAppEditDto;
    }

    @Override
    public void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        Long strategyTypeId = thirdAppEditDto.getStrategyId();


        // The rows currently in the model are the state before saving; the DTO map built by
        // confirm is the state after.
        DynamicObjectCollection saveBefore = model.getEntryEntity("entryentity_basicauth");
        Map<Long, BasicAgentUserDto> saveAfter = thirdAppEditDto.getAgentUserMap();

        // These feed the diff below; for example, stored ids {10, 11} and edited keys {11, 12}
        // give updateList [11], deleteList [10] and addList [12].
        Map<Long, DynamicObject> beforeDetailMap = new HashMap<>();
        Map<Long, BasicAgentUserDto> afterDetailMap = new HashMap<>();
        List<Long> beforeIdList = new ArrayList<>();
        List<Long> afterIdList = new ArrayList<>();

        if (CollectionUtil.isNotEmpty(saveBefore)) {
            // 找到要更新和删除的数据
            saveBefore.forEach(before -> {
                // Only type "0" rows take part in the diff; rows of other types are kept out of
                // the before lists.
                if ("0".equals(before.getString("type"))) {
                    beforeDetailMap.put(before.getLong("id"), before);
                    beforeIdList.add(before.getLong("id"));
                }
            });
        }

        if( saveAfter != null && saveAfter.size() > 0){
            // 找到新增的数据
            for (Map.Entry<Long, BasicAgentUserDto> entry : saveAfter.entrySet()) {
                afterIdList.add(entry.getKey());
                afterDetailMap.put(entry.getKey(), entry.getValue());
            }
        }

        // 保存前和保存后的交集，即是要更新的
        List<Long> updateList = beforeIdList.stream().filter(integer
                -> afterIdList.contains(integer)).collect(Collectors.toList());

        // 仅在保存前-要删除的
        List<Long> deleteList = beforeIdList.stream().filter(integer
                -> !afterIdList.contains(integer)).collect(Collectors.toList());

        // 仅在保存后-要新增的
        List<Long> addList = afterIdList.stream().filter(integer
                -> !beforeIdList.contains(integer)).collect(Collectors.toList());


        // Row indexes are gathered in the loop and deleted in one call afterwards, so every index
        // computed in the loop refers to the unchanged entry.
        List<Integer> deleteIndexList = new ArrayList<>();

        for (int i = 0; i < saveBefore.size(); i++) {
            DynamicObject agent = saveBefore.get(i);
            // 保存前ID
            Long id = agent.getLong("id");

            if (deleteList.indexOf(id) > -1) {
                // seq - 1 turns the row's seq into the 0-based row index that deleteEntryRows
                // takes.
                deleteIndexList.add(agent.getInt("seq") - 1);
            } else if (updateList.indexOf(id) > -1) {
                // Rows present in both sets are changed in place on the existing object, so they
                // keep their row id.
                BasicAgentUserDto afterDto = afterDetailMap.get(id);
                agent.set("agentuserid",afterDto.getAgentUserId());
                // The secret from the form is encoded here, at write time, since confirm stores it
                // as entered.
                agent.set("basesigncode",encode(afterDto.getSecretKey()));
                agent.set("basicstatus", afterDto.getStatus());
                agent.set("agentuserid_id", afterDto.getAgentUserId());
                agent.set("type", "0");
            }
        }

        // 需要删除的行数
        if (CollectionUtil.isNotEmpty(deleteIndexList)) {
            // Runs only when some row must go, and before new rows are appended, so the collected
            // indexes still match.
            model.deleteEntryRows("entryentity_basicauth", deleteIndexList.stream().mapToInt(Integer::intValue).toArray());
        }

        // 新增
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity_basicauth");
        // The entry is read again after deletion so new rows are appended to the current
        // collection.
        DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
        for (Long newId : addList) {
            BasicAgentUserDto afterDto = afterDetailMap.get(newId);
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            // The new row takes the DTO's entry id as its own id.
            dynamicObject.set("id", afterDto.getEntryId());
            dynamicObject.set("agentuserid", afterDto.getAgentUserId());
            dynamicObject.set("basesigncode", encode(afterDto.getSecretKey()));
            dynamicObject.set("basicstatus", afterDto.getStatus());
            dynamicObject.set("agentuserid_id", afterDto.getAgentUserId());
            dynamicObject.set("type", "0");
            entryEntity.add(dynamicObject);
        }
        // Pushing the changed entry into the cache makes the updates, deletions and additions
        // visible in the model before save.
        model.updateEntryCache(entryEntity);
        // isbasicauth is set to "1" before the inherited save persists the model under the
        // strategy id.
        model.setValue("isbasicauth", "1");
        save(model, strategyTypeId);
    }

    @Override
    public void delete(IDataModel model, String thirdStrategyId) {
        if (StringUtil.isEmpty(thirdStrategyId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdStrategyId is null.");
        }

        // Selects every type "0" row and turns each seq into a 0-based row index; rows of other
        // types stay in the entry.
        List<Integer> deleteIndexList = model
                .getEntryEntity("entryentity_basicauth")
                .stream().filter(agent->"0".equals(agent.getString("type"))).map(dy -> dy.getInt("seq") - 1).collect(Collectors.toList());
        model.deleteEntryRows("entryentity_basicauth", deleteIndexList.stream().mapToInt(Integer::intValue).toArray());
        // With the rows removed, the flag is reset to "0" and the inherited updateAndDelete runs
        // with the parsed id, which throws NumberFormatException if the id is not numeric.
        model.setValue("isbasicauth", "0");
        updateAndDelete(model, Long.valueOf(thirdStrategyId));
    }

}
