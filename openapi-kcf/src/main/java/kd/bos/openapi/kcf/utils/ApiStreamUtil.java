/*
 * Small helpers for the current request held in OpenApiContext: they choose the response charset
 * from the stored Accept-Charset, return the raw bytes of an uploaded file item, and set the HTTP
 * status on the context's response.
 */
package kd.bos.openapi.kcf.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;

/**
 * 请求与响应流工具类
 */
public class ApiStreamUtil {

    /**
     * 请求头 Accept-Charset 的第一个字符集（如 "GBK, utf-8;q=0.7" 取 GBK）；没有或不支持时为UTF-8
     */
    public static Charset getAcceptCharset() {
        OpenApiData data = OpenApiContext.getOpenApiData();
        String acceptCharset = data == null ? null : data.getAcceptCharset();
        if (StringUtil.isNotEmpty(acceptCharset)) {
            try {
                // Splitting on either ',' or ';' drops the later entries and any q parameter of
                // the first one; Charset.forName throws for an illegal or unsupported name, and
                // the empty catch turns that into the UTF-8 fallback.
                return Charset.forName(acceptCharset.split("[,;]")[0].trim());
            } catch (Exception e) {
                // 不支持的字符集按UTF-8处理
            }
        }
        return StandardCharsets.UTF_8;
    }

    public static byte[] getBytesByFileItem(FileItem fileItem) {
        // FileItem.get returns the whole item content as one byte array, held in memory.
        return fileItem.get();
    }

    public static void sendStatus(int status) {
        HttpServletResponse response = OpenApiContext.getResponse();
        // When the context holds no response, the call does nothing.
        if (response != null) {
            response.setStatus(status);
        }
    }
}
