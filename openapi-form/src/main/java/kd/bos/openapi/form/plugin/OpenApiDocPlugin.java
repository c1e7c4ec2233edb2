/*
 * Browses OpenAPI interface records as a tree and renders the selected interface's documentation
 * into Markdown controls. When new data is created, the form restores the last chosen cloud from
 * an app cache keyed by tenant code and class name. It then builds the tree either for every
 * enabled version-2 API (user id "-1") or only for the chosen cloud. Both builders group APIs by
 * app, then by business object, AI or custom sort, and finally auto-click the first API leaf. A
 * leaf click loads the full record and assembles a nested map of base info, headers, parameters,
 * JSON/XML/SOAP examples and error codes, which ApiDocJsonToMd turns into Markdown strings. The F7
 * cloud picker is limited to clouds that own enabled APIs, and that id list is kept in the page
 * cache.
 */
package kd.bos.openapi.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.openapi.api.util.ApiService;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.constant.RestSoapType;
import kd.bos.openapi.common.constant.Version;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.XmlUtil;
import kd.bos.openapi.common.wsdl.SoapUtil;
import kd.bos.openapi.form.util.ApiDocJsonToMd;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.openapi.form.util.OpenApiDataPreviewUtil;
import kd.bos.openapi.form.util.OpenApiDataToJsonFormatUtils;
import kd.bos.openapi.form.util.OpenApiDocToMapUtils;
import kd.bos.openapi.form.util.enums.ParamTypeEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.xdb.util.Pair;

/**
 * The form listens to its own tree clicks, button clicks and F7 events; registerListener wires
 * each of them, and the tree and F7 listeners call back into the methods below.
 */
public class OpenApiDocPlugin extends StandardTreeListPlugin implements TreeNodeClickListener, ClickListener, AfterF7SelectListener, BeforeF7SelectListener {

    private static final String ENTITY_OPEN_API_SERVICE_LIST = "openapi_apilist";
    private static final String KEY_CLOUD_COMBO = "cloudcombo";
    private static final String KEY_HTTP_METHOD = "httpmethod";
    private static final String KEY_OPERATION = "operation";
    private static final String KEY_APP_TREE = "treeview";
    private static final String DATA_FIELD_NAME = "name";
    private static final String DATA_FIELD_ID = "Id";
    private static final String DATA_FIELD_NUMBER = "number";
    private static final String DATA_FIELD_COSMICVER = "cosmicver";
    private static final String DATA_FIELD_APISERVICETYPE = "apiservicetype";
    private static final String DATA_FIELD_ENABLE = "enable";
    private static final String HEADERENTRYENTITY = "headerentryentity";
    private static final String URLPARAMENTRYENTITY = "urlparamentryentity";
    private static final String BODYENTRYENTITY = "bodyentryentity";
    private static final String ERRORCODEENTITY = "errorcodeentity";
    private static final String RESPENTRYENTITY = "respentryentity";
    private static final String NAMESPACE = "namespace";
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DEL = "btndel";
    private static final String BTN_GETURL = "geturl";
    private static final String CREATOR = "creator";
    private static final String VERSION = "version";
    private static final String HEADERNAME = "headername";
    private static final String HEADERVALUE = "headervalue";
    private static final String HEADERDES = "headerdes";
    private static final String PARAMNAME = "paramname";

    /**
     * Camel-case key used both in the fixed error maps and to match the errorCode key of the
     * serialized OpenApiResult in buildSaveEntryData.
     */
    private static final String ERRORCODE = "errorCode";

    /**
     * Record field whose value is handed to SoapUtil as the input parameter name when SOAP
     * examples are built.
     */
    public final static String INPUTPARAM = "wsinputparam";

    /**
     * Id prefixes for tree nodes. treeNodeClick treats any node id containing one of these as a
     * group node rather than an API leaf, so API record ids must never contain them.
     */
    private static final String NODE_APP = "app_";
    private static final String NODE_BIZ = "biz_";
    private static final String NODE_CUS = "cus_";
    private static final String NODE_AI = "ai_";
    /**
     * Page cache key for the JSON array of cloud ids that beforeF7Select computes once and reuses.
     */
    private static final String PAGE_CACHE_KEY_CLOUD = "cloud_cache";

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // Runs after the parent toolbar setup so the new, edit and delete buttons stay hidden,
        // leaving the documentation tree without record editing.
        getView().setVisible(Boolean.FALSE, new String[]{BTN_NEW, BTN_EDIT, BTN_DEL});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tree view is null-checked before the click listener is added; without this listener
        // neither user clicks nor defaultClickFirstNode's simulated click reach treeNodeClick.
        TreeView treeView = (TreeView)this.getView().getControl(KEY_APP_TREE);
        if(null != treeView) {
            treeView.addTreeNodeClickListener(this);
        }
        // Only the get-URL button is routed to click().
        addClickListeners(new String[]{BTN_GETURL});
        BasedataEdit f7  =(BasedataEdit)this.getControl(KEY_CLOUD_COMBO);
        // The after-select listener rebuilds the tree for the new cloud, and the before-select
        // listener restricts which clouds can be chosen.
        f7.addAfterF7SelectListener(this);
        f7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The cached cloud must be written into the model before buildTreeByCloud runs, because
        // that method reads the cloud field to decide what to load.
        if (StringUtils.isNotEmpty(getCacheCloud())) {
            this.getModel().setValue(KEY_CLOUD_COMBO, getCacheCloud());
        }
        String userId = RequestContext.get().getUserId();
        // User id "-1" gets the cross-cloud tree and no cloud picker or URL button; every other
        // user sees only the chosen cloud's APIs.
        if (userId.equals("-1")) {
            //非正式用户，不显示选择云
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_CLOUD_COMBO, BTN_GETURL});
            buildTree();
        } else {
            // If no cloud was cached, buildTreeByCloud finds the field empty and only shows the
            // "select cloud" notification.
            buildTreeByCloud();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        //访问路径
        if(control.getKey().equals(BTN_GETURL)) {
            // The domain URL is joined directly to a query string carrying userId=Guest, the
            // current account id and the list form ids. No separator is inserted between them, and
            // the result is shown in an OK-only confirm box.
            String cosmicURL = UrlService.getDomainContextUrl();
            String url=cosmicURL+"?userId=Guest&accountId="+RequestContext.get().getAccountId()+"&formId=openapi_apidoc&billFormId=openapi_apilist&type=list";
            this.getView().showConfirm(ResManager.loadKDString("当前页面URL", "OpenApiDocPlugin_0", "bos-open-formplugin"), url, MessageBoxOptions.OK, ConfirmTypes.Default, null);
        }
    }

    /**
     * 树节点点击事件：点击接口节点时展示接口文档信息
     *
     * @param e 树节点点击事件参数
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // For API leaves the node id is the record id, which is why it can be passed directly to
        // loadSingle below.
        String nodeId = e.getNodeId().toString();
        try {
            // Only API leaf nodes pass this test. Group nodes built below carry biz_, ai_ or cus_
            // in their ids, while API leaves use the record id. Clicks on the root, on app nodes
            // (no parent), on the fixed parent id or on group nodes are ignored.
            if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689"
                    .equals(e.getParentNodeId())
                    && StringUtils.isNotBlank(e.getParentNodeId())
                    && !nodeId.contains(NODE_APP)
                    && !nodeId.contains(NODE_BIZ)
                    && !nodeId.contains(NODE_CUS)
                    && !nodeId.contains(NODE_AI)) {
                // The documentation panel is shown before loading, so a null record leaves the
                // panel visible but unchanged.
                this.getView().setVisible(Boolean.TRUE, "flex_pal");
                this.getView().setVisible(Boolean.FALSE, "flex_re");
                DynamicObject apiInfo = BusinessDataServiceHelper.loadSingle(nodeId, ENTITY_OPEN_API_SERVICE_LIST);
                if(Objects.isNull(apiInfo)) {
                    return;
                }
                // The outer map becomes {data, timestamp}. data is a LinkedHashMap so its keys
                // reach ApiDocJsonToMd in insertion order.
                LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                Map<String, Object> data = new LinkedHashMap<String, Object>();
                data.put(DATA_FIELD_ID, apiInfo.get(DATA_FIELD_ID));
                data.put(DATA_FIELD_NUMBER, apiInfo.get(DATA_FIELD_NUMBER));
                data.put(DATA_FIELD_NAME, apiInfo.get(DATA_FIELD_NAME));
                data.put(DATA_FIELD_APISERVICETYPE, apiInfo.get(DATA_FIELD_APISERVICETYPE));

                Map<String, Object> baseinfo = new HashMap<String, Object>();
                //接口描述
                baseinfo.put("discription", apiInfo.getString("discription"));
                //请求模式
                String httpmethod = apiInfo.getString(KEY_HTTP_METHOD);
                // An unknown method code makes fromCode return null, and the base info then shows
                // an empty method name.
                HttpMethod method = HttpMethod.fromCode(httpmethod);
                baseinfo.put(KEY_HTTP_METHOD, method != null ? method.getName() : "");
                //构建锚点控件
                buildAnchorCtl(apiInfo.getString(KEY_HTTP_METHOD).equals("0"));
                //url
                String url = getHttpUrl(apiInfo);
                baseinfo.put("urlformat", url);
                //创建人
                baseinfo.put("creator", null != apiInfo.getDynamicObject(CREATOR) ? apiInfo.getDynamicObject(CREATOR).getString("name") : "");
                //版本
                baseinfo.put("version", null != apiInfo.getString(VERSION) && apiInfo.getString(VERSION).equals("2") ? "Kapi2.0" : "Kapi1.0");
                //当前星瀚版本
                baseinfo.put("cosmicver", apiInfo.get(DATA_FIELD_COSMICVER));
                data.put("baseinfo", baseinfo);
                //请求头数据
                List<Map<String, Object>> headerlist = new ArrayList<Map<String, Object>>();
                DynamicObjectCollection headercolls = apiInfo.getDynamicObjectCollection(HEADERENTRYENTITY);
                // Each header row becomes a map with name, value and description in that fixed
                // order.
                for (DynamicObject row : headercolls) {
                    //请求头数据
                    Map<String, Object> header = new LinkedHashMap<String, Object>();
                    header.put(HEADERNAME, row.getString(HEADERNAME));
                    header.put(HEADERVALUE, row.getString(HEADERVALUE));
                    header.put(HEADERDES, row.getString(HEADERDES));
                    headerlist.add(header);
                }
                //默认请求头数据
                if (headercolls.size() <= 0) {
                    //默认内容格式
                    Map<String, Object> contentType = new LinkedHashMap<>();
                    contentType.put(HEADERNAME, "Content-Type");
                    contentType.put(HEADERVALUE, "application/json");
                    contentType.put(HEADERDES, ResManager.loadKDString("内容格式", "OpenApiDocPlugin_1", "bos-open-formplugin"));
                    headerlist.add(contentType);
                    //请求令牌
                    Map<String, Object> accesstoken = new LinkedHashMap<>();
                    accesstoken.put(HEADERNAME, "accesstoken");
                    accesstoken.put(HEADERVALUE, ResManager.loadKDString("获取的accesstoken值", "OpenApiDocPlugin_2", "bos-open-formplugin"));
                    accesstoken.put(HEADERDES, ResManager.loadKDString("请求令牌", "OpenApiDocPlugin_3", "bos-open-formplugin"));
                    headerlist.add(accesstoken);

                    Map<String, Object> idempotencyKey = new LinkedHashMap<>();
                    idempotencyKey.put(HEADERNAME, "Idempotency-Key");
                    idempotencyKey.put(HEADERVALUE, "1662520066341");
                    idempotencyKey.put(HEADERDES, ResManager.loadKDString("幂等性参数requestId", "OpenApiDocPlugin_17", "bos-open-formplugin"));
                    headerlist.add(idempotencyKey);
                }
                data.put("headerData", headerlist);
                //请求体参数数据
                List<Map<String, Object>> bodylist = new ArrayList<Map<String, Object>>();
                List<Map<String, Object>> resplist = new ArrayList<Map<String, Object>>();

                DynamicObjectCollection body = apiInfo.getDynamicObjectCollection(BODYENTRYENTITY);
                // setExampleData later works on this clone of the body rows rather than on the
                // collection passed to getListData.
                DynamicObjectCollection bodyEx = (DynamicObjectCollection) body.clone();

                DynamicObjectCollection resp = apiInfo.getDynamicObjectCollection(RESPENTRYENTITY);
                // For a non-query operation with no stored response rows, buildSaveEntryData
                // clears and refills this same collection with a synthesized result structure. A
                // record with no operation skips both branches and keeps its stored rows.
                if(StringUtil.isNotEmpty(apiInfo.getString(KEY_OPERATION)) && resp.size()==0 && !apiInfo.getString(KEY_OPERATION).equalsIgnoreCase(ApiOperationType.QUERY.getOp())) {
                    resp = buildSaveEntryData(apiInfo.getString(KEY_OPERATION),resp);
                }
                // Query operations always get their response rows from ApiPluginUtil, whether or
                // not rows were stored.
                if(StringUtil.isNotEmpty(apiInfo.getString(KEY_OPERATION)) && apiInfo.getString(KEY_OPERATION).equalsIgnoreCase(ApiOperationType.QUERY.getOp())) {
                    resp = ApiPluginUtil.buildQueryEntryData(apiInfo.getString(KEY_OPERATION),resp);
                }
                // The clone is taken after synthesis, so the response examples see the synthesized
                // or query rows.
                DynamicObjectCollection respEx = (DynamicObjectCollection) resp.clone();
                String apiServiceType = apiInfo.getString(DATA_FIELD_APISERVICETYPE);
                // Custom, script and servlet services are flattened in custom mode with no column
                // names. All other types name the type, name and example columns of their entry
                // rows.
                if (isCustomOrScriptService(apiServiceType)) {
                    bodylist.addAll(OpenApiDocToMapUtils.getListData(body, "customBody", null, null));
                    resplist.addAll(OpenApiDocToMapUtils.getListData(resp, "customResp", null, null));
                } else {
                    resplist.addAll(OpenApiDocToMapUtils.getListData(resp, "respparamtype", "respparamname", "respexample"));
                    bodylist.addAll(OpenApiDocToMapUtils.getListData(body, "paramtype", "paramname", "example"));
                }
                //接口查询的分页页码参数
                if (apiServiceType.equals(String.valueOf(ApiServiceType.OPERATION.ordinal())) && apiInfo.getString(KEY_OPERATION).equalsIgnoreCase(ApiOperationType.QUERY.getOp())) {
                    addPageParams(bodylist, method != null && HttpMethod.POST.getName().equals(method.getName()));
                }
                //GET请求展示Query参数并隐藏请求结构示例
                if (apiInfo.getString(KEY_HTTP_METHOD).equals("1")) {
                    data.put("bodyData", bodylist);
                    this.getView().setVisible(Boolean.TRUE, "tabap","markdownap3");
                } else {
                    data.put("queryData", bodylist);
                    this.getView().setVisible(Boolean.FALSE, "tabap","markdownap3");
                }
                data.put("respData", resplist);
                // Writes bodyExample, bodyExampleXml, bodyExampleSoap1 and bodyExampleSoap2 into
                // data, or nothing when no branch of setExampleData applies.
                setExampleData(apiInfo, bodyEx, data, BODYENTRYENTITY);
                // Same for the respExample keys, built from the clone taken after response
                // synthesis.
                setExampleData(apiInfo, respEx, data, RESPENTRYENTITY);
                // The two generic token and secret errors are always listed; the record's own
                // codes go separately under errorCodeData.
                List<Map<String, Object>> errorList = new ArrayList<Map<String, Object>>();
                Map<String, Object> error = new HashMap<String, Object>();
                error.put(ERRORCODE, "1001");
                error.put("errorMsg", ResManager.loadKDString("token无效或已过期", "OpenApiDocPlugin_4", "bos-open-formplugin"));
                errorList.add(error);
                Map<String, Object> error1 = new HashMap<String, Object>();
                error1.put(ERRORCODE, "1002");
                error1.put("errorMsg", ResManager.loadKDString("秘钥无效", "OpenApiDocPlugin_5", "bos-open-formplugin"));
                errorList.add(error1);
                data.put("errorData", errorList);
                data.put("errorCodeData", getErrorCodeData(apiInfo));
                map.put("data", data);
                // Instant.toString yields an ISO-8601 UTC timestamp for the rendered page.
                map.put("timestamp", Instant.now().toString());

                Markdown mk = (Markdown)this.getView().getControl("markdownap");
                Markdown mkheader = (Markdown)this.getView().getControl("markdown_header");
                Markdown mkbody = (Markdown)this.getView().getControl("markdown_body");
                Markdown mkresp = (Markdown)this.getView().getControl("markdown_resp");
                Markdown mk1 = (Markdown)this.getView().getControl("markdownap1");
                Markdown mk2 = (Markdown)this.getView().getControl("markdownap2");
                Markdown mk3 = (Markdown)this.getView().getControl("markdownap3");

                Markdown jsonmd = (Markdown)this.getView().getControl("jsonmd");
                Markdown xmlmd =  (Markdown)this.getView().getControl("xmlmd");
                Markdown soap1md =  (Markdown)this.getView().getControl("soap1md");
                Markdown soap2md =  (Markdown)this.getView().getControl("soap2md");

                Markdown jsonmd1 = (Markdown)this.getView().getControl("jsonmd1");
                Markdown xmlmd1 =  (Markdown)this.getView().getControl("xmlmd1");
                Markdown soap1md1 =  (Markdown)this.getView().getControl("soap1md1");
                Markdown soap2md1 =  (Markdown)this.getView().getControl("soap2md1");

                ApiDocJsonToMd md = new ApiDocJsonToMd();
                // mapToMd returns one Markdown string per section key. Each key below must match a
                // key ApiDocJsonToMd produces, otherwise the control receives null text.
                Map<String, String> mdStr = md.mapToMd(nodeId, map);
                mk.setText(mdStr.get("str"));
                mkheader.setText(mdStr.get("mkheader"));
                mkbody.setText(mdStr.get("mkbody"));
                mkresp.setText(mdStr.get("mkresp"));
                mk1.setText(mdStr.get("str1"));
                mk2.setText(mdStr.get("str2"));
                mk3.setText(mdStr.get("str3"));
                // Request examples in four formats fill the first tab group; the response examples
                // below fill the second.
                jsonmd.setText(mdStr.get("jsonbody"));
                xmlmd.setText(mdStr.get("xmlbody"));
                soap1md.setText(mdStr.get("soap1body"));
                soap2md.setText(mdStr.get("soap2body"));

                jsonmd1.setText(mdStr.get("jsonResp"));
                xmlmd1.setText(mdStr.get("xmlResp"));
                soap1md1.setText(mdStr.get("soap1Resp"));
                soap2md1.setText(mdStr.get("soap2Resp"));


                // The Markdown container is revealed only after every control has its text.
                this.getView().setVisible(Boolean.TRUE, "mdflex");
            }
        } catch (KDException ex) {
            e.setCancel(true);
            this.getView().showErrorNotification(ex.getMessage());
        } catch (Exception ex) {
            e.setCancel(true);
            FormOpener.showErrorMessage(getView(), ex);
        }

    }

    /**
     * Service types are stored as the string form of the enum ordinal, so these comparisons depend
     * on ApiServiceType keeping its constant order.
     */
    private boolean isCustomOrScriptService(String apiServiceType) {
        return apiServiceType.equals(String.valueOf(ApiServiceType.CUSTOM.ordinal()))
                || apiServiceType.equals(String.valueOf(ApiServiceType.SCRIPT.ordinal()))
                || apiServiceType.equals(String.valueOf(ApiServiceType.CUSTSERVLET.ordinal()));
    }

    // 错误码数据
    private List<Map<String, Object>> getErrorCodeData(DynamicObject apiInfo) {
        // Builds one map per error-code row with keys errorCode and errorCodeDesc; a record
        // without rows yields an empty list.
        List<Map<String, Object>> errorCodelist = new ArrayList<>();
        DynamicObjectCollection errorCodes = apiInfo.getDynamicObjectCollection(ERRORCODEENTITY);
        for (DynamicObject row : errorCodes) {
            //错误码数据
            Map<String, Object> errorCode = new LinkedHashMap<>();
            errorCode.put(ERRORCODE, row.getString("errorcode"));
            errorCode.put("errorCodeDesc", row.getString("errorcodedesc"));

            errorCodelist.add(errorCode);
        }
        return errorCodelist;
    }

    /**
     * Chooses how to build an example for one section. Custom services convert the cloned rows.
     * Script and servlet services ignore the clone and read the entries of the cached API model
     * found by the record's urlformat. All other types build a body example only for method code
     * "1", and a response example only for version "2".
     */
    private void setExampleData(DynamicObject apiInfo, DynamicObjectCollection dyEx, Map<String, Object> resultData, String entryType) {
        String apiServiceType = apiInfo.getString(DATA_FIELD_APISERVICETYPE);
        String nameSpace = apiInfo.getString(NAMESPACE);
        String inputParam = apiInfo.getString(INPUTPARAM);
        if (apiServiceType.equals(String.valueOf(ApiServiceType.CUSTOM.ordinal()))) {
            if (entryType.equals(BODYENTRYENTITY)) {
                Map<String, Object> requestMap = OpenApiDataToJsonFormatUtils.transferToMap(dyEx, BODYENTRYENTITY);
                setJsonXmlToData("body", resultData, requestMap, nameSpace, inputParam);
            } else {

                Map<String, Object> responseMap = OpenApiDataToJsonFormatUtils.transferToMap(dyEx, RESPENTRYENTITY);
                setJsonXmlToData("resp", resultData, responseMap, nameSpace, inputParam);
            }
        } else if (apiServiceType.equals(String.valueOf(ApiServiceType.SCRIPT.ordinal())) || apiServiceType.equals(String.valueOf(ApiServiceType.CUSTSERVLET.ordinal()))) {
            String url = apiInfo.getString("urlformat");
            // The cache lookup key is the raw urlformat field, not the full URL that getHttpUrl
            // builds.
            ApiModel apiModel = OpenApiDataUtil.getApiModelFromCache(url);
            DynamicObject curApi = apiModel.getApi();
            if (entryType.equals(BODYENTRYENTITY)) {
                DynamicObjectCollection bodyentryentity = curApi.getDynamicObjectCollection(BODYENTRYENTITY);
                Object resultObj = CustomApiUtil.getCustomParams(BODYENTRYENTITY, bodyentryentity);
                setJsonXmlToData("body", resultData, resultObj, nameSpace, inputParam);
            } else {
                DynamicObjectCollection respentryentity = curApi.getDynamicObjectCollection(RESPENTRYENTITY);
                Object resultObj = CustomApiUtil.getCustomParams(RESPENTRYENTITY, respentryentity);
                setJsonXmlToData("resp", resultData, resultObj, nameSpace, inputParam);
            }
        } else {
            if (entryType.equals(BODYENTRYENTITY)) {
                if (apiInfo.getString(KEY_HTTP_METHOD).equals("1")) {
                    // The body example wraps the parameters as {"data": ...}. Query operations add
                    // pageSize 10 and pageNo 1, matching the sample values in addPageParams.
                    Map<String, Object> bodyData = new HashMap<>();
                    Map<String, Object> bodyExample = OpenApiDataToJsonFormatUtils.getResultData(dyEx, "paramtype", "paramname", "example");
                    bodyData.put("data", bodyExample);
                    if (apiServiceType.equals(String.valueOf(ApiServiceType.OPERATION.ordinal())) && apiInfo.getString(KEY_OPERATION).equalsIgnoreCase(ApiOperationType.QUERY.getOp())) {
                        bodyData.put("pageSize", 10);
                        bodyData.put("pageNo", 1);
                    }

                    setJsonXmlToData("body", resultData, bodyData, nameSpace, inputParam);
                }
            } else {
                if (Version.TWO.getVer().equals(apiInfo.getString(VERSION))) {
                    String op = apiInfo.getString(KEY_OPERATION);
                    if(StringUtil.isEmpty(op)) {
                        // With no operation set, the response example is an empty OpenApiResult
                        // serialized to JSON.
                        setJsonXmlToData("resp", resultData, JSON.toJSON(new OpenApiResult()), nameSpace, inputParam);
                    } else if("query".equals(op)) {
                        // Only the map half of the returned pair is used; the method code is read
                        // as an int here.
                        Pair<Map<String, Object>, Boolean> result = OpenApiDataPreviewUtil.getDataPair("", RESPENTRYENTITY, dyEx, apiInfo.getString(KEY_OPERATION), apiInfo.getInt(KEY_HTTP_METHOD));
                        setJsonXmlToData("resp", resultData, result.getKey(), nameSpace, inputParam);
                    } else {
                        // Any other operation is looked up upper-cased in ApiService, and its
                        // result type is wrapped in a success result.
                        Object data = ApiService.getTypeByOp(op.toUpperCase()).getResultType();
                        OpenApiResult openApiResult = OpenApiResult.builder().success(data);
                        Object jsonObject = JSON.toJSON(openApiResult);
                        setJsonXmlToData("resp", resultData, jsonObject, nameSpace, inputParam);
                    }

                }

            }

        }
    }

    /**
     * Turns one example object into four strings stored under keys prefixed by entryType; for
     * example "resp" yields respExample, respExampleXml, respExampleSoap1 and respExampleSoap2.
     * Each XML or SOAP conversion is caught on its own, so a failing format stores its exception
     * message and the others still render. JSON formatting is not caught and falls through to
     * treeNodeClick's handlers.
     */
    private void setJsonXmlToData(String entryType, Map<String, Object> resultData, Object resultEx, String nameSpace, String inputParam) {
        String soap1_1 = "";
        String soap1_2 = "";
        String xml;
        try {
            xml = XmlUtil.objectToXml(resultEx);
        } catch (Exception e) {
            xml = e.getMessage();
        }
        try {
            soap1_1 = SoapUtil.getSoapXml(resultEx, RestSoapType.SOAP1_1, nameSpace, inputParam);
        } catch (Exception e) {
            soap1_1 = e.getMessage();
        }
        try {
            soap1_2 = SoapUtil.getSoapXml(resultEx, RestSoapType.SOAP1_2, nameSpace, inputParam);
        } catch (Exception e) {
            soap1_2 = e.getMessage();
        }
        resultData.put(entryType + "Example", JsonUtil.format(resultEx));
        resultData.put(entryType + "ExampleXml", xml);
        resultData.put(entryType + "ExampleSoap1", soap1_1);
        resultData.put(entryType + "ExampleSoap2", soap1_2);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to the cloud field are handled.
        final String propertyName = e.getProperty().getName();
        if (!KEY_CLOUD_COMBO.equals(propertyName)) {
            return;
        }
        // Clearing the cloud puts the old value back, so once chosen the field cannot be emptied
        // through the UI.
        if (e.getChangeSet()[0].getNewValue() == null) {
            this.getModel().setValue(KEY_CLOUD_COMBO, e.getChangeSet()[0].getOldValue());
        }
        if ("type".equals(propertyName)) {
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Starts as an empty array. The first open queries enabled APIs that have a cloud, and
        // grouping by cloud id leaves the distinct cloud ids as the key set.
        Object ids = new String[]{};
        if (null != getPageCache() && null != getPageCache().get(PAGE_CACHE_KEY_CLOUD)) {

            String cloudJson = getPageCache().get(PAGE_CACHE_KEY_CLOUD);
            JSONArray json = JSONArray.parseArray(cloudJson);
            ids=json;
        } else {
            DynamicObjectCollection apis = QueryServiceHelper.query("openapi_apilist",
                    "Id,appid.bizcloud.Id",
                    QFilter.isNotNull("appid.bizcloud.Id").and(new QFilter("enable","!=","0")).toArray());
            Map<String, List<DynamicObject>> typeMap = apis.stream().collect(Collectors.groupingBy(it -> it.getString("appid.bizcloud.Id")));
            ids = typeMap.keySet();
        }

        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Restricts the F7 list to the computed cloud ids.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("Id", "in", ids));
        // Written on every open; on a cache hit this stores back the array just parsed.
        getPageCache().put(PAGE_CACHE_KEY_CLOUD, JSON.toJSONString(ids));
    }


    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        // The tree is rebuilt before the choice is cached. The cached id is what
        // afterCreateNewData restores when the form next opens for this tenant.
        buildTreeByCloud();
        if (null != this.getModel().getValue(KEY_CLOUD_COMBO)) {
            cacheBuilder();
        }
    }

    // 默认点击第一个叶子节点
    private void defaultClickFirstNode(List<TreeNode> nodes) {
        // Walks app nodes in order, skips any without group children, and simulates a click on the
        // first API under the first group of the first eligible app. Group nodes always have at
        // least one child because they come from non-empty grouped lists, so get(0) on the group's
        // children holds.
        if (CollectionUtils.isEmpty(nodes))
            return;
        for (TreeNode node : nodes) {
            List<TreeNode> childNodes = node.getChildren();
            // 没有叶子节点
            if (CollectionUtils.isEmpty(childNodes))
                continue;
            // 取第一个分类下的第一个接口节点
            TreeNode showApiInfoNode = childNodes.get(0).getChildren().get(0);
            TreeView treeView = (TreeView) this.getView().getControl(KEY_APP_TREE);
            // The listener is added again here before the simulated click, so the click reaches
            // treeNodeClick through this plugin.
            treeView.addTreeNodeClickListener(this);
            // The group node is expanded first so the focused leaf is visible.
            treeView.showNode(showApiInfoNode.getParentid());
            treeView.focusNode(showApiInfoNode);
            if (null != showApiInfoNode && null != showApiInfoNode.getParentid() && null != showApiInfoNode.getId()) {
                treeView.treeNodeClick(showApiInfoNode.getParentid(), showApiInfoNode.getId());
            }
            return;
        }
    }

    /**
     * 获取url地址
     *
     * @param order 实体数据
     * @return
     */
    private String getHttpUrl(DynamicObject order) {
        // Prefixes urlformat with the domain URL and "kapi", adding "/" only when the domain does
        // not already end with one. For example, "ctx" and "/v2/a/save" give "ctx/kapi/v2/a/save".
        String url = order.getString("urlformat");
        String cosmicURL = UrlService.getDomainContextUrl();
        String format = "";
        boolean urlwith = cosmicURL != null && cosmicURL.endsWith("/");
        // kapi2.0读取的是body参数
        boolean iskapi2 =
                null != order.getString(VERSION) && "2".equals(order.getString(VERSION));
        format = urlwith ? "%skapi%s" : "%s/kapi%s";
        url = String.format(format, cosmicURL, url);
        // Method code "1" never gets a query string.
        if (order.getString(KEY_HTTP_METHOD).equals("1")) {
            return url;
        }
        // Version 2 takes its parameter names from the body rows; earlier versions use the
        // URL-parameter rows and their urlparamname column.
        String paramentryentityKey = iskapi2 ? BODYENTRYENTITY : URLPARAMENTRYENTITY;
        DynamicObjectCollection queryParams = iskapi2 ? order.getDynamicObjectCollection(paramentryentityKey)
                : order.getDynamicObjectCollection(URLPARAMENTRYENTITY);
        if (CollectionUtils.isEmpty(queryParams)) {
            return url;
        }
        StringBuilder urlBuilder = new StringBuilder();
        for (DynamicObject param : queryParams) {
            String name = param.getString(iskapi2 ? PARAMNAME : "urlparamname");
            String pathvariable = "{"+name+"}";
            // Names already present as {name} path variables are skipped. With params id and page
            // and a URL holding {id}, the result ends in "?page={page}".
            if (url.contains(pathvariable)) {
                continue;
            }
            if (urlBuilder.length() > 0) {
                urlBuilder.append("&");
            }
            urlBuilder.append(name).append("={").append(name).append('}');
        }
        // The "?" is added only when at least one name survived, so a URL whose params are all
        // path variables stays unchanged.
        if (StringUtil.isNotEmpty(urlBuilder.toString())) {
            urlBuilder.insert(0, "?");
        }
        StringBuilder finalUrl = new StringBuilder(url).append(urlBuilder);
        return finalUrl.toString();
    }

    /**
     * Clears the tree, then loads only enabled version-2 APIs of the chosen cloud. System APIs are
     * excluded unless the visibility flag reads "true". With no cloud chosen, only the
     * notification is shown and the tree stays empty.
     */
    private void buildTreeByCloud() {
        TreeView tv1 = (TreeView) getView().getControl(KEY_APP_TREE);
        tv1.deleteAllNodes();
        String cloudID = "";
        if (null == (DynamicObject) this.getModel().getValue(KEY_CLOUD_COMBO)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择云", "OpenApiDocPlugin_6", "bos-open-formplugin"));
        } else {
            TreeNode root = new TreeNode();
            root.setText(ResManager.loadKDString("全部", "OpenApiDocPlugin_7", "bos-open-formplugin"));
            root.setParentid("");
            root.setIsOpened(true);
            cloudID = ((DynamicObject) this.getModel().getValue(KEY_CLOUD_COMBO)).getString(DATA_FIELD_ID);
            QFilter[] qFilters;
            if (!"true".equals(ApiPluginUtil.getVisibleSysApi(getView()))) {
                qFilters = new QFilter("appid.bizcloud.Id", "=", cloudID).and(new QFilter(DATA_FIELD_ENABLE, "!=", "0")).and(new QFilter("version", "=", "2"))
                        .and(new QFilter("is_sys_api", "=", "0")).toArray();
            } else {
                qFilters = new QFilter("appid.bizcloud.Id", "=", cloudID).and(new QFilter(DATA_FIELD_ENABLE, "!=", "0")).and(new QFilter("version", "=", "2")).toArray();
            }
            DynamicObject[] apis = BusinessDataServiceHelper.load(ENTITY_OPEN_API_SERVICE_LIST, "Id,name,apiservicetype,bizobject.Id,bizobject.name,appid.Id,appid.name,customsort.Id,customsort.name", qFilters);
            // With no matching APIs, the "no API" panels replace the tree panels and the method
            // returns before any default click.
            if (apis.length <= 0) {
                this.getView().setVisible(true, "flexpanelap_no", "flexpanelap_noapi");
                this.getView().setVisible(false, "flexpanelap", "flexpanel_treebtn", "flex_pal");
                return;
            }
            this.getView().setVisible(true, "flexpanelap", "flexpanel_treebtn", "flex_pal");
            this.getView().setVisible(false, "flexpanelap_no", "flexpanelap_noapi");
            TreeNode appNode = null;
            // App nodes get a null parent id, which keeps them outside treeNodeClick's leaf test;
            // groupingBy uses a HashMap, so app order is not the query order.
            Map<String, List<DynamicObject>> appMap = Arrays.stream(apis).collect(Collectors.groupingBy(it -> it.getString("appid.Id")));
            for (Map.Entry<String, List<DynamicObject>> entry : appMap.entrySet()) {
                String appId = entry.getKey();
                String appName = entry.getValue().get(0).getString("appid.name");
                appNode = new TreeNode(null, appId, appName);
                appNode.addChildren(buildNodeByApp(appId, entry.getValue()));
                root.addChild(appNode);
                tv1.addNode(appNode);
            }
            // The tree model root and current node are set before updateView and before
            // defaultClickFirstNode, which walks the same root.
            this.getTreeModel().setRoot(root);
            this.getTreeModel().setCurrentNodeId(root.getId());
            this.getView().updateView(KEY_APP_TREE);
            defaultClickFirstNode(root.getChildren());
        }

    }

    /**
     * Same tree as buildTreeByCloud but across all clouds, using plain query rows; it does not
     * toggle the empty-result panels.
     */
    private void buildTree() {
        TreeView tv1 = (TreeView) getView().getControl(KEY_APP_TREE);
        tv1.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部", "OpenApiDocPlugin_7", "bos-open-formplugin"));
        root.setParentid("");
        root.setIsOpened(true);
        QFilter[] qFilters;
        if (!"true".equals(ApiPluginUtil.getVisibleSysApi(getView()))) {
            qFilters = QFilterUtil.builder().put(new QFilter[]{
                    new QFilter(DATA_FIELD_ENABLE, "!=", "0"),
                    new QFilter("version", "=", "2"),
                    new QFilter("is_sys_api", "=", "0")}).build();
        } else {
            qFilters = QFilterUtil.builder().put(new QFilter[]{
                    new QFilter(DATA_FIELD_ENABLE, "!=", "0"),
                    new QFilter("version", "=", "2")}).build();
        }


        DynamicObjectCollection apis = QueryServiceHelper.query(ENTITY_OPEN_API_SERVICE_LIST, "Id,name,apiservicetype,bizobject.Id,bizobject.name,appid.Id,appid.name,customsort.Id,customsort.name", qFilters);
        TreeNode appNode = null;
        // Rows without an app are dropped first, because Collectors.groupingBy throws on a null
        // key.
        Map<String, List<DynamicObject>> appMap = apis.stream().filter(x -> x.getString("appid.Id") != null).collect(Collectors.groupingBy(it -> it.getString("appid.Id")));
        for (Map.Entry<String, List<DynamicObject>> entry : appMap.entrySet()) {
            String appId = entry.getKey();
            String appName = entry.getValue().get(0).getString("appid.name");

            appNode = new TreeNode(null, appId, appName);
            appNode.addChildren(buildNodeByApp(appId, entry.getValue()));
            root.addChild(appNode);
            tv1.addNode(appNode);
        }
        this.getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(root.getId());
        this.getView().updateView(KEY_APP_TREE);
        defaultClickFirstNode(root.getChildren());
    }

    /**
     * Groups one app's APIs by service-type string. Operation APIs are grouped per business object
     * under biz_ ids, and all AI APIs share one ai_ node. Custom, script and servlet APIs are
     * merged and grouped per custom sort. Any other service type gets no node. Sibling order is
     * business-object groups, then AI, then custom groups.
     */
    private List<TreeNode> buildNodeByApp(String appId, List<DynamicObject> apiList) {
        List<TreeNode> appChildren = new ArrayList<>();
        Map<String, List<DynamicObject>> typeMap = apiList.stream()
                .collect(Collectors.groupingBy(it -> it.getString(DATA_FIELD_APISERVICETYPE)));
        List<DynamicObject> opApiList = typeMap.get(String.valueOf(ApiServiceType.OPERATION.ordinal())); // 标准流程接口
        List<DynamicObject> aiApiList = typeMap.get(String.valueOf(ApiServiceType.AI.ordinal())); // AI接口
        List<DynamicObject> cusApiList = typeMap.get(String.valueOf(ApiServiceType.CUSTOM.ordinal())); // 自定义接口
        List<DynamicObject> scriptApiList = typeMap.get(String.valueOf(ApiServiceType.SCRIPT.ordinal())); // 脚本接口
        List<DynamicObject> servletApiList = typeMap.get(String.valueOf(ApiServiceType.CUSTSERVLET.ordinal())); // 自定义Servlet接口

        List<DynamicObject> cusAndScriptApiList = new ArrayList<>();
        cusAndScriptApiList.addAll(cusApiList == null ? Collections.emptyList() : cusApiList);
        cusAndScriptApiList.addAll(scriptApiList == null ? Collections.emptyList() : scriptApiList);
        cusAndScriptApiList.addAll(servletApiList == null ? Collections.emptyList() : servletApiList);

        TreeNode bizNode = null;
        TreeNode aiNode = null;
        TreeNode cusNode = null;
        if (!CollectionUtils.isEmpty(opApiList)) {
            // Operation APIs without a business object share one group per app, keyed "null_biz"
            // plus the app id; that group's name comes out null.
            Map<String, List<DynamicObject>> bizMap = opApiList.stream()
                    .collect(Collectors.groupingBy(
                            it -> null == it.getString("bizobject.Id") ? "null_biz" + it.getString("appid.Id")
                                    : it.getString("bizobject.Id")));
            for (Map.Entry<String, List<DynamicObject>> entry : bizMap.entrySet()) {
                String bizId = entry.getKey();
                String bizName = entry.getValue().get(0).getString("bizobject.name");
                bizNode = new TreeNode(appId, NODE_BIZ + bizId, bizName);
                bizNode.addChildren(buildOpApiNode(bizId, entry.getValue()));
                appChildren.add(bizNode);
            }
        }
        if (!CollectionUtils.isEmpty(aiApiList)) {
            aiNode = new TreeNode(appId, NODE_AI + appId, ResManager.loadKDString("AI服务", "OpenApiDocPlugin_8", "bos-open-formplugin"));
            aiNode.addChildren(buildAIApiNode(NODE_AI + appId, aiApiList));
            appChildren.add(aiNode);
        }
        if (!CollectionUtils.isEmpty(cusAndScriptApiList)) {
            Map<String, List<DynamicObject>> cusMap = cusAndScriptApiList.stream()
                    .collect(Collectors.groupingBy(
                            it -> it.getString("customsort.Id") == null ? "0" + it.getString("appid.Id")
                                    : it.getString("customsort.Id")));
            for (Map.Entry<String, List<DynamicObject>> entry : cusMap.entrySet()) {
                String cusId = entry.getKey();
                String cusName = "";
                String nodeId = "";
                // The group name comes from the first row; for the unsorted group it is null.
                cusName = entry.getValue().get(0).getString("customsort.name");
                nodeId = appId + "_" + NODE_CUS + cusId;
                cusNode = new TreeNode(appId, nodeId, cusName);
                cusNode.addChildren(buildCusApiNode(nodeId, entry.getValue()));
                appChildren.add(cusNode);
            }
        }
        return appChildren;
    }

    // 标准流程接口生成树节点
    private List<TreeNode> buildOpApiNode(String bizId, List<DynamicObject> bizApiList) {
        List<TreeNode> bizChildren = new ArrayList<>(bizApiList.size());
        TreeNode apiNode = null;
        for (DynamicObject bizApi : bizApiList) {
            // Leaf ids are the API record ids and their parent is the biz_ group id built by
            // buildNodeByApp, so clicking a leaf loads the record directly.
            apiNode = new TreeNode(NODE_BIZ + bizId, bizApi.getString(DATA_FIELD_ID), bizApi.getString(DATA_FIELD_NAME));
            bizChildren.add(apiNode);
        }
        return bizChildren;
    }

    // AI接口生成树节点
    private List<TreeNode> buildAIApiNode(String aiId, List<DynamicObject> aiApiList) {
        List<TreeNode> aiChildren = new ArrayList<>(aiApiList.size());
        TreeNode apiNode = null;
        for (DynamicObject aiApi : aiApiList) {
            // AI leaves hang under the ai_ node id passed in, again using the record id as node
            // id.
            apiNode = new TreeNode(aiId, aiApi.getString(DATA_FIELD_ID), aiApi.getString(DATA_FIELD_NAME));
            aiChildren.add(apiNode);
        }
        return aiChildren;
    }

    // 自定义、脚本及自定义Servlet接口生成树节点
    private List<TreeNode> buildCusApiNode(String nodeId, List<DynamicObject> cusApiList) {
        List<TreeNode> cusChildren = new ArrayList<>(cusApiList.size());
        TreeNode apiNode = null;
        for (DynamicObject cusApi : cusApiList) {
            // Custom, script and servlet leaves use the full group node id as parent, so they sit
            // under the matching sort node.
            apiNode = new TreeNode(nodeId,
                    cusApi.getString(DATA_FIELD_ID), cusApi.getString(DATA_FIELD_NAME));
            cusChildren.add(apiNode);
        }
        return cusChildren;
    }

    private void cacheBuilder() {
        // Called only when the cloud field is set, so the cast and getString do not meet a null.
        String chCloudId = ((DynamicObject) this.getModel().getValue(KEY_CLOUD_COMBO)).getString("Id");
        String tenantCode = RequestContext.get().getTenantCode();
        // The cache region name combines tenant code and class name and has no user part, so every
        // user of the tenant shares the remembered cloud.
        IAppCache cache = AppCache.get(tenantCode + this.getClass().getName());
        cache.put("openapi_cloudId", chCloudId);
    }

    private String getCacheCloud() {
        String tenantCode = RequestContext.get().getTenantCode();
        IAppCache cache = AppCache.get(tenantCode + this.getClass().getName());
        // Returns null when nothing is cached; afterCreateNewData guards this with isNotEmpty.
        return cache.get("openapi_cloudId", String.class);
    }

    /**
     * Clears the passed collection and rebuilds it from a success OpenApiResult wrapping the
     * operation's result type. Top-level keys become level-1 rows, and the keys inside data become
     * level-2 rows whose pid is the data row's id. The fixed ids (1 for data, 2 to 4 for
     * errorCode, message and status, 9 to 13 for data's children) give the parent link a stable
     * target.
     */
    private DynamicObjectCollection buildSaveEntryData(String op,DynamicObjectCollection saveRes){
        saveRes.clear();
        Object data = ApiService.getTypeByOp(op.toUpperCase()).getResultType();
        Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.toJSON(OpenApiResult.builder().success(data));
        for (Map.Entry<String, Object> entryMap : resultMap.entrySet()) {
            DynamicObject row = new DynamicObject(saveRes.getDynamicObjectType());
            // The data value is cast to a Map; each of its entries becomes a child row with pid 1.
            if(entryMap.getKey().equals("data")){
                row.set("Id", 1l);
                row.set("pid",0l);
                row.set("respparamname", entryMap.getKey());
                row.set("respparamtype", ParamTypeEnum.ARRAY.getType());
                row.set("respdes",ResManager.loadKDString("结果数据", "OpenApiFormPlugin_63", "bos-open-formplugin"));
                row.set("resp_level","1");
                row.set("respexample","{}");
                saveRes.add(row);
                Map<String, Object> dataChild = (Map<String, Object>) entryMap.getValue();
                for (Map.Entry<String, Object> entryMap1 : dataChild.entrySet()) {
                    DynamicObject child = new DynamicObject(saveRes.getDynamicObjectType());
                    child.set("pid", row.get("Id"));
                    child.set("respparamname", entryMap1.getKey());
                    if (entryMap1.getKey().equals("result")) {
                        child.set("Id", 9l);
                        child.set("respparamtype","Array<Map>");
                        child.set("respdes", ResManager.loadKDString("返回结果详细信息", "OpenApiFormPlugin_64", "bos-open-formplugin"));
                        // The result example is the raw value wrapped in quotes.
                        child.set("respexample", "\"" + entryMap1.getValue() + "\"");
                    } else if (entryMap1.getKey().equals("failCount")) {
                        child.set("Id", 10l);
                        child.set("respparamtype","String");
                        child.set("respdes", ResManager.loadKDString("操作失败数量", "OpenApiFormPlugin_65", "bos-open-formplugin"));
                        child.set("respexample", "\"2\"");
                    } else if (entryMap1.getKey().equals("filter")) {
                        child.set("Id", 11l);
                        child.set("respparamtype", "String");
                        child.set("respdes", ResManager.loadKDString("过滤条件", "OpenApiFormPlugin_66", "bos-open-formplugin"));
                        child.set("respexample", ResManager.loadKDString("操作执行的过滤条件，如：billno in ('CGSQ-220228-000258','CGSQ-220228-000259')", "OpenApiFormPlugin_67", "bos-open-formplugin"));
                    } else if (entryMap1.getKey().equals("successCount")) {
                        child.set("Id", 12l);
                        child.set("respparamtype", "String");
                        child.set("respdes", ResManager.loadKDString("操作成功数量", "OpenApiFormPlugin_68", "bos-open-formplugin"));
                        child.set("respexample", "\"1\"");
                    } else if (entryMap1.getKey().equals("totalCount")) {
                        child.set("Id", 13l);
                        child.set("respparamtype", "String");
                        child.set("respdes", ResManager.loadKDString("总数", "OpenApiFormPlugin_69", "bos-open-formplugin"));
                        child.set("respexample", "\"3\"");
                    }
                    child.set("resp_level", "2");
                    saveRes.add(child);
                }
                // Skips the level-1 handling below, because the data row was already added before
                // its children.
                continue;
            }
            // A top-level key other than errorCode, message or status gets only its name and is
            // still added.
            row.set("respparamname", entryMap.getKey());
            if (entryMap.getKey().equals(ERRORCODE)) {
                row.set("Id", 2l);
                row.set("respparamtype","String");
                row.set("respdes",ResManager.loadKDString("错误码", "OpenApiFormPlugin_70", "bos-open-formplugin"));
                row.set("resp_level","1");
                row.set("respexample", ResManager.loadKDString("成功时为0，失败时会返回错误码如400","OpenApiFormPlugin_71", "bos-open-formplugin"));
            } else if (entryMap.getKey().equals("message")) {
                row.set("Id", 3l);
                row.set("respparamtype","String");
                row.set("respdes", ResManager.loadKDString("接口调用错误信息", "OpenApiFormPlugin_72", "bos-open-formplugin"));
                row.set("resp_level","1");
                row.set("respexample", ResManager.loadKDString("成功时为空，失败时会返回错误信息如“操作失败”", "OpenApiFormPlugin_73", "bos-open-formplugin"));
            } else if (entryMap.getKey().equals("status")) {
                row.set("Id", 4l);
                row.set("respparamtype","Boolean");
                row.set("respdes", ResManager.loadKDString("接口访问是否成功", "OpenApiFormPlugin_74", "bos-open-formplugin"));
                row.set("resp_level","1");
                row.set("respexample", "true/false");
            }
            saveRes.add(row);
        }
        return saveRes;
    }

    /**
     * Each anchor item key is the key of the Markdown control it jumps to, so the keys must stay
     * aligned with the controls filled in treeNodeClick. The list order is the order shown in the
     * anchor.
     */
    private void buildAnchorCtl(boolean isGet) {
        AnchorControl anchorCtl = (AnchorControl) this.getView().getControl("anchorcontrolap");
        List<AnchorItems> items = new ArrayList<>();
        items.add(new AnchorItems("markdownap", ResManager.loadKDString("基本信息", "OpenApiDocPlugin_9", "bos-open-formplugin"), null));
        items.add(new AnchorItems("markdown_header", ResManager.loadKDString("请求头参数",
                "OpenApiDocPlugin_10", "bos-open-formplugin"), null));
        items.add(new AnchorItems("markdown_body", isGet ? ResManager.loadKDString("Query参数",
                "OpenApiDocPlugin_11", "bos-open-formplugin") : ResManager.loadKDString("请求体参数",
                "OpenApiDocPlugin_12", "bos-open-formplugin"), null));
        items.add(new AnchorItems("markdown_resp", ResManager.loadKDString("返回参数",
                "OpenApiDocPlugin_13", "bos-open-formplugin"), null));
        items.add(new AnchorItems("markdownap3", ResManager.loadKDString("请求结构示例",
                "OpenApiDocPlugin_14", "bos-open-formplugin"), null));
        items.add(new AnchorItems("markdownap2", ResManager.loadKDString("返回结构示例",
                "OpenApiDocPlugin_15", "bos-open-formplugin"), null));
        items.add(new AnchorItems("markdownap1", ResManager.loadKDString("错误码",
                "OpenApiDocPlugin_16", "bos-open-formplugin"), null));
        anchorCtl.addItems(items);
    }

    /**
     * Appends pageSize (required) and pageNo (optional) rows whose keys include the column names
     * passed to getListData for standard services. Their body_level is "0" for POST and "1"
     * otherwise, and their sample values 10 and 1 match the body example built in setExampleData.
     */
    private void addPageParams(List<Map<String, Object>> bodylist, boolean isPost) {
        Map<String, Object> pageSize = new HashMap<>();
        Map<String, Object> pageNo = new HashMap<>();
        pageSize.put("paramname", "pageSize");
        pageSize.put("bodyparamdes", ResManager.loadKDString("分页参数，分页数量","OpenApiDocPlugin_19", "bos-open-formplugin"));
        pageSize.put("example", 10);
        pageSize.put("paramtype", "Integer");
        pageSize.put("body_level", isPost ? "0":"1");
        pageSize.put("must", "Y");

        pageNo.put("paramname", "pageNo");
        pageNo.put("bodyparamdes", ResManager.loadKDString("分页参数，查询页码","OpenApiDocPlugin_18", "bos-open-formplugin"));
        pageNo.put("example", 1);
        pageNo.put("paramtype", "Integer");
        pageNo.put("body_level", isPost ? "0":"1");
        pageNo.put("must", "");

        bodylist.add(pageSize);
        bodylist.add(pageNo);
    }
}
