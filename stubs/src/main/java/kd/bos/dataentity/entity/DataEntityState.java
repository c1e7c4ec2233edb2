// Stand-in for the host platform: paging state of the entries of a data entity (nothing here reads it back).
package kd.bos.dataentity.entity;

public class DataEntityState {

    public void setEntryRowCount(String entryKey, int count) {
    }

    public void setEntryStartRowIndex(String entryKey, int index) {
    }

    public void setEntryPageSize(String entryKey, int size) {
    }
}
