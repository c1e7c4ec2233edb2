/*
 * Seeds role permission rows, runs the upgrade, and compares the whole perm_roleperm table
 * afterwards, so both the new rows and the untouched originals are checked.
 */
package kd.bos.openapi.base.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.service.upgrade.UpgradeRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 升级：角色在旧第三方应用（openapi_3rdapps）上的权限项追加到 third_app 与 access_strategy_type
 */
class ThirdAppAssignPermItemUpgradeServiceTest {

    @Test
    void upgradeCopiesRolePermItemsToTheNewEntities() {
        // Role r1 holds two items on openapi_3rdapps; r2 holds one of the same items on bos_user,
        // a row that must gain no copies.
        perm("r1", "openapi_3rdapps", "47160c2b000000ac");
        perm("r1", "openapi_3rdapps", "4730fc9f000004ae");
        perm("r2", "bos_user", "47160c2b000000ac");

        // Exactly one result is expected, and it counts as successful even though its el is
        // "warning".
        List<UpgradeResult> results = UpgradeRunner.run("1.0", "100001");
        assertEquals(1, results.size());
        assertTrue(results.get(0).isSuccess());
        assertEquals("warning", results.get(0).getEl());

        Set<String> perms = QueryServiceHelper.query("perm_roleperm", "role,entity,permitem", null).stream()
                .map(row -> row.getString("role") + " " + row.getString("entity") + " " + row.getString("permitem")).collect(Collectors.toSet());
        // Set equality checks everything: the three seeded rows remain, each r1 item appears once
        // under third_app and once under access_strategy_type, and nothing is added for r2.
        assertEquals(Set.of("r1 openapi_3rdapps 47160c2b000000ac", "r1 openapi_3rdapps 4730fc9f000004ae", "r2 bos_user 47160c2b000000ac",
                "r1 third_app 47160c2b000000ac", "r1 third_app 4730fc9f000004ae",
                "r1 access_strategy_type 47160c2b000000ac", "r1 access_strategy_type 4730fc9f000004ae"), perms);
    }

    private static void perm(String role, String entity, String permItem) {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
        perm.set("role", role);
        perm.set("entity", entity);
        perm.set("permitem", permItem);
        SaveServiceHelper.save(new DynamicObject[]{perm});
    }
}
