/*
 * Exercises the API list's two document exports against one stored API. saveOrderApi stores an API
 * with a header, a nested body parameter and an error code. Each test opens the list form, selects
 * that row, clicks an export item and reads the file named by the last URL the view opened,
 * through download. The PDF tests extract the text of every page with pdfText and search it, while
 * the Swagger test parses the JSON and walks its paths, parameters and schemas. saveOrderApi is
 * also reused by the documentation page test.
 */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 列表的PDF导出（一个API的文档）与Swagger导出（OpenAPI 3.0.3）
 */
class ApiDocumentExportTest {

    @BeforeEach
    void context() {
        ScreenFixture.context();
    }

    /** 保存订单的接口：请求头 X-Trace，请求体 billno 与分录 entries.qty，一个错误码 */
    static DynamicObject saveOrderApi(String number) {
        DynamicObject api = ScreenFixture.saveApi(number, "0", "demo_bill", "1");
        api.set("operation", "save");
        api.set("discription", "保存演示订单");
        DynamicObjectCollection body = api.getDynamicObjectCollection("bodyentryentity");
        DynamicObject billno = body.addNew();
        billno.set("paramname", "billno");
        billno.set("paramtype", "String");
        // must is 1 only on this row, so billno is the single name the Swagger schema lists as
        // required.
        billno.set("must", "1");
        billno.set("example", "B-001");
        billno.set("bodyparamdes", "单据编号");
        DynamicObject amount = body.addNew();
        amount.set("paramname", "amount");
        amount.set("paramtype", "Decimal");
        DynamicObject entries = body.addNew();
        entries.set("paramname", "entries");
        entries.set("paramtype", "Entries");
        DynamicObject qty = body.addNew();
        // qty is nested under entries by pointing its pid at the entries row's key and setting
        // body_level to 2; the Swagger test expects it under entries.items and the Markdown page
        // draws it with a tree mark.
        qty.set("pid", entries.getPkValue());
        qty.set("body_level", 2);
        qty.set("paramname", "qty");
        qty.set("paramtype", "Integer");
        qty.set("example", "2");
        DynamicObject header = api.getDynamicObjectCollection("headerentryentity").addNew();
        header.set("headername", "X-Trace");
        header.set("headervalue", "t-1");
        DynamicObject error = api.getDynamicObjectCollection("errorcodeentity").addNew();
        error.set("errorcode", "E404");
        error.set("errorcodedesc", "订单不存在");
        // Body rows, header and error code are saved in one call, and the saved object is returned
        // so callers can select its list row by primary key.
        SaveServiceHelper.save(new DynamicObject[]{api});
        return api;
    }

    private static Path download(FormHost list, String item) {
        list.clickItem(item);
        // Only the last opened URL is taken, so the export click must open its file as the final
        // URL; that URL is a file URI and is turned into a local Path.
        List<String> urls = ((FormView) list.view()).getOpenedUrls();
        return Path.of(URI.create(urls.get(urls.size() - 1)));
    }

    private static String pdfText(Path pdf) throws Exception {
        PdfReader reader = new PdfReader(Files.readAllBytes(pdf));
        StringBuilder text = new StringBuilder();
        // PdfReader numbers pages from 1, so the loop runs from 1 through getNumberOfPages
        // inclusive and joins the page texts without separators.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page));
        }
        return text.toString();
    }

    @Test
    void pdfShowsUrlParametersAndExamples() throws Exception {
        DynamicObject api = saveOrderApi("pdf_save");
        FormHost list = FormHost.openList("openapi_apilist_list", "openapi_apilist");
        Path pdf = download(list.selectRows(api.getPkValue()), "exportpdf");
        // The PDF file is named after the API number.
        assertTrue(pdf.getFileName().toString().equals("pdf_save.pdf"));
        String all = pdfText(pdf);
        for (String expected : new String[]{"请求地址：http://127.0.0.1:8080/ierp/kapi/v2/demo_app/pdf_save", "保存演示订单",
                "billno", "B-001", "单据编号", "qty", "请求结构示例", "\"billno\":\"B-001\"", "3X-Tracet-1", "successCount", "返回参数说明", "E404", "订单不存在"}) {
            // Spaces are removed from both sides before matching, so table cells that the
            // extractor separates with spaces, such as the header row expected as 3X-Tracet-1,
            // still match as one run.
            assertTrue(all.replace(" ", "").contains(expected.replace(" ", "")), expected + " not in " + all);
        }
    }

    @Test
    void pdfOfVersionOneGetApiListsUrlParameters() throws Exception {
        // This API is stored as version 1 with a load operation and one URL parameter, instead of
        // the body parameters that saveOrderApi adds.
        DynamicObject api = ScreenFixture.saveApi("pdf_v1get", "0", "demo_bill", "0");
        api.set("version", "1");
        api.set("operation", "load");
        DynamicObject param = api.getDynamicObjectCollection("urlparamentryentity").addNew();
        param.set("urlparamname", "billid");
        param.set("urlparamtype", "Long");
        param.set("urlparamdes", "订单内码");
        SaveServiceHelper.save(new DynamicObject[]{api});
        FormHost list = FormHost.openList("openapi_apilist_list", "openapi_apilist");
        String text = pdfText(download(list.selectRows(api.getPkValue()), "exportpdf"));
        // 示例列不重复说明
        assertEquals(1, text.split("订单内码", -1).length - 1, text);
        assertTrue(text.contains("billid"), text);
    }

    @Test
    void swaggerDocumentHasPathParametersAndSchemas() throws Exception {
        DynamicObject api = saveOrderApi("sw_save");
        FormHost list = FormHost.openList("openapi_apilist_list", "openapi_apilist");
        Path file = download(list.selectRows(api.getPkValue()), "exportswagger");
        // Unlike the PDF, the Swagger file has a fixed name that does not depend on the API
        // number.
        assertEquals("openApi_swagger.json", file.getFileName().toString());
        JSONObject doc = JSON.parseObject(Files.readString(file));
        assertEquals("3.0.3", doc.getString("openapi"));
        // The path key is the request address starting at /kapi, and this save API is documented
        // under post.
        JSONObject post = doc.getJSONObject("paths").getJSONObject("/kapi/v2/demo_app/sw_save").getJSONObject("post");
        // Index 0 of parameters must be the API's own X-Trace header, placed in the header
        // location.
        assertEquals("X-Trace", post.getJSONArray("parameters").getJSONObject(0).getString("name"));
        assertEquals("header", post.getJSONArray("parameters").getJSONObject(0).getString("in"));
        JSONObject schema = post.getJSONObject("requestBody").getJSONObject("content").getJSONObject("application/json").getJSONObject("schema");
        // These checks pin the type mapping: String to string, Integer to integer, Decimal to
        // number, and an Entries parameter to an array whose items hold the nested qty.
        assertEquals("string", schema.getJSONObject("properties").getJSONObject("billno").getString("type"));
        assertEquals("integer", schema.getJSONObject("properties").getJSONObject("entries").getJSONObject("items")
                .getJSONObject("properties").getJSONObject("qty").getString("type"));
        assertEquals("number", schema.getJSONObject("properties").getJSONObject("amount").getString("type"));
        assertEquals(List.of("billno"), schema.getJSONArray("required").toJavaList(String.class));
        assertTrue(post.getJSONObject("responses").getJSONObject("200").toJSONString().contains("successCount"));

        // 没有选择行：提示，不导出
        list.selectRows().clickItem("exportswagger");
        assertEquals("请选择一行数据。", list.messages("tip").get(0));
    }
}
