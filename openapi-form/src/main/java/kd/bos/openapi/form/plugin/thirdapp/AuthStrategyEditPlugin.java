/*
 * Drives the dialog that edits one authentication strategy of a third-party app. It copies the
 * strategy code and a JSON snapshot of the app ("thirdAppModel") from the show parameters into the
 * model, then hands loading and final confirmation to the service that StrategyUpdateRouteService
 * picks for that code. In between, it regenerates digest, JWT, signature and basic-auth keys as
 * fields change or are clicked, masks stored secrets on the client, and toggles eye icons through
 * one page-cache flag. The app id in the JSON snapshot gates every key action: an id of null or 0
 * means the app is unsaved, and the user is told to save first.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeCodeEnum;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateRouteService;
import kd.bos.openapi.form.util.CertUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.util.AESUtils;

/**
 * Listens for clicks on the buttons, key fields and eye icons, and for F7 list opening on the
 * agent-user pickers. All dialog logic in this class runs from those framework callbacks.
 */
public class AuthStrategyEditPlugin extends AbstractFormPlugin implements RowClickEventListener,
        BeforeF7SelectListener, ItemClickListener, ClickListener {

    private static final Log log = LogFactory.getLog(AuthStrategyEditPlugin.class);

    public static final String ACCESS_STRATEGY = "access_strategy";

    // 确认
    private static final String BUTTON_NEXT = "btnok";
    // 取消
    private static final String BUTTON_CANCEL = "btncancel";

    // 授权方式ID
    public static final String STRATEGY_TYPE_ID = "strategytypeid";
    // 授权方式类型
    public static final String STRATEGY_TYPE_TYPE = "strategytypetype";
    /**
     * Page-cache key holding the state the next eye toggle will apply: "1" means show plain text,
     * anything else means show a password box. One flag serves all four eye controls.
     */
    public static final String EYE_KEY_SHOW = "eyekeyshow";

    // 是否是新增
    public static final String IS_NEW = "isnew";
    // 基本认证ID
    public static final String BASEIC_AUTH_ID = "basicauthid";
    // 开放平台账号digest密钥查看输入框
    public static final String VT_SHOW_PD_DIGESTKEY = "vtshowpd_digestkey";
    // 开放平台账号accessToken密钥查看输入框
    public static final String VT_SHOW_PD_ACCESSTOKEN = "vtshowpd_accesstoken";
    // JWT密钥查看输入框
    public static final String VT_SHOW_PD_JWTKEY = "vtshowpd_jwtkey";
    // 验签密钥查看输入框
    public static final String VT_SHOW_PD_SIGNKEY = "vtshowpd_signkey";

    /**
     * Control metadata values. The two field types are written to the "type" of a key field, and
     * the two font classes to the "fontClass" of its eye icon.
     */
    public static final String FIELD_TYPE_TEXT = "text";
    public static final String FIELD_TYPE_PWB = "passwordbox";
    public static final String FIELD_ITEM = "item";
    public static final String VT_SHOW_PD_BIYAN = "kdfont kdfont-biyan";
    public static final String VT_SHOW_PD_OPENYAN = "kdfont kdfont-yanjing";

    // 刷新基本认证秘钥
    public static final String REFRESH_BASICSIGN = "refresh_basicsign";

    /**
     * The sign secret is kept twice. signsecretkeydb holds the key from EncryptUtil.genSign, and
     * signsecretkey holds that key combined with the current account id for display.
     */
    public static final String FIELD_SIGN_AGENT_USER_ID = "signagentuserid";
    public static final String FIELD_SIGN_SECRET_KEY = "signsecretkey";
    public static final String FIELD_SIGN_SECRET_DB_KEY = "signsecretkeydb";

    /**
     * Mask sent to the client in place of a non-empty secret value.
     */
    private static final String PWGFORMAT = "******";

    /**
     * Wires each control to this plugin. The key text fields get click listeners, so click() can
     * regenerate their content.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BUTTON_CANCEL, BUTTON_NEXT});
        TextEdit digestSignKey = (TextEdit) this.getView().getControl("publickey");
        digestSignKey.addClickListener(this);
        TextEdit jwtSignKey = (TextEdit) this.getView().getControl("securitypublickey");
        jwtSignKey.addClickListener(this);
        TextEdit signKey = (TextEdit) this.getView().getControl("signature_key");
        signKey.addClickListener(this);
        TextEdit secretKeyDisp = (TextEdit) this.getView().getControl("secretkeydisp");
        secretKeyDisp.addClickListener(this);

        this.addClickListeners(new String[]{VT_SHOW_PD_DIGESTKEY, VT_SHOW_PD_ACCESSTOKEN, VT_SHOW_PD_JWTKEY, VT_SHOW_PD_SIGNKEY});

        // This registration triggers beforeF7Select, which warns about replacing an agent. The
        // lambda below adds a second listener that filters the list.
        BasedataEdit edit = (BasedataEdit) this.getControl("agentuserid");
        if (edit != null) {
            edit.addBeforeF7SelectListener(this);
        }
        BasedataEdit agControl = (BasedataEdit) getControl("agentuserid");
        agControl.addBeforeF7SelectListener(event -> {
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObjectCollection entryentity = this.getView().getModel().getEntryEntity("entryentity_basicauth");
            List<Object> pks = new ArrayList<>(16);
            for (DynamicObject object : entryentity) {
                Object agentuser = object.get("agentuserid");
                if (agentuser != null) {
                    pks.add(((DynamicObject) agentuser).getPkValue());
                }
            }
            // Hides agents already used in the basic-auth grid, plus users whose "enable" is "0".
            // Example: with rows holding agents 10 and 11, the list shows only enabled users whose
            // id is not 10 or 11.
            parameter.getListFilterParameter().setFilter(new QFilter("id", "not in", pks.toArray()).and(new QFilter("enable", "!=", "0")));
        });

        BasedataEdit signAgentEdit = (BasedataEdit) this.getControl(FIELD_SIGN_AGENT_USER_ID);
        if (signAgentEdit != null) {
            signAgentEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit signAgentUserControl = (BasedataEdit) getControl(FIELD_SIGN_AGENT_USER_ID);
        // The sign-agent picker is filtered with the same rule. Its exclusion list comes from the
        // agentuserid column of entryentity_basicauth, not from the sign field.
        signAgentUserControl.addBeforeF7SelectListener(event -> {
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObjectCollection entryentity = this.getView().getModel().getEntryEntity("entryentity_basicauth");
            List<Object> pks = new ArrayList<>(16);
            for (DynamicObject object : entryentity) {
                Object agentuser = object.get("agentuserid");
                if (agentuser != null) {
                    pks.add(((DynamicObject) agentuser).getPkValue());
                }
            }
            parameter.getListFilterParameter().setFilter(new QFilter("id", "not in", pks.toArray()).and(new QFilter("enable","!=","0")));
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both custom parameters are in the model before the strategy service's loadData reads it.
        super.afterCreateNewData(e);

        FormShowParameter billShowParameter = this.getView().getFormShowParameter();
        String strategyCode = (String)billShowParameter.getCustomParam("strategycode");
        this.getModel().setValue("strategycode", strategyCode);
        // 写入第三方应用数据
        this.getModel().setValue("thirdAppModel", billShowParameter.getCustomParam("thirdAppModel"));

        // 开关密码查看
        openOrCloseEyeForKey(this.getView());
        StrategyUpdateRouteService.getStrategyUpdateService(strategyCode).loadData(this.getModel());
    }

    /**
     * 开关密码查看
     */
    public void openOrCloseEyeForKey(IFormView formView) {
        // Toggles the sign secret field together with its own eye icon.
        openOrCloseEyeForKey(formView, FIELD_SIGN_SECRET_KEY, VT_SHOW_PD_SIGNKEY);
    }

    /**
     * Reads the cache flag, sets the field's input type and the eye's font class to match, then
     * inverts the flag. Example: an empty cache gives a password box with the kdfont-yanjing icon
     * and stores "1"; the next call gives text with kdfont-biyan and stores "0".
     */
    protected void openOrCloseEyeForKey(IFormView formView, String pKey, String eyeKey) {
        boolean isShowPwd = false;
        if ("1".equals(formView.getPageCache().get(EYE_KEY_SHOW))) {
            isShowPwd = true;
        }
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> item = new HashMap<>();
        map.put("type", isShowPwd ? FIELD_TYPE_TEXT : FIELD_TYPE_PWB);
        item.put(FIELD_ITEM, map);
        // updateControlMetadata changes only the client control's definition; the model value is
        // not altered.
        formView.updateControlMetadata(pKey, item);

        map = new HashMap<>();
        item = new HashMap<>();
        map.put("fontClass", isShowPwd ? VT_SHOW_PD_BIYAN : VT_SHOW_PD_OPENYAN);
        item.put(FIELD_ITEM, map);
        formView.updateControlMetadata(eyeKey, item);

        // The inverted flag is stored so the next click applies the opposite state.
        formView.getPageCache().put(EYE_KEY_SHOW, isShowPwd ? "0" : "1");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setPwdFormat();
    }

    /**
     * For each of syspwd, publickey, securitypublickey and signature_key that is non-empty,
     * overwrites only the client-side displayed value ("v") with the mask. The model keeps the
     * real value, and empty fields stay blank.
     */
    private void setPwdFormat() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        if (!ObjectUtils.isEmpty(this.getModel().getDataEntity().get("syspwd"))) {
            proxy.setFieldProperty("syspwd", "v", PWGFORMAT);
        }
        if (!ObjectUtils.isEmpty(this.getModel().getDataEntity().get("publickey"))) {
            proxy.setFieldProperty("publickey", "v", PWGFORMAT);
        }
        if (!ObjectUtils.isEmpty(this.getModel().getDataEntity().get("securitypublickey"))) {
            proxy.setFieldProperty("securitypublickey", "v", PWGFORMAT);
        }
        if (!ObjectUtils.isEmpty(this.getModel().getDataEntity().get("signature_key"))) {
            proxy.setFieldProperty("signature_key", "v", PWGFORMAT);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        try {
            if (evt.getSource() instanceof TextEdit) {
                TextEdit textEdit = (TextEdit) evt.getSource();
                if ("publickey".equalsIgnoreCase(textEdit.getKey())) {
                    refreshDigst("publickey");
                } else if ("signature_key".equalsIgnoreCase(textEdit.getKey())) {
                    refreshDigst("signature_key");
                } else if ("secretkeydisp".equalsIgnoreCase(textEdit.getKey())) {
                    // The app snapshot is parsed on each click, so it reflects the value currently
                    // held in thirdAppModel.
                    ThirdAppEditDto thirdAppEditDto = JSON.parseObject((String) this.getModel().getValue("thirdAppModel"), ThirdAppEditDto.class);
                    if (thirdAppEditDto.getId() == null || thirdAppEditDto.getId() == 0L) {
                        //"请先执行保存操作。"
                        this.getView().showTipNotification(ResManager.loadKDString("请先执行保存操作。", "OpenApi3rdappsPlugin_3", "bos-open-formplugin", new Object[0]));
                        return;
                    }
                    // An empty-string basesigncode is generated without asking. A null or
                    // non-empty one first asks for confirmation, and confirmCallBack then performs
                    // the refresh under REFRESH_BASICSIGN.
                    if (getModel().getValue("basesigncode") != null && "".equals(getModel().getValue("basesigncode").toString())) {
                        refreshBasicAuthCode();
                    } else {
                        //"刷新秘钥会导致原有秘钥失效，是否继续？"
                        this.getView().showConfirm(ResManager.loadKDString("刷新秘钥会导致原有秘钥失效，是否继续？", "OpenApi3rdappsPlugin_0", "bos-open-formplugin", new Object[0]),
                                MessageBoxOptions.YesNo, new ConfirmCallBackListener(REFRESH_BASICSIGN));
                    }
                }
            } else if (evt.getSource() instanceof Control) {
                // Any other control returns early unless it is one of the four eye icons.
                Control control = (Control) evt.getSource();
                if (!VT_SHOW_PD_DIGESTKEY.equals(control.getKey()) && !VT_SHOW_PD_ACCESSTOKEN.equals(control.getKey())
                        && !VT_SHOW_PD_JWTKEY.equals(control.getKey()) && !VT_SHOW_PD_SIGNKEY.equals(control.getKey())) {
                    return;
                }
                // Maps each eye to the field it reveals: digest to publickey, accessToken to
                // syspwd, JWT to securitypublickey, and sign to signsecretkey.
                String pKey = VT_SHOW_PD_DIGESTKEY.equals(control.getKey()) ? "publickey"
                        : VT_SHOW_PD_ACCESSTOKEN.equals(control.getKey()) ? "syspwd"
                        : VT_SHOW_PD_JWTKEY.equals(control.getKey()) ? "securitypublickey" : FIELD_SIGN_SECRET_KEY;
                openOrCloseEyeForKey(getView(), pKey, control.getKey());
            }
        } catch (OpenApiException e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        BasedataEdit edit = (BasedataEdit) event.getSource();
        if (edit.getFieldKey().equals("agentuserid") && null != this.getModel().getValue("agentuserid")) {
            //"请注意！若修改代理用户，系统会重新生成新的基本认证密钥。"
            this.getView().showTipNotification(ResManager.loadKDString("请注意！若修改代理用户，系统会重新生成新的基本认证密钥。", "OpenApi3rdappsPlugin_7", "bos-open-formplugin", new Object[0]));
        }
    }

    /**
     * 刷新摘要认证密钥
     */
    private void refreshDigst(String key) {
        // Writes a fresh Base64 AES key into the given field. If generation fails, the field keeps
        // its old value and an error is shown.
        try {
            String base64EncodeKey = AESUtils.getBase64EncodeKey();
            getModel().setValue(key, base64EncodeKey);
        } catch (Exception e) {
            //"对称加密秘钥生成失败!"
            getView().showErrorNotification(ResManager.loadKDString("对称加密秘钥生成失败!", "OpenApi3rdappsPlugin_8", "bos-open-formplugin", new Object[0]));
        }
    }

    /**
     * 刷新JWT密钥
     */
    private void refreshJWT() {
        // If key generation fails, the old key remains, but jwt_type is still set to "1".
        try {
            String base64EncodeKey = AESUtils.getBase64EncodeKey();
            getModel().setValue("securitypublickey", base64EncodeKey);
        } catch (Exception e) {
            //"对称加密秘钥生成失败!"
            getView().showErrorNotification(ResManager.loadKDString("对称加密秘钥生成失败!", "OpenApi3rdappsPlugin_8", "bos-open-formplugin", new Object[0]));
        }
        getModel().setValue("jwt_type", "1");
    }

    /**
     * 刷新基本认证秘钥
     */
    private void refreshBasicAuthCode() {
        // Requires a selected agent user; without one it shows a tip and changes nothing. Callers
        // have already checked that the app id is set, so getId() below is non-null.
        DynamicObject agencyUser = (DynamicObject) getModel().getValue("agentuserid");
        if (agencyUser == null) {
            //"请选择代理用户。"
            getView().showTipNotification(ResManager.loadKDString("请选择代理用户。", "OpenApi3rdappsPlugin_10", "bos-open-formplugin", new Object[0]));
            return;
        }

        ThirdAppEditDto thirdAppEditDto = JSON.parseObject((String) this.getModel().getValue("thirdAppModel"), ThirdAppEditDto.class);
        String thirdId = thirdAppEditDto.getId().toString();
        String agencyUserId = agencyUser.getPkValue().toString();
        // The stored key comes from the app id and the agent user id. The displayed key then adds
        // the current account id on top of it.
        String key = EncryptUtil.genSign(thirdId, agencyUserId);
        // 进入页面、刷新 默认明文
        getModel().setValue("showsecretkey", true);
        // 数据库保存密钥、密文(agencyUserId+secretKey) 未设置租户ID
        getModel().setValue("basesigncode", key);
        // 界面显示 密文(agencyUserId+secretKey+租户ID)
        getModel().setValue("secretkeydisp", EncryptUtil.genSignWithAccountId(key, RequestContext.get().getAccountId()));
        // Pushes the model cache and then redraws the grid, so the new key and display value
        // appear in entryentity_basicauth.
        this.getModel().updateCache();
        this.getView().updateView("entryentity_basicauth");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        ThirdAppEditDto thirdAppEditDto = JSON.parseObject((String) this.getModel().getValue("thirdAppModel"), ThirdAppEditDto.class);
        if ("agentuserid".equals(name)) {
            if (thirdAppEditDto.getId() == null || thirdAppEditDto.getId() == 0L) {
                //"请先执行保存操作。"
                this.getView().showTipNotification(ResManager.loadKDString("请先执行保存操作。", "OpenApi3rdappsPlugin_3", "bos-open-formplugin", new Object[0]));
                return;
            }
            // A new agent always gets a new key before its status is evaluated.
            refreshBasicAuthCode();

            // 判断是否可以启用
            if (thirdAppEditDto.isAgencyUser()) {
                DynamicObject agentUser = (DynamicObject) getModel().getValue("agentuserid", rowIndex);
                if (agentUser != null) {
                    if (agentUser.get("id") != null && agentUser.getLong("id") != 0L) {
                        getModel().setValue("basicstatus", checkBasicAgentUserValidate(agentUser.getLong("id"), thirdAppEditDto) ? "1" : "0", rowIndex);
                    }
                }
            }
            // A row whose basicauthid is 0 gets a new id from the t_open_3rdapps_basicauth
            // sequence the first time an agent is chosen. Rows that already have an id keep it.
            Long id = (Long) getModel().getValue(BASEIC_AUTH_ID, rowIndex);
            if (id == 0L) {
                id = DB.genLongId("t_open_3rdapps_basicauth");
                getModel().setValue(BASEIC_AUTH_ID, id, rowIndex);
            }
            getView().updateView("entryentity_basicauth");
        } else if ("showsecretkey".equals(name)) {
            // Does nothing while no key exists. Showing the key decodes it if it is stored
            // encrypted, then appends the account id; hiding it writes the mask into the display
            // field.
            Boolean isShow = (Boolean) getModel().getValue("showsecretkey");
            Object baseCode = getModel().getValue("basesigncode");
            if (baseCode == null || "".equals(baseCode.toString())) {
                return;
            }
            //显示时候使用库中的密钥（密文）进行界面显示（密文+租户ID）
            String baseCodeStr = baseCode.toString();
            //非隐藏时候 显示原密文
            if (isShow) {
                //库中密钥是加密的，解密
                if(EncrypterFactory.getEncrypter().isEncrypted(baseCodeStr)){
                    baseCodeStr = EncrypterFactory.getEncrypter().decode(baseCodeStr);
                }
                getModel().setValue("secretkeydisp", EncryptUtil.genSignWithAccountId(baseCodeStr, RequestContext.get().getAccountId()));
            } else {
                getModel().setValue("secretkeydisp", PWGFORMAT);
            }
            getView().updateView("entryentity_basicauth");
        } else if ("basicstatus".equals(name)) {
            // Enabling a row fails with KDBizException when the app restricts agents and the row's
            // user is not a valid agency user. Disabling is never blocked here.
            if (thirdAppEditDto.isAgencyUser()) {
                DynamicObject agentUser = (DynamicObject) getModel().getValue("agentuserid", rowIndex);
                if (agentUser != null) {
                    if (agentUser.get("id") != null && agentUser.getLong("id") != 0L) {
                        if (!checkBasicAgentUserValidate(agentUser.getLong("id"), thirdAppEditDto) && (Boolean) getModel().getValue("basicstatus", rowIndex)) {
                            throw new KDBizException(ResManager.loadKDString("无法生效，请取消第三方应用代理用户控制或将该用户设为代理用户。", "AuthStrategyEditPlugin_0", "bos-open-formplugin", new Object[0]));
                        }
                    }
                }
            }
        } else if ("signagentuserid".equals(name)) {
            // Like the basic-auth branch, this does nothing for an unsaved app or an empty picker.
            // Otherwise it stores the generated key in the db field and the account-bound form in
            // the displayed field.
            if (thirdAppEditDto.getId() == null || thirdAppEditDto.getId() == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请先执行保存操作。", "OpenApi3rdappsPlugin_3", "bos-open-formplugin", new Object[0]));
                return;
            }
            String thirdId = thirdAppEditDto.getId().toString();
            DynamicObject signAgentUser = (DynamicObject) getModel().getValue("signagentuserid");
            if (signAgentUser == null) {
                return;
            }
            String agencyUserId = D.l(signAgentUser.getPkValue()) + "";
            String key = EncryptUtil.genSign(thirdId, agencyUserId);
            getModel().setValue(FIELD_SIGN_SECRET_DB_KEY, key);
            getModel().setValue(FIELD_SIGN_SECRET_KEY, EncryptUtil.genSignWithAccountId(key, RequestContext.get().getAccountId()));
        } else if ("jwtasymmetic".equals(name)) {
            refreshJWT();
        } else if ("jwt_type".equals(name)) {
            // Type "1" generates a new AES key in securitypublickey. Type "2" asks CertUtil to
            // create a JWT certificate for the app id and throws OpenApiException if that returns
            // false. Other values do nothing.
            String jwtType = D.s(getModel().getValue("jwt_type"));
            if ("1".equals(jwtType)) {
                refreshJWT();
            } else if ("2".equals(jwtType)) {
                boolean result = CertUtil.createJWTCert(thirdAppEditDto.getId());
                if (!result) {
                    throw new OpenApiException(ApiErrorCode.Data_UpdateFail, "Create JWT RSA cert failed.", new Object[0]);
                }
            }
        }
    }

    /**
     * Returns true only when the app's agency-user map holds this user id with value 1. Example:
     * for the map {5:1, 6:0}, user 5 gives true, while user 6 and an absent user 7 give false. A
     * null or empty map always gives false.
     */
    private boolean checkBasicAgentUserValidate(Long userId, ThirdAppEditDto thirdAppEditDto) {
        if (thirdAppEditDto.getAgencyUserMap() == null || thirdAppEditDto.getAgencyUserMap().isEmpty()) {
            return false;
        }
        if (thirdAppEditDto.getAgencyUserMap().get(userId) != null && thirdAppEditDto.getAgencyUserMap().get(userId) == 1) {
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String eventId = event.getCallBackId();
        if (REFRESH_BASICSIGN.equalsIgnoreCase(eventId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                refreshBasicAuthCode();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        try {
            if ("confirm_ext".equals(operate.getOperateKey())) {
                FormShowParameter billShowParameter = this.getView().getFormShowParameter();
                String strategyCode = (String) billShowParameter.getCustomParam("strategycode");
                ThirdAppEditDto thirdAppEditDto = JSON.parseObject((String) this.getModel().getValue("thirdAppModel"), ThirdAppEditDto.class);
                if ((StrategyTypeCodeEnum.BASIC_AUTH_CODE.equals(strategyCode) || StrategyTypeCodeEnum.SIGN_AUTH_CODE.equals(strategyCode))
                        && (thirdAppEditDto.getId() == null || thirdAppEditDto.getId() == 0L)) {
                    //"请先执行保存操作。"
                    this.getView().showTipNotification(ResManager.loadKDString("请先执行保存操作。", "OpenApi3rdappsPlugin_3", "bos-open-formplugin", new Object[0]));
                    // Cancelling stops the operation itself, so nothing is returned to the parent
                    // and the dialog stays open.
                    args.setCancel(true);
                    return;
                }
                thirdAppEditDto = StrategyUpdateRouteService.getStrategyUpdateService(strategyCode).confirm(this.getModel());
                // The dialog caption is copied into the DTO's title before the DTO is returned to
                // the parent and the dialog closes.
                thirdAppEditDto.setTitle(billShowParameter.getCaption());
                this.getView().returnDataToParent(thirdAppEditDto);
                this.getView().close();
            }
        } catch (OpenApiException ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // When any form opened from this dialog closes, this dialog closes as well.
        super.closedCallBack(evt);
        this.getView().close();
    }
}
