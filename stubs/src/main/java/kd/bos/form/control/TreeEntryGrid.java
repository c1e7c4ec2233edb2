// Stand-in for the host platform: the grid of an entry shown as a tree (rows linked by pid).
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
