// Stand-in for the host platform: the tree of a tree list: its root (id "" until set), the
// current node and the filters the current node puts on the list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeModel {

    private TreeNode root = new TreeNode();
    private Object currentNodeId = "";
    private final List<QFilter> listFilter = new ArrayList<>();

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public List<QFilter> getListFilter() {
        return listFilter;
    }
}
