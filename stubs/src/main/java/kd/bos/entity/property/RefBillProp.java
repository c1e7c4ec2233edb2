// Stand-in for the host platform: a field that refers to a bill, held like base data.
package kd.bos.entity.property;

public class RefBillProp extends BasedataProp {

    public String getBillEntityId() {
        return getBaseEntityId();
    }
}
