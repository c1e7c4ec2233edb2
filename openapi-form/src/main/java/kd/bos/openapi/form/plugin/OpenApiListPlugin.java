/*
 * Drives an API list page whose left tree groups API records by cloud, app, business object and
 * custom category, and whose bill list shows the APIs under the chosen node. Tree node ids carry
 * their kind as substrings such as app_, biz_ and cus_. rebuildNodeToMap parses the current id
 * into a QFilter that setFilter adds to the list query and that the new-API guide receives as
 * parameters. Picking a cloud in the chcloud field rebuilds the tree for that cloud and stores its
 * id in the page cache, which setFilter reads first; a tree click removes that entry and records
 * the clicked node's parent id, which refreshList uses later to refocus. Toolbar items and
 * operations open status-change, import, cloud-update, authorization and log forms or export PDF,
 * Swagger JSON and archives, and closedCallBack refreshes the list or rebuilds the tree according
 * to what those forms return.
 */
package kd.bos.openapi.form.plugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ApiStatus;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.openapi.form.util.TreeNodeUtil;
import kd.bos.openapi.form.util.pdf.ExportAndDownloadUtil;
import kd.bos.openapi.form.util.pdf.OpenApiPdfBuilder;
import kd.bos.openapi.form.util.swagger.SwaggerUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Besides the list and toolbar events it inherits, registerListener attaches this same instance to
 * F7 selection on chcloud and to clicks on the tree view.
 */
public class OpenApiListPlugin extends StandardTreeListPlugin
        implements IConfirmCallBack, AfterF7SelectListener, TreeNodeClickListener {

    private static final Log log = LogFactory.getLog(OpenApiListPlugin.class);

    private static final String BILL_LIST_STAP = "billlistap";

    private static final String TREE_VIEW = "treeview";

    private static final String KEY_AUTHORIZE = "baritemap_authorize";

    private static final String KEY_EXPORTPDF = "exportpdf";

    private static final String KEY_STATUSCH = "statusch";

    /**
     * Node-id markers, all tested with contains. An id holding app_ and none of biz_, cus_ or ai_
     * is an app node; business-object and custom-category ids carry the app part first, as in
     * app_123_biz_456 or app_123_cus_789.
     */
    private static final String NODE_CLOUD = "cloud_";

    private static final String NODE_APP = "app_";

    private static final String NODE_BIZ = "biz_";

    private static final String NODE_CUS = "cus_";

    private static final String NODE_AI = "ai_";

    private static final String APPID = "appid";

    private static final String BIZID = "bizid";

    private static final String CUSID = "cusid";

    private static final String APPNAME = "appName";

    private static final String ENABLE = "enable";

    private static final String STATUS = "status";

    private static final String FILTER = "filter";

    /**
     * Key under which cacheBuilder and getCacheCloud keep the chosen cloud id in a tenant-wide
     * application cache, separate from the page cache.
     */
    private static final String OPENAPI_CLOUDID = "openapi_cloudId";

    private static final String ID = "Id";

    private static final String FIELD_VERSION = "version";

    private static final String KEY_API_SERVICE_TYPE = "apiservicetype";

    private static final String FORM_APISERVICE = "openapi_apilist";

    private static final String FORM_APISERVICE_1 = "open_apiservice_new";

    private static final String FORM_APIQUIDE = "openapi_apiquide";

    private static final String FORM_AI = "open_apiservice";

    private static final String FORM_APPAUTHORIZE = "openapi_appauthorize";

    private static final String FORM_STATUS = "openapi_apilist_status";

    private static final String FORM_OPEN_API_NEW = "openapi_apilist";

    /**
     * 自定义API
     */
    private static final String FORM_OPEN_API_CUSTOMAPI = "openapi_customapi";

    /**
     * 组合序列api
     */
    private static final String FORM_OPEN_API_SCRIPTAPI = "openapi_scriptapi";

    /**
     * Servlet
     */
    private static final String FORM_OPEN_API_SERVLET = "openapi_customservlet";

    /**
     * 新建
     */
    private static final String BTN_NEW = "btnnew";

    /**
     * 编辑，删除
     */
    private static final String BTN_EDIT = "btnedit";

    private static final String BTN_DEL = "btndel";

    /**
     * 类型
     */
    private static final String TYPE_CLOUD = "cloud";

    private static final String TYPE_APP = "app";

    private static final String FORM_LOG = "openapi_log_data";

    private static final String TBL_REF = "tblrefresh";

    private static final String TBL_OPE = "tblope";

    private static final String TBL_CUS = "tblcus";

    private static final String TBL_AI = "tblai";

    private static final String TBL_NEW = "tblnew";

    /**
     * Serves both as the model field key of the cloud selector and as the page-cache key for the
     * selected cloud id that setFilter reads.
     */
    private static final String CH_CLOUD = "chcloud";

    private static final String URL_FORMAT = "urlformat";

    private static final String KEY_LOG = "log";

    /**
     * Public operation and item keys; IMPORT_API and CLOUD_UPDATE also serve as the close-callback
     * action ids checked in closedCallBack.
     */
    public static final String EXPORT_API = "exportapi";

    public static final String EXPORT_ZIP = "exportzip";

    public static final String IMPORT_API = "importapi";

    public static final String CLOUD_UPDATE = "cloudupdate";

    public static final String EXPORT_SWAGGER = "exportswagger";

    /**
     * Runs after the base class builds the tree list toolbar; new APIs are added instead through
     * the tblnew item, which opens the guide form.
     */
    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // 隐藏标准单据列表上的按钮
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnnew", "btnedit", "btndel"});
    }

    /**
     * Replaces the list's default data provider, so every load of API rows goes through
     * OpenApiListDataProvider.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new OpenApiListDataProvider());
    }

    /**
     * Wires the event routes this class depends on: toolbarap item clicks reach beforeItemClick
     * and itemClick, F7 selection on chcloud reaches afterF7Select, and tree clicks reach
     * treeNodeClick.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BasedataEdit edit = this.getControl("chcloud");
        edit.addAfterF7SelectListener(this);
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * Starts a new page by clearing the tree and filling it with the app tree from treeApp, whose
     * root becomes the current node.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView tv1;
        tv1 = this.getView().getControl(TREE_VIEW);
        tv1.deleteAllNodes();
        treeApp();
    }

    /**
     * Adds to the base list filters in a fixed order: a system-API exclusion, a cloud filter, then
     * the filter of the current tree node. A page whose show parameter has no parent form id keeps
     * only the base filters.
     */
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter ps = getView().getFormShowParameter();
        // 从其他父页面打开的APi分类节点不需要重新设置过滤条件
        if (ps.getParentFormId() == null) {
            return;
        }
        List<QFilter> qFilters = e.getQFilters();
        // 系统外露API
        if (!"true".equals(ApiPluginUtil.getVisibleSysApi(getView()))) {
            // Unless the view's visible-system-API setting is exactly the string "true", only rows
            // whose is_sys_api is "0" are listed.
            e.getQFilters().add(new QFilter("is_sys_api", QCP.equals, "0"));
        }
        // 树构造之前先做请根据商业云分类过滤api
        if (null != this.getView().getPageCache().get(CH_CLOUD)) {
            // The page-cache cloud id wins; the cloud field value is used only when the page cache
            // has none, for example right after treeNodeClick has removed it.
            String chcloud = String.valueOf(this.getView().getPageCache().get(CH_CLOUD));
            e.getQFilters().add(new QFilter("appid.bizcloud.Id", QCP.equals, chcloud));
        } else if (null == this.getView().getPageCache().get(CH_CLOUD) && null != this.getModel().getValue(CH_CLOUD)) {
            // 完整流程中的setFileter 快于afernewdata
            String chcloud = ((DynamicObject) this.getModel().getValue(CH_CLOUD)).getString(ID);
            e.getQFilters().add(new QFilter("appid.bizcloud.Id", QCP.equals, chcloud));
        }
        String treeNodeId = this.getTreeModel().getCurrentNodeId().toString();
        // rebuildNodeToMap turns the current node id into an app, business-object or
        // custom-category filter, and its filter entry is read back here.
        if (StringUtils.isNotEmpty(treeNodeId)) {
            Map<String, Object> nodeMap = rebuildNodeToMap();
            QFilter qFilter = (QFilter) nodeMap.get(FILTER);
            e.getQFilters().add(qFilter);
        }
    }

    /**
     * Reacts to the forms this list opened, keyed by the action id given to their CloseCallBack.
     * For status change, TRUE shows a success notice, drops the ACL info models of the selected
     * rows and reloads the list, while any other result only shows a tip. For import, only TRUE
     * leads to refreshList. For cloud update, refreshList runs whatever is returned.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        BillList billList = this.getControl(BILL_LIST_STAP);
        if (event.getActionId().equals(FORM_STATUS)) {
            if (null != event.getReturnData() && event.getReturnData().equals(Boolean.TRUE)) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("状态转换成功。", "OpenApiListPlugin_0",
                                "bos-open-formplugin", new Object[0]),
                        2000);
                // ACL models are dropped for the rows currently selected in the list, before the
                // list reloads.
                ApilAclManager.removeApiAclInfoModel(getSelectRows());
                billList.refresh();
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("无状态变更。", "OpenApiListPlugin_1", "bos-open-formplugin",
                                new Object[0]),
                        2000);
            }
        } else if (event.getActionId().equals("refresh")) {
            // 根据返回值决定只刷新列表还是重建树后刷新
            if (null != event.getReturnData() && event.getReturnData().equals("norefresh")) {
                return;
            }
            if (null != event.getReturnData() && event.getReturnData().equals("refresh")) {
                billList.refresh();
                return;
            }
            if (null == event.getReturnData()) {
                return;
            }
            // Only a return value other than null, "norefresh" and "refresh" reaches this full
            // refresh, which may rebuild the tree before reloading; "refresh" reloads only the
            // list and null does nothing.
            refreshList();
        } else if (event.getActionId().equals(IMPORT_API)) {
            if (null != event.getReturnData() && event.getReturnData().equals(Boolean.TRUE)) {
                refreshList();
            }
        } else if (event.getActionId().equals(CLOUD_UPDATE)) {
            refreshList();
        }
    }

    /**
     * Redirects the card form by API service type, reading only version and apiservicetype for the
     * row being opened. Type "2" opens the custom API form, and the SCRIPT and CUSTSERVLET enum
     * ordinals written as strings open the script and servlet forms. Any other type keeps the form
     * id already set.
     */
    public void beforeShowBill(BeforeShowBillFormEvent arg) {
        super.beforeShowBill(arg);
        BaseShowParameter showParameter = (BaseShowParameter) arg.getParameter();
        // 根据不同的服务类型打开不同的卡片。
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .loadSingleFromCache(showParameter.getPkId(), showParameter.getFormId(),
                        FIELD_VERSION + "," + KEY_API_SERVICE_TYPE);
        if ("2".equalsIgnoreCase(dynamicObject.getString(KEY_API_SERVICE_TYPE))) {
            // 自定义API
            showParameter.setFormId(FORM_OPEN_API_CUSTOMAPI);
        } else if ((ApiServiceType.SCRIPT.ordinal() + "")
                .equalsIgnoreCase(dynamicObject.getString(KEY_API_SERVICE_TYPE))) {
            // 组合序列
            showParameter.setFormId(FORM_OPEN_API_SCRIPTAPI);
        } else if ((ApiServiceType.CUSTSERVLET.ordinal() + "")
                .equalsIgnoreCase(dynamicObject.getString(KEY_API_SERVICE_TYPE))) {
            showParameter.setFormId(FORM_OPEN_API_SERVLET);
        }

    }

    /**
     * Marks the click cancelled when no list row is selected for status change or Swagger export,
     * after showing a tip.
     */
    public void beforeItemClick(BeforeItemClickEvent arg) {
        super.beforeItemClick(arg);
        if (KEY_STATUSCH.equals(arg.getItemKey()) || EXPORT_SWAGGER.equals(arg.getItemKey())) {
            ListSelectedRowCollection rows = getSelectRows();
            if (rows.size() <= 0) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请选择一行数据。", "OpenApiListPlugin_2",
                                        "bos-open-formplugin", new Object[0]));
                arg.setCancel(true);
            }
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Other event sources pass through untouched; the branches below dispatch on the operation
        // key.
        if (!(args.getSource() instanceof AbstractOperate)) {
            return;
        }
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection listSelectedRows = args.getListSelectedData();

        // The delete itself is not cancelled here. Each selected API that is disabled has its
        // cached model removed by URL format, and statistics and callback rows are deleted only
        // when every loaded API is disabled. With three selected and one enabled, the two disabled
        // models are evicted but no statistics or callback rows are deleted.
        if (ApiOperationType.DELETE.getOp().equalsIgnoreCase(operateKey)) {
            Object[] idList = listSelectedRows.getPrimaryKeyValues();
            DynamicObject[] dys = BusinessDataServiceHelper.load(FORM_APISERVICE, "id,urlformat,status",
                    new QFilter[]{new QFilter("id", QCP.in, idList)});
            // Starts true, so an empty load also counts as all disabled.
            boolean flag = true;
            for (DynamicObject dy : dys) {
                if (ApiStatus.DISABLE.getCode().equals(dy.getString(STATUS))) {
                    // 禁用的api清除缓存的model
                    LocalCacheUtil.removeApiModelCache(dy.getString(URL_FORMAT));
                } else {
                    flag = false;
                }
            }

            if (flag) {
                // 只有全部是禁用状态才需要删除这些
                DeleteServiceHelper.delete("openapi_statdata", new QFilter[]{new QFilter("apiid", QCP.in, idList)});
                DeleteServiceHelper.delete("openapi_callback", new QFilter[]{new QFilter("apiid", QCP.in, idList)});
            }

        } else if (KEY_STATUSCH.equalsIgnoreCase(operateKey)) {
            // Collects the selected keys as Long by parsing their string form, then requires all
            // selected APIs to share one status before opening the status-change form.
            List<Long> ids = new ArrayList<>();
            for (ListSelectedRow row : listSelectedRows) {
                ids.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
            }
            DynamicObjectCollection apis =
                    QueryServiceHelper.query(FORM_APISERVICE, ID + "," + STATUS, new QFilter(ID, QCP.in, ids).toArray());
            String status = "";
            // The first non-empty status becomes the reference; statuses A, A, B stop at B with a
            // tip, and the form is never opened.
            for (DynamicObject api : apis) {
                if (StringUtil.isEmpty(status)) {
                    status = api.getString(STATUS);
                } else if (!status.equals(api.getString(STATUS))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择状态相同的数据。", "OpenApiListPlugin_3",
                                    "bos-open-formplugin", new Object[0]));
                    return;
                }
            }
            // The form receives the keys and the shared status, and its result comes back in
            // closedCallBack under FORM_STATUS.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_STATUS);
            showParameter.setCustomParam("pks", ids);
            showParameter.setCustomParam(STATUS, status);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, FORM_STATUS));
            this.getView().showForm(showParameter);
        } else if (EXPORT_API.equals(operateKey) || EXPORT_ZIP.equals(operateKey)) {
            try {
                // At most 100 rows may be exported, and more cancels the operation with a tip. The
                // count comes from the operation's selection, while the export itself reads the
                // list control's selection; the archive variant also passes the app name taken
                // from the focused tree node.
                if (listSelectedRows.size() <= 100) {
                    if (EXPORT_API.equals(operateKey)) {
                        ExportUtil.export(this.getView(), getSelectRows(), false);
                    } else {
                        String appName = getCurAppName();
                        ExportUtil.export(this.getView(), getSelectRows(), true, appName);
                    }
                } else {
                    this.getView()
                            .showTipNotification(ResManager
                                    .loadKDString("导出数量不能超过100条，请重新选择。", "OpenApiListPlugin_13",
                                            "bos-open-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            } catch (Exception e) {
                // Any failure in this branch, including from the export utilities, is rethrown as
                // an OpenApiException with the ERROR code.
                throw new OpenApiException(e, ApiErrorCode.ERROR,
                        ResManager.loadKDString("导出API异常 ，异常信息{}", "OpenApiListPlugin_11", "bos-open-formplugin",
                                new Object[0]));
            }

        } else if (IMPORT_API.equals(operateKey)) {
            // Import opens modally, and closedCallBack rebuilds only when the form returns TRUE.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("openapi_import");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, IMPORT_API));
            this.getView().showForm(showParameter);
        } else if (CLOUD_UPDATE.equals(operateKey)) {
            // Cloud update opens in a new main tab as a list over the API entity, and closing it
            // always triggers refreshList.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(FORM_APISERVICE);
            showParameter.setFormId("openapi_cloud_update");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCaption(
                    ResManager.loadKDString("云更新", "OpenApiListPlugin_14", "bos-open-formplugin", new Object[0]));
            showParameter.setCloseCallBack(new CloseCallBack(this, CLOUD_UPDATE));
            this.getView().showForm(showParameter);
        }
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Authorization is allowed only on a pure app node, one whose id contains app_ but none of
        // cus_, ai_ and biz_; an empty node id or any other node only shows a tip.
        if (KEY_AUTHORIZE.equals(evt.getItemKey())) {
            String nodeId = this.getTreeModel().getCurrentNodeId().toString();
            if (!StringUtils.isEmpty(nodeId)) {
                if (nodeId.contains(NODE_APP) && !nodeId.contains(NODE_CUS) && !nodeId.contains(NODE_AI)
                        && !nodeId.contains(NODE_BIZ)) {
                    TreeNode node = this.getTreeModel().getRoot().getTreeNode(nodeId, 2);
                    String appName = node.getText();
                    List<String> appIds = new ArrayList<>();
                    BaseShowParameter formShowParameter = new BaseShowParameter();
                    formShowParameter.setFormId(FORM_APPAUTHORIZE);
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCustomParam(APPNAME, appName);
                    String type = "";
                    // An id that also contains cloud_ counts as a cloud, and each child's id after
                    // its first underscore becomes an app id, so child app_123 yields 123.
                    // Otherwise the node's own id gives one app id in the same way.
                    if (nodeId.contains(NODE_CLOUD)) {
                        type = TYPE_CLOUD;
                        List<TreeNode> apps = node.getChildren();
                        for (TreeNode app : apps) {
                            String appId = StringUtils.substringAfter(app.getId(), "_");
                            appIds.add(appId);
                        }
                    } else if (nodeId.contains(NODE_APP)) {
                        type = TYPE_APP;
                        String appId = StringUtils.substringAfter(nodeId, "_");
                        appIds.add(appId);
                        // 根据appid在当前库中查找已保存的授权单据主键
                        Long pkId = getPkIdByNumber(appId);
                        // With no saved authorization for the app, no pk is set, and the form
                        // opens without one.
                        if (pkId != null) {
                            formShowParameter.setPkId(pkId);
                        }
                    }
                    formShowParameter.setCustomParam("appIds", appIds);
                    formShowParameter.setCustomParam("type", type);
                    this.getView().showForm(formShowParameter);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只允许对应用进行操作。", "OpenApiListPlugin_4",
                                    "bos-open-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一个应用节点。", "OpenApiListPlugin_10",
                                "bos-open-formplugin", new Object[0]));
            }
        } else if (KEY_EXPORTPDF.equals(evt.getItemKey())) {
            log.info("导出pdf");
            ListSelectedRowCollection selectRows = getSelectRows();
            String filePath = null;
            // Each selected row becomes its own PDF download named after the row. A row that
            // fails is reported and logged, and later rows are still exported.
            for (int i = 0; i < selectRows.size(); i++) {
                String name = selectRows.get(i).getName();
                try {
                    // Each row's primary key, cast to Long, drives one PDF build, and the returned
                    // file path is handed to the download.
                    filePath = new OpenApiPdfBuilder(
                            (Long) selectRows.get(i).getPrimaryKeyValue()).build();
                    ExportAndDownloadUtil.download(this.getView(), filePath, name + ".pdf");
                } catch (Exception e) {
                    this.getView().showErrorNotification(String
                            .format(ResManager.loadKDString("导出pdf异常 ，异常信息{%s}", "OpenApiListPlugin_6",
                                    "bos-open-formplugin", new Object[0]), e));
                    log.info(ResManager.loadKDString("导出pdf异常 ，异常信息{}", "OpenApiListPlugin_6",
                            "bos-open-formplugin", new Object[0]), e);
                }
            }
        } else if (EXPORT_SWAGGER.equals(evt.getItemKey())) {
            log.info("导出swagger");
            ListSelectedRowCollection selectRows = getSelectRows();
            if (selectRows.isEmpty()) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请选择要导出的数据。", "OpenApiListPlugin_5",
                                        "bos-form-business", new Object[0]));
                return;
            }
            String filePath = null;
            // 获取选择行的pk数据
            List<Long> apiIds = new ArrayList<>();
            // All selected keys go into one Swagger document, which is downloaded as
            // openApi_swagger.json although exportSwagger writes it to a .txt file.
            selectRows.forEach(row -> {
                apiIds.add((Long) row.getPrimaryKeyValue());
            });

            try {
                String name = "openApi_swagger";
                filePath = exportSwagger(apiIds);
                ExportAndDownloadUtil.download(this.getView(), filePath, name + ".json");
            } catch (Exception e) {
                this.getView().showErrorNotification(String
                        .format(ResManager.loadKDString("导出swagger异常 ，异常信息{%s}", "OpenApiListPlugin_6",
                                "bos-open-formplugin", new Object[0]), e));
                log.info(ResManager.loadKDString("导出swagger异常 ，异常信息{}", "OpenApiListPlugin_6",
                        "bos-open-formplugin", new Object[0]), e);
            }
        } else if (TBL_NEW.equals(evt.getItemKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_APIQUIDE);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The guide form receives the current node's appid, bizid or cusid and its filter as
            // custom parameters; an empty map adds none.
            Map<String, Object> creMap = rebuildNodeToMap();
            showParameter.setCustomParams(creMap);
            // 根据系统参数判断是否允许servlet api
            if (!"false"
                    .equals(OpenApiDataServiceFactory.getOpenApiDataService()
                            .getSysParameter("isallowservletapi", "false"))) {
                // Any value of isallowservletapi other than "false", which is also the default
                // passed in, widens the guide to 900.
                StyleCss css = new StyleCss();
                css.setWidth("900");
                showParameter.getOpenStyle().setInlineStyleCss(css);
            }
            this.getView().showForm(showParameter);
        } else if (TBL_REF.equals(evt.getItemKey())) {
            refreshList();
        } else if (KEY_LOG.equals(evt.getItemKey())) {
            ListSelectedRowCollection selectRows = getSelectRows();
            // The log list needs exactly one selected API; it opens in a new tab filtered by apiid
            // equal to that API's key as a string.
            if (selectRows == null || selectRows.size() != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一条api。", "OpenApiListPlugin_7",
                                "bos-open-formplugin", new Object[0]));
                return;
            }
            Object keyValue = selectRows.get(0).getPrimaryKeyValue();
            List<QFilter> filters = QFilterUtil.builder("apiid", QCP.equals, keyValue.toString()).buildList();
            openBillList(this, FORM_LOG, filters, ResManager.loadKDString("API调用日志", "OpenApiListPlugin_8",
                    "bos-open-formplugin", new Object[0]));
        }
    }

    /**
     * Reacts to a change of the chcloud field. Clearing it drops the page-cache cloud and rebuilds
     * the app tree. Choosing a cloud clears the tree, writes the cloud id to the tenant-wide
     * cache, builds the cloud tree, which also clicks its first populated node, and then stores
     * the id in the page cache for setFilter.
     */
    public void afterF7Select(AfterF7SelectEvent arg) {
        BillList billList = this.getControl(BILL_LIST_STAP);
        TreeView tv1 = (TreeView) this.getView().getControl(TREE_VIEW);
        if (null == this.getModel().getValue(CH_CLOUD)) {
            this.getView().getPageCache().remove(CH_CLOUD);
            treeApp();
        } else {
            // 构造树
            DynamicObject cloud = (DynamicObject) this.getModel().getValue(CH_CLOUD);
            tv1.deleteAllNodes();
            cacheBuilder(cloud.getString(ID));
            buildTreeByCloud(tv1, cloud.getString(ID));
            // Stored last, after the programmatic node click made during the build; treeNodeClick
            // removes this same entry.
            this.getView().getPageCache().put(CH_CLOUD, cloud.getString(ID));
        }
        // Clearing the selection before reloading keeps rows of the previous cloud from staying
        // selected while setFilter applies the new cloud.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * A click makes setFilter fall back from the page cache to the field value for the cloud, and
     * records the clicked node's parent id under the node's own id. refreshList later uses that
     * pair: a node n recorded with parent p brings back p.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        this.getView().getPageCache().remove(CH_CLOUD);
        if (null != e.getNodeId() && null != e.getParentNodeId()) {
            this.getView().getPageCache().put(e.getNodeId().toString(), e.getParentNodeId().toString());
        }
        BillList billList = this.getControl(BILL_LIST_STAP);
        billList.refresh();
    }

    /**
     * Reads the selection of the billlistap list control, not the rows passed with an operation.
     */
    private ListSelectedRowCollection getSelectRows() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        return billList.getSelectedRows();
    }

    /**
     * 缓存选中的云id
     */
    private void cacheBuilder(String chCloudId) {
        String tenantCode = RequestContext.get().getTenantCode();
        IAppCache cache = AppCache.get(tenantCode + getClass().getName());
        cache.put(OPENAPI_CLOUDID, chCloudId);
    }

    /**
     * Reads back the value cacheBuilder stored under the same tenant-scoped key.
     */
    private String getCacheCloud() {
        String tenantCode = RequestContext.get().getTenantCode();
        IAppCache cache = AppCache.get(tenantCode + getClass().getName());
        return cache.get(OPENAPI_CLOUDID, String.class);
    }

    /***
     * 刷新list的同时，构造树刷新后选中刷新前的节点。
     */
    private void refreshList() {
        BillList billList = this.getControl(BILL_LIST_STAP);
        TreeView tv1 = (TreeView) this.getView().getControl(TREE_VIEW);
        String treeNodeId = this.getTreeModel().getCurrentNodeId().toString();
        if (null != this.getModel().getValue(CH_CLOUD) && StringUtils.isNotEmpty(treeNodeId)) {
            DynamicObject chcloud = (DynamicObject) this.getModel().getValue(CH_CLOUD);
            tv1.deleteAllNodes();
            buildTreeByCloud(tv1, chcloud.getString(ID));
            if (StringUtils.isNotEmpty(this.getView().getPageCache().get(treeNodeId))) {
                tv1.focusNode(new TreeNode(null, this.getView().getPageCache().get(treeNodeId), null));
                tv1.treeNodeClick("", this.getView().getPageCache().get(treeNodeId));
            } else {
                tv1.treeNodeClick("", treeNodeId);
                tv1.focusNode(new TreeNode(null, treeNodeId, null));
            }
            // Restores the page-cache cloud after the programmatic clicks, since treeNodeClick
            // removes this entry.
            this.getView().getPageCache().put(CH_CLOUD, chcloud.getString(ID));
        } else if (null == this.getModel().getValue(CH_CLOUD) && StringUtils.isNotEmpty(treeNodeId)
                && treeNodeId.equals("allApp")) {
            treeApp();
        }
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 根据appid在appauthorize 表中查找单据主键id。
     */
    private Long getPkIdByNumber(String appId) {
        // Parameterized lookup on the basedata route; only the first matching row's FID is
        // returned, and null means no authorization record exists for the app.
        String sql = "SELECT FID FROM T_OPEN_APPAUTHORIZE WHERE FBIZAPP = ? ";
        Long pkId = DB.query(DBRoute.basedata, sql, new Object[]{appId}, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getLong("fid");
                }
                return null;
            }
        });
        return pkId;
    }

    /**
     * The new root also becomes the current node, and updateView refreshes the tree control with
     * it.
     */
    private void treeApp() {
        TreeNode rootNode = TreeNodeUtil.buildAppTree(this.getView());
        this.getTreeModel().setRoot(rootNode);
        this.getTreeModel().setCurrentNodeId(rootNode.getId());
        this.getView().updateView(TREE_VIEW);
    }

    /**
     * 根据当前节点构造参数
     */
    private Map<String, Object> rebuildNodeToMap() {
        String treeNodeId = this.getTreeModel().getCurrentNodeId().toString();
        Map<String, Object> nodeMap = new HashMap<>(5);
        // 每次清空nodemap，重新装入数据
        String appId = null;
        String bizId = null;
        String cusId = null;
        QFilter qFilter = null;
        if (treeNodeId.contains(NODE_APP) && !treeNodeId.contains(NODE_BIZ)
                && !treeNodeId.contains(NODE_CUS) && !treeNodeId.contains(NODE_AI)) {
            appId = StringUtils.substringAfter(treeNodeId, NODE_APP);
            nodeMap.clear();
            nodeMap.put(APPID, appId);
            qFilter = new QFilter("appid.id", QCP.equals, appId);
            nodeMap.put(FILTER, qFilter);
        } else if (treeNodeId.contains(NODE_BIZ)) {
            appId = StringUtils.substringBetween(treeNodeId, NODE_APP, "_biz");
            bizId = StringUtils.substringAfter(treeNodeId, NODE_BIZ);
            nodeMap.clear();
            nodeMap.put(APPID, appId);
            nodeMap.put(BIZID, bizId);
            qFilter = new QFilter("appid.id", QCP.equals, appId)
                    .and(new QFilter("bizobject.Id", QCP.equals, bizId));
            nodeMap.put(FILTER, qFilter);
        } else if (treeNodeId.contains(NODE_CUS) && !treeNodeId.contains("cus_api1.0")) {
            appId = StringUtils.substringBetween(treeNodeId, NODE_APP, "_cus");
            cusId = StringUtils.substringAfter(treeNodeId, NODE_CUS);
            nodeMap.clear();
            nodeMap.put(APPID, appId);
            nodeMap.put(CUSID, cusId);
            qFilter = new QFilter("appid.id", QCP.equals, appId)
                    .and(new QFilter("customsort.Id", QCP.equals, Long.valueOf(cusId)));
            nodeMap.put(FILTER, qFilter);
        }
        return nodeMap;
    }

    /**
     * Installs the cloud tree as root and current node and refreshes the control, then clicks the
     * first child of the first top-level node that has children.
     */
    private void buildTreeByCloud(TreeView tv1, String cloudID) {
        TreeNode root = TreeNodeUtil.buildTreeByCloud(tv1, cloudID);

        this.getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(root.getId());
        this.getView().updateView(TREE_VIEW);
        defaultClickFirstNode(root.getChildren());
    }

    /**
     * Walks top-level nodes in order and acts only on the first one that has children: that node
     * is shown, its first child is focused and a click is fired for it. With no such node nothing
     * is clicked. For nodes A with no children and B with children b1 and b2, the click lands on
     * b1.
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
            TreeView treeView = this.getView().getControl(TREE_VIEW);
            //添加树节点监听事件
            treeView.addTreeNodeClickListener(this);
            treeView.showNode(showApiInfoNode.getParentid());
            treeView.focusNode(showApiInfoNode);
            treeView.treeNodeClick(showApiInfoNode.getParentid(), showApiInfoNode.getId());
            return;
        }

    }

    /**
     * Opens the generic BOS_LIST form for any entity, filtered by the given conditions, in a new
     * main tab with the given caption; the log item uses it for API call logs.
     */
    public static void openBillList(AbstractFormPlugin form, String entity, List<QFilter> filters, String caption) {
        ListShowParameter param = getListShowParameter(entity, filters);
        param.setCaption(caption);
        form.getView().showForm(param);
    }

    private static ListShowParameter getListShowParameter(String entity, List<QFilter> filters) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        param.setFormId("BOS_LIST");
        param.getListFilterParameter().setQFilters(filters);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }

    /**
     * Returns an empty string when the tree has no focused node or its id is empty.
     */
    private String getCurAppName() {
        TreeView treeView = getControl("treeview");
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        String appName = "";
        if (!CollectionUtil.isEmpty(focusNode) && !StringUtil.isEmpty((String) focusNode.get("id"))) {
            // A focused node without a parent, or an app under the all-apps root, supplies its own
            // text. Otherwise the parent node's text is used.
            if (StringUtil.isEmpty((String) focusNode.get("parentid")) || "allApp".equals(focusNode.get("parentid"))) {
                appName = (String) focusNode.get("text");
            } else {
                TreeNode root = this.getTreeModel().getRoot();
                TreeNode node = TreeNodeUtil.getTreeNodeById(root, (String) focusNode.get("parentid"));
                appName = node.getText();
            }
        }

        return appName;
    }


    /**
     * Generates the Swagger JSON for the given API ids and returns the relative path of the file
     * that holds it.
     */
    private String exportSwagger(List<Long> ids) {
        // The file name is the current time in milliseconds plus a random part, placed in the
        // process working directory, so concurrent exports do not share the file.
        String fp = "." + File.separator + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".txt";
        File file = new File(fp);
        // Opening the FileWriter creates the file or throws, so the later exists check normally
        // finds it present. An IOException is logged and rethrown as OpenApiException, and the
        // OpenApiException from a failed creation passes through unchanged.
        try (FileWriter fw = new FileWriter(file);
             BufferedWriter bufferedWriter = new BufferedWriter(fw);) {
            // 判断文件是否存在
            if (!file.exists()) {
                // 如果文件不存在，创建新文件
                boolean fileCreated = file.createNewFile();
                if (!fileCreated) {
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, "An error occurred while creating the file");
                }
            }

            String swaggerJson = SwaggerUtil.genSwaggerJson(ids);
            // 写入字符串数据到文件
            bufferedWriter.write(swaggerJson);
        } catch (IOException e) {
            log.error("export swagger error", e);
            throw new OpenApiException(e, ApiErrorCode.ERROR, "export swagger error");
        }
        // The path stays relative to the working directory and is passed as is to the download.
        return fp;

    }

}
