/*
 * Checks how ShowScriptHelpUtil adds OpenAPI scripts to the script help. It builds a tree with one
 * root holding the request and resource categories, and fills caches keyed by category number or
 * by category-number plus item number. It also looks up item content, fills the help grid for an
 * OpenAPI node or a search text, and provides filters that leave items and groups out. Expected
 * values rely on preset help data.
 */
package kd.bos.openapi.form.plugin.script.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.host.FormHost;
import kd.bos.list.BillList;
import kd.bos.openapi.form.plugin.ScreenFixture;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 脚本帮助：OpenAPI脚本的分类树与帮助列表中的OpenAPI脚本条目
 */
class ShowScriptHelpUtilTest {

    @Test
    void treeAndCachesOfTheOpenApiItems() {
        List<TreeNode> roots = ShowScriptHelpUtil.getOpenApiTreeNode();
        assertEquals(1, roots.size());
        TreeNode root = roots.get(0);
        // Children come in a fixed order. A leaf has null children, not an empty list.
        assertEquals(List.of("OPENAPI.REQUEST", "OPENAPI.RESOURCE"),
                root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertNull(root.getChildren().get(0).getChildren());

        Map<String, String> cache = new HashMap<>();
        ShowScriptHelpUtil.addAllOpenApiScriptCategory(cache);
        // A category value has the form name:OPENAPI. An item key joins category and number with
        // "-", and its value is name:number:category.
        assertEquals("请求参数:OPENAPI", cache.get("OPENAPI.REQUEST"));
        cache.clear();
        ShowScriptHelpUtil.addAllOpenApiScriptItem(cache);
        assertEquals("调用引用的API:call_resource:OPENAPI.RESOURCE", cache.get("OPENAPI.RESOURCE-call_resource"));
        assertTrue(ShowScriptHelpUtil.getScriptContent("request_param").contains("var no = billno;"));
    }

    @Test
    void helpListShowsTheItemsOfAnOpenApiNode() {
        FormHost list = FormHost.openList("isc_help_item_list", "isc_help_item");
        assertTrue(ScreenFixture.numbers(list).contains("FastJsonParse"));
        BillList grid = list.control("billlistap");
        // A non-OpenAPI node returns false. OPENAPI.RESOURCE returns true, and the grid then holds
        // only that category's items, authored as OpenAPI.
        assertFalse(ShowScriptHelpUtil.addOpenApiScript("SCRIPT.FUNCTION", 1, grid));
        assertTrue(ShowScriptHelpUtil.addOpenApiScript("OPENAPI.RESOURCE", 2, grid));
        assertEquals(List.of("call_resource"), ScreenFixture.numbers(list));
        assertEquals("OpenAPI", list.listRows().get(0).getString("author"));

        FormHost search = FormHost.openList("isc_help_item_list", "isc_help_item");
        // The listener only takes effect when the list loads data, which is why a refresh follows.
        // The search text here matches request_param alone.
        ShowScriptHelpUtil.addCreateListDataProviderListener(search.control("billlistap"), "", 0, "参数");
        ((BillList) search.control("billlistap")).refresh();
        assertEquals(List.of("request_param"), ScreenFixture.numbers(search));

        // Each exclude filter is a plain QFilter. Queried in id order, the remaining rows are
        // Substring and FtpGet for items, and SCRIPT.FUNCTION for groups.
        assertEquals(List.of("Substring", "FtpGet"), QueryServiceHelper.query("isc_help_item", "number",
                new QFilter[]{ShowScriptHelpUtil.getExcludeItemFilter()}, "id").stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        assertEquals(List.of("SCRIPT.FUNCTION"), QueryServiceHelper.query("isc_help_group", "number",
                new QFilter[]{ShowScriptHelpUtil.getExcludeCategoryFilter()}, "id").stream().map(r -> r.getString("number")).collect(Collectors.toList()));
    }
}
