/*
 * Runs a tree-plus-list page of API service records. The tree of business clouds and their
 * applications is built in memory from two entity loads. Picking a node filters the list, and
 * clicking a list row focuses its application's node. Node ids carry their kind as a prefix
 * ("cloud_" or "app_" plus the record id), and app nodes store "cloud_" plus their cloud id as
 * parent; this is how apps attach to clouds, how filters are built and how the authorization form
 * learns app ids. Operations new, modify, delete and upgrade are intercepted before they run, and
 * enable, disable and delete clear local caches after they run, while toolbar items open
 * authorization forms or export PDFs.
 */
package kd.bos.form.plugin.open;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.utils.FormShowParameterUtils;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.pdf.ExportAndDownloadUtil;
import kd.bos.openapi.form.util.pdf.OpenApiPdfBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Besides the tree list behaviour, forms opened here with a close callback report back to
 * closedCallBack.
 */
public class APIServiceListPlugin extends StandardTreeListPlugin implements IConfirmCallBack {

	private static final Log log = LogFactory.getLog(APIServiceListPlugin.class);

	/**
	 * Key of the bill list control whose checked rows getSelectRows returns for batch
	 * authorization and PDF export.
	 */
	private static final String BILL_LIST_STAP = "billlistap";

	/**
	 * Hidden by initializeTree and at the root node, and shown for cloud and app nodes by
	 * buildTreeListFilter.
	 */
	private static final String KEY_AUTHORIZE = "baritemap_authorize";
	private static final String KEY_USERAUTHORIZE = "bar_userauthorize";
	private static final String KEY_EXPORTPDF = "exportpdf";

	private static final String KEY_CREATEJSON = "tbl_createjson";
	private static final String KEY_REGISTER = "tbl_register";

	/**
	 * Node kind is tested with contains, and itemClick and buildTreeListFilter test the cloud
	 * prefix before the app prefix.
	 */
	private static final String NODE_CLOUD = "cloud_";// 云节点标识前缀
	private static final String NODE_APP = "app_";// 应用节点标识前缀

	private static final String FORM_APIGUIDE = "open_apiserivce_guide_new";// api向导页面

	private static final String OPERATE_NEW = "new";// 新建
	private static final String OPERATE_MODIFY = "modify";// 修改

	private static final String APPID = "appId";
	private static final String APPNAME = "appName";// 传递到选择授权应用标识
	private static final String FORM_APISERVICE = "open_apiservice";// API单据标识
	private static final String FORM_APPAUTHORIZE = "open_appauthorize_list";// 应用授权标识
	private static final String TYPE_CLOUD = "cloud";
	private static final String TYPE_APP = "app";

	private static final String BTN_NEW = "btnnew";
	private static final String BTN_EDIT = "btnedit";
	private static final String BTN_DEL = "btndel";

	/**
	 * Entity loaded for delete and upgrade, and the form opened to upgrade standard APIs.
	 */
	private static final String FORM_APISERVICE_NEW = "openapi_apilist";
	// 新建注册api
	private static final String TBL_NEW = "tblnew";

	/**
	 * Runs after the base toolbar setup so the hide is not undone; initTree hides and also
	 * disables the same buttons again.
	 */
	@Override
	public void initTreeToolbar(EventObject event) {
		super.initTreeToolbar(event);
		// 隐藏树工具栏的新增、编辑、删除按钮
		this.getView().setVisible(Boolean.FALSE, BTN_NEW, BTN_EDIT, BTN_DEL);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 获取系统参数控制新版注册按钮是否可见
		String apiNewControl = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api1_newcontrol",
				Boolean.FALSE.toString());
		// Any value other than false, ignoring case, keeps the button visible; when the parameter
		// is unset, the default "false" hides it.
		if ("false".equalsIgnoreCase(apiNewControl)) {
			this.getView().setVisible(Boolean.FALSE, TBL_NEW);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Only a page opened from a parent form gets the system API filter; a page with no parent
		// form shows every row.
		if (this.getView().getFormShowParameter().getParentFormId() == null) {
			return;
		}
		// 对系统内置的api过滤
		if (!"true".equals(ApiPluginUtil.getVisibleSysApi(this.getView()))) {
			// Unless the helper returns exactly "true", only rows whose is_sys_api is 0 are kept.
			e.getQFilters().add(new QFilter("is_sys_api", "=", "0"));
		}
	}

	/**
	 * Keys that match no branch pass through unchanged; new is always cancelled, and upgrade is
	 * cancelled only for a multi-row selection or a type 1 API.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		AbstractOperate operate = (AbstractOperate) evt.getSource();
		String operateKey = operate.getOperateKey();
		if (OPERATE_NEW.equals(operateKey)) {
			// 新增,打开新增向导
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId(FORM_APIGUIDE);
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			// For an app node such as app_123, the text after the prefix, 123, is passed to the
			// wizard as appId; other nodes pass nothing.
			String nodeId = (String) this.getTreeListView().getTreeModel().getCurrentNodeId();
			if (nodeId.contains(NODE_APP)) {
				// 当前节点是应用，把应用信息传递到向导页面
				String appId = StringUtils.substringAfter(nodeId, NODE_APP);
				formShowParameter.setCustomParam(APPID, appId);
			}

			// 注册订阅向导关闭信息
			CloseCallBack callBack = new CloseCallBack(this, "apiServiceClose");
			formShowParameter.setCloseCallBack(callBack);
			this.getView().showForm(formShowParameter);
			// Cancelling keeps the standard new operation from opening its own form as well as the
			// wizard.
			evt.setCancel(true);
		} else if (OPERATE_MODIFY.equals(operateKey)) {
			ListSelectedRow row = ((ListView) this.getView()).getCurrentSelectedRowInfo();
			DynamicObject apiInfo = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), FORM_APISERVICE,
					"apiservicetype");
			// Only type 1 rows change the bill form id and the show type to modal; other types
			// keep the operation's default settings.
			if ("1".equals(apiInfo.getString("apiservicetype"))) {
				// apiservicetype为1的API使用弹窗页面
				((Modify) operate).setViewBillFormId(FORM_APISERVICE);
				this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
			}
		} else if (ApiOperationType.DELETE.getOp().equalsIgnoreCase(operateKey)) {
			// Statistics are removed before the delete itself runs, and only for selected APIs
			// whose enable is 0.
			ListSelectedRowCollection listSelectedRows = evt.getListSelectedData();
			Object[] idList = listSelectedRows.getPrimaryKeyValues();
			DynamicObject[] dys = BusinessDataServiceHelper.load(FORM_APISERVICE_NEW, "id,urlformat,enable",
					new QFilter[] { new QFilter("id", "in", idList) });

			for (DynamicObject dy : dys) {
				if ("0".equals(dy.getString("enable"))) {// 删除禁用api的统计数据
					DeleteServiceHelper.delete("openapi_statdata", new QFilter[] { new QFilter("apiid", "=", dy.getLong("id")) });
				}
			}
		} else if (operateKey.equals("upgrade")) {// api升级操作
			ListSelectedRowCollection listSelectedRows = evt.getListSelectedData();
			Object[] idList = listSelectedRows.getPrimaryKeyValues();
			// Upgrade handles one API at a time; selecting several shows a tip and cancels the
			// operation.
			if (idList.length > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("每次只能选中一条API。", "APIServiceListPlugin_0", "bos-open-formplugin", new Object[0]));
				evt.setCancel(true);
			} else {
				DynamicObject api = BusinessDataServiceHelper.loadSingle(idList[0].toString(), FORM_APISERVICE_NEW);
				// Type 1 APIs are refused with a tip; for the rest, the next lines copy name, app
				// key, method, type and description into the form.
				if (api.getString("apiservicetype").equalsIgnoreCase("1")) {
					this.getView().showTipNotification(ResManager.loadKDString("AI服务暂不支持升级。", "APIServiceListPlugin_1", "bos-open-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				}

				BaseShowParameter showParameter = new BaseShowParameter();
				showParameter.setCustomParam("isUpgrade", Boolean.TRUE.toString());// 设置升级标志
				showParameter.setCustomParam("name", api.getString("name"));
				showParameter.setCustomParam("appid", api.getDynamicObject("appid") == null ? null : api.getDynamicObject("appid").getPkValue());
				showParameter.setCustomParam("httpmethod", api.get("httpmethod"));
				showParameter.setCustomParam("apiservicetype", api.get("apiservicetype"));
				showParameter.setCustomParam("discription", api.get("discription"));

				// Overrides the method copied just above: httpmethod 0 combined with any operation
				// other than query is sent as 1.
				if ("0".equalsIgnoreCase(api.getString("httpmethod")) && !"query".equalsIgnoreCase(api.getString("operation"))) {
					// 批量操作（查询除外）只支持httpmethod为post方式
					showParameter.setCustomParam("httpmethod", "1");
				}
				if (api.getString("apiservicetype").equalsIgnoreCase("0")) {// 标准api
					// 设置表单
					showParameter.setFormId(FORM_APISERVICE_NEW);
					// 集合标准api和单据标准api操作类型解析
					String operation = api.get("operation").toString();
					// Names containing batch or andnew, or equal to row or load, are passed as
					// query; for example batchsave becomes query while save passes through.
					if (operation.contains("batch") || operation.equalsIgnoreCase("row") || operation.equalsIgnoreCase("load") || operation.contains("andnew")) {
						showParameter.setCustomParam("operation", "query");
					} else {
						showParameter.setCustomParam("operation", api.get("operation"));
					}

					// 设置实体
					showParameter.setCustomParam("bizobject", api.getDynamicObject("bizobject") == null ? null : api.getDynamicObject("bizobject").getPkValue());
				} else {// 自定义api
					// Because type 1 returned earlier, any type other than 0 and 1 ends here and
					// gets neither operation nor entity parameters.
					showParameter.setFormId("openapi_customapi");
				}

				// Unlike new, the upgrade operation is not cancelled after its form is shown.
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(showParameter);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// These three keys change which APIs exist or are active, so both local caches are cleared
		// once the operation has run.
		if (operateKey.equals("disable") || operateKey.equals("enable") || operateKey.equals("delete")) {
			LocalCacheUtil.clear(OpenApiData.class);
			LocalCacheUtil.clear("apiserviceId");
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);

	}

	/**
	 * 选择界面回调处理
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The helper extracts a follow-up show parameter from the closed form's event; when it
		// yields null, nothing opens.
		BaseShowParameter showParameter = FormShowParameterUtils.getFormShowParameter(closedCallBackEvent);
		if (Objects.isNull(showParameter)) {
			return;
		}
		this.getView().showForm(showParameter);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These toolbar items are registered here so that itemClick receives their clicks.
		this.addItemClickListeners(KEY_AUTHORIZE);
		this.addItemClickListeners(KEY_USERAUTHORIZE);
		this.addItemClickListeners(KEY_EXPORTPDF);
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		// A click that has no current row is ignored.
		if (evt.getCurrentListSelectedRow() == null) {
			return;
		}
		
		//根据api的主键查找出对象
		Long pkId = (Long) evt.getCurrentListSelectedRow().getPrimaryKeyValue();
		// Loads the API by the row key; the app it references decides which tree node gets focus.
		DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(pkId, "open_apiservice");
		if(object != null) {
			//找到api所属的应用
			DynamicObject bizApp = object.getDynamicObject("appId");
			if(bizApp != null) {
				
				//找应用对应的树节点
				String appNodeId = NODE_APP + bizApp.getPkValue();
				
				//通过对象id获取应用节点
				TreeNode appNode = getTreeModel().getRoot().getTreeNode(appNodeId, 2);
				// An app with no node in the tree stops here and leaves the tree unchanged.
				if(null == appNode) {
					return;
				}
				
				// 获取云节点
				String cloudNodeId =appNode.getParentid();
				// Cloud nodes are reloaded on each row click and used only to find the one whose
				// id equals the app node's parent id.
				List<TreeNode> cloudNodes = getCloudNodes();
				
				// 收缩上一次展开的云节点
				String selectCloudId = this.getPageCache().get("selectCloudId");
				// The cloud expanded by the previous row click is collapsed first, and its id is
				// replaced below, so this handler keeps one cloud expanded at a time.
				if(StringUtils.isNotEmpty(selectCloudId)) {
					this.getTreeListView().getTreeView().collapse(selectCloudId);
				}
				
				// 遍历展开所属的云节点
				for (TreeNode treeNode : cloudNodes) {
					// 判断是不是目标节点的父节点
					if(treeNode.getId().equals(cloudNodeId)) {
						// 展开目标节点的父节点
						this.getTreeListView().getTreeView().showNode(treeNode.getId());
						//记录本次展开的云节点
						this.getPageCache().put("selectCloudId",treeNode.getId());
					}
				}

				// 让应用节点获得焦点并高亮显示
				this.getTreeListView().getTreeView().focusNode(appNode);
				
			}
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Read before the branches, but only the authorize branch uses it.
		String nodeId = this.getTreeModel().getCurrentNodeId().toString();
		// Authorize acts only on a cloud or app node; on the root, the click does nothing here.
		if (KEY_AUTHORIZE.equals(evt.getItemKey()) && (nodeId.contains(NODE_CLOUD) || nodeId.contains(NODE_APP))) {
			TreeNode node = getTreeModel().getRoot().getTreeNode(nodeId, 2);
			// On a cloud node this is the cloud's name, still passed under appName.
			String appName = node.getText();// 应用名称
			List<String> appIds = new ArrayList<>();
			BaseShowParameter formShowParameter = new BaseShowParameter();
			formShowParameter.setFormId(FORM_APPAUTHORIZE);
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam(APPNAME, appName);
			String type = "";
			if (nodeId.contains(NODE_CLOUD)) {
				type = TYPE_CLOUD;
				// 取当前云节点下的应用子节点，得到应用ID集合
				List<TreeNode> apps = node.getChildren();
				for (TreeNode app : apps) {
					String appId = StringUtils.substringAfter(app.getId(), "_");
					appIds.add(appId);
				}
			} else if (nodeId.contains(NODE_APP)) {
				type = TYPE_APP;
				String appId = StringUtils.substringAfter(nodeId, "_");
				appIds.add(appId);
				// The app id is also looked up in the authorization table; a found key opens that
				// record, otherwise the form opens without one.
				Long pkId = getPkIdByNumber(appId);
				if (pkId != null) {
					formShowParameter.setPkId(pkId);
				}
			}
			formShowParameter.setCustomParam("appIds", appIds);
			formShowParameter.setCustomParam("type", type);
			this.getView().showForm(formShowParameter);
		} else if (KEY_USERAUTHORIZE.equals(evt.getItemKey())) {
			
			ListSelectedRowCollection selectRows = getSelectRows();
			// Each selected key is cast to Long, so the list must hold Long primary keys.
			if(selectRows != null && selectRows.size() >0 ) {
				Long[] pkIds = new Long[selectRows.size()];
				for (int i = 0; i < pkIds.length; i++) {
					pkIds[i] = (Long)selectRows.get(i).getPrimaryKeyValue();
				}
				
				// Only the API numbers read from the cached records are passed on to the batch
				// authorization popup.
				Map<Object, DynamicObject> values = BusinessDataServiceHelper.loadFromCache(pkIds,"open_apiservice");
				Collection<DynamicObject> apis = values.values();
				List<String> apiNumbers = new ArrayList<String>(10);
				for (DynamicObject api : apis) {
					apiNumbers.add(api.getString("number"));
				}
				
				//打开API批量授权弹出页面
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setCustomParam("apiNumbers", apiNumbers);
				//设置弹窗模式
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setFormId("open_apiauthorize_batch");
				this.getView().showForm(showParameter);
				
			}else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","APIServiceListPlugin_0",
						"bos-form-business", new Object[0]));
			}

		} else if (KEY_EXPORTPDF.equals(evt.getItemKey()) ) {
			log.info("导出pdf");
			ListSelectedRowCollection selectRows = getSelectRows();
			// An empty selection shows a tip and exports nothing.
			if(selectRows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。","APIServiceListPlugin_1",
						"bos-form-business", new Object[0]));
				return;
			}
			
			String filePath = null;
			List<String> failedNames = new ArrayList<>();
			// Each selected row produces its own PDF, downloaded as "<name>.pdf". A row that
			// fails is logged and reported to the user, and the remaining rows are still exported.
			for (int i = 0; i < selectRows.size(); i++) {
				String name = selectRows.get(i).getName();
				try {
					filePath = new OpenApiPdfBuilder((Long)selectRows.get(i).getPrimaryKeyValue()).build();
					ExportAndDownloadUtil.download(this.getView(), filePath, name + ".pdf");
				} catch (Exception e) {
					log.error("导出pdf异常", e);
					failedNames.add(name);
				}
			}
			// Failed names are joined after the localized prefix, so two failures named A and B
			// are shown as the prefix followed by "A, B".
			if (!failedNames.isEmpty()) {
				this.getView().showErrorNotification(ResManager.loadKDString("导出pdf失败：","APIServiceListPlugin_2",
						"bos-form-business", new Object[0]) + String.join(", ", failedNames));
			}
			
		
		}
	}

	/**
	 * Queries the basedata route for a T_OPEN_APPAUTHORIZE row whose FBIZAPP equals the given app
	 * id and returns its FID, or null when no row matches; with several matching rows, the first
	 * row returned is used.
	 */
	private Long getPkIdByNumber(String appId) {
		String sql = "SELECT FID FROM T_OPEN_APPAUTHORIZE WHERE FBIZAPP = ? ";
		Long pkId = DB.query(DBRoute.basedata, sql, new Object[] { appId }, new ResultSetHandler<Long>() {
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
	 * Builds the tree once and hides authorize, because initTree selects the root first.
	 */
	public void initializeTree(EventObject e) {
		this.initTree();
		this.getView().setVisible(Boolean.FALSE, KEY_AUTHORIZE);
	}

	private void initTree() {
		// 树节点模型，创建根节点
		TreeNode root = new TreeNode();
		root.setText(ResManager.loadKDString("全部", "APIServiceListPlugin_1", "bos-form-business", new Object[0]));
		root.setParentid("");
		root.setIsOpened(true);
		// Both lists are loaded once; each app is attached to the cloud whose id equals its parent
		// id, so an app whose cloud was not loaded is left out of the tree.
		List<TreeNode> cloudNodes = getCloudNodes();
		List<TreeNode> appNodes = getAppNodes();
		for (int i = 0; i < cloudNodes.size(); i++) {
			// 在云节点中添加应用子节点
			addChildNode(cloudNodes.get(i), appNodes);
		}
		// 过滤云节点下没有应用节点的云节点
		Iterator<TreeNode> it = cloudNodes.iterator();
		// Removing through the iterator keeps the walk valid while the list being walked shrinks.
		while (it.hasNext()) {
			TreeNode cloudNode = it.next();
			if (cloudNode.getChildren() == null || cloudNode.getChildren().isEmpty()) {
				it.remove();
			}
		}
		// 将云节点都添加到根节点中
		root.addChildren(cloudNodes);

		// 为该树设置根节点
		this.getTreeModel().setRoot(root);
		// 设置当前默认选中的节点
		this.getTreeModel().setCurrentNodeId(root.getId());

		// 默认选择根节点后也隐藏新增、编辑、删除按钮
		this.getView().setVisible(Boolean.FALSE, BTN_NEW, BTN_EDIT, BTN_DEL);
		this.getView().setEnable(Boolean.FALSE, BTN_NEW, BTN_EDIT, BTN_DEL);
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);
		String nodeId = e.getNodeId().toString();
		// Children come from the tree built in initTree rather than a new load, so a refresh shows
		// the same apps until the tree is rebuilt.
		List<TreeNode> childNodes = getChildNodes(nodeId);
		// 设置子节点
		e.setChildNodes(childNodes);
	}

	private List<TreeNode> getChildNodes(String parentId) {
		TreeNode root = this.getTreeModel().getRoot();
		TreeNode parent = root.getTreeNode(parentId, 20);
		// A missing parent or an empty child list yields a new empty list instead of null.
		if (parent == null || parent.getChildren() == null || parent.getChildren().isEmpty()) {
			return new ArrayList<>();
		}
		return parent.getChildren();
	}

	/**
	 * Builds a condition on the appId field from the node id: a cloud limits the list to its apps,
	 * and an app to itself (app_7 gives appId = 7); the root builds no condition.
	 */
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		String nodeId = e.getNodeId().toString();
		QFilter filter = null;
		if (nodeId.equals(this.getTreeModel().getRoot().getId())) {
			// 根节点，隐藏授权按钮
			this.getView().setVisible(Boolean.FALSE, KEY_AUTHORIZE);
		} else if (nodeId.contains(NODE_CLOUD)) {
			// 云节点，显示授权按钮
			this.getView().setVisible(Boolean.TRUE, KEY_AUTHORIZE);
			// App ids are collected from a fresh app load by matching each app's parent id to this
			// cloud id; a cloud with no apps gives an empty in list.
			filter = new QFilter(APPID, "in", getAppIdInCloud(nodeId));
		} else if (nodeId.contains(NODE_APP)) {
			// 应用节点，显示授权按钮
			this.getView().setVisible(Boolean.TRUE, KEY_AUTHORIZE);
			String appid = StringUtils.substringAfter(nodeId, "_");
			filter = new QFilter(APPID, "=", appid);
		}
		e.addQFilter(filter);
		// 取消默认的树节点过滤，使用上面设置的过滤条件
		e.setCancel(true);
	}

	/**
	 * 获取当前云节点下所属应用节点的应用ID
	 *
	 * @param cloudId 云节点ID
	 */
	private List<String> getAppIdInCloud(String cloudId) {
		List<String> appids = new ArrayList<>();
		List<TreeNode> appNodes = getAppNodes();
		for (int i = 0; i < appNodes.size(); i++) {
			TreeNode node = appNodes.get(i);
			String parentId = node.getParentid();
			if (cloudId.equals(parentId)) {
				String nodeId = node.getId();
				// Takes the text after the first underscore, the same rule itemClick and
				// buildTreeListFilter use.
				String appid = StringUtils.substringAfter(nodeId, "_");
				appids.add(appid);
			}
		}
		return appids;
	}

	/**
	 * 获取所有的云节点
	 */
	private List<TreeNode> getCloudNodes() {
		List<TreeNode> cloudNode = new ArrayList<>(10);
		// Clouds load in ascending sequence, which sets their order under the root.
		DynamicObject[] clouds = BusinessDataServiceHelper.load("bos_devportal_bizcloud", "id,name", null,
				"sequence asc");
		// 组装云节点
		for (DynamicObject cloud : clouds) {
			TreeNode node = new TreeNode();
			String nodeID = "cloud_" + cloud.getString("id");
			node.setText(cloud.getString("name"));
			// Clouds are attached to the root directly by initTree, and nothing here matches this
			// parent id.
			node.setParentid("0");
			node.setId(nodeID);
			node.setData(TYPE_CLOUD);
			cloudNode.add(node);
		}
		return cloudNode;

	}

	/**
	 * 获取所有的app节点
	 */
	private List<TreeNode> getAppNodes() {
		List<TreeNode> appNodes = new ArrayList<>(10);
		// Apps load with no sort order, so their order under each cloud follows the load result.
		DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,name,bizcloud", null);
		// 组装应用节点
		for (DynamicObject app : apps) {
			TreeNode node = new TreeNode();
			String nodeID = "app_" + app.getString("id");
			node.setText(app.getString("name"));
			// Built from the app's bizcloud id so it equals a cloud node id (bizcloud 5 gives
			// cloud_5); addChildNode and getAppIdInCloud compare against this value.
			node.setParentid("cloud_" + app.getString("bizcloud.id"));
			node.setId(nodeID);
			node.setData(TYPE_APP);
			appNodes.add(node);
		}
		return appNodes;
	}

	/**
	 * 将属于父节点的子节点添加到父节点下
	 *
	 * @param pnode      父节点
	 * @param childNodes 子节点列表
	 */
	private TreeNode addChildNode(TreeNode pnode, List<TreeNode> childNodes) {
		// Returns null for a null list; otherwise it adds each child whose parent id equals this
		// node's id and returns the same parent, which initTree ignores.
		if (childNodes == null) {
			return null;
		}
		for (int i = 0; i < childNodes.size(); i++) {
			TreeNode cnode = childNodes.get(i);
			String parentId = cnode.getParentid();
			if (pnode.getId().equals(parentId)) {
				pnode.addChild(cnode);
			}
		}
		return pnode;
	}

	private ListSelectedRowCollection getSelectRows() {
		// Reads the checked rows of the bill list, not the current row, for batch authorization
		// and PDF export.
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_STAP);
		return billList.getSelectedRows();
	}
}
