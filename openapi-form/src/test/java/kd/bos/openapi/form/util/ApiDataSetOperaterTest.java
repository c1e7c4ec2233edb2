/*
 * Checks that ApiDataSetOperater, built for the openapi_apilist form, returns one export entry per
 * API id holding the API number and an SQL script that deletes and re-inserts the head and entry
 * rows. The test saves an API whose description contains apostrophes, with a body entry whose
 * example is empty and a header entry. It then takes the script, deletes the record, runs each
 * statement against the H2 store and reloads the record by the same key. The reload shows that the
 * description, both entries and the business-object reference come back.
 */
package kd.bos.openapi.form.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.form.plugin.ScreenFixture;
import kd.bos.orm.impl.H2Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * ApiDataSetOperater：数据集导出时一条API定义及其分录的删除、插入脚本；执行脚本后记录原样回来
 */
class ApiDataSetOperaterTest {

    @BeforeEach
    void context() {
        ScreenFixture.context();
    }

    @Test
    void scriptRecreatesTheApiWithItsEntries() throws Exception {
        DynamicObject api = ScreenFixture.saveApi("dso_api", "0", "demo_bill", "1");
        api.set("discription", "O'Brien's API");
        DynamicObject body = api.getDynamicObjectCollection("bodyentryentity").addNew();
        body.set("paramname", "billno");
        body.set("example", "");
        api.getDynamicObjectCollection("headerentryentity").addNew().set("headername", "X-Trace");
        SaveServiceHelper.save(new DynamicObject[]{api});
        String id = api.getPkValue().toString();

        ApiDataSetOperater operater = new ApiDataSetOperater("openapi_apilist");
        List<Map<String, Object>> result = operater.getExpDataSetSqlWithIds(List.of(id));
        assertEquals(1, result.size());
        String sql = (String) result.get(0).get("sql");
        assertEquals("dso_api", result.get(0).get("number"));
        assertTrue(sql.contains("delete from t_open_apibody where FID = " + id + ";"), sql);
        assertTrue(sql.contains("delete from t_open_apiservice where FID = " + id + ";"), sql);
        assertTrue(sql.contains("'O''Brien''s API'") && sql.contains("' '"), sql);
        assertNull(operater.expBaseData("x"));

        // The record is deleted first, so anything the reload finds can only have come from
        // running the script.
        DeleteServiceHelper.delete("openapi_apilist", new QFilter[]{new QFilter("id", "=", api.getPkValue())});
        try (Connection c = H2Store.getConnection()) {
            // Statements are split where a semicolon ends a line; the last statement has no line
            // break after it and keeps its semicolon until the next step.
            for (String statement : sql.split(";\\R")) {
                if (!statement.isBlank()) {
                    // All semicolons left in a statement are removed before H2 executes it.
                    H2Store.update(c, statement.replace(";", ""), List.of());
                }
            }
        }
        // Loading by the original primary key shows that the inserts reuse the exported id rather
        // than creating a new one.
        DynamicObject back = BusinessDataServiceHelper.loadSingle(api.getPkValue(), "openapi_apilist");
        assertEquals("O'Brien's API", back.getString("discription"));
        assertEquals("billno", back.getDynamicObjectCollection("bodyentryentity").get(0).getString("paramname"));
        assertEquals("X-Trace", back.getDynamicObjectCollection("headerentryentity").get(0).getString("headername"));
        // The business object still resolves to demo_bill, so the script keeps the reference to
        // it.
        assertEquals("demo_bill", back.getDynamicObject("bizobject").getString("number"));
    }
}
