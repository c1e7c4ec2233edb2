// Stand-in for the host platform: the key of an application's parameters (app, view type, org, book).
package kd.bos.entity.param;

import java.util.Arrays;

public class AppParam {

    private final Object[] key;

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.key = new Object[] {appId, viewType, orgId, actBookId};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppParam && Arrays.equals(key, ((AppParam) o).key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }
}
