/*
 * Drives the script snippet list, its category tree and the script debug form through FormHost,
 * then asserts on listed numbers, tree nodes and message queues. The tests expect the preset
 * snippets read_param, call_resource and return_result, and the preset categories common, request
 * and result. The production test sets the env.type system property and clears it in finally, so
 * the other tests still see a non-production environment.
 */
package kd.bos.openapi.form.plugin.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.TreeView;
import kd.bos.form.host.FormHost;
import kd.bos.openapi.form.plugin.ScreenFixture;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 代码片段列表（分类树、片段、分类维护）与脚本调试界面
 */
class ScriptScreensTest {

    /**
     * Tree control of the snippet list. Its nodes are found by category number.
     */
    private static TreeView tree(FormHost list) {
        return list.control("treeview");
    }

    @Test
    void snippetListFiltersByCategoryAndItsChildren() {
        FormHost list = FormHost.openList("openapi_script_list", "openapi_script");
        assertTrue(ScreenFixture.numbers(list).containsAll(List.of("read_param", "call_resource", "return_result")));
        assertNotNull(tree(list).findNode("request"));

        // Selecting common lists read_param and call_resource but not return_result. Selecting
        // request narrows the list to read_param alone.
        list.clickNode("treeview", "common");
        assertTrue(ScreenFixture.numbers(list).containsAll(List.of("read_param", "call_resource")));
        assertFalse(ScreenFixture.numbers(list).contains("return_result"));
        list.clickNode("treeview", "request");
        assertEquals(List.of("read_param"), ScreenFixture.numbers(list));

        // 新增片段：保存、关闭后列表刷新
        list.clickItem("tblnew");
        // The new-snippet form receives the selected node, request, as its current_node parameter.
        FormHost snippet = list.child();
        assertEquals("request", snippet.view().getFormShowParameter().getCustomParam("current_node"));
        snippet.setValue("number", "list_snippet").setValue("name", "新片段").setValue("script_code_tag", "return 1;");
        // Picks the category by primary key rather than by number.
        snippet.pickF7("script_sort", 9002L);
        snippet.clickItem("bar_save").close();
        // After close the list refreshes under the request filter, and the new snippet is listed
        // ahead of read_param.
        assertEquals(List.of("list_snippet", "read_param"), ScreenFixture.numbers(list));

        // 打开片段
        Object pk = QueryServiceHelper.queryOne("openapi_script", "id", new QFilter("number", "=", "read_param").toArray()).get("id");
        list.openListRow(pk);
        assertEquals("openapi_script", list.child().view().getFormId());
        assertEquals("read_param", list.child().value("number"));
    }

    @Test
    void categoriesAreAddedEditedAndDeletedButNotPresetOrRoot() {
        FormHost list = FormHost.openList("openapi_script_list", "openapi_script");
        // Four refusals happen in order: edit with no node selected, edit of the preset common,
        // delete of the root (node id ""), and delete of the preset result. messages keeps each
        // tip in that order.
        list.click("edit");
        list.clickNode("treeview", "common").click("edit");
        list.clickNode("treeview", "").click("del").answer(MessageBoxResult.Yes);
        list.clickNode("treeview", "result").click("del").answer(MessageBoxResult.Yes);
        assertEquals(List.of("请选中节点。", "预置的脚本分类不能修改。", "根节点不能删除。", "预置的脚本分类不能删除"), list.messages("tip"));

        // Creates a category under the root. Its tree node text comes from the name, and a rename
        // shows up in the tree after close.
        list.clickNode("treeview", "").click("new");
        list.child().setValue("number", "own_sort").setValue("name", "自建").clickItem("bar_save").close();
        assertEquals("自建", tree(list).findNode("own_sort").getText());

        list.clickNode("treeview", "own_sort").click("edit");
        FormHost sort = list.child();
        assertEquals("own_sort", sort.value("number"));
        sort.setValue("name", "改名").clickItem("bar_save").close();
        assertEquals("改名", tree(list).findNode("own_sort").getText());

        // A user-made category can be deleted. There is one success message and the node
        // disappears.
        list.clickNode("treeview", "own_sort").click("del").answer(MessageBoxResult.Yes);
        assertEquals(List.of("删除成功。"), list.messages("success"));
        assertNull(tree(list).findNode("own_sort"));
    }

    @Test
    void debuggerRunsExpressionsAndScripts() {
        FormHost debug = FormHost.open("openapi_script_debug", null);
        CodeEdit code = debug.control("script_code");
        CodeEdit result = debug.control("script_result");
        // Each run writes its value into script_result. The expression gives 3, a returned object
        // is compared after parsing so key order and spacing don't matter, and a returned string
        // is shown without quotes.
        code.setText("1 + 2");
        debug.clickItem("execute");
        assertEquals("3", result.getText());
        code.setText("var o = {a: [1, 2]};\nreturn o;");
        debug.clickItem("execute");
        assertEquals(JSON.parse("{\"a\":[1,2]}"), JSON.parse(result.getText()));
        code.setText("return 'text';");
        debug.clickItem("execute");
        assertEquals("text", result.getText());
        assertEquals(List.of("执行成功。", "执行成功。", "执行成功。"), debug.messages("success"));

        code.setText("");
        debug.clickItem("execute");
        code.setText("var a = 1;\nreturn a.b.c;");
        debug.clickItem("execute");
        assertEquals(List.of("脚本为空。", "执行失败。"), debug.messages("tip"));
        assertTrue(result.getText().contains("第2行"), result.getText());
    }

    @Test
    void debuggerCannotRunInProduction() {
        // Set before the form opens and cleared in finally, so later tests don't run as
        // production.
        System.setProperty("env.type", "prod");
        try {
            FormHost debug = FormHost.open("openapi_script_debug", null);
            assertFalse(debug.isEnabled("execute"));
            // The item is disabled, and clicking it anyway throws rather than doing nothing.
            assertThrows(RuntimeException.class, () -> debug.clickItem("execute"));
        } finally {
            System.clearProperty("env.type");
        }
    }
}
