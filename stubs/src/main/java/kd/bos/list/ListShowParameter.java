// Stand-in for the host platform: opens the list of an entity (billFormId), as a page or as a
// picker (lookUp) that returns the chosen rows.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setMultiSelect(boolean multiSelect) {
    }

    public void setLookUp(boolean lookUp) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
