// Stand-in for the host platform: a list of anchors to panels of the form; adding items replaces
// the ones shown.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {

    private List<AnchorItems> items = new ArrayList<>();
    private boolean highlight;

    public void addItems(List<AnchorItems> list) {
        items = new ArrayList<>(list);
    }

    public List<AnchorItems> getItems() {
        return items;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }
}
