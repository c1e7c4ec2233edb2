// Stand-in for the host platform: application parameters, kept per data centre in this process.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<List<Object>, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    /** A copy of the saved parameters, or null when none were saved. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> saved = PARAMS.get(List.of(RequestContext.get().getAccountId(), param));
        return saved == null ? null : new HashMap<>(saved);
    }

    public static void saveAppParameter(String viewType, Long orgId, Long actBookId, String appId, Map<String, Object> params) {
        PARAMS.put(List.of(RequestContext.get().getAccountId(), new AppParam(appId, viewType, orgId, actBookId)), new HashMap<>(params));
    }
}
