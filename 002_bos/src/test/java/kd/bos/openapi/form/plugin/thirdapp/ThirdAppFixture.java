package kd.bos.openapi.form.plugin.thirdapp;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.form.host.FormHost;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 第三方应用界面测试：以 admin（id 1）登录数据中心 100001（租户 openapi）
 */
final class ThirdAppFixture {

    private ThirdAppFixture() {
    }

    static void signIn() {
        AccountUtils.addAccount(new Account("100001", "openapi"));
        RequestContext context = new RequestContext();
        context.setAccountId("100001");
        context.setTenantId("openapi");
        context.setCurrUserId(1L);
        context.setLang(Lang.zh_CN);
        RequestContext.set(context);
    }

    /**
     * @param fields 字段名与值交替
     */
    static DynamicObject save(String entity, Object... fields) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    static DynamicObject saveApp(String number, Object... fields) {
        DynamicObject app = save("third_app", "number", number, "name", number);
        for (int i = 0; i < fields.length; i += 2) {
            app.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{app});
        return app;
    }

    static Object saveApi(String number, String enable) {
        return save("openapi_apilist", "number", number, "name", number, "urlformat", "/v2/scr/" + number, "enable", enable).getPkValue();
    }

    /**
     * 卡片上策略行的编码，按行序
     */
    static List<String> strategies(FormHost card) {
        return card.model().getEntryEntity("strategy").stream().map(r -> r.getString("strategytypeid.number")).collect(Collectors.toList());
    }
}
