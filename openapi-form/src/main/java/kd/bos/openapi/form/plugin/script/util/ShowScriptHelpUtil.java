/*
 * Supplies the script help list with filters, a category tree and extra rows. Two query filters
 * hide some help categories and items. ScriptCategoryEnum constants become a TreeNode tree, linked
 * by parent id. A replacement list data provider adds ScriptItemEnum entries to the queried rows,
 * or shows only those entries under the open root. The category tree and the script items can also
 * be written into a caller's map as id to colon-joined text, and addOpenApiScript installs the
 * provider before refreshing so the refresh reads through it.
 */
package kd.bos.openapi.form.plugin.script.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.KHashMap;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ShowScriptHelpUtil {

    /**
     * Only the values are read in the shown code, where getExcludeCategoryFilter flattens them;
     * the keys are not read here.
     */
    private static final KHashMap<String, List<String>> PARENT_LEVEL_EXCLUDE = KHashMap
            .create()
            .set("-", Arrays.asList("SQL", "service_interface", "script_examples"))
            .set("SCRIPT.FUNCTION", Arrays.asList("FTP", "DATAFILE", "DBA", "FILEOP", "Mongo"));

    /**
     * Both lists are merged into one "not in" condition on number, which covers eight category
     * numbers (three plus five).
     */
    public static QFilter getExcludeCategoryFilter() {
        return new QFilter("number",
                "not in",
                PARENT_LEVEL_EXCLUDE.values()
                        .stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList()));
    }

    private static final List<String> EXCLUDE_ITEMS =
            Arrays.asList(
                    "FastJsonFormat",
                    "FastJsonParse",
                    "GetContext",
                    "THIS_URL",
                    "decode",
                    "encode",
                    "new_boid",
                    "new_int_id",
                    "new_uuid",
                    "RSA_Decrypt",
                    "RSA_Encrypt",
                    "SM4_Decrypt",
                    "SM4_Encrypt",
                    "LicenseInfo",
                    "WithContext"
            );

    /**
     * Runs once at class initialization and gets the primary keys of isc_help_item rows whose
     * number is in EXCLUDE_ITEMS, capped at 10000. The id list then stays fixed while the class is
     * loaded.
     */
    private static final List<Object> EXCLUDE_ITEM_IDS =
            QueryServiceHelper.queryPrimaryKeys(
                    "isc_help_item",
                    QFilterUtil.builder()
                            .put("number", "in", EXCLUDE_ITEMS)
                            .build(),
                    null, 10000);

    public static QFilter getExcludeItemFilter() {
        return new QFilter("id", "not in", EXCLUDE_ITEM_IDS);
    }

    public static List<TreeNode> getOpenApiTreeNode() {
        return getOpenApiTreeNode("0");
    }

    /**
     * Every enum constant is grouped by parent id once, so each level of the recursion is a map
     * lookup. The default parentId "0" yields the root categories.
     */
    public static List<TreeNode> getOpenApiTreeNode(String parentId) {
        Map<String, List<ScriptCategoryEnum>> pidMap =
                EnumSet.allOf(ScriptCategoryEnum.class)
                .stream()
                .collect(Collectors.groupingBy(ScriptCategoryEnum::getParentId));
        return getOpenApiTreeNode(
                parentId,
                pidMap
        );
    }

    private static List<TreeNode> getOpenApiTreeNode(
            String parentId,
            Map<String, List<ScriptCategoryEnum>> pidMap
    ) {
        // A parent id that no constant points to gives an empty list, and this is what ends the
        // recursion.
        List<ScriptCategoryEnum> categoryEnums = pidMap.get(parentId);
        if (CollectionUtil.isEmpty(categoryEnums)) {
            return Collections.emptyList();
        }
        List<TreeNode> nodes = new ArrayList<>(categoryEnums.size());
        for (ScriptCategoryEnum categoryEnum : categoryEnums) {
            TreeNode node = new TreeNode(
                    categoryEnum.getParentId(),
                    categoryEnum.getId(),
                    categoryEnum.getName());
            node.addChildren(
                    getOpenApiTreeNode(
                            categoryEnum.getId(),
                            pidMap
                    )
            );
            // A childless node is marked as a leaf and its children are set to null, so code that
            // walks getChildren must accept null. addAllOpenApiScriptCategory does this through
            // CollectionUtil.isEmpty.
            if (node.getChildren().isEmpty()) {
                node.setLeaf(true);
                node.setChildren(null);
            }
            nodes.add(node);
        }
        return nodes;
    }

    public static boolean addOpenApiScript(
            String nodeId,
            int level,
            BillList billList
    ) {
        // Returning false leaves nodes outside the open root to the caller's own handling.
        if (!ScriptCategory.isStartsWithOpenRoot(nodeId)) {
            return false;
        }
        addCreateListDataProviderListener(
                billList,
                nodeId,
                level,
                null
        );
        // The refresh comes after the listener is registered so that the new provider supplies the
        // rows. Clearing the selection drops rows picked under the previous node.
        billList.refresh();
        billList.clearSelection();
        return true;
    }

    /**
     * The tree-click path passes a null keyword, so only the node id decides which enum items are
     * added.
     */
    public static void addCreateListDataProviderListener(
            BillList billList, String nodeId, int level, String keyword) {
        billList.addCreateListDataProviderListener(event -> event.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The base provider's rows are loaded first, and the enum items are appended to
                // the same collection.
                DynamicObjectCollection items = super.getData(start, limit);
                // Under the open root the database rows are dropped, so only enum items are shown.
                if (ScriptCategory.isStartsWithOpenRoot(nodeId)) {
                    items.clear();
                }
                // This applies to a keyword search with no node: a database row is kept if its
                // number, name or group name contains the keyword.
                if (StringUtil.isNotEmpty(keyword) && StringUtil.isEmpty(nodeId)) {
                    items.removeIf(next ->
                            !next.getString("number").contains(keyword) &&
                            !next.getString("name").contains(keyword) &&
                            !next.getString("group.name").contains(keyword));
                }
                // Without a keyword, nodeId "0" admits every item; any other node admits only ids
                // starting with nodeId plus "-", so node "A" matches "A-1" but not "A1". With a
                // keyword, a non-empty node restricts by that prefix first, then the keyword must
                // appear in the number, locale name or group name.
                for (ScriptItemEnum entry : ScriptItemEnum.values()) {
                    if (StringUtil.isEmpty(keyword)) {
                        if (!"0".equals(nodeId) && !entry.getId().startsWith(nodeId + "-")) {
                            continue;
                        }
                    } else {
                        if (StringUtil.isNotEmpty(nodeId) &&
                                !entry.getId().startsWith(nodeId + "-")) {
                            continue;
                        }
                        ScriptItem item = entry.getScriptItem();
                        if (!item.getNumber().getValue().contains(keyword) &&
                                !item.getName().getValue().getLocaleValue().contains(keyword) &&
                                !item.getGroup().getValue().getString("name").contains(keyword)) {
                            continue;
                        }
                    }
                    addOpenApiScriptItem(items, entry.getScriptItem());
                }
                // Both counts are set from the final collection so the list's totals include the
                // appended enum items.
                QueryResult queryResult = getQueryResult();
                queryResult.setBillDataCount(items.size());
                queryResult.setDataCount(items.size());
                return items;
            }
        }));
    }

    /**
     * Scans the enum in order and returns the content of the first item whose number matches, or
     * null if none does.
     */
    public static String getScriptContent(String number) {
        for (ScriptItemEnum entry : ScriptItemEnum.values()) {
            ScriptItem item = entry.getScriptItem();
            if (item.getNumber().getValue().equals(number)) {
                return item.getContent().getValue();
            }
        }
        return null;
    }

    /**
     * Each category id maps to "text:parentId", with the whole tree walked from root "0".
     */
    public static void addAllOpenApiScriptCategory(Map<String, String> cache) {
        List<TreeNode> nodes = getOpenApiTreeNode();
        addAllOpenApiScriptCategory(cache, nodes);
    }

    /**
     * Depth-first, with a parent written before its children; the null children of leaves stop the
     * descent.
     */
    private static void addAllOpenApiScriptCategory(Map<String, String> cache, List<TreeNode> nodes) {
        if (CollectionUtil.isEmpty(nodes)) {
            return;
        }
        for (TreeNode node : nodes) {
            addOpenApiScriptCategory(cache, node);
            addAllOpenApiScriptCategory(cache, node.getChildren());
        }
    }

    private static void addOpenApiScriptCategory(Map<String, String> cache, TreeNode node) {
        cache.put(
                node.getId(),
                node.getText() + ":" + node.getParentid()
        );
    }

    /**
     * Column names come from each field's key, so the new row follows whatever keys ScriptItem
     * declares.
     */
    private static void addOpenApiScriptItem(DynamicObjectCollection items, ScriptItem item) {
        DynamicObject addNew = items.addNew();
        addNew.set(item.getId().getKey(), item.getId().getValue());
        addNew.set(item.getNumber().getKey(), item.getNumber().getValue());
        addNew.set(item.getName().getKey(), item.getName().getValue());
        addNew.set(item.getGroup().getKey(), item.getGroup().getValue());
        addNew.set(item.getAuthor().getKey(), item.getAuthor().getValue());
    }

    /**
     * Each item id maps to "name:number:parentId". A repeated id would overwrite the earlier entry
     * in the map.
     */
    public static void addAllOpenApiScriptItem(Map<String, String> cache) {
        for (ScriptItemEnum entry : ScriptItemEnum.values()) {
            ScriptItem item = entry.getScriptItem();
            cache.put(
                    item.getId().getValue(),
                    item.getName().getValue().getLocaleValue() + ":" +
                    item.getNumber().getValue() + ":" + item.getParentId()
            );
        }
    }
}
