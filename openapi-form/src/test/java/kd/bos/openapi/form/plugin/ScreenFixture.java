/*
 * Shared helpers for the form screen tests. context() installs a request context for account
 * 100001, tenant openapi and user 1, and the thirdapp fixture's signIn calls it before any data is
 * touched. saveApi stores one API record under the demo app, and column and numbers read values
 * off a hosted card or list in row order.
 */
package kd.bos.openapi.form.plugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.host.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 界面测试的数据：当前请求（数据中心 100001，用户 1），演示云 1001 下演示应用 2001 的接口定义；读卡片分录与列表行
 */
public final class ScreenFixture {

    public static final String CLOUD = "1001";
    /**
     * App id written into each API saved by saveApi.
     */
    public static final String APP = "2001";

    private ScreenFixture() {
    }

    public static void context() {
        // A fresh context is built and then installed as the current one, so the services and
        // forms called later in the test run under this account and user.
        RequestContext context = new RequestContext();
        context.setAccountId("100001");
        context.setTenantId("openapi");
        context.setCurrUserId(1L);
        RequestContext.set(context);
    }

    /**
     * 演示应用下已发布、启用的 2.0 接口；serviceType 为服务类型序号，bizObject 为业务对象（可为 null）
     */
    public static DynamicObject saveApi(String number, String serviceType, String bizObject, String httpMethod) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        api.set("number", number);
        api.set("name", number);
        // The URL path is built from the number: number pay gives /v2/demo_app/pay.
        api.set("urlformat", "/v2/demo_app/" + number);
        api.set("apiservicetype", serviceType);
        api.set("appid", APP);
        api.set("bizobject", bizObject);
        api.set("httpmethod", httpMethod);
        api.set("status", "B");
        SaveServiceHelper.save(new DynamicObject[]{api});
        return api;
    }

    /**
     * 卡片上分录某字段的值，按行序
     */
    public static List<String> column(FormHost card, String entry, String field) {
        // Reads the entry from the card's data model, so edits that are not yet saved are
        // included. An empty entry gives an empty list.
        return card.model().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * 列表各行的编码
     */
    public static List<String> numbers(FormHost list) {
        // Reads the rows as currently listed, so call it after any click that refreshes or filters
        // the list.
        return list.listRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }
}
