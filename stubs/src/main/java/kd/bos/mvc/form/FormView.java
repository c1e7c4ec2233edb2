// Stand-in for the host platform: the view of an open form. It creates the plug-ins named by the
// form metadata (kd.bos.form.host.FormMeta) and fires the events in the host's order: setView,
// initialize, registerListener, preOpenForm (cancel: the form does not open), afterCreateNewData
// (values set there fire no propertyChanged) or afterLoadData, beforeBindData, afterBindData.
// Operations fire beforeDoOperation (cancel: nothing runs), run by their type, then fire
// afterDoOperation with the result, whose errors are shown. Types: save, submit, unsubmit, audit,
// unaudit, delete, enable, disable (through OperationServiceHelper; on a card the other types
// than save run on the saved record, which is then read again), new, refresh, copy, close,
// newentry, insertentry, newchildentry (a row whose pid is the current row's id), deleteentry (the
// selected rows), moveentryup, moveentrydown (the entry given by the operation's "entry"); any
// other type, like donothing, only fires the events.
// statusconvert (it sets a field of the record) runs like enable and disable.
// Messages, confirm boxes and child forms are kept for the caller (kd.bos.form.host.FormHost).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.host.FormMeta;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView, IClientViewProxy {

    private static final String SYSTEM = "bos-form-mvc";
    protected static final Set<String> ENTITY_TYPES = Set.of("save", "submit", "unsubmit", "audit", "unaudit", "delete", "enable", "disable",
            "statusconvert");
    private static final Map<String, Supplier<Control>> CONTROLS = new HashMap<>();

    static {
        CONTROLS.put("control", Control::new);
        CONTROLS.put("label", Label::new);
        CONTROLS.put("codeedit", CodeEdit::new);
        CONTROLS.put("vector", Vector::new);
        CONTROLS.put("search", Search::new);
        CONTROLS.put("container", Container::new);
        CONTROLS.put("tab", Tab::new);
        CONTROLS.put("tabpage", TabPage::new);
        CONTROLS.put("entrygrid", EntryGrid::new);
        CONTROLS.put("treeentrygrid", TreeEntryGrid::new);
        CONTROLS.put("cardentry", CardEntry::new);
        CONTROLS.put("treeview", TreeView::new);
        CONTROLS.put("billlist", BillList::new);
        CONTROLS.put("field", FieldEdit::new);
        CONTROLS.put("text", TextEdit::new);
        CONTROLS.put("basedata", BasedataEdit::new);
        CONTROLS.put("combo", ComboEdit::new);
        CONTROLS.put("itemclass", ItemClassEdit::new);
        CONTROLS.put("anchor", AnchorControl::new);
        CONTROLS.put("markdown", Markdown::new);
        CONTROLS.put("listbox", Listbox::new);
    }

    protected final FormMeta meta;
    protected final FormShowParameter param;
    protected final FormView parent;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final BaseModel model;
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String[]> messages = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private Object[] confirm;
    private Object returnData;
    private boolean closed;
    private final IPageCache pageCache = new IPageCache() {

        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    protected FormView(FormMeta meta, FormShowParameter param, FormView parent) {
        this.meta = meta;
        this.param = param;
        this.parent = parent;
        this.model = meta.isCard() ? new BillModel(meta.getModelType(), plugins) : new BaseModel(meta.getModelType(), plugins);
    }

    /** Opens the form of the parameter (a list form for a list parameter); null if a plug-in kept it closed. */
    public static FormView open(FormShowParameter param, FormView parent) {
        boolean list = param instanceof ListShowParameter;
        FormMeta meta = FormMeta.get(param.getFormId(), list);
        FormView view = list || "list".equals(meta.getType()) ? new ListView(meta, param, parent)
                : "report".equals(meta.getType()) ? new ReportView(meta, param, parent) : new FormView(meta, param, parent);
        return view.open() ? view : null;
    }

    private boolean open() {
        for (String name : meta.getPlugins()) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(name, true, Thread.currentThread().getContextClassLoader())
                        .getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new KDException(String.format("Plug-in %s of form %s cannot be made.", name, meta.getNumber()), e);
            }
        }
        EventObject e = new EventObject(this);
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            closed = true;
            return false;
        }
        loadData();
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        return true;
    }

    /** A card loads the record of the parameter's pkId, or creates new data. */
    protected void loadData() {
        Object pk = param instanceof BaseShowParameter ? ((BaseShowParameter) param).getPkId() : null;
        if (meta.isCard() && isSaved(pk)) {
            model.load(pk);
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            createNewData();
        }
    }

    /** Whether a pk names a saved record (not null, empty or "0"). */
    private static boolean isSaved(Object pk) {
        return pk != null && !"0".equals(pk.toString()) && !pk.toString().isEmpty();
    }

    protected void createNewData() {
        model.createNewData();
        model.beginInit();
        try {
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        } finally {
            model.endInit();
        }
    }

    protected void fire(Consumer<IFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    /** Fires an event to the plug-ins of a type. */
    protected <T> void fire(Class<T> type, Consumer<? super T> event) {
        fire(p -> {
            if (type.isInstance(p)) {
                event.accept(type.cast(p));
            }
        });
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public FormMeta getMeta() {
        return meta;
    }

    @Override
    public String getFormId() {
        return param.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        return type.isInstance(model) ? (T) model : type.isInstance(this) ? (T) this : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        String k = key.toLowerCase();
        if (!controls.containsKey(k)) {
            OnGetControlArgs args = new OnGetControlArgs(this, key, newControl(key));
            fire(p -> p.onGetControl(args));
            controls.put(k, args.getControl());
        }
        return (T) controls.get(k);
    }

    /** The control the metadata describes for a key (fields and entries of the model, toolbars and their items included), or null. */
    protected Control newControl(String key) {
        JSONObject def = meta.getControl(key);
        String type = def == null ? null : def.getString("type");
        IDataEntityProperty p = type == null ? model.getProperty(key) : null;
        if (type != null) {
            // described
        } else if (p instanceof EntryProp) {
            type = "entrygrid";
        } else if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            type = "basedata";
        } else if (p instanceof ComboProp) {
            type = "combo";
        } else if (p instanceof TextProp || p instanceof MuliLangTextProp) {
            type = "text";
        } else if (p != null) {
            type = "field";
        } else if (meta.getToolbars().containsKey(key.toLowerCase())) {
            type = "container";
        } else if (meta.isToolbarItem(key)) {
            type = "control";
        } else {
            return null;
        }
        Supplier<Control> kind = CONTROLS.get(type);
        if (kind == null) {
            throw new KDException(String.format("Control %s of form %s has an unknown type %s.", key, meta.getNumber(), type));
        }
        Control c = kind.get();
        c.setKey(def == null ? key : def.getString("key"));
        c.setView(this);
        if (c instanceof Container) {
            JSONArray items = def == null ? null : def.getJSONArray("items");
            List<String> keys = items != null ? items.toJavaList(String.class) : meta.getToolbars().getOrDefault(key.toLowerCase(), List.of());
            keys.forEach(item -> addItem((Container) c, item));
        }
        return c;
    }

    private void addItem(Container c, String key) {
        Control item = getControl(key);
        if (item != null) {
            c.getItems().add(item);
        }
    }

    @Override
    public Control getRootControl() {
        FormRoot root = new FormRoot();
        root.setKey(meta.getNumber());
        root.setView(this);
        Set<String> inner = new HashSet<>();
        meta.getControls().values().forEach(c -> {
            JSONArray items = c.getJSONArray("items");
            if (items != null) {
                items.forEach(i -> inner.add(i.toString().toLowerCase()));
            }
        });
        meta.getControls().keySet().stream().filter(k -> !inner.contains(k)).forEach(k -> addItem(root, k));
        return root;
    }

    @Override
    public void addCustomControls(String... keys) {
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key.toLowerCase(), value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        setEnable(value, -1, keys);
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(row < 0 ? key.toLowerCase() : key.toLowerCase() + "#" + row, value);
        }
    }

    /** Whether the control (at a row of its entry, or -1) is visible. */
    public boolean isVisible(String key, int row) {
        String k = key.toLowerCase();
        return visible.getOrDefault(k, true) && (row < 0 || visible.getOrDefault(k + "#" + row, true));
    }

    /** Whether the control (at a row of its entry, or -1) is enabled. */
    public boolean isEnabled(String key, int row) {
        String k = key.toLowerCase();
        return enabled.getOrDefault(k, true) && (row < 0 || enabled.getOrDefault(k + "#" + row, true));
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
    }

    @Override
    public void setFormTitle(LocaleString title) {
    }

    private void message(String kind, String text) {
        messages.add(new String[] {kind, text});
    }

    /** The messages shown, each {kind, text}; kinds: tip, success, error, message, confirm. */
    public List<String[]> getMessages() {
        return messages;
    }

    @Override
    public void showTipNotification(String message) {
        message("tip", message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        // The delay is ignored in this stub: the tip is only added to the message list, while the
        // platform uses the delay to decide how long the tip stays on the user's screen.
        message("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        message("success", message);
    }

    @Override
    public void showSuccessNotification(String message, int delay) {
        // As with the tip above, the delay is dropped in this stub and the message is only
        // recorded as "success"; the platform applies the delay to how long the notification is
        // displayed.
        message("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        message("error", message);
    }

    @Override
    public void showMessage(String message) {
        message("message", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        // The options and confirm types are not kept in this stub, so the box has no buttons to
        // choose from, and answerConfirm accepts any result. On the platform, they decide which
        // buttons the user sees. Only one box is kept: a second call replaces a box that has not
        // been answered, along with its listener.
        message("confirm", message);
        confirm = new Object[] {message, listener, detail};
    }

    /** The message of the confirm box waiting for an answer, or null. */
    public String getConfirmMessage() {
        return confirm == null ? null : (String) confirm[0];
    }

    /** The detail text of the confirm box waiting for an answer, or null. */
    public String getConfirmDetail() {
        return confirm == null ? null : (String) confirm[2];
    }

    /** The user answers the confirm box (OK counts as Yes): its listener's plug-in, or every plug-in, is told. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirm == null) {
            throw new KDException("No confirm box is open.");
        }
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[1];
        confirm = null;
        if (listener != null) {
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
            if (listener.getPlugin() != null) {
                listener.getPlugin().confirmCallBack(e);
            } else {
                fire(p -> p.confirmCallBack(e));
            }
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentFormId() == null) {
            parameter.setParentFormId(getFormId());
        }
        FormView child = open(parameter, this);
        if (child != null) {
            children.add(child);
        }
    }

    /** The child forms shown, in order (closed ones included). */
    public List<FormView> getChildren() {
        return children;
    }

    @Override
    public void openUrl(String url) {
        // In this stub, the url is only recorded for getOpenedUrls. On the platform, the url is
        // opened in the user's browser.
        urls.add(url);
    }

    public List<String> getOpenedUrls() {
        return urls;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Fires beforeClosed (cancel: it stays open), then the parent's plug-in of the CloseCallBack gets closedCallBack with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack callBack = param.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            Object target = callBack.getPlugin();
            parent.fire(p -> {
                if (p == target || target instanceof String && p.getClass().getName().equals(target)) {
                    p.closedCallBack(event);
                }
            });
            if (target instanceof IFormPlugin && !parent.plugins.contains(target)) {
                ((IFormPlugin) target).closedCallBack(event);
            }
        }
    }

    /** The rows an operation of a list works on (none on other forms). */
    protected ListSelectedRowCollection getOperationRows() {
        return new ListSelectedRowCollection();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /** Runs an operation as described above; null when a plug-in cancelled it. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        Map<String, Object> op = meta.getOperation(operateKey, entityNumber());
        if (op == null) {
            OperationResult r = failed(String.format(ResManager.loadKDString("操作%s不存在。", "FormView_0", SYSTEM), operateKey));
            showErrorNotification(r.getMessage());
            return r;
        }
        String type = (String) op.get("type");
        AbstractOperate source = "delete".equals(type) ? new Delete() : "modify".equals(type) ? new Modify() : new AbstractOperate();
        source.init(operateKey, type, this, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source, getOperationRows());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = execute(source, op, before.getListSelectedData());
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(source, operateKey, result)));
        afterOperation(source, result);
        if (result.isShowMessage() && !result.isSuccess()) {
            showErrorNotification(result.getMessage());
        } else if (result.isShowMessage() && ENTITY_TYPES.contains(type)) {
            showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "FormView_1", SYSTEM), op.get("name")));
        }
        return result;
    }

    protected static OperationResult failed(String message) {
        OperationResult r = new OperationResult();
        r.addErrorInfo(new OperateErrorInfo(null, message));
        return r;
    }

    /** The entity whose operations the form has. */
    protected String entityNumber() {
        return meta.getEntity();
    }

    protected void afterOperation(AbstractOperate source, OperationResult result) {
    }

    protected OperationResult execute(AbstractOperate source, Map<String, Object> op, ListSelectedRowCollection rows) {
        String type = source.getOperateType();
        String entity = meta.getEntity();
        Object pk = model.getDataEntity().getPkValue();
        boolean saved = isSaved(pk);
        OperationResult result = new OperationResult();
        if ("save".equals(type) && meta.isCard()) {
            result = OperationServiceHelper.executeOperate(source.getOperateKey(), entity, new DynamicObject[] {model.getDataEntity()}, source.getOption());
            if (result.isSuccess()) {
                model.setDataChanged(false);
            }
        } else if (ENTITY_TYPES.contains(type) && meta.isCard()) {
            if (!saved) {
                return failed(ResManager.loadKDString("请先保存数据。", "FormView_2", SYSTEM));
            }
            result = OperationServiceHelper.executeOperate(source.getOperateKey(), entity, new Object[] {pk}, source.getOption());
            if (result.isSuccess() && !"delete".equals(type)) {
                model.load(pk);
            }
        } else if ("close".equals(type)) {
            close();
        } else if ("new".equals(type)) {
            createNewData();
            bind();
        } else if ("refresh".equals(type) && saved && meta.isCard()) {
            model.load(pk);
            fire(p -> p.afterLoadData(new EventObject(this)));
            bind();
        } else if ("copy".equals(type) && meta.isCard()) {
            model.setDataEntity(copy(model.getDataEntity(), model.getDataEntityType()));
            fire(p -> p.afterCopyData(new EventObject(this)));
            bind();
        } else if (type.endsWith("entry")) {
            return entryOperation(type, (String) op.get("entry"));
        }
        return result;
    }

    private void bind() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    private OperationResult entryOperation(String type, String entry) {
        if (entry == null) {
            return failed(String.format("Operation type %s needs an entry.", type));
        }
        EntryGrid grid = getControl(entry);
        int[] selected = grid == null ? new int[0] : grid.getSelectRows();
        int row = model.getEntryCurrentRowIndex(entry);
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        if ("newentry".equals(type)) {
            model.createNewEntryRow(entry);
        } else if ("insertentry".equals(type)) {
            model.insertEntryRow(entry, Math.max(row, 0));
        } else if ("newchildentry".equals(type)) {
            if (row < 0) {
                return failed(ResManager.loadKDString("请选择上级分录行。", "FormView_4", SYSTEM));
            }
            DynamicObject child = new DynamicObject(rows.getDynamicObjectType());
            child.set("pid", rows.get(row).getPkValue());
            model.createNewEntryRow(entry, child);
        } else if ("deleteentry".equals(type)) {
            if (selected.length == 0) {
                return failed(ResManager.loadKDString("请选择要删除的分录行。", "FormView_3", SYSTEM));
            }
            model.deleteEntryRows(entry, selected);
            grid.selectRows(new int[0], -1);
        } else if ("moveentryup".equals(type) && row > 0 || "moveentrydown".equals(type) && row >= 0 && row < rows.size() - 1) {
            int to = "moveentryup".equals(type) ? row - 1 : row + 1;
            Collections.swap(rows, row, to);
            grid.selectRows(to);
        }
        return new OperationResult();
    }

    /** A new record (no ids, status reset) with the values and entry rows of this one. */
    private static DynamicObject copy(DynamicObject source, DynamicObjectType type) {
        DynamicObject copy = OrmEngine.copyRow(source, type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof BillStatusProp) {
                copy.set(p, ((DynamicProperty) p).getDefaultValue(copy));
            } else if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection to = copy.getDynamicObjectCollection(p.getName());
                source.getDynamicObjectCollection(p.getName()).forEach(r -> to.add(copy(r, rowType)));
            } else if (p instanceof MulBasedataProp) {
                copy.set(p.getName(), source.get(p.getName()));
            }
        }
        return copy;
    }
}
