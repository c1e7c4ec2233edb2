/*
 * Drives the editor form for a script-based OpenAPI definition. It builds and rebuilds the request
 * URL from the ISV, the application, the service number and path variables. It keeps the body and
 * response parameter trees consistent and checks everything before save. New records get their
 * defaults in afterCreateNewData, while loaded or copied records restore the pre-script editor and
 * script tree; afterBindData then sets field visibility and the type lists from the HTTP method.
 * Field edits go through propertyChanged, and JSON imported in a dialog comes back through
 * closedCallBack, where transMapToBodyRows or transMapToRespRows expand it row by row. The page
 * cache keys isNew and isSaveIgnoreIsvId carry state between events; the second decides whether
 * save checks the ISV.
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
import java.util.stream.Collectors;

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
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.base.util.QFilterUtil;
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
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.openapi.form.util.PathvariablePluginUtil;
import kd.bos.openapi.form.util.TreeNodeUtil;
import kd.bos.openapi.form.util.WsdlExportUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Besides the form events, it listens for F7 selection on the referenced-resource field, clicks on
 * the pre-script tree and cell clicks on the body entry; registerListener wires all three.
 */
public class OpenApiScriptApiFormPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, TreeNodeClickListener, CellClickListener {
    /**
     * ISV id for which the URL template's ISV slot stays empty. afterCreateNewData compares it
     * case-sensitively, while updateUrlFormat ignores case.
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
    private static final String HTTPMETHOD = "httpmethod";
    public static final String BODYENTRYENTITY = "bodyentryentity";
    public static final String TABAP="tabap";
    public static final String GET_PROP_FROM_OBJ = "getPropFromObj";
    private static final String NUMBER="number";
    public static final String NAME="name";
    public static final String PID="pid";
    public static final String ID="id";
    public static final String BODYPREVIEW="bodypreview";
    public static final String JSONIMPORT_BODY = "jsonimport_body";
    public static final String JSONIMPORT_RESP = "jsonimport_resp";
    public static final String RESPENTRYENTITY="respentryentity";
    public static final String RESOURCEENTITY="resourceentity";
    public static final String RESPPREVIEW="resppreview";
    public static final String FILTER_COLUMN="filter_column";
    public static final String PARAMNAME="paramname";
    public static final String BODY_LEVEL="body_level";
    public static final String REQMULVALUE="is_req_mul_value";
    public static final String RESPMULVALUE="is_resp_mul_value";
    public static final String RESPPARAMNAME="respparamname";
    public static final String RESP_LEVEL="resp_level";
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
    private static final String STATUS="status";
    /**
     * URL 模板：版本/ISV/应用/服务名
     */
    private static final String[] urlformatArr = new String[]{"/v2", "", "/{appId}", "/{servicename}"};
    private static final String NAMESPACE = "namespace";
    public static final String INPUTPARAM = "wsinputparam";
    public static final String OUTPUTPARAM = "wsoutputparam";
    public static final String PRESCRIPT_TAG = "prescript_tag";
    public static final String POSSCRIPT_TAG = "posscript_tag";
    public static final String PRE_SCRIPT_CODE = "pre_script_code";
    public static final String POS_SCRIPT_CODE = "pos_script_code";
    private static final String PRE_TREE_VIEW = "pretreeview";
    public static final String OPENAPI_SCRIPT = "openapi_script";
    public static final String OPENAPI_SCRIPTAPI="openapi_scriptapi";
    public static final String ADDCHILDENTRY = "addchildentry";
    public static final String SCRIPT_CODE_TAG = "script_code_tag";
    public static final String SCRIPTHELPER="scripthelper";
    public static final String OPENAPI_SCRIPT_HELPER = "openapi_script_helper";
    private static final String BTN_TESTAPI = "testapi";
    private static final String PARAM_TYPE = "type";
    private static final String KEY_ISMUL = "isMul";
    private static final String KEY_RES_ALIAS = "res_alias";
    private static final String KEY_RES_REF = "res_ref";
    private static final String WEBSERVICE_LAB = "webserviceflex";
    private static final String KEY_ISVID = "isvid";
    private static final String OP_INSERTENTRY="insertentry";
    private static final String KEY_ADDRESPCHILDENTRY="addrespchildentry";
    /**
     * Alias rule: a letter first, then only letters, digits or underscores. "a_1" passes, while
     * "1a" and "a-b" fail. matchesName and matchesAllName repeat the same pattern inline.
     */
    private static final String RES_ALIAS_RU = "^[a-zA-Z][a-zA-Z0-9_]*$";
    private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";
    /**
     * String.matches needs the whole value to fit. Only text that opens with '[' and closes with
     * ']', with at least one character between and no line break, counts as the list plugin format
     * in isUseNewVersionPlugin.
     */
    private static final String PLUGIN_MATCH = "\\[.+\\]";
    private static final String GEN_WSDL="genwsdl";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys reach click(), which acts only on the plugin key.
        this.addClickListeners(new String[]{KEY_PLUGIN,FILTER_COLUMN});
        TreeView preTree = getView().getControl(PRE_TREE_VIEW);
        preTree.addTreeNodeClickListener(this);
        // The cast assumes res_ref is an item-class field; beforeF7Select narrows the list that
        // this field opens.
        ItemClassEdit edit = (ItemClassEdit) this.getControl(KEY_RES_REF);
        edit.addBeforeF7SelectListener(this);
        EntryGrid bodyEntries = (EntryGrid) getView().getControl(BODYENTRYENTITY);
        bodyEntries.addCellClickListener(this);
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        // The service type comes from the opener's custom params. A blank value falls back to "3",
        // so the check after it sees a non-blank value.
        Object apiServiceType = formShowParameter.getCustomParam(KEY_APISERVICETYPE);
        getView().setVisible(Boolean.FALSE, new String[]{"bar_apiauthorize"});
        // The ISV is stored on the record and also decides the ISV slot of the URL template.
        String isvId = ISVServiceHelper.getISVInfo().getId();
        getModel().setValue(KEY_ISVID, isvId);
        if (StringUtils.isBlank(apiServiceType)) {
            apiServiceType = "3";
        }
        if(StringUtils.isNotBlank(apiServiceType)){
            getModel().setValue(KEY_APISERVICETYPE, apiServiceType);
            String urlformat = "";
            // Working on a clone keeps the static template intact for later calls. Example: ISV
            // "abc" gives "/v2/abc/{appId}/{servicename}", while the ISV_KINGDEE id leaves slot 1
            // empty and gives "/v2/{appId}/{servicename}".
            String[] urlArr = urlformatArr.clone();
            // The URL template is pre-filled only when the type string equals the ordinal of
            // ApiServiceType.SCRIPT.
            if ((ApiServiceType.SCRIPT.ordinal() + "").equals(apiServiceType)) {
                if (!ISV_KINGDEE.equals(isvId)) {
                    urlArr[1] = "/" + isvId;
                }
                urlformat = String.join("", urlArr);
                getModel().setValue(KEY_URLFORMAT, urlformat);
                Map<String, Object> creMap = formShowParameter.getCustomParams();
                Object paramAppid  = creMap.get(KEY_APPID);
                // An opener that passes appid gets the app set and the URL rebuilt at once. A
                // cusid param also lands in the custom sort field.
                if (StringUtils.isNotBlank(creMap) && (paramAppid) != null) {
                    getModel().setValue(KEY_APPID, paramAppid);
                    updateUrlFormat();
                    Object paramCusid = creMap.get("cusid");
                    if(paramCusid != null){
                        getModel().setValue(KEY_CUSTOM_SORT, paramCusid);
                    }
                }
            }
        }


        Tab tabap = this.getView().getControl(TABAP);
        tabap.activeTab(BODYTAB);
        // Builds the pre-script tree and default header rows before the form is shown.
        buildTwoScriptTree();
        ApiPluginUtil.buildHeader(getModel());
        getModel().setValue("cosmicver", ApiPluginUtil.getCosmicVer());
        // isNew marks an unsaved record; a successful save turns it to "false".
        this.getView().getPageCache().put("isNew","true");
        this.getView().setVisible(Boolean.FALSE, new String[]{"hiddenplugin"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"pvurlformat"});
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Number and app make up the saved URL, so both are locked once a record exists.
        this.getView().setEnable(Boolean.FALSE, new String[]{NUMBER, "appid"});
        Tab tabap = this.getView().getControl(TABAP);
        tabap.activeTab(BODYTAB);
        // The pre-script editor is not bound to the model. setScriptCode copies the stored
        // prescript_tag into it, and setScriptInHiddenParam copies it back on save.
        setScriptCode();
        buildTwoScriptTree();
        ApiPluginUtil.preSetHeader(getModel());
        this.getView().setVisible(false,new String[]{"forbidden"});
        // Loads extension entry data kept for the openapi_scriptapi entity; beforeDoOperation
        // stores it back through beforeSaveSetExtEntry.
        ApiPluginUtil.beforeLoadGetExtEntry(getModel(),OPENAPI_SCRIPTAPI);
        this.getView().setVisible(Boolean.FALSE, new String[]{"hiddenplugin"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"pvurlformat"});
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copy is a new, unsaved record: it takes the current ISV and is marked isNew.
        String isvId = ISVServiceHelper.getISVInfo().getId();
        getModel().setValue(KEY_ISVID, isvId);
        buildTwoScriptTree();
        setScriptCode();
        this.getView().getPageCache().put("isNew","true");
        this.getView().setVisible(Boolean.FALSE, new String[]{"hiddenplugin"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"pvurlformat"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BaseShowParameter showParameter = (BaseShowParameter) getView().getFormShowParameter();
        String type = (String) showParameter.getCustomParam(KEY_APISERVICETYPE);
        if (StringUtils.isEmpty(type)) {
            type = getModel().getValue(KEY_APISERVICETYPE).toString();
        }
        // "0" is the method value that paramPreview and transMapToBodyRows treat as GET. For it,
        // the WebService panel and the add-child button are hidden, and any other method shows
        // them. A null method changes nothing here.
        if(null!=getModel().getValue(HTTPMETHOD)){
            String httpmethod=getModel().getValue(HTTPMETHOD).toString();
            if (httpmethod.equals("0")){
                this.getView().setVisible(Boolean.FALSE, new String[]{WEBSERVICE_LAB, ADDCHILDENTRY});
            }else{
                this.getView().setVisible(Boolean.TRUE, new String[]{WEBSERVICE_LAB, ADDCHILDENTRY});
            }
        }
        // initParamType calls toString on the HTTP method, so it depends on that value being set.
        initParamType(PARAMTYPE, DataType.getScriptDataType());
        ApiPluginUtil.bodyOrQueryTabVisible(getView());
        initParamType(PARAMTYPE, DataType.getScriptDataType());
        initParamType(RESPPARAMTYPE, DataType.getScriptDataType());
        // The test button is hidden when the JVM property env.type is "prod".
        if ("prod".equals(System.getProperty("env.type"))) {
            getView().setVisible(Boolean.FALSE, new String[]{BTN_TESTAPI});
        }
    }

    private void openTestApiForm(){
        // Serialises the current body entry to formatted JSON through CustomApiUtil and opens the
        // test dialog with it. It also passes the URL template, the three WebService fields and a
        // GET flag. The service type it sends is CUSTOM's operation value.
        String httpMethod = (String) getModel().getValue(HTTPMETHOD);
        String inputParam = (String) getModel().getValue(INPUTPARAM);
        String outputParam = (String) getModel().getValue(OUTPUTPARAM);
        String nameSpace = (String) getModel().getValue(NAMESPACE);
        String  jsonStr = null;
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(BODYENTRYENTITY);
        Object resultObj =  CustomApiUtil.getCustomParams(BODYENTRYENTITY, dynamicObjects);
        jsonStr = JsonUtil.format(resultObj);
        Map<String, Object> param =new HashMap<>(6);
        param.put("preData", jsonStr);
        param.put("isGetMethod", "0".equals(httpMethod)?true:false);
        param.put("preUrl", getModel().getValue(KEY_URLFORMAT));
        param.put("apiServiceType",ApiServiceType.CUSTOM.getOperation());
        param.put(INPUTPARAM, inputParam);
        param.put(OUTPUTPARAM, outputParam);
        param.put(NAMESPACE, nameSpace);
        FormOpener.showApiTestForm(OpenApiScriptApiFormPlugin.this, ResManager.loadKDString("API测试","OpenApiScriptApiFormPlugin_20",BOS_OPEN_FORMPLUGIN),param,null);
    }

    /**
     * Shared by the body and response previews. entryKey picks the entry that is serialised, and
     * previewType tells the preview form which entry it got.
     */
    private void paramPreview(String entryKey){
        String httpMethod = (String) getModel().getValue(HTTPMETHOD);
        String inputParam = (String) getModel().getValue(INPUTPARAM);
        String outputParam = (String) getModel().getValue(OUTPUTPARAM);
        String nameSpace = (String) getModel().getValue(NAMESPACE);
        Map<String, Object> param =new HashMap<>(8);
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(entryKey);
        String  jsonStr = null;
        Object resultObj = CustomApiUtil.getCustomParams(entryKey,dynamicObjects);
        jsonStr = JsonUtil.format(resultObj);
        param.put("preData", jsonStr);
        // The flag is true only for a GET body preview. For example, GET with respentryentity
        // yields false.
        boolean isBody = "0".equals(httpMethod) && entryKey.equalsIgnoreCase(BODYENTRYENTITY) ? Boolean.TRUE : Boolean.FALSE;
        param.put("isGetMethod",isBody);
        param.put("preUrl", getModel().getValue(KEY_URLFORMAT));
        param.put("apiServiceType",ApiServiceType.CUSTOM.getOperation());
        param.put("previewType", entryKey);
        param.put(INPUTPARAM, inputParam);
        param.put(OUTPUTPARAM, outputParam);
        param.put(NAMESPACE, nameSpace);
        FormOpener.showForm(this, "openapi_struct_preview", ResManager.loadKDString("数据预览","OpenApiScriptApiFormPlugin_19",BOS_OPEN_FORMPLUGIN), param, null);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) throws KDException {
        super.beforeDoOperation(args);
        try {
            // Only operations backed by AbstractOperate are inspected; other sources pass through
            // untouched.
            if (args.getSource() instanceof AbstractOperate) {
                AbstractOperate operate = (AbstractOperate) args.getSource();
                String operateKey = operate.getOperateKey();
                if ("save".equals(operateKey)) {
                    // The ownership check is skipped only when every property change since opening
                    // was one that ApiPluginUtil.isSaveIgnoreIsvId accepts; propertyChanged
                    // maintains this flag.
                    if (!"true".equals(getView().getPageCache().get("isSaveIgnoreIsvId"))) {
                        ApiPluginUtil.checkIsKingdee(getModel());
                    }
                    // From here on, any check can throw; the catch blocks below cancel the save
                    // and show the message.
                    this.saveApiOperation(args);
                    ApiPluginUtil.checkHeaderBeforeSave(getModel());

                    //第一步、校验
                    matchesAllName();
                    // Runs after the name checks and writes the editor text into prescript_tag, so
                    // the saved record holds the latest pre-script.
                    setScriptInHiddenParam();
                    ApiPluginUtil.checkCycleRef(args, getModel(), getView());
                    // A null version becomes "" before matching, so matchCosmicVer never receives
                    // null.
                    String ver = getModel().getValue("cosmicver") == null ? "" : getModel().getValue("cosmicver").toString();
                    ApiPluginUtil.matchCosmicVer(ver, this.getView());
                    String pluginInfoStr = (String) getModel().getValue(KEY_PLUGIN);
                    // getAppId throws OpenApiException when no app is chosen. The generic catch
                    // then cancels the save.
                    String appId = this.getAppId();
                    ApiPluginUtil.checkPlugin(appId, "", pluginInfoStr, args,this.getView(),this.getModel());
                    //第二步、处理路径变量
                    PathvariablePluginUtil.handlePvUrlformat(getModel(),this.getView(),"openapi_scriptapi");
                    // Stores the extension entry data before the save goes ahead; afterLoadData
                    // reads it back.
                    ApiPluginUtil.beforeSaveSetExtEntry(this.getModel(),OPENAPI_SCRIPTAPI);

                } else if ("close".equals(operateKey)) {
                    // Clearing the dirty flag lets the form close without an unsaved-changes
                    // prompt.
                    getModel().setDataChanged(false);
                }else if(OP_INSERTENTRY.equals(operateKey)){
                    TreeEntryGrid body = (TreeEntryGrid) getControl(BODYENTRYENTITY);
                    // A child body row may only be added under Struct rows. Each selected
                    // non-Struct row shows a tip and cancels, so two bad rows show two tips.
                    for(int i:body.getSelectRows()){
                        Object type = getModel().getValue(PARAMTYPE, i);
                        if(null == type || !type.equals(DataType.STRUCT.type())){
                            this.getView().showTipNotification(ResManager.loadKDString("参数类型必须为‘Struct’","OpenApiScriptApiFormPlugin_0",BOS_OPEN_FORMPLUGIN));
                            args.setCancel(true);
                        }
                    }
                } else if(KEY_ADDRESPCHILDENTRY.equals(operateKey)){
                    TreeEntryGrid resp = (TreeEntryGrid) getControl(RESPENTRYENTITY);
                    // Same Struct-only rule for child rows in the response tree.
                    for(int i:resp.getSelectRows()){
                        Object type = getModel().getValue(RESPPARAMTYPE, i);
                        if(null == type || !type.equals(DataType.STRUCT.type())){
                            this.getView().showTipNotification(ResManager.loadKDString("参数类型必须为‘Struct’","OpenApiScriptApiFormPlugin_0",BOS_OPEN_FORMPLUGIN));
                            args.setCancel(true);
                        }
                    }
                }else if ("deleteheaderentry".equalsIgnoreCase(operateKey)){
                    EntryGrid headerEntry = (EntryGrid)getControl(KEY_HEADER_ENTRY);
                    ApiPluginUtil.beforeDeleteHeader(headerEntry,this.getModel(), args,this.getView());
                } else if (GEN_WSDL.equals(operateKey)){
                    // Checks namespace, input and output params before genwsdl runs; a failure
                    // cancels the export.
                    WsdlExportUtil.checkWebserviceInfo((String) getModel().getValue(NAMESPACE), (String) getModel().getValue(INPUTPARAM), (String) getModel().getValue(OUTPUTPARAM));
                }
            }
        }catch (KDException e) {
            args.setCancel(true);
            getView().showErrorNotification(e.getMessage());
        }catch (Exception e) {
            args.setCancel(true);
            FormOpener.showErrorMessage(this.getView(),e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        try{
            if (BODYPREVIEW.equals(opKey)) {
                paramPreview(BODYENTRYENTITY);
            }else if (RESPPREVIEW.equals(opKey)) {
                paramPreview(RESPENTRYENTITY);
            } else if("close".equals(opKey)){
                // A primary key of "0" means nothing was saved, so the parent list is told not to
                // refresh.
                if ("0".equals(getModel().getDataEntity().getPkValue().toString())) {
                    this.getView().returnDataToParent("norefresh");
                }
            }else if("save".equals(opKey)&&args.getOperationResult().isSuccess()){
                //清空ACL缓存
                String url = (String) getModel().getValue(KEY_URLFORMAT);
                ApilAclManager.removeApiAclModel(url);
                // After the first save the number is locked, matching the rule afterLoadData
                // applies.
                getView().setEnable(false, new String[]{NUMBER});
                this.getView().getPageCache().put("isNew", "false");
            } else if (JSONIMPORT_BODY.equals(opKey)) {
                Map<String, Object> params = new HashMap<>();
                // rows tells the import dialog how many body rows already exist. Its data returns
                // to closedCallBack under the action id bodyJson, which replaces the whole entry.
                params.put("rows", getModel().getEntryEntity(BODYENTRYENTITY).size());
                FormOpener.showForm(this, "openapi_import_json", null, params, "bodyJson");
            } else if (JSONIMPORT_RESP.equals(opKey)) {
                Map<String, Object> params = new HashMap<>();
                // Response import works the same way and returns under respJson.
                params.put("rows", getModel().getEntryEntity(RESPENTRYENTITY).size());
                FormOpener.showForm(this, "openapi_import_json", null, params, "respJson");
            } else if ("forbidden".equals(opKey) && args.getOperationResult().isSuccess()){
                String url = (String) getModel().getValue(KEY_URLFORMAT);
                ApilAclManager.removeApiAclModel(url);
            }else if ("publish".equals(opKey) && args.getOperationResult().isSuccess()){
                String url = (String) getModel().getValue(KEY_URLFORMAT);
                ApilAclManager.removeApiAclModel(url);
            }else if (GEN_WSDL.equals(opKey)){
                String urlformat=(String) getModel().getValue("urlformat");
                // Path variables are swapped for their example values before the URL is built. For
                // example, a template "/v2/fi/getOrder" becomes "<ctx>kapi/v2/fi/getOrder?wsdl",
                // where <ctx> is the client context path.
                urlformat = PathvariablePluginUtil.replaceUrlPathVariableToExample(this.getModel(),urlformat);
                String url = RequestContext.get().getClientFullContextPath() + "kapi" + urlformat + "?wsdl";
                WsdlExportUtil.exportWsdl(getView(),url,RequestContext.get().getGlobalSessionId(),(String) getModel().getValue(NUMBER));
            }else if ("upbodyentry".equals(opKey) || "downbodyentry".equals(opKey)) {
                // Moving body rows rebuilds the URL, as afterDeleteRow does for deletions.
                updateUrlFormat();
            }
        }catch (KDException e) {
            getView().showErrorNotification(e.getMessage());
        }catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(),e);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        if(entryName.equals(BODYENTRYENTITY)||entryName.equals(RESPENTRYENTITY)){
            // Only the first added row gets a level. It is one more than the level of the row
            // whose primary key equals the new row's pid, or 1 when no row matches, as for
            // top-level rows. Example: a child added under a body row at level 2 gets body_level
            // 3.
            DynamicObject pRow = getModel().getEntryRowEntity(entryName, e.getRowDataEntities()[0].getRowIndex());
            DynamicObjectCollection entrys = getModel().getEntryEntity(entryName);
            int level = 1;
            for(DynamicObject row:entrys){
                if(row.getPkValue().equals(pRow.get(PID))){
                    level = entryName.equals(BODYENTRYENTITY)? (row.getInt(BODY_LEVEL) + 1):(row.getInt(RESP_LEVEL) + 1);
                    break;
                }
            }
            getModel().setValue(entryName.equals(BODYENTRYENTITY)? BODY_LEVEL:RESP_LEVEL, level, e.getRowDataEntities()[0].getRowIndex());
            return;
        }
    }

    /**
     * Returns obj unchanged when it is given. Otherwise it returns the JSON text of the data
     * type's default, with dates written as formatted text rather than as numbers.
     */
    private Object setDefaultValue(String dateType, Object obj) {
        if (obj != null) {
            return obj;
        }
        return JSON.toJSONString(DataType.getDefaultValue(dateType), SerializerFeature.WriteDateUseDateFormat);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object object = event.getReturnData();
        // Closing the test dialog always hides the test panel, before the return data is looked
        // at.
        if (event.getActionId().equals("openapi_testapi_l")) {
                this.getView().setVisible(false, new String[]{"flex_test"});
        }
        // Dialogs closed without data stop here, so the entries stay untouched.
        if (object == null) return;
        try {
            // The unchecked cast requires every data-returning dialog handled below to return a
            // Map.
            Map<String, Object> reMap = (Map<String, Object>)object;
            String actionId = event.getActionId();
            if (event.getActionId().equals("bodyJson")) {
                // Import replaces the body entry. Starting from pid 0 and level 0 makes the top
                // keys level-1 rows.
                getModel().deleteEntryData(BODYENTRYENTITY);
                transMapToBodyRows(reMap, 0,0);
            } else if ("pluginRegister".equals(actionId)) {
                // An empty map leaves the plugin field as it was. Otherwise the "value" list is
                // stored as JSON text, the format that isUseNewVersionPlugin recognises.
                if (!reMap.isEmpty()) {
                    List<Map<String, Object>> pluginList = (List<Map<String, Object>>) reMap.get("value");
                    getModel().setValue(KEY_PLUGIN, SerializationUtils.toJsonString(pluginList));
                }
            } else {
                // Any other action id that returns data is handled as a response JSON import and
                // replaces the response entry.
                getModel().deleteEntryData(RESPENTRYENTITY);
                transMapToRespRows(reMap, 0,0);
            }
        }catch (OpenApiException e) {
            this.getView().showErrorNotification(e.getMessage());
        }catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(),e);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Answering yes to "apitest" first creates the unit-test app and then opens the test form.
        if (evt.getCallBackId().equals("apitest")) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                OpenApiTestUtil util = new OpenApiTestUtil();
                util.createUnittestApp();
                openTestApiForm();
            }
        }else if(evt.getCallBackId().equals("update_api")  && evt.getResult() == MessageBoxResult.Yes){
            // Runs save through invokeOperation, so beforeDoOperation performs its full set of
            // checks again.
            this.getView().invokeOperation("save", OperateOption.create());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().equals(BTN_TESTAPI)) {
            openTestApiForm();
        }else if(evt.getItemKey().equals("callbackurl")){
            ApiPluginUtil.callbackUrl(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        // A click on the plugin field opens the plugin picker as a modal. Its result comes back to
        // closedCallBack as pluginRegister.
        if(KEY_PLUGIN.equals(control.getKey())){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ide_plugins");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "pluginRegister"));
            String plugins = (String) getModel().getValue(KEY_PLUGIN);
            //设置应用id
            DynamicObject app = (DynamicObject) getModel().getValue(KEY_APPID);
            // The app filter and the webapi script filter are passed only when the selected app
            // has an id.
            if(StringUtils.isNotBlank(app)){
                String bizAppId = app.getString(ID);
                if(StringUtils.isNotBlank(bizAppId)){
                    formShowParameter.setCustomParam("bizappid",bizAppId);
                    formShowParameter.setCustomParam("scriptfiltertype","webapi");
                }
            }
            // The current plugins are handed to the picker only when they are already in the JSON
            // list format.
            if(isUseNewVersionPlugin() && StringUtils.isNotBlank(plugins)){
                formShowParameter.setCustomParam("value",SerializationUtils.fromJsonString(plugins,List.class));
            }

            this.getView().showForm(formShowParameter);
        }
    }

    private boolean isUseNewVersionPlugin(){
        String pluginInfoStr = (String) getModel().getValue(KEY_PLUGIN);
        // Blank counts as the new format, so a fresh record uses the list picker. Example:
        // "[{...}]" is true and "com.x.Plugin" is false.
        return StringUtils.isBlank(pluginInfoStr) || pluginInfoStr.matches(PLUGIN_MATCH);
    }

    //改变事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // The flag starts absent. The first change to a property that isSaveIgnoreIsvId accepts
        // sets "true", and any other change sets "false"; the guard stops "false" from going back
        // to "true". So an ignored field changed first and the number changed later leave "false".
        if (ApiPluginUtil.isSaveIgnoreIsvId(propName)){
            if(!"false".equals(this.getView().getPageCache().get("isSaveIgnoreIsvId"))){
                this.getView().getPageCache().put("isSaveIgnoreIsvId", "true");
            }
        }else {
            this.getView().getPageCache().put("isSaveIgnoreIsvId", "false");
        }
        if(KEY_APPID.equals(propName)){
            updateUrlFormat();
        } else if(NUMBER.equals(propName)){
            // The URL is rebuilt only if the new number passes validateNumberAndUrlFormat; a
            // rejected number leaves the URL as it was.
            if(ApiPluginUtil.validateNumberAndUrlFormat(null,this)){
                updateUrlFormat();
            }
        } else if(HTTPMETHOD.equals(propName)){
            if(null!=getModel().getValue(HTTPMETHOD)){
                String httpmethod=getModel().getValue(HTTPMETHOD).toString();
                if(httpmethod.equals("0")){
                    this.getView().setVisible(Boolean.FALSE, new String[]{WEBSERVICE_LAB, ADDCHILDENTRY});
                    // 切换GET时清空body参数
                    getModel().deleteEntryData(BODYENTRYENTITY);
                }else{
                    this.getView().setVisible(Boolean.TRUE, new String[]{WEBSERVICE_LAB, ADDCHILDENTRY});
                }
            }
            initParamType(PARAMTYPE, DataType.getScriptDataType());
            ApiPluginUtil.bodyOrQueryTabVisible(getView());
            // A method change can alter the URL, so it is recomputed here.
            updateUrlFormat();
        } else if(PARAMTYPE.equals(propName) || RESPPARAMTYPE.equals(propName)){
            // A type change overwrites the example of the focused row with that type's JSON
            // default, as built by setDefaultValue.
            ChangeData changeData = e.getChangeSet()[0];
            String type = DataUtil.s(changeData.getNewValue());
            if(StringUtils.isNotEmpty(type)) {
                getModel().setValue((PARAMTYPE.equals(propName)) ? EXAMPLE : RESPEXAMPLE, setDefaultValue(type, null));
            }
        } else if(EXAMPLE.equals(propName) || RESPEXAMPLE.equals(propName)){
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            // Empty examples are not checked.
            if(kd.bos.util.StringUtils.isEmpty(newValue)) return;
            String dataTypeName = EXAMPLE.equals(propName) ? PARAMTYPE : RESPPARAMTYPE;
            String dataType = changeData.getDataEntity().getString(dataTypeName);
            if(StringUtils.isNotEmpty(dataType)) {
                DataType type = DataType.getByType(dataType);
                try {
                    // The example must parse as JSON and pass the type's validator. On any
                    // exception the cell is cleared at its own row, and the tip shows the type's
                    // default as JSON.
                    type.validator(JSON.parse(newValue));
                }catch (Exception exception){
                    String str = JSON.toJSONString(type.defaultValue(), SerializerFeature.WriteDateUseDateFormat);
                    getModel().setValue(propName, null, changeData.getRowIndex());
                    getView().showTipNotification(String.format(ResManager.loadKDString("示例数据格式错误, 正确格式为: %1$s","OpenApiScriptApiFormPlugin_3",BOS_OPEN_FORMPLUGIN),str));
                }
            }
        } else if(PARAMNAME.equals(propName)){
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            // The focused row is treated as the edited one. checkRepName clears a duplicate among
            // siblings, while matchesName only warns.
            int rowIndex = getModel().getEntryCurrentRowIndex(BODYENTRYENTITY);
            if(null != newValue){
                checkRepName(BODYENTRYENTITY,PARAMNAME,newValue,rowIndex);
                matchesName(newValue);
            }
        } else if(RESPPARAMNAME.equals(propName)){
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            int rowIndex = getModel().getEntryCurrentRowIndex(RESPENTRYENTITY);
            if(null != newValue){
                checkRepName(RESPENTRYENTITY,RESPPARAMNAME,newValue,rowIndex);
                matchesName(newValue);
            }
        } else if(KEY_RES_REF.equals(propName)){
            if(null!=getModel().getValue(KEY_RES_REF)) {
                DynamicObject ref = (DynamicObject) getModel().getValue(KEY_RES_REF);
                // The alias is the referenced API's number with '/' replaced by '_', so
                // "fi/getOrder" becomes "fi_getOrder". Clearing the reference clears the alias.
                getModel().setValue(KEY_RES_ALIAS, (ref.getString("number").replace('/','_')));
            }else{
                getModel().setValue(KEY_RES_ALIAS,"");
            }
        } else if(KEY_RES_ALIAS.equals(propName)){
            //校验别名命名规则
            String res_alias  = ( String)getModel().getValue(KEY_RES_ALIAS);
            // A bad alias is only reported here. matchesAllName blocks it at save, and
            // checkRecName clears duplicates right away.
            if(StringUtils.isNotBlank(res_alias) && !res_alias .matches(RES_ALIAS_RU)){
                getView().showErrorNotification(ResManager.loadKDString("“别名”不符合规则（不能已数字开头，只能包含字母、数字、下划线）。","OpenApiScriptApiFormPlugin_4",BOS_OPEN_FORMPLUGIN));
            }
            int rowIndex = getModel().getEntryCurrentRowIndex(RESOURCEENTITY);
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            if(null != newValue){
                checkRecName(RESOURCEENTITY,KEY_RES_ALIAS,newValue,rowIndex);
            }
        }else if(HEADERNAME.equals(propName)){
            String newVar = DataUtil.s(e.getChangeSet()[0].getNewValue());
            ApiPluginUtil.dealHeaderWhenChanged(getModel(), this.getView(), newVar);
        }else if("cosmicver".equals(propName)){
            try {
                // A version mismatch only shows a notification here; save checks it again and
                // blocks there.
                ApiPluginUtil.matchCosmicVer(DataUtil.s(e.getChangeSet()[0].getNewValue()), this.getView());
            }catch (Exception ex){
                getView().showErrorNotification(ex.getMessage());
            }
        }else if("ispathvariable".equals(propName)){
            //URL前处理。路径变量
            if((Boolean) getModel().getValue("ispathvariable")){
                try {
                    PathvariablePluginUtil.checkPvButInvalid(getModel());
                }catch (Exception exception){
                    getView().showTipNotification(exception.getMessage());
                }
            }
            updateUrlFormat();
        }
    }


    /**
     * Fills the combo with every script data type, using the type string as both value and
     * caption. For the body type control under GET, Struct and Any are left out; the response list
     * always gets the full set.
     */
    private void initParamType(String controlName, EnumSet<DataType> excludes){
        ComboEdit combo = this.getView().getControl(controlName);
        EnumSet<DataType> dataTypes = DataType.getScriptDataType();
        List<ComboItem> items = new ArrayList(dataTypes.size());
        String httpmethod=getModel().getValue(HTTPMETHOD).toString();
        for (DataType dataType : dataTypes) {
            if(httpmethod.equals("0") && controlName.equals(PARAMTYPE)){
                if(dataType.type().equals(DataType.STRUCT.type()) || dataType.type().equals(DataType.ANY.type())){
                    continue;
                }
            }
            ComboItem item = new ComboItem();
            item.setValue(dataType.type());
            item.setCaption(new LocaleString(dataType.type()));
            items.add(item);
        }
        combo.setComboItems(items);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt){
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if(BTN_TESTAPI.equals(key)) {

            // The primary key is cast to Long. A value of 0 or less means the API was never saved,
            // so testing is refused.
            Long pk = (Long) this.getModel().getDataEntity().getPkValue();
            if(pk <=0){
                getView().showTipNotification(ResManager.loadKDString("请先保存API。","OpenApiScriptApiFormPlugin_5",BOS_OPEN_FORMPLUGIN));
                evt.setCancel(true);
                return;

            }
            String enable = this.getModel().getDataEntity().getString(STATUS);
            // A disabled API cannot be tested either; only then does createTest3rdApp run.
            if(ApiStatus.DISABLE.getCode().equals(enable)){
                getView().showTipNotification(ResManager.loadKDString("禁用状态无法测试。","OpenApiScriptApiFormPlugin_6",BOS_OPEN_FORMPLUGIN));
                evt.setCancel(true);
                return;
            }
            ApiPluginUtil.createTest3rdApp(evt,this);
        }else if("bar_save".equals(key)){
            // The save button first asks for confirmation; a yes comes back through
            // confirmCallBack as update_api.
            ApiPluginUtil.confirmBeforeSave(this.getView(),evt);
        }
    }

    /**
     * Fills the template slots from the ISV, the app number and the service number. Any slot
     * without a value keeps its placeholder. Example: ISV "abc", app "fi" and number "getOrder"
     * give "/v2/abc/fi/getOrder". With the ISV_KINGDEE id and no app, it gives
     * "/v2/{appId}/getOrder".
     */
    private void updateUrlFormat(){
        String isvId = ISVServiceHelper.getISVInfo().getId();
        String[] urlFormatClone = urlformatArr.clone();
        DynamicObject bizApp = (DynamicObject)getModel().getValue(KEY_APPID);
        String appId = null;
        if(bizApp != null) {
            appId = bizApp.getString(NUMBER);
        }
        String serviceName = (String) getModel().getValue(KEY_NUMBER);
        if (!ISV_KINGDEE.equalsIgnoreCase(isvId)) {
            urlFormatClone[1] = "/" + isvId;
        }
        if (StringUtil.isNotEmpty(appId)) {
            urlFormatClone[2] = "/" + appId;
        }
        if (StringUtil.isNotEmpty(serviceName)) {
            urlFormatClone[3] = "/" + serviceName;
        }
        // splicePathVariable gets the joined path and the model and returns the final template.
        String urlFormat = PathvariablePluginUtil.splicePathVariable(String.join("", urlFormatClone),this.getModel());
        getModel().setValue(KEY_URLFORMAT, urlFormat);
    }

    //保存事件
    private void saveApiOperation(BeforeDoOperationEventArgs evt) {
        // Receives the event, so the number and URL check can cancel the save itself.
        ApiPluginUtil.validateNumberAndUrlFormat(evt,this);
    }

    private void setScriptInHiddenParam(){
        CodeEdit preEdit = this.getView().getControl(PRE_SCRIPT_CODE);
        String preCode = preEdit.getText();
        // A null editor text leaves the stored pre-script unchanged.
        if(preCode != null){
            getModel().setValue(PRESCRIPT_TAG,preCode);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        if(arg0.getProperty().getName().equals(KEY_RES_REF)){
            ListShowParameter showParameter = (ListShowParameter)arg0.getFormShowParameter();
            // The base list holds non-"D" status, version "2" APIs.
            QFilter qFilter = new QFilter(STATUS,"!=","D").and(new QFilter("version","=","2"));
            Object pk = getModel().getDataEntity().getPkValue();
            // For a saved record, the list excludes this API and every API whose resources already
            // reference it, so the list cannot offer an API that already references this one.
            if(null != pk && (Long)pk > 0){
                QFilter qFilter1 = new QFilter("id","!=",pk);
                qFilter = qFilter.and(qFilter1);
                DynamicObjectCollection collection = QueryServiceHelper.query(OPENAPI_SCRIPTAPI,
                        "id",new QFilter("resourceentity.res_ref.Id","=",pk).toArray());
                if(collection.size() > 0){
                    List<Long> ids = collection.stream().map(it->it.getLong("id")).collect(Collectors.toList());
                    qFilter.and(new QFilter("id", "not in", ids));
                }
            }
            DynamicObjectCollection resources = getModel().getEntryEntity(RESOURCEENTITY);
            if(resources.size() > 0){
                // Rows already referenced in this entry are excluded. Empty references read as 0
                // and are dropped first.
                List<Long> refIds = resources.stream().map(it->it.getLong("res_ref.Id"))
                        .filter(it -> !it.equals(0L)).collect(Collectors.toList());
                if(CollectionUtil.isNotEmpty(refIds)) {
                    qFilter.and(new QFilter("Id", "not in", refIds));
                }
            }

            // Lists of the operation entity only add a type "0" filter.
            if(showParameter.getBillFormId().equals(ApiServiceType.OPERATION.getEntityName())){
                qFilter.and(new QFilter(KEY_APISERVICETYPE,"=","0"));
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }else{//标准API或者已经开发的api过滤掉
                // Any other entity is shown as a bos_listf7 list over the operation entity. The
                // filter keeps type "3" for the script entity and "2" for the custom entity. When
                // the F7 was opened by a click, the default list is cancelled and this one is
                // shown instead.
                showParameter.setFormId("bos_listf7");
                if(showParameter.getBillFormId().equals(ApiServiceType.SCRIPT.getEntityName())){
                    qFilter.and(new QFilter(KEY_APISERVICETYPE,"=","3"));
                }else if(showParameter.getBillFormId().equals(ApiServiceType.CUSTOM.getEntityName())){
                    qFilter.and(new QFilter(KEY_APISERVICETYPE,"=","2"));
                }
                showParameter.setBillFormId(ApiServiceType.OPERATION.getEntityName());
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                if(arg0.getSourceMethod().equals("click")) {
                    arg0.setCancel(true);
                    this.getView().showForm(showParameter);
                }
            }
        }
    }
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String parentFormId = "";
        // Only a parent of form openapi_apilist_tmp is told to refresh or not. An unsaved record,
        // with key "0", returns "norefresh", and a saved one returns "refresh".
        if(null != this.getView().getParentView()){
            parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
        }
        if(parentFormId.equals("openapi_apilist_tmp")){
            if ("0".equals(getModel().getDataEntity().getPkValue().toString())) {
                this.getView().returnDataToParent("norefresh");
            } else {
                this.getView().returnDataToParent("refresh");
            }
        }
        // Turning off the data-change check closes without the unsaved-changes prompt.
        e.setCheckDataChange(false);
    }

    private void setScriptCode(){
        CodeEdit preEdit = this.getView().getControl(PRE_SCRIPT_CODE);
        Object preCode  = getModel().getValue(PRESCRIPT_TAG);
        // A null stored script leaves the editor text as it is.
        if(preCode != null){
            preEdit.setText(preCode.toString());
        }
    }

    private void buildScriptTree(TreeView tv,DynamicObjectCollection collection){
        // Clears the tree first, so rebuilding replaces the nodes instead of adding duplicates. It
        // then adds one root built by TreeNodeUtil and filled with the scripts grouped by
        // getAllScript.
        tv.deleteAllNodes();
        TreeNode root = TreeNodeUtil.buildScriptSortTree();
        Map<String, List<DynamicObject>> allScript = TreeNodeUtil.getAllScript(collection);
        TreeNodeUtil.addScriptIntoTree(root, allScript);
        tv.addNode(root);
        this.getView().updateView();
    }

    public void treeNodeClick(TreeNodeEvent e) {
        Control control = (Control)e.getSource();
        // Only node ids containing "leaf" are scripts; the rest of the id after "leaf_" is the
        // openapi_script primary key.
        if(null != e.getNodeId() && !"".equals(e.getNodeId().toString()) && e.getNodeId().toString().contains("leaf")) {
            String id = e.getNodeId().toString().replace("leaf_","");
            QFilter[] qFilters = QFilterUtil.builder().put("id","=",Long.valueOf(id)).build();
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("openapi_script","Id,script_code_tag",qFilters);
            if(control.getKey().equals(PRE_TREE_VIEW)){
                CodeEdit preEdit = this.getView().getControl(PRE_SCRIPT_CODE);
                // Falls back to the stored prescript_tag when the editor has no text. A new line
                // is added only between non-empty code and the script, so "a()" plus "b()" becomes
                // "a()\nb()".
                String value = getModel().getValue(PRESCRIPT_TAG)!= null? getModel().getValue(PRESCRIPT_TAG).toString():"";
                String code = preEdit.getText() == null ? value:preEdit.getText();
                if(!"".equals(code)){
                    code = code + "\n";
                }
                preEdit.setText(code + dynamicObject.getString(SCRIPT_CODE_TAG));
            }
        }

    }

    /**
     * Loads all scripts once and builds the pre-script tree from them.
     */
    private void buildTwoScriptTree(){
        TreeView tv1 = this.getView().getControl(PRE_TREE_VIEW);
        DynamicObjectCollection collection = TreeNodeUtil.getAllScript();
        buildScriptTree(tv1,collection);
    }

    /**
     * Adds one body row per map key, with the key as both name and description, then recurses into
     * Struct values. Example: {"user":{"id":1}} gives a level-1 Struct row "user" with example
     * "-", and under it a level-2 Integer row "id" with example 1.
     */
    private void transMapToBodyRows(Map<String, Object> reMap,long pid, int level){
        for (Map.Entry<String, Object> entry : reMap.entrySet()) {
            DynamicObjectType type = getModel().getEntryEntity(BODYENTRYENTITY).getDynamicObjectType();
            DynamicObject row = new DynamicObject(type);
            // pid is set only for nested rows; top-level rows keep no parent.
            if(pid > 0){
                row.set(PID, pid);
            }
            row.set(PARAMNAME, entry.getKey());
            row.set(BODYPARAMDES, entry.getKey());
            // Under GET, transValueToType is told to reject nested objects, so importing nested
            // JSON fails with a KDBizException.
            boolean isGet = getModel().getValue(HTTPMETHOD).equals("0");
            Map<String, Object> typeInfo = transValueToType(entry.getValue(),isGet);
            if(typeInfo.get(PARAM_TYPE).equals(DataType.STRUCT.type())){
                row.set(EXAMPLE,"-");
            }else if(typeInfo.get(PARAM_TYPE).equals(DataType.STRING.type())){
                // String examples are wrapped in quotes, so the example check in propertyChanged
                // can parse them as a JSON string.
                row.set(EXAMPLE,"\"" + entry.getValue() +"\"");
            }else{
                row.set(EXAMPLE,entry.getValue());
            }
            row.set(PARAMTYPE, typeInfo.get(PARAM_TYPE));
            int rowIndex = getModel().createNewEntryRow(BODYENTRYENTITY, row);
            getModel().setValue(REQMULVALUE,typeInfo.get(KEY_ISMUL), rowIndex);
            getModel().setValue(BODY_LEVEL, level+1, rowIndex);
            if (typeInfo.get(PARAM_TYPE).equals(DataType.STRUCT.type())) {
                // For a list of objects, only the first element gives the child rows. Example:
                // [{"a":1},{"b":2}] creates only "a".
                if(entry.getValue() instanceof List){
                    transMapToBodyRows((Map<String, Object>) ((List)entry.getValue()).get(0),(Long)row.getPkValue(), row.getInt(BODY_LEVEL));
                }else{
                    transMapToBodyRows((Map<String, Object>) entry.getValue(),(Long)row.getPkValue(), row.getInt(BODY_LEVEL));
                }
            }
        }
    }

    /**
     * Same expansion as transMapToBodyRows, but for the response tree. It always passes false to
     * transValueToType, so nested objects are allowed here for any method.
     */
    private void transMapToRespRows(Map<String, Object> reMap,long pid, int level ){
        for (Map.Entry<String, Object> entry : reMap.entrySet()) {
            DynamicObjectType type = getModel().getEntryEntity(RESPENTRYENTITY).getDynamicObjectType();
            DynamicObject row = new DynamicObject(type);
            if(pid > 0){
                row.set(PID, pid);
            }
            row.set(RESPPARAMNAME, entry.getKey());
            row.set(RESPDES, entry.getKey());
            Map<String, Object> typeInfo = transValueToType(entry.getValue(),false);
            if(typeInfo.get(PARAM_TYPE).equals(DataType.STRUCT.type())){
                row.set(RESPEXAMPLE,"-");
            }else if(typeInfo.get(PARAM_TYPE).equals(DataType.STRING.type())){
                row.set(RESPEXAMPLE,"\"" + entry.getValue() + "\"");
            }else{
                row.set(RESPEXAMPLE,entry.getValue());
            }
            row.set(RESPPARAMTYPE, typeInfo.get(PARAM_TYPE));
            int rowIndex = getModel().createNewEntryRow(RESPENTRYENTITY, row);
            getModel().setValue(RESPMULVALUE,typeInfo.get(KEY_ISMUL), rowIndex);
            getModel().setValue(RESP_LEVEL,level + 1,rowIndex);
            if (typeInfo.get(PARAM_TYPE).equals(DataType.STRUCT.type())) {
                if(entry.getValue() instanceof List){
                    transMapToRespRows((Map<String, Object>) ((List)entry.getValue()).get(0),(Long)row.getPkValue(),row.getInt(RESP_LEVEL));
                }else {
                    transMapToRespRows((Map<String, Object>) entry.getValue(),(Long)row.getPkValue(),row.getInt(RESP_LEVEL));
                }
            }
        }
    }

    /**
     * Maps a JSON value to a parameter type and a multi-value flag. "true" and "false" strings and
     * Booleans become Boolean, other strings become String, and an Integer becomes Integer. A Map
     * becomes Struct, or throws when child is true. Any other class, such as Long or BigDecimal,
     * becomes Any.
     */
    private Map<String, Object> transValueToType(Object value, boolean child){
        Map<String, Object> re = new HashMap<>(2);
        if (value instanceof String) {
            if(value.equals("false") || value.equals("true")){
                re.put(PARAM_TYPE, DataType.BOOLEAN.type());
                re.put(KEY_ISMUL, false);
                return re;
            }else {
                re.put(PARAM_TYPE, DataType.STRING.type());
                re.put(KEY_ISMUL, false);
                return re;
            }
        }
        if (value instanceof Integer) {
            re.put(PARAM_TYPE, DataType.INTEGER.type());
            re.put(KEY_ISMUL, false);
            return re;
        }
        if (value instanceof Boolean) {
            re.put(PARAM_TYPE, DataType.BOOLEAN.type());
            re.put(KEY_ISMUL, false);
            return re;
        }
        if (value instanceof Map) {
            if(child){
                throw new KDBizException(ResManager.loadKDString("GET请求不允许有子行。","OpenApiScriptApiFormPlugin_10",BOS_OPEN_FORMPLUGIN));
            }
            re.put(PARAM_TYPE, DataType.STRUCT.type());
            re.put(KEY_ISMUL, false);
            return re;
        }
        if (value instanceof List) {
            // Lists set isMul to true. An empty list is typed Any, and otherwise the first element
            // decides, so [1,2] gives Integer with isMul true, and a list of maps under GET
            // throws.
            if(((List) value).size() <= 0){
                re.put(PARAM_TYPE, DataType.ANY.type());
            }else {
                Map<String, Object> elementTypeInfo = transValueToType(((List) value).get(0),child);
                re.put(PARAM_TYPE, elementTypeInfo.get(PARAM_TYPE));
            }
            re.put(KEY_ISMUL, true);
            return re;
        }
        re.put(PARAM_TYPE, DataType.ANY.type());
        re.put(KEY_ISMUL, false);
        return re;
    }

    /**
     * A name counts as a duplicate only among rows with the same pid, so the same name may appear
     * under different parents. The first clash shows its seq number and clears the edited cell.
     */
    private void checkRepName(String entryKey,String filedKey,String value,int rowIndex){
        DynamicObjectCollection collection = getModel().getEntryEntity(entryKey);
        for (int i=0; i<collection.size(); i++){
            if(rowIndex != i && null != value && collection.get(i).getString(filedKey).equals(value)
                    && getModel().getEntryRowEntity(entryKey, rowIndex).getString(PID).equals(collection.get(i).getString(PID))){
                getView().showTipNotification(ResManager.loadKDString(String.format("重复参数名称 行号:%s,请修改。",collection.get(i).getInt("seq")),"OpenApiScriptApiFormPlugin_11",BOS_OPEN_FORMPLUGIN));
                getModel().setValue(filedKey,null,rowIndex);
                break;
            }
        }
    }

    /**
     * Unlike checkRepName, aliases must be unique across the whole entry, whatever their parent.
     */
    private void checkRecName(String entryKey,String filedKey,String value,int rowIndex){
        DynamicObjectCollection collection = getModel().getEntryEntity(entryKey);
        for (int i=0; i<collection.size(); i++){
            if(rowIndex != i && null != value && collection.get(i).getString(filedKey).equals(value)) {
                getView().showTipNotification(ResManager.loadKDString(String.format("重复别名 行号:%s,请修改。",collection.get(i).getInt("seq")),"OpenApiScriptApiFormPlugin_23",BOS_OPEN_FORMPLUGIN));
                getModel().setValue(filedKey,null,rowIndex);
                break;
            }
        }
    }

    /**
     * Only shows an error; the value stays until matchesAllName rejects it at save.
     */
    private void matchesName(String name){
        if(StringUtils.isNotBlank(name) && !name.matches("^[a-zA-Z][a-zA-Z0-9_]*$")){
            getView().showErrorNotification(ResManager.loadKDString(String.format("“%s”不符合规则（不能以数字开头，只能包含字母、数字、下划线）。",name),"OpenApiScriptApiFormPlugin_12",BOS_OPEN_FORMPLUGIN));
        }
    }

    /**
     * Checks body names, then response names, then resource aliases, and throws at the first row
     * that breaks the rule. The message gives that row's seq number.
     */
    private void matchesAllName(){
        DynamicObjectCollection bodys = getModel().getEntryEntity(BODYENTRYENTITY);
        for(DynamicObject body : bodys){
            if(!body.getString(PARAMNAME).matches("^[a-zA-Z][a-zA-Z0-9_]*$")){
                throw new KDBizException(ResManager.loadKDString(String.format("“请求体单据体”第“%s”行，“参数名称”只能以字母开头，包含字母、数字、下划线。", body.getInt("seq")), "Open", "bos-form-business"));
            }
        }
        DynamicObjectCollection resps = getModel().getEntryEntity(RESPENTRYENTITY);
        for(DynamicObject resp : resps){
            if(!resp.getString(RESPPARAMNAME).matches("^[a-zA-Z][a-zA-Z0-9_]*$")){
                throw new KDBizException(ResManager.loadKDString(String.format("“返回参数单据体”第“%s”行，“参数名称”只能以字母开头，包含字母、数字、下划线。", resp.getInt("seq")), "Open", "bos-form-business"));
            }
        }

        DynamicObjectCollection resos = getModel().getEntryEntity(RESOURCEENTITY);
        for(DynamicObject reso : resos){
            if(!reso.getString(KEY_RES_ALIAS).matches("^[a-zA-Z][a-zA-Z0-9_]*$")){
                throw new KDBizException(ResManager.loadKDString(String.format("“引用资源单据体”第“%s”行，“别名”只能以字母开头，包含字母、数字、下划线。", reso.getInt("seq")), "Open", "bos-form-business"));
            }
        }
    }

    private String getAppId(){
        DynamicObject bizApp = (DynamicObject) getModel().getValue(KEY_APPID);
        // No app selected ends the save with OpenApiException.
        if(bizApp==null){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请选择所属应用!","OpenApiScriptApiFormPlugin_24", BOS_OPEN_FORMPLUGIN));
        }
        // Returns the app's number, the same value updateUrlFormat puts in the URL.
        return bizApp.getString(NUMBER);
    }

    /**
     * CellClickListener requires this method; body cell clicks take no action here.
     */
    public void cellClick(CellClickEvent evt) {

    }

    public void cellDoubleClick(CellClickEvent evt) {

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        // Only body row deletions rebuild the URL; deletions in other entries leave it as it is.
        if("bodyentryentity".equals(name)){
            updateUrlFormat();
        }
    }
}
