/*
 * Checks that the open API data lookup resolves a request path against a URL template with a path
 * variable. There is no match before the API exists and a match to the saved API's id after save.
 * There is none again once the record is deleted and its cache entry is removed.
 */
package kd.bos.openapi.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 地址模板缓存：带路径变量的接口按请求地址找到，删除后从缓存中去掉
 */
class ApiUriModelCacheUtilTest {

    @Test
    void pathVariableApiIsFoundAndForgottenWhenRemoved() {
        RequestContext context = new RequestContext();
        context.setAccountId("100001");
        context.setTenantId("openapi");
        // Installed before the service and cache calls, which then run under this account and
        // tenant.
        RequestContext.set(context);
        OpenApiDataService service = OpenApiDataServiceFactory.getOpenApiDataService();
        // 缓存在接口保存之前已载入
        assertNull(service.getOpenApiData("/v2/uri/bill/7/entry"));

        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        api.set("number", "uri_bill_entry");
        api.set("urlformat", "/v2/uri/bill/{id}/entry");
        SaveServiceHelper.save(new DynamicObject[]{api});
        // Path segment 7 fills {id}, so the path matches the new template, and the lookup sees it
        // right after save without any reload.
        assertEquals(api.getLong("id"), service.getOpenApiData("/v2/uri/bill/7/entry").getApiId());

        DeleteServiceHelper.delete("openapi_apilist", new QFilter[]{new QFilter("id", "=", api.getLong("id"))});
        // Deleting the record is followed by an explicit cache removal by id; the two checks below
        // are made only after both steps.
        ApiUriModelCacheUtil.removeApiUriModelCache(api.getString("id"));
        assertFalse(ApiUriModelCacheUtil.getAllApiUriModelCache().containsKey(api.getString("id")));
        assertNull(service.getOpenApiData("/v2/uri/bill/7/entry"));
    }
}
