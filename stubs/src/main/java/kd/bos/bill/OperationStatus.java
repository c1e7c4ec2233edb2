// Stand-in for the host platform: the state a card opens in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT
}
