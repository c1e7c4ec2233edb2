/*
 * Holds the helpers that strategy editors share. They read the edited app DTO from the form's
 * thirdAppModel JSON field, load a stored app record, and add or remove rows of the form's
 * strategy entry by strategy type id.
 */
package kd.bos.openapi.form.plugin.thirdapp.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 抽象类提取策略更新可复用的逻辑
 */
public class AbstractStrategyUpdateService {

    protected ThirdAppEditDto loadThirdApp(IDataModel model) {
        return JSON.parseObject((String) model.getValue("thirdAppModel"), ThirdAppEditDto.class);
    }

    /**
     * A null or zero id marks an app that has not been saved yet, so no lookup is made and null is
     * returned.
     */
    protected DynamicObject loadThirdApp(Long thirdId) {
        if (thirdId != null && 0 != thirdId) {
            return BusinessDataServiceHelper.loadSingle(thirdId, "third_app");
        }
        return null;
    }

    protected void save(IDataModel model, Long strategyTypeId) {
        save(model, strategyTypeId, "");

    }


    /**
     * Adds a row only when no row with this strategy type id exists, so repeated calls never
     * duplicate a strategy. The new row is built from the entry's own type, and only its type id
     * is set.
     */
    protected void save(IDataModel model, Long strategyTypeId, String strategyCode) {
        DynamicObjectCollection strategyList = model.getEntryEntity("strategy");
        List<DynamicObject> list = new ArrayList<>();
        if (!strategyList.isEmpty()) {
            list = strategyList.stream().filter((st) -> {
                return strategyTypeId.equals(st.getLong("strategytypeid.id"));
            }).collect(Collectors.toList());
        }
        if (CollectionUtil.isEmpty(list)) {
            //新增一行
            DynamicObjectCollection entryEntity = model.getEntryEntity("strategy");
            DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set("strategytypeid_id", strategyTypeId);
            entryEntity.add(dynamicObject);
            model.updateEntryCache(entryEntity);
        }
    }

    /**
     * Removes every strategy row whose type id matches. All indexes are collected first and then
     * deleted in a single call.
     */
    protected void updateAndDelete(IDataModel model, Long strategyTypeId) {
        DynamicObjectCollection strategyList = model.getEntryEntity("strategy");
        if (!strategyList.isEmpty()) {
            List<Integer> deleteIndexList = strategyList.stream().filter((dy) -> {
                return strategyTypeId.equals(dy.getLong("strategytypeid.id"));
            }).map((dynamicObject) -> {
                // seq is 1-based, while deleteEntryRows takes 0-based indexes. For example, rows
                // with seq 2 and 5 become indexes 1 and 4.
                return dynamicObject.getInt("seq") - 1;
            }).collect(Collectors.toList());
            model.deleteEntryRows("strategy", deleteIndexList.stream().mapToInt(Integer::intValue).toArray());
        }

    }

    protected String encode(String code) {
        return EncryptUtil.encode(code);
    }

}
