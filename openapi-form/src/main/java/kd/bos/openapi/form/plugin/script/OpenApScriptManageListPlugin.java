/*
 * Manages code scripts as a list filtered by a tree of script categories; tree node ids are
 * category numbers, and the root has the empty id. Selecting a node stores its number in the page
 * cache, and the list's setFilter then limits rows to that category's subtree. The new, edit and
 * delete buttons open modal category forms or a confirm box. The id of the node involved is cached
 * first, because the close or confirm callback arrives in a later event. closedCallBack rebuilds
 * the tree and refocuses the cached node, or only refreshes the list after a new script is saved.
 */
package kd.bos.openapi.form.plugin.script;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.form.util.TreeNodeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OpenApScriptManageListPlugin extends StandardTreeListPlugin implements IConfirmCallBack, TreeNodeClickListener {
    private static final Log log = LogFactory.getLog(OpenApScriptManageListPlugin.class);
    //参数和界面控件定义
    private static final String BILL_LIST_STAP = "billlistap";
    private static final String TREE_VIEW = "treeview";
    private static final String FIELD_VERSION = "version";
    private static final String FORM_SCRIPT_SORT = "openapi_script_sort";
    private static final String FORM_SCRIPT = "openapi_script";
    private static final String BTN_NEW = "new";
    private static final String BTN_EDIT = "edit";
    private static final String BTN_DEL = "del";
    private static final String TBL_NEW = "tblnew";
    private static final String TBL_REFRESH = "tblrefresh";
    private static final String SCRIPT_SORT_NUMBER = "scriptSortNumber";
    private static final String ADD_SCRIPT_SORT = "addscriptsort";
    private static final String EDIT_SCRIPT_SORT = "editscriptsort";
    /**
     * This confirm id has the same string value as EDIT_SCRIPT_SORT. The two stay apart because
     * one reaches confirmCallBack and the other reaches closedCallBack.
     */
    private static final String DEL_SCRIPT_SORT = "editscriptsort";
    /**
     * Page-cache key for the node to refocus after a category dialog closes.
     */
    public static final String CALLBACK_NODE = "callback_node";
    /**
     * Page-cache key for the node waiting on the delete confirmation.
     */
    public static final String DEL_NODE = "del_node";
    public static final String IS_PRESET = "is_preset";
    public static final String CURRENT_NODE = "current_node";
    public static final String ADD_SCRIPT = "add_script";
    private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("new", "edit", "del");
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //构建Tree
        buildTree();
        //默认展示全部节点
        defaultClickNode(this.getTreeModel().getRoot());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Without a parent form id, only the superclass filters apply and the category selection
        // is ignored.
        if (this.getView().getFormShowParameter().getParentFormId() == null) {
            return;
        }
        // The key is absent after the root is clicked, so no category filter is added and all
        // scripts show.
        if (null != this.getView().getPageCache().get(SCRIPT_SORT_NUMBER)) {
            String nodeId = this.getView().getPageCache().get(SCRIPT_SORT_NUMBER);
            TreeNode root = this.getTreeModel().getRoot();
            TreeNode targetNode = TreeNodeUtil.getTreeNodeById(root, nodeId);
            List<String> allChildId = new ArrayList<>();
            // The collected ids come from the target node's subtree. If the list stays empty, no
            // filter is added rather than an "in" over nothing.
            TreeNodeUtil.getAllChildId(allChildId, targetNode);
            if (allChildId.size() > 0) {
                e.getQFilters().add(new QFilter("script_sort.number", "in", allChildId.toArray()));
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent arg) {
        super.beforeItemClick(arg);
    }

    /**
     * 树节点工具栏按钮操作控制
     *
     * @param e
     */
    public void treeToolbarClick(EventObject e) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }

    /**
     * 表格工具栏按钮操作控制
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (TBL_NEW.equals(evt.getItemKey())) {
            BillShowParameter param = new BillShowParameter();
            param.setFormId(FORM_SCRIPT);
            param.getOpenStyle().setShowType(ShowType.Modal);
            //设置界面操作执行状态
            param.setStatus(OperationStatus.ADDNEW);
            // The selected node id goes to the script form under CURRENT_NODE. The ADD_SCRIPT
            // callback makes closedCallBack refresh the list once the dialog closes.
            param.setCustomParam(CURRENT_NODE, this.getTreeModel().getCurrentNodeId().toString());
            param.setCloseCallBack(new CloseCallBack(this, ADD_SCRIPT));
            param.setCaption(ResManager.loadKDString("新增代码片段", "OpenApScriptManageListPlugin_0", BOS_OPEN_FORMPLUGIN, new Object[0]));
            getView().showForm(param);
        } else if (TBL_REFRESH.equals(evt.getItemKey())) {
            refreshList();
        }
    }


    /**
     * 点击行表格事件，弹出详情
     *
     * @param arg
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent arg) {
        super.beforeShowBill(arg);
        BaseShowParameter showParameter = (BaseShowParameter) arg.getParameter();
        showParameter.setFormId(FORM_SCRIPT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        //新增分类
        if (control.getKey().equals(BTN_NEW)) {
            // Caching the current node lets closedCallBack refocus it after the tree is rebuilt,
            // since rebuilding resets the current node to the root.
            this.getPageCache().put(CALLBACK_NODE, this.getTreeModel().getCurrentNodeId().toString());
            BillShowParameter param = new BillShowParameter();
            param.setFormId(FORM_SCRIPT_SORT);
            param.getOpenStyle().setShowType(ShowType.Modal);
            //设置界面操作执行状态
            param.setStatus(OperationStatus.ADDNEW);
            param.setCustomParam(CURRENT_NODE, this.getTreeModel().getCurrentNodeId().toString());
            param.setCaption(ResManager.loadKDString("新增代码片段分类", "OpenApScriptManageListPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]));
            param.setCustomParam(CURRENT_NODE, this.getTreeModel().getCurrentNodeId().toString());
            this.getTreeModel().getCurrentNodeId();
            param.setCloseCallBack(new CloseCallBack(this, ADD_SCRIPT_SORT));
            this.getView().showForm(param);
        }
        //编辑分类
        else if (control.getKey().equals(BTN_EDIT)) {
            // An empty id means the root is selected; the root is not a stored category, so it
            // cannot be opened for editing.
            if ("".equals(this.getTreeModel().getCurrentNodeId().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中节点。", "OpenApScriptManageListPlugin_2", BOS_OPEN_FORMPLUGIN, new Object[0]));
                return;
            }
            if (isPreSetSort(this.getTreeModel().getCurrentNodeId().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("预置的脚本分类不能修改。", "OpenApScriptManageListPlugin_3", BOS_OPEN_FORMPLUGIN, new Object[0]));
                return;
            }
            this.getPageCache().put(CALLBACK_NODE, this.getTreeModel().getCurrentNodeId().toString());
            BillShowParameter param = new BillShowParameter();
            param.setFormId(FORM_SCRIPT_SORT);
            // The form opens by primary key, so the node's number is first resolved to the
            // category's Id.
            param.setPkId(getPkIdByNumber(this.getTreeModel().getCurrentNodeId().toString()));
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setStatus(OperationStatus.EDIT);
            param.setCaption(ResManager.loadKDString("编辑脚本分类", "OpenApScriptManageListPlugin_4", BOS_OPEN_FORMPLUGIN, new Object[0]));
            param.setCloseCallBack(new CloseCallBack(this, EDIT_SCRIPT_SORT));
            this.getView().showForm(param);
        }
        //删除分类
        else if (control.getKey().equals(BTN_DEL)) {
            // The node id is cached because confirmCallBack runs only after the user answers and
            // reads DEL_NODE back then.
            this.getPageCache().put(DEL_NODE, this.getTreeModel().getCurrentNodeId().toString());
            this.getView().showConfirm(ResManager.loadKDString("确定删除分类？", "OpenApScriptManageListPlugin_5", BOS_OPEN_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(DEL_SCRIPT_SORT));
        }
    }

    /**
     * 删除操作的二次确认
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        // Acts only when Yes was chosen and the callback id matches. A "No" leaves DEL_NODE
        // cached, but it is overwritten on the next delete click.
        if (MessageBoxResult.Yes == evt.getResult() && StringUtils.equals(evt.getCallBackId(), DEL_SCRIPT_SORT)) {
            String number = this.getPageCache().get(DEL_NODE);
            // The root has the empty id and is never a stored category, so it is rejected before
            // any query.
            if ("".equals(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "OpenApScriptManageListPlugin_6", BOS_OPEN_FORMPLUGIN, new Object[0]));
                return;
            }
            delScriptSort(number);
        }
    }

    /**
     * 删除选定的节点下的分类
     * 如果分类下存在脚本，则不能删除分类
     *
     * @param number
     */
    private void delScriptSort(String number) {

        //预置的脚本分类不能删除
        if (isPreSetSort(number)) {
            // The preset check runs before the delete operation, so preset categories never reach
            // "delete".
            this.getView().showTipNotification(ResManager.loadKDString("预置的脚本分类不能删除",
                    "OpenApScriptManageListPlugin_7", BOS_OPEN_FORMPLUGIN, new Object[0]));
            return;
        }
        //执行删除操作
        OperationResult result = OperationServiceHelper.executeOperate("delete", FORM_SCRIPT_SORT,
                new Object[]{getPkIdByNumber(number)}, OperateOption.create());

        // A failed delete reports the operation's own error messages; a reference conflict is
        // reported only when the operation gives no message.
        if (result.isSuccess()) {
            //删除后重新刷新树
            buildTree();
            //默认展示全部节点
            defaultClickNode(this.getTreeModel().getRoot());
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "OpenApScriptManageListPlugin_8", BOS_OPEN_FORMPLUGIN, new Object[0]));
        } else {
            // Messages from all errors and validations are joined with spaces and trimmed before
            // display; for example, errors "A" and "B" show as "A B".
            StringBuilder msg = new StringBuilder();
            for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
                msg.append(info.getMessage()).append(' ');
            }
            // The result's own message is used only when no per-item message exists; if both are
            // empty, the fixed reference notice is shown.
            if (msg.length() == 0 && result.getMessage() != null && !result.getMessage().isEmpty()) {
                msg.append(result.getMessage());
            }
            if (msg.length() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("数据存在引用不能被删除。", "OpenApScriptManageListPlugin_9", BOS_OPEN_FORMPLUGIN, new Object[0]));
            } else {
                this.getView().showTipNotification(msg.toString().trim());
            }
        }
    }

    /**
     * Looks up the single category row whose number matches and returns its Id field as a Long.
     */
    private Long getPkIdByNumber(String number) {
        QFilter[] qFilters = QFilterUtil.builder().put("number", "=", number).build();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(FORM_SCRIPT_SORT, "Id", qFilters);
        return dynamicObject.getLong("Id");
    }

    /**
     * Reads the is_preset flag of the category with this number. Both the edit and the delete
     * paths call it before changing anything.
     */
    private boolean isPreSetSort(String number) {
        QFilter[] qFilters = QFilterUtil.builder().put("number", "=", number).build();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(FORM_SCRIPT_SORT, IS_PRESET, qFilters);
        return dynamicObject.getBoolean(IS_PRESET);
    }

    /**
     * 新增、编辑分类或新增脚本的窗口关闭后的回调，刷新树或列表
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Both category dialogs rebuild the tree, because a saved category changes the node
        // structure. Rebuilding leaves the root current, so the cached node is looked up again in
        // the new tree.
        if (StringUtils.equals(evt.getActionId(), ADD_SCRIPT_SORT) || StringUtils.equals(evt.getActionId(), EDIT_SCRIPT_SORT)) {
            //重新构造树
            buildTree();
            String treeNodeId = this.getPageCache().get(CALLBACK_NODE);
            // An empty cached id means the dialog was opened from the root, which is already
            // current after the rebuild.
            if (treeNodeId == null || "".equals(treeNodeId)) {
                return;
            }
            //新增节点后更新树视图
            TreeNode treeNode = TreeNodeUtil.getTreeNodeById(this.getTreeModel().getRoot(), treeNodeId);
            defaultClickNode(treeNode);
        } else if (StringUtils.equals(evt.getActionId(), ADD_SCRIPT)) {
            //刷新列表
            refreshList();
        }
    }

    /**
     * 点击树节点列表刷新
     *
     * @param e
     */
    public void treeNodeClick(TreeNodeEvent e) {
        // The key is removed first so that a click on the root clears the category filter instead
        // of keeping the previous one.
        this.getView().getPageCache().remove(SCRIPT_SORT_NUMBER);
        if (null != e.getNodeId() && !"".equals(e.getNodeId().toString())) {
            this.getView().getPageCache().put(SCRIPT_SORT_NUMBER, e.getNodeId().toString());
        }
        this.getTreeModel().getListFilter();
        BillList billList = (BillList) this.getControl(BILL_LIST_STAP);
        // Refreshing the list runs setFilter again, which now reads the updated
        // SCRIPT_SORT_NUMBER.
        billList.refresh();
    }

    private void refreshList() {
        BillList billList = (BillList) this.getControl(BILL_LIST_STAP);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 构建树
     */
    private void buildTree() {
        TreeView tv1 = this.getView().getControl(TREE_VIEW);
        // All old nodes are removed before the new root is added, so categories that were deleted
        // or renamed do not linger.
        tv1.deleteAllNodes();
        TreeNode root = TreeNodeUtil.buildScriptSortTree();
        tv1.addNode(root);
        this.getTreeModel().setRoot(root);
        // The root becomes current, so callers refocus any other node themselves through
        // defaultClickNode.
        this.getTreeModel().setCurrentNodeId(root.getId());
        this.getView().updateView(TREE_VIEW);
    }

    /**
     * 默认聚焦节点，并刷新该节点数据
     *
     * @param node
     */
    private void defaultClickNode(TreeNode node) {
        // A null node is ignored, for example when the cached callback node is no longer in the
        // rebuilt tree.
        if (node == null) {
            return;
        }
        TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
        treeView.focusNode(node);
        // Focuses the node and issues a click for its parent and id, so the list is filtered as if
        // the user had clicked it.
        treeView.treeNodeClick(node.getParentid(), node.getId());
    }

}
