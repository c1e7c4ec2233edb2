/*
 * Runs an open API documentation page. The tree on the left lists applications, and under each
 * application sit its API leaf nodes. Choosing an API fills the labels, the parameter entries and
 * the JSON example editors on the right. The tree is built in three steps: first the application
 * nodes, then the APIs that name an application, then the APIs that have none, which are placed
 * through their form's application. Application nodes that end up with children are cached in the
 * page as JSON grouped by cloud id. propertyChanged reads that cache back to rebuild the tree when
 * the cloud F7 changes, and beforeF7Select reads it to limit which clouds can be picked.
 */
package kd.bos.form.plugin.open;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.utils.ApiDataToJsonFormatUtils;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.url.UrlService;

/**
 * <p>
 * 开放API文档页面插件
 *
 * @see kd.bos.form.control.events.TreeNodeClickListener
 * @see kd.bos.form.field.events.BeforeF7SelectListener
 */
public class APIPRDPagePlugin extends AbstractTreeListPlugin implements TreeNodeClickListener, ClickListener,
        BeforeF7SelectListener {

    /**
     * The tree is built from ENTITY_OPEN_API_SERVICE, but treeNodeClick loads the details from
     * ENTITY_OPEN_API_SERVICE_NEW with the same node id, so both entities must share primary keys.
     */
    private static final String ENTITY_OPEN_API_SERVICE = "open_apiservice";
    private static final String ENTITY_OPEN_API_SERVICE_NEW = "open_apiservice_new";
    /**
     * Relation entity whose rows link a form id to an application id; getBizAppByForms queries it.
     */
    private static final String ENTITY_UNIT_FORM = "bos_devportal_unitrelform";
    /**
     * Columns loaded for tree building only; the detail page reloads the full API record.
     */
    private static final String SELECT_FIELD_API = "id,name,number,bizobject,appid,enable";
    /**
     * 页面缓存中云与应用节点的key
     */
    private static final String PAGE_CACHE_KEY_CLOUD_APP_NODE = "cloud_app_node_cache";

    private static final String KEY_CLOUD_COMBO = "cloudcombo";
    private static final String KEY_HTTP_METHOD = "httpmethod";

    /**
     * 左侧应用树组件id
     */
    private static final String KEY_APP_TREE = "treeview";
    private static final String DATA_FIELD_NAME = "name";
    private static final String DATA_FIELD_ID = "ID";
    private static final String DATA_FIELD_NUMBER = "number";
    private static final String DATA_FIELD_OBJECT = "bizobject";
    private static final String DATA_FIELD_CLOUD = "bizcloud";
    private static final String DATA_FIELD_ENABLE = "enable";
    private static final String DATA_FIELD_APP_ID = "appid";
    private static final String DATA_FIELD_FORM = "form";
    private static final String DATA_FIELD_BIZAPP = "bizapp";
    private static final String SELECT_FIELD_FORM = "form,bizapp";
    /**
     * Compared case-insensitively with the display name of the httpmethod combo item, not with its
     * stored value.
     */
    private static final String HTTP_TYPE_POST = "POST";

    /**
     * 请求结构示例面板及请求体页签
     */
    private static final String REQBODYPANEL = "reqbodypanel";
    private static final String BODYTAB = "bodytab";

    /**
     * 表体标识
     */
    private static final String HEADERENTRYENTITY = "headerentryentity";
    private static final String URLPARAMENTRYENTITY = "urlparamentryentity";
    private static final String BODYENTRYENTITY = "bodyentryentity";
    private static final String RESPENTRYENTITY = "respentryentity";

    /**
     * 多语言资源项目
     */
    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    /**
     * Hooks the tree click and the cloud F7 before the page data exists, so the later handlers
     * receive their events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        TreeView treeView = getView().getControl(KEY_APP_TREE);
        if (null != treeView) {
            treeView.addTreeNodeClickListener(this);
        }
        // Unlike the tree, the F7 is not null-checked, so the form must contain a control with
        // this key.
        BasedataEdit f7 = getControl(KEY_CLOUD_COMBO);
        f7.addBeforeF7SelectListener(this);
    }

    /**
     * Anchors are first built with the request-structure item; showApiRequestParamInfo rebuilds
     * them later depending on the HTTP method.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        initAnchorControl(true);
        initAppTree();

        // 取消明细表格高度限制
        HashMap<String, Object> map = new HashMap<>();
        // The same metadata map removes the height limit on all four detail grids, so long
        // parameter lists are not cut off.
        map.put("heightLimit", Boolean.FALSE);
        // 请求内容
        this.getView().updateControlMetadata(HEADERENTRYENTITY, map);
        this.getView().updateControlMetadata(URLPARAMENTRYENTITY, map);
        this.getView().updateControlMetadata(BODYENTRYENTITY, map);
        // 返回参数
        this.getView().updateControlMetadata(RESPENTRYENTITY, map);
    }

    /**
     * Shows the details of the clicked API after wiping those of the previously shown API.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);

        // Application nodes have the root id as parent, so clicking an application returns here
        // and keeps the current details on screen.
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(e.getParentNodeId())) {
            return;
        }

        // 清空所有
        clearAllApiInfo();

        // Leaf node ids are API primary keys; the root node id would load nothing and return
        // below.
        DynamicObject apiInfo = BusinessDataServiceHelper.loadSingle(e.getNodeId().toString(), ENTITY_OPEN_API_SERVICE_NEW);
        if (Objects.isNull(apiInfo)) {
            return;
        }
        // 接口基本信息
        showApiBaseInfo(apiInfo);
        // 设置请求参数信息
        showApiRequestParamInfo(apiInfo);
        // 设置返回参数信息
        showApiResponseInfo(apiInfo);
    }

    /**
     * Rebuilds the tree from the page cache when the cloud F7 changes, without querying the APIs
     * again.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // 监听云的F7控件变化事件
        String propertyName = e.getProperty().getName();
        if (!KEY_CLOUD_COMBO.equals(propertyName)) {
            return;
        }
        TreeView treeView = getView().getControl(KEY_APP_TREE);
        // Old nodes are removed and a fresh hidden root is added, because cached application nodes
        // are reattached rather than merged.
        treeView.deleteAllNodes();
        TreeNode root = initRootTreeNode();
        treeView.addNode(root);
        treeView.setRootVisible(false);

        IPageCache pageCache = getView().getService(IPageCache.class);
        // JSON object mapping each cloud id to an array of application nodes, written by
        // putAppNodeToPageCache.
        String value = pageCache.get(PAGE_CACHE_KEY_CLOUD_APP_NODE);
        String  cloudId = "";
        // A cleared F7 gives a null new value, which leaves cloudId empty and selects the
        // all-clouds branch below.
        if (e.getChangeSet()[0].getNewValue() != null) {
            cloudId = (String) ((DynamicObject) e.getChangeSet()[0].getNewValue()).get("id");
        }
        JSONObject json = JSON.parseObject(value);
        List<TreeNode> treeNodes;
        if (StringUtils.isNotBlank(cloudId)){
            // Only that cloud's application nodes are restored, with their API children, because
            // TreeNode is deserialized together with its children.
            treeNodes = JSONArray.parseArray(json.getString(cloudId), TreeNode.class);
             root.addChildren(treeNodes);
        }else {
            // Clouds are walked in sequence order so the combined tree keeps a stable cloud order;
            // clouds with no cached nodes are skipped.
            DynamicObject[] clouds = BusinessDataServiceHelper.load("bos_devportal_bizcloud","id,name", null,"sequence asc");
            for (DynamicObject cloud : clouds) {
                String id = cloud.getString(DATA_FIELD_ID);
                treeNodes = JSONArray.parseArray(json.getString(id), TreeNode.class);
                if (CollectionUtils.isEmpty(treeNodes)) {
                    continue;
                }
                root.addChildren(treeNodes);
            }
        }
        // Details are wiped before the first API of the new tree is selected, so nothing from
        // another cloud stays on screen.
        clearAllApiInfo();
        defaultClickFirstNode(root.getChildren());
    }


    /**
     * 左侧锚链初始化
     */
    private void initAnchorControl(boolean isShowReqBodyPanel) {
        // Items keep this order: base info, request parameters, optional request structure, return
        // parameters, return structure.
        List<AnchorItems> list = new ArrayList<>(5);
        AnchorItems anchorItems;
        anchorItems = new AnchorItems("baseinfopanel",
                ResManager.loadKDString("接口基本信息", "APIPRDPagePlugin_0",
                        BOS_FORM_BUSINESS),
                null);
        list.add(anchorItems);
        anchorItems = new AnchorItems("reqparampanel", ResManager.loadKDString("请求参数", "APIPRDPagePlugin_1",
                BOS_FORM_BUSINESS), null);
        list.add(anchorItems);
        // 请求参数中的json示例内容
        if (isShowReqBodyPanel) {
            anchorItems = new AnchorItems(REQBODYPANEL, ResManager.loadKDString("请求结构示例", "APIPRDPagePlugin_2",
                    BOS_FORM_BUSINESS), null);
            list.add(anchorItems);
        }

        anchorItems = new AnchorItems("restablepanel", ResManager.loadKDString("返回参数", "APIPRDPagePlugin_3",
                BOS_FORM_BUSINESS), null);
        list.add(anchorItems);
        // 返回参数中的json示例内容
        anchorItems = new AnchorItems("resbodypanel", ResManager.loadKDString("返回结构示例", "APIPRDPagePlugin_4",
                BOS_FORM_BUSINESS), null);
        list.add(anchorItems);

        // Highlight marks the anchor of the section in view.
        AnchorControl control = getControl("anchorcontrolap");
        control.setHighlight(true);
        control.addItems(list);
    }


    /**
     * 初始化应用树
     */
    private void initAppTree() {
        // Root is hidden, so applications appear as top-level entries.
        TreeView treeView = getView().getControl(KEY_APP_TREE);
        TreeNode root = initRootTreeNode();
        treeView.addNode(root);
        treeView.setRootVisible(false);

        // createAppNode must run first; the first createLeafNode attaches APIs with an app and
        // returns the app-less ones keyed by API id, which the overload then places via the
        // form-to-app table.
        Map<String, TreeNode> appNodeMap = createAppNode();
        Map<String, DynamicObject> notExistAppIdApis = createLeafNode(appNodeMap);

        // 根据表单id挂载未指定应用的api
        createLeafNode(appNodeMap, notExistAppIdApis);

        // 过滤没有子节点的应用
        List<TreeNode> childNodes = new ArrayList<>(appNodeMap.size());
        // Only applications with at least one API are attached and cached; for example, three
        // applications of which one has APIs yield a single visible node.
        Map<String, TreeNode> cacheNodeMap = new HashMap<>(appNodeMap.size());
        for (Map.Entry<String, TreeNode> entry : appNodeMap.entrySet()) {
            TreeNode node = entry.getValue();
            if (CollectionUtils.isEmpty(node.getChildren())) {
                continue;
            }
            childNodes.add(node);
            cacheNodeMap.put(entry.getKey(), node);
        }

        root.addChildren(childNodes);
        // Selects the first API so the right side is filled as soon as the page opens.
        defaultClickFirstNode(childNodes);
        // 缓存全部应用树节点
        putAppNodeToPageCache(cacheNodeMap);
    }

    /**
     * Finds the first node that has children and clicks its first child, then stops; if no node
     * has children, nothing is selected.
     */
    private void defaultClickFirstNode(List<TreeNode> nodes) {
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }
        for (TreeNode node : nodes) {
            List<TreeNode> childNodes = node.getChildren();
            if (CollectionUtils.isEmpty(childNodes)) {
                continue;
            }
            TreeNode showApiInfoNode = childNodes.get(0);
            TreeView treeView = getView().getControl(KEY_APP_TREE);
            // The listener is added again here, so the programmatic click below reaches
            // treeNodeClick on this plugin.
            treeView.addTreeNodeClickListener(this);
            // The parent is shown and the node focused first, so the selected API is visible in
            // the expanded tree before its click event is raised.
            treeView.showNode(showApiInfoNode.getParentid());
            treeView.focusNode(showApiInfoNode);
            treeView.treeNodeClick(showApiInfoNode.getParentid(), showApiInfoNode.getId());
            return;
        }
    }

    /**
     * 清空所有基本tab下的基本参数信息
     */
    private void clearAllApiInfo() {
        // 清空基本信息
        Label apiNameLabel = getControl("apiname");
        // Each base-info label is reset to an empty string so an API with missing fields does not
        // show stale text.
        Label creatorLabel = getControl("creator");
        Label apiDesLabel = getControl("apides");
        Label reqTypeLabel = getControl("reqtype");
        Label reqUrlLabel = getControl("requrl");
        apiNameLabel.setText("");
        creatorLabel.setText("");
        apiDesLabel.setText("");
        reqTypeLabel.setText("");
        reqUrlLabel.setText("");

        // 请求内容设置可见
        getView().setVisible(Boolean.TRUE, BODYTAB);
        // Body tab and panel are made visible again; showApiRequestParamInfo hides them for APIs
        // that are not POST.
        getView().setVisible(Boolean.TRUE, REQBODYPANEL);
        // 清除所有明细
        getModel().deleteEntryData(HEADERENTRYENTITY);
        // All four detail entries are emptied, because the show methods only append rows.
        getModel().deleteEntryData(URLPARAMENTRYENTITY);
        getModel().deleteEntryData(BODYENTRYENTITY);
        getModel().deleteEntryData(RESPENTRYENTITY);

        // 清空请求参数json格式
        CodeEdit requestEdit = getControl("requestedit");
        requestEdit.setText("");
        // 清空返回参数json格式
        CodeEdit responseEdit = getControl("responseedit");
        responseEdit.setText("");

        // 默认激活请求头页签
        Tab tap = getControl("tabap");
        // Switching to the header tab keeps the view from staying on a body tab that may be hidden
        // for the next API.
        tap.activeTab("headertab");
    }


    /**
     * 初始化树根节点
     *
     * @return 树根节点
     */
    private TreeNode initRootTreeNode() {
        // Created fresh on each call, so rebuilding the tree never reuses an old root with stale
        // children.
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部应用", "APIPRDPagePlugin_0",
                "bos-open-formplugin"));
        // This id is the parent id of every application node and is what treeNodeClick checks to
        // ignore clicks on applications.
        root.setId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        root.setParentid("");
        root.setIsOpened(true);
        return root;
    }


    /**
     * 生成树的父节点
     *
     * @return 挂载应用节点
     */
    private Map<String, TreeNode> createAppNode() {
        // Loads every application with no filter; each becomes a closed, non-leaf child of the
        // root, keyed by application id.
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp","id,name,bizcloud", null);
        Map<String, TreeNode> nodeMap = new HashMap<>(apps.length);

        for (DynamicObject app : apps) {
            String name = app.getString(DATA_FIELD_NAME);
            String id = app.getString(DATA_FIELD_ID);
            TreeNode node = new TreeNode("8609760E-EF83-4775-A9FF-CCDEC7C0B689", id, name, true);
            node.setIsOpened(false);
            node.setParentid("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
            node.setLeaf(false);
            // Applications sharing an id overwrite each other, so each id has one node.
            nodeMap.put(id, node);
        }
        return nodeMap;
    }


    /**
     * 创建树的叶子节点, 并过滤掉网关url以/v2开头的api
     *
     * @param appNodeMap 应用的父节点map
     * @return api id->api
     */
    private Map<String, DynamicObject> createLeafNode(Map<String, TreeNode> appNodeMap) {
        // APIs whose gateway URL starts with /v2 are always excluded.
        QFilter[] filters = new QFilter("urlformat", "not like",
                "/v2%").toArray();
        // Unless the system-API visibility flag is the string "true", system APIs are also
        // filtered out through is_sys_api = 0.
        if (!"true".equals(ApiPluginUtil.getVisibleSysApi(getView()))) {
            filters = new QFilter("is_sys_api", "=", "0")
                    .and(new QFilter("urlformat", "not like",
                            "/v2%")).toArray();
        }
        // Keyed by API primary key; the key becomes the leaf node id.
        Map<Object, DynamicObject> apiMap = BusinessDataServiceHelper.loadFromCache(ENTITY_OPEN_API_SERVICE, SELECT_FIELD_API, filters);
        Map<String, DynamicObject> notExistAppIdApis = new HashMap<>(16);

        for (Map.Entry<Object, DynamicObject> entry : apiMap.entrySet()) {
            DynamicObject api = entry.getValue();
            DynamicObject app = api.getDynamicObject(DATA_FIELD_APP_ID);
            DynamicObject form = api.getDynamicObject(DATA_FIELD_OBJECT);
            // 应用为空, 表单不为空, 把api加入待定map
            if (StringUtils.isBlank(app) && StringUtils.isNotBlank(form)
                    && !"0".equals(api.getString(DATA_FIELD_ENABLE))) {
                // An API with no application but with a form is held back for the second pass,
                // unless it is disabled (enable "0").
                notExistAppIdApis.put(String.valueOf(entry.getKey()), api);
                continue;
            }
            // 应用为空或未启用的跳过
            if (StringUtils.isBlank(app) || StringUtils.isBlank(app.getString(DATA_FIELD_ID))
                    || "0".equals(entry.getValue().getString(DATA_FIELD_ENABLE))) {
                // Skips APIs that have neither an application nor a form, APIs whose application
                // has an empty id, and disabled APIs.
                continue;
            }

            // An application that createAppNode did not load has no node, so its APIs are dropped.
            TreeNode parentNode = appNodeMap.get(app.getString(DATA_FIELD_ID));
            if (null == parentNode) {
                continue;
            }
            TreeNode node = new TreeNode();
            node.setId(String.valueOf(entry.getKey()));
            // 名称为空时使用编码代替
            String name = api.getString(DATA_FIELD_NAME);
            // Blank names fall back to the number, so every leaf shows some text.
            node.setText(StringUtils.isNotBlank(name) ? name : api.getString(DATA_FIELD_NUMBER));
            node.setLeaf(true);
            node.setParentid(parentNode.getId());

            parentNode.addChild(node);
        }
        return notExistAppIdApis;
    }

    /**
     * 创建子节点
     *
     * @param appNodeMap         应用的父节点map
     * @param notExistAppIdApis key 是api id，value 是未指定应用的api
     */
    private void createLeafNode(Map<String, TreeNode> appNodeMap, Map<String, DynamicObject> notExistAppIdApis) {
        // Second pass: each pending API is placed under the application that owns its form, by way
        // of getBizAppByForms.
        if (CollectionUtils.isEmpty(notExistAppIdApis)) {
            return;
        }
        Map<String, String> bizAppMap = getBizAppByForms(notExistAppIdApis);
        for (DynamicObject api : notExistAppIdApis.values()) {
            // A form with no relation row gives a null appId, the map lookup then misses, and the
            // API is not shown.
            String appId = bizAppMap.get(api.getDynamicObject(DATA_FIELD_OBJECT).getString(DATA_FIELD_ID));

            TreeNode parentNode = appNodeMap.get(appId);
            if (null == parentNode) {
                continue;
            }

            TreeNode node = new TreeNode();
            // Uses the API's own id field, while the first pass uses the cache key; both hold the
            // primary key.
            node.setId(api.getString(DATA_FIELD_ID));
            node.setLeaf(true);

            String name = api.getString(DATA_FIELD_NAME);
            node.setText(StringUtils.isNotBlank(name) ? name : api.getString(DATA_FIELD_NUMBER));
            node.setParentid(parentNode.getId());

            parentNode.addChild(node);
        }
    }

    /**
     * 根据表单id查询出相应应用id
     *
     * @param notExistAppIdApis 未指定应用的api
     * @return map,key是表单id,value是应用id
     */
    private Map<String, String> getBizAppByForms(Map<String, DynamicObject> notExistAppIdApis) {
        // Collects the form id of every pending API; repeated forms are simply passed to the IN
        // filter more than once.
        List<String> formIds = new ArrayList<>(notExistAppIdApis.size());
        for (DynamicObject api : notExistAppIdApis.values()) {
            formIds.add(api.getDynamicObject(DATA_FIELD_OBJECT).getString(DATA_FIELD_ID));
        }
        QFilter filter = new QFilter(DATA_FIELD_FORM, "in", formIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ENTITY_UNIT_FORM, SELECT_FIELD_FORM,
                filter.toArray());
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            // With no relation rows, an empty map makes every pending API fail its lookup in the
            // caller.
            return Collections.emptyMap();
        }

        Map<String, String> result = new HashMap<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            String formId = dynamicObject.getString(DATA_FIELD_FORM);
            String appId = dynamicObject.getString(DATA_FIELD_BIZAPP);
            // If one form is linked to several applications, the last row read wins, so the API
            // shows under only one of them.
            result.put(formId, appId);
        }
        return result;
    }

    /**
     * 存入treeview的全部的应用节点到缓存
     *
     * @param appNodeMap 应用节点Map
     */
    private void putAppNodeToPageCache(Map<String, TreeNode> appNodeMap) {
        // Nothing is cached when no application has APIs; the F7 and propertyChanged then see a
        // missing cache entry.
        if (appNodeMap.isEmpty()) {
            return;
        }
        // 按云分组缓存全部应用树节点
        IPageCache pageCache = getView().getService(IPageCache.class);
        Map<String, List<TreeNode>> cache = new HashMap<>(16);

        // Every application is walked so that each cloud gets a key, even a cloud whose list stays
        // empty because none of its applications has API nodes.
        DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
        for (DynamicObject app : allBizApps) {
            String appId = app.getString("ID");
            String cloudId = app.getString("bizcloud");
            // Groups by the application's bizcloud value, for example two applications of cloud C
            // give C -> [node1, node2].
            List<TreeNode> appNodes = cache.computeIfAbsent(cloudId, k -> new ArrayList<>(10));

            TreeNode node = appNodeMap.get(appId);
            if (null != node) {
                appNodes.add(node);
            }
        }
        // The whole map is stored as one JSON string, child API nodes included.
        pageCache.put(PAGE_CACHE_KEY_CLOUD_APP_NODE, JSON.toJSONString(cache));
    }

    /**
     * 显示api基本信息
     *
     * @param apiInfo api基本信息
     */
    private void showApiBaseInfo(DynamicObject apiInfo) {
        // Fills the five header labels of the selected API.
        if (null == apiInfo) {
            return;
        }
        // 基本信息
        Label apiNameLabel = getControl("apiname");
        Label creatorLabel = getControl("creator");
        Label apiDesLabel = getControl("apides");
        Label reqTypeLabel = getControl("reqtype");
        Label reqUrlLabel = getControl("requrl");
        String apiName = apiInfo.getString(DATA_FIELD_NAME);
        // Falls back to the number when the name is blank, matching the tree node text.
        apiName = StringUtils.isBlank(apiName) ? apiInfo.getString(DATA_FIELD_NUMBER) : apiName;
        apiNameLabel.setText(apiName);
        DynamicObject creator = apiInfo.getDynamicObject("creator");
        creatorLabel.setText(Objects.isNull(creator) ? "" : creator.getString("name"));
        // Description is multilingual; its value for the current locale is shown.
        OrmLocaleValue discription = (OrmLocaleValue) apiInfo.get("discription");
        apiDesLabel.setText(discription.getLocaleValue());
        reqTypeLabel.setText(getHttpRequestType(apiInfo));
        reqUrlLabel.setText(getHttpUrl(apiInfo));
    }

    private String getHttpRequestType(DynamicObject apiInfo) {
        // Returns the display name of the combo item whose stored value matches the API's
        // httpmethod, or an empty string when no item matches.
        List<ValueMapItem> comboItems = ((ComboProp) apiInfo.getDynamicObjectType().getProperty(KEY_HTTP_METHOD)).getComboItems();
        String type = apiInfo.getString(KEY_HTTP_METHOD);
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(type)) {
                return item.getName().toString();
            }
        }
        return "";
    }

    private String getHttpUrl(DynamicObject apiInfo) {
        // Builds the invoke URL as domain + "/kapi" + urlformat; for example, domain D and
        // urlformat "/a/b" give "D/kapi/a/b".
        String url = apiInfo.getString("urlformat");
        String format = "%s/kapi%s";
        String cosmicUrl = UrlService.getDomainContextUrl();
        // When the domain already ends with "/", the format drops its own slash to avoid a double
        // slash.
        if (cosmicUrl != null && cosmicUrl.endsWith("/")) {
            // 如果域名已经/结尾,则不在增加/
            format = "%skapi%s";
        }
        url = String.format(format, cosmicUrl, url);

        // 拼接url参数占位符
        DynamicObjectCollection queryParams = apiInfo.getDynamicObjectCollection(URLPARAMENTRYENTITY);
        if (CollectionUtils.isEmpty(queryParams)) {
            return url;
        }
        // Each URL parameter is appended as a placeholder; for example, parameters p and q give
        // "?p={p}&q={q}".
        StringBuilder urlBuilder = new StringBuilder(url).append('?');
        for (int i = 0; i < queryParams.size(); i++) {
            DynamicObject param = queryParams.get(i);
            String name = param.getString("urlparamname");
            if (i != 0) {
                urlBuilder.append('&');
            }
            urlBuilder.append(name).append("={").append(name).append('}');
        }
        return urlBuilder.toString();
    }

    /**
     * Appends header and URL-parameter rows, then shows the body section only for POST APIs.
     */
    private void showApiRequestParamInfo(DynamicObject apiInfo) {
        // 请求头
        DynamicObjectCollection headers = apiInfo.getDynamicObjectCollection(HEADERENTRYENTITY);
        if (!CollectionUtils.isEmpty(headers)) {
            for (DynamicObject header : headers) {
                // Rows are only appended, so the caller must run clearAllApiInfo first or rows
                // from the last API remain.
                getModel().createNewEntryRow(HEADERENTRYENTITY, header);
            }
        }

        // url参数
        DynamicObjectCollection urlParams = apiInfo.getDynamicObjectCollection(URLPARAMENTRYENTITY);
        if (!CollectionUtils.isEmpty(urlParams)) {
            for (DynamicObject param : urlParams) {
                // The required flag is read before the row is created and written back explicitly
                // afterwards, because row creation alone is not relied on to carry it.
                String urlparammust = param.getString("urlparammust");
                int rowIndex = getModel().createNewEntryRow(URLPARAMENTRYENTITY, param);
                getModel().setValue("urlparammust", urlparammust, rowIndex);
            }
        }
        // 隐藏请求体相关面板
        getView().setVisible(Boolean.FALSE, BODYTAB);
        getView().setVisible(Boolean.FALSE, REQBODYPANEL);
        initAnchorControl(false);

        // Compares the display name returned by getHttpRequestType, so the method's combo label
        // must read POST.
        if (HTTP_TYPE_POST.equalsIgnoreCase(getHttpRequestType(apiInfo))) {
            // 绑定body
            getView().setVisible(Boolean.TRUE, BODYTAB);
            getView().setVisible(Boolean.TRUE, REQBODYPANEL);
            initAnchorControl(true);

            DynamicObjectCollection requestBodies = apiInfo.getDynamicObjectCollection(BODYENTRYENTITY);
            if (!CollectionUtils.isEmpty(requestBodies)) {
                for (DynamicObject body : requestBodies) {
                    getModel().createNewEntryRow(BODYENTRYENTITY, body);
                }

                // Body parameters form a tree grid; setting collapse to false expands nested
                // parameters.
                TreeEntryGrid treeEntryGrid = getView().getControl(BODYENTRYENTITY);
                treeEntryGrid.setCollapse(false);
                // 显示json示例
                String pretty = ApiDataToJsonFormatUtils.getJsonFormatData(requestBodies, "paramtype", "paramname",
                        "example");

                // The JSON example is built from the body rows' type, name and example columns.
                CodeEdit codeEdit = getControl("requestedit");
                codeEdit.setText(pretty);
            }
        }
    }

    /**
     * 返回参数设置
     *
     * @param apiInfo api
     */
    private void showApiResponseInfo(DynamicObject apiInfo) {
        // An API with no return parameters leaves the response grid and editor as cleared.
        DynamicObjectCollection responses = apiInfo.getDynamicObjectCollection(RESPENTRYENTITY);
        if (CollectionUtils.isEmpty(responses)) {
            return;
        }
        for (DynamicObject response : responses) {
            // The required flag is turned into a localized yes/no text before the row is added;
            // the loaded object itself is changed, so the value "1" is lost afterwards.
            response.set("respparammust",
                    "1".equals(response.get("respparammust")) ? ResManager.loadKDString("是", "APIPRDPagePlugin_1", "bos-open-formplugin") : ResManager.loadKDString("否", "APIPRDPagePlugin_2", "bos-open-formplugin"));
            getModel().createNewEntryRow(RESPENTRYENTITY, response);
        }
        TreeEntryGrid treeEntryGrid = getView().getControl(RESPENTRYENTITY);
        // Expands nested return parameters in the tree grid.
        treeEntryGrid.setCollapse(false);

        // 显示json示例
        String pretty = ApiDataToJsonFormatUtils.getJsonFormatData(responses, "respparamtype", "respparamname",
                "respexample");
        // Return rows are turned into a JSON example from their type, name and example columns.
        CodeEdit codeEdit = getControl("responseedit");
        codeEdit.setText(pretty);
    }

    /**
     * Limits the cloud F7 to clouds whose id has a non-empty application list in the page cache.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (!KEY_CLOUD_COMBO.equals(((Control) event.getSource()).getKey())) {
            return;
        }
        IPageCache pageCache = getView().getService(IPageCache.class);
        String noteTreeJson = pageCache.get(PAGE_CACHE_KEY_CLOUD_APP_NODE);
        // A blank cache becomes an empty object, so no cloud qualifies and the IN filter gets an
        // empty list.
        JSONObject json = StringUtils.isBlank(noteTreeJson) ? new JSONObject() : JSON.parseObject(noteTreeJson);

        DynamicObjectCollection clouds = BizCloudServiceHelp.getAllBizClouds();
        List<String> items = new ArrayList<>(clouds.size());
        for (DynamicObject cloud : clouds) {
            List<TreeNode> treeNodes = JSONArray.parseArray(json.getString(cloud.getString(DATA_FIELD_ID)), TreeNode.class);
            if (!CollectionUtils.isEmpty(treeNodes)) {
                items.add(cloud.getString(DATA_FIELD_ID));
            }
        }
        // Only cloud ids collected above pass the filter, so picking a cloud always has cached
        // nodes for propertyChanged to restore.
        event.addCustomQFilter(new QFilter("id", "in", items));
    }
}
