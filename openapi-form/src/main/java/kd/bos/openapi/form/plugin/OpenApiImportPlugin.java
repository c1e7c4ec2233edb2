/*
 * Loads API definitions into an entry grid and imports them when OK is clicked. Data arrives
 * either as a custom parameter when the form opens or as an uploaded file when fileurl changes.
 * Both paths go through show, which fills number and urlformat rows and keeps the whole JSON text
 * in the page cache. The OK click reads that cached text back and passes it to ImportService, so
 * the cache is the only state shared between loading and importing.
 */
package kd.bos.openapi.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.base.dts.ImportService;
import kd.bos.openapi.common.constant.ResSystemType;

/**
 * 导入API：openapi_import 读取上传的导出文件（接口的json文件，或多个json文件的zip包），openapi_importing 读取云端的API数据
 * （参数 jsonFromResourceCloud）；列出其中的API，确定后导入（已有的更新），并向父页面返回 true
 */
public class OpenApiImportPlugin extends AbstractFormPlugin {

    private static final String KEY_FILE = "fileurl";
    private static final String ENTRY = "entryentity";
    /**
     * Page-cache key for the JSON array that show stores and click imports. If it is absent,
     * nothing has been loaded.
     */
    private static final String CACHE_JSON = "importjson";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Boolean.TRUE.equals treats a missing parameter as false.
        if (Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("isFromResourceCloud"))) {
            show(getView().getFormShowParameter().getCustomParam("jsonFromResourceCloud"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Reads only the first change-set entry. Clearing the field gives null and leaves the
        // previously loaded data in place.
        if (KEY_FILE.equals(e.getProperty().getName()) && e.getChangeSet()[0].getNewValue() != null) {
            try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .getInputStream((String) e.getChangeSet()[0].getNewValue())) {
                // Parse or cast failures in show are RuntimeExceptions, so they land in the same
                // handler as unreadable files.
                show(read(in.readAllBytes()));
            } catch (IOException | RuntimeException ex) {
                // Clearing both grid and cache makes a later OK click report that nothing is
                // selected, rather than importing the previous file.
                getModel().deleteEntryData(ENTRY);
                getPageCache().remove(CACHE_JSON);
                getView().showErrorNotification(String.format(ResManager.loadKDString("文件不能读取：%s", "OpenApiImportPlugin_0",
                        ResSystemType.FORM_PLUGIN.getType()), ex.getMessage()));
            }
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        if (!"btnok".equals(((Control) e.getSource()).getKey())) {
            return;
        }
        String json = getPageCache().get(CACHE_JSON);
        if (json == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择要导入的文件。", "OpenApiImportPlugin_1",
                    ResSystemType.FORM_PLUGIN.getType()));
            return;
        }
        try {
            // The count shown is the size of the list that importApis returns.
            int count = ImportService.importApis(json).size();
            getView().showSuccessNotification(String.format(ResManager.loadKDString("已导入%s个API。", "OpenApiImportPlugin_2",
                    ResSystemType.FORM_PLUGIN.getType()), count));
            // The parent gets TRUE only on success. On KDException the form stays open with the
            // error shown.
            getView().returnDataToParent(Boolean.TRUE);
            getView().close();
        } catch (KDException ex) {
            getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * 文件的记录：zip 包中各文件的记录依次合并
     */
    private static String read(byte[] file) throws IOException {
        // Only content starting with the bytes PK is unzipped. Anything shorter than two bytes, or
        // with another start such as a JSON text beginning with '[', is decoded as UTF-8 as it is.
        if (file.length < 2 || file[0] != 'P' || file[1] != 'K') {
            return new String(file, StandardCharsets.UTF_8);
        }
        JSONArray records = new JSONArray();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file), StandardCharsets.UTF_8)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // readAllBytes stops at the end of the current entry. Each entry must hold a JSON
                // array, and entries that parse to null are skipped. Two entries holding 2 and 3
                // records merge into one array of 5.
                JSONArray part = JSON.parseArray(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                if (part != null) {
                    records.addAll(part);
                }
            }
        }
        return records.toJSONString();
    }

    private void show(String json) {
        // Old rows are removed first, so loading again replaces the grid instead of appending to
        // it.
        getModel().deleteEntryData(ENTRY);
        // Each element must be a JSON object, or the cast fails.
        for (Object record : JSON.parseArray(json)) {
            int row = getModel().createNewEntryRow(ENTRY);
            getModel().setValue("number", ((JSONObject) record).getString("number"), row);
            getModel().setValue("urlformat", ((JSONObject) record).getString("urlformat"), row);
        }
        getPageCache().put(CACHE_JSON, json);
    }
}
