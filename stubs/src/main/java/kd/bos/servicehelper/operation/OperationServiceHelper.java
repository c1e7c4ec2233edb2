// Stand-in for the host platform: runs an operation of an entity on records, by the operation's
// type, with the host's status rules (billstatus A saved, B submitted, C audited): save needs the
// must-input fields and refuses an audited bill; submit needs A; unsubmit and audit need B;
// unaudit needs C; delete refuses C; enable and disable set "enable" to "1" or "0"; statusconvert
// sets the operation's "field" to its "value". Each record
// that breaks a rule gets an error; the others are done.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.orm.impl.OrmEngine;

/**
 * The by-id overload loads the records, runs execute, and then adds a not-found error for each id
 * that has no loaded record. The by-record overload sends every operation except save through the
 * by-id overload, so those records are read again. execute gives an error for each record when the
 * entity lacks the operation. Otherwise it checks each record, sets status and fields only on the
 * records that pass, and then deletes or saves them in one batch; saving a record with an empty
 * status sets it to A. The option argument is never read, unlike the host platform, which passes
 * it to the operation.
 */
public class OperationServiceHelper {

    private static final String SYSTEM = "bos-servicehelper";

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] objects = OrmEngine.load(type, pks);
        OperationResult result = execute(operationKey, type, objects);
        List<Object> found = new ArrayList<>();
        Arrays.stream(objects).forEach(o -> found.add(o.getPkValue()));
        for (Object pk : pks) {
            if (!found.contains(type.getPrimaryKey().convert(pk))) {
                result.addErrorInfo(new OperateErrorInfo(pk, ResManager.loadKDString("数据不存在或已被删除。", "OperationServiceHelper_0", SYSTEM)));
            }
        }
        return result;
    }

    /** Save works on these records; the other operations read the records of their ids again. */
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objects, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (!"save".equals(EntityMetadataCache.getDataEntityOperate(entity, operationKey).get("type"))) {
            return executeOperate(operationKey, entity, Arrays.stream(objects).map(DynamicObject::getPkValue).toArray(), option);
        }
        return execute(operationKey, type, objects);
    }

    private static OperationResult execute(String operationKey, MainEntityType type, DynamicObject[] objects) {
        OperationResult result = new OperationResult();
        Map<String, Object> operation = EntityMetadataCache.getDataEntityOperate(type.getName(), operationKey);
        if (operation.isEmpty()) {
            for (DynamicObject o : objects) {
                result.addErrorInfo(new OperateErrorInfo(o.getPkValue(), String.format(ResManager.loadKDString("%1$s 业务对象未配置 %2$s 操作。",
                        "OperationServiceHelper_1", SYSTEM), type.getName(), operationKey)));
            }
            return result;
        }
        String opType = (String) operation.get("type");
        IDataEntityProperty status = type.getProperties().stream().filter(p -> p instanceof BillStatusProp).findFirst().orElse(null);
        List<DynamicObject> done = new ArrayList<>();
        for (DynamicObject o : objects) {
            String error = check(opType, o, status == null ? null : o.getString(status.getName()));
            if (error == null) {
                done.add(o);
                result.getSuccessPkIds().add(o.getPkValue());
            } else {
                result.addErrorInfo(new OperateErrorInfo(o.getPkValue(), error));
            }
        }
        String newStatus = Map.of("submit", "B", "unsubmit", "A", "audit", "C", "unaudit", "A").get(opType);
        for (DynamicObject o : done) {
            String current = status == null ? null : o.getString(status.getName());
            if (status != null && (newStatus != null || "save".equals(opType) && (current == null || current.isEmpty()))) {
                o.set(status, newStatus == null ? "A" : newStatus);
            }
            if (("enable".equals(opType) || "disable".equals(opType)) && o.containsProperty("enable")) {
                o.set("enable", "enable".equals(opType) ? "1" : "0");
            } else if ("statusconvert".equals(opType)) {
                o.set((String) operation.get("field"), operation.get("value"));
            }
        }
        if ("delete".equals(opType)) {
            OrmEngine.delete(type, result.getSuccessPkIds());
        } else if (newStatus != null || List.of("save", "enable", "disable", "statusconvert").contains(opType)) {
            OrmEngine.save(done.toArray(new DynamicObject[0]));
        }
        return result;
    }

    private static String check(String opType, DynamicObject o, String status) {
        if (status == null) {
            status = "";
        }
        switch (opType) {
            case "save":
                for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
                    if (((DynamicProperty) p).isMustInput() && isEmpty(p, o)) {
                        return String.format(ResManager.loadKDString("请填写“%s”。", "OperationServiceHelper_2", SYSTEM),
                                p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
                    }
                }
                return "C".equals(status) ? ResManager.loadKDString("已审核的单据不能保存。", "OperationServiceHelper_3", SYSTEM) : null;
            case "submit":
                return status.isEmpty() || "A".equals(status) ? null
                        : ResManager.loadKDString("只有暂存的单据才能提交。", "OperationServiceHelper_4", SYSTEM);
            case "unsubmit":
                return "B".equals(status) ? null : ResManager.loadKDString("只有已提交的单据才能撤销提交。", "OperationServiceHelper_5", SYSTEM);
            case "audit":
                return "B".equals(status) ? null : ResManager.loadKDString("只有已提交的单据才能审核。", "OperationServiceHelper_6", SYSTEM);
            case "unaudit":
                return "C".equals(status) ? null : ResManager.loadKDString("只有已审核的单据才能反审核。", "OperationServiceHelper_7", SYSTEM);
            case "delete":
                return "C".equals(status) ? ResManager.loadKDString("已审核的单据不能删除。", "OperationServiceHelper_8", SYSTEM) : null;
            default:
                return null;
        }
    }

    private static boolean isEmpty(IDataEntityProperty p, DynamicObject o) {
        if (p instanceof DynamicCollectionProperty) {
            return o.getDynamicObjectCollection(p.getName()).isEmpty();
        }
        Object v = p instanceof BasedataProp ? o.get(p.getName() + "_id") : o.get(p.getName());
        return v == null || v instanceof ILocaleString && ((ILocaleString) v).getLocaleValue() == null
                || v.toString().trim().isEmpty() || p instanceof BasedataProp && Long.valueOf(0L).equals(v);
    }
}
