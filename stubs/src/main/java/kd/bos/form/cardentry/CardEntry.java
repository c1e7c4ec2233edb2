// Stand-in for the host platform: an entry shown as cards; its child controls can be enabled or
// shown per row.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public void setChildEnable(boolean enable, int row, String... keys) {
        view.setEnable(enable, row, keys);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            view.setVisible(visible, k + "#" + row);
        }
    }
}
