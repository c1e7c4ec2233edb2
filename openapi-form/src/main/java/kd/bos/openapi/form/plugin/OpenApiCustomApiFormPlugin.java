/*
 * Backs the form for defining a custom OpenAPI service whose contract is read from a scanned
 * plugin class. Picking an application, then a class, then a method makes CustomApiUtil fill the
 * method combo, namespace, number, HTTP method, request and response parameter trees, headers and
 * error codes. Two page-cache flags shape the flow: "isNew" and "isSaveIgnoreIsvId". Every save
 * runs a chain of validations in beforeDoOperation, and any exception cancels it. afterDoOperation
 * then handles the previews, clears cached ACL entries by request URL, chains disable or enable
 * after forbid or publish, and exports WSDL.
 */
package kd.bos.openapi.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.base.custom.info.CustomApiErrorCode;
import kd.bos.openapi.base.custom.info.CustomApiHeader;
import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.common.constant.ApiDefType;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ApiStatus;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.openapi.form.util.OpenApiDataToJsonFormatUtils;
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.openapi.form.util.PathvariablePluginUtil;
import kd.bos.openapi.form.util.WsdlExportUtil;
import kd.bos.servicehelper.ISVServiceHelper;

/**
 * @Description 自定义api界面插件
 */
public class OpenApiCustomApiFormPlugin extends AbstractBasePlugIn implements CellClickListener, TreeNodeClickListener {
    /**
     * ISV id for which updateUrlFormat and afterCreateNewData leave the ISV segment of the request
     * URL empty; updateUrlFormat compares it ignoring case, afterCreateNewData compares it
     * exactly.
     */
    private static final String ISV_KINGDEE = "kingdee";
    private static final String BODYTAB = "bodytab";
    private static final String KEY_URLFORMAT = "urlformat";
    private static final String KEY_PLUGIN = "plugin";
    private static final String KEY_CUSTOM_SORT = "customsort";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_APISERVICETYPE = "apiservicetype";
    private static final String KEY_APPID = "appid";
    private static final String KEY_HEADER_ENTRY = "headerentryentity";
    private static final String BOS_FORM_BUSINESS = "bos-form-business";
    private static final String KEY_IS_ONLY_THIRDAPP_AUTH = "isonlythirdappauth";
    private static final String KEY_ALLOWGUEST = "allowguest";
    private static final String HTTPMETHOD = "httpmethod";
    public static final String BODYENTRYENTITY = "bodyentryentity";
    public static final String TABAP = "tabap";
    /**
     * The preview and test code below passes its data under literal keys rather than these two
     * constants.
     */
    private static final String PARAM_TYPE = "$type";
    private static final String PARAM_DATA = "$data";
    public static final String GET_PROP_FROM_OBJ = "getPropFromObj";
    private static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String PID = "pid";
    public static final String ID = "id";
    public static final String BODYPREVIEW = "bodypreview";
    public static final String RESPENTRYENTITY = "respentryentity";
    public static final String RESPPREVIEW = "resppreview";
    public static final String FILTER_COLUMN = "filter_column";

    public static final String PARAMNAME = "paramname";
    public static final String BODY_LEVEL = "body_level";
    public static final String REQMULVALUE = "is_req_mul_value";
    public static final String RESPMULVALUE = "is_resp_mul_value";

    public static final String RESPPARAMNAME = "respparamname";
    public static final String RESP_LEVEL = "resp_level";

    private static final String HEADERNAME = "headername";

    public static final String IS_BODY_CUSTOM = "is_body_custom";
    public static final String PARAMTYPE = "paramtype";
    public static final String RESPPARAMTYPE = "respparamtype";
    public static final String EXAMPLE = "example";
    public static final String RESPEXAMPLE = "respexample";
    public static final String BODYPARAMDES = "bodyparamdes";
    public static final String RESPDES = "respdes";
    public static final String MUST = "must";

    public static final String RESPPARAMMUST = "respparammust";

    /**
     * The whole plugin text must match, so it accepts only a value that starts with "[" and ends
     * with "]", such as "[{...}]"; a bare class name such as "a.b.MyPlugin" fails.
     */
    private static final String PLUGIN_MATCH = "\\[.+\\]";
    private static final String ENABLE = "enable";
    private static final String STATUS = "status";
    private static final String METHODNAME = "methodname";
    private static final String CLASSNAME = "classname";
    /**
     * URL template segments for version, ISV, application and service, joined in this order.
     * Callers always work on a clone, because this static array is shared by every form instance
     * and writing into it would leak one ISV or app into other forms.
     */
    private static final String[] urlformatArr = {"/v2", "", "/{appId}", "/{servicename}"};
    private static final String NAMESPACEFORMAT = "(http|https)://([\\w.]+\\/?)S*";
    private static final String NAMESPACE = "namespace";
    private static final String SYNC = "sync";
    private static final String SYNC_OK = "sync_ok";
    public static final String APIDEFTYPE = "apideftype";
    public static final String INPUTPARAM = "wsinputparam";
    public static final String OUTPUTPARAM = "wsoutputparam";
    private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";
    private static final String GEN_WSDL = "genwsdl";
    public static final String ISPATHVARIABLE = "ispathvariable";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Makes click() fire for the plugin field, which opens the plugin picker, and for the
        // filter column.
        this.addClickListeners(new String[]{KEY_PLUGIN, FILTER_COLUMN});
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BaseShowParameter showParameter = (BaseShowParameter) e.getFormShowParameter();
        String type = (String) showParameter.getCustomParam(KEY_APISERVICETYPE);
        // A service type of "2" in the show parameters switches the caption to the localized
        // custom-service title; any other value keeps the default caption.
        if ("2".equals(type)) {
            showParameter.setCaption(
                    ResManager.loadKDString("自定义服务", "OpenApiCustomApiFormPlugin_0", BOS_OPEN_FORMPLUGIN));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // upgradeApi must run first, so that the app and HTTP method it copies in are already
        // present for the steps below.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 升级到标准服务
        upgradeApi(formShowParameter, this.getModel());

        Object apiServiceType = formShowParameter.getCustomParam(KEY_APISERVICETYPE);
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_apiauthorize"});
        // The current ISV id is stored on the record, so the URL builder and the save checks later
        // see the same ISV that created the API.
        String isvId = ISVServiceHelper.getISVInfo().getId();
        this.getModel().setValue("isvid", isvId);

        // apideftype赋值
        ComboEdit opCombo = this.getControl(APIDEFTYPE);
        opCombo.setComboItems(buildApiDefTypeComboItem());
        this.getModel().setValue(APIDEFTYPE, ApiDefType.AUTOSCAN.getCode());

        if (StringUtils.isNotBlank(apiServiceType)) {
            this.getModel().setValue(KEY_APISERVICETYPE, apiServiceType);
            getView().setEnable(false, new String[]{KEY_ALLOWGUEST});
            String urlformat = "";
            // For service type "2" the ISV segment is filled unless the ISV is the ISV_KINGDEE id.
            // For ISV "isvx" the result is "/v2/isvx/{appId}/{servicename}"; for the ISV_KINGDEE
            // id it is "/v2/{appId}/{servicename}".
            String[] urlArr = urlformatArr.clone();
            if ("2".equals(apiServiceType)) {
                if (!ISV_KINGDEE.equals(isvId)) {
                    urlArr[1] = "/" + isvId;
                }
                urlformat = String.join("", urlArr);
                this.getModel().setValue(KEY_URLFORMAT, urlformat);

                Map<String, Object> creMap = formShowParameter.getCustomParams();
                Object paramAppid = creMap.get(KEY_APPID);
                // When the caller passes an application, it is set on the model and
                // updateUrlFormat replaces the {appId} placeholder with the app number. An
                // optional "cusid" preselects the custom sort.
                if (creMap != null && !creMap.isEmpty() && paramAppid != null) {
                    this.getModel().setValue(KEY_APPID, paramAppid);
                    updateUrlFormat();
                    Object paramCusid = creMap.get("cusid");
                    if (paramCusid != null) {
                        this.getModel().setValue(KEY_CUSTOM_SORT, paramCusid);
                    }
                }
            }
        }
        // Number and HTTP method are not typed by hand; setApiInfo fills them from the scanned
        // method, so they stay disabled.
        getView().setEnable(false, new String[]{KEY_NUMBER, HTTPMETHOD});
        Tab tabap = this.getView().getControl("tabap");
        tabap.activeTab(BODYTAB);

        // 非自扫描类型不显示重载按钮
        if (null != this.getModel().getValue(APIDEFTYPE)
                && !ApiDefType.AUTOSCAN.getCode().equalsIgnoreCase(this.getModel().getValue(APIDEFTYPE).toString())) {
            this.getView().setVisible(false, SYNC);
        }
        ApiPluginUtil.buildHeader(getModel());
        ApiPluginUtil.bodyOrQueryTabVisible(this.getView());
        getModel().setValue("cosmicver", ApiPluginUtil.getCosmicVer());

        ApiPluginUtil.isVisiableAnonymous(this.getView());

        // Marks the record as unsaved; afterDoOperation sets it to "false" after a successful
        // save.
        this.getView().getPageCache().put("isNew", "true");
        this.getView().setVisible(Boolean.FALSE, new String[]{"hiddenplugin"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"pvurlformat"});
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 设置下拉框
        String className = (String) this.getModel().getValue(CLASSNAME);
        String methodName = (String) this.getModel().getValue(METHODNAME);
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("自定义服务",
                "OpenApiCustomApiFormPlugin_0", BOS_OPEN_FORMPLUGIN)));
        // Rebuilds the method combo for the saved app and class. If the saved method is no longer
        // among the class's methods, the field is cleared so a stale method cannot be saved. An
        // OpenApiException clears the method and shows a tip; any other error opens an error
        // dialog and leaves the field as it is.
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
        try {
            Set<String> methodNames = CustomApiUtil.getMethodNames(bizApp.getString(KEY_NUMBER), className);
            buildMethodNameCombo(methodNames);
            if (!methodNames.contains(methodName)) {
                clearValue(METHODNAME);
            }
        } catch (OpenApiException openApiException) {
            clearValue(METHODNAME);
            this.getView().showTipNotification(openApiException.getMessage());
        } catch (Exception ex) {
            FormOpener.showErrorMessage(this.getView(), new OpenApiException(ex, ApiErrorCode.ERROR,
                    String.format(ResManager.loadKDString("查询方法列表失败：%s",
                            "OpenApiCustomApiFormPlugin_1", BOS_OPEN_FORMPLUGIN), DataUtil.getMessage(ex))));
        }
        // 锁定已保存的关键字段
        this.getView().setEnable(false,
                new String[]{"number", "appid", "classname", "methodname", HTTPMETHOD});
        Tab tabap = this.getView().getControl(TABAP);
        tabap.activeTab(BODYTAB);

        // 非自扫描类型不显示重载按钮
        if (null != this.getModel().getValue(APIDEFTYPE)
                && !ApiDefType.AUTOSCAN.getCode().equalsIgnoreCase(this.getModel().getValue(APIDEFTYPE).toString())) {
            this.getView().setVisible(false, SYNC);
        }

        ApiPluginUtil.preSetHeader(getModel());
        ApiPluginUtil.visitButtonControl(getModel(), getView());
        // 设置可见性
        ApiPluginUtil.bodyOrQueryTabVisible(getView());
        // 禁用隐藏
        this.getView().setVisible(Boolean.FALSE, new String[]{"forbidden"});

        // Loads the extension entry rows for the "openapi_customapi" entity; beforeDoOperation
        // saves them back under the same key.
        ApiPluginUtil.beforeLoadGetExtEntry(getModel(), "openapi_customapi");
        this.getView().setVisible(Boolean.FALSE, new String[]{"hiddenplugin"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"pvurlformat"});
    }

    /**
     * Prefills name, app, HTTP method and description from the show parameters, and only when the
     * "isUpgrade" parameter equals "true" ignoring case. Any other value, including none, leaves
     * the model untouched.
     */
    public static void upgradeApi(FormShowParameter baseShowParameter, IDataModel iDataModel) {
        String isUpgrade = (String) baseShowParameter.getCustomParam("isUpgrade");
        if ("true".equalsIgnoreCase(isUpgrade)) {
            iDataModel.setValue("name", baseShowParameter.getCustomParam("name"));
            iDataModel.setValue(KEY_APPID, baseShowParameter.getCustomParam(KEY_APPID));
            iDataModel.setValue(HTTPMETHOD, baseShowParameter.getCustomParam(HTTPMETHOD));
            iDataModel.setValue("discription", baseShowParameter.getCustomParam("discription"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 如果是添加子服务，子服务分类必填
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String type = (String) showParameter.getCustomParam(KEY_APISERVICETYPE);
        // A new form carries the service type in its show parameters. A loaded record may not, so
        // the type falls back to the saved field. For type "2" the custom sort becomes mandatory.
        if (StringUtils.isEmpty(type)) {
            type = this.getModel().getValue(KEY_APISERVICETYPE).toString();
        }
        if ("2".equals(type)) {
            BasedataEdit sort = this.getControl(KEY_CUSTOM_SORT);
            sort.setMustInput(true);
        }

        // When the JVM property env.type is "prod", the test button is hidden.
        if ("prod".equals(System.getProperty("env.type"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"testapi"});
        }

        // Passing null excludes nothing, so the response type combo offers every service data
        // type.
        initParamType(RESPPARAMTYPE, null);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            // Only form operations are handled; other sources return at once.
            if (!(args.getSource() instanceof AbstractOperate)) {
                return;
            }

            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            // Save runs its checks in order: ISV ownership (skipped while isSaveIgnoreIsvId is
            // "true"), number and URL format, headers, platform version, plugin binding, path
            // variables, then the extension entries. A check that throws stops the chain, and the
            // catch blocks below cancel the save.
            if ("save".equals(operateKey)) {
                if (!"true".equals(this.getView().getPageCache().get("isSaveIgnoreIsvId"))) {
                    ApiPluginUtil.checkIsKingdee(getModel());
                }
                saveApiOperation(args);
                ApiPluginUtil.checkHeaderBeforeSave(getModel());
                String ver = getModel().getValue("cosmicver") == null ? "" : getModel().getValue("cosmicver").toString();
                ApiPluginUtil.matchCosmicVer(ver, getView());
                String pluginInfoStr = (String) this.getModel().getValue(KEY_PLUGIN);
                // getAppId throws when no application is chosen, so a save without an app is
                // cancelled here with that message.
                String appId = getAppId();
                ApiPluginUtil.checkPlugin(appId, "", pluginInfoStr, args, getView(), getModel());
                // 若配置了路径变量需做一些校验，并处理url中的路径变量
                PathvariablePluginUtil.handlePvUrlformat(getModel(), getView(), "openapi_customapi");
                ApiPluginUtil.beforeSaveSetExtEntry(getModel(), "openapi_customapi");
                return;
            }

            if ("close".equals(operateKey)) {
                // Marking the data unchanged stops the close from asking about unsaved edits.
                this.getModel().setDataChanged(false);
                return;
            }

            if ("sync".equals(operateKey)) {
                return;
            }

            if ("deleteheaderentry".equalsIgnoreCase(operateKey)) {
                EntryGrid headerEntry = this.getControl(KEY_HEADER_ENTRY);
                ApiPluginUtil.beforeDeleteHeader(headerEntry, getModel(), args, getView());
                return;
            }
            if (GEN_WSDL.equals(operateKey)) {
                // 生成wsdl前校验命名空间，输入、输出参数命名、wsdl必录
                WsdlExportUtil.checkWebserviceInfo((String) getModel().getValue(NAMESPACE),
                        (String) getModel().getValue(INPUTPARAM), (String) getModel().getValue(OUTPUTPARAM));
                return;
            }
        } catch (KDException e) {
            args.setCancel(true);
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            args.setCancel(true);
            FormOpener.showErrorMessage(getView(), e);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        try {
            if (BODYPREVIEW.equals(opKey)) {
                // 查看数据预览
                paramPreview(BODYENTRYENTITY);
            } else if (RESPPREVIEW.equals(opKey)) {
                // 返回数据预览
                paramPreview(RESPENTRYENTITY);
            } else if ("close".equals(opKey)) {
                // 未保存的新数据关闭时父页面无需刷新
                if ("0".equals(this.getModel().getDataEntity().getPkValue().toString())) {
                    this.getView().returnDataToParent("norefresh");
                }
            } else if ("save".equals(opKey) && args.getOperationResult().isSuccess()) {
                // The ACL cache is keyed by the request URL, so the entry for this API's URL is
                // removed after a save, so stale permissions are not served.
                String url = (String) this.getModel().getValue(KEY_URLFORMAT);
                ApilAclManager.removeApiAclModel(url);
                this.getView().setEnable(Boolean.FALSE, new String[]{KEY_NUMBER});
                this.getView().getPageCache().put("isNew", "false");
            } else if ("forbidden".equals(opKey) && args.getOperationResult().isSuccess()) {
                // Forbid and publish each trigger the matching status operation. When that nested
                // operation succeeds, its own message is hidden by the disable/enable branch
                // below.
                this.getView().invokeOperation("disable");
                String url = (String) getModel().getValue(KEY_URLFORMAT);
                ApilAclManager.removeApiAclModel(url);
            } else if ("publish".equals(opKey) && args.getOperationResult().isSuccess()) {
                this.getView().invokeOperation(ENABLE);
                String url = (String) this.getModel().getValue(KEY_URLFORMAT);
                ApilAclManager.removeApiAclModel(url);
            } else if (("disable".equals(opKey) || ENABLE.equals(opKey)) && args.getOperationResult().isSuccess()) {
                args.getOperationResult().setShowMessage(false);
            } else if (GEN_WSDL.equals(opKey)) {
                // Path variables in the URL are first replaced by their example values. The WSDL
                // address is the client context path, then "kapi", the URL, and "?wsdl"; for
                // example "/v2/bd/query" gives <context>kapi/v2/bd/query?wsdl.
                String urlformat = (String) this.getModel().getValue(KEY_URLFORMAT);
                // url 替换路径变量为样例值
                urlformat = PathvariablePluginUtil.replaceUrlPathVariableToExample(this.getModel(), urlformat);
                String url = RequestContext.get().getClientFullContextPath() + "kapi" + urlformat + "?wsdl";
                // 生成WSDL
                WsdlExportUtil.exportWsdl(getView(), url, RequestContext.get().getGlobalSessionId(),
                        (String) getModel().getValue(NUMBER));
            }
        } catch (KDException e) {
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * Opens the structure preview for either the request or the response entry. Auto-scan
     * definitions need app, class and method, and stop with an error when any is missing. The
     * entry rows are turned into a nested map and formatted as JSON.
     */
    private void paramPreview(String entryKey) {
        // 获取表单数据
        String className = (String) this.getModel().getValue(CLASSNAME);
        String methodName = (String) this.getModel().getValue(METHODNAME);
        String httpMethod = (String) getModel().getValue(HTTPMETHOD);
        String inputParam = (String) getModel().getValue(INPUTPARAM);
        String outputParam = (String) getModel().getValue(OUTPUTPARAM);
        String nameSpace = (String) getModel().getValue(NAMESPACE);
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
        String apiDefType = this.getModel().getValue(APIDEFTYPE).toString();
        if (ApiDefType.AUTOSCAN.getCode().equalsIgnoreCase(apiDefType)
                && (StringUtil.isEmpty(className) || StringUtil.isEmpty(methodName) || bizApp == null)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请检查所属应用，类名，方法名是否为空。",
                    "OpenApiCustomApiFormPlugin_10", BOS_OPEN_FORMPLUGIN));
            return;
        }

        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entryKey);
        String jsonStr = null;
        Object resultObj = OpenApiDataToJsonFormatUtils.transferToMap(dynamicObjects, entryKey);
        jsonStr = JsonUtil.format(resultObj);

        Map<String, Object> param = new HashMap<>(1);
        param.put("preData", jsonStr);
        // 该属性是判断是否为query参数
        param.put("isGetMethod",
                "0".equals(httpMethod) && entryKey.equalsIgnoreCase(BODYENTRYENTITY) ? Boolean.TRUE : Boolean.FALSE);
        param.put("preUrl", this.getModel().getValue(KEY_URLFORMAT));
        param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
        param.put("previewType", entryKey);
        param.put(INPUTPARAM, inputParam);
        param.put(OUTPUTPARAM, outputParam);
        param.put(NAMESPACE, nameSpace);

        FormOpener.showForm(this, "openapi_struct_preview",
                ResManager.loadKDString("数据预览", "OpenApiCustomApiFormPlugin_11", BOS_OPEN_FORMPLUGIN), param, null);
    }

    /**
     * Opens the test form with the request entry rendered as JSON. Unlike paramPreview, class,
     * method and app are required whatever the definition type. The isGetMethod flag here depends
     * only on HTTP method code "0".
     */
    private void openTestApiForm() {
        String className = (String) this.getModel().getValue(CLASSNAME);
        String methodName = (String) this.getModel().getValue(METHODNAME);
        String httpMethod = (String) getModel().getValue(HTTPMETHOD);
        this.getModel().getValue(APIDEFTYPE).toString();
        String inputParam = (String) getModel().getValue(INPUTPARAM);
        String outputParam = (String) getModel().getValue(OUTPUTPARAM);
        String nameSpace = (String) getModel().getValue(NAMESPACE);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(BODYENTRYENTITY);
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
        if (StringUtil.isEmpty(className) || StringUtil.isEmpty(methodName) || bizApp == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请检查所属应用，类名，方法名是否为空。",
                    "OpenApiCustomApiFormPlugin_10", BOS_OPEN_FORMPLUGIN));
            return;
        }
        Object resultObj = OpenApiDataToJsonFormatUtils.transferToMap(dynamicObjects, BODYENTRYENTITY);
        Map<String, Object> param = new HashMap<>(1);
        param.put("preData", JsonUtil.format(resultObj));
        param.put("isGetMethod", "0".equals(httpMethod) ? Boolean.TRUE : Boolean.FALSE);
        param.put("preUrl", this.getModel().getValue(KEY_URLFORMAT));
        param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
        param.put(INPUTPARAM, inputParam);
        param.put(OUTPUTPARAM, outputParam);
        param.put(NAMESPACE, nameSpace);
        FormOpener.showApiTestForm(this,
                ResManager.loadKDString("API测试", "OpenApiCustomApiFormPlugin_12", BOS_OPEN_FORMPLUGIN), param,
                null);
    }

    /**
     * Returns obj unchanged when it is not null. Otherwise it returns the default value of the
     * given data type, serialized to a JSON string with dates in the date format.
     */
    private Object setDefaultValue(String dateType, Object obj) {
        if (obj != null) {
            return obj;
        } else {
            return JSON.toJSONString(DataType.getDefaultValue(dateType),
                    SerializerFeature.WriteDateUseDateFormat);
        }
    }

    /**
     * Adds each top-level parameter with parent id 0; buildCustomApiParam adds their children
     * recursively.
     */
    private void addTreeEntryProps(String entryKey, List<CustomApiParam> dataList) {
        for (int i = 0; i < dataList.size(); i++) {
            CustomApiParam data = dataList.get(i);
            buildCustomApiParam(entryKey, 0, data);
        }
    }

    /**
     * Appends one entry row for the parameter, then its children depth-first, so rows end up in
     * pre-order: a parent directly followed by its subtree. The column names come from the entry
     * key, and any key other than the body entry uses the response columns. A null parameter adds
     * nothing.
     */
    private void buildCustomApiParam(String entryKey, Object pid, CustomApiParam param) {
        if (param == null) {
            return;
        }

        DynamicObjectType objectType = this.getModel().getEntryEntity(entryKey).getDynamicObjectType();
        String paramName = BODYENTRYENTITY.equals(entryKey) ? PARAMNAME : RESPPARAMNAME;
        String paramType = BODYENTRYENTITY.equals(entryKey) ? PARAMTYPE : RESPPARAMTYPE;
        String isMust = BODYENTRYENTITY.equals(entryKey) ? MUST : RESPPARAMMUST;
        String example = BODYENTRYENTITY.equals(entryKey) ? EXAMPLE : RESPEXAMPLE;
        String desc = BODYENTRYENTITY.equals(entryKey) ? BODYPARAMDES : RESPDES;
        String levelName = BODYENTRYENTITY.equals(entryKey) ? BODY_LEVEL : RESP_LEVEL;
        String isMulValue = BODYENTRYENTITY.equals(entryKey) ? REQMULVALUE : RESPMULVALUE;

        DynamicObject entry = new DynamicObject(objectType);
        entry.set(paramName, param.getParamName());
        entry.set(paramType, param.getParamType());
        entry.set(isMust, param.isRequired() ? "1" : "0");
        // A null or empty example is stored as "-"; any other value is stored as JSON, so the
        // string abc becomes "abc" with quotes.
        entry.set(example, param.getExample() != null && !param.getExample().equals("")
                ? JsonUtil.toJsonString(param.getExample()) : "-");
        entry.set(desc, param.getDesc());
        entry.set(levelName, param.getLevel());
        // Links the row to its parent row's id, which builds the tree the preview turns into
        // nested JSON.
        entry.set(PID, pid);

        getModel().createNewEntryRow(entryKey, entry);
        // The new row is appended last, so the row count minus one is its index. For example,
        // after a third row is added the index is 2. The multi-value flag, and for request rows
        // the path-variable flag, are set on that row.
        int index = getModel().getEntryRowCount(entryKey);
        getModel().setValue(isMulValue, param.isMulValue(), index - 1);
        if (BODYENTRYENTITY.equals(entryKey)) {
            getModel().setValue(ISPATHVARIABLE, param.isPathVariable(), index - 1);
        }
        if (param.getChildList() != null && param.getChildList().size() > 0) {
            // Children take this row's id as their pid, so the row object must already exist
            // before recursing.
            param.getChildList().forEach(it -> buildCustomApiParam(entryKey, entry.get("id"), it));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().equals("testapi")) {
            openTestApiForm();
        } else if (evt.getItemKey().equals(SYNC)) {
            // Reloading wipes the current API definition, so it only asks here; confirmCallBack
            // runs syncApiInfo only when the answer is Yes.
            this.getView().showConfirm(ResManager.loadKDString("重新加载方法信息会清空当前API的信息并获取最新的方法信息，是否继续？",
                            "OpenApiCustomApiFormPlugin_13", BOS_OPEN_FORMPLUGIN), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("sync_ok"));
        } else if (evt.getItemKey().equals("callbackurl")) {
            // 配置推送回调地址页面
            ApiPluginUtil.callbackUrl(this);
        }
    }

    /**
     * Checks app, class and method in that order and reports the first one missing. It then clears
     * the definition, rebuilds the default header rows and reloads everything from the scanned
     * method. Any failure during the reload is shown as an error notification.
     */
    private void syncApiInfo() {
        String className = (String) this.getModel().getValue(CLASSNAME);
        String methodName = (String) this.getModel().getValue(METHODNAME);
        DynamicObject bizApp = (DynamicObject) getModel().getValue(KEY_APPID);
        if (bizApp == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择所属应用。", "OpenApiCustomApiFormPlugin_14", BOS_OPEN_FORMPLUGIN));
            return;
        }
        if (StringUtil.isEmpty(className)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请填写类名。", "OpenApiCustomApiFormPlugin_15", BOS_OPEN_FORMPLUGIN));
            return;
        }
        if (StringUtil.isEmpty(methodName)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择方法名。", "OpenApiCustomApiFormPlugin_16", BOS_OPEN_FORMPLUGIN));
            return;
        }
        try {
            clearApiInfo();
            getModel().deleteEntryData(KEY_HEADER_ENTRY);
            getModel().deleteEntryData("errorcodeentity");
            ApiPluginUtil.buildHeader(getModel());
            setApiInfo(className, methodName);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("重载成功。", "OpenApiCustomApiFormPlugin_17", BOS_OPEN_FORMPLUGIN));
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // Opens the plugin picker as a modal. Its result comes back in closedCallBack under action
        // id "pluginRegister".
        if (KEY_PLUGIN.equals(control.getKey())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ide_plugins");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "pluginRegister"));
            String plugins = (String) this.getModel().getValue(KEY_PLUGIN);
            // 选择脚本时，根据应用过滤
            DynamicObject app = (DynamicObject) this.getModel().getValue(KEY_APPID);
            // With an application chosen, the picker is filtered to that app's webapi scripts; the
            // app's id is used here, not its number.
            if (app != null) {
                String bizAppId = app.getString(ID);
                if (StringUtils.isNotBlank(bizAppId)) {
                    formShowParameter.setCustomParam("bizappid", bizAppId);
                    // 过滤显示关联的webapi脚本
                    formShowParameter.setCustomParam("scriptfiltertype", "webapi");
                }
            }
            // 使用新版本插件过滤界面
            if (isUseNewVersionPlugin() && StringUtils.isNotBlank(plugins)) {
                formShowParameter
                        .setCustomParam("value", SerializationUtils.fromJsonString(plugins, List.class));
            }
            this.getView().showForm(formShowParameter);
        }

    }

    /**
     * Treats a blank value as the list format too, so a fresh form uses the newer plugin picker.
     */
    private boolean isUseNewVersionPlugin() {
        String pluginInfoStr = (String) this.getModel().getValue(KEY_PLUGIN);
        return StringUtils.isBlank(pluginInfoStr) || pluginInfoStr.matches(PLUGIN_MATCH);
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Class and method are read before any branch runs, so the appid branch calls setApiInfo
        // with the values at the time of the change.
        String className = (String) this.getModel().getValue(CLASSNAME);
        String methodName = (String) this.getModel().getValue(METHODNAME);
        // Any change outside the ignore list sets the flag to "false", and later ignored changes
        // cannot turn it back to "true". For example, editing only ignored fields skips the ISV
        // check on save, but one edit to another field brings the check back for the rest of the
        // page's life.
        if (ApiPluginUtil.isSaveIgnoreIsvId(propName)) {
            if (!"false".equals(this.getView().getPageCache().get("isSaveIgnoreIsvId"))) {
                this.getView().getPageCache().put("isSaveIgnoreIsvId", "true");
            }
        } else {
            this.getView().getPageCache().put("isSaveIgnoreIsvId", "false");
        }
        if (KEY_APPID.equals(propName)) {
            updateUrlFormat();
            try {
                setApiInfo(className, methodName);
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        } else if (KEY_NUMBER.equals(propName)) {
            // 编码校验通过后更新请求地址
            if (ApiPluginUtil.validateNumberAndUrlFormat(null, this)) {
                updateUrlFormat();
            }
        } else if (HTTPMETHOD.equals(propName)) {
            ApiPluginUtil.bodyOrQueryTabVisible(getView());
        } else if (CLASSNAME.equalsIgnoreCase(propName)) {
            String classname = (String) this.getModel().getValue(CLASSNAME);
            getMethodNamesByClassName(classname);
        } else if (METHODNAME.equalsIgnoreCase(propName)) {
            // A new method invalidates the whole definition: fields, parameter trees, headers and
            // error codes are cleared, the default headers are rebuilt, and the new method's
            // contract is loaded.
            clearApiInfo();
            // 清理Header
            try {
                getModel().deleteEntryData(KEY_HEADER_ENTRY);
                getModel().deleteEntryData("errorcodeentity");
                ApiPluginUtil.buildHeader(getModel());
                setApiInfo(className, methodName);
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        } else if (HEADERNAME.equals(propName)) {
            // Uses the first change-set entry's new value as the header name.
            String headerName = DataUtil.s(e.getChangeSet()[0].getNewValue());
            ApiPluginUtil.dealHeaderWhenChanged(getModel(), getView(), headerName);
        } else if ("cosmicver".equals(propName)) {
            try {
                ApiPluginUtil.matchCosmicVer(DataUtil.s(e.getChangeSet()[0].getNewValue()), getView());
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        } else if (KEY_IS_ONLY_THIRDAPP_AUTH.equalsIgnoreCase(propName)) {
            ApiPluginUtil.visitButtonControl(getModel(), getView());
        } else if (KEY_ALLOWGUEST.equals(propName)) {
            // Only switching anonymous access on shows the data-exposure warning; switching it off
            // is silent.
            boolean allowguest = (Boolean) this.getModel().getValue(KEY_ALLOWGUEST);
            if (allowguest) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("启用匿名后该API无需登录认证即可访问，您需自行承担该API因匿名访问导致的数据泄露风险，请谨慎操作！",
                                "OpenApiCustomApiFormPlugin_31", BOS_OPEN_FORMPLUGIN));
            }
        }
    }

    /**
     * Looks up the namespace for the class within the current app. An OpenApiException means the
     * class is unusable here, so the method combo, the API definition and the method field are all
     * cleared.
     */
    private void setNameSpace(String className) {
        try {
            String namespace = CustomApiUtil.getNameSpace(getAppId(), className);
            getModel().setValue(NAMESPACE, namespace);
        } catch (OpenApiException openApiException) {
            ComboEdit combo = this.getView().getControl(METHODNAME);
            combo.setComboItems(Collections.emptyList());
            clearApiInfo();
            clearValue(METHODNAME);
            this.getView().showTipNotification(openApiException.getMessage());
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(),
                    new OpenApiException(e, ApiErrorCode.ERROR,
                            String.format(ResManager.loadKDString("查询命名空间失败：%s",
                                    "OpenApiCustomApiFormPlugin_19", BOS_OPEN_FORMPLUGIN), DataUtil.getMessage(e))));
        }
    }

    /**
     * Returns the application's number, not its id, because the namespace and plugin lookups key
     * on the number. It throws an OpenApiException when no app is chosen.
     */
    private String getAppId() {
        DynamicObject bizApp = (DynamicObject) getModel().getValue(KEY_APPID);
        if (bizApp == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("请选择所属应用!", "OpenApiCustomApiFormPlugin_14", BOS_OPEN_FORMPLUGIN));
        }
        return bizApp.getString(NUMBER);
    }

    /**
     * Fills the combo from the service data types, skipping any listed in excludes; each item uses
     * the type name as both value and caption.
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
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if ("bar_save".equals(key)) {
            ApiPluginUtil.confirmBeforeSave(getView(), evt);
        } else if ("testapi".equals(key)) {
            // 先保存接口
            Long pk = (Long) this.getModel().getDataEntity().getPkValue();
            if (pk <= 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先保存API。", "OpenApiCustomApiFormPlugin_20", BOS_OPEN_FORMPLUGIN));
                evt.setCancel(true);
                return;
            }
            // 判断接口可用性
            String enable = this.getModel().getDataEntity().getString(STATUS);
            if (ApiStatus.DISABLE.getCode().equals(enable)) {
                getView().showTipNotification(
                        ResManager.loadKDString("禁用状态无法测试。", "OpenApiCustomApiFormPlugin_21", BOS_OPEN_FORMPLUGIN));
                evt.setCancel(true);
                return;
            }
            // 自动创建第三方应用
            ApiPluginUtil.createTest3rdApp(evt, this);
        } else if (SYNC.equals(key)) {
            // 点击后重载的时候校验
            try {
                checkNumberIsChange(evt);
            } catch (Exception e) {
                this.getView().showTipNotification(e.getMessage());
                evt.setCancel(true);
            }
        }
    }

    /**
     * Compares the number the scanned method declares with the current number, ignoring case. A
     * different number means the plugin's URL changed, so the reload is cancelled. When no API
     * info is found, the reload is allowed.
     */
    private void checkNumberIsChange(BeforeItemClickEvent evt) {
        String oldNumber = (String) this.getModel().getValue(KEY_NUMBER);
        String className = (String) this.getModel().getValue("className");
        String methodName = (String) this.getModel().getValue("methodName");
        CustomApiInfo customApiInfo = getCustomApiInfo(className, methodName);
        if (customApiInfo != null) {
            String newNumber = customApiInfo.getNumber();
            if (!newNumber.equalsIgnoreCase(oldNumber)) {
                this.getView().showErrorNotification(ResManager.loadKDString("插件中的API编码、请求地址已变更，不允许重载方法信息。",
                        "OpenApiCustomApiFormPlugin_32", BOS_OPEN_FORMPLUGIN));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String eventId = event.getCallBackId();
        if (SYNC_OK.equalsIgnoreCase(eventId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // 重载方法逻辑处理
                syncApiInfo();
            }
        } else if (event.getCallBackId().equals("apitest")) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // 初始化单元测试应用
                OpenApiTestUtil util = new OpenApiTestUtil();
                util.createUnittestApp();
                // 打开界面
                openTestApiForm();
            }
        } else if (event.getCallBackId().equals("update_api")) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // 保存该API
                this.getView().invokeOperation("save", OperateOption.create());
            }
        }
    }

    /**
     * Builds the request URL from the template. Each segment is replaced only when its value is
     * present, so missing parts keep their placeholders. For ISV "isvx", app "bd" and number
     * "query" it gives "/v2/isvx/bd/query"; for the ISV_KINGDEE id with no number it gives
     * "/v2/bd/{servicename}".
     */
    private void updateUrlFormat() {
        // The ISV stored on the record wins, so an API keeps its original ISV segment; the current
        // ISV is used only when none is stored.
        String isvId = this.getModel().getValue("isvid") == null ? ISVServiceHelper.getISVInfo().getId() :
                this.getModel().getValue("isvid").toString();
        String[] urlFormatClone = urlformatArr.clone();
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
        String appId = null;
        if (bizApp != null) {
            appId = bizApp.getString(NUMBER);
        }

        String serviceName = (String) this.getModel().getValue(NUMBER);
        if (!ISV_KINGDEE.equalsIgnoreCase(isvId)) {
            urlFormatClone[1] = "/" + isvId;
        }
        if (StringUtil.isNotEmpty(appId)) {
            urlFormatClone[2] = "/" + appId;
        }
        if (StringUtil.isNotEmpty(serviceName)) {
            urlFormatClone[3] = "/" + serviceName;
        }
        String urlFormat = String.join("", urlFormatClone);
        getModel().setValue(KEY_URLFORMAT, urlFormat);
    }

    /**
     * Passing the operation event lets the validator cancel the save.
     */
    private void saveApiOperation(BeforeDoOperationEventArgs evt) {
        ApiPluginUtil.validateNumberAndUrlFormat(evt, this);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String parentFormId = "";
        if (null != this.getView().getParentView()) {
            parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
        }
        // Only the API list parent gets a refresh signal: "norefresh" for an unsaved record (key
        // "0"), "refresh" otherwise.
        if (parentFormId.equals("openapi_apilist_tmp")) {
            // 未保存的新数据关闭时父页面无需刷新
            if ("0".equals(this.getModel().getDataEntity().getPkValue().toString())) {
                this.getView().returnDataToParent("norefresh");
            } else {
                this.getView().returnDataToParent("refresh");
            }
        }
        // Skips the framework's unsaved-changes prompt on close.
        e.setCheckDataChange(false);
    }

    public void cellClick(CellClickEvent evt) {

        cellClickHandle(evt);
    }

    public void cellDoubleClick(CellClickEvent evt) {
        cellClickHandle(evt);
    }

    private void cellClickHandle(CellClickEvent evt) {
        evt.getFieldKey();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    /**
     * Refreshes the method combo for a class in the current app. An empty method set clears the
     * combo, the definition and the method, and names the class in a tip. The namespace lookup
     * runs whether or not methods were found; a lookup failure clears the same state.
     */
    private void getMethodNamesByClassName(String className) {
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
        if (bizApp == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择所属应用。", "OpenApiCustomApiFormPlugin_14", BOS_FORM_BUSINESS));
            return;
        }

        try {
            Set<String> methodNames = CustomApiUtil.getMethodNames(bizApp.getString(NUMBER), className);
            ComboEdit combo = this.getView().getControl(METHODNAME);
            if (CollectionUtil.isNotEmpty(methodNames)) {
                buildMethodNameCombo(methodNames);
            } else {
                combo.setComboItems(Collections.emptyList());
                clearApiInfo();
                clearValue(METHODNAME);
                this.getView().showTipNotification(String
                        .format(ResManager.loadKDString("%1$s 的方法为空。", "OpenApiCustomApiFormPlugin_27",
                                BOS_FORM_BUSINESS), className));
            }
            setNameSpace(className);
        } catch (OpenApiException openApiException) {
            ComboEdit combo = this.getView().getControl(METHODNAME);
            combo.setComboItems(Collections.emptyList());
            clearApiInfo();
            clearValue(METHODNAME);
            this.getView().showTipNotification(openApiException.getMessage());
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(),
                    new OpenApiException(e, ApiErrorCode.ERROR,
                            String.format(ResManager.loadKDString("查询方法失败：%s",
                                    "OpenApiCustomApiFormPlugin_28", BOS_FORM_BUSINESS), DataUtil.getMessage(e))));
        }
    }

    /**
     * Each method name is both the value and the caption, in the order the set returns them.
     */
    private void buildMethodNameCombo(Set<String> methodNames) {
        ComboEdit combo = this.getView().getControl(METHODNAME);
        List<ComboItem> items = new ArrayList<>(methodNames.size());
        methodNames.stream().forEach(it -> {
            ComboItem item = new ComboItem();
            item.setValue(it);
            item.setCaption(new LocaleString(it));
            items.add(item);
        });
        combo.setComboItems(items);
    }

    /**
     * Does nothing unless both class and method are set. The API info is fetched before anything
     * is cleared, but the definition, headers and error codes are cleared even when no info is
     * found; only the tip then tells the user.
     */
    private void setApiInfo(String className, String methodName) {
        DynamicObject bizApp = (DynamicObject) getModel().getValue(KEY_APPID);
        if (bizApp == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择所属应用。", "OpenApiCustomApiFormPlugin_14", BOS_FORM_BUSINESS));
            return;
        }
        if (StringUtil.isNotEmpty(className) && StringUtil.isNotEmpty(methodName)) {
            CustomApiInfo customApiInfo = getCustomApiInfo(className, methodName);
            clearApiInfo();
            getModel().deleteEntryData(KEY_HEADER_ENTRY);
            getModel().deleteEntryData("errorcodeentity");
            ApiPluginUtil.buildHeader(getModel());
            if (customApiInfo != null) {
                getModel().setValue(NUMBER, customApiInfo.getNumber());
                getModel().setValue(HTTPMETHOD, customApiInfo.getHttpMethod().getCode());
                setWebServiceInfo(className, methodName);
                // An existing name is kept; the scanned name only fills an empty field.
                String name = getModel().getValue(NAME).toString();
                if (StringUtil.isEmpty(name)) {
                    getModel().setValue(NAME, customApiInfo.getName());
                }
                if (CollectionUtil.isNotEmpty(customApiInfo.getRequest())) {
                    addTreeEntryProps(BODYENTRYENTITY, customApiInfo.getRequest());
                }
                if (CollectionUtil.isNotEmpty(customApiInfo.getResponse())) {
                    addTreeEntryProps(RESPENTRYENTITY, customApiInfo.getResponse());
                }
                if (CollectionUtil.isNotEmpty(customApiInfo.getHeaders())) {
                    // 添加header
                    DynamicObjectType objectType = this.getModel().getEntryEntity(KEY_HEADER_ENTRY).getDynamicObjectType();
                    // Each declared header becomes a row, with its example stored as the header
                    // value.
                    for (CustomApiHeader header : customApiInfo.getHeaders()) {
                        DynamicObject entry = new DynamicObject(objectType);
                        entry.set("headername", header.getName());
                        entry.set("headervalue", header.getExample());
                        entry.set("headerdes", header.getDesc());
                        getModel().createNewEntryRow(KEY_HEADER_ENTRY, entry);
                    }
                }
                if (CollectionUtil.isNotEmpty(customApiInfo.getErrorCodes())) {
                    //添加错误码
                    DynamicObjectType objectType = this.getModel().getEntryEntity("errorcodeentity").getDynamicObjectType();
                    for (CustomApiErrorCode errorCode : customApiInfo.getErrorCodes()) {
                        DynamicObject entry = new DynamicObject(objectType);
                        entry.set("errorcode", errorCode.getCode());
                        entry.set("errorcodedesc", errorCode.getDesc());
                        getModel().createNewEntryRow("errorcodeentity", entry);
                    }
                }
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("没有找到对应的API信息。", "OpenApiCustomApiFormPlugin_29", BOS_FORM_BUSINESS));
            }
        }
    }

    /**
     * The WSDL input and output element names follow the method name; for method "query" they are
     * "query" and "queryResponse". The namespace is looked up only when the field is empty.
     */
    private void setWebServiceInfo(String className, String methodName) {
        getModel().setValue(INPUTPARAM, methodName);
        getModel().setValue(OUTPUTPARAM, methodName + "Response");
        String nameSpace = getModel().getValue(NAMESPACE).toString();
        if (StringUtil.isEmpty(nameSpace)) {
            setNameSpace(className);
        }
    }

    /**
     * Returns null when no app is chosen. It prefers JSON cached in the page under the key
     * className + "_" + methodName (for example "a.Svc_query"); otherwise it asks CustomApiUtil,
     * using the app number.
     */
    private CustomApiInfo getCustomApiInfo(String className, String methodName) {
        DynamicObject bizApp = (DynamicObject) getModel().getValue(KEY_APPID);
        if (bizApp == null) {
            return null;
        }
        String customApiInfoJson = getPageCache().get(className + "_" + methodName);
        CustomApiInfo customApiInfo;
        if (customApiInfoJson != null) {
            customApiInfo = JsonUtil.parseObject(customApiInfoJson, CustomApiInfo.class);
        } else {
            customApiInfo = CustomApiUtil.getCustomApiInfo(bizApp.getString(NUMBER), className, methodName);
        }
        return customApiInfo;
    }

    /**
     * Clears only the scanned fields and the two parameter trees; callers delete the header and
     * error-code entries themselves.
     */
    private void clearApiInfo() {
        clearValue(NUMBER, HTTPMETHOD, INPUTPARAM, OUTPUTPARAM);
        getModel().deleteEntryData(BODYENTRYENTITY);
        getModel().deleteEntryData(RESPENTRYENTITY);
    }

    /**
     * Sets every named field to null.
     */
    private void clearValue(String... args) {
        for (String arg : args) {
            getModel().setValue(arg, null);
        }
    }

    /**
     * One combo item per ApiDefType: its name is the caption and its code, as a string, is the
     * value.
     */
    private List<ComboItem> buildApiDefTypeComboItem() {
        List<ComboItem> items = new ArrayList<>(10);
        for (ApiDefType type : ApiDefType.values()) {
            items.add(new ComboItem(new LocaleString(type.getName()), String.valueOf(type.getCode())));
        }
        return items;
    }

    /**
     * A copy is a new API for the current ISV. It re-reads the method list and the definition from
     * the scanned class, so the copy matches the plugin as it is now.
     */
    @Override
    public void afterCopyData(EventObject e) {
        String isvId = ISVServiceHelper.getISVInfo().getId();
        getModel().setValue("isvid", isvId);
        this.getView().getPageCache().put("isNew", "true");
        this.getView().setEnable(Boolean.FALSE, new String[]{KEY_NUMBER});

        String className = (String) this.getModel().getValue(CLASSNAME);
        String methodName = (String) this.getModel().getValue(METHODNAME);
        getMethodNamesByClassName(className);
        try {
            setApiInfo(className, methodName);
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"hiddenplugin"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"pvurlformat"});
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        // Closing the test form hides its panel before the returned data is checked, so this
        // happens even when nothing comes back.
        if (event.getActionId().equals("openapi_testapi_l")) {
            this.getView().setVisible(false, new String[]{"flex_test"});
        }
        Object object = event.getReturnData();
        if (object == null) {
            return;
        }
        try {
            Map<String, Object> reMap = (Map<String, Object>) object;
            String actionId = event.getActionId();
            // A non-empty result from the plugin picker stores its "value" list in the plugin
            // field as JSON, the bracketed format isUseNewVersionPlugin recognises.
            if ("pluginRegister".equals(actionId) && !reMap.isEmpty()) {
                List<Map<String, Object>> pluginList = (List<Map<String, Object>>) reMap.get("value");
                getModel().setValue(KEY_PLUGIN, SerializationUtils.toJsonString(pluginList));
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

}
