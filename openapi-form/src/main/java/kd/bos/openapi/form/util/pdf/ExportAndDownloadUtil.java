/*
 * Streams a local file into the platform temp-file cache and opens the resulting URL in the view.
 * It then removes the local file, falling back to deletion at JVM exit when immediate removal
 * fails.
 */
package kd.bos.openapi.form.util.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * 把本地临时文件交给客户端下载：存入平台的临时文件缓存（30分钟）后打开其地址，再删除本地文件
 */
public class ExportAndDownloadUtil {

    public static void download(IFormView view, String filePath, String fileName) {
        Path path = Path.of(filePath);
        try (InputStream in = Files.newInputStream(path)) {
            // 1800 seconds; try-with-resources closes the input stream before the delete below.
            view.openUrl(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 1800));
        } catch (IOException e) {
            throw new OpenApiException(e, ApiErrorCode.ERROR, ResManager.loadKDString("导出失败，原因：%s", "ExportAndDownloadUtil_0",
                    ResSystemType.FORM_PLUGIN.getType()), e.getMessage());
        }
        // An upload failure throws before this block, so in that case the local file is kept.
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            path.toFile().deleteOnExit();
        }
    }
}
