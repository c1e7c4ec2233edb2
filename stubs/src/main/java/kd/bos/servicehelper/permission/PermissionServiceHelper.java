// Stand-in for the host platform: the permission store. A role's permission items are rows of
// perm_roleperm (role, entity, permission item).
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceHelper {

    private static final String ROLE_PERM = "perm_roleperm";

    /**
     * For each {oldEntity, oldPermItem, newEntity, newPermItem, ...} every role holding the old item
     * on the old entity also gets the new item on the new entity (once). The work done is appended to
     * processInfo.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> mapping, StringBuilder processInfo) {
        try {
            for (Object[] row : mapping) {
                DynamicObjectCollection roles = QueryServiceHelper.query(ROLE_PERM, "role",
                        new QFilter[]{new QFilter("entity", "=", row[0]), new QFilter("permitem", "=", row[1])});
                for (DynamicObject role : roles) {
                    QFilter[] target = {new QFilter("role", "=", role.getString("role")), new QFilter("entity", "=", row[2]),
                            new QFilter("permitem", "=", row[3])};
                    if (!QueryServiceHelper.exists(ROLE_PERM, target)) {
                        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject(ROLE_PERM);
                        perm.set("role", role.getString("role"));
                        perm.set("entity", row[2]);
                        perm.set("permitem", row[3]);
                        SaveServiceHelper.save(new DynamicObject[]{perm});
                        processInfo.append(String.format("role %s: %s %s -> %s %s%n", role.getString("role"), row[0], row[1], row[2], row[3]));
                    }
                }
            }
            return new PermResult(true);
        } catch (RuntimeException e) {
            processInfo.append(e.getMessage());
            return new PermResult(false);
        }
    }
}
