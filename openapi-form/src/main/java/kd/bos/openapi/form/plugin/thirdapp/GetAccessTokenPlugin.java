/*
 * Fills a read-only help form with sample requests for getting an OpenAPI token. It reads the app
 * id, user id and "isEnhanceToken" flag from the form's custom parameters, and account, tenant and
 * language from the request context. It then shows either the single-call getToken URL and body or
 * the older two-step pair: get an app token, then log in. Each body is a DTO written as pretty
 * JSON into a code editor.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import java.util.Date;
import java.util.EventObject;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.security.model.TokenUrlEnum;
import kd.bos.openapi.security.oauth.token.ApiAccessTokenRequestDto;
import kd.bos.openapi.security.oauth.token.ApiAppTokenRequestDto;
import kd.bos.openapi.security.oauth.token.ApiAuthRequestDto;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GetAccessTokenPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final FormShowParameter billShowParameter = getView().getFormShowParameter();
        Boolean isEnhanceToken = (Boolean) billShowParameter.getCustomParam("isEnhanceToken");
        String accountId = RequestContext.get().getAccountId();
        // 租户id
        String tenantId = RequestContext.get().getTenantId();
        // The language is the string form of the current request's locale.
        String language = RequestContext.get().getLang().toString();
        // 应用标识
        String clientId = (String) billShowParameter.getCustomParam("client_id");
        // 用户id
        String userId = (String) billShowParameter.getCustomParam("userId");
        // userId must be a numeric string; the loaded user supplies the username for the getToken
        // body and the phone for the login body.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(Long.parseLong(userId), "bos_user");
        // 模板AccessToken认证密钥
        String clientSecret = String.format(ResManager.loadKDString("%1$sAccessToken认证密钥%2$s",
                "GetAccessTokenPlugin_0", ResSystemType.FORM_PLUGIN.getType(), new Object[0]), "{{","}}");
        // clientSecret is not a real secret but a placeholder: the localized label is wrapped in
        // "{{" and "}}" so the sample shows what the caller must fill in. The flag picks which
        // token-request area is visible; the other area is hidden.
        if(isEnhanceToken) {
            this.getView().setVisible(false, "getoldtokenarea");
            this.getView().setVisible(true, "gettokenarea");
            Label gettokenurlLabel = this.getControl("gettokenurl");
            // 拼接返回给前端完整的URL
            String gettokenurl = RequestContext.get().getClientFullContextPath() + "kapi" + TokenUrlEnum.getToken("/oauth2/getToken").getUrl();
            // The full URL is the client context path, then "kapi", then the path TokenUrlEnum
            // resolves for "/oauth2/getToken".
            gettokenurlLabel.setText(gettokenurl);
            CodeEdit gettokenbodyCode = this.getControl("gettokenbody");
            // A random UUID and the current time formatted as yyyy-MM-dd HH:mm:ss fill the body,
            // so each time the form opens the sample shows fresh values.
            ApiAuthRequestDto apiAuthRequestDto = new ApiAuthRequestDto(clientId, clientSecret, user.getString("username"), accountId, UUID.randomUUID().toString(), DateUtil.convertToStr("yyyy-MM-dd HH:mm:ss", new Date()),language);
            gettokenbodyCode.setText(JacksonUtil.writeValueAsPrettyString(apiAuthRequestDto));
        } else {
            this.getView().setVisible(true, "getoldtokenarea");
            this.getView().setVisible(false, "gettokenarea");
            // 获取应用令牌
            Label getapptokenurlLabel = this.getControl("getapptokenurl");
            // 拼接返回给前端完整的URL
            String gettokenurl = RequestContext.get().getClientFullContextPath() + "api/getAppToken.do";
            getapptokenurlLabel.setText(gettokenurl);
            CodeEdit getapptokenbodyCode = this.getControl("getapptokenbody");
            // The app-token body carries the app id, the placeholder secret, and the tenant and
            // account of the current request.
            ApiAppTokenRequestDto apiAppRequestDto = new ApiAppTokenRequestDto(clientId, clientSecret, tenantId, accountId);
            getapptokenbodyCode.setText(JacksonUtil.writeValueAsPrettyString(apiAppRequestDto));
            // 获取访问令牌
            Label getaccesstokenurlLabel = this.getControl("getaccesstokenurl");
            // 拼接返回给前端完整的URL
            String getaccesstokenurl = RequestContext.get().getClientFullContextPath() + "api/login.do";
            getaccesstokenurlLabel.setText(getaccesstokenurl);
            CodeEdit getaccesstokenbodyCode = this.getControl("getaccesstokenbody");
            String mobile = user.getString("phone");
            // The login body uses the user's phone with login type "Mobile" and the "{{apptoken}}"
            // placeholder, which stands for the token returned by the app-token call shown above.
            ApiAccessTokenRequestDto accessTokenRequestDto = new ApiAccessTokenRequestDto(mobile, "Mobile", "{{apptoken}}", tenantId, accountId, language);
            getaccesstokenbodyCode.setText(JacksonUtil.writeValueAsPrettyString(accessTokenRequestDto));
        }
    }


}
