/*
 * Moves a third-party app's IP allow-list strategy between the stored app record, a
 * ThirdAppEditDto and the edit form's data model. Unlike the list used for encryption entries, the
 * IP entries travel in a map keyed by a Long id, so rows that share a key collapse into one entry.
 * init builds that map from the record or the form, and loadData recreates sorted form rows from
 * it. confirm validates the IPv4 or IPv6 ranges, rebuilds the map from the form and stores the DTO
 * as JSON in "thirdAppModel". updateModel diffs the map keys against the existing row ids to
 * delete, update and add rows before calling the inherited save, and delete clears every row
 * before updateAndDelete.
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
import kd.bos.openapi.common.model.IpTypeEnum;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.IPWhiteListUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.CommonEntryDto;
import kd.bos.openapi.form.plugin.thirdapp.entity.IpPolicyDto;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateService;

public class IpListUpdateServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService, StrategyValidateService {

    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppDto) {
        // Stays null when no stored record is found, so the DTO's IP map is not replaced.
        DynamicObjectCollection dyc = null;
        // Without a form model the record is loaded by the DTO's id; otherwise the form's own
        // fields are read.
        if (model == null) {
            DynamicObject thirdApp = loadThirdApp(thirdAppDto.getId());
            if (thirdApp != null) {
                thirdAppDto.setAllowallapi(thirdApp.getBoolean("allowip"));
                dyc = thirdApp.getDynamicObjectCollection("entryentity_ip");
            }
        } else {
            thirdAppDto.setAllowallapi((Boolean) model.getValue("allowip"));
            dyc = model.getEntryEntity("entryentity_ip");
        }
        if (dyc != null) {
            Map<Long, IpPolicyDto> ipPolicyDtoMap = new HashMap<>();
            dyc.forEach(dynamicObject -> {
                // The map key is each row's "id"; a repeated id keeps only the last row.
                ipPolicyDtoMap.put(dynamicObject.getLong("id"), IpPolicyDto.ofThirdApp(dynamicObject));
            });
            thirdAppDto.setIpPolicyEditMap(ipPolicyDtoMap);
        }
    }

    @Override
    public void loadData(IDataModel model) {
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        // The checkbox is filled from the DTO's allowallapi value, the same one that init sets
        // from "allowip".
        model.setValue("allowip", thirdAppEditDto.isAllowallapi());
        // 根据保存的动态实体填充表单模型
        if (thirdAppEditDto.getIpPolicyEditMap() != null && CollectionUtil.isNotEmpty(thirdAppEditDto.getIpPolicyEditMap().values())) {
            List<IpPolicyDto> list = new ArrayList<>(thirdAppEditDto.getIpPolicyEditMap().values());
            if (CollectionUtil.isNotEmpty(list)) {
                // Map values have no order, so sorting by seq restores the saved row order.
                Collections.sort(list, Comparator.comparing(CommonEntryDto::getSeq));
                for (IpPolicyDto dto : list) {
                    int index = model.createNewEntryRow("entryentity_ip");
                    model.setValue("startip", dto.getStartIp(), index);
                    model.setValue("endip", dto.getEndIp(), index);
                    model.setValue("thirdipid", dto.getEntryId(), index);
                    // An empty policy type or IP type is written as "0".
                    model.setValue("policytype", StringUtil.isEmpty(dto.getPolicyType()) ? "0" : dto.getPolicyType(), index);
                    model.setValue("iptype", StringUtil.isEmpty(dto.getIpType()) ? "0" : dto.getIpType(), index);
                }
            }
        }
    }

    @Override
    public ThirdAppEditDto confirm(IDataModel model) {
        // Validation runs first, so an invalid grid throws before the DTO or "thirdAppModel" is
        // changed.
        validate(model);
        DynamicObjectCollection saveAfter = model.getEntryEntity("entryentity_ip");
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        // The form value goes into the DTO's allowip field, which is the one updateModel reads
        // later.
        thirdAppEditDto.setAllowip((Boolean) model.getValue("allowip"));
        Map<Long, IpPolicyDto> ipPolicyDtoMap = new HashMap<>();
        saveAfter.forEach(dynamicObject -> {
            // Here the key is the row's "thirdipid" value, filled by loadData from the entry id,
            // rather than the row's own "id" as in init.
            ipPolicyDtoMap.put(dynamicObject.getLong("thirdipid"), IpPolicyDto.ofEdit(dynamicObject, thirdAppEditDto.getId()));
        });
        thirdAppEditDto.setIpPolicyEditMap(ipPolicyDtoMap);
        // The whole DTO, IP map included, is serialized to JSON into the form's "thirdAppModel"
        // field as well as being returned.
        model.setValue("thirdAppModel", JSON.toJSONString(thirdAppEditDto));
        return thirdAppEditDto;
    }

    @Override
    public void validate(IDataModel model) {
        DynamicObjectCollection data = model.getEntryEntity("entryentity_ip");
        // A missing or empty grid passes without any check.
        if (data == null || data.isEmpty()) {
            return;
        }
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            DynamicObject ipLine = data.get(i);
            String startIp = ipLine.getString("startip");
            String endIp = ipLine.getString("endip");
            String policyType = ipLine.getString("policytype");
            String ipType = ipLine.getString("iptype");
            // 默认空为ipv4
            ipType = StringUtil.isEmpty(ipType) ? IpTypeEnum.IPV4.getType() : ipType;
            StringBuilder errorMsg = new StringBuilder();

            if (IpTypeEnum.IPV4.getType().equals(ipType)) {
                boolean startIpValidate = IPWhiteListUtil.isValidIpAddress(startIp);
                boolean endIpValidate = IPWhiteListUtil.isValidIpAddress(endIp);
                // The ordering check runs only when both addresses parse, so a row reports either
                // a format error or an order error, never both.
                if (!startIpValidate || !endIpValidate) {
                    errorMsg.append(ResManager.loadKDString("请输入正确的IPv4，范围0.0.0.0 ~ 255.255.255.255。", "OpenApi3rdappsPlugin_4", "bos-open-formplugin", new Object[0])).append(" ");
                } else if (startIpValidate && endIpValidate && !IPWhiteListUtil.compareIp(startIp, endIp)) {
                    errorMsg.append(ResManager.loadKDString("结束IP必须大于起始IP。", "OpenApi3rdappsPlugin_5", "bos-open-formplugin", new Object[0])).append(" ");
                }
                // A policy type is required only for IPv4 rows; IPv6 rows are not checked for it.
                if (StringUtil.isEmpty(policyType)) {
                    errorMsg.append(ResManager.loadKDString("请选择IP策略。", "AccessControlStrategyEditPlugin_2", "bos-open-formplugin", new Object[0])).append(" ");
                }
            } else if (IpTypeEnum.IPV6.getType().equals(ipType)) {
                boolean startIpValidate = IPWhiteListUtil.isValidIpV6Address(startIp);
                boolean endIpValidate = IPWhiteListUtil.isValidIpV6Address(endIp);
                if (!startIpValidate || !endIpValidate) {
                    // The IPv6 check parallels the IPv4 one: format first, then start before end,
                    // using the IPv6 comparison.
                    errorMsg.append(ResManager.loadKDString("请输入正确的IPv6格式，xxxx:xxxx:xxxx:xxxx:xxxx:xxxx:xxxx:xxxx，其中，每个x都是十六进制数，可省略前导零。示例：CDDC:0000:0000:0000:8475:1111:3900:2020", "IpListUpdateServiceImpl_0", "bos-open-formplugin", new Object[0])).append(" ");
                } else if (startIpValidate && endIpValidate && !IPWhiteListUtil.compareIpv6(startIp, endIp)) {
                    errorMsg.append(ResManager.loadKDString("结束IP必须大于起始IP。", "OpenApi3rdappsPlugin_5", "bos-open-formplugin", new Object[0])).append(" ");
                }
            } else {
                // 非法的IP类型
                throw new OpenApiException(ApiErrorCode.Data_Invalid, "invalid ipType:" + ipType);
            }
            if (errorMsg.length() > 0) {
                // Row errors are joined with 1-based row numbers so a single exception lists every
                // bad row.
                message.append(String.format(ResManager.loadKDString("序号：%1$s, 校验错误：%2$s  %3$s", "AccessControlStrategyEditPlugin_0", "bos-open-formplugin", new Object[0]), (i + 1), errorMsg.toString(), "\n"));
            }
        }
        if (message.length() > 0) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, message.toString(), new Object[0]);
        }
    }

    @Override
    public void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        Long strategyTypeId = thirdAppEditDto.getStrategyId();
        DynamicObjectCollection saveBefore = model.getEntryEntity("entryentity_ip");
        // The keys of this map are the ids matched against the form rows' "id" values.
        Map<Long, IpPolicyDto> saveAfter = thirdAppEditDto.getIpPolicyEditMap();

        Map<Long, DynamicObject> beforeDetailMap = new HashMap<>();
        Map<Long, IpPolicyDto> afterDetailMap = new HashMap<>();

        List<Long> beforeIdList = new ArrayList<>();
        List<Long> afterIdList = new ArrayList<>();

        if (CollectionUtil.isNotEmpty(saveBefore)) {
            saveBefore.forEach(before -> {
                beforeDetailMap.put(before.getLong("id"), before);
                beforeIdList.add(before.getLong("id"));
            });
        }

        if(saveAfter != null && saveAfter.size() > 0) {
            for (Map.Entry<Long, IpPolicyDto> entry : saveAfter.entrySet()) {
                afterIdList.add(entry.getKey());
                afterDetailMap.put(entry.getKey(), entry.getValue());
            }
        }

        // Ids present on both sides are updated, ids only in the form rows are deleted, and ids
        // only in the map are added; for example, before {5, 6} and after {6, 7} give update 6,
        // delete 5, add 7.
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
                IpPolicyDto afterDto = afterDetailMap.get(id);
                // An updated row takes all four range and type fields from the DTO.
                agent.set("startip", afterDto.getStartIp());
                agent.set("endip", afterDto.getEndIp());
                agent.set("policytype", afterDto.getPolicyType());
                agent.set("iptype", afterDto.getIpType());
            }
        }
        if(CollectionUtil.isNotEmpty(deleteIndexList)) {
            // Deletions run in one call after the loop, so every index was computed against the
            // unchanged collection.
            model.deleteEntryRows("entryentity_ip", deleteIndexList.stream().mapToInt(Integer::intValue).toArray());
        }

        // 新增
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity_ip");
        DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
        for (Long newId : addList) {
            IpPolicyDto afterDto = afterDetailMap.get(newId);
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            // A new row's id comes from the DTO's entry id, not from the map key that selected it.
            dynamicObject.set("id", afterDto.getEntryId());
            dynamicObject.set("startip", afterDto.getStartIp());
            dynamicObject.set("endip", afterDto.getEndIp());
            dynamicObject.set("policytype", afterDto.getPolicyType());
            dynamicObject.set("iptype", afterDto.getIpType());
            entryEntity.add(dynamicObject);
        }
        // Pushes the edited collection, including rows added directly to it, into the model's
        // entry cache before saving.
        model.updateEntryCache(entryEntity);
        // The allow flag is written as "1"/"0" text from the DTO's allowip value.
        model.setValue("allowip", thirdAppEditDto.isAllowip() ? "1" : "0");
        save(model, strategyTypeId);
    }

    @Override
    public void delete(IDataModel model, String thirdStrategyId) {
        if(StringUtil.isEmpty(thirdStrategyId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdStrategyId is null.");
        }
        // Every row is removed, each addressed by seq - 1.
        List<Integer> deleteIndexList = model.getEntryEntity("entryentity_ip").stream().map(dy -> {
            return dy.getInt("seq") - 1;
        }).collect(Collectors.toList());
        model.deleteEntryRows("entryentity_ip", deleteIndexList.stream().mapToInt(Integer::intValue).toArray());
        // Unlike the encryption strategy, deletion sets the allow flag to "1" before the inherited
        // updateAndDelete runs with the parsed strategy id.
        model.setValue("allowip", "1");
        updateAndDelete(model, Long.valueOf(thirdStrategyId));
    }
}
