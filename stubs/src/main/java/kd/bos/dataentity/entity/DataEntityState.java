// Stand-in for the host platform: paging state of the entries of a data entity.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DataEntityState {

    private final Map<String, int[]> entryPages = new HashMap<>();

    private int[] page(String entryKey) {
        return entryPages.computeIfAbsent(entryKey.toLowerCase(), k -> new int[3]);
    }

    public void setEntryRowCount(String entryKey, int count) {
        page(entryKey)[0] = count;
    }

    public void setEntryStartRowIndex(String entryKey, int index) {
        page(entryKey)[1] = index;
    }

    public void setEntryPageSize(String entryKey, int size) {
        page(entryKey)[2] = size;
    }
}
