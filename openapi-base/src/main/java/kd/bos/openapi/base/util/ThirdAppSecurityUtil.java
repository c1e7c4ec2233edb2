/*
 * Looks up an enabled third-party app and converts its third_app record into an Open3rdappsDto of
 * security settings. The usual path is getThirdByNum, which finds the id by number, loads the full
 * record and passes it to toDto. Callers that also need the raw record, such as the signature
 * check, call getThirdIdByNum, loadThird and toDto themselves. The enable flag is checked both in
 * the id query and in toDto, so a record disabled between the two steps still yields null.
 * getUserIdByName resolves a user name within a data center.
 */
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.login.user.LoginUserService;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 第三方应用（third_app）的安全设置
 */
public class ThirdAppSecurityUtil {

    public static final String THIRD_APP = "third_app";

    /**
     * 启用的第三方应用的id；没有时为 null
     */
    public static Long getThirdIdByNum(String thirdAppNumber, String accountId) {
        if (StringUtil.isEmpty(thirdAppNumber)) {
            return null;
        }
        // The query filters by number and enable flag only; accountId takes no part in it.
        DynamicObject app = QueryServiceHelper.queryOne(THIRD_APP, "id",
                new QFilter[]{new QFilter("number", "=", thirdAppNumber), new QFilter("enable", "=", "1")});
        return app == null ? null : app.getLong("id");
    }

    /**
     * 该编码的启用的第三方应用的设置；没有时为 null
     */
    public static Open3rdappsDto getThirdByNum(String thirdAppNumber, String accountId) {
        return getThirdByAccountAndThirdId(accountId, getThirdIdByNum(thirdAppNumber, accountId));
    }

    /**
     * 启用的第三方应用的设置；thirdId 为空、应用不存在或已禁用时为 null
     */
    public static Open3rdappsDto getThirdByAccountAndThirdId(String accountId, Long thirdId) {
        return toDto(loadThird(thirdId));
    }

    /**
     * 第三方应用的数据；thirdId 为空或应用不存在时为 null
     */
    public static DynamicObject loadThird(Long thirdId) {
        return thirdId == null ? null : BusinessDataServiceHelper.loadSingle(thirdId, THIRD_APP);
    }

    /**
     * 启用的第三方应用的设置；app 为 null 或已禁用时为 null
     */
    public static Open3rdappsDto toDto(DynamicObject app) {
        if (app == null || !"1".equals(app.getString("enable"))) {
            return null;
        }
        Open3rdappsDto dto = new Open3rdappsDto();
        dto.setFid(app.getLong("id"));
        dto.setNumber(app.getString("number"));
        dto.setName(app.getString("name"));
        dto.setEnable(true);
        dto.setStatus(app.getString("status"));
        // The AccessToken secret is copied as stored, which may be a salted digest or raw text;
        // the token service compares the client's secret against both forms.
        dto.setAccessToken(app.getString("syspwd"));
        dto.setEnhanceToken(app.getBoolean("isenhancetoken"));
        dto.setDigestAuthEnable(app.getBoolean("is_digest"));
        dto.setDigestSignKey(EncryptUtil.decode(app.getString("publickey")));
        dto.setBasicAuthEnable(app.getBoolean("isbasicauth"));
        dto.setJwtAuthEnable(app.getBoolean("jwtasymmetic"));
        dto.setJwtSignType(app.getLong("jwt_type"));
        dto.setJwtShaKey(EncryptUtil.decode(app.getString("securitypublickey")));
        dto.setSignAuthEnable(app.getBoolean("is_signature"));
        dto.setSignType(app.getLong("sign_type"));
        dto.setSignShaKey(EncryptUtil.decode(app.getString("signature_key")));
        dto.setEncryption(app.getLong("apiencryption"));
        dto.setEncryptAllApi(app.getBoolean("encryptallapi"));
        // isagencyuser marks agent-user control, so it is inverted here: when it is off, any user
        // is allowed.
        dto.setAllowAllUser(!app.getBoolean("isagencyuser"));
        dto.setEnableStartDate(app.getDate("lastenabletime"));
        dto.setEnableEndDate(app.getDate("laststoptime"));
        List<Long> agentUserIds = new ArrayList<>();
        // Each agencyuser row adds its base data id, and this list feeds the agent-user check when
        // a token is issued.
        app.getDynamicObjectCollection("agencyuser").forEach(row -> agentUserIds.add(row.getLong("fbasedataid_id")));
        dto.setAgentUserIdList(agentUserIds);
        Map<String, String> encryptApiMap = new HashMap<>();
        app.getDynamicObjectCollection("enstrategyentity").forEach(row -> {
            DynamicObject api = row.getDynamicObject("apiservice1");
            if (api != null) {
                // Entries are keyed by the API's urlformat with the marker "1". Rows without an
                // API are skipped, and duplicate URLs collapse into one entry.
                encryptApiMap.put(api.getString("urlformat"), "1");
            }
        });
        dto.setEncryptApiMap(encryptApiMap);
        return dto;
    }

    /**
     * 数据中心下启用的、该用户名的用户id；没有时为 null
     */
    public static Long getUserIdByName(String accountId, String userName) {
        Map<String, String> user = StringUtil.isEmpty(userName) ? null : LoginUserService.getErpUserInfoByUserName(
                AccountUtils.getAccountById(accountId), userName, RequestContext.get().getLang().getLangTag());
        // The id is parsed from the fid entry of the user info map. A blank name skips the lookup
        // and returns null.
        return user == null ? null : Long.valueOf(user.get("fid"));
    }
}
