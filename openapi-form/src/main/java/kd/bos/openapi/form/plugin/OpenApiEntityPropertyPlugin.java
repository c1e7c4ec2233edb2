/*
 * Lets a user pick fields of a business entity and hands the picks back to the form that opened
 * it. The fields appear as a lazily loaded tree of reference and collection fields, next to a grid
 * of the clicked node's plain fields. Tree node ids hold the dotted field path followed by an '@'
 * chain of level types (for example ent.entry@REF@Entries). queryTreeNodeChildren, treeNodeClick
 * and getCurrProperty parse that format to find the entity type behind a node. afterBindData must
 * run first, because it copies the open parameters into the page cache that getChildNodes,
 * showNodeProperty and getRefProp read. In batch mode each grid row click mirrors the grid
 * selection into a second entry keyed by node id and row index, and OK returns those rows after
 * checking their parent fields.
 */
package kd.bos.openapi.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.form.util.enums.ParamTypeEnum;
import kd.bos.openapi.base.util.DynamicPropertyUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.ComparatorUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.Triple;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.xdb.util.Pair;

/**
 * 业务对象属性选择
 */
public class OpenApiEntityPropertyPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        TreeNodeQueryListener, RowClickEventListener, SearchEnterListener, HyperLinkClickListener {
    /**
     * Column keys of the property grid; the selection entry uses the same keys prefixed with "s",
     * which is why toMap, checkPropSelect and getBatchSelectedRowData take a prefix.
     */
    private static final String DATA_TYPE = "data_type";
    /**
     * $type, $row and $data are the keys of the map returned to the parent form; $type and $row
     * are echoed unchanged from the open parameters, and $data carries the chosen rows.
     */
    private static final String PARAM_TYPE = "$type";
    private static final String PARAM_DATA = "$data";
    private static final String NUMBER = "number";
    private static final String FULL_NUMBER = "full_number";
    private static final String KEY_TREE = "treeviewap";
    private static final String KEY_ENTRY_ENTITY = "entryentity";
    private static final String KEY_ENTRY_SELECT = "entryselect";
    private static final String KEY_SEARCH = "searchap";
    private static final String KEY_BTN_OK = "btn_ok";
    private static final String KEY_BTN_CANCEL = "btn_cancel";
    public static final String ML_STRING = "ml_string";
    /**
     * Suffixes appended to tree node ids, one per level, so the tail of an id records whether each
     * step from the root was a reference, a multilingual text or a collection.
     */
    public static final String A_ML_STRING = "@" + ML_STRING;
    public static final String REF = "REF";
    public static final String A_REF = "@" + REF;
    /**
     * Page-cache key for the batch flag: true collects any number of fields in the selection
     * entry, false returns a single highlighted grid row.
     */
    private static final String IS_BATCH = "$isBatch";
    public static final String ENTITY_ID = "entityId";
    public static final String NAME = "name";
    public static final String ENTRIES = "Entries";
    public static final String REQUIRED = "required";
    public static final String PARENT_DATA_TYPE = "parent_data_type";
    public static final String A_ENTRIES = "@" + ENTRIES;
    public static final String $_ROW = "$row";
    public static final String $_SHOW_PROPERTY = "$ShowProperty";
    public static final String VALUE = "value";
    public static final String ENABLE_REF = "enable_ref";
    public static final String DATA_SCHEMA = "data_schema";
    public static final String IS_PARENT = "is_parent";
    public static final String NOT_SELECT = "not_select";
    /**
     * Page-cache key for a JSON array of the grid row indexes selected at the previous row event
     * on the current node; addSelectFields and entryRowIsCheck diff against it to tell a check
     * from an uncheck.
     */
    public static final String SELECT_ROWS_HIS = "SelectRowsHis";
    public static final String MAX_A_REF_MINUS_2 = "@REF";
    public static final String MAX_A_REF_MINUS_1 = "@REF@REF";
    public static final String MAX_A_REF = "@REF@REF@REF";
    public static final String MAX_A_REF_PLUS_1 = "@REF@REF@REF@REF";
    public static final String MAX_ENTRIES_A_REF = "@Entries@REF@REF";
    public static final String MAX_ENTRIES_A_REF_PLUS_1 = "@Entries@REF@REF@REF";
    public final static String PARENT_ALL_TYPE = "parent_all_type"; // 包含分录的字段全类型

    private final static String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes tree lazy loading and clicks, the OK and Cancel buttons, grid row clicks (which
        // drive batch selection), search enter and grid hyperlinks back to this plugin.
        TreeView treeView = this.getView().getControl(KEY_TREE);
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
        this.addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL, KEY_ENTRY_ENTITY);
        EntryGrid entry = this.getView().getControl(KEY_ENTRY_ENTITY);
        entry.addRowClickListener(this);
        Search search = getControl(KEY_SEARCH);
        search.addEnterListener(this);
        entry.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

        String entityId = DataUtil.s(params.get(ENTITY_ID));
        // Without an entity id no tree can be built, so the form stays empty after the tip.
        if (entityId == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("缺少业务对象实体ID，无法获取业务对象属性。’", "OpenApiEntityPropertyPlugin_0", BOS_OPEN_FORMPLUGIN,
                            new Object[0]));
            return;
        }

        // Options are cached as strings, because the page cache holds strings. They must be stored
        // before initTree, whose getChildNodes and getRefProp read the show mode and the
        // enable_ref and islinkentry flags. Defaults are batch on, show PROPERTY, references
        // expanded and link-entry fields hidden.
        getPageCache().put(IS_BATCH, DataUtil.s(params.getOrDefault(IS_BATCH, Boolean.TRUE)));
        getPageCache().put(PARAM_TYPE, DataUtil.s(params.get(PARAM_TYPE)));
        getPageCache().put($_ROW, DataUtil.s(params.get($_ROW)));
        getPageCache().put($_SHOW_PROPERTY, DataUtil.s(params.getOrDefault($_SHOW_PROPERTY, ShowProperty.PROPERTY.name())));    // 默认显示属性
        getPageCache().put(ENABLE_REF, DataUtil.s(params.getOrDefault(ENABLE_REF, Boolean.TRUE))); // 是否展开主基础资料字段，默认展开
        getPageCache().put(ISLINKENTRY, DataUtil.s(params.getOrDefault(ISLINKENTRY, Boolean.FALSE))); // 是否显示关联分录字段，默认不显示
        // initTree builds the tree and fills the grid for the root; isMul then adapts the layout
        // to the cached batch flag.
        initTree(entityId);
        isMul();
    }

    // 展开树节点时触发
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        try {
            TreeView treeView = this.getView().getControl(KEY_TREE);
            String currNodeId = evt.getNodeId().toString();
            // Everything before the first '@' is the dotted field path, whose first segment is the
            // entity id; e.g. ent.entry.material@REF@Entries@REF gives ent.entry.material.
            String currId = currNodeId.substring(0, currNodeId.indexOf('@'));
            DynamicProperty currProp = null;
            DynamicProperty parentProp = null;
            DynamicObjectType entityType;

            // A dot marks a nested node: getCurrProperty walks the path from the main entity,
            // starting at segment 1, and yields the type to list, the node's own field and that
            // field's parent field. A root node needs only the entity type.
            int index = currNodeId.indexOf('.');
            if (index > 0) {
                String[] nums = currId.split("\\.");
                MainEntityType main = EntityMetadataCache.getDataEntityType(nums[0]);
                Triple<DynamicObjectType, DynamicProperty, DynamicProperty> triple = getCurrProperty(nums, main, 1, null);
                entityType = triple.getA();
                currProp = triple.getB();
                parentProp = triple.getC();
            } else {
                entityType = EntityMetadataCache.getDataEntityType(currId);
            }
            List<TreeNode> childNodes = getChildNodes(currNodeId, currId, entityType, parentProp, currProp);
            treeView.addNodes(childNodes);
        } catch (Exception e) {
            // Any failure, such as a path segment that cannot be resolved, is shown as an error in
            // the view instead of escaping the event.
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * 获取子节点
     */
    private List<TreeNode> getChildNodes(String currNodeId, String currId, DynamicObjectType entityType,
            DynamicProperty parentProp, DynamicProperty currProp) {
        List<TreeNode> childNodes = new ArrayList<>();
        String show = getPageCache().get($_SHOW_PROPERTY);
        // True when the node being expanded is a reference below the root; its children may then
        // only be references, keeping stored values in the dotted form the inline comment
        // describes.
        boolean isParentRef = currNodeId.contains(".") && currNodeId.endsWith(A_REF);

        // When currProp is a basedata or multi-select basedata field and references are enabled, A
        // is true and B holds the names of the fields that reference loads, and only those are
        // listed. For the root, currProp is null and A is false.
        Triple<Boolean, Set<String>, Boolean> refPropPair = this.getRefProp(currProp, null);
        for (IDataEntityProperty property : entityType.getProperties()) {
            // Skips fields outside the loaded reference set, fields DynamicPropertyUtil excludes,
            // and flex fields. Link-entry fields are skipped unless islinkentry was passed as
            // true. Under a multi-select basedata node, multi-select basedata and entries are
            // skipped, and every child is skipped once the parent field is multi-select basedata.
            if (refPropPair.getA() && !refPropPair.getB().contains(property.getName())
            || DynamicPropertyUtil.notIncludeProperty(property)
            || property instanceof FlexProp
            // 不显示分录勾选的分录字段
            || property instanceof LinkEntryProp && !getPageCache().get(ISLINKENTRY).equalsIgnoreCase("true")
            // 多选属性里面 不能展开 多选基础资料和分录
            || currProp instanceof MulBasedataProp
            && (property instanceof MulBasedataProp || property instanceof EntryProp)
            || parentProp instanceof MulBasedataProp) {

                continue;
            }
            // Only REF types (basedata, referenced bill) and ENTRIES types (entry, multi-select
            // basedata) become tree nodes. The test below narrows them by show mode: PROPERTY and
            // REF keep references only, ENTRIES keeps collections only, and NOT_MB_PROPERTY drops
            // multi-select basedata. Below a reference node only references remain.
            String type = this.getPropertyType(property);
            // 基础资料父节点 只能显示子属性，保存值只能是 .& 格式
            if (isParentRef && !REF.equals(type)
                    || !REF.equals(type) && !ENTRIES.equals(type)
                    // 父节点不是基础资料 不能显示
                    || ShowProperty.PROPERTY.name().equals(show) && !REF.equals(type)
                    // 只显示分录
                    || ShowProperty.ENTRIES.name().equals(show) && REF.equals(type)
                    // 只显示 基础资料
                    || ShowProperty.REF.name().equals(show) && ENTRIES.equals(type)
                    || ShowProperty.NOT_MB_PROPERTY.name().equals(show) && property instanceof MulBasedataProp) {
                continue;
            }
            TreeNode childNode = new TreeNode();
            childNode.setParentid(currNodeId);
            childNode.setType(property.getClass().getSimpleName());
            String text = getPropertyName(property);
            // The child id is the parent path plus this field's name, followed by the parent's
            // whole '@' chain; the branches below then append this level's suffix. E.g. expanding
            // ent@REF with an entry field gives ent.entry@REF, then ent.entry@REF@Entries.
            String id = currId + "." + property.getName() + currNodeId.substring(currNodeId.indexOf('@'));
            if (REF.equals(type)) {
                id = id + A_REF;
                // 超过层级的基础资料节点不显示
                if (id.endsWith(MAX_A_REF_PLUS_1) || id.endsWith(MAX_ENTRIES_A_REF_PLUS_1)) {
                    continue;
                }

                // Asks getRefProp whether this basedata field's loaded fields include another
                // basedata field, which decides if the node can be expanded further.
                Triple<Boolean, Set<String>, Boolean> refProp = this.getRefProp(((DynamicProperty) property), entityType);
                // 超过三级 基础资料暂时不展开
                if (!id.endsWith(MAX_A_REF) && !id.endsWith(MAX_ENTRIES_A_REF)) {
                    // An empty children list makes the tree show an expander and call
                    // queryTreeNodeChildren later. It is set only under the depth limit, with
                    // references enabled (A), and when the loaded fields contain a basedata field
                    // (C), since only references are listed below a reference.
                    if (refProp.getA() && refProp.getC()) {
                        childNode.setChildren(new ArrayList<>());
                    }
                }
            } else if (ML_STRING.equals(type)) {
                id = id + A_ML_STRING;
            } else if (ENTRIES.equals(type)) {
                // 分录或多选基础资料节点
                childNode.setChildren(new ArrayList<>());
                // A multi-select basedata node stays expandable only when the same reference test
                // passes; otherwise its children list is reset to null, leaving a leaf.
                if (property instanceof MulBasedataProp) {
                    text = String.format(ResManager.loadKDString("%s [ 多选基础资料 ]", "OpenApiEntityPropertyPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]), text);
                    Triple<Boolean, Set<String>, Boolean> refProp = this.getRefProp(((DynamicProperty) property), entityType);
                    if (!refProp.getA() || !refProp.getC()) {
                        childNode.setChildren(null);
                    }
                } else if (property instanceof FlexProp) {
                    text = String.format(ResManager.loadKDString("%s [ 弹性域 ]", "OpenApiEntityPropertyPlugin_2", BOS_OPEN_FORMPLUGIN, new Object[0]), text);
                    childNode.setChildren(null);
                } else {
                    text = String.format(ResManager.loadKDString("%s [ 分录 ]", "OpenApiEntityPropertyPlugin_3", BOS_OPEN_FORMPLUGIN, new Object[0]), text);
                }
                // Collection nodes end in @Entries, which getParentDataType and the third
                // parent-row case in showNodeProperty look for.
                id = id + A_ENTRIES;
            }
            // 多选基础资料下的子节点一律不可展开
            if (currProp instanceof MulBasedataProp) {
                // Overrides any expandability set above, so nesting stops one level below a
                // multi-select basedata node.
                childNode.setChildren(null);
            }
            childNode.setId(id);
            childNode.setText(text);
            childNodes.add(childNode);
        }
        return childNodes;
    }

    /**
     * 获取当前节点属性
     * @return A-当前节点的实体类型；B-当前属性；C-当前属性的父属性
     */
    private Triple<DynamicObjectType, DynamicProperty, DynamicProperty> getCurrProperty(
            String[] nums, DynamicObjectType entityType, int index, DynamicProperty parent) {
        // exp：xx.xx@Entries@REF
        if (nums.length == 1) {
            // A one-segment path is the entity itself, so there is no current field.
            return new Triple<>(entityType, null, parent);
        }
        // nums[0] is the entity id, so walking starts at index 1. Each branch resolves nums[index]
        // on the current type and either stops at the last segment or recurses into the type it
        // points to, passing itself as parent. E.g. [ent, entry, material] resolves entry to the
        // entry row type, then material to its basedata type, and returns (basedata type,
        // material, entry).
        String num = nums[index];
        DynamicProperty property = entityType.getProperty(num);
        // A flex field returns its flex data type at once, without looking at any later segments.
        if (property instanceof FlexProp) {
            FlexProp prop = (FlexProp) property;
            DynamicObjectType objectType = prop.getFlexDataType();
            return new Triple<>(objectType, property, parent);
        } else if (property instanceof BasedataProp) {
            BasedataProp prop = (BasedataProp) property;
            String entityId = prop.getBaseEntityId();
            DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityId);
            index++;
            if (index == nums.length) {
                return new Triple<>(objectType, property, parent);
            }
            return getCurrProperty(nums, objectType, index, prop);
        } else if (property instanceof MuliLangTextProp) {
            // A multilingual field must be the last segment. Its child type is
            // MainEntityType.Empty with its property list cleared and refilled: one TextProp per
            // key of the field's display-name map, each named after that key.
            index++;
            if (index != nums.length) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                        ResManager.loadKDString("多语言字段 %1$s 不是末级。", "OpenApiEntityPropertyPlugin_4", BOS_OPEN_FORMPLUGIN, new Object[0]),
                        new Object[0]);
            }
            MuliLangTextProp prop = (MuliLangTextProp) property;
            MainEntityType type = MainEntityType.Empty;
            type.getProperties().clear();
            for (Map.Entry<String, String> entry : prop.getDisplayName().entrySet()) {
                TextProp textProp = new TextProp();
                textProp.setName(entry.getKey());
                textProp.setDisplayName(new LocaleString(entry.getKey()));
                type.getProperties().add(textProp);
            }
            return new Triple<>(type, property, parent);
        } else if (property instanceof EntryProp) {
            // An entry field continues into the row type of its collection.
            EntryProp prop = (EntryProp) property;
            DynamicObjectType type = prop.getDynamicCollectionItemPropertyType();
            index++;
            if (index == nums.length) {
                return new Triple<>(type, property, parent);
            }
            return getCurrProperty(nums, type, index, prop);
        } else if (property instanceof MulBasedataProp) {
            // Multi-select basedata resolves through its base entity id, like single basedata.
            MulBasedataProp prop = (MulBasedataProp) property;
            String entityId = prop.getBaseEntityId();
            DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityId);
            index++;
            if (index == nums.length) {
                return new Triple<>(objectType, property, parent);
            }
            return getCurrProperty(nums, objectType, index, prop);
        } else if (property instanceof RefBillProp) {
            // A referenced bill field resolves through its bill entity id.
            RefBillProp prop = (RefBillProp) property;
            String entityId = prop.getBillEntityId();
            DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityId);
            index++;
            if (index == nums.length) {
                return new Triple<>(objectType, property, parent);
            }
            return getCurrProperty(nums, objectType, index, prop);
        }

        // No other field kind leads further down, so the path is rejected with the failing segment
        // in the message.
        throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("解析属性 %s 失败", "OpenApiEntityPropertyPlugin_5", BOS_OPEN_FORMPLUGIN, new Object[0]), new Object[]{num});
    }

    // 点击树节点触发
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        try {
            String currNodeId = evt.getNodeId().toString();
            // Clicking the node already shown does nothing, which keeps the grid and its restored
            // selection as they are.
            if (null != getPageCache().get("currNodeId") && getPageCache().get("currNodeId").equals(currNodeId)) {
                return;
            }
            int index = currNodeId.indexOf('.');
            // The selection history belongs to the previous node's grid rows, so it is cleared
            // before the grid is rebuilt; entryRowSelect may set it again for the new node.
            getPageCache().put(SELECT_ROWS_HIS, null);
            if (index > 0) {
                String currId = currNodeId.substring(0, currNodeId.indexOf('@'));
                String[] nums = currId.split("\\.");
                MainEntityType main = EntityMetadataCache.getDataEntityType(nums[0]);
                Triple<DynamicObjectType, DynamicProperty, DynamicProperty> triple = getCurrProperty(nums, main, 1, null);
                DynamicObjectType entityType = triple.getA();
                // parentNum is the path without the entity id, e.g. entry.material; the event's
                // parent node id lets showNodeProperty find the enclosing level and its type tag.
                showNodeProperty(
                        currId.substring(currId.indexOf('.') + 1),
                        entityType, currNodeId,
                        evt.getParentNodeId().toString(),
                        triple.getB(), triple.getC());
            } else {
                String currId = currNodeId.substring(0, currNodeId.indexOf('@'));
                MainEntityType main = EntityMetadataCache.getDataEntityType(currId);
                // For the root the node id argument is A_REF alone, which showNodeProperty does
                // not treat as a reference node, and the grandparent id is empty.
                showNodeProperty(null, main, A_REF, "", null, null);
            }
            if (!currNodeId.equals(getPageCache().get("currNodeId"))) {
                // Reselects the grid rows this node already has in the selection entry.
                entryRowSelect(currNodeId);
            }
            // The clicked node becomes current; picks created later are keyed by it.
            getPageCache().put("currNodeId", currNodeId);
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * 初始化根节点
     */
    private void initTree(String entityId) {

        MainEntityType main = EntityMetadataCache.getDataEntityType(entityId);
        TreeView treeView = this.getView().getControl(KEY_TREE);
        // Clears any earlier tree so the form starts from a single root.
        treeView.deleteAllNodes();
        // 业务对象实体是单选，所以属性数只能单选
        treeView.setMulti(false);
        String nodeId = entityId + A_REF;
        // The root starts as the current node, so rows picked before any click are keyed to it and
        // a first click on the root is ignored.
        getPageCache().put("currNodeId", nodeId);
        TreeNode root = new TreeNode(
                null,
                nodeId,
                main.getDisplayName().getLocaleValue(),
                true);
        root.setExpend(true);
        root.setType("REF");
        // A non-null children list makes the root expandable; its first-level children are added
        // straight away instead of waiting for a query event.
        List<TreeNode> children = new ArrayList<>();
        root.setChildren(children);
        treeView.addNode(root);
        treeView.setRootVisible(true);
        treeView.expand(nodeId);
        treeView.focusNode(root);

        List<TreeNode> childNodes = getChildNodes(nodeId, entityId, main, null, null);
        treeView.addNodes(childNodes);

        // Fills the grid with the root entity's own fields.
        showNodeProperty(null, main, A_REF, "", null, null);
    }

    /**
     * 显示当前节点属性
     * @param parentNum // num路径 不含业务对象id
     * @param parentProp // 未使用
     */
    private void showNodeProperty(String parentNum, DynamicObjectType type, String parentNodeId,
            String parentParentNodeId, DynamicProperty currProp, DynamicProperty parentProp) {
        // The grid is rebuilt from scratch for every node shown.
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
        collection.clear();
        // 判断父节点是否基础资料或者分录引用 父节点显示方式
        boolean isParentRef = !parentNodeId.equals(A_REF) && parentNodeId.endsWith(A_REF);
        // Two-level type tag stored on every row, e.g. REF@Entries for an entry directly under the
        // root.
        String parentDataType = getParentDataType(parentParentNodeId, parentNodeId);
        // A flex node lists just the fixed id, number and name rows.
        if (currProp instanceof FlexProp) {
            initProp("id", parentNum, currProp, collection, parentDataType);
            initProp(NUMBER, parentNum, currProp, collection, parentDataType);
            initProp(NAME, parentNum, currProp, collection, parentDataType);
            this.getView().updateView(KEY_ENTRY_ENTITY);
            return;
        }
        // With references enabled and currProp a basedata or multi-select basedata field, A is
        // true and B limits the rows to the fields the reference loads.
        Triple<Boolean, Set<String>, Boolean> refProp = this.getRefProp(currProp, type);
        String show = getPageCache().get($_SHOW_PROPERTY);

        boolean isSelectFirst = false;
        // 显示分录时先加入上级分录属性行
        if (show.contains(ShowProperty.ENTRIES.name())) {
            if (currProp instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) currProp;
                initParentProperty(collection.addNew(), parentNum, entryProp.getName(), getPropertyName(entryProp),
                        getPropertyType(entryProp), getDefaultValue(entryProp), entryProp.getClass().getSimpleName(),
                        entryProp.isEntryMustInput(), parentParentNodeId);
                isSelectFirst = true;
            } else if (currProp instanceof MulBasedataProp) {
                MulBasedataProp entryProp = (MulBasedataProp) currProp;
                initParentProperty(collection.addNew(), parentNum, entryProp.getName(), getPropertyName(entryProp),
                        getPropertyType(entryProp), getDefaultValue(entryProp), entryProp.getClass().getSimpleName(),
                        entryProp.isMustInput(), parentParentNodeId);
                isSelectFirst = true;
            } else if (parentParentNodeId != null && parentParentNodeId.endsWith(A_ENTRIES)) {
                IDataEntityType parent = currProp.getParent();
                if (parent instanceof EntryType) {
                    // The entry field is found by the entry type's name among the properties of
                    // the type that owns that entry.
                    EntryProp entryProp = (EntryProp) parent.getParent().getProperties().get(parent.getName());
                    // Path and node id are cut back one level: parentNum entry.material becomes
                    // entry, and ent.entry@REF@Entries becomes ent.entry@REF.
                    initParentProperty(collection.addNew(), parentNum.substring(0, parentNum.lastIndexOf('.')),
                            entryProp.getName(), getPropertyName(entryProp),
                            getPropertyType(entryProp), getDefaultValue(entryProp), entryProp.getClass().getSimpleName(),
                            entryProp.isEntryMustInput(),
                            parentParentNodeId.substring(0, parentParentNodeId.lastIndexOf('@')));
                    isSelectFirst = true;
                }
            }
        }

        for (IDataEntityProperty property : type.getProperties()) {
            // 展开基础资料时只显示其引用属性
            if (refProp.getA() && !refProp.getB().contains(property.getName())
            || DynamicPropertyUtil.notIncludeProperty(property) ||
                    // 关联单据字段：除了id和单据编号，不处理
                    currProp instanceof RefBillProp
                    && !property.getName().equals("id")
                    && !property.getName().equals("billno")) {

                continue;
            }
            String dataType = this.getPropertyType(property);
            // 展开基础资料 过滤掉引用基础资料的展示
            if (REF.equals(dataType)
                    // 如果父节点有展开基础资料后 不能再展开下一级的基础资料
                    || isParentRef && REF.equals(dataType)
                    || StringUtils.isNotEmpty(parentParentNodeId) && parentParentNodeId.contains("@") && isParentRef
                    && ENTRIES.equals(dataType)
                    // 单选不能展示多选类型,不能展开分录
                    || (ShowProperty.ONLY_PROPERTY.name().equals(show)
                    || ShowProperty.NOT_MB_PROPERTY.name().equals(show)
                    || ShowProperty.REAL_ENTRIES.name().equals(show))
                    && (REF.equals(dataType) || ENTRIES.equals(dataType))
                    // 只显示属性
                    || ShowProperty.PROPERTY.name().equals(show) && (
                    ENTRIES.equals(dataType) || DataType.FLEX.type().equals(dataType))
                    // 只显示分录
                    || ShowProperty.ENTRIES.name().equals(show) && (REF.equals(dataType) || ENTRIES.equals(dataType))
                    // 只显示 基础资料
                    || ShowProperty.REF.name().equals(show) && ENTRIES.equals(dataType)
                    || ShowProperty.REF_ENTRIES.name().equals(show) && ENTRIES.equals(dataType)) {

                continue;
            }
            DynamicObject row = collection.addNew();
            // number is the field name alone and full_number the dotted path below the entity,
            // e.g. qty and entry.qty.
            row.set(NUMBER, property.getName());
            row.set(FULL_NUMBER, (StringUtils.isEmpty(parentNum) ? "" : parentNum + ".") + property.getName());
            // The name also carries the enclosing field's name and any combo or status items, so
            // users can see the allowed values.
            row.set(NAME, this.getPropertyName2(currProp, property));
            row.set(DATA_TYPE, dataType);
            // Required comes from the must-input flag of the matching property kind; any other
            // kind counts as optional.
            boolean required = false;
            if (property instanceof FieldProp) {
                required = ((FieldProp) property).isMustInput();
            } else if (property instanceof EntryProp) {
                required = ((EntryProp) property).isEntryMustInput();
            } else if (property instanceof BasedataProp) {
                required = ((BasedataProp) property).isMustInput();
            } else if (property instanceof MulBasedataProp){
                required = ((MulBasedataProp) property).isMustInput();
            }
            row.set(REQUIRED, required);
            row.set(PARENT_DATA_TYPE, parentDataType);
            row.set(VALUE, this.getDefaultValue(property));
            row.set(DATA_SCHEMA, property.getClass().getSimpleName());
            // Records the current node's '@' chain without the root step, for the parent check in
            // checkPropSelect.
            row.set(PARENT_ALL_TYPE, this.getParentAllType(parentNodeId));
        }
        // Pushes the rebuilt rows to the client grid.
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }

    private Object getParentAllType(String parentNodeId) {
        // Drops everything up to the end of the root's four-character @REF; e.g.
        // ent.entry@REF@Entries gives @Entries, and the root's A_REF gives an empty string.
        return parentNodeId.substring(parentNodeId.indexOf('@') + 4);
    }

    private void initParentProperty(DynamicObject row, String parentNum, String name, String propertyName,
            String propertyType, Object defaultValue, String classSimpleName, boolean isMustInput, String parentNodeId) {
        row.set(NUMBER, name);
        row.set(FULL_NUMBER, parentNum);
        row.set(NAME, propertyName);
        row.set(DATA_TYPE, propertyType);
        // Parent rows get the fixed parent type XXX@Entries and IS_PARENT set to true, which set
        // them apart from the field rows listed under them.
        row.set(PARENT_DATA_TYPE, "XXX" + A_ENTRIES);
        row.set(VALUE, defaultValue);
        row.set(DATA_SCHEMA, classSimpleName);
        row.set(IS_PARENT, Boolean.TRUE);
        row.set(REQUIRED, isMustInput);
        row.set(PARENT_ALL_TYPE, getParentAllType(parentNodeId));
    }

    /**
     * 初始化弹性域的 id、编码、名称属性行
     */
    private void initProp(String propNum, String parentNum, DynamicProperty currProp,
            DynamicObjectCollection collection, String parentDataType) {
        // Flex rows: id is typed long with a LongProp schema, number is a string with TextProp,
        // and any other key is labelled name with a MuliLangTextProp schema.
        DynamicObject row = collection.addNew();
        row.set(NUMBER, propNum);
        row.set(FULL_NUMBER, (StringUtils.isEmpty(parentNum) ? "" : parentNum + ".") + propNum);
        row.set(NAME, "id".equals(propNum) ? "id" :
                NUMBER.equals(propNum) ?
                        ResManager.loadKDString("编码", "OpenApiEntityPropertyPlugin_6", BOS_OPEN_FORMPLUGIN, new Object[0])
                        : ResManager.loadKDString("名称", "OpenApiEntityPropertyPlugin_7", BOS_OPEN_FORMPLUGIN, new Object[0]));
        row.set(DATA_TYPE, "id".equals(propNum) ? DataType.LONG.type() : DataType.STRING.type());
        row.set(REQUIRED, Boolean.FALSE);
        row.set(PARENT_DATA_TYPE, parentDataType);
        // The default is the DataType default wrapped in literal double quotes.
        row.set(VALUE, "\""
                + ("id".equals(propNum) ? DataType.LONG.defaultValue() : DataType.STRING.defaultValue())
                + "\"");
        row.set(DATA_SCHEMA, "id".equals(propNum) ? LongProp.class.getSimpleName() :
                NUMBER.equals(propNum) ?
                        TextProp.class.getSimpleName() : MuliLangTextProp.class.getSimpleName());
    }

    private String getParentDataType(String parentParentNodeId, String parentNodeId) {
        // Joins the text after the last '@' of the grandparent and parent ids with '@'. E.g.
        // grandparent ent@REF and parent ent.entry@REF@Entries give REF@Entries; for the root,
        // with an empty grandparent and A_REF, the result is @REF.
        String parentParentDataType = "@";
        if (StringUtils.isNotEmpty(parentParentNodeId) && parentParentNodeId.contains("@")) {
            parentParentDataType = parentParentNodeId.substring(parentParentNodeId.lastIndexOf('@') + 1) + "@";
        }
        return parentParentDataType + (parentNodeId.contains("@") ? parentNodeId.substring(parentNodeId.lastIndexOf('@') + 1) : "");
    }

    private Triple<Boolean, Set<String>, Boolean> getRefProp(DynamicProperty rootProp, DynamicObjectType type) {
        // Returns (is a reference, names of the fields the reference loads, whether one of those
        // is itself basedata). With enable_ref off it returns (false, null, null), so every caller
        // tests A before touching B, or checks A together with C.
        boolean enableRef = DataUtil.x(getPageCache().get(ENABLE_REF));
        if (!enableRef) {
            return new Triple<>(false, null, null);
        }
        Set<String> refSet = new HashSet<>();
        boolean isRef = false;
        boolean childHasRef = false;
        if (rootProp instanceof BasedataProp) {
            isRef = true;
            BasedataProp prop = (BasedataProp) rootProp;
            // The loaded field set is taken from the basedata property's complex type, not from
            // the whole referenced entity.
            DynamicObjectType complexPropertyType = prop.getDynamicComplexPropertyType();
            for (IDataEntityProperty property : complexPropertyType.getProperties()) {
                if (property instanceof BasedataProp) {
                    childHasRef = true;
                }
                refSet.add(property.getName());
            }
        } else if (rootProp instanceof MulBasedataProp) {
            MulBasedataProp prop = (MulBasedataProp) rootProp;
            DynamicObjectType itemPropertyType = prop.getDynamicCollectionItemPropertyType();
            // Multi-select basedata is judged by its fbasedataid item field, so it answers like a
            // single basedata reference.
            DynamicProperty property = itemPropertyType.getProperty("fbasedataid");
            return getRefProp(property, type);
        }
        return new Triple<>(isRef, refSet, childHasRef);
    }

    /**
     * 获取字段预设值
     */
    private Object getDefaultValue(IDataEntityProperty property) {
        // Picks a sample value by property kind and returns it JSON-encoded, so a string value
        // comes back in quotes. WriteDateUseDateFormat makes fastjson write any Date as formatted
        // text rather than as epoch milliseconds.
        Object value = null;
        // Checked before ComboProp so a multi-select combo always takes this fixed value.
        if (property instanceof MulComboProp) {
            value = "000";
        } else if (property instanceof ComboProp) {
            ComboProp prop = (ComboProp) property;
            // A combo without a default falls back to its first item's value, or to 00 when it has
            // no items.
            value = prop.getDefValue();
            if (value == null) {
                if (prop.getComboItems().size() > 0) {
                    value = prop.getComboItems().get(0).getValue();
                } else {
                    value = "00";
                }
            }
        } else if (property instanceof LongProp) {
            // A long field on the bos_user basedata type gets the integer default; every other
            // long field gets the long default.
            if (property.getParent() instanceof BasedataEntityType) {
                BasedataEntityType parent = (BasedataEntityType)property.getParent();
                if ("bos_user".equals(parent.getName())) {
                    value = DataType.INTEGER.defaultValue();
                } else {
                    value = DataType.LONG.defaultValue();
                }
            } else {
                value = DataType.LONG.defaultValue();
            }
        } else if (property instanceof TextProp || property instanceof PictureProp) {
            value = DataType.STRING.defaultValue();
        } else if (property instanceof UserProp) {
            // User fields default to the current user's id as text.
            value = String.valueOf(RequestContext.get().getCurrUserId());
        } else if (property instanceof DateProp) {
            value = DataType.DATE.defaultValue();
        } else if (property instanceof DateTimeProp) {
            value = DataType.DATE_TIME.defaultValue();
        } else if (property instanceof BooleanProp) {
            value = ((BooleanProp) property).getDefValue();
        } else if (property instanceof BigIntProp) {
            value = DataType.LONG.defaultValue();
        } else if (property instanceof IntegerProp || property instanceof TimeProp) {
            value = DataType.INTEGER.defaultValue();
        } else if (property instanceof DecimalProp) {
            value = DataType.DECIMAL.defaultValue();
        } else if (property instanceof FlexProp) {
            value = DataType.FLEX.defaultValue();
        } else if (property instanceof EntryProp || property instanceof MulBasedataProp) {
            value = DataType.ENTRIES.defaultValue();
        } else if (property instanceof BasedataProp) {
            value = "0";
        } else if (property instanceof VarcharProp) {
            VarcharProp varcharProp = (VarcharProp)property;
            // Varchar properties use a value generated by genPKValue.
            value = varcharProp.genPKValue();
        } else if (property instanceof AdminDivisionProp) {
            value = DataType.STRING.defaultValue();
        } else if (property instanceof IconProp) {
            value = DataType.STRING.defaultValue();
        } else {
            value = DataType.STRING.defaultValue();
        }
        return JSON.toJSONString(value, SerializerFeature.WriteDateUseDateFormat);
    }

    public String getPropertyName2(IDataEntityProperty parentProp, IDataEntityProperty currProp) {
        // Builds "parent.field" (or just the field) plus a space and the combo text, e.g.
        // Entry.Status [A:Open, B:Closed], then passes it through StringUtil.substring with a
        // limit of 255.
        String comboStr = getComboItem(currProp);
        String str =  (parentProp == null ? getPropertyName(currProp) : getPropertyName(parentProp) + "." + getPropertyName(currProp)) + " " + comboStr;
        return StringUtil.substring(str, 255);
    }

    private String getComboItem(IDataEntityProperty currProp) {
        // Lists status items as key:name, or combo items as value:name, in List.toString form; any
        // other kind, or a null item list, gives an empty string.
        if (currProp instanceof BillStatusProp) {
            BillStatusProp billStatusProp =  (BillStatusProp) currProp;
            List<BillStatusProp.StatusItemPro> items = billStatusProp.getStatusItems();
            if (items != null) {
                return items.stream().map(it -> it.getStatusKey() + ":" + it.getStatusName().getLocaleValue()).collect(Collectors.toList()).toString();
            }
        } else if (currProp instanceof ComboProp) {
            ComboProp comboProp = (ComboProp) currProp;
            List<ValueMapItem> items = comboProp.getComboItems();
            if (items != null) {
                return items.stream().map(it -> it.getValue() + ":" + it.getName().getLocaleValue()).collect(Collectors.toList()).toString();
            }
        }
        return "";
    }

    private String getPropertyName(IDataEntityProperty property) {
        // Falls back to the internal name when there is no display name.
        return property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue();
    }

    private String getPropertyType(IDataEntityProperty property) {
        // Order matters. Flex and entry fields are classified before any value-class check, and
        // multilingual values (ILocaleString) before basedata. A value class of Integer yields
        // INTEGER before the remaining kind checks. Basedata and referenced bills both give REF,
        // and multi-select basedata gives ENTRIES. Anything else is mapped from its value class
        // through ParamTypeEnum.
        Class<?> clazz = property.getPropertyType();
        if (property instanceof FlexProp) {
            return DataType.FLEX.type();
        }
        if (property instanceof EntryProp) {
            return DataType.ENTRIES.type();
        }
        if (clazz.equals(ILocaleString.class)) {
            return ML_STRING;
        } else if (property instanceof BasedataProp) {
            // 基础资料展示id列
            return REF;
        } else if (property instanceof RefBillProp) {
            return REF;
        } else if (property instanceof MulBasedataProp) {
            // 多选基础资料展示id列
            return DataType.ENTRIES.type();
        } else if (property instanceof DateProp) {
            return DataType.DATE.type();
        } else if (property instanceof DateTimeProp) {
            return DataType.DATE_TIME.type();
        } else if (clazz.equals(Integer.class)) {
            return DataType.INTEGER.type();
        } else if (property instanceof BigIntProp) {
            return DataType.LONG.type();
        } else if (property instanceof IntegerProp) {
            return DataType.INTEGER.type();
        } else if (property instanceof DecimalProp) {
            return DataType.DECIMAL.type();
        } else {
            return ParamTypeEnum.getParamTypeByPropertyType(clazz).getType();
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        this.getView().updateView(KEY_ENTRY_ENTITY);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        EntryGrid grid = this.getView().getControl(KEY_ENTRY_ENTITY);
        String text = searchEnterEvent.getText();

        // Nothing is searched when the grid is empty or no text was entered.
        if (entryEntity.isEmpty() || StringUtil.isEmpty(text)) {
            return;
        }
        List<Integer> indexs = new ArrayList<>();

        // A row matches on a case-sensitive substring hit in its full path or its display name;
        // every match is tinted and the first one gets focus.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject o = entryEntity.get(i);
            String fullNumber = o.getString(FULL_NUMBER);
            String name = o.getString(NAME);
            if (fullNumber.contains(text) || name.contains(text)) {
                indexs.add(i);
            }
        }
        if (indexs.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未找到符合条件的数据!", "OpenApiEntityPropertyPlugin_8", BOS_OPEN_FORMPLUGIN, new Object[0])
            );
            return;
        }
        int[] rows = indexs.stream().mapToInt(Integer::valueOf).toArray();
        grid.setRowBackcolor("#eff3fd", rows);
        grid.focusCell(rows[0], NUMBER);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case KEY_BTN_OK:
                // In batch mode the result is the selection entry, which must not be empty;
                // checkPropSelect then checks parents and returns it or asks the user first.
                boolean isBatch = DataUtil.x(getPageCache().get(IS_BATCH));
                if (isBatch) {
                    DynamicObjectCollection entrySelects = this.getModel().getEntryEntity(KEY_ENTRY_SELECT);
                    if (entrySelects.size() == 0) {
                        throw new KDBizException(
                                ResManager.loadKDString("请至少选择一行。", "OpenApiEntityPropertyPlugin_9", BOS_OPEN_FORMPLUGIN, new Object[0])
                        );
                    }
                    checkPropSelect("s", entrySelects);
                } else {
                    // In single mode exactly one highlighted grid row is returned; its columns are
                    // read with no prefix because they are grid columns.
                    EntryGrid entry = this.getControl(KEY_ENTRY_ENTITY);
                    int[] rows = entry.getSelectRows();
                    if (rows.length != 1) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择一行。", "OpenApiEntityPropertyPlugin_10", BOS_OPEN_FORMPLUGIN, new Object[0])
                        );
                        return;
                    }
                    DynamicObjectCollection collection = new DynamicObjectCollection();
                    collection.add(this.getModel().getEntryEntity(KEY_ENTRY_ENTITY).get(rows[0]));
                    this.getView().returnDataToParent(this.getBatchSelectedRowData("", collection));
                    this.getView().close();
                }
                break;
            case KEY_BTN_CANCEL:
                // Cancel closes without returning data.
                this.getView().close();
                break;
        }
    }

    /**
     * 获取批量选择数据
     */
    private Map<String, Object> getBatchSelectedRowData(String prefix, DynamicObjectCollection entrySelects) {
        // Each row becomes a map under unprefixed keys.
        List<Map<String, Object>> list = new ArrayList<>(entrySelects.size());
        for (DynamicObject entrySelect : entrySelects) {
            list.add(toMap(prefix, entrySelect));
        }
        Map<String, Object> map = new HashMap<>(3);
        map.put(PARAM_TYPE, getPageCache().get(PARAM_TYPE));
        map.put($_ROW, getPageCache().get($_ROW));
        // 属性去重
        List<Map<String, Object>> collect = list.stream().collect(Collectors.collectingAndThen(
                Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(
                        it -> DataUtil.s(it.get(FULL_NUMBER)), ComparatorUtil.getStringComparator()))),
                ArrayList::new));
        // The TreeSet keyed on full_number keeps the first row for each path, so a field picked
        // under two nodes is returned once; the list comes out ordered by ComparatorUtil's string
        // comparator.
        map.put(PARAM_DATA, collect);
        return map;
    }

    private void checkPropSelect(String prefix, DynamicObjectCollection entrySelects) {
        // Collects every selected path first. For each row that OpenApiFormPlugin.isFirstLevel
        // does not treat as top level, getDotCount trailing segments are stripped to get the
        // parent path, and that path is recorded if it was not selected. E.g. entry.qty with a dot
        // count of 1 needs entry to be selected.
        String fullNumName = prefix + FULL_NUMBER;
        Set<String> fullNumSet = entrySelects.stream().map(it -> it.getString(fullNumName)).collect(Collectors.toSet());
        Set<String> notSelectSet = new TreeSet<>(ComparatorUtil.getStringComparator());
        for (DynamicObject map : entrySelects) {
            String fullNumber = map.getString(fullNumName);
            String[] nums = fullNumber.split("\\.");

            Pair<String, String> dataType = OpenApiFormPlugin.getParentDataType(map.getString(prefix + PARENT_DATA_TYPE));
            String ppDataType = dataType.getKey();
            String parentDataType = dataType.getValue();
            String parentAllType = map.getString(prefix + PARENT_ALL_TYPE);
            if (OpenApiFormPlugin.isFirstLevel(ppDataType, parentDataType, nums, parentAllType)) {
                continue;
            }
            int dotCount = OpenApiFormPlugin.getDotCount(ppDataType, parentDataType, parentAllType);
            String upNum = String.join(".", Arrays.copyOfRange(nums, 0, nums.length - dotCount));
            if (!fullNumSet.contains(upNum)) {
                notSelectSet.add(upNum);
            }
        }
        // With all parents present the data is returned and the form closes; otherwise the user is
        // asked, and the NOT_SELECT confirm callback finishes the return.
        if (notSelectSet.isEmpty()) {
            this.getView().returnDataToParent(this.getBatchSelectedRowData(prefix, entrySelects));
            this.getView().close();
        } else {
            this.getView().showConfirm(
                    ResManager.loadKDString(String.format("上级属性 %s  未选择，是否继续？", notSelectSet), "OpenApiEntityPropertyPlugin_11", BOS_OPEN_FORMPLUGIN,
                            new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(NOT_SELECT));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Yes returns the whole selection entry as it stands, unselected parents included; No
        // leaves the form open for further picks.
        if (NOT_SELECT.equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.No) {
                return;
            }
            DynamicObjectCollection entrySelects = this.getModel().getEntryEntity(KEY_ENTRY_SELECT);
            this.getView().returnDataToParent(this.getBatchSelectedRowData("s", entrySelects));
            this.getView().close();
        }
    }

    /**
     * 转换map
     */
    private Map<String, Object> toMap(String prefix, DynamicObject rowEntity) {
        // Copies the ten row columns into a map under unprefixed keys, so grid rows (prefix empty)
        // and selection rows (prefix s) give maps of the same shape.
        Map<String, Object> map = new HashMap<>(10);
        map.put(NUMBER, rowEntity.get(prefix + NUMBER));
        map.put(FULL_NUMBER, rowEntity.get(prefix + FULL_NUMBER));
        map.put(NAME, rowEntity.get(prefix + NAME));
        map.put(DATA_TYPE, rowEntity.get(prefix + DATA_TYPE));
        map.put(REQUIRED, rowEntity.get(prefix + REQUIRED));
        map.put(PARENT_DATA_TYPE, rowEntity.get(prefix + PARENT_DATA_TYPE));
        map.put(VALUE, rowEntity.get(prefix + VALUE));
        map.put(DATA_SCHEMA, rowEntity.get(prefix + DATA_SCHEMA));
        map.put(IS_PARENT, rowEntity.get(prefix + IS_PARENT));
        map.put(PARENT_ALL_TYPE, rowEntity.get(prefix + PARENT_ALL_TYPE));
        return map;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    /**
     * 属性展示方式
     */
    public enum ShowProperty {
        // 显示属性
        PROPERTY,
        // 显示非多选基础资料属性
        NOT_MB_PROPERTY,
        // 非引用基础资料和分录：完全不展开展开
        ONLY_PROPERTY,
        // 显示/展开子属性(属性+基础资料)
        REF,
        // 显示子清单(包括多选基础资料)
        ENTRIES,
        // 只显示 下面派生的是多选
        REAL_ENTRIES,
        // 只显示 基础资料 下面派生的是多选
        REF_ENTRIES,;
    }

    /**
     * Page-cache key and open parameter; only the value true, in any case, lets link-entry fields
     * appear in the tree.
     */
    public final static String ISLINKENTRY = "islinkentry"; // 是否勾选的分录字段

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // Only batch mode tracks picks: the selection entry is synced with the grid and the count
        // label shows how many picks exist.
        boolean isBatch = DataUtil.x(getPageCache().get(IS_BATCH));
        if (isBatch) {
            addSelectFields();
            DynamicObjectCollection selects = this.getModel().getEntryEntity(KEY_ENTRY_SELECT);
            Label label = this.getView().getControl("labelcount");
            label.setText(String.format(ResManager.loadKDString("已选（%s）", "OpenApiEntityPropertyPlugin_13", BOS_OPEN_FORMPLUGIN, new Object[0]), selects.size()));
        }
    }

    private void addSelectFields() {
        EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY);
        // Compares the grid selection with the last recorded one. A gain of more than one row,
        // e.g. [0] to [0,1,2], rebuilds this node's picks from the whole selection. A loss of more
        // than one, e.g. [0,1,2] to [0], deletes all of this node's picks, even rows still
        // selected, and clears the history. A change of one row toggles a single pick.
        int[] selectRows = entryGrid.getSelectRows();
        String rowsHis = getPageCache().get(SELECT_ROWS_HIS);
        if (null != rowsHis) {
            JSONArray selectRowsHis = JSON.parseArray(rowsHis);
            if (selectRows.length - selectRowsHis.size() > 1) {
                alreadySelectFieldBatch();
                getPageCache().put(SELECT_ROWS_HIS, JSON.toJSONString(selectRows));
            } else {
                // 手动取消选中多行 清空子项已选的属性
                if (selectRows.length - selectRowsHis.size() < -1) {
                    batchDeleteSelectEntryRows();
                    getPageCache().put(SELECT_ROWS_HIS, null);
                } else {
                    alreadySelectField();
                }
            }
        } else {
            // With no history yet, several selected rows count as a batch and start the history.
            if (selectRows.length > 1) {
                alreadySelectFieldBatch();
                getPageCache().put(SELECT_ROWS_HIS, JSON.toJSONString(selectRows));
            } else {
                alreadySelectField();
            }
        }
        this.getModel().updateCache();
    }

    private void alreadySelectField() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_ENTITY);
        Map<String, Object> checkMap = entryRowIsCheck(KEY_ENTRY_ENTITY);
        // An uncheck: the pick whose id is the current node, '#' and the row that left the
        // selection is deleted; seq is 1-based, hence the minus one.
        if (!(boolean) checkMap.get("isCheck")) {
            int rowIndexDel = (int) checkMap.get("rowIndex");
            String currNodeId = getPageCache().get("currNodeId");
            DynamicObjectCollection selects = this.getModel().getEntryEntity(KEY_ENTRY_SELECT);
            for (DynamicObject select : selects) {
                if (select.getString("selectfieldid").equals(currNodeId + "#" + rowIndexDel)) {
                    this.getModel().deleteEntryRow(KEY_ENTRY_SELECT, select.getInt("seq") - 1);
                    this.getView().updateView(KEY_ENTRY_SELECT);
                    break;
                }
            }
        } else {
            // A check, or the first click on this node, adds the clicked row as a pick.
            createNewSelectEntryRow(rowIndex, null);
        }
    }

    private void alreadySelectFieldBatch() {
        DynamicObjectCollection selects = this.getModel().getEntryEntity(KEY_ENTRY_SELECT);
        String currNodeId = getPageCache().get("currNodeId");
        // Every pick of the current node is removed first, so rebuilding from the full grid
        // selection cannot create duplicates.
        if (selects.size() > 0) {
            List<Integer> delRowList = new ArrayList<>();
            for (DynamicObject select : selects) {
                String currNodeId_S = StringUtils.substringBefore(select.getString("selectfieldid"), "#");
                if (currNodeId.equals(currNodeId_S)) {
                    delRowList.add(select.getInt("seq") - 1);
                }
            }
            this.getModel().deleteEntryRows(KEY_ENTRY_SELECT, delRowList.stream().mapToInt(Integer::valueOf).toArray());
        }
        batchCreateNewSelectEntryRows();
    }

    private void batchCreateNewSelectEntryRows() {
        EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        String currNodeId = getPageCache().get("currNodeId");
        // Each selected grid row becomes a pick keyed by the current node id.
        for (int row : selectRows) {
            createNewSelectEntryRow(row, currNodeId);
        }
    }

    private void createNewSelectEntryRow(int rowIndex, String parentNodeId) {
        String name = "";
        // parentNodeId, when given, is used in the pick id instead of the cached current node.
        String currNodeId = null != parentNodeId ? parentNodeId : getPageCache().get("currNodeId");
        name = this.getModel().getValue(FULL_NUMBER, rowIndex).toString();
        int index = this.getModel().createNewEntryRow(KEY_ENTRY_SELECT);
        // selectfieldid ties the pick to a node and a grid row, e.g. ent.entry@REF@Entries#3;
        // entryRowSelect and the delete helpers split it on '#'.
        this.getModel().setValue("selectfieldid", currNodeId + "#" + rowIndex, index);
        // Each grid column of the row is copied into the s-prefixed column of the new pick.
        this.getModel().setValue("s" + FULL_NUMBER, name, index);
        this.getModel().setValue("s" + NUMBER, this.getModel().getValue(NUMBER, rowIndex), index);
        this.getModel().setValue("s" + NAME, this.getModel().getValue(NAME, rowIndex), index);
        this.getModel().setValue("s" + DATA_TYPE, this.getModel().getValue(DATA_TYPE, rowIndex), index);
        this.getModel().setValue("s" + REQUIRED, this.getModel().getValue(REQUIRED, rowIndex), index);
        this.getModel().setValue("s" + PARENT_DATA_TYPE, this.getModel().getValue(PARENT_DATA_TYPE, rowIndex), index);
        this.getModel().setValue("s" + VALUE, this.getModel().getValue(VALUE, rowIndex), index);
        this.getModel().setValue("s" + DATA_SCHEMA, this.getModel().getValue(DATA_SCHEMA, rowIndex), index);
        this.getModel().setValue("s" + IS_PARENT, this.getModel().getValue(IS_PARENT, rowIndex), index);
        this.getModel().setValue("s" + PARENT_ALL_TYPE, this.getModel().getValue(PARENT_ALL_TYPE, rowIndex), index);
    }

    private Map<String, Object> entryRowIsCheck(String entrykey) {
        EntryGrid entryGrid = this.getControl(entrykey);
        int[] selectRows = entryGrid.getSelectRows();
        Map<String, Object> result = new HashMap<>(2);
        int rowIndex = -1;
        boolean isCheck = true;
        // First event on this node: the selection is only recorded, and the result is a check with
        // row -1.
        if (getPageCache().get(SELECT_ROWS_HIS) == null) {
            getPageCache().put(SELECT_ROWS_HIS, JSON.toJSONString(selectRows));
        } else {
            JSONArray selectRowsHis = JSON.parseArray(getPageCache().get(SELECT_ROWS_HIS));
            // Otherwise a longer selection than before means a check. For an uncheck, the removed
            // row is the first history index no longer selected (-1 if none), and the history is
            // replaced by the current selection.
            isCheck = selectRowsHis.size() < selectRows.length;
            rowIndex = compareWithHis(selectRows, selectRowsHis);
            getPageCache().put(SELECT_ROWS_HIS, JSON.toJSONString(selectRows));
        }
        result.put("isCheck", isCheck);
        result.put("rowIndex", rowIndex);
        return result;
    }

    private int compareWithHis(int[] selectRows, JSONArray selectRowsHis) {
        int reRow = -1;
        List<Integer> selectRowsList = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        // fastjson parses the history array into Integer elements, so contains compares them with
        // the boxed current indexes by value.
        for (Object index : selectRowsHis) {
            if (!selectRowsList.contains(index)) {
                reRow = (int) index;
                break;
            }
        }
        return reRow;
    }

    private void entryRowSelect(String currNodeId) {
        DynamicObjectCollection selects = this.getModel().getEntryEntity(KEY_ENTRY_SELECT);
        // Gathers the row indexes of this node's picks from the text after '#' and selects those
        // rows in the freshly built grid, focusing the first. They are also stored as history so
        // the next row click diffs against them.
        if (selects.size() > 0) {
            List<Integer> selectRows = new ArrayList<>();
            for (DynamicObject select : selects) {
                String currNodeId_S = StringUtils.substringBefore(select.getString("selectfieldid"), "#");
                if (currNodeId_S.equals(currNodeId)) {
                    selectRows.add(Integer.valueOf(StringUtils.substringAfter(select.getString("selectfieldid"), "#")));
                }
            }
            if (selectRows.size() > 0) {
                int[] selectRowsArr = selectRows.stream().mapToInt(Integer::valueOf).toArray();
                EntryGrid grid = this.getControl(KEY_ENTRY_ENTITY);
                grid.selectRows(selectRowsArr, selectRowsArr[0]);
                getPageCache().put(SELECT_ROWS_HIS, JSON.toJSONString(selectRowsArr));
            }
        }
    }

    private boolean isAlreadySelect(String selectfieldid) {
        DynamicObjectCollection selects = this.getModel().getEntryEntity(KEY_ENTRY_SELECT);
        if (selects.size() > 0) {
            for (DynamicObject select : selects) {
                if (selectfieldid.equals(select.getString("selectfieldid"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void batchDeleteSelectEntryRows() {
        DynamicObjectCollection selects = this.getModel().getEntryEntity(KEY_ENTRY_SELECT);
        List<Integer> delRowsIndexList = new ArrayList<>();
        String currNodeId = getPageCache().get("currNodeId");
        // Collects the 0-based positions of every pick keyed to the current node, then deletes
        // them in one call and refreshes the selection entry.
        for (DynamicObject select : selects) {
            if (currNodeId.equals(StringUtils.substringBefore(select.getString("selectfieldid"), "#"))) {
                delRowsIndexList.add(select.getInt("seq") - 1);
            }
        }
        this.getModel().deleteEntryRows(KEY_ENTRY_SELECT, delRowsIndexList.stream().mapToInt(Integer::valueOf).toArray());
        this.getView().updateView(KEY_ENTRY_SELECT);
    }

    private void isMul() {
        boolean isBatch = DataUtil.x(getPageCache().get(IS_BATCH));
        // Single mode hides the alreadyselectflex container.
        if (!isBatch) {
            getView().setVisible(Boolean.FALSE, new String[]{"alreadyselectflex"});
        }
        // The batch flag is passed to the grid's control metadata under the key ismul.
        Map<String, Object> ismul = new HashMap<>();
        ismul.put("ismul", isBatch);
        getView().updateControlMetadata(KEY_ENTRY_ENTITY, ismul);
    }
}
