/*
 * Round-trips APIs through the list's export and the openapi_import dialog. The first test exports
 * two APIs as single definition files and as zip packages, deletes them, imports the zip and
 * checks that each API returns under its old primary key with its fields. It then edits one
 * definition file in place to show that import updates by key, and builds a zip with a directory
 * entry. The second test feeds hand-written definitions whose request address is taken or missing
 * and checks that the dialog refuses both without saving anything.
 */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.net.URI;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 列表的导出（每个API一个定义文件，或一个zip包）与导入（openapi_import）：删除后导入，同样的API回来；请求地址的校验
 */
class ApiExportImportTest {

    @BeforeEach
    void context() {
        ScreenFixture.context();
    }

    /**
     * Reloads from the store by primary key, so assertions see saved state rather than the
     * in-memory objects.
     */
    private static DynamicObject load(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, "openapi_apilist");
    }

    @Test
    void exportedApisComeBackByImport() throws Exception {
        DynamicObject save = ScreenFixture.saveApi("exp_save", "0", "demo_bill", "1");
        save.getDynamicObjectCollection("bodyentryentity").addNew().set("paramname", "billno");
        save.set("discription", "保存订单");
        SaveServiceHelper.save(new DynamicObject[]{save});
        DynamicObject script = ScreenFixture.saveApi("exp_script", "3", null, "0");

        FormHost list = FormHost.openList("openapi_apilist_list", "openapi_apilist");
        list.selectRows(save.getPkValue(), script.getPkValue()).clickItem("tblexportapi").clickItem("tblexportzip");
        List<String> urls = ((FormView) list.view()).getOpenedUrls();
        // Three URLs: tblexportapi opens one .json per selected API at indexes 0 and 1, and
        // tblexportzip adds the zip for all applications at index 2.
        assertEquals(3, urls.size());
        // Zip names are compared in their percent-encoded form, as they appear in the URL.
        assertTrue(urls.get(0).endsWith("exp_save.json") && urls.get(2).endsWith("%E5%85%A8%E9%83%A8%E5%BA%94%E7%94%A8.zip"), urls.toString());
        // 应用节点下导出的zip包以应用命名
        list.clickNode("treeview", "app_" + ScreenFixture.APP).selectRows(save.getPkValue()).clickItem("tblexportzip");
        assertTrue(urls.get(3).endsWith("%E6%BC%94%E7%A4%BA%E5%BA%94%E7%94%A8.zip"), urls.get(3));

        // The like filter exp_% removes both APIs created above before they are imported again.
        DeleteServiceHelper.delete("openapi_apilist", new QFilter[]{new QFilter("number", "like", "exp_%")});
        list.clickItem("tblimportapi");
        FormHost importing = list.child();
        // Setting fileurl reads the zip and fills one grid row per definition; btnok then saves
        // them.
        importing.setValue("fileurl", urls.get(2));
        assertEquals(2, importing.model().getEntryRowCount("entryentity"));
        importing.click("btnok");
        assertTrue(importing.view().isClosed());
        assertTrue(list.listRows().stream().anyMatch(r -> r.get("id").equals(script.getPkValue())));

        // load uses the keys from before the delete, so this shows that import keeps the exported
        // ids.
        DynamicObject back = load(save.getPkValue());
        assertEquals("/v2/demo_app/exp_save", back.getString("urlformat"));
        assertEquals("保存订单", back.getString("discription"));
        assertEquals("billno", back.getDynamicObjectCollection("bodyentryentity").get(0).getString("paramname"));
        assertEquals("0", load(script.getPkValue()).getString("httpmethod"));

        // 单个定义文件导入已有的API：按主键更新，不新增
        Files.writeString(Path.of(URI.create(urls.get(0))), Files.readString(Path.of(URI.create(urls.get(0)))).replace("保存订单", "新描述"));
        list.clickItem("tblimportapi");
        list.child().setValue("fileurl", urls.get(0)).click("btnok");
        assertEquals("新描述", load(save.getPkValue()).getString("discription"));
        // Exactly one row with this number shows that the import updated the API instead of
        // inserting a second one.
        assertEquals(1, QueryServiceHelper.query("openapi_apilist", "id", new QFilter[]{new QFilter("number", "=", "exp_save")}).size());

        // 压缩文件夹得到的zip包带目录条目
        Path zip = Files.createTempFile("imp", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The directory entry comes first and carries no data; the grid must still count only
            // the one .json entry.
            out.putNextEntry(new ZipEntry("apis/"));
            out.putNextEntry(new ZipEntry("apis/exp_save.json"));
            out.write(Files.readAllBytes(Path.of(URI.create(urls.get(0)))));
        }
        list.clickItem("tblimportapi");
        assertEquals(1, list.child().setValue("fileurl", zip.toUri().toString()).model().getEntryRowCount("entryentity"));
    }

    @Test
    void importRefusesTakenOrEmptyUrl() throws Exception {
        DynamicObject api = ScreenFixture.saveApi("imp_taken", "0", "demo_bill", "1");
        // id 42 reuses the address of imp_taken under a different number, and id 43 has no
        // urlformat at all.
        String other = "[{\"id\": 42, \"number\": \"imp_other\", \"urlformat\": \"/v2/demo_app/imp_taken\"}]";
        String empty = "[{\"id\": 43, \"number\": \"imp_empty\"}]";
        for (String json : new String[]{other, empty}) {
            Path file = Files.createTempFile("imp", ".json");
            Files.writeString(file, json);
            FormHost importing = FormHost.open("openapi_import", null);
            importing.setValue("fileurl", file.toUri().toString()).click("btnok");
            assertFalse(importing.view().isClosed());
            // The loop string is compared by reference with other to choose the expected message;
            // in both cases the dialog stays open and shows an error.
            assertTrue(importing.messages("error").get(0).contains(json == other ? "已存在请求地址为 /v2/demo_app/imp_taken 的API。"
                    : "请求地址不能为空。"), importing.messages().toString());
        }
        // Neither id was written, and the existing API keeps its number.
        assertFalse(QueryServiceHelper.exists("openapi_apilist", new QFilter[]{new QFilter("id", "in", new Object[]{42L, 43L})}));
        assertEquals("imp_taken", load(api.getPkValue()).getString("number"));
    }
}
