/*
 * Backs the editing form for a third-party application record, which configures how outside
 * systems authenticate against the open API. Clicks on key fields generate digest, JWT, signature
 * and basic-auth keys. F7 pickers hide API services and agent users already chosen in the entries.
 * Before a save, the plugin checks the auth settings, the enable/stop time order, IP ranges and
 * the system password, and encodes secret fields. After loading and saving, it masks those secrets
 * on the client. The page cache keeps the last loaded or saved system password, so an unchanged
 * one skips the complexity check. Certificate download and rebuild go through confirm callbacks.
 */
package kd.bos.openapi.form.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.openapi.base.acl.IplimitManager;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.IPWhiteListUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.CertUtil;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.openapi.form.util.pdf.ExportAndDownloadUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.util.AESUtils;

/**
 * 第三方应用plugin.
 */
@Deprecated
public class OpenApi3rdappsPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Logger for certificate download failures and for the trace written at the end of each
     * afterDoOperation call.
     */
    private final static Log log = LogFactory.getLog(OpenApi3rdappsPlugin.class);
    /**
     * System password field; afterLoadData and a save copy its value into the page cache under
     * KEY_HISSYSPD.
     */
    private final static String KEY_SYSAUTH = "syspwd"; // 系统密码
    private final static String KEY_PUBLICKEY = "publickey";// 公钥
    /**
     * Page cache key for the system password as last loaded or saved; beforeDoOperation compares
     * the current value against it to decide whether the complexity check runs.
     */
    private final static String KEY_HISSYSPD = "hisSyspwd";
    private final static String KEY_STARTIP = "startip";
    private final static String KEY_ENDIP = "endip";
    private final static String KEY_SHOWSECRETKEY = "showsecretkey";
    private final static String SECURITYPUBLICKEY = "securitypublickey";
    private final static String SECURITYPRIVATEKEY = "securityprivatekey";
    private final static String BASESIGNCODEKEY = "basesigncode";
    /**
     * Display column for the basic-auth code, distinct from the stored basesigncode; it holds
     * either the account-signed plain form or the mask.
     */
    private final static String DISPLAYBASESIGNCODE = "displaybasesigncode";
    private final static String JWTASYMMETIC = "jwtasymmetic";
    private final static String JWTSIGNTYPE = "jwtsigntype";
    private final static String SIGNATURE_KEY = "signature_key";
    private final static String BTN_SAVE = "save";
    /**
     * Mask shown on the client instead of stored secrets, and written into the display column
     * while the key is hidden.
     */
    private final static String PWGFORMAT = "******";
    private final static String FIELD_LIMIT_COUNT = "cu_limit_tac";//限制调用次数
    /**
     * Entry whose rows each reference one API service; the F7 filter in registerListener reads it
     * to hide services already added.
     */
    private final static String KEY_ENTRYENTITY = "entryentity";
    private final static String KEY_ENTRYENTITY_APISERVICE = "apiservice";
    /**
     * Compared on save with LAST_STOP_TIME; a save with an enable time after the stop time is
     * refused.
     */
    private final static String LAST_ENABLE_TIME = "lastenabletime";// 最后启用时间
    private final static String LAST_STOP_TIME = "laststoptime";// 最后停用时间

    /**
     * Holds the same key as KEY_AGENTUSERID; registerListener, propertyChanged and beforeF7Select
     * use this name, while refreshBasicAuthCode uses the other.
     */
    public final static String AGENTUSERID = "agentuserid";
    /**
     * Agent-user entry; each row carries a basesigncode that beforeDoOperation encodes and
     * setBaseSignCodeSecret masks.
     */
    public final static String AGENTUSER_ENTIRY = "entryentity_basicauth";
    public final static String REFRESH_BASICSIGN = "refresh_basicsign";
    public final static String KEY_ISBASICAUTH = "isbasicauth";
    public final static String KEY_ALLOWALLAPI = "allowallapi";
    public final static String ADD_AGENTUSER = "newagentuser";
    public final static String KEY_AGENTUSERID = "agentuserid";
    public final static String KEY_ENABLE = "enable";
    /**
     * Operation keys for disable and enable; after either one succeeds, afterDoOperation re-runs
     * isAllowEdit.
     */
    private final static String BTN_DISENABLE = "disable";
    private final static String BTN_ENABLE = "enable";
    private final static String IS_SIGNATURE = "is_signature";
    public final static String DOWNLOADCERT = "downloadcert";
    /**
     * Checkbox that the click on the digest key field sets to "1"; checkSecretKey then requires a
     * digest key before saving.
     */
    private final static String IS_DIGEST = "is_digest"; //是否摘要认证
    /**
     * Signature algorithm code kept as a string on the form; convertCharToInt copies it into the
     * integer sign_type column before saving.
     */
    private final static String SIGNATURETYPE = "signature_type";//签名认证算法

    /**
     * Registers this plugin as click listener on the key text fields and as F7 listener on the
     * agent-user field, adds two list filters, and listens to the main toolbar. The public key and
     * JWT key controls are registered without a null check; the base-sign display and signature
     * key are registered only when the form has them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 为签名生成添加点击事件
        TextEdit fpublickey = (TextEdit) this.getView().getControl(KEY_PUBLICKEY);
        TextEdit securitypublickey = (TextEdit) this.getView().getControl(SECURITYPUBLICKEY);
        TextEdit basecodekey = (TextEdit) this.getView().getControl(DISPLAYBASESIGNCODE);
        TextEdit signaturekey = (TextEdit) this.getView().getControl(SIGNATURE_KEY);

        fpublickey.addClickListener(this);
        securitypublickey.addClickListener(this);
        if (basecodekey != null)
        	basecodekey.addClickListener(this);
        if (signaturekey != null)
        	signaturekey.addClickListener(this);
        // This registration routes the agent-user F7 to beforeF7Select, which warns when a user is
        // being replaced. A separate filter listener is added on the same control further down.
        BasedataEdit edit = (BasedataEdit) this.getControl(AGENTUSERID);

        if (edit != null) {
            edit.addBeforeF7SelectListener(this);
        }

        // Before the API service picker opens, collects the primary keys of services already in
        // the entry and limits the list to other, enabled services. Example: rows holding services
        // 101 and 102 give id not in (101, 102) and enable != "0". Rows with no service are
        // skipped. An empty entry gives an empty not-in array.
        BasedataEdit control = (BasedataEdit) this.getControl(KEY_ENTRYENTITY_APISERVICE);
        control.addBeforeF7SelectListener(event -> {
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObjectCollection entryentity = getView().getModel()
                    .getEntryEntity(KEY_ENTRYENTITY);
            List<Object> pks = new ArrayList<>(16);
            for (DynamicObject object : entryentity) {
                Object apiservice = object.get(KEY_ENTRYENTITY_APISERVICE);
                if (apiservice != null) {
                    pks.add(((DynamicObject) apiservice).getPkValue());
                }
            }
            parameter.getListFilterParameter().setFilter(
                    new QFilter("id", "not in", pks.toArray()).and(new QFilter("enable", "!=", "0")));
        });

        // Same pattern for agent users: users already present in the basic-auth entry, and
        // disabled ones, are left out of the picker, so one user cannot be added twice.
        BasedataEdit agControl = (BasedataEdit) this.getControl(AGENTUSERID);
        agControl.addBeforeF7SelectListener(event -> {
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObjectCollection entryentity = getView().getModel()
                    .getEntryEntity(AGENTUSER_ENTIRY);
            List<Object> pks = new ArrayList<>(16);
            for (DynamicObject object : entryentity) {
                Object agentuser = object.get(AGENTUSERID);
                if (agentuser != null) {
                    pks.add(((DynamicObject) agentuser).getPkValue());
                }
            }
            parameter.getListFilterParameter().setFilter(new QFilter("id", "not in", pks.toArray()).and(new QFilter("enable", "!=", "0")));
        });
        // 根据Id找到Toolbar，添加点击监听
        this.addItemClickListeners("tbmain");

    }

    /**
     * Intercepts the toolbar save before it runs. checkSecretKey may cancel the event, and then
     * nothing else happens.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals("bar_save", evt.getItemKey())) {
            // 保存前做必要的校验
            this.checkSecretKey(evt);
            if (evt.isCancel()) {
                return;
            }

            // A saved record that is enabled ("1") needs confirmation. The click is cancelled and
            // a Yes/No box is shown. On Yes, confirmCallBack's "update_api" branch invokes the
            // save operation directly, so this toolbar handler is not entered again.
            if (this.isSave() && getModel().getValue("enable").equals("1")) {
                getView().showConfirm(ResManager.loadKDString("修改第三方应用信息可能影响外部系统调用接口，请确认是否修改？", "OpenApi3rdappsPlugin_23",  "bos-open-formplugin" , new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("update_api"));
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * A new record has no id yet, so the certificate rebuild and download buttons stay hidden
     * until a successful save in afterDoOperation shows them.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(Boolean.FALSE, "rebuildcert", DOWNLOADCERT);
    }

    /**
     * Runs once the stored record is in the model, before binding, so the values changed here are
     * the ones the client receives.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // Remembers the loaded password so that saving without changing it skips the complexity
        // rule in beforeDoOperation.
        if (null != this.getModel().getValue(KEY_SYSAUTH)) {
            this.getPageCache().put(KEY_HISSYSPD, this.getModel().getValue(KEY_SYSAUTH).toString());
        }

        // Basic auth and allow-all-API are kept exclusive: with basic auth on, allowallapi is
        // forced to false and locked. propertyChanged applies the same rule when the checkbox
        // changes.
        if ((Boolean) getModel().getValue(KEY_ISBASICAUTH)) {
            getModel().setValue(KEY_ALLOWALLAPI, Boolean.valueOf(false));
            getView().setEnable(Boolean.FALSE, new String[] { "allowallapi" });
        }
        // 基本认证加密密钥显示*****
        this.setBaseSignCodeSecret();
        // 编辑可用验证
        this.isAllowEdit();
        // 数值类型转字符串
        this.convertIntToChar();
        // The number field is locked after load, so an existing record's number cannot be edited
        // here.
        this.getView().setEnable(Boolean.FALSE, "number");
    }

    /**
     * 判断是否可编辑
     */
    private void isAllowEdit() {
        // Enables the save button and content panel without checking any record state. It runs
        // after load, after enable/disable succeeds and after a successful save.
        this.getView().setEnable(Boolean.TRUE, "bar_save","conentpanel");
    }

    /**
     * Masks secrets after binding, because the masking writes client field values that binding
     * would otherwise overwrite.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setPwdFormat();
        // 隐藏停用按钮
        this.getView().setVisible(false, "bar_disable");
    }

    /**
     * A copy would otherwise carry the source record's keys. Basic-auth codes are derived from the
     * record id and the agent user, so the whole agent-user entry is dropped as well, not only its
     * codes.
     */
    @Override
    public void afterCopyData(EventObject e) {
        // 复制时，密码等值需要清空
        this.getModel().setValue(KEY_SYSAUTH, "");
        this.getModel().setValue(KEY_PUBLICKEY, "");
        this.getModel().setValue(SECURITYPUBLICKEY, "");
        this.getModel().setValue(SIGNATURE_KEY,"");
        this.getModel().deleteEntryData(AGENTUSER_ENTIRY);
    }

    /**
     * Turning off the data-change check means closing the form never asks to save pending edits.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    /**
     * Applies only to records with a primary key. It writes the mask through the client view
     * proxy, using the "v" property of each field, instead of using the model's setValue. Each
     * field is masked only when its stored value is non-empty.
     */
    private void setPwdFormat() {
        if (((BillModel) this.getModel()).getPKValue() != null) {
            IClientViewProxy proxy = (IClientViewProxy) this.getView()
                    .getService(IClientViewProxy.class);
            if (!ObjectUtils.isEmpty(this.getModel().getDataEntity().get(KEY_SYSAUTH)))
                proxy.setFieldProperty(KEY_SYSAUTH, "v", PWGFORMAT);
            if (!ObjectUtils.isEmpty(this.getModel().getDataEntity().get(KEY_PUBLICKEY)))
                proxy.setFieldProperty(KEY_PUBLICKEY, "v", PWGFORMAT);
            if (!ObjectUtils.isEmpty(this.getModel().getDataEntity().get(SECURITYPUBLICKEY)))
                proxy.setFieldProperty(SECURITYPUBLICKEY, "v", PWGFORMAT);
            // The basesigncode column is masked when the agent-user entry itself is non-empty, not
            // when a particular code is.
            if (!ObjectUtils.isEmpty(this.getModel().getDataEntity().get(AGENTUSER_ENTIRY )))
                proxy.setFieldProperty(BASESIGNCODEKEY, "v", PWGFORMAT );
            if (!ObjectUtils.isEmpty(this.getModel().getDataEntity().get(SIGNATURE_KEY )))
                proxy.setFieldProperty(SIGNATURE_KEY, "v", PWGFORMAT );
        }
    }

    /**
     * Dispatches clicks on the registered text fields by control key; the keys are compared
     * without regard to case.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 获取源对象，判断是否为文本控件的点击
        if (evt.getSource() instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) evt.getSource();
            if (KEY_PUBLICKEY.equalsIgnoreCase(textEdit.getKey())) {
                // Generates a new digest key into the public key field and switches digest
                // authentication on, so checkSecretKey will then require that key.
                this.refreshDigst(KEY_PUBLICKEY);
                //是否摘要
                this.getModel().setValue(IS_DIGEST,"1");
            } else if (SECURITYPUBLICKEY.equalsIgnoreCase(textEdit.getKey())) {
                this.refreshJWT();
            } else if (DISPLAYBASESIGNCODE.equalsIgnoreCase(textEdit.getKey())) {
                // A basesigncode that is exactly empty is generated at once. A non-empty or null
                // value goes to the confirm box, and its "refresh_basicsign" callback regenerates
                // the code only on Yes.
                if (this.getModel().getValue(BASESIGNCODEKEY)!=null&&"".equals(this.getModel().getValue(BASESIGNCODEKEY).toString())) {//无基本认证密钥时直接生成
                    this.refreshBasicAuthCode();
                }else {
                    this.getView().showConfirm(ResManager.loadKDString("刷新秘钥会导致原有秘钥失效，是否继续？",  "OpenApi3rdappsPlugin_0",  "bos-open-formplugin" , new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("refresh_basicsign"));
                }
            }else if(SIGNATURE_KEY.equalsIgnoreCase(textEdit.getKey())){
                // Generates a signature key, enables signature auth, and sets the algorithm to "1"
                // when none is chosen, so that checkSecretKey's signature rules pass.
                this.refreshDigst(SIGNATURE_KEY);
                //是否签名
                this.getModel().setValue(IS_SIGNATURE,"1");
                if (this.getModel().getValue(SIGNATURETYPE)==null||"".equals(this.getModel().getValue(SIGNATURETYPE))){
                    this.getModel().setValue(SIGNATURETYPE,"1");
                }
            }
        }
    }

    /**
     * Validates and prepares the model before the save operation runs; cancelling args stops the
     * save. The newagentuser operation is also gated here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();

        if (BTN_SAVE.equals(operate.getOperateKey())) {

            // Both times are optional; the order is checked only when both are set. Example:
            // enable 10:00 and stop 09:00 makes after() true, so the save is cancelled. Equal
            // times pass because after() is strict.
            Date enableTime = (Date) getModel().getValue(LAST_ENABLE_TIME);
            Date stopTime = (Date) getModel().getValue(LAST_STOP_TIME);

            if (enableTime != null && stopTime != null) {
                if (enableTime.after(stopTime)) { //系统最后启用时间 > 系统停用时间
                    getView().showErrorNotification(ResManager.loadKDString("系统最后启用时间必须小于系统最后停止时间。",  "OpenApi3rdappsPlugin_1",  "bos-open-formplugin" , new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

            // Each secret is encoded only when the encrypter does not already report it as
            // encoded, so saving the same record again leaves stored values unchanged rather than
            // encoding them twice.
            String fpublickey = this.getModel().getValue(KEY_PUBLICKEY).toString();
            if (StringUtils.isNotEmpty(fpublickey)) {
                if (!EncrypterFactory.getEncrypter().isEncrypted(fpublickey)) {
                    this.getModel().setValue(KEY_PUBLICKEY, EncrypterFactory.getEncrypter().encode(fpublickey));
                }
            }

            String fsecuritypublickey = this.getModel().getValue(SECURITYPUBLICKEY).toString();
            if (StringUtils.isNotEmpty(fsecuritypublickey)) {
                if (!EncrypterFactory.getEncrypter().isEncrypted(fsecuritypublickey)) {
                    this.getModel().setValue(SECURITYPUBLICKEY, EncrypterFactory.getEncrypter().encode(fsecuritypublickey));
               }
            }

            // The same encode-once rule is applied to each agent-user row's basesigncode. The rows
            // are taken from the data entity so that the change is written into the saved object.
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(AGENTUSER_ENTIRY);
            if (null != dynamicObjectCollection && dynamicObjectCollection.size()>0){
                dynamicObjectCollection.stream().forEach(row ->{
                    String fbaseCode = row.getString(BASESIGNCODEKEY);
                    row.getString(AGENTUSERID);
                    if (StringUtils.isNotEmpty(fbaseCode)) {
                        if (!EncrypterFactory.getEncrypter().isEncrypted(fbaseCode)) {
                            row.set(BASESIGNCODEKEY, EncrypterFactory.getEncrypter().encode(fbaseCode));
                        }
                    }
                });
            }
            // 字符串转数值类型
            this.convertCharToInt();

            String syspwd = (String) this.getModel().getValue(KEY_SYSAUTH);

            // For an existing record whose password equals the cached one, the complexity check is
            // skipped. An unchanged stored password therefore saves even if it would not match the
            // rule.
            Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
            if (pkValue != 0 && this.getPageCache().get(KEY_HISSYSPD) != null && syspwd.equals(this.getPageCache().get(KEY_HISSYSPD))) {
                return;

            } else {

                // 正则表达式，数字、大小写字母、特殊字符组成16-50位，且需混合多种字符
                String reg = "^(?![A-Za-z0-9_]+$)(?![a-z0-9_\\W]+$)(?![A-Za-z_\\W]+$)(?![A-Z0-9_\\W]+$)[a-zA-Z0-9_\\W]{16,50}$";

                // A blank password is not checked at all; only a non-blank value that fails the
                // pattern cancels the save.
                if (StringUtils.isNotBlank(syspwd) && !(syspwd.matches(reg))) {

                    TextEdit edit = (TextEdit) this.getControl(KEY_SYSAUTH);
                    String name = edit.getProperty().getDisplayName().toString();
                    getView().showErrorNotification(ResManager.loadKDString(String.format("“%1$s”不符合密码复杂性及长度要求（16~50位字符，大小写及数字、特殊符号混合）。", name),  "OpenApi3rdappsPlugin_2",  "bos-open-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

        }

        // Adding an agent user needs a saved record, because basic-auth codes are generated from
        // the record id.
        if (ADD_AGENTUSER.equals(operate.getOperateKey())) {
            if (!this.isSave()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先执行保存操作。",  "OpenApi3rdappsPlugin_3",  "bos-open-formplugin" , new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Runs the checks in order (digest, JWT, signature). The first missing setting shows its tip
     * and cancels the event, so only one message appears per click.
     */
    private void checkSecretKey(BeforeItemClickEvent args) {
        if ((boolean) this.getModel().getValue(IS_DIGEST)) {
            if (StringUtil.isEmpty((String) this.getModel().getValue(KEY_PUBLICKEY))) {
                getView().showTipNotification(ResManager.loadKDString("摘要认证已启用，请设置摘要认证的“认证密钥”。",  "OpenApi3rdappsPlugin_18",  "bos-open-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        if ((boolean) this.getModel().getValue(JWTASYMMETIC)) {
            if (StringUtil.isEmpty((String) this.getModel().getValue(JWTSIGNTYPE))) {
                getView().showTipNotification(ResManager.loadKDString("JWT认证已启用，请设置JWT认证的“签名策略”。",  "OpenApi3rdappsPlugin_19",  "bos-open-formplugin" , new Object[0]));
                args.setCancel(true);
                return;
            }
            if (StringUtil.isEmpty((String) this.getModel().getValue(SECURITYPUBLICKEY))) {
                getView().showTipNotification(ResManager.loadKDString("JWT认证已启用，请设置JWT认证的“认证密钥”。",  "OpenApi3rdappsPlugin_20",  "bos-open-formplugin" , new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        if ((boolean) this.getModel().getValue(IS_SIGNATURE)) {
            if (StringUtil.isEmpty((String) this.getModel().getValue(SIGNATURETYPE))) {
                getView().showTipNotification(ResManager.loadKDString("签名认证已启用，请设置签名认证的“签名策略”。",  "OpenApi3rdappsPlugin_21",  "bos-open-formplugin" , new Object[0]));
                args.setCancel(true);
                return;
            }
            if (StringUtil.isEmpty((String) this.getModel().getValue(SIGNATURE_KEY))) {
                getView().showTipNotification(ResManager.loadKDString("签名认证已启用，请设置签名认证的“认证密钥”。",  "OpenApi3rdappsPlugin_22",  "bos-open-formplugin" , new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Maps each string code to its integer column. Only "1" and "2" are mapped, plus "0" for
     * encryption. Example: encryption "0" sets apiencryption to 0. Null or any other value leaves
     * the integer column as it was.
     */
    private void convertCharToInt() {
        String jwtsigntype = this.getModel().getValue(JWTSIGNTYPE) != null
                ? this.getModel().getValue(JWTSIGNTYPE).toString() : null;
        if ("1".equals(jwtsigntype)) {
            this.getModel().setValue("jwt_type", Integer.valueOf(1));
        } else if ("2".equals(jwtsigntype)) {
            this.getModel().setValue("jwt_type", Integer.valueOf(2));
        }
        String signature_type = this.getModel().getValue(SIGNATURETYPE) != null
                ? this.getModel().getValue(SIGNATURETYPE).toString() : null;
        if ("1".equals(signature_type)) {
            this.getModel().setValue("sign_type", Integer.valueOf(1));
        } else if ("2".equals(signature_type)) {
            this.getModel().setValue("sign_type", Integer.valueOf(2));
        }
        String encryption = this.getModel().getValue("encryption") != null
                ? this.getModel().getValue("encryption").toString() : null;
        if ("1".equals(encryption)) {
            this.getModel().setValue("apiencryption", Integer.valueOf(1));
        } else if ("2".equals(encryption)) {
            this.getModel().setValue("apiencryption", Integer.valueOf(2));
        } else if ("0".equals(encryption)) {
            this.getModel().setValue("apiencryption", Integer.valueOf(0));
        }
    }

    /**
     * Inverse of convertCharToInt, run after load. Unrecognised integer values leave the string
     * fields untouched.
     */
    private void convertIntToChar() {
        String jwtsigntype = this.getModel().getValue("jwt_type") != null
                ? this.getModel().getValue("jwt_type").toString() : null;
        if ("1".equals(jwtsigntype)) {
            this.getModel().setValue(JWTSIGNTYPE, "1");
        } else if ("2".equals(jwtsigntype)) {
            this.getModel().setValue(JWTSIGNTYPE, "2");
        }
        String sign_type = this.getModel().getValue("sign_type") != null
                ? this.getModel().getValue("sign_type").toString() : null;
        if ("1".equals(sign_type)) {
            this.getModel().setValue(SIGNATURETYPE, "1");
        } else if ("2".equals(sign_type)) {
            this.getModel().setValue(SIGNATURETYPE, "2");
        }
        String encryption = this.getModel().getValue("apiencryption") != null
                ? this.getModel().getValue("apiencryption").toString() : null;
        if ("1".equals(encryption)) {
            this.getModel().setValue("encryption", "1");
        } else if ("2".equals(encryption)) {
            this.getModel().setValue("encryption", "2");
        } else if ("0".equals(encryption)) {
            this.getModel().setValue("encryption", "0");
        }
    }

    /**
     * Reacts to single field edits; most branches read the new state back from the model instead
     * of from the change set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (KEY_STARTIP.equals(name) || KEY_ENDIP.equals(name)) {
            // Only the first change-set entry is used, with its row index, so the start/end pair
            // is read from the same whitelist row.
            String newValue = e.getChangeSet()[0].getNewValue().toString();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // An empty value is accepted. A non-empty value that isValidIpAddress rejects is
            // cleared in that row, and the range comparison is skipped.
            if (!StringUtils.isEmpty(newValue) && !IPWhiteListUtil.isValidIpAddress(newValue)) {
                this.getModel().setValue(name, "", rowIndex);
                getView().showTipNotification(
                        ResManager.loadKDString("请输入正确的IP，范围0.0.0.0 ~ 255.255.255.255。",  "OpenApi3rdappsPlugin_4",  "bos-open-formplugin" , new Object[0]));

                return;
            }
            String startip = (String) this.getModel().getValue(KEY_STARTIP, rowIndex);
            String endip = (String) this.getModel().getValue(KEY_ENDIP, rowIndex);
            // The range is checked only when both ends are filled. If compareIp rejects the pair,
            // the field just edited is cleared and the other end is kept.
            if (!StringUtils.isEmpty(startip) && !StringUtils.isEmpty(endip)) {
                if (!IPWhiteListUtil.compareIp(startip, endip)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("结束IP必须大于起始IP。",  "OpenApi3rdappsPlugin_5",  "bos-open-formplugin" , new Object[0]));
                    this.getModel().setValue(name, "", rowIndex);
                }
            }
        } else if (KEY_SHOWSECRETKEY.equals(name)) {

            // 是否显示秘钥
            Boolean isShow = (Boolean) getModel().getValue(KEY_SHOWSECRETKEY);
            Object baseCode = getModel().getValue(BASESIGNCODEKEY);

            // 无秘钥不需要处理
            if (baseCode == null || "".equals(baseCode.toString())) {
                return;
            }

            String baseCodeStr = baseCode.toString();


            if (isShow) {
                // 已加密则先解密

                if (EncrypterFactory.getEncrypter().isEncrypted(baseCodeStr)) {
                    // Stored codes may already be encoded by an earlier save, so the code is
                    // decoded before the plain value is signed with the current account id for
                    // display.
                    baseCodeStr = EncrypterFactory.getEncrypter().decode(baseCodeStr);
                }

                // 明文签名处理
                getModel().setValue(DISPLAYBASESIGNCODE,
                        EncryptUtil.genSignWithAccountId(baseCodeStr,
                                RequestContext.get().getAccountId()));
            } else {
                getModel().setValue(DISPLAYBASESIGNCODE, PWGFORMAT);
            }
            // Refreshes the agent-user entry so that the changed display column reaches the
            // client.
            getView().updateView(AGENTUSER_ENTIRY);

        } else if (KEY_ISBASICAUTH.equals(name)) {
            // Turning basic auth on with no agent users only warns; the flag stays on. allowallapi
            // is forced false and locked. Turning basic auth off unlocks allowallapi but does not
            // restore its previous value.
            Boolean isBasicAuth = (Boolean) getModel().getValue(KEY_ISBASICAUTH);
            if (isBasicAuth) {
                DynamicObjectCollection dynamicObjectCollection = this
                        .getModel().getDataEntity(true)
                        .getDynamicObjectCollection(AGENTUSER_ENTIRY);
                if (dynamicObjectCollection.size() == 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("若要使用基本认证，请维护至少一个代理用户。",  "OpenApi3rdappsPlugin_13",  "bos-open-formplugin" , new Object[0]));
                }
                getModel().setValue(KEY_ALLOWALLAPI, Boolean.valueOf(false));
                getView().setEnable(Boolean.FALSE, new String[] { "allowallapi" });
            } else {
                getView().setEnable(Boolean.TRUE, new String[] { "allowallapi" });
            }
        } else if (IS_SIGNATURE.equals(name)) {
            // Signature auth only warns when there are no agent users; nothing is reset or locked.
            Boolean isSignature = (Boolean) getModel().getValue(IS_SIGNATURE);
            if (isSignature) {
                DynamicObjectCollection dynamicObjectCollection = this
                        .getModel().getDataEntity(true)
                        .getDynamicObjectCollection(AGENTUSER_ENTIRY);
                if (dynamicObjectCollection.size() == 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("若要使用签名认证，请维护至少一个代理用户。",  "OpenApi3rdappsPlugin_13",  "bos-open-formplugin" , new Object[0]));
                }

            }
        } else if (AGENTUSERID.equals(name)) {
            // Any change of agent user regenerates the basic-auth code, as beforeF7Select warns
            // before the picker opens.
            this.refreshBasicAuthCode();
        }
    }

    /**
     * Post-processing after an operation has run, chosen by operation key. Every branch ends with
     * the account-id log line.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (BTN_ENABLE.equals(operate.getOperateKey()) || BTN_DISENABLE.equals(operate.getOperateKey())) {

            if (args.getOperationResult().isSuccess()) {

                this.isAllowEdit();

            }

        } else if (BTN_SAVE.equals(operate.getOperateKey())) {

            // Caches the current password and masks secrets before checking the result, so both
            // happen even when the save reports failure.
            this.getPageCache().put(KEY_HISSYSPD, this.getModel().getValue(KEY_SYSAUTH).toString());

            this.setPwdFormat();

            if (args.getOperationResult().isSuccess()) {
                this.getView().setVisible(Boolean.TRUE, "rebuildcert", DOWNLOADCERT);
                // Drops the cached IP info for this record and account, so the next lookup reads
                // the whitelist just saved.
                IplimitManager.removeIpInfoModelCache(this.getModel().getValue("id").toString(), RequestContext.get().getAccountId());
                this.isAllowEdit();

            }
        } else if ("download".equals(operate.getOperateKey())) {
            // 创建证书并下载
            Long thirdId = (Long) getModel().getValue("id");
            // An id of 0 means the record was never saved, so no certificate is created.
            if (thirdId == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先执行保存操作。",  "OpenApi3rdappsPlugin_9",  "bos-open-formplugin" , new Object[0]));
                return;
            }

            try {
                // The certificate text is downloaded only when CertUtil returns a non-empty value
                // that the encrypter reports as encoded. It is decoded, written to a temporary
                // text file and sent as cert_<current millis>.txt. Any exception is logged and its
                // message shown.
                String bosOpenCert = CertUtil.createBosOpenCert(thirdId);
                if (StringUtils.isNotEmpty(bosOpenCert)) {
                    if (EncrypterFactory.getEncrypter().isEncrypted(bosOpenCert)) {
                        String decode = EncrypterFactory.getEncrypter().decode(bosOpenCert);
                        String fp = ExportUtil.createTxt(decode);

                        String fileName = "cert_" + System.currentTimeMillis() + ".txt";

                        ExportAndDownloadUtil.download(this.getView(), fp, fileName);
                    }
                }
            } catch (Exception e) {
                log.error("download cert error", e);
                this.getView().showErrorNotification(e.getMessage());
            }
        } else if ("rebuild".equals(operate.getOperateKey())) {
            // Rebuilding affects every encrypted API, so the operation only asks for confirmation;
            // the work is done in confirmCallBack's "rebuild_confirm" branch.
            this.getView().showConfirm(ResManager.loadKDString("重新生成证书后，将影响所有加密API的请求业务内容和响应内容的加解密，开放平台加解密均会即时使用更新的证书。请确保所有加密接口重新调试并能正常使用。",  "OpenApi3rdappsPlugin_14",  "bos-open-formplugin" , new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("rebuild_confirm"));
        }

        log.info("end afterDoOperation, accountId:" + RequestContext.get().getAccountId());

    }

    /**
     * 确认框回调处理
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {

        // Handles the Yes/No boxes opened elsewhere, keyed by callback id. Any answer other than
        // Yes does nothing.
        super.confirmCallBack(event);
        String eventId = event.getCallBackId();
        if (REFRESH_BASICSIGN.equalsIgnoreCase(eventId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                this.refreshBasicAuthCode();
            }
        } else if ("rebuild_confirm".equalsIgnoreCase(eventId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // The rebuild reports success or failure from CertUtil's boolean; an exception
                // shows its message in the failure text.
                Long thirdId = (Long) getModel().getValue("id");
                try {
                    //重新生成证书
                    boolean newBosOpenCert = CertUtil.createNewBosOpenCert(thirdId);
                    if (newBosOpenCert) {
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("生成证书成功。",  "OpenApi3rdappsPlugin_16",  "bos-open-formplugin" , new Object[0]));
                    } else {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("生成证书失败。",  "OpenApi3rdappsPlugin_17",  "bos-open-formplugin" , new Object[0]));
                    }
                } catch (Exception e) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("生成证书失败,失败原因：%1$s。",  "OpenApi3rdappsPlugin_15",  "bos-open-formplugin" , new Object[0]), e.getMessage()));
                }
            }
        } else if(event.getCallBackId().equals("update_api")){
            // Invokes the save operation directly, which runs beforeDoOperation but not the
            // toolbar check in beforeItemClick.
            if (event.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation("save", OperateOption.create());
            }
        }
    }

    /**
     * Fires for the agent-user field registered in registerListener. If a user is already set, it
     * warns that choosing another will regenerate the basic-auth key through propertyChanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        BasedataEdit edit = (BasedataEdit) event.getSource();
        if (edit.getFieldKey().equals(AGENTUSERID)) {
            if (null != this.getModel().getValue(AGENTUSERID)) {
                getView().showTipNotification(
                        ResManager.loadKDString("请注意！若修改代理用户，系统会重新生成新的基本认证密钥。",  "OpenApi3rdappsPlugin_7",  "bos-open-formplugin" , new Object[0]));
            }
        }
    }

    /**
     * 生成对称加密密钥并写入指定字段
     */

    private void refreshDigst(String key) {
        // Writes a new Base64-encoded AES key from AESUtils into the given field. If generation
        // fails, an error is shown and the field keeps its old value.
        try {
            String base64EncodeKey = AESUtils.getBase64EncodeKey();
            this.getModel().setValue(key, base64EncodeKey);
        } catch (Exception e) {
            getView().showErrorNotification(
                    ResManager.loadKDString("对称加密秘钥生成失败!",  "OpenApi3rdappsPlugin_8",  "bos-open-formplugin" , new Object[0]));
        }
    }

    /**
     * Stores a new Base64 AES key in the JWT key field. The JWT flag and sign type "1" are set
     * even when key generation failed, so checkSecretKey will then report the missing key.
     */
    private void refreshJWT() {
        try {
            String base64EncodeKey = AESUtils.getBase64EncodeKey();
           //生成base64编码的密钥，保存到公钥字段上
           this.getModel().setValue(SECURITYPUBLICKEY, base64EncodeKey);
        } catch (Exception e) {
            getView().showErrorNotification(
                    ResManager.loadKDString("对称加密秘钥生成失败!",  "OpenApi3rdappsPlugin_8",  "bos-open-formplugin" , new Object[0]));
        }
        this.getModel().setValue(JWTASYMMETIC, "1");
        this.getModel().setValue(JWTSIGNTYPE, "1");
    }

    /**
     * 生成基本认证密钥
     */
    private void refreshBasicAuthCode() {

        // Needs a saved record and a selected agent user; otherwise it shows a tip and returns
        // without changing anything.
        if (!this.isSave()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先执行保存操作。",  "OpenApi3rdappsPlugin_9",  "bos-open-formplugin" , new Object[0]));
            return;
        }

        DynamicObject agencyUser = (DynamicObject) this.getModel().getValue(KEY_AGENTUSERID);
        if (agencyUser == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择代理用户。",  "OpenApi3rdappsPlugin_10",  "bos-open-formplugin" , new Object[0]));
            return;
        }
        // The code comes from EncryptUtil.genSign over the record id and the agent user's key, so
        // the same record and user always feed the same inputs.
        String resourceThirdId = ((Long) this.getModel().getValue("id")).toString();
        String agencyUserId = (agencyUser).getPkValue().toString();
        String key = EncryptUtil.genSign(resourceThirdId, agencyUserId);

        // 密文保存
        this.getModel().setValue(BASESIGNCODEKEY, key);

        //明文显示
        this.getModel().setValue(DISPLAYBASESIGNCODE,
                EncryptUtil.genSignWithAccountId(key, RequestContext.get().getAccountId()));

        // Sets the show flag so the checkbox matches the plain display value just written.
        this.getModel().setValue(KEY_SHOWSECRETKEY, Boolean.valueOf(true));

    }

    /**
     * 设置基本认证秘钥不可见
     */
    private void setBaseSignCodeSecret() {
        // Writes the mask into every row's display column after load; the stored basesigncode
        // values are not touched.
        DynamicObjectCollection dynamicObjectCollection = this
                .getModel().getDataEntity(true)
                .getDynamicObjectCollection(AGENTUSER_ENTIRY);

        if (null != dynamicObjectCollection && dynamicObjectCollection.size() > 0) {

            dynamicObjectCollection.stream().forEach(row -> {
                row.set(DISPLAYBASESIGNCODE, PWGFORMAT);
            });

        }

    }

    /**
     * 判断是否保存过。
     */
    private boolean isSave() {
        // The model reports id 0 for an unsaved record, and that is the only case that returns
        // false.
        String resourceThirdId = ((Long) this.getModel().getValue("id")).toString();
        if ("0".equals(resourceThirdId) || resourceThirdId == null) {
            return false;
        }
        return true;
    }
}
