// Stand-in for the host platform: the grid of a list form (kd.bos.mvc.list.ListView holds its rows).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    private final List<Consumer<BeforeCreateListDataProviderArgs>> providerListeners = new ArrayList<>();

    private ListView list() {
        return (ListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    public void clearSelection() {
        list().select();
    }

    public void refresh() {
        list().refresh();
    }

    public MainEntityType getEntityType() {
        return list().getListEntityType();
    }

    /** Lets the listener give the reader of the rows at each refresh. */
    public void addCreateListDataProviderListener(Consumer<BeforeCreateListDataProviderArgs> listener) {
        providerListeners.add(listener);
    }

    public List<Consumer<BeforeCreateListDataProviderArgs>> getCreateListDataProviderListeners() {
        return providerListeners;
    }
}
