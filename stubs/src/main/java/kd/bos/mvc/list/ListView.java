// Stand-in for the host platform: the view of a list: the rows of its entity in the grid
// "billlistap", read at opening and at each refresh (setFilter, beforeCreateListDataProvider), the
// selected rows, and, with a "treeview" control, the tree of a tree list. On opening: initializeTree
// and initTreeToolbar (tree lists), the rows, then afterCreateNewData. A tree node click makes the
// node current, tells the tree's listeners and plug-ins, takes the node's filters from
// buildTreeListFilter and refreshes. Operations of entity types run on the selected rows and
// refresh the rows afterwards; new and modify open the card (beforeShowBill first).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.host.FormMeta;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Modify;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeModel;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView {

    private static final String SYSTEM = "bos-form-mvc";
    private static final String GRID = "billlistap";

    private final TreeModel treeModel = new TreeModel();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();

    public ListView(FormMeta meta, FormShowParameter param, FormView parent) {
        super(meta, param, parent);
    }

    @Override
    protected Control newControl(String key) {
        Control c = super.newControl(key);
        if (c == null && GRID.equalsIgnoreCase(key)) {
            c = new BillList();
            c.setKey(GRID);
            c.setView(this);
        }
        return c;
    }

    @Override
    protected void loadData() {
        if (meta.getControl("treeview") != null) {
            EventObject e = new EventObject(this);
            fire(AbstractTreeListPlugin.class, p -> p.initializeTree(e));
            fire(AbstractTreeListPlugin.class, p -> p.initTreeToolbar(e));
        }
        refresh();
        createNewData();
    }

    /** The entity listed: the parameter's billFormId, else the form's entity. */
    @Override
    protected String entityNumber() {
        String id = listParam() == null ? null : listParam().getBillFormId();
        return id == null ? meta.getEntity() : id;
    }

    private ListShowParameter listParam() {
        return param instanceof ListShowParameter ? (ListShowParameter) param : null;
    }

    public MainEntityType getListEntityType() {
        return EntityMetadataCache.getDataEntityType(entityNumber());
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public TreeView getTreeView() {
        return getControl("treeview");
    }

    /** The rows the list shows now. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** Reads the rows again: the parameter's and the tree node's filters, then setFilter. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        ListFilterParameter filterParam = listParam() == null ? null : listParam().getListFilterParameter();
        if (filterParam != null) {
            filters.addAll(filterParam.getQFilters());
        }
        filters.addAll(treeModel.getListFilter());
        String order = filterParam != null && filterParam.getOrderBy() != null ? filterParam.getOrderBy() : meta.getString("orderBy");
        SetFilterEvent e = new SetFilterEvent(this, filters, order);
        fire(AbstractListPlugin.class, p -> p.setFilter(e));
        BillList grid = getControl(GRID);
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(grid);
        fire(AbstractListPlugin.class, p -> p.beforeCreateListDataProvider(args));
        if (grid != null) {
            grid.getCreateListDataProviderListeners().forEach(l -> l.accept(args));
        }
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        MainEntityType type = getListEntityType();
        Set<String> fields = new LinkedHashSet<>(List.of("id"));
        if (meta.getColumns().isEmpty()) {
            List.of("number", "name").stream().filter(f -> type.getProperty(f) != null).forEach(fields::add);
        }
        fields.addAll(meta.getColumns());
        provider.setEntityType(type);
        provider.setSelectFields(String.join(",", fields));
        provider.setQFilters(e.getQFilters());
        provider.setOrderByExpr(e.getOrderBy());
        rows = provider.getData(0, -1);
        Set<String> pks = new LinkedHashSet<>();
        rows.forEach(r -> pks.add(String.valueOf(r.get("id"))));
        selection.removeIf(s -> !pks.contains(String.valueOf(s.getPrimaryKeyValue())));
    }

    private ListSelectedRow selectedRow(Object pk) {
        for (DynamicObject r : rows) {
            if (String.valueOf(r.get("id")).equals(String.valueOf(pk))) {
                return new ListSelectedRow(r.get("id"), r.containsProperty("number") ? r.getString("number") : null,
                        r.containsProperty("name") ? r.getString("name") : null);
            }
        }
        throw new KDException(String.format("The list %s shows no row %s.", getFormId(), pk));
    }

    /** The user selects these rows (none: clears the selection). */
    public void select(Object... pks) {
        selection.clear();
        for (Object pk : pks) {
            selection.add(selectedRow(pk));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selection);
        return copy;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selection.isEmpty() ? null : selection.get(selection.size() - 1);
    }

    /** The user clicks a row: it becomes the selection, then listRowClick. */
    public void rowClick(Object pk) {
        select(pk);
        ListRowClickEvent e = new ListRowClickEvent(this, getCurrentSelectedRowInfo());
        fire(AbstractListPlugin.class, p -> p.listRowClick(e));
    }

    /** The user double-clicks a row: the form's modify operation runs on it, or its card opens. */
    public void openRow(Object pk) {
        select(pk);
        Map<String, Object> modify = meta.getOperation("modify", entityNumber());
        if (modify != null && "modify".equals(modify.get("type"))) {
            invokeOperation("modify");
        } else {
            showBill(pk, null);
        }
    }

    /** Opens the card of a row (pk null: a new one) after beforeShowBill. */
    public void showBill(Object pk, String formId) {
        BaseShowParameter p = getListEntityType() instanceof BasedataEntityType ? new BaseShowParameter() : new BillShowParameter();
        p.setFormId(formId != null ? formId : listParam() != null && listParam().getBillFormId() != null
                ? listParam().getBillFormId() : meta.getBillForm());
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        fire(AbstractListPlugin.class, l -> l.beforeShowBill(e));
        if (!e.isCancel()) {
            showForm(p);
        }
    }

    /** A node of the tree was clicked (by the user or by code). */
    public void treeNodeClick(TreeView tree, TreeNodeEvent e) {
        treeModel.setCurrentNodeId(e.getNodeId());
        Set<Object> told = new LinkedHashSet<>(tree.getTreeNodeClickListeners());
        fire(AbstractTreeListPlugin.class, told::add);
        told.forEach(l -> {
            if (l instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) l).treeNodeClick(e);
            } else {
                ((TreeNodeClickListener) l).treeNodeClick(e);
            }
        });
        BuildTreeListFilterEvent filter = new BuildTreeListFilterEvent(this, e.getNodeId());
        fire(AbstractTreeListPlugin.class, p -> p.buildTreeListFilter(filter));
        treeModel.getListFilter().clear();
        filter.getQFilters().stream().filter(f -> f != null).forEach(treeModel.getListFilter()::add);
        refresh();
    }

    /** The user expanded a node of the tree: the plug-ins give its children. */
    public void refreshNode(TreeView tree, String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
        fire(AbstractTreeListPlugin.class, p -> p.refreshNode(e));
        TreeNode node = e.getChildNodes() == null ? null : tree.findNode(nodeId);
        if (node != null && node.getChildren() != e.getChildNodes()) {
            node.setChildren(new ArrayList<>(e.getChildNodes()));
        }
    }

    @Override
    protected ListSelectedRowCollection getOperationRows() {
        return getSelectedRows();
    }

    @Override
    protected OperationResult execute(AbstractOperate source, Map<String, Object> op, ListSelectedRowCollection selected) {
        String type = source.getOperateType();
        boolean onRows = ENTITY_TYPES.contains(type) && !"save".equals(type);
        if ((onRows || "modify".equals(type)) && selected.isEmpty()) {
            return failed(ResManager.loadKDString("请选择要执行的数据。", "ListView_0", SYSTEM));
        }
        if (onRows) {
            return OperationServiceHelper.executeOperate(source.getOperateKey(), entityNumber(), selected.getPrimaryKeyValues(), source.getOption());
        } else if ("new".equals(type)) {
            showBill(null, null);
        } else if ("modify".equals(type)) {
            showBill(selected.get(0).getPrimaryKeyValue(), ((Modify) source).getViewBillFormId());
        } else if ("refresh".equals(type)) {
            refresh();
        } else if ("close".equals(type)) {
            close();
        }
        return new OperationResult();
    }

    @Override
    protected void afterOperation(AbstractOperate source, OperationResult result) {
        if (ENTITY_TYPES.contains(source.getOperateType())) {
            refresh();
        }
    }
}
