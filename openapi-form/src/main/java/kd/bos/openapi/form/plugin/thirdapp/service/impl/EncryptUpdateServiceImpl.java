/*
 * Moves a third-party app's API encryption settings between the stored app record, a
 * ThirdAppEditDto and the edit form's data model. init fills the DTO from the stored record when
 * there is no model, and from the live form when there is one. loadData writes the DTO back into
 * the form, including the algorithm code and one entry row per API. confirm validates the form,
 * copies its values into the DTO and puts the DTO as JSON into "thirdAppModel". updateModel
 * matches the DTO's entries against the form rows by entry id, deletes, updates and adds rows,
 * then calls the inherited save, while delete clears every row before updateAndDelete.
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
import kd.bos.openapi.form.plugin.thirdapp.entity.CommonEntryDto;
import kd.bos.openapi.form.plugin.thirdapp.entity.EncryptApiDto;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeCodeEnum;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateService;

public class EncryptUpdateServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService, StrategyValidateService {

    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppDto) {
        // Stays null when no stored record is found, so the DTO's API list is left untouched in
        // that case.
        DynamicObjectCollection dyc = null;
        // Without a form model the values are read from the record loaded by the DTO's id;
        // otherwise they come straight from the form fields.
        if (model == null) {
            DynamicObject thirdApp = loadThirdApp(thirdAppDto.getId());
            if (thirdApp != null) {
                thirdAppDto.setSignAuthEnable(thirdApp.getBoolean("is_signature"));
                thirdAppDto.setEncryptAllApi(thirdApp.getBoolean("encryptallapi"));
                thirdAppDto.setEncryption(thirdApp.getLong("apiencryption"));
                dyc = thirdApp.getDynamicObjectCollection("enstrategyentity");
            }
        } else {
            thirdAppDto.setSignAuthEnable((Boolean) model.getValue("is_signature"));
            thirdAppDto.setEncryptAllApi((Boolean) model.getValue("encryptallapi"));
            thirdAppDto.setEncryption((Long) model.getValue("apiencryption"));
            dyc = model.getEntryEntity("enstrategyentity");
        }
        if (dyc != null) {
            // Each entry row becomes one EncryptApiDto, kept in the collection's order.
            List<EncryptApiDto> encryptApiList = new ArrayList<>();
            dyc.forEach(dynamicObject -> {
                encryptApiList.add(EncryptApiDto.ofThirdApp(dynamicObject));
            });
            thirdAppDto.setEncryptApiEditList(encryptApiList);
        }
    }

    @Override
    public void loadData(IDataModel model) {
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        model.setValue("encryptallapi", thirdAppEditDto.isEncryptAllApi());
        String isNew = thirdAppEditDto.getIsNew();
        String strategyCode = thirdAppEditDto.getStrategyCode();
        // Defaults to "1". For a new strategy the strategy code picks the algorithm, so the SM4
        // code gives "2"; an unknown code keeps "1". For an existing one the stored value is used,
        // with 0 read as unset, so 0 gives "1" and 2 gives "2".
        String apiEncryption = "1";
        if ("1".equals(isNew)) {
            if (StrategyTypeCodeEnum.ENCRYPT_AES.getType().equals(strategyCode)) {
                apiEncryption = "1";
            } else if (StrategyTypeCodeEnum.ENCRYPT_SM4.getType().equals(strategyCode)) {
                apiEncryption = "2";
            }
        } else {
            apiEncryption = thirdAppEditDto.getEncryption() == 0 ? "1" : thirdAppEditDto.getEncryption() + "";
        }
        model.setValue("apiencryption", apiEncryption);
        // 根据保存的动态实体填充表单模型
        List<EncryptApiDto> list = thirdAppEditDto.getEncryptApiEditList();
        if (CollectionUtil.isNotEmpty(list)) {
            // Sorting by seq recreates the rows in their saved order; the sort reorders the DTO's
            // own list in place.
            Collections.sort(list, Comparator.comparing(CommonEntryDto::getSeq));
            for (EncryptApiDto dto : list) {
                int index = model.createNewEntryRow("enstrategyentity");
                model.setValue("apiservice1", dto.getApiId(), index);
                // The row keeps the entry id in "thirdencryptapiid" beside the selected API.
                model.setValue("thirdencryptapiid", dto.getEntryId(), index);
            }
        }
    }

    @Override
    public void validate(IDataModel model) {
        // With no form there is nothing to check, so validation passes.
        if (model == null) {
            return;
        }
        StringBuilder message = new StringBuilder();
        Boolean isEncryptAllApi = (Boolean) model.getValue("encryptallapi");
        // Entry rows are checked only when not every API is encrypted; an empty grid then fails at
        // once with a single message.
        if (!isEncryptAllApi) {
            DynamicObjectCollection data = model.getEntryEntity("enstrategyentity");
            if (data.isEmpty()) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请选择需要加密的API。", "EncryptUpdateServiceImpl_0", "bos-open-formplugin", new Object[0]));
            }
            for (int i = 0; i < data.size(); i++) {
                DynamicObject apiData = data.get(i);
                // A null or 0 API id means the row has no API selected.
                Long apiId = apiData.getLong("apiservice1.id");
                StringBuilder errorMsg = new StringBuilder();
                if (apiId == null || apiId == 0) {
                    errorMsg.append(ResManager.loadKDString("请在API编码中选择API。", "EncryptUpdateServiceImpl_1", "bos-open-formplugin", new Object[0])).append(" ");
                }
                if (errorMsg.length() > 0) {
                    // Row errors are collected with a 1-based row number, so one exception reports
                    // every bad row; for example, empty rows 2 and 3 give two lines, "2" and "3".
                    message.append(String.format(ResManager.loadKDString("序号：%1$s, 校验错误：%2$s  %3$s", "AccessControlStrategyEditPlugin_0", "bos-open-formplugin", new Object[0]), (i + 1), errorMsg.toString(), "\n"));
                }
            }
        }
        if (message.length() > 0) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, message.toString(), new Object[0]);
        }
    }

    @Override
    public ThirdAppEditDto confirm(IDataModel model) {
        validate(model);
        // 校验失败后直接抛出异常，不再丢给下一个环节处理
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        thirdAppEditDto.setEncryptAllApi((Boolean) model.getValue("encryptallapi"));
        // The algorithm field is read as a String and parsed, matching the "1"/"2" text that
        // loadData writes.
        thirdAppEditDto.setEncryption(Long.valueOf((String) model.getValue("apiencryption")));
        DynamicObjectCollection saveAfter = model.getEntryEntity("enstrategyentity");
        List<EncryptApiDto> encryptApiList = new ArrayList<>();
        saveAfter.forEach(dynamicObject -> {
            encryptApiList.add(EncryptApiDto.ofEdit(dynamicObject, thirdAppEditDto.getId()));
        });
        thirdAppEditDto.setEncryptApiEditList(encryptApiList);
        // The whole DTO, API list included, is serialized to JSON into the form's "thirdAppModel"
        // field as well as being returned.
        model.setValue("thirdAppModel", JSON.toJSONString(thirdAppEditDto));
        return thirdAppEditDto;
    }

    @Override
    public void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        Long strategyTypeId = thirdAppEditDto.getStrategyId();
        DynamicObjectCollection saveBefore = model.getEntryEntity("enstrategyentity");
        List<EncryptApiDto> saveAfter = thirdAppEditDto.getEncryptApiEditList();

        Map<Long, DynamicObject> beforeDetailMap = new HashMap<>();
        Map<Long, EncryptApiDto> afterDetailMap = new HashMap<>();

        List<Long> beforeIdList = new ArrayList<>();
        List<Long> afterIdList = new ArrayList<>();

        if (CollectionUtil.isNotEmpty(saveBefore)) {
            saveBefore.forEach(before -> {
                beforeDetailMap.put(before.getLong("id"), before);
                beforeIdList.add(before.getLong("id"));
            });
        }

        if(saveAfter != null && saveAfter.size() > 0) {
            for (EncryptApiDto entry : saveAfter) {
                afterIdList.add(entry.getEntryId());
                afterDetailMap.put(entry.getEntryId(), entry);
            }
        }

        // Row ids present in both lists are updated, ids only in the form rows are deleted, and
        // ids only in the DTO are added; for example, before {10, 11} and after {11, 12} give
        // update 11, delete 10, add 12.
        List<Long> updateList = beforeIdList.stream().filter(afterIdList::contains).collect(Collectors.toList());
        List<Long> deleteList = beforeIdList.stream().filter(num -> !afterIdList.contains(num)).collect(Collectors.toList());
        List<Long> addList = afterIdList.stream().filter(num -> !beforeIdList.contains(num)).collect(Collectors.toList());

        List<Integer> deleteIndexList = new ArrayList<>();

        for (int i = 0; i < saveBefore.size(); i++) {
            DynamicObject agent = saveBefore.get(i);
            Long id = agent.getLong("id");
            if ((deleteList.indexOf(id) > -1)) {
                // The row index to delete is taken as seq - 1, treating seq as the 1-based row
                // position.
                deleteIndexList.add(agent.getInt("seq") - 1);
            } else if (updateList.indexOf(id) > -1) {
                EncryptApiDto afterDto = afterDetailMap.get(id);
                // An updated row only has its API reference replaced.
                agent.set("apiservice1_id", afterDto.getApiId());
            }
        }
        if(CollectionUtil.isNotEmpty(deleteIndexList)) {
            // All deletions run in one call after the loop, so every index was computed against
            // the unchanged collection.
            model.deleteEntryRows("enstrategyentity", deleteIndexList.stream().mapToInt(Integer::intValue).toArray());
        }

        // 新增行
        DynamicObjectCollection entryEntity = model.getEntryEntity("enstrategyentity");
        DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
        for (Long newId : addList) {
            EncryptApiDto afterDto = afterDetailMap.get(newId);
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            // New rows keep the DTO's entry id, so a later diff can match them as existing rows.
            dynamicObject.set("id", afterDto.getEntryId());
            dynamicObject.set("apiservice1_id", afterDto.getApiId());
            entryEntity.add(dynamicObject);
        }
        // Pushes the edited collection, including rows added directly to it, into the model's
        // entry cache before saving.
        model.updateEntryCache(entryEntity);

        // The flag is written here as "1"/"0" text, whereas loadData writes the Boolean.
        model.setValue("encryptallapi", thirdAppEditDto.isEncryptAllApi() ? "1" : "0");
        model.setValue("apiencryption", thirdAppEditDto.getEncryption());
        save(model, strategyTypeId);
    }

    @Override
    public void delete(IDataModel model, String thirdStrategyId) {
        if(StringUtil.isEmpty(thirdStrategyId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdStrategyId is null.");
        }
        // Every row is removed, each addressed by seq - 1.
        List<Integer> deleteIndexList = model.getEntryEntity("enstrategyentity").stream().map(dy -> {
            return dy.getInt("seq") - 1;
        }).collect(Collectors.toList());
        model.deleteEntryRows("enstrategyentity", deleteIndexList.stream().mapToInt(Integer::intValue).toArray());
        // Clears the encrypt-all flag before the inherited updateAndDelete runs with the parsed
        // strategy id.
        model.setValue("encryptallapi", "0");
        updateAndDelete(model, Long.valueOf(thirdStrategyId));
    }
}
