/*
 * Exports selected API records as JSON files for download. For each selected row it reads the
 * API's number and service type from openapi_apilist and maps the type to a concrete entity. It
 * then loads the full record from that entity and serialises it through an anonymous
 * BaseApiDynamicObjectHandler, collecting file name and bytes in selection order. Then it either
 * hands each file to ExportAndDownloadUtil separately or writes them all into one temp zip and
 * hands that over. createTxt is a separate helper that writes text to a temp file and returns its
 * path.
 */
package kd.bos.openapi.form.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.openapi.base.dts.handler.BaseApiDynamicObjectHandler;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.pdf.ExportAndDownloadUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 导出接口定义：每个接口一个 &lt;编码&gt;.json 文件（导入时 OpenDynamicObjectHandler.jsonToObject 读取的格式），
 * 逐个下载或打成一个 zip 包下载
 */
public class ExportUtil {

    /**
     * With no app name the zip is named openapi.zip.
     */
    public static void export(IFormView view, ListSelectedRowCollection rows, boolean zip) {
        export(view, rows, zip, null);
    }

    /**
     * zip 包以应用名命名，没有时为 openapi.zip
     */
    public static void export(IFormView view, ListSelectedRowCollection rows, boolean zip, String appName) {
        // LinkedHashMap keeps selection order for the zip entries; two APIs with the same number
        // share a key, so the later one replaces the earlier file.
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (ListSelectedRow row : rows) {
            DynamicObject api = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "openapi_apilist", "number,apiservicetype");
            // The stored apiservicetype is used as an ordinal into ApiServiceType.values(), e.g.
            // stored 2 selects the third constant; a value outside the range throws
            // ArrayIndexOutOfBoundsException.
            String entity = ApiServiceType.values()[DataUtil.i(api.get("apiservicetype"))].getEntityName();
            // An empty anonymous subclass is instantiated so the handler can be created for
            // whichever entity was resolved above.
            BaseApiDynamicObjectHandler handler = new BaseApiDynamicObjectHandler(entity) {
            };
            DynamicObject record = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), entity);
            // beforeExport runs on the loaded record before serialising, so whatever it changes
            // ends up in the JSON.
            handler.beforeExport(record);
            // The handler output is parsed as an array and the service type goes into its first
            // element, so an empty array fails here.
            JSONArray json = JSON.parseArray(handler.objectToJson(record));
            // 服务类型等于实体的默认值时不在记录中，导入时据它选实体
            json.getJSONObject(0).put("apiservicetype", api.getString("apiservicetype"));
            files.put(api.getString("number") + ".json", json.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        try {
            if (!zip) {
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    // Each file goes through its own temp file, which download deletes after
                    // handing it over.
                    ExportAndDownloadUtil.download(view, Files.write(Files.createTempFile("openapi", ".json"), file.getValue()).toString(), file.getKey());
                }
                return;
            }
            // The try-with-resources closes the zip stream, writing the archive's end, before
            // download reads the file.
            Path zipFile = Files.createTempFile("openapi", ".zip");
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zipFile))) {
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    out.putNextEntry(new ZipEntry(file.getKey()));
                    out.write(file.getValue());
                    out.closeEntry();
                }
            }
            // An empty or null appName falls back to openapi; e.g. appName demo gives demo.zip.
            ExportAndDownloadUtil.download(view, zipFile.toString(), (StringUtil.isEmpty(appName) ? "openapi" : appName) + ".zip");
        } catch (IOException e) {
            throw new OpenApiException(e, ApiErrorCode.ERROR, ResManager.loadKDString("导出失败，原因：%s", "ExportUtil_1",
                    ResSystemType.FORM_PLUGIN.getType()), e.getMessage());
        }
    }

    /**
     * 把文本写入临时文件，返回文件路径
     */
    public static String createTxt(String content) {
        try {
            Path file = Files.createTempFile("openapi", ".txt");
            // String.valueOf turns null content into the text "null" instead of failing; bytes are
            // written as UTF-8.
            Files.write(file, String.valueOf(content).getBytes(StandardCharsets.UTF_8));
            return file.toString();
        } catch (IOException e) {
            throw new OpenApiException(e, ApiErrorCode.ERROR, ResManager.loadKDString("导出失败，原因：%s", "ExportUtil_1",
                    ResSystemType.FORM_PLUGIN.getType()), e.getMessage());
        }
    }
}
