/*
 * Rejects repeated API requests with two checks that checkIdempotency runs one after the other.
 * The first applies only when an Idempotency-Key header is present: it validates the key's length
 * and asks OpenApiDataService whether that key was already seen for the API URL. The second
 * applies only when the API has repeat checking switched on, and it passes the request body and
 * query string to the service. Either check throws a Data_Repeat_Execute OpenApiException on a
 * repeat.
 */
package kd.bos.openapi.kcf.utils;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 接口的幂等性处理
 */
public class IdempotencyUtil
{
    private static final Log LOG = LogFactory.getLog(IdempotencyUtil.class);

    /**
     * 幂等值验证，如果判定为重复请求则抛出异常
     * 
     * @param req --> http request
     * @param openApiData --> 接口数据
     */
    public static void checkIdempotency(HttpServletRequest req, OpenApiData openApiData)
    {
        OpenApiDataService openApiDataService = OpenApiDataServiceFactory.getOpenApiDataService();
        boolean isRepeatExecute = false;
        // The URL is computed once and is the scope for both checks.
        String apiUrl = ApiDataUtil.getApiUrl(req);
        // 1.1 标准幂等：Idempotency-Key 从Header中获取
        if (isHeaderHasElement(req.getHeaderNames(), "Idempotency-Key"))
        {
            // Presence is tested apart from the value, so a header sent empty is rejected below
            // instead of being treated as absent.
            String idempotencyKey = req.getHeader("Idempotency-Key");
            // A key that is present but empty is rejected, and so is one longer than 48
            // characters. Valid keys are 1 to 48 characters long.
            if (StringUtil.isEmpty(idempotencyKey) || idempotencyKey.length() > 48)
            {
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                        ResManager.loadKDString("幂等值 %s 的长度范围为[1, %d]", "KCFServlet_0",
                                "bos-open-kcf", new Object[0]),
                        "Idempotency-Key", 48);
            }
            // The key is checked together with the API URL.
            isRepeatExecute =
                    openApiDataService.checkIdempotency(apiUrl, idempotencyKey);
            if (isRepeatExecute)
            {
                throw new OpenApiException(ApiErrorCode.Data_Repeat_Execute,
                        ApiErrorCode.Data_Repeat_Execute.toString());
            }
        }

        // 1.2 通过接口参数与URL实现幂等，接口重复校验开关打开
        if (openApiData != null && openApiData.isCheckRepeatReq())
        {
            // Any failure here, including one while reading the body, is logged and ignored.
            // isRepeatExecute is then still false, because a true result from the header check
            // would already have thrown, so the request goes on.
            try
            {
                isRepeatExecute =
                        openApiDataService.checkIdempotency(apiUrl, req.getInputStream(),
                                req.getQueryString());
            }
            catch (Throwable e)
            {
                LOG.error("checkIdempotency.checkRepeatReq", e);
            }
            if (isRepeatExecute)
            {
                throw new OpenApiException(ApiErrorCode.Data_Repeat_Execute,
                        ApiErrorCode.Data_Repeat_Execute.toString());
            }
        }
    }

    /**
     * 判断一个字符串是否是http header中包含的元素
     * 
     * @param headerNames --> http header names
     * @param headerName --> http header name
     */
    private static boolean isHeaderHasElement(Enumeration<String> headerNames, String headerName)
    {
        if (headerNames == null || StringUtil.isEmpty(headerName))
        {
            return false;
        }

        // This consumes the enumeration, which cannot be iterated again afterwards.
        while (headerNames.hasMoreElements())
        {
            // Header names are compared ignoring case, so a header sent as "idempotency-key" also
            // counts.
            if (headerName.equalsIgnoreCase(headerNames.nextElement()))
            {
                return true;
            }
        }
        return false;
    }
}
