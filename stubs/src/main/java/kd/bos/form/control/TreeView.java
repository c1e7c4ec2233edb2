// Stand-in for the host platform: a tree control: the nodes the server added, the focused and
// expanded nodes. treeNodeClick (by the user or by code) tells the listeners at once;
// in the "treeview" of a tree list it also makes the node current and filters the list by it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.mvc.list.ListView;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private TreeNode focus;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return clickListeners;
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
    }

    public void deleteAllNodes() {
        nodes.clear();
        focus = null;
    }

    /** The node of that id among the nodes added (and, in a tree list, in its tree model). */
    public TreeNode findNode(String id) {
        List<TreeNode> roots = new ArrayList<>(nodes);
        if (view instanceof ListView) {
            roots.add(((ListView) view).getTreeModel().getRoot());
        }
        for (TreeNode root : roots) {
            TreeNode found = root == null ? null : root.getTreeNode(id, Integer.MAX_VALUE);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void setRootVisible(boolean rootVisible) {
    }

    public void setMulti(boolean multi) {
    }

    public void focusNode(TreeNode node) {
        TreeNode found = node == null ? null : findNode(node.getId());
        focus = found == null ? node : found;
    }

    public TreeNode getFocusNode() {
        return focus;
    }

    public void showNode(String nodeId) {
        expand(nodeId);
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void collapse(String nodeId) {
        expanded.remove(nodeId);
    }

    public Set<String> getExpanded() {
        return expanded;
    }

    public void checkNode(TreeNode node) {
    }

    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = findNode(nodeId);
        focus = node == null ? new TreeNode(parentId, nodeId, null) : node;
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        if (view instanceof ListView && "treeview".equalsIgnoreCase(key)) {
            ((ListView) view).treeNodeClick(this, e);
        } else {
            new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(e));
        }
    }

    /** The user expands a node: the listeners (and the plug-ins of a tree list) give its children. */
    public void queryNode(String nodeId) {
        expand(nodeId);
        TreeNode node = findNode(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        new ArrayList<>(queryListeners).forEach(l -> l.queryTreeNodeChildren(e));
        if (view instanceof ListView) {
            ((ListView) view).refreshNode(this, nodeId);
        }
    }

    public TreeState getTreeState() {
        return new TreeState(focus);
    }

    public static class TreeState {

        private final TreeNode focus;

        TreeState(TreeNode focus) {
            this.focus = focus;
        }

        /** The focused node as a map of id, parentid and text (empty without one). */
        public Map<String, Object> getFocusNode() {
            Map<String, Object> map = new HashMap<>();
            if (focus != null) {
                map.put("id", focus.getId());
                map.put("parentid", focus.getParentid());
                map.put("text", focus.getText());
            }
            return map;
        }
    }
}
