/*
 * Helpers for the third-app screen tests. signIn registers account 100001 for tenant openapi,
 * installs the shared request context and sets Chinese. The save helpers build a row, set
 * alternating field and value pairs, and save it. last and strategies read messages and strategy
 * codes off a hosted form.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.form.host.FormHost;
import kd.bos.lang.Lang;
import kd.bos.openapi.form.plugin.ScreenFixture;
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
        ScreenFixture.context();
        // Runs after context(), because context() installs a new RequestContext and a language set
        // earlier would sit on the replaced one.
        RequestContext.get().setLang(Lang.zh_CN);
    }

    /**
     * @param fields 字段名与值交替
     */
    static DynamicObject save(String entity, Object... fields) {
        return save(BusinessDataServiceHelper.newDynamicObject(entity), fields);
    }

    /**
     * Number and name are both set to the given number. Any further pairs may override them.
     */
    static DynamicObject saveApp(String number, Object... fields) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("third_app");
        app.set("number", number);
        app.set("name", number);
        return save(app, fields);
    }

    private static DynamicObject save(DynamicObject row, Object... fields) {
        // fields[i] is a name and fields[i+1] its value, so ("enable", "1") sets enable to "1". An
        // odd length throws ArrayIndexOutOfBoundsException, and a non-String name throws
        // ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    static Object saveApi(String number, String enable) {
        // Returns only the saved API's primary key. enable is given as a string such as "1" or
        // "0".
        return save("openapi_apilist", "number", number, "name", number, "urlformat", "/v2/scr/" + number, "enable", enable).getPkValue();
    }

    /**
     * 界面上某类提示（如 error、success）的最后一条
     */
    static String last(FormHost form, String kind) {
        List<String> messages = form.messages(kind);
        // With no message of that kind this throws IndexOutOfBoundsException.
        return messages.get(messages.size() - 1);
    }

    /**
     * 卡片上策略行的编码，按行序
     */
    static List<String> strategies(FormHost card) {
        // Reads the card model, so strategy rows that are not yet saved are included.
        return card.model().getEntryEntity("strategy").stream().map(r -> r.getString("strategytypeid.number")).collect(Collectors.toList());
    }
}
