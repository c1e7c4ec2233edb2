/*
 * Lets the user pick a business cloud, browse an application tree for it and list the APIs on the
 * remote resource service that are new or changed compared with local copies, then open an import
 * form for the selected ones. afterCreateNewData and afterF7Select build the tree and click a
 * first node. treeNodeClick turns the node id into a condition map, and
 * queryApiListByQueryCondtion stores that map as JSON under the page-cache key "filter". It then
 * loads and caches the matching ids and shows page 1. MyEntryGridControl serves later pages from
 * the same cached filter and ids. A successful import clears the cached ids and runs the query
 * again.
 */
package kd.bos.openapi.form.plugin.cloudUpdate;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.isc.util.dt.D;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoResultDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryParamDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryResultDto;
import kd.bos.openapi.form.plugin.cloudUpdate.service.ApiResourceServiceFactory;
import kd.bos.openapi.form.util.TreeNodeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;

/**
 * @Description: 云端更新
 */
public class OpenApiCloudUpdatePlugin extends StandardTreeListPlugin implements TreeNodeClickListener, AfterF7SelectListener {

    private static final Log log = LogFactory.getLog(OpenApiCloudUpdatePlugin.class);

    // 确定，关闭按钮
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_CLOSE = "btnclose";
    private static final String KEY_BTN_REFRESH = "btnrefresh";
    /**
     * Key of the chosen cloud id inside the per-tenant app cache region that cacheBuilder writes
     * and getCacheCloud reads.
     */
    private static final String OPENAPI_CLOUDID = "openapi_cloudId";
    private static final String CH_CLOUD = "chcloud";
    private static final String TREE_VIEW = "treeview";
    /**
     * Property read from the cloud F7 value to get its primary key as a string.
     */
    private static final String ID = "Id";
    public static final String THIRDNUMBER = "apidownid";
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Action id given to the import form's close callback and checked in closedCallBack.
     */
    public static final String IMPORT_API = "importapi";

    // 注册控件事件监听
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_BTN_OK, KEY_BTN_CLOSE, KEY_BTN_REFRESH);

        // The F7 listener lets afterF7Select rebuild the tree whenever the cloud field changes.
        BasedataEdit edit = (BasedataEdit) getControl(CH_CLOUD);
        edit.addAfterF7SelectListener(this);
        TreeView treeView = (TreeView) getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
    }

    // 初始化控件
    @Override
    public void initialize() {
        super.initialize();
        // Declaring the entry as a custom control makes the framework call onGetControl for it,
        // which is where the paging grid is put in its place.
        getView().addCustomControls(new String[] { ENTRYENTITY });
    }

    /**
     * 添加自定义分页控件和事件触发
     *
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The stock entry grid is swapped for MyEntryGridControl so that page changes call
        // onFetchPageData and fetch only that page from the remote service.
        if (StringUtils.equals(e.getKey(), ENTRYENTITY)) {
            // 列表添加自定义的分页控件和事件
            MyEntryGridControl entryGrid = new MyEntryGridControl();
            entryGrid.setView(this.getView());
            entryGrid.setKey(ENTRYENTITY);
            entryGrid.setEntryKey(ENTRYENTITY);
            entryGrid.setSplitPage(true);
            Control oldGrid = e.getControl();
            // The event may not carry the existing grid, so the form's control tree is searched
            // for it, so its columns can be copied onto the new grid.
            if (oldGrid == null) {
                oldGrid = findControl(ENTRYENTITY);
            }
            // Copying the old grid's items keeps the designed columns; without a grid found the
            // new one starts with no items.
            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
            }
            e.setControl(entryGrid);
        }
    }

    private Control findControl(String key) {
        FormRoot root = (FormRoot) this.getView().getRootControl();
        return this.findControl(key, root.getItems());
    }

    /**
     * Depth-first search: each item's own key is checked before its children, and the first match
     * wins; returns null when nothing in the tree has the key.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }

            if (ctl instanceof Container) {
                Control subCtl = this.findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }

        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 加载应用树
        String cloudId = getCacheCloud();
        // A cloud id held in the tenant app cache takes priority and is written into the field.
        // The F7 value is used only when the cache is empty and the field holds a record. When
        // both are empty, the empty cached value is written into the field.
        DynamicObject ch = (DynamicObject) this.getModel().getValue(CH_CLOUD);
        if (StringUtils.isEmpty(cloudId) && ch != null && !StringUtils.isEmpty(ch.getPkValue().toString())) {
            cloudId = ch.getString(ID);
        }else {
            this.getModel().setValue(CH_CLOUD, cloudId);
        }
        TreeView tv1 = (TreeView) getView().getControl(TREE_VIEW);
        tv1.deleteAllNodes();
        buildTreeByCloud(tv1, cloudId);
        // Page cache also records the cloud used for the current tree; treeNodeClick removes this
        // entry on each node click.
        getView().getPageCache().put(CH_CLOUD, cloudId);
    }


    /**
     * 控件点击事件
     *
     * @param evt 控件点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Only the OK and refresh buttons are acted on here.
        if (control.getKey().equals(KEY_BTN_OK)) {
            // 获取所选单据
            EntryGrid entry = (EntryGrid) getControl(ENTRYENTITY);
            // Row indexes refer to the rows of the currently loaded page, since buildEntity loads
            // one page at a time.
            int[] selectRows = entry.getSelectRows();
            // 没有选择API
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择API。", "OpenApiCloudUpdatePlugin_0", "bos-open-formplugin"));
                return;
            }
            // 选择API数量超过100条，给出提示
            if (selectRows.length > 100) {
                getView().showTipNotification(ResManager.loadKDString("请选择少于100条API。", "OpenApiCloudUpdatePlugin_1", "bos-open-formplugin"));
                return;
            }
            List<Long> ids = new ArrayList<>(selectRows.length);
            for (int i = 0; i < selectRows.length; i++) {
                // The hidden "id" column holds the remote API id written by buildEntity.
                ids.add(Long.parseLong(getModel().getValue("id", selectRows[i]).toString()));
            }
            // 获取云端jsonData
            ApiInfoResultDto data;
            try {
                data = queryApi(ids);
                // Any empty answer from findApi, whether a null result, a null list or a list of
                // zero items, ends with an error tip and no form.
                if (data == null || data.getApiDataList() == null || data.getApiDataList().size() == 0) {
                    getView().showErrorNotification(ResManager.loadKDString("云端没有找到API信息。", "OpenApiCloudUpdatePlugin_2", "bos-open-formplugin"));
                    return;
                }
                // 弹出迁移中转页面
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("openapi_importing");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // Only the first element of the returned data list is handed to the import form.
                showParameter.setCustomParam("jsonFromResourceCloud", data.getApiDataList().get(0));
                showParameter.setCustomParam("isFromResourceCloud", Boolean.TRUE);
                showParameter.setCloseCallBack(new CloseCallBack(this, IMPORT_API));
                showParameter.setCaption(ResManager.loadKDString("更新API", "OpenApiCloudUpdatePlugin_3", "bos-open-formplugin"));
                getView().showForm(showParameter);
            } catch (IOException e) {
                log.error(e.getMessage());
                getView().showErrorNotification(e.getMessage());
            } catch (Exception e) {
                getView().showErrorNotification(e.getMessage());
            }

        } else if (control.getKey().equals(KEY_BTN_REFRESH)) {
            refreshList();
        }
    }

    /**
     * Rebuilds the tree for the cloud in the field and reselects the current node. Without a
     * cloud, the whole application tree is rebuilt only when the current node is "allApp".
     */
    private void refreshList() {
        // 重建树并定位到当前节点
        TreeView tv1 = (TreeView) getView().getControl(TREE_VIEW);
        String treeNodeId = getTreeModel().getCurrentNodeId().toString();
        if (null != getModel().getValue(CH_CLOUD) && StringUtils.isNotEmpty(treeNodeId)) {
            DynamicObject chcloud = (DynamicObject) getModel().getValue(CH_CLOUD);
            tv1.deleteAllNodes();
            buildTreeByCloud(tv1, chcloud.getString(ID));
            // treeNodeClick caches each clicked node's parent id under the node id. When such an
            // entry exists, that parent id is focused and clicked instead of the node itself.
            if (StringUtils.isNotEmpty(this.getView().getPageCache().get(treeNodeId))) {
                tv1.focusNode(new TreeNode(null, getView().getPageCache().get(treeNodeId), null));
                tv1.treeNodeClick("", getView().getPageCache().get(treeNodeId));
            } else {
                tv1.treeNodeClick("", treeNodeId);
                tv1.focusNode(new TreeNode(null, treeNodeId, null));
            }
            getView().getPageCache().put(CH_CLOUD, chcloud.getString(ID));
        } else if (null == getModel().getValue(CH_CLOUD) && StringUtils.isNotEmpty(treeNodeId)
                && treeNodeId.equals("allApp")) {
            TreeNodeUtil.buildAppTree(getView());
        }
    }

    /***
     * 应用树根据API标识加载列表树形
     * @param e
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // The key is the same as CH_CLOUD, so the page-cached cloud id written when the tree was
        // built is dropped on every node click.
        getView().getPageCache().remove("chcloud");
        // 判断选择节点
        if (null != e.getNodeId() && null != e.getParentNodeId()) {
            // Parent id saved for refreshList to reselect after rebuilding the tree.
            getView().getPageCache().put(e.getNodeId().toString(), e.getParentNodeId().toString());
            String nodeId = e.getNodeId().toString();
            Map<String, Object> dataMap = new HashMap();
            // 根节点按业务云查询
            if ("".equalsIgnoreCase(nodeId)) {
                if (getModel().getValue(CH_CLOUD) == null) { //应用树未加载完成
                    getView().showTipNotification(ResManager.loadKDString("应用树正在加载，请稍后再试。", "OpenApiCloudUpdatePlugin_10", "bos-open-formplugin"));
                    return;
                }
                dataMap.put("appid_bizcloud_id", ((DynamicObject) getModel().getValue(CH_CLOUD)).getString("Id"));
            } else if (!nodeId.equalsIgnoreCase("allApp")) {
                // Node ids encode their keys. For example "app_12_biz_bd_x" gives appid_id "12"
                // and bizobject_number "bd_x", "app_12_cus_7" gives appid_id "12" and
                // customsort_id "7", and "app_12" gives "12". "biz_" is checked before "cus_".
                if (nodeId.contains("app_")) {
                    if (nodeId.contains("biz_")) {
                        dataMap.put("appid_id", StringUtils.substringBetween(nodeId, "app_", "_biz"));
                        dataMap.put("bizobject_number", StringUtils.substringAfter(nodeId, "biz_"));
                    } else if (nodeId.contains("cus_")) {
                        dataMap.put("appid_id", StringUtils.substringBetween(nodeId, "app_", "_cus"));
                        dataMap.put("customsort_id", StringUtils.substringAfter(nodeId, "cus_"));
                    } else {
                        dataMap.put("appid_id", StringUtils.substringAfter(nodeId, "app_"));
                    }
                }
            }
            queryApiListByQueryCondtion(dataMap);
        }
    }

    /**
     * Stores the condition JSON under "filter" so that paging and closedCallBack can find the same
     * id list again. It then shows page 1 with the grid's current page size and resets the grid to
     * page 1. Any failure is shown as an error tip.
     */
    private void queryApiListByQueryCondtion(Map<String, Object> dataMap) {
        String filter = JsonUtil.toJsonString(dataMap);
        getPageCache().put("filter", filter);
        log.info("---------- OpenApiCloudUpdatePlugin treeNodeClick query condition:" + filter);
        try {
            List<Long> ids = findAllIdByCondtion(dataMap);
            EntryGrid entry = (EntryGrid) getControl(ENTRYENTITY);
            ApiResourceQueryResultDto resourceQueryResultDto = queryApiListByPage(ids, entry.getPageRow(), 1);
            buildEntity(resourceQueryResultDto);
            entry.setPageIndex(1);
        } catch (Exception ex) {
            getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * The id list is cached in page cache under the condition JSON itself. An empty value or "[]"
     * counts as a miss and is queried again, and an empty result is never cached.
     */
    private List<Long> findAllIdByCondtion(Map<String, Object> dataMap) {
        String filter = JsonUtil.toJsonString(dataMap);
        String idsStr = getPageCache().get(filter);
        if (StringUtil.isNotEmpty(idsStr) && !idsStr.equals("[]")) {
            return (List<Long>) JSON.parse(idsStr);
        }
        List<Long> ids = queryAllApiInfo(dataMap);
        if (!CollectionUtils.isEmpty(ids)) {
            getPageCache().put(filter, JsonUtil.toJsonString(ids));
        }
        return ids;
    }

    /**
     * 查询所有API数据
     */
    private List<Long> queryAllApiInfo(Map<String, Object> dataMap) {
        // Local record ids in the map are turned into the numbers the remote service expects. The
        // bizobject number is passed through unchanged, and the ISV id of the current environment
        // is always sent.
        List<Long> ids = new ArrayList<>();
        String isvId = ISVServiceHelper.getISVInfo().getId();
        ApiResourceQueryDto apiResourceQueryDto = new ApiResourceQueryDto();
        ApiResourceQueryParamDto paramDto = new ApiResourceQueryParamDto();
        paramDto.setIsvid(isvId);
        if (StringUtil.isNotEmpty(D.s(dataMap.get("appid_bizcloud_id")))) {
            paramDto.setCloudCode(getCloudCode(D.s(dataMap.get("appid_bizcloud_id"))));
        }
        if (StringUtil.isNotEmpty(D.s(dataMap.get("bizobject_number")))) {
            paramDto.setObjCode((String) dataMap.get("bizobject_number"));
        }
        if (StringUtil.isNotEmpty(D.s(dataMap.get("customsort_id")))) {
            paramDto.setCustomsortCode(getCustomCode(D.s(dataMap.get("customsort_id"))));
        }
        if (StringUtil.isNotEmpty(D.s(dataMap.get("appid_id")))) {
            paramDto.setAppCode(getAppCode(D.s(dataMap.get("appid_id"))));
        }
        apiResourceQueryDto.setData(paramDto);
        // All matches are fetched in one call of up to 10000 entries, which are then filtered down
        // to the ones that need action.
        apiResourceQueryDto.setPageNo(1);
        apiResourceQueryDto.setPageSize(10000);
        ApiResourceQueryResultDto resourceQueryResultDto = ApiResourceServiceFactory.getApiResourceClientService().findApiByPage(apiResourceQueryDto);
        if (resourceQueryResultDto == null) {
            log.error("findApiByPage, error,resourceQueryResultDto is null.");
            throw new KDBizException(ResManager.loadKDString("查询云端API数据错误，请联系管理员。", "OpenApiCloudUpdatePlugin_6", "bos-open-formplugin"));
        }
        // 过滤一下id
        ids = getIdsFilter(resourceQueryResultDto);
        return ids;
    }

    /**
     * Each of the three lookups loads the local record's number by id and throws Data_Invalid when
     * no record exists, which aborts the whole list query.
     */
    private String getCloudCode(String cloudId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(cloudId, "bos_devportal_bizcloud", "id,number");
        if (dy != null) {
            return dy.getString("number");
        }
        throw new OpenApiException(ApiErrorCode.Data_Invalid, "cannot load data for cloudId:" + cloudId);
    }

    private String getAppCode(String appId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp", "id,number");
        if (dy != null) {
            return dy.getString("number");
        }
        throw new OpenApiException(ApiErrorCode.Data_Invalid, "cannot load data for appId:" + appId);
    }

    private String getCustomCode(String customsortId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(customsortId, "openapi_custom_sort", "id,number");
        if (dy != null) {
            return dy.getString("number");
        }
        throw new OpenApiException(ApiErrorCode.Data_Invalid, "cannot load data for customsortId:" + customsortId);
    }

    /**
     * 过滤ID
     */
    private List<Long> getIdsFilter(ApiResourceQueryResultDto resourceQueryResultDto) {
        log.info("---------- OpenApiCloudUpdatePlugin getIdsFilter start");
        List<Long> result = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        resourceQueryResultDto.getApiList().forEach(api -> ids.add(api.getApiId()));
        Map<Long, Date> longStringMap = queryLocalApiById(ids);
        resourceQueryResultDto.getApiList().forEach(api -> {
            try {
                int type = compareTime(longStringMap.get(api.getApiId()), api.getStdmodifytime());
                if (type < 3) {
                    result.add(api.getApiId());
                }
            } catch (ParseException e) {
                log.error(e.getMessage());
            }
        });
        log.info("---------- OpenApiCloudUpdatePlugin getIdsFilter end");
        return result;
    }

    /**
     * Replaces the entry rows with one page of results. It also sets the row count to the remote
     * total, so the grid can show every page while holding only the current one. A total of 0
     * leaves the entry empty.
     */
    private void buildEntity(ApiResourceQueryResultDto resourceQueryResultDto) {
        log.info("---------- OpenApiCloudUpdatePlugin buildEntity start");
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        //清空列表数据
        entryEntities.clear();
        Integer totalCount = resourceQueryResultDto.getTotalCount().intValue();
        if (totalCount == 0) {
            return;
        }
        // 获取API列表数据
        List<Long> ids = new ArrayList<>();
        resourceQueryResultDto.getApiList().forEach(api -> ids.add(api.getApiId()));
        Map<Long, Date> longStringMap = queryLocalApiById(ids);
        resourceQueryResultDto.getApiList().forEach(api -> {
            DynamicObject dynamicObject = entryEntities.addNew();
            dynamicObject.set("number", api.getNumber());
            dynamicObject.set("name", api.getName());
            dynamicObject.set("app", api.getAppName());
            // An HTTP method of "0" is shown as GET; any other value, including null, is shown as
            // POST.
            dynamicObject.set("httpmethod", "0".equals(api.getHttpmethod()) ? "GET" : "POST");
            dynamicObject.set("url", api.getUrlformat());
            dynamicObject.set("cosmicver", api.getCosmicver());
            dynamicObject.set("apiservicetype", api.getApiservicetype());
            dynamicObject.set("bizobject", api.getObjName());
            dynamicObject.set("isvid", api.getIsvid());
            dynamicObject.set("id", api.getApiId());
            try {
                dynamicObject.set("cloudmodifytime", api.getStdmodifytime());
                // No local record gives a null local time, which compareTime reports as type 1.
                dynamicObject.set("localmodifytime", longStringMap.get(api.getApiId()));
                dynamicObject.set("type", compareTime(longStringMap.get(api.getApiId()), api.getStdmodifytime()));
            } catch (ParseException e) {
                log.error(e.getMessage());
            }
        });
        this.getModel().getDataEntity(true).getDataEntityState().setEntryRowCount(ENTRYENTITY, totalCount);
        log.info("---------- OpenApiCloudUpdatePlugin buildEntity end");
    }

    /**
     * A null time counts as 0. Local 0 gives 1 whatever the cloud time is. For example local 1000
     * and cloud 2000 give 2, while local 2000 and cloud 1000 give 3. A missing cloud time with a
     * local time present also gives 3.
     */
    private int compareTime(Date localTime, Date cloudTime) throws ParseException {
        /**
         * 检查类型
         1：新增,2:修改，3:不需要处理
         */
        log.info(String.format("---------- OpenApiCloudUpdatePlugin compareTime localTime: %s cloudTime %s ", localTime, cloudTime));
        long localtime = localTime != null ? localTime.getTime() : 0;
        long cloudtime = cloudTime != null ? cloudTime.getTime() : 0;
        int result ;
        if (localtime != 0 && cloudtime != 0 && localtime < cloudtime) {
            result = 2;
        } else if (localtime == 0) {
            result = 1;
        } else {
            result = 3;
        }
        log.info(String.format("---------- OpenApiCloudUpdatePlugin compareTime result: %s ", result));
        return result;
    }

    /**
     * Returns null for an empty id list. Otherwise it maps each local openapi_apilist id to its
     * stdmodifytime. Ids not stored locally have no entry, so lookups for them return null.
     */
    private Map<Long, Date> queryLocalApiById(List<Long> ids) {
        if (ids.size() == 0) {
            return null;
        }
        DynamicObject[] apis = BusinessDataServiceHelper.load("openapi_apilist",
                "stdmodifytime,id",
                new QFilter[]{new QFilter("id", "in", ids.toArray())});

        Map<Long, Date> map = new HashMap<>(apis.length);
        for (DynamicObject api : apis) {
            map.put(api.getLong("id"), api.getDate("stdmodifytime"));
        }
        return map;
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent arg) {
        // 业务云字段选择后重建应用树
        TreeView tv1 = (TreeView) getView().getControl(TREE_VIEW);
        // With no cloud chosen, the full application tree is built and its root made current
        // before the first node is clicked.
        if (null == this.getModel().getValue(CH_CLOUD)) {
            TreeNode root = TreeNodeUtil.buildAppTree(getView());
            this.getTreeModel().setRoot(root);
            this.getTreeModel().setCurrentNodeId(root.getId());
            this.getView().updateView(TREE_VIEW);
            //点击第一个节点
            defaultClickFirstNode(root.getChildren());
        } else {
            DynamicObject cloud = (DynamicObject) this.getModel().getValue(CH_CLOUD);
            tv1.deleteAllNodes();
            // The chosen cloud is written to the tenant app cache, so afterCreateNewData restores
            // it the next time this form opens under the same tenant code.
            cacheBuilder(cloud.getString(ID));
            buildTreeByCloud(tv1, cloud.getString(ID));
            getView().getPageCache().put(CH_CLOUD, cloud.getString(ID));
        }
    }


    /**
     * 缓存建立
     *
     * @param chCloudId
     */
    private void cacheBuilder(String chCloudId) {
        String tenantCode = RequestContext.get().getTenantCode();
        // The cache region is named by tenant code plus class name, so the stored cloud id is kept
        // per tenant rather than per page.
        IAppCache cache = AppCache.get(tenantCode + this.getClass().getName());
        cache.put(OPENAPI_CLOUDID, chCloudId);
    }

    /**
     * 取缓存云
     *
     * @return String
     */
    private String getCacheCloud() {
        String tenantCode = RequestContext.get().getTenantCode();
        IAppCache cache = AppCache.get(tenantCode + this.getClass().getName());
        return cache.get(OPENAPI_CLOUDID, String.class);
    }

    /**
     * 构建云树
     *
     * @param tv1
     * @param cloudId
     */

    private void buildTreeByCloud(TreeView tv1, String cloudId) {
        //根据业务云创建树
        TreeNode root = TreeNodeUtil.buildTreeByCloud(tv1, cloudId);
        // After replacing the root and refreshing the control, the first node is clicked so the
        // list matches the new tree.
        this.getTreeModel().setRoot(root);
        this.getView().updateView(TREE_VIEW);
        defaultClickFirstNode(root.getChildren());
    }

    /**
     * 默认显示首个节点
     */
    private void defaultClickFirstNode(List<TreeNode> nodes) {
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }
        TreeView treeView = (TreeView) getView().getControl(TREE_VIEW);
        // Registers this plugin as the tree click listener again here, besides registerListener,
        // before the click is raised.
        treeView.addTreeNodeClickListener(this);
        for (TreeNode node : nodes) {
            List<TreeNode> childNodes = node.getChildren();
            if (CollectionUtils.isEmpty(childNodes)) {
                continue;
            }
            TreeNode showApiInfoNode = childNodes.get(0);
            //树展开节点
            treeView.showNode(showApiInfoNode.getParentid());
            //默认节点聚焦
            treeView.focusNode(showApiInfoNode);
            treeView.treeNodeClick(showApiInfoNode.getParentid(), showApiInfoNode.getId());
            return;
        }
        treeView.focusNode(nodes.get(0));
        treeView.treeNodeClick(nodes.get(0).getParentid(), nodes.get(0).getId());
    }

    private ApiResourceQueryResultDto queryApiListByPage(List<Long> apiIdList, Integer pageSize, Integer pageNo) {
        // An empty id list gives a result with total 0 and no remote call, which buildEntity shows
        // as an empty list.
        if (CollectionUtils.isEmpty(apiIdList)) {
            ApiResourceQueryResultDto resultDto = new ApiResourceQueryResultDto();
            resultDto.setTotalCount(0L);
            return resultDto;
        }
        ApiResourceQueryDto apiResourceQueryDto = new ApiResourceQueryDto();
        ApiResourceQueryParamDto paramDto = new ApiResourceQueryParamDto();
        paramDto.setApiIdList(apiIdList);
        apiResourceQueryDto.setData(paramDto);
        apiResourceQueryDto.setPageNo(pageNo);
        apiResourceQueryDto.setPageSize(pageSize);
        // 分页查询API列表
        ApiResourceQueryResultDto resourceQueryResultDto = ApiResourceServiceFactory.getApiResourceClientService().findApiByPage(apiResourceQueryDto);
        // A null answer from the service is logged and turned into a business exception, which
        // callers show as an error tip.
        if (resourceQueryResultDto == null) {
            log.error("findApiByPage, error,resourceQueryResultDto is null.");
            throw new KDBizException(ResManager.loadKDString("查询云端API数据错误，请联系管理员。", "OpenApiCloudUpdatePlugin_6", "bos-open-formplugin"));
        }
        return resourceQueryResultDto;
    }

    /**
     * Asks the remote service for the full data of the given ids; exceptions reach the OK handler
     * in click.
     */
    private ApiInfoResultDto queryApi(List<Long> ids) throws Exception {
        ApiInfoDto apiInfoDto = new ApiInfoDto();
        apiInfoDto.setApiIdList(ids);
        return ApiResourceServiceFactory.getApiResourceClientService().findApi(apiInfoDto);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // 如果是导入成功，则刷新列表
        if (event.getActionId().equals(IMPORT_API)) {
            if (null != event.getReturnData() && event.getReturnData().equals(Boolean.TRUE)) {
                String filter = getPageCache().get("filter");
                // Dropping the cached id list makes findAllIdByCondtion ask the remote service
                // again, so freshly imported APIs whose local time now matches drop out of the
                // list.
                getPageCache().remove(filter);
                log.info("---------- OpenApiCloudUpdatePlugin closedCallBack remove filter:" + filter);
                // The stored JSON condition is parsed back into a map and run through the normal
                // query path, which also resets the grid to page 1.
                Map<String, Object> dataMap =(Map) JSON.parse(filter);
                this.queryApiListByQueryCondtion(dataMap);
            }
        }
    }

    /**
     * 自定义表格分页控件（真实分页）
     **/
    class MyEntryGridControl extends EntryGrid {
        @Override
        protected boolean onFetchPageData(int pageIndex, int pageRows) {
            log.info("---------- OpenApiCloudUpdatePlugin onFetchPageData begin ");
            DynamicObject dataEntity = getModel().getDataEntity(true);
            if (getModel().getDataChanged()) {
            }
            DynamicObjectCollection entryEntities = getModel().getEntryEntity(this.getKey());
            entryEntities.clear();
            int startRowIndex = (pageIndex - 1) * pageRows;
            String filter = getPageCache().get("filter");
            String idsStr = getPageCache().get(filter);
            // The cached ids must be present for the current filter; an empty list leads to an
            // empty page without a remote call.
            List<Long> ids = (List<Long>) JSON.parse(idsStr);
            try {
                ApiResourceQueryResultDto resourceQueryResultDto = queryApiListByPage(ids, pageRows, pageIndex);
                buildEntity(resourceQueryResultDto);
            } catch (Exception e) {
                log.error(e.getMessage());
                getView().showErrorNotification(e.getMessage());
                return false;
            }
            dataEntity.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
            dataEntity.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);
            log.info("---------- OpenApiCloudUpdatePlugin onFetchPageData end ");
            return true;
        }

        @Override
        public void setPageRows(int rows) {
            // The current page is fetched with the new row count first, and the new size is
            // applied only when that fetch succeeds.
            GridState entryState = getEntryState();
            if (this.onFetchPageData(entryState.getCurrentPageIndex(), rows)) {
                super.setPageRows(rows);
            }
        }
    }

    @Deprecated
    public static String getCloudValue(String key) {
        String properties = "number,name,publickey,status,fileserver,server_accountid,phone,server_url,tenantid,accountid";
        DynamicObject apply = BusinessDataServiceHelper.loadSingle("iscr_app_apply", properties, new QFilter[0]);
        if (apply == null) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound,
                    ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                            "OpenApiCloudUpdatePlugin_4", "bos-open-formplugin"));
        }
        if (!"B".equals(apply.get("status"))) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound,
                    ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                            "OpenApiCloudUpdatePlugin_4", "bos-open-formplugin"));
        }
        if (!isMatchEnvironment(apply)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound,
                    ResManager.loadKDString("当前环境的租户ID或账套ID与申请信息不匹配，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                            "OpenApiCloudUpdatePlugin_5", "bos-open-formplugin"));
        }
        log.info(key + "===" + apply.getString(key));
        return apply.getString(key);
    }

    @Deprecated
    public static boolean isMatchEnvironment(DynamicObject apply) {
        String curTenantId = RequestContext.get().getTenantId();
        String curAccountId = RequestContext.get().getAccountId();
        // Both the tenant id and the account id of the current request must equal the values
        // stored on the application record.
        return curTenantId.equals(apply.getString("tenantid")) && curAccountId.equals(apply.getString("accountid"));
    }

}
