/*
 * Drives the edit form for a custom API definition. When a record is created or copied, it seeds
 * the request address with a "/v2/" prefix built from the current developer id. On save it checks
 * that prefix, the header rows and the "cosmicver" value before letting the operation run. Field
 * changes are routed through propertyChanged, which toggles the body or query tabs, validates
 * example JSON against each row's parameter type and ties the anonymous-access flag to the
 * third-app-only flag. Toolbar clicks and finished operations open preview and test forms built
 * from the entry rows, or drop the access-control model cached for the address. The page-cache
 * entry "isSaveIgnoreIsvId" is updated by each field change and read at save time.
 */
package kd.bos.openapi.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ApiStatus;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.servicehelper.ISVServiceHelper;

public class OpenApiCustomServletPlugin extends AbstractBasePlugIn {

    /**
     * Key of the tab that afterLoadData activates, so a loaded record always opens on the body
     * parameters.
     */
    private static final String BODYTAB = "bodytab";

    private static final String QUERY_FILTER_TAB = "queryfiltertab";

    private static final String ORDER_BY_TAB = "orderbytab";

    private static final String SAVE_PARAM_TAB = "saveparamtab";

    private static final String KEY_URLFORMAT = "urlformat";

    private static final String KEY_PLUGIN = "plugin";

    private static final String WEBSERVICE_LAB = "flexpanelap2";

    private static final String KEY_OPERATION = "operation";

    private static final String KEY_BIZOBJECT = "bizobject";

    private static final String KEY_ALLOWGUEST = "allowguest";

    private static final String KEY_IS_ONLY_THIRDAPP_AUTH = "isonlythirdappauth";

    private static final String KEY_CUSTOMMETHOD = "custommethod";

    private static final String KEY_CUSTOM_SORT = "customsort";

    private static final String KEY_NUMBER = "number";

    private static final String KEY_ISDYOBJRESULT = "isdyobjresult";

    private static final String KEY_APISERVICETYPE = "apiservicetype";

    private static final String KEY_APPID = "appid";

    private static final String KEY_BIZID = "bizid";

    private static final String KEY_HEADER_CONTENT_TYPE = "contenttype";

    private static final String KEY_HEADER_ENTRY = "headerentryentity";

    private static final String KEY_SAVE_PARAM_ENTRY = "saveparamentryentity";

    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    private static final String QUERY = "query";

    private static final String HTTPMETHOD = "httpmethod";

    private static final String DELETE_OPERATION = "delete";

    private static final String SAVE = "save";

    // tab的entryEntity的名称
    public static final String BODYENTRYENTITY = "bodyentryentity";

    public static final String TABAP = "tabap";

    public static final String TABAP1 = "tabap1";

    public static final String ISKSQL = "isksql";

    public static final String FILTER_ENTITY = "filter_entity";

    // 自定义标识
    public static final String BIZOBJECT = "bizobject";

    // 自定义标识
    public static final String ENTITY_ID = "entityId";

    // 属性适配基础资料
    public static final String OPENAPI_ENTITY_PROPERTY = "openapi_entity_property";

    public static final String OPENAPI_SYS_SAVEPARAM = "openapi_sys_saveparam";

    // 过滤条件适配基础资料
    public static final String OPENAPI_FILTER_VALUE = "openapi_filter_value";

    // 入参输入类型字段
    private static final String IS_BATCH = "$isBatch";

    private static final String PARAM_TYPE = "$type";

    private static final String PARAM_DATA = "$data";

    // 入参对应的实体属性字段
    public static final String GET_PROP_FROM_OBJ = "getPropFromObj";

    private static final String NUMBER = "number";

    private static final String FULL_NUMBER = "full_number";

    // 属性的名称
    public static final String NAME = "name";

    // 属性是否必录
    public static final String REQUIRED = "required";

    // 属性的参数类型
    private static final String DATA_TYPE = "data_type";

    public static final String API_ADDFORMOBJ = "api_addformobj";

    // 父级分录行号
    public static final String PID = "pid";

    // id
    public static final String ID = "id";

    // 父级参数类型
    public static final String PARENT_DATA_TYPE = "parent_data_type";

    // 多语言
    public static final String ML_STRING = "ml_string";

    // 请求参数预览
    public static final String BODYPREVIEW = "bodypreview";

    // 根据实体属性添加返回参数
    public static final String ADDRESPFROMOBJ = "addrespfromobj";

    public static final String RESPENTRYENTITY = "respentryentity";

    // 添加系统参数
    public static final String ADDSAVEPARAM = "addsaveparam";

    // 删除行
    public static final String DELETEBODYENTRY = "delbodyentry";

    public static final String RESPPREVIEW = "resppreview";

    // 过滤字段-查询字段
    public static final String FILTER_COLUMN = "filter_column";

    public static final String ADDQUERYFILTER = "addqueryfilter";

    // 行
    public static final String S_ROW = "$row";

    // 过滤字段-名称
    public static final String FILTER_LABEL = "filter_label";

    // 过滤字段-参数类型
    public static final String FILTER_TYPE = "filter_type";

    // 过滤字段-过滤比较
    public static final String FILTER_COMPARE = "filter_compare";

    // 过滤字段-值来源
    public static final String FILTER_VALUE = "filter_value";

    // 过滤字段-常量
    public static final String FILTER_CONSTANT = "filter_constant";

    // 参数名称
    public static final String PARAMNAME = "paramname";

    // 请求参数层级
    public static final String BODY_LEVEL = "body_level";

    // 返回参数名称
    public static final String RESPPARAMNAME = "respparamname";

    // 返回参数层级
    public static final String RESP_LEVEL = "resp_level";

    // 请求头名称
    private static final String HEADERNAME = "headername";

    // 隐藏输入框，筛选参数
    private static final String HIDE_INPUT_SELECT_PARAM = "selectparam";

    // 隐藏输入框，查询条件
    private static final String HIDE_INPUT_FILTER_PARAM = "filterparam";

    // 是否全部使用KSQL
    private static final String KSQL_FILTER = "ksqlfilter";

    public static final String OBJPROPNAME = "objpropname";

    public static final String IS_BODY_CUSTOM = "is_body_custom";

    public static final String RESPOBJPROPNAME = "respobjpropname";

    public static final String IS_RESP_CUSTOM = "is_resp_custom";

    public static final String PARAMTYPE = "paramtype";

    public static final String RESPPARAMTYPE = "respparamtype";

    public static final String APPENDENTRYROWS = "appendentryrows";

    // 排序
    public static final String ORDER_BY = "orderBy";

    public static final String ORDER_FIELD = "order_field";

    public static final String ORDERBY_ENTRY = "orderby_entry";

    public static final String ORDER_DESC = "order_desc";

    public static final String ORDER_MODE = "order_mode";

    public static final String ORDER_BY_HIDE = "order_by_hide";

    public static final String EXAMPLE = "example";

    public static final String RESPEXAMPLE = "respexample";

    public static final String BODYPARAMDES = "bodyparamdes";

    public static final String RESPDES = "respdes";

    public static final String MUST = "must";

    public static final String RESPPARAMMUST = "respparammust";

    private static final Integer MAP_SIZE_5 = 5;

    private static final String PLUGIN_MATCH = "\\[.+\\]";

    private static final String STATUS = "status";

    private static final String SAVAPARAMENTITY = "savaparamentity";

    private static final String SAVEPARAMKEY = "saveparamkey";

    private static final String SAVEPARAMVALUE = "saveparamvalue";

    private static final String SAVEPARAMTYPE = "saveparamtype";

    private static final String SAVEPARAMREMARK = "saveparamremark";

    private static final String ADDSYSSAVEPARAM = "addsyssaveparam";

    private static final String[] urlformatArr = new String[] {"/v2", "", "/{appId}", "/{formId}", "/{servicename}"};

    public static final String INPUTPARAM = "wsinputparam";

    public static final String OUTPUTPARAM = "wsoutputparam";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    // 新建的时候加载默认值
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Header rows and body/query tab visibility are prepared first; the version, developer id
        // and address are filled in afterwards.
        ApiPluginUtil.buildHeader(this.getModel());
        ApiPluginUtil.bodyOrQueryTabVisible(this.getView());
        // 设置当前版本
        this.getModel().setValue("cosmicver", ApiPluginUtil.getCosmicVer());
        // 只用开发商认证隐藏匿名访问字段
        ApiPluginUtil.isVisiableAnonymous(this.getView());
        this.getView().getPageCache().put("isNew", "true");
        // Builds the default address from the developer id. The one fixed id compared here gives
        // "/v2/"; any other id, for example "abc", gives "/v2/abc/". saveApiOperation later
        // demands exactly this prefix.
        String isvId = ISVServiceHelper.getISVInfo().getId();
        this.getModel().setValue("isvid", isvId);
        String urlStr = "kingdee".equals(isvId) ? "/" : "/".concat(isvId.concat("/"));
        this.getModel().setValue(KEY_URLFORMAT, "/v2".concat(urlStr));
        this.getView().getPageCache().put("isNew", "true");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The test button is hidden only when the JVM property env.type equals "prod"; any other
        // value, or no property at all, keeps it visible.
        if ("prod".equals(System.getProperty("env.type"))) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"testapi"});
        }
        // Fills the response type combo with every service data type; passing null for excludes
        // keeps all of them.
        initParamType(RESPPARAMTYPE, null);
    }

    // 客户端属性变动
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // A change to a field that ApiPluginUtil.isSaveIgnoreIsvId accepts sets the flag to "true"
        // only while no other field has set it to "false". Any other field change sets "false",
        // and that value then sticks for the life of the page, so the developer check runs at save
        // time.
        if (ApiPluginUtil.isSaveIgnoreIsvId(propName)) {
            if (!"false".equals(this.getView().getPageCache().get("isSaveIgnoreIsvId"))) {
                this.getView().getPageCache().put("isSaveIgnoreIsvId", "true");
            }
        } else {
            this.getView().getPageCache().put("isSaveIgnoreIsvId", "false");
        }
        // 请求地址
        if (KEY_URLFORMAT.equals(propName)) {
            // 确保URL和服务名的唯一性,唯一性由业务校验控制
            Object urlObj = this.getModel().getValue(KEY_URLFORMAT);
            // A null address is treated as empty and skips validation here; saving still validates
            // it through saveApiOperation.
            String url = urlObj != null ? (String) urlObj : "";
            if (!"".equals(url)) {
                ApiPluginUtil.validateNumberAndUrlFormat(null, this);
            }
        } else if (HTTPMETHOD.equals(propName)) {
            // 切换请求方式
            ApiPluginUtil.bodyOrQueryTabVisible(this.getView());
        } else if (EXAMPLE.equals(propName) || RESPEXAMPLE.equals(propName)) {
            // Only the first change entry is read. Its row index is later used to clear the same
            // row's example when the JSON is rejected.
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            if (kd.bos.util.StringUtils.isEmpty(newValue)) {
                return;
            }
            // Example columns are paired with type columns: "example" is checked against
            // "paramtype" and "respexample" against "respparamtype" on the same row.
            String dataTypeName = EXAMPLE.equals(propName) ? PARAMTYPE : RESPPARAMTYPE;
            String dataType = changeData.getDataEntity().getString(dataTypeName);
            // If the row has no type chosen, the typed example is accepted without any check.
            if (StringUtils.isNotEmpty(dataType)) {
                DataType type = DataType.getByType(dataType);
                // A parse failure and a validator rejection both land in the catch. The cell is
                // cleared and the tip shows the type's default value as JSON, so the user sees a
                // valid sample.
                try {
                    type.validator(JSON.parse(newValue));
                } catch (Exception exception) {
                    String str = JSON.toJSONString(type.defaultValue(), SerializerFeature.WriteDateUseDateFormat);
                    this.getModel().setValue(propName, null, changeData.getRowIndex());
                    getView().showTipNotification(String.format(
                        ResManager.loadKDString("示例数据格式错误, 正确格式为: %1$s", "OpenApiFormPlugin_39", "bos-open-formplugin", new Object[0]),
                        str));
                }

            }
        } else if (KEY_IS_ONLY_THIRDAPP_AUTH.equalsIgnoreCase(propName)) {
            // Re-applies the rule that third-app-only authentication forbids anonymous access.
            VisitButtonControl();
        } else if (PARAMTYPE.equals(propName) || RESPPARAMTYPE.equals(propName)) {
            // Choosing a type replaces the paired example with that type's default value
            // serialized as JSON; an empty type leaves the example unchanged.
            ChangeData changeData = e.getChangeSet()[0];
            String type = DataUtil.s(changeData.getNewValue());
            if (StringUtils.isNotEmpty(type)) {
                this.getModel().setValue(PARAMTYPE.equals(propName) ? EXAMPLE : RESPEXAMPLE,
                    setDefaultValue(type, null));
            }
        } else if (KEY_ALLOWGUEST.equals(propName)) {
            // Only switching anonymous access on shows the warning; switching it off is silent.
            boolean allowguest = (boolean) this.getModel().getValue(KEY_ALLOWGUEST);
            if (allowguest) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("启用匿名后该API无需登录认证即可访问，您需自行承担该API因匿名访问导致的数据泄露风险，请谨慎操作！",
                            "OpenApiCustomApiFormPlugin_31", "bos-open-formplugin", new Object[0]));
            }
        } else if ("cosmicver".equals(propName)) {
            // matchCosmicVer reports a mismatch by throwing, and the message is shown as an error
            // notification instead of breaking the change event.
            try {
                ApiPluginUtil.matchCosmicVer(DataUtil.s(e.getChangeSet()[0].getNewValue()), this.getView());
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    /**
     * Returns obj when one is given, otherwise the JSON text of the type's default value. The only
     * call in this class passes null, so the default is what gets returned.
     */
    private Object setDefaultValue(String dateType, Object obj) {
        if (obj != null) {
            return obj;
        }
        return JsonUtil.toJsonString(DataType.getDefaultValue(dateType));
    }

    @Override
    public void afterLoadData(EventObject e) {
        // On a loaded record the number and app stay read-only, the header rows are prepared, the
        // body tab opens first and the anonymous-access lock is restored from the stored flag.
        super.afterLoadData(e);
        // 编码和应用不可编辑
        this.getView().setEnable(Boolean.FALSE, new String[] {KEY_NUMBER, KEY_APPID});
        ApiPluginUtil.preSetHeader(this.getModel());
        Tab tabap = this.getView().getControl(TABAP);
        tabap.activeTab(BODYTAB);
        VisitButtonControl();
        // The "forbidden" button is hidden after every load, whatever the record's status.
        this.getView().setVisible(Boolean.FALSE, new String[] {"forbidden"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            // Only operations raised by form operate objects are inspected; events from other
            // sources pass through untouched.
            if (args.getSource() instanceof AbstractOperate) {
                AbstractOperate operate = (AbstractOperate) args.getSource();
                String operateKey = operate.getOperateKey();
                if (SAVE.equals(operateKey)) {
                    // The developer check is skipped only when the cache holds exactly "true",
                    // which means every field changed since the form opened was ignore-listed. A
                    // page with no changes has no entry at all and is therefore checked.
                    if (!"true".equals(this.getView().getPageCache().get("isSaveIgnoreIsvId"))) {
                        ApiPluginUtil.checkIsKingdee(this.getModel());
                    }
                    // A wrong address prefix cancels the operation without throwing, so the header
                    // and version checks below still run and can add their own errors.
                    saveApiOperation(args);
                    // 校验header
                    ApiPluginUtil.checkHeaderBeforeSave(this.getModel());

                    // 匹配版本信息
                    String ver = this.getModel().getValue("cosmicver") == null ? ""
                        : this.getModel().getValue("cosmicver").toString();
                    ApiPluginUtil.matchCosmicVer(ver, this.getView());
                } else if ("close".equals(operateKey)) {
                    // 阻止提示
                    this.getModel().setDataChanged(false);
                } else if ("deleteheaderentry".equalsIgnoreCase(operateKey)) {
                    EntryGrid headerEntry = this.getControl(KEY_HEADER_ENTRY);
                    ApiPluginUtil.beforeDeleteHeader(headerEntry, this.getModel(), args, this.getView());
                }
            }
        } catch (KDException e) {
            args.setCancel(true);
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            args.setCancel(true);
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    // 操作执行后续
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        try {
            // Both preview branches share paramPreview and differ only in the title and the entry
            // they read.
            if (BODYPREVIEW.equals(opKey)) {
                // 参数预览
                paramPreview(
                    ResManager.loadKDString("请求参数", "OpenApiFormPlugin_1", "bos-open-formplugin", new Object[0]),
                    BODYENTRYENTITY);
            } else if (RESPPREVIEW.equals(opKey)) {
                // 参数预览
                paramPreview(
                    ResManager.loadKDString("返回参数", "OpenApiFormPlugin_2", "bos-open-formplugin", new Object[0]),
                    RESPENTRYENTITY);
            } else if ("close".equals(opKey)) {
                // A primary key of "0" marks a record that was never saved, so the parent is told
                // not to refresh.
                if ("0".equals(this.getModel().getDataEntity().getPkValue().toString())) {
                    this.getView().returnDataToParent("norefresh");
                }
            } else if (SAVE.equals(opKey) && args.getOperationResult().isSuccess()) {
                // After a successful save, the access-control model held for the current address
                // is dropped and the operation field is locked.
                String url = (String)this.getModel().getValue(KEY_URLFORMAT);
                ApilAclManager.removeApiAclModel(url);
                this.getView().setEnable(Boolean.FALSE, new String[] {KEY_OPERATION});
            } else if ("forbidden".equals(opKey) && args.getOperationResult().isSuccess()) {
                // A successful forbid chains into disable, and a successful publish chains into
                // enable. The success messages of those chained operations are suppressed by the
                // last branch.
                this.getView().invokeOperation("disable");
                String url = (String)this.getModel().getValue(KEY_URLFORMAT);
                ApilAclManager.removeApiAclModel(url);
            } else if ("publish".equals(opKey) && args.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("enable");
                String url = (String)this.getModel().getValue(KEY_URLFORMAT);
                ApilAclManager.removeApiAclModel(url);
            } else if (("disable".equals(opKey) || "enable".equals(opKey)) && args.getOperationResult().isSuccess()) {
                args.getOperationResult().setShowMessage(false);
            }
        } catch (KDException e) {
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }

    }

    /**
     * 分录添加缺省值
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // The new row's level is one more than its parent's level. The parent is found by matching
        // the row's pid against each row's primary key. A row whose pid matches no row gets level
        // 1. Example: adding a child under a body row at level 2 sets body_level to 3.
        if (entryName.equals(BODYENTRYENTITY) || entryName.equals(RESPENTRYENTITY)) {
            // Only the first added row is handled, even when several rows arrive in one event.
            DynamicObject pRow = this.getModel().getEntryRowEntity(entryName, e.getRowDataEntities()[0].getRowIndex());
            DynamicObjectCollection collection = this.getModel().getEntryEntity(entryName);
            int level = 1;
            for (DynamicObject row : collection) {
                if (row.getPkValue().equals(pRow.get(PID))) {
                    // The body and response entries keep their levels in different columns, so
                    // both reading and writing pick the column by entry name.
                    level = entryName.equals("bodyentryentity") ? row.getInt(BODY_LEVEL) + 1
                        : row.getInt(RESP_LEVEL) + 1;
                    break;
                }
            }
            this.getModel().setValue(entryName.equals("bodyentryentity") ? BODY_LEVEL : RESP_LEVEL, level,
                e.getRowDataEntities()[0].getRowIndex());
        }

    }

    /**
     * 工具栏按钮事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if ("bar_save".equals(key)) {
            // Saving from the toolbar first passes through ApiPluginUtil.confirmBeforeSave, which
            // receives the event and so can cancel the click.
            ApiPluginUtil.confirmBeforeSave(this.getView(), evt);
        } else if ("testapi".equals(key)) {
            // A primary key of zero or less means the API was never saved, so testing is refused.
            // The cast requires the key to be a Long.
            Long pk = (Long)this.getModel().getDataEntity().getPkValue();
            if (pk <= 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先保存API。", "OpenApiFormPlugin_48", "bos-open-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            String enable = this.getModel().getDataEntity().getString(STATUS);
            // A record whose status equals the disable code cannot be tested; the click is
            // cancelled before any test app is created.
            if (ApiStatus.DISABLE.getCode().equals(enable)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("禁用状态无法测试。", "OpenApiFormPlugin_49", "bos-open-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ApiPluginUtil.createTest3rdApp(evt, this);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Answering Yes to the "apitest" prompt creates the unit-test app and then opens the test
        // form. Answering Yes to "update_api" runs save again with a fresh option set. Any other
        // answer does nothing.
        if (evt.getCallBackId().equals("apitest")) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                OpenApiTestUtil util = new OpenApiTestUtil();
                // 创建测试3方应用
                util.createUnittestApp();
                openTestApiForm();
            }
        } else if (evt.getCallBackId().equals("update_api")) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation(SAVE, OperateOption.create());
            }
        }

    }

    /**
     * 工具栏按钮点击事件，打开接口测试或回调地址
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // This is reached only when beforeItemClick let the click through, so the record has a
        // positive key and is not disabled.
        if (evt.getItemKey().equals("testapi")) {
            // 弹出API测试页面
            openTestApiForm();
        } else if (evt.getItemKey().equals("callbackurl")) {
            ApiPluginUtil.callbackUrl(this);
        }
    }

    /**
     * 关闭页面前，若由API列表页打开则通知父页面是否需要刷新
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String parentFormId = "";
        // Without a parent view the form id stays empty, and nothing is returned to any parent.
        if (null != this.getView().getParentView()) {
            parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
        }
        // Only the API list page gets a refresh signal: "refresh" once the record has a key, and
        // "norefresh" while the key is still "0".
        if (parentFormId.equals("openapi_apilist_tmp")) {
            if ("0".equals(this.getModel().getDataEntity().getPkValue().toString())) {
                this.getView().returnDataToParent("norefresh");
            } else {
                this.getView().returnDataToParent("refresh");
            }
        }
        // Turning off the data-change check lets the form close without an unsaved-changes prompt.
        e.setCheckDataChange(false);
    }

    /**
     * 打开测试界面
     */
    private void openTestApiForm() {
        // Builds the test form input from the body rows as formatted JSON, together with the
        // address, the web-service input and output parameters and the namespace. An HTTP method
        // value of "0" is sent as isGetMethod true.
        String httpMethod = (String)this.getModel().getValue(HTTPMETHOD);
        String inputParam = (String)this.getModel().getValue(INPUTPARAM);
        String outputParam = (String)this.getModel().getValue(OUTPUTPARAM);
        String nameSpace = (String)this.getModel().getValue("namespace");
        String jsonStr = null;
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(BODYENTRYENTITY);
        Object resultObj = CustomApiUtil.getCustomParams(BODYENTRYENTITY, dynamicObjects);
        jsonStr = JsonUtil.format(resultObj);
        Map<String, Object> param = new HashMap<>(6);
        param.put("preData", jsonStr);
        param.put("isGetMethod", "0".equals(httpMethod) ? Boolean.TRUE : Boolean.FALSE);
        param.put("preUrl", this.getModel().getValue(KEY_URLFORMAT));
        param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
        param.put("wsinputparam", inputParam);
        param.put("wsoutputparam", outputParam);
        param.put("namespace", nameSpace);
        FormOpener.showApiTestForm(this, ResManager.loadKDString("API测试", "OpenApiScriptApiFormPlugin_20",
            "bos-open-formplugin", new Object[0]), param, null);
    }

    /**
     * 参数预览
     * 
     * @param title 标题
     * @param entryKey 分录标识 bodyentryentity/respentryentity
     */
    private void paramPreview(String title, String entryKey) {
        // Turns the chosen entry's rows into formatted JSON through CustomApiUtil.getCustomParams
        // and opens the preview form with it.
        String httpMethod = (String)this.getModel().getValue(HTTPMETHOD);
        // 初始化参数
        Map<String, Object> param = new HashMap<>(8);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entryKey);
        String jsonStr = null;
        Object resultObj = CustomApiUtil.getCustomParams(entryKey, dynamicObjects);
        jsonStr = JsonUtil.format(resultObj);
        param.put("preData", jsonStr);
        // isGetMethod is true only when the method is "0" and body rows are being previewed; a
        // response preview always sends false.
        boolean isBody = "0".equals(httpMethod) && entryKey.equalsIgnoreCase(BODYENTRYENTITY) ? Boolean.TRUE
            : Boolean.FALSE;
        param.put("isGetMethod", isBody);
        param.put("preUrl", this.getModel().getValue(KEY_URLFORMAT));
        param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
        param.put("previewType", entryKey);
        FormOpener.showForm(this, "openapi_struct_preview",
            ResManager.loadKDString("数据预览", "OpenApiScriptApiFormPlugin_19", "bos-open-formplugin", new Object[0]), param,
            null);
    }

    /**
     * 保存前校验请求地址
     */
    private void saveApiOperation(BeforeDoOperationEventArgs evt) {
        // 定制服务化校验urlformat
        String urlFormat = this.getModel().getValue(KEY_URLFORMAT).toString();
        String isvId = ISVServiceHelper.getISVInfo().getId();
        String urlIsvId = "kingdee".equals(isvId) ? "" : isvId.concat("/");
        if (!urlFormat.startsWith("/v2/".concat(urlIsvId))) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请求地址必须以/v2/{开发商标识}/开头，请重新输入。", "OpenApiFormPlugin_53", "bos-open-formplugin", new Object[0]));
            evt.setCancel(true);
        }

        // Number and address validation runs whether or not the prefix check above has already
        // cancelled the operation.
        ApiPluginUtil.validateNumberAndUrlFormat(evt, this);
    }

    /**
     * Makes one combo item per service data type, using the type code as both value and caption,
     * and skips any type in excludes.
     */
    private void initParamType(String controlName, EnumSet<DataType> excludes) {
        ComboEdit combo = this.getView().getControl(controlName);
        EnumSet<DataType> dataTypes = DataType.getServiceDataType();
        List<ComboItem> items = new ArrayList<>(dataTypes.size());
        for (DataType dataType : dataTypes) {
            if (excludes != null && excludes.contains(dataType)) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setValue(dataType.type());
            item.setCaption(new LocaleString(dataType.type()));
            items.add(item);
        }
        combo.setComboItems(items);
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copy gets the current developer id and a freshly reset address prefix, the same way as
        // a new record, so the copied address is overwritten; the address preview field is hidden.
        String isvId = ISVServiceHelper.getISVInfo().getId();
        this.getModel().setValue("isvid", isvId);
        String urlStr = "kingdee".equals(isvId) ? "/" : "/".concat(isvId.concat("/"));
        this.getModel().setValue(KEY_URLFORMAT, "/v2".concat(urlStr));
        this.getView().getPageCache().put("isNew", "true");
        this.getView().setVisible(Boolean.FALSE, new String[] {"pvurlformat"});
    }

    /**
     * When third-app-only authentication is on, anonymous access is forced off and locked.
     * Otherwise the field is unlocked but keeps its current value.
     */
    private void VisitButtonControl() {
        Boolean isOnlyThirdAppAuth = (Boolean)this.getModel().getValue(KEY_IS_ONLY_THIRDAPP_AUTH);
        if (isOnlyThirdAppAuth) {
            this.getModel().setValue(KEY_ALLOWGUEST, Boolean.FALSE);
            this.getView().setEnable(Boolean.valueOf(false), new String[] {KEY_ALLOWGUEST});
        } else {
            this.getView().setEnable(Boolean.valueOf(true), new String[] {KEY_ALLOWGUEST});
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // When the form whose action id is "openapi_testapi_l" closes, the "flex_test" panel is
        // hidden.
        if (actionId.equals("openapi_testapi_l")) {
            this.getView().setVisible(false, new String[] {"flex_test"});
        }
    }
}
