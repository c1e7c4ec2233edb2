// Stand-in for the host platform: opens a form by its number (and a record id) and acts on it as a
// user would: edit values, click buttons, toolbar items, tree nodes, cells and list rows, run
// operations, answer confirm boxes, pick base data, close child forms with data; then read the
// model, the controls and the messages shown. Disabled or hidden controls refuse the user.
//
//     FormHost card = FormHost.open("<form number>", null);   // null: new; else the record's id
//     card.setValue("billno", "B-1").clickItem("bar_save");
//     card.messages();                       // what the form showed
//     FormHost child = card.child();         // the last form it opened
//     child.closeWith(data);                 // the parent's closedCallBack gets data
package kd.bos.form.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class FormHost {

    /** The parent form id of the forms opened from here (the host's main page). */
    public static final String HOME = "home";
    private static final String SYSTEM = "bos-form-mvc";

    private final FormView view;

    private FormHost(FormView view) {
        this.view = view;
    }

    /** Opens a form: a card on the record of pkId (null: new), another form as it is. */
    public static FormHost open(String formId, Object pkId) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return open(p);
    }

    /** Opens the list of an entity in the list form formId (its metadata, or a plain list). */
    public static FormHost openList(String formId, String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(entity);
        return open(p);
    }

    public static FormHost open(FormShowParameter parameter) {
        if (parameter.getParentFormId() == null) {
            parameter.setParentFormId(HOME);
        }
        FormView view = FormView.open(parameter, null);
        if (view == null) {
            throw new KDException(String.format("Form %s did not open.", parameter.getFormId()));
        }
        return new FormHost(view);
    }

    public FormView view() {
        return view;
    }

    public IDataModel model() {
        return view.getModel();
    }

    public Object value(String key) {
        return view.getModel().getValue(key);
    }

    public Object value(String key, int row) {
        return view.getModel().getValue(key, row);
    }

    public <T extends Control> T control(String key) {
        T c = view.getControl(key);
        if (c == null) {
            throw new KDException(String.format("Form %s has no control %s.", view.getFormId(), key));
        }
        return c;
    }

    public boolean isVisible(String key) {
        return view.isVisible(key, -1);
    }

    public boolean isEnabled(String key) {
        return view.isEnabled(key, -1);
    }

    private void usable(String key, int row) {
        if (view.isClosed() || !view.isVisible(key, row) || !view.isEnabled(key, row)) {
            throw new KDException(String.format("%s of form %s cannot be used now.", key, view.getFormId()));
        }
    }

    /** The user edits a header field. */
    public FormHost setValue(String key, Object value) {
        return setValue(key, value, -1);
    }

    /** The user edits a field (at a row of its entry, which becomes the current row). */
    public FormHost setValue(String key, Object value, int row) {
        usable(key, row);
        IDataModel m = view.getModel();
        IDataEntityProperty p = m.getProperty(key);
        String entry = p != null && p.getParent() != null && p.getParent() != m.getDataEntityType() ? p.getParent().getName() : null;
        if (entry != null && row >= 0) {
            m.setEntryCurrentRowIndex(entry, row);
        }
        int at = entry == null ? -1 : m.getEntryCurrentRowIndex(entry);
        ChangeData change = new ChangeData(at, entry == null ? m.getDataEntity() : m.getEntryRowEntity(entry, at), m.getValue(key), value);
        PropertyChangedArgs before = new PropertyChangedArgs(p, new ChangeData[] {change});
        new ArrayList<>(view.getPlugins()).forEach(plugin -> plugin.beforePropertyChanged(before));
        m.setValue(key, value);
        return this;
    }

    /** The user clicks a button (or any control with click listeners). */
    public FormHost click(String key) {
        usable(key, -1);
        control(key).click();
        return this;
    }

    /** The user clicks a toolbar item: beforeItemClick, itemClick, then the item's operation. */
    public FormHost clickItem(String itemKey) {
        usable(itemKey, -1);
        String op = view.getMeta().getItemOperation(itemKey);
        List<ItemClickListener> told = new ArrayList<>(view.getPlugins().stream().filter(p -> p instanceof ItemClickListener)
                .map(p -> (ItemClickListener) p).toList());
        view.getMeta().getToolbars().forEach((bar, items) -> {
            Control c = items.stream().anyMatch(itemKey::equalsIgnoreCase) ? view.getControl(bar) : null;
            if (c != null) {
                c.getItemClickListeners().stream().filter(l -> !told.contains(l)).forEach(told::add);
            }
        });
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, itemKey, op);
        told.forEach(l -> l.beforeItemClick(before));
        if (!before.isCancel()) {
            ItemClickEvent e = new ItemClickEvent(view, itemKey, op);
            told.forEach(l -> l.itemClick(e));
            if (op != null) {
                view.invokeOperation(op);
            }
        }
        return this;
    }

    /** Runs an operation (null when a plug-in cancelled it). */
    public OperationResult operate(String operationKey) {
        return view.invokeOperation(operationKey);
    }

    /** The message of the confirm box waiting for an answer, or null. */
    public String confirmMessage() {
        return view.getConfirmMessage();
    }

    /** The user answers the confirm box (OK is Yes). */
    public FormHost answer(MessageBoxResult result) {
        view.answerConfirm(result);
        return this;
    }

    /**
     * The user picks base data with a field's picker (the row of an entry field, or -1): the picker's
     * beforeF7Select listeners may cancel it or add filters; data outside the filters is refused; the
     * value is set, then afterF7Select. Gives whether the value was set.
     */
    public boolean pickF7(String key, int row, Object... pks) {
        usable(key, row);
        BasedataEdit edit = control(key);
        IDataEntityProperty p = view.getModel().getProperty(key);
        String entity = p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId()
                : ((BasedataProp) p).getBaseEntityId();
        ListShowParameter list = ShowFormHelper.createShowListForm(entity, p instanceof MulBasedataProp, 0, true);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, p, row, list, "click");
        new ArrayList<>(edit.getBeforeF7SelectListeners()).forEach(l -> l.beforeF7Select(before));
        if (before.isCancel()) {
            return false;
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.add(new QFilter("id", "in", pks));
        if (QueryServiceHelper.queryPrimaryKeys(entity, filters.toArray(new QFilter[0]), null, -1).size() != pks.length) {
            view.showErrorNotification(ResManager.loadKDString("所选数据不在可选范围内。", "FormHost_0", SYSTEM));
            return false;
        }
        Object value = p instanceof MulBasedataProp ? pks : pks.length == 0 ? null : pks[0];
        setValue(key, value, row);
        AfterF7SelectEvent after = new AfterF7SelectEvent(edit, row);
        new ArrayList<>(edit.getAfterF7SelectListeners()).forEach(l -> l.afterF7Select(after));
        return true;
    }

    public boolean pickF7(String key, Object... pks) {
        return pickF7(key, -1, pks);
    }

    /** The last form this one opened (and did not cancel). */
    public FormHost child() {
        List<FormView> children = view.getChildren();
        if (children.isEmpty()) {
            throw new KDException(String.format("Form %s opened no form.", view.getFormId()));
        }
        return new FormHost(children.get(children.size() - 1));
    }

    /** The form returns data to its parent and closes. */
    public FormHost closeWith(Object data) {
        view.returnDataToParent(data);
        view.close();
        return this;
    }

    public FormHost close() {
        view.close();
        return this;
    }

    /** The texts of the messages shown, in order. */
    public List<String> messages() {
        return view.getMessages().stream().map(m -> m[1]).toList();
    }

    /** The texts of the messages of a kind: tip, success, error, message or confirm. */
    public List<String> messages(String kind) {
        return view.getMessages().stream().filter(m -> m[0].equals(kind)).map(m -> m[1]).toList();
    }

    /** The user clicks a node of a tree. */
    public FormHost clickNode(String treeKey, String nodeId) {
        usable(treeKey, -1);
        TreeView tree = control(treeKey);
        TreeNode node = tree.findNode(nodeId);
        tree.treeNodeClick(node == null ? null : node.getParentid(), nodeId);
        return this;
    }

    /** The user expands a node of a tree. */
    public FormHost expandNode(String treeKey, String nodeId) {
        usable(treeKey, -1);
        ((TreeView) control(treeKey)).queryNode(nodeId);
        return this;
    }

    /** The user selects rows of an entry grid (the last becomes the current row). */
    public FormHost selectEntryRows(String entryKey, int... rows) {
        usable(entryKey, -1);
        ((EntryGrid) control(entryKey)).selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
        return this;
    }

    /** The user clicks a cell of an entry grid. */
    public FormHost clickCell(String entryKey, String fieldKey, int row, boolean doubleClick) {
        usable(entryKey, -1);
        ((EntryGrid) control(entryKey)).cellClick(fieldKey, row, doubleClick);
        return this;
    }

    /** The user clicks a row of an entry grid or card entry. */
    public FormHost clickRow(String entryKey, int row, boolean doubleClick) {
        usable(entryKey, -1);
        ((EntryGrid) control(entryKey)).rowClick(row, doubleClick);
        return this;
    }

    /** The user ticks or unticks a row of a multi-select entry grid, so that the checked rows are these. */
    public FormHost checkRows(String entryKey, int clicked, int... checked) {
        usable(entryKey, -1);
        ((EntryGrid) control(entryKey)).checkRows(clicked, checked);
        return this;
    }

    /** The user clicks a link cell of an entry grid. */
    public FormHost clickLink(String entryKey, String fieldKey, int row) {
        usable(entryKey, -1);
        ((EntryGrid) control(entryKey)).hyperLinkClick(fieldKey, row);
        return this;
    }

    public FormHost selectTab(String tabKey, String pageKey) {
        usable(tabKey, -1);
        ((Tab) control(tabKey)).select(pageKey);
        return this;
    }

    public FormHost clickListbox(String key, String itemId) {
        usable(key, -1);
        ((Listbox) control(key)).itemClick(itemId);
        return this;
    }

    public FormHost search(String key, String text) {
        usable(key, -1);
        ((Search) control(key)).search(text);
        return this;
    }

    private ListView list() {
        if (!(view instanceof ListView)) {
            throw new KDException(String.format("Form %s is not a list.", view.getFormId()));
        }
        return (ListView) view;
    }

    /** The rows a list shows. */
    public DynamicObjectCollection listRows() {
        return list().getRows();
    }

    /** The user selects rows of a list by their ids (none: clears). */
    public FormHost selectRows(Object... pks) {
        list().select(pks);
        return this;
    }

    public ListSelectedRowCollection selectedRows() {
        return list().getSelectedRows();
    }

    /** The user clicks a row of a list. */
    public FormHost clickListRow(Object pk) {
        list().rowClick(pk);
        return this;
    }

    /** The user double-clicks a row of a list: its card opens. */
    public FormHost openListRow(Object pk) {
        list().openRow(pk);
        return this;
    }

    /** The rows of a report's last query. */
    public List<Row> reportRows() {
        if (!(view instanceof ReportView)) {
            throw new KDException(String.format("Form %s is not a report.", view.getFormId()));
        }
        return ((ReportView) view).getRows();
    }

    /** The data entity of the model (a card's record). */
    public DynamicObject data() {
        return view.getModel().getDataEntity();
    }
}
