// Stand-in for the host platform: the operation that opens the card of a list row (in another
// form when viewBillFormId is set).
package kd.bos.form.operate;

public class Modify extends AbstractOperate {

    private String viewBillFormId;

    public String getViewBillFormId() {
        return viewBillFormId;
    }

    public void setViewBillFormId(String viewBillFormId) {
        this.viewBillFormId = viewBillFormId;
    }
}
