// Stand-in for the host platform: looks up an ERP user (bos_user) of a data centre by user name.
package kd.bos.login.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LoginUserService {

    /**
     * {fid, number, username, name} of the enabled user with that user name, or null.
     */
    public static Map<String, String> getErpUserInfoByUserName(Account account, String userName, String langTag) {
        try (AutoCloseable ignored = new RequestContextInfo(account.getTenantId(), account.getAccountId()).setupThreadRequestContext()) {
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,username,name",
                    new QFilter[]{new QFilter("username", "=", userName), new QFilter("enable", "=", "1")});
            if (user == null) {
                return null;
            }
            Map<String, String> info = new HashMap<>(4);
            info.put("fid", user.getString("id"));
            info.put("number", user.getString("number"));
            info.put("username", user.getString("username"));
            info.put("name", user.getString("name"));
            return info;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
