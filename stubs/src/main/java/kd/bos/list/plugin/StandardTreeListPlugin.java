// Stand-in for the host platform: the plug-in base of the standard tree list.
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
