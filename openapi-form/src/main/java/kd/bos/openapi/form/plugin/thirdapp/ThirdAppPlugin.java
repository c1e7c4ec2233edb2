/*
 * Drives the edit form of a third-party application record and its card list of access strategies.
 * New records get a default access-token row, copied records lose their key material and
 * authentication rows, and loaded records with no strategy rows get rows rebuilt from their stored
 * flags. Clicking a strategy row stores its code, id, type and name in the page cache. The modify,
 * description and delete controls read those cache keys, so a row click must come first. Dialogs
 * return a ThirdAppEditDto, which the strategy service routed by code writes back into the model,
 * while saves go through an optional confirmation, a time check and StrategyValidateChain.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.isc.util.dt.D;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.acl.IplimitManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeCodeEnum;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeEnum;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateRouteService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateChain;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 类功能描述：第三方应用插件。
 */

public class ThirdAppPlugin extends AbstractBasePlugIn implements RowClickEventListener {

    /**
     * 日志控制器
     */
    private static final Log log = LogFactory.getLog(ThirdAppPlugin.class);

    /**
     * 系统账号
     */
    public static final String KEY_SYSAUTH = "syspwd";

    /**
     * 公钥
     */
    public static final String KEY_PUBLICKEY = "publickey";

    /**
     * 历史私钥
     */
    private static final String KEY_HISSYSPD = "hisSyspwd";

    /**
     * 密钥是否显示
     */
    public static final String KEY_SHOWSECRETKEY = "showsecretkey";

    /**
     * 状态
     */
    public static final String KEY_BASEIC_STATUS = "basicstatus";

    /**
     * 服务端公钥
     */
    public static final String SECURITYPUBLICKEY = "securitypublickey";

    /**
     * JWT类型
     */
    public static final String KEY_JWT_TYPE = "jwt_type";

    /**
     * 基础字符串加密
     */
    public static final String BASESIGNCODEKEY = "basesigncode";

    /**
     * JWT非对称性
     */
    public static final String JWTASYMMETIC = "jwtasymmetic";

    /**
     * 签名秘钥
     */
    public static final String SIGNATURE_KEY = "signature_key";

    /**
     * 保存按钮
     */
    private static final String BTN_SAVE = "save";

    /**
     * 字段密钥展示值格式化
     */
    public static final String PWGFORMAT = "******";

    /**
     * 分录
     */
    private static final String KEY_ENTRYENTITY = "entryentity";

    /**
     * 基础开放接口
     */
    private static final String KEY_ENTRYENTITY_APISERVICE = "apiservice";

    /**
     * 系统最后启用时间
     */
    private static final String LAST_ENABLE_TIME = "lastenabletime";

    /**
     * 系统最后停止时间
     */
    private static final String LAST_STOP_TIME = "laststoptime";

    /**
     * 授权代理指定用户
     */
    public static final String AGENTUSERID = "agentuserid";

    /**
     * 代理用户分录
     */
    public static final String AGENTUSER_ENTIRY = "entryentity_basicauth";

    /**
     * 密钥
     */
    public static final String AGENTUSER_SECRETKEY = "basesigncode";

    /**
     * 密钥展示标识
     */
    public static final String AGENTUSER_SECRETKEY_DISP = "secretkeydisp";

    /**
     * 基础授权
     */
    public static final String KEY_ISBASICAUTH = "isbasicauth";

    /**
     * 授权所有接口
     */
    public static final String KEY_ALLOWALLAPI = "allowallapi";

    /**
     * 授权代理指定用户
     */
    public static final String KEY_AGENTUSERID = "agentuserid";

    /**
     * 是否启用
     */
    public static final String KEY_ENABLE = "enable";

    /**
     * 停用
     */
    private static final String BTN_DISENABLE = "disable";

    /**
     * 启用
     */
    private static final String BTN_ENABLE = "enable";

    /**
     * 签名认证
     */
    public static final String IS_SIGNATURE = "is_signature";

    /**
     * 签名类型
     */
    public static final String KEY_SIGN_TYPE = "sign_type";

    /**
     * 下载证书
     */
    public static final String DOWNLOADCERT = "downloadcert";

    /**
     * 添加策略
     */
    private static final String FLEX_ADD_STRATEGY = "flexaddstrategy";

    /**
     * 添加策略添加回调
     */
    private static final String CALLBACK_ADD_STRATEGY = "callback_addstrategy";

    /**
     * 应用主键
     */
    public static final String THIRD_ID = "thirdId";

    /**
     * 应用模型
     */
    public static final String THIRD_APP_MODEL = "thirdAppModel";

    /**
     * 基础数据 应用
     */
    public static final String ENTITY_THIRD_APP = "third_app";

    /**
     * 策略分录
     */
    public static final String ENTITY_SUB_STRATEGY = "strategy";

    /**
     * 策略描述卡片
     */
    public static final String CARD_FX_STRATEGY_DESC = "cardfxstrategydesc";

    /**
     * 策略编辑回调
     */
    public static final String STRATEGY_EDIT_CALLBACK = "strategy_edit_callback";

    /**
     * 修改
     */
    public static final String MODIFY_STRATEGY = "vtmodify";

    /**
     * 删除
     */
    public static final String DELETE_STRATEGY = "vtdelete";

    /**
     * 默认策略
     */
    public static final String DEFAULT_STRATEGY_TAG = "isdefault";

    /**
     * 加密策略
     */
    public static final String ENTITY_SUB_ENCRYPT = "enstrategyentity";

    /**
     * 加密策略API显示
     */
    public static final String ENCRYPT_APIID = "apiservice1";

    /**
     * 访问策略
     */
    public static final String ENTITY_SUB_IPLIST = "entryentity_ip";

    /**
     * 允许所有ip
     */
    public static final String ALLOW_IP = "allowip";

    /**
     * 是否设置授权代理用户
     */
    public static final String IS_AGENCY_USER = "isagencyuser";

    /**
     * 授权代理指用户
     */
    public static final String AGENCY_USER = "agencyuser";

    /**
     * 选中的策略
     */
    public static final String SELECTED_STRATEGY = "selectedStrategy";


    /**
     * 是否开启下载证书
     */
    public static final String IS_SHOW_DOWNLOAD_CERT = "isShowDownloadCert";

    /**
     * 想确认弹框延时的扩展
     */
    public static final String CONFIRM_EXT = "confirm_ext";

    /**
     * 之前的AT
     */
    public static final String ACCESS_TOKEN_OLD = "accesstoken_old";

    /**
     * 加密全部API
     */
    public static final String KEY_ENCRYPT_ALL_API = "encryptallapi";

    /**
     * 启用加密算法
     */
    public static final String KEY_ENCRYPTION = "apiencryption";

    /**
     * 起始IP
     */
    public static final String IP_LIST_START = "startip";

    /**
     * 结束IP
     */
    public static final String IP_LIST_END = "endip";

    /**
     * 策略编码
     */
    public static final String POLICY_TYPE = "policytype";

    /**
     * ip类型
     */
    public static final String IP_TYPE = "iptype";

    /**
     * Flag field read in afterBindData to decide whether a digest-auth strategy row is rebuilt;
     * afterCopyData resets it to "0".
     */
    public static final String ENABLE_IS_DIGEST = "is_digest";

    /**
     * 编码
     */
    public static final String KEY_NUMBER = "number";

    /**
     * 类型
     */
    public static final String KEY_BASIC_TYPE = "type";

    /**
     * 是否启用授权码插件
     */
    public static final String KEY_AUTH_PLUGIN_ENABLE = "authpluginenable";

    /**
     * 是否启用增强的Token
     */
    public static final String KEY_IS_ENHANCE_TOKEN = "isenhancetoken";

    /**
     * Registers this plugin as click listener for the add-strategy panel, the strategy description
     * card and the modify and delete vectors, as row-click listener on the strategy card entry and
     * for toolbar items, and installs the F7 filter for the API service column.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Container addStrategy = this.getView().getControl(FLEX_ADD_STRATEGY);
        addStrategy.addClickListener(this);
        BasedataEdit control = (BasedataEdit) this.getControl(KEY_ENTRYENTITY_APISERVICE);
        // Runs before the API service picker opens, so the filter reflects the rows present at
        // that moment rather than when the form was registered.
        control.addBeforeF7SelectListener(o -> {
            ListShowParameter parameter = (ListShowParameter) o.getFormShowParameter();
            // 根据已经选中的列表限制
            DynamicObjectCollection entryentity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);

            // Collects primary keys of services already chosen in the entry; rows with an empty
            // service cell are skipped, so they add nothing to the exclusion list.
            List<Object> pks = new ArrayList<>(16);
            for (DynamicObject object : entryentity) {
                Object apiservice = object.get(KEY_ENTRYENTITY_APISERVICE);
                if (apiservice != null) {
                    pks.add(((DynamicObject) apiservice).getPkValue());
                }
            }
            // 状态需要为启用
            parameter.getListFilterParameter().setFilter(new QFilter("id", "not in", pks.toArray())
                    .and(new QFilter("enable", "!=", "0")));

        });

        // Toolbar items of "tbmain" reach beforeItemClick and itemClick only because of this
        // registration.
        this.addItemClickListeners("tbmain");
        // Row clicks on this card entry fill the page cache keys that the edit and delete paths
        // read.
        CardEntry cardEntry = this.getView().getControl("strategy");
        cardEntry.addRowClickListener(this);

        Container strategyDesc = this.getView().getControl(CARD_FX_STRATEGY_DESC);
        strategyDesc.addClickListener(this);

        Vector vtModify =this.getView().getControl(MODIFY_STRATEGY);
        vtModify.addClickListener(this);

        Vector vtDelete =this.getView().getControl(DELETE_STRATEGY);
        vtDelete.addClickListener(this);
    }

    /**
     * Intercepts the save button only for a saved record whose enable value is "1": the click is
     * cancelled and a Yes/No confirmation is shown instead. Unsaved or disabled records save
     * directly.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (StringUtils.equals("bar_save", evt.getItemKey())) {
            if (isSave() && getModel().getValue("enable").equals("1")) {
                // The confirmation answer arrives in confirmCallBack under the id "saveThirdApp",
                // which starts the save itself.
                this.getView().showConfirm(
                        ResManager.loadKDString("修改第三方应用信息可能影响外部系统调用接口，请确认是否修改？", "OpenApi3rdappsPlugin_23",
                                "bos-open-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("saveThirdApp"));
                evt.setCancel(true);
            }
        }
    }


    /**
     * Seeds a fresh record with a single access-token strategy row at seq 1, setting both the raw
     * type id and the loaded access_strategy_type object so the card can show the type's fields at
     * once.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObjectCollection strategyList = this.getModel().getEntryEntity(ENTITY_SUB_STRATEGY);
        // Only when the entry has no rows, so existing rows are never duplicated.
        if (strategyList.isEmpty()) {
            //新增
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTITY_SUB_STRATEGY);
            DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set("strategytypeid_id", StrategyTypeCodeEnum.ACCESS_TOKEN.getId());
            dynamicObject.set("seq", 1);
            //增强模式
            DynamicObject strategyType = BusinessDataServiceHelper
                    .loadSingle(StrategyTypeCodeEnum.ACCESS_TOKEN.getId(), "access_strategy_type");
            dynamicObject.set("strategytypeid", strategyType);
            entryEntity.add(dynamicObject);
            // The entry cache must be refreshed after adding to the collection directly, otherwise
            // the view does not see the new row.
            this.getModel().updateEntryCache(entryEntity);
        }
    }

    /**
     * Applies the edit and visibility rules once stored data is in the model.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        //设置不可编辑状态
        isAllowEdit();
    }

    /**
     * 设置不可编辑状态
     */
    private void isAllowEdit() {
        // Re-enables the save button and all strategy areas and shows the add-strategy card. The
        // number field stays editable only while the record is unsaved, where id reads as 0. This
        // is called after load and after a successful enable, disable or save, so the rules are
        // reapplied after each status change.
        this.getView().setEnable(Boolean.TRUE, "bar_save", "conentpanel", "strategy", "advstrategy", "cardentrystrategymain", FLEX_ADD_STRATEGY);
        getView().setVisible(Boolean.TRUE, "cardaddstrategy");
        Long thirdId = D.l(this.getModel().getValue("id"));
        if (thirdId == 0L) {
            getView().setEnable(Boolean.TRUE, KEY_NUMBER);
        } else {
            getView().setEnable(Boolean.FALSE, KEY_NUMBER);
        }
        this.getModel().updateCache();
        this.getView().updateView();
    }

    /**
     * The get-access-token button is hidden until the record has an id, because that action needs
     * a saved application.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long thirdId = D.l(this.getModel().getValue("id"));
        //新增应用
        if (thirdId == 0L) {
            this.getView().setVisible(Boolean.FALSE, "bar_getaccesstoken");
        } else {
            this.getView().setVisible(Boolean.TRUE, "bar_getaccesstoken");
        }
        updateAgenceUserVisiable();
        //新增第一条数据
        DynamicObjectCollection strategyCollections = this.getModel().getEntryEntity(ENTITY_SUB_STRATEGY);
        // Rebuilds strategy rows only when none exist, deriving them from flag fields in a fixed
        // order: access token, digest, basic, sign, encryption, IP policy. Example: signing on,
        // apiencryption 2 and one IP range row yields access token, sign auth, SM4 and IP policy
        // rows, in that order.
        if (strategyCollections.isEmpty()) {
            addStrategy(strategyCollections, StrategyTypeCodeEnum.ACCESS_TOKEN);
            Boolean isDigestAuthEnable = D.x(this.getModel().getValue(ENABLE_IS_DIGEST));
            if (isDigestAuthEnable) {
                addStrategy(strategyCollections, StrategyTypeCodeEnum.DIGEST_AUTH);
            }
            Boolean isBasicAuthEnable = D.x(this.getModel().getValue(KEY_ISBASICAUTH));
            if (isBasicAuthEnable) {
                addStrategy(strategyCollections, StrategyTypeCodeEnum.BASIC_AUTH);
            }
            Boolean isSignAuthEnable = D.x(this.getModel().getValue(IS_SIGNATURE));
            if (isSignAuthEnable) {
                addStrategy(strategyCollections, StrategyTypeCodeEnum.SIGN_AUTH);

                // Encryption rows are derived only when signing is enabled: value 1 adds AES,
                // value 2 adds SM4, and any other value adds neither.
                Long encryption = D.l(this.getModel().getValue(KEY_ENCRYPTION));
                if (1 == encryption) {
                    addStrategy(strategyCollections, StrategyTypeCodeEnum.ENCRYPT_AES);
                } else if (2 == encryption) {
                    addStrategy(strategyCollections, StrategyTypeCodeEnum.ENCRYPT_SM4);
                }
            }
            Boolean isAllowAllIp = D.x(this.getModel().getValue(ALLOW_IP));
            DynamicObjectCollection dyc = this.getModel().getEntryEntity(ENTITY_SUB_IPLIST);
            // An IP policy row is added when all IPs are allowed or when at least one IP range row
            // exists.
            if (isAllowAllIp || !dyc.isEmpty()) {
                addStrategy(strategyCollections, StrategyTypeCodeEnum.IP_POLICY);
            }
            this.getModel().updateEntryCache(strategyCollections);
            this.getView().updateView();
        }

        // Runs on every bind, whether or not rows were rebuilt, so the default-row markers always
        // match the current order.
        updateDefault();
    }

    /**
     * 默认策略处理
     */
    private void updateDefault() {
        // Treats the first card row as the default strategy: its delete vector is disabled and its
        // default tag is shown, while every later row hides the tag. Example: with three rows the
        // tag is hidden on rows 1 and 2. With a single row the loop is skipped.
        DynamicObjectCollection strategyCollections = this.getModel().getEntryEntity(ENTITY_SUB_STRATEGY);
        CardEntry entry = this.getView().getControl(ENTITY_SUB_STRATEGY);
        entry.setChildEnable(false, 0, "vtdelete");
        entry.setChildVisible(true, 0, DEFAULT_STRATEGY_TAG);
        int total = strategyCollections.size();
        if (total > 1) {
            for (int i = 1; i < total; i++) {
                entry.setChildVisible(false, i, DEFAULT_STRATEGY_TAG);
            }
        }
    }


    /**
     * 添加策略
     *
     * @param strategyCollections 分录
     * @param strategyTypeCodeEnum 策略类型
     */
    private void addStrategy(DynamicObjectCollection strategyCollections, StrategyTypeCodeEnum strategyTypeCodeEnum) {
        // Appends a row of the entry's own type carrying only the strategy type id. Unlike
        // afterCreateNewData it sets no seq and loads no type object, and callers refresh the
        // entry cache afterwards.
        DynamicObjectType dynamicObjectType = strategyCollections.getDynamicObjectType();
        DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
        dynamicObject.set("strategytypeid_id", strategyTypeCodeEnum.getId());
        strategyCollections.add(dynamicObject);
        //增强模式时添加当前AK值
        if (StrategyTypeCodeEnum.ACCESS_TOKEN_CODE.equalsIgnoreCase(strategyTypeCodeEnum.getType())) {
            // For the access-token type, the current syspwd value is copied into accesstoken_old,
            // so the model holds the value present when the row was built.
            this.getModel().setValue(ThirdAppPlugin.ACCESS_TOKEN_OLD, this.getModel().getValue(ThirdAppPlugin.KEY_SYSAUTH));
        }
    }

    /**
     * A copy must not share credentials with its source, so the key fields are blanked, the sign,
     * basic, digest, JWT-asymmetric and auth-plugin flags are set to "0", enhanced token is set to
     * "1" and the basic-auth agent-user rows are removed.
     */
    @Override
    public void afterCopyData(EventObject e) {
        //复制时清空此字段值
        this.getModel().setValue(KEY_SYSAUTH, "");
        this.getModel().setValue(KEY_PUBLICKEY, "");
        this.getModel().setValue(SECURITYPUBLICKEY, "");
        this.getModel().setValue(SIGNATURE_KEY, "");
        this.getModel().setValue(IS_SIGNATURE, "0");
        this.getModel().setValue(KEY_ISBASICAUTH, "0");
        this.getModel().setValue(ENABLE_IS_DIGEST, "0");
        this.getModel().setValue(JWTASYMMETIC, "0");
        this.getModel().setValue(KEY_AUTH_PLUGIN_ENABLE, "0");
        this.getModel().setValue(KEY_IS_ENHANCE_TOKEN, "1");
        this.getModel().deleteEntryData(ThirdAppPlugin.AGENTUSER_ENTIRY);
        DynamicObjectCollection strategyList = this.getModel().getEntryEntity(ENTITY_SUB_STRATEGY);
        if (!strategyList.isEmpty()) {
            // Selects rows whose strategy type is digest, API extension, basic, sign, SM4 or AES.
            // The row index is taken as seq minus one, which assumes seq numbers run from 1
            // without gaps. Example: rows seq 1 access token, 2 sign auth, 3 AES give indices [1,
            // 2], leaving only the access-token row.
            List<Integer> signAuthStrategy = strategyList.stream().filter(dy -> {
                Long strategryId = dy.getLong("strategytypeid.id");
                return StrategyTypeCodeEnum.DIGEST_AUTH.getId().equals(strategryId)
                        || StrategyTypeCodeEnum.API_AUTH_EXT.getId().equals(strategryId)
                        || StrategyTypeCodeEnum.BASIC_AUTH.getId().equals(strategryId)
                        || StrategyTypeCodeEnum.SIGN_AUTH.getId().equals(strategryId)
                        || StrategyTypeCodeEnum.ENCRYPT_SM4.getId().equals(strategryId)
                        || StrategyTypeCodeEnum.ENCRYPT_AES.getId().equals(strategryId);
            }).map(dynamicObject -> dynamicObject.getInt("seq") - 1).collect(Collectors.toList());
            this.getModel().deleteEntryRows(ENTITY_SUB_STRATEGY, signAuthStrategy.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-change check, so closing the form never prompts about pending
        // edits.
        e.setCheckDataChange(false);
    }

    /**
     * Dispatches clicks by source type and key: the add panel opens the add dialog, the
     * description card and the modify vector open the edit dialog, and the delete vector removes
     * the selected strategy. An OpenApiException from any of these is shown as an error
     * notification instead of propagating.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        try {
            if (evt.getSource() instanceof Container) {
                Container opStrategy = (Container) evt.getSource();

                if (FLEX_ADD_STRATEGY.equalsIgnoreCase(opStrategy.getKey())) {
                    showStrategyAddPage();
                } else if (CARD_FX_STRATEGY_DESC.equalsIgnoreCase(opStrategy.getKey())) {
                    showStrategyEditPage();
                }
            } else if (evt.getSource() instanceof Vector) {
                Vector vector = (Vector) evt.getSource();
                if (MODIFY_STRATEGY.equalsIgnoreCase(vector.getKey())) {
                    showStrategyEditPage();
                } else if (DELETE_STRATEGY.equalsIgnoreCase(vector.getKey())) {
                    deleteStrategyEditPage();
                }
            }
        } catch (OpenApiException exception) {
            this.getView().showErrorNotification(exception.getMessage());
        }
    }

    /**
     * 策略添加页面
     */
    private void showStrategyAddPage() {
        // Opens the select_strategy modal. THIRD_ID is passed only for a saved record, and the
        // result comes back through closedCallBack under CALLBACK_ADD_STRATEGY.
        Long thirdId = (Long) this.getModel().getValue("id");
        Map<String, Object> params = new HashMap<>();
        if (thirdId == null || thirdId == 0) {
            //新增
        } else {
            //编辑
            params.put(THIRD_ID, thirdId);

        }
        DynamicObjectCollection strategies = this.getModel().getEntryEntity(ENTITY_SUB_STRATEGY);
        // Maps each strategy type number already present to TRUE and passes the map as
        // SELECTED_STRATEGY. Duplicate numbers collapse to one key.
        Map<String, Boolean> exitsMap = new HashMap<>();
        if (CollectionUtil.isNotEmpty(strategies)) {
            strategies.forEach(data -> {
                String number = data.getString("strategytypeid.number");
                exitsMap.put(number, Boolean.TRUE);
            });
        }
        params.put(SELECTED_STRATEGY, exitsMap);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(params);
        showParameter.setFormId("select_strategy");
        showParameter.setCaption(ResManager.loadKDString("添加策略", "ThirdAppPlugin_0", ResSystemType.FORM_PLUGIN.getType()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_ADD_STRATEGY);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 策略编辑页面
     */
    private void showStrategyEditPage() {
        // Builds the edit dialog from the page cache written by entryRowClick. Type AUTH, or any
        // unmatched type, opens access_strategy; ENCRYPT opens encrypt_strategy_edit;
        // ACCESSCONTROL opens acesscl_strategy_edit.
        Long thirdId = (Long) this.getModel().getValue("id");

        String type = this.getView().getPageCache().get("strategytypetype");
        String page = "access_strategy";
        if (StrategyTypeEnum.AUTH.getType().equals(type)) {
            page = "access_strategy";
        } else if (StrategyTypeEnum.ENCRYPT.getType().equals(type)) {
            page = "encrypt_strategy_edit";
        } else if (StrategyTypeEnum.ACCESSCONTROL.getType().equals(type)) {
            page = "acesscl_strategy_edit";
        }
        Map<String, Object> param = new HashMap<>(2);
        String strategyCode = this.getView().getPageCache().get("strategycode");
        // The update service is chosen by the cached strategy code. The same routing is used again
        // for delete and for applying returned data.
        StrategyUpdateService service = StrategyUpdateRouteService.getStrategyUpdateService(strategyCode);

        param.put("strategycode", strategyCode);

        param.put(THIRD_ID, thirdId);
        ThirdAppEditDto thirdAppDto = new ThirdAppEditDto();
        thirdAppDto.setId(thirdId);
        // The download-cert flag is true only when the page cache holds exactly "1"; an absent
        // entry gives false.
        thirdAppDto.setShowDownloadCert("1".equals(this.getPageCache().get(IS_SHOW_DOWNLOAD_CERT)));
        thirdAppDto.setStrategyType(type);
        thirdAppDto.setStrategyCode(strategyCode);
        // The cache entries come from entryRowClick; without a clicked row the lookup above has
        // already failed with an OpenApiException.
        thirdAppDto.setStrategyId(Long.valueOf(this.getView().getPageCache().get("strategytypeid")));
        thirdAppDto.setIsNew("0");
        // The routed service fills the DTO from the current model before it is serialized to JSON
        // and passed to the dialog as THIRD_APP_MODEL.
        service.init(getModel(), thirdAppDto);

        //传递转换好的对象
        param.put(THIRD_APP_MODEL, JSON.toJSONString(thirdAppDto));
        param.put("strategytypeid", Long.valueOf(this.getView().getPageCache().get("strategytypeid")));
        param.put("isnew", "0");

        // The cached localized strategy name becomes the caption, and STRATEGY_EDIT_CALLBACK
        // routes the dialog result back to closedCallBack.
        FormShowParameter p = FormOpener.getFormShowParameter(this, page,
                this.getView().getPageCache().get("strategyname"),
                param, STRATEGY_EDIT_CALLBACK);
        p.getOpenStyle().setShowType(ShowType.Modal);
        // Access-token, basic-auth and sign-auth dialogs get a fixed 554 by 332 inline size; other
        // codes keep the form's default size.
        if (StrategyTypeCodeEnum.ACCESS_TOKEN_CODE.equals(strategyCode) || StrategyTypeCodeEnum.BASIC_AUTH_CODE.equals(strategyCode) || StrategyTypeCodeEnum.SIGN_AUTH_CODE.equals(strategyCode)) {
            StyleCss css = new StyleCss();
            css.setWidth("554");
            css.setHeight("332");
            p.getOpenStyle().setInlineStyleCss(css);
        }
        this.getView().showForm(p);
    }


    /**
     * 删除
     */
    private void deleteStrategyEditPage(){
        // Deletion is delegated to the service routed by the cached code, which receives the model
        // and the cached type id string. The row order then shifts, so updateDefault reapplies the
        // first-row rules afterwards.
        String strategyCode = this.getView().getPageCache().get("strategycode");
        StrategyUpdateRouteService.getStrategyUpdateService(strategyCode).delete(
                getModel(),this.getView().getPageCache().get("strategytypeid"));

        String msg = String.format(
                ResManager.loadKDString("策略编码： %1$s 已删除。", "ThirdAppPlugin_1", "bos-open-formplugin", new Object[0]),
                this.getView().getPageCache().get("strategyname"));
        getView().showSuccessNotification(msg);
        updateDefault();
    }

    /**
     * Handles results of both the add and edit dialogs. A null return data, as when the dialog
     * closes without returning, leaves the model unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        super.closedCallBack(evt);
        String action = evt.getActionId();
        ThirdAppEditDto returnData = (ThirdAppEditDto) evt.getReturnData();
        if(returnData == null){
            return;
        }
        String msg = "";
        // The notification text depends on the action id. An unrecognised action leaves msg empty,
        // yet the returned data is still applied below.
        if (CALLBACK_ADD_STRATEGY.equals(action)) {
            msg = String.format(
                    ResManager.loadKDString("策略编码： %1$s 已增加。", "ThirdAppPlugin_3", "bos-open-formplugin", new Object[0]),
                    returnData.getTitle());

        } else if (STRATEGY_EDIT_CALLBACK.equals(action)) {
            //修改
            msg = String.format(
                    ResManager.loadKDString("策略编码： %1$s 已更新。", "ThirdAppPlugin_2", "bos-open-formplugin", new Object[0]),
                    returnData.getTitle());
        }

        //如果是加密策略，提示加密策略信息是否配置
        if("5".equals(returnData.getStrategyCode())){
            DynamicObjectCollection encryptCollection = this.getModel().getEntryEntity(ENTITY_SUB_ENCRYPT);
            if(encryptCollection.isEmpty()){
                // The "%s %s %s" format places the extra prompt after a newline with a space on
                // each side.
                msg =  String.format("%s %s %s",msg,"\n", ResManager.loadKDString("请配置加密策略。", "ThirdAppPlugin_7", "bos-open-formplugin", new Object[0]));
            }
        }
        getView().showSuccessNotification(msg);
        // Writes the returned DTO into the model through the service routed by its own strategy
        // code. The cache and view are then refreshed so the card entry shows the result.
        StrategyUpdateRouteService.getStrategyUpdateService(returnData.getStrategyCode()).updateModel(getModel(), returnData);
        this.getModel().updateCache();
        this.getView().updateView();
    }


    /**
     * Only the get-access-token item is handled. An unsaved record raises OpenApiException, which
     * the catch turns into an error notification instead of opening the dialog.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        try {

            if ("bar_getaccesstoken".equals(evt.getItemKey())) {
                Boolean isEnhanceToken = D.x(this.getModel().getValue("isenhancetoken"));
                Long thirdAppId = D.l(this.getModel().getValue("id"));
                if (thirdAppId == null || thirdAppId == 0L) {
                    throw new OpenApiException(ApiErrorCode.Data_Invalid,
                            ResManager.loadKDString("请先保存后再试。", "OpenApi3rdappsPlugin_3", "bos-open-formplugin",
                                    new Object[0]));
                }

                String thirdAppNum = D.s(this.getModel().getValue("number"));
                // Passes the enhanced-token flag, the application number as client_id and a user
                // id to the getaccesstoken modal.
                Map<String, Object> params = new HashMap<>(5);
                params.put("isEnhanceToken", isEnhanceToken);
                params.put("client_id", thirdAppNum);
                // The user id defaults to the current user and is replaced by the first selected
                // agency user when that multi-select field has any entries. Later agency users are
                // ignored.
                String agentUserId = RequestContext.get().getCurrUserId() + "";
                if (this.getModel().getValue(AGENCY_USER) != null
                        && ((MulBasedataDynamicObjectCollection) this.getModel().getValue(AGENCY_USER)).size() > 0) {
                    MulBasedataDynamicObjectCollection agencyUsers = (MulBasedataDynamicObjectCollection) this
                            .getModel().getValue(AGENCY_USER);
                    agentUserId = agencyUsers.get(0).getLong("fbasedataid_id") + "";
                }
                params.put("userId", agentUserId);
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("getaccesstoken");
                formShowParameter.setCustomParams(params);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // Only the enhanced-token variant gets a fixed 600 by 445 size.
                if (isEnhanceToken) {
                    StyleCss css = new StyleCss();
                    css.setWidth("600");
                    css.setHeight("445");
                    formShowParameter.getOpenStyle().setInlineStyleCss(css);
                }
                this.getView().showForm(formShowParameter);
            }
        } catch (OpenApiException exception) {
            this.getView().showErrorNotification(exception.getMessage());
        }
    }


    /**
     * For the strategy card only, reads the first selected row and stores its type code, type id
     * as a string, type category and name in the page cache. These four keys are the only link
     * between a row click and the later modify, description or delete click.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowDoubleClick(evt);
        CardEntry cardEntry = (CardEntry) evt.getSource();
        if (StringUtils.equals(ENTITY_SUB_STRATEGY, cardEntry.getKey())) {
            int[] selectRows = cardEntry.getSelectRows();
            DynamicObject selectStrategyType = cardEntry.getEntryData().getDataEntitys()[selectRows[0]];
            getView().getPageCache().put("strategycode", (String) selectStrategyType.get("strategytypeid.number"));
            getView().getPageCache().put("strategytypeid", ((Long) selectStrategyType.get("strategytypeid.id")).toString());
            getView().getPageCache().put("strategytypetype", (String) selectStrategyType.get("strategytypeid.type"));
            // The name is read from the localized column suffixed with the current language, so
            // the cached caption follows the user's language.
            getView().getPageCache().put("strategyname", (String) selectStrategyType.get("strategytypeid.name." + Lang.get().name()));
        }

    }

    /**
     * Acts only on the save operation. Any KDBizException or OpenApiException raised here cancels
     * the save and shows its message.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        try {
            if (!BTN_SAVE.equals(operate.getOperateKey())) {
                return;
            }

            Date enableTime = (Date) this.getModel().getValue(LAST_ENABLE_TIME);
            Date stopTime = (Date) this.getModel().getValue(LAST_STOP_TIME);
            if (enableTime != null && stopTime != null) {
                // after() is strict, so equal enable and stop times pass. Example: enable 10:00
                // and stop 09:00 cancels the save with an error notification.
                if (enableTime.after(stopTime)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("系统最后启用时间必须小于系统最后停止时间。",
                            "OpenApi3rdappsPlugin_1", "bos-open-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // issave is set to "1" before the strategy chain validates the whole model.
            this.getModel().setValue("issave", "1");
            StrategyValidateChain.getInstance().validate(this.getModel());
        } catch (KDBizException | OpenApiException e) {
            args.setCancel(true);
            this.getView().showErrorNotification(e.getMessage());
        }

    }

    /**
     * Changing the agency user list rechecks basic-auth statuses. Toggling the agency checkbox
     * does the same and also updates the field's visibility.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (AGENCY_USER.equals(name)) {
            updateBasicAuthStatus(e);
        } else if (IS_AGENCY_USER.equals(name)) {
            updateBasicAuthStatus(e);
            updateAgenceUserVisiable();
        }
    }

    /**
     * 设置代理用户显示
     */
    private void updateAgenceUserVisiable() {
        // Shows the agency user field exactly when the agency checkbox is ticked.
        Boolean checkAgency = (Boolean) this.getModel().getValue(IS_AGENCY_USER);
        if (checkAgency) {
            this.getView().setVisible(Boolean.TRUE, AGENCY_USER);
        } else {
            this.getView().setVisible(Boolean.FALSE, AGENCY_USER);
        }

    }


    /**
     * @param e
     *            代理用户变更后校验审核不通过的基本授权状态
     */
    private void updateBasicAuthStatus(PropertyChangedArgs e) {
        // Applies only when both the agency checkbox and basic auth are on. Each basic-auth
        // agent-user row whose user is not among the selected agency users gets basicstatus "0",
        // and a tip is shown once. Example: agency users {A, B} with basic rows A and C reset only
        // C's row.
        Boolean checkAgency = (Boolean) this.getModel().getValue(IS_AGENCY_USER);
        // AtomicBoolean lets the lambda below record a change, since a plain local variable could
        // not be reassigned inside it.
        AtomicBoolean isChange = new AtomicBoolean(false);
        if (checkAgency) {
            DynamicObjectCollection dyc = this.getModel().getEntryEntity(AGENCY_USER);
            // The map is used only as a membership set; every stored value is 1.
            Map<Long, Integer> agencyUserMap = new HashMap<>();
            if (dyc != null) {
                dyc.forEach(dynamicObject -> agencyUserMap.put(dynamicObject.getLong("fbasedataid.id"), 1));
            }
            Boolean isBasicAuth = D.x(this.getModel().getValue(KEY_ISBASICAUTH));
            if (isBasicAuth) {
                DynamicObjectCollection dyEntry = this.getModel().getEntryEntity(ThirdAppPlugin.AGENTUSER_ENTIRY);
                dyEntry.forEach(dynamicObject -> {
                    Integer result = agencyUserMap.get(dynamicObject.getLong("agentuserid.id"));
                    if (result == null || result != 1) {
                        dynamicObject.set("basicstatus", "0");
                        isChange.set(true);
                    }
                });
            }
        }
        if (isChange.get()) {
            this.getView().showTipNotification(ResManager.loadKDString("基本认证的代理用户状态有变化，请检查。", "ThirdAppPlugin_6",
                    "bos-open-formplugin", new Object[0]));
        }
    }


    /**
     * After a successful enable or disable, the edit rules are reapplied. The log line runs for
     * every operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (BTN_ENABLE.equals(operate.getOperateKey()) || BTN_DISENABLE.equals(operate.getOperateKey())) {
            //状态改变时设置不可编辑状态
            if (args.getOperationResult().isSuccess()) {
                isAllowEdit();
            }
        }else if(BTN_SAVE.equals(operate.getOperateKey())){
            //保存时将页面的私钥值缓存
            getPageCache().put(KEY_HISSYSPD,getModel().getValue(KEY_SYSAUTH).toString());

            if (args.getOperationResult().isSuccess()) {
                // On success, the cached IP-limit data for this application and account is
                // removed, so the saved IP settings take effect.
                IplimitManager.removeIpInfoModelCache(getModel().getValue("id").toString(), RequestContext.get().getAccountId());
                isAllowEdit();
            }
        }

        log.info("end afterDoOperation, accountId:" + RequestContext.get().getAccountId());
    }

    /**
     * A Yes answer runs the save operation directly rather than through the toolbar item.
     * beforeItemClick is therefore not reached again, while beforeDoOperation still validates.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (event.getCallBackId().equals("saveThirdApp")) {
            if (event.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation("save", OperateOption.create());
            }
        }
    }

    //判断是新增状态或者编辑状态，修改保存点亮
    private boolean isSave() {
        // The id is converted to a string; a new record reads "0" and gives false, while any saved
        // id gives true.
        String resourceThirdId = ((Long) getModel().getValue("id")).toString();
        if (!"0".equals(resourceThirdId) && resourceThirdId != null) {
            return true;
        }
        return false;
    }

}
