// Stand-in for the host platform: saves records, plainly or through the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.OrmEngine;

public class SaveServiceHelper {

    /** Saves without the rules of the save operation; gives the saved records. */
    public static Object[] save(DynamicObject[] objects) {
        OrmEngine.save(objects);
        return objects;
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objects, option);
    }
}
