/*
 * Supports WebService export on OpenAPI forms. checkWebserviceInfo rejects a configuration that
 * lacks a namespace, input parameters or output parameters, and exportWsdl fetches a WSDL document
 * over HTTP, saves it as a temporary file and opens its URL in the view.
 */
package kd.bos.openapi.form.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.HttpClientOpenUtils;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.StringUtil;

public class WsdlExportUtil {

    private static Log log = LogFactory.getLog(WsdlExportUtil.class);

    public static void checkWebserviceInfo(String nameSpace, String wsInputParam, String wsOutputParam) {
        // Messages for all missing items are joined before one Data_Invalid exception is thrown,
        // so the user sees every gap at once; with nothing missing the method returns normally.
        String message = "";
        if (StringUtil.isEmpty(nameSpace)) {
            message = message + ResManager.loadKDString("请配置命名空间。", "OpenApiFormPlugin_95", ResSystemType.FORM_PLUGIN.getType());
        }
        if (StringUtil.isEmpty(wsInputParam)) {
            message = message + ResManager.loadKDString("请配置输入参数。", "OpenApiFormPlugin_96", ResSystemType.FORM_PLUGIN.getType());
        }
        if (StringUtil.isEmpty(wsOutputParam)) {
            message = message + ResManager.loadKDString("请配置输出参数。", "OpenApiFormPlugin_97", ResSystemType.FORM_PLUGIN.getType());
        }
        if (StringUtil.isNotEmpty(message)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, message);
        }
    }

    /**
     * 导出 WSDL
     * @param view 当前视图
     * @param url 下载地址
     * @param accessToken accessToken
     * @param apiNumber 接口编码
     */
    public static void exportWsdl(IFormView view, String url, String accessToken, String apiNumber) {
        Map<String, String> header = new HashMap<>();
        header.put("access_token", accessToken);
        // The access token travels in an access_token header; this call sits outside the try
        // block, so its exceptions reach the caller without the wrapping below.
        String result = HttpClientOpenUtils.get(url, header, null);
        try (ByteArrayOutputStream output = new ByteArrayOutputStream(); Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);) {
            writer.write(result);
            // The writer buffers, so without the flush the byte array can miss content. Characters
            // are encoded as UTF-8.
            writer.flush();
            byte[] bytes = output.toByteArray();
            try (InputStream input = new ByteArrayInputStream(bytes)) {
                // The file name is the API number, an underscore, the current time as
                // yyyyMMddHHmmss and ".xml".
                String fileName = apiNumber + "_" + DateUtil.convertToStr("yyyyMMddHHmmss", new Date()) + ".xml";
                // The bytes are stored in the common temporary file cache, passing 1800, and the
                // returned URL is opened in the view.
                String fileUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, input, 1800);
                view.openUrl(fileUrl);
            }
        } catch (Exception e) {
            // Any failure while encoding, saving or opening is logged and rethrown as an
            // OpenApiException whose message carries the cause's text.
            WsdlExportUtil.log.error(e);
            throw new OpenApiException(e, ApiErrorCode.ERROR,
                    ResManager.loadKDString("导出失败，原因：%s",
                    "ExportUtil_1", ResSystemType.FORM_PLUGIN.getType(), e.getMessage()));
        }
    }

}
