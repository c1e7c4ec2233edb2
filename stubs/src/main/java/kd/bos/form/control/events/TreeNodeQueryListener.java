// Stand-in for the host platform: asked for the children of a node being expanded.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent e);
}
