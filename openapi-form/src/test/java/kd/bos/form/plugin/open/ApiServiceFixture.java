/*
 * Saves test records at once through SaveServiceHelper. It makes business apps whose one string is
 * id, number and name under a given cloud, and open_apiservice rows whose address it derives
 * itself. Both methods work only by setting fields and saving.
 */
package kd.bos.form.plugin.open;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 旧版API服务的测试数据：应用与以 open_apiservice 保存的接口
 */
final class ApiServiceFixture {

    private ApiServiceFixture() {
    }

    static String app(String id, String cloudId) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", id);
        app.set("number", id);
        app.set("name", id);
        app.set("bizcloud", cloudId);
        SaveServiceHelper.save(new DynamicObject[]{app});
        // The id is returned so a call can feed straight into a cloud or app field.
        return id;
    }

    /** 类型 0 的接口按业务对象与操作生成地址，其他类型按应用与编码 */
    static DynamicObject api(String number, String type, String appId, String bizObject, String operation) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("open_apiservice");
        api.set("number", number);
        api.set("name", number);
        api.set("apiservicetype", type);
        api.set("appid", appId);
        api.set("bizobject", bizObject);
        api.set("operation", operation);
        // With type 0, demo_bill and save, this gives /sys/demo_bill/save. With type 2, app l10a1
        // and number l10f_one, it gives /app/l10a1/l10f_one.
        api.set("urlformat", "0".equals(type) ? "/sys/" + bizObject + "/" + operation : "/app/" + appId + "/" + number);
        SaveServiceHelper.save(new DynamicObject[]{api});
        return api;
    }
}
