/*
 * Converts entity records between JSON and data objects for import and export, and prepares them
 * for saving. Serialization wraps one object in a single-element list, and parsing returns the
 * first element of such a list. Before saving, the handler either creates a new target or loads
 * the stored one by the source's key. It then copies properties recursively, covering the header
 * fields and one level of entry rows. New records get the current user and time as creator and
 * creation date, while existing records keep their id, creator and creation date.
 */
package kd.bos.openapi.base.dts.handler;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.openapi.base.dts.ImportService;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class BaseOpenDynamicObjectHandler implements OpenDynamicObjectHandler {

    /**
     * Static, so every handler instance shares this one set. Callers read it through
     * excludedFields. The property copy below does not consult it.
     */
    private static final Set<String> ignoreFields = new HashSet<>(16);

    static {
        ignoreFields.add("multilanguagetext");
        ignoreFields.add("creater");
        ignoreFields.add("creater_id");
        ignoreFields.add("creator");
        ignoreFields.add("creator_id");
        ignoreFields.add("modifier");
        ignoreFields.add("modifier_id");
    }

    protected final String entity;

    private final MainEntityType entityType;

    public BaseOpenDynamicObjectHandler(String entity) {
        this.entity = entity;
        // Metadata is resolved once here and used by both serialization directions.
        this.entityType = EntityMetadataCache.getDataEntityType(entity);
    }

    public String forEntity() {
        return this.entity;
    }

    public void addIgnoreField(String... fieldNames) {
        if (fieldNames == null) return;
        // A null array is ignored. Added names go into the shared static set, so they apply to all
        // handlers for the life of the class.
        ignoreFields.addAll(Arrays.asList(fieldNames));
    }

    public Set<String> excludedFields() {
        return ignoreFields;
    }

    public String objectToJson(DynamicObject object) {
        // Fields that still hold default values are left out of the JSON.
        List<Map<String, Object>> mapList = DynamicObjectUtil.serializeToMapWithOutDefaultValue(new DynamicObject[]{object}, this.entityType);
        return JSON.toJSONString(mapList);
    }

    @SuppressWarnings("unchecked")
    @Override
    public DynamicObject jsonToObject(String json) {
        try {
            // The input must be a top-level JSON array of objects. Any failure is wrapped in an
            // OpenApiException carrying the original message, including a cast error or an empty
            // array failing at get(0).
            List<Map<String, Object>> mapList = (List<Map<String, Object>>) JSON.parse(json);
            return DynamicObjectUtil.deserializeFromMap(mapList, this.entityType).get(0);
        } catch (Throwable e) {
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("导入数据（非正常新增数据）反序列化失败：{0}",
                            "BaseOpenDynamicObjectHandler_0", ResSystemType.BASE.getType(), new Object[0]),
                    e.getMessage());
        }

    }

    @Override
    public DynamicObject beforeSave(DynamicObject source, boolean isNew, Map<String, Object> externInfo, boolean isRef) {
        DynamicObject target;
        if (isNew) {
            target = BusinessDataServiceHelper.newDynamicObject(this.entity);
        } else {
            // For an existing record the stored version is loaded, so every copied field
            // overwrites its stored value.
            target = BusinessDataServiceHelper.loadSingle(source.getPkValue(), this.entity);
        }

        DataEntityPropertyCollection properties = target.getDynamicObjectType().getProperties();
        // Level 1 marks the header, which is where the creator, creation date and id rules apply.
        copyProperty(source, target, properties, 1, isNew);

        return target;
    }



    @Override
    public void save(DynamicObject object, boolean isNew, Map<String, Object> externInfo) {
        OperationResult result = SaveServiceHelper.saveOperate(this.entity, new DynamicObject[]{object},
                OperateOption.create());
        ImportService.check(result);
    }

    /**
     * Hook called for each plain property after the skip rules. Subclasses can override it to
     * change how one field is copied.
     */
    protected void copyProperty(DynamicObject src, DynamicObject tar, String prop) {
        tar.set(prop, src.get(prop));
    }

    @Override
    public void afterSave(List<DynamicObject> batch) {
    }

    private void copyProperty(DynamicObject source, DynamicObject target, DataEntityPropertyCollection properties, int level, boolean isNew) {
        // Depth limit. Rows of an entry nested inside an entry are still created at level 2, but
        // the level-3 call returns at once, so those rows stay empty.
        if (level > 2) return;
        for (IDataEntityProperty property : properties) {
            // Multilanguage text properties and primary-key fields marked as reference ids are
            // never copied at any level.
            if (BaseOpenDynamicObjectHandler.notIncludeProperty(property)) {
                continue;
            }

            // 对多及以下层级处理
            if (property instanceof EntryProp) {
                DynamicObjectCollection srcEntryList = source.getDynamicObjectCollection(property.getName());
                DynamicObjectCollection tarEntryList = target.getDynamicObjectCollection(property.getName());
                // Clearing first replaces the target's rows instead of merging into them. An empty
                // source entry therefore leaves the target entry empty.
                tarEntryList.clear();
                if (CollectionUtil.isEmpty(srcEntryList)) continue;

                DataEntityPropertyCollection entryProperties = null;
                // The row property collection is read from the first new row and reused for every
                // later row of the same entry.
                boolean isFirst = true;
                for (DynamicObject srcEntry : srcEntryList) {
                    DynamicObject tarEntry = tarEntryList.addNew();

                    if (isFirst) {
                        isFirst = false;
                        entryProperties = tarEntry.getDataEntityType().getProperties();
                    }

                    copyProperty(srcEntry, tarEntry, entryProperties, level + 1, isNew);
                }

                continue;
            }

            // 单头处理
            if (level == 1) {
                // On new records the source's creator and creation date are ignored and replaced
                // with the current user and the current time. On updates the id and both creation
                // fields are skipped, so the stored values stay.
                if (isNew) {
                    if (property instanceof CreaterProp) {
                        target.set(property.getName(), getContextUser());
                        continue;
                    } else if (property instanceof CreateDateProp) {
                        target.set(property.getName(), Timestamp.valueOf(LocalDateTime.now()));
                        continue;
                    }
                } else if ("id".equals(property.getName())
                        || property instanceof CreaterProp || property instanceof CreateDateProp) {
                    continue;
                }

            }

            copyProperty(source, target, property.getName());
        }
    }

    private static DynamicObject getContextUser() {
        // Loads the request's current user as a user record, which is assigned to creator
        // properties.
        return BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
    }

    public static boolean notIncludeProperty(IDataEntityProperty property) {
        // The && binds before ||. The result is true for a property named multilanguagetext, or
        // for a PK field flagged as a reference id.
        return "multilanguagetext".equals(property.getName())
                || property instanceof PKFieldProp && ((PKFieldProp) property).isRefId();
    }

    public void beforeExport(DynamicObject obj) {
    }
}
