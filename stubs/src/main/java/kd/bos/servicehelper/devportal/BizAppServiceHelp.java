// Stand-in for the host platform: the applications of the developer portal.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name,bizcloud", null, "sequence");
    }

    /** The id of the application a form belongs to, or null. */
    public static String getAppIdByFormNum(String formNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp", new QFilter("form", "=", formNumber).toArray());
        return row == null ? null : row.getString("bizapp");
    }
}
