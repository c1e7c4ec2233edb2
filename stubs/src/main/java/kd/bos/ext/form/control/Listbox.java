// Stand-in for the host platform: a list of items to choose one from.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {

    private final List<ListboxItem> items = new ArrayList<>();
    private final List<ListboxClickListener> listeners = new ArrayList<>();
    private String activeItem;

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    public void addItems(List<ListboxItem> list) {
        items.addAll(list);
    }

    public List<ListboxItem> getItems() {
        return items;
    }

    public void activeItem(String itemId) {
        activeItem = itemId;
    }

    public String getActiveItem() {
        return activeItem;
    }

    /** The user clicks an item. */
    public void itemClick(String itemId) {
        activeItem = itemId;
        new ArrayList<>(listeners).forEach(l -> l.listboxClick(new ListboxEvent(this, itemId)));
    }
}
