/*
 * Without an override, preHandleRequestData returns its argument as is; overriding it lets an
 * implementation replace or edit the rows.
 */
package kd.bos.openapi.api.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 删除分录行接口插件
 */
public interface ApiDeleteEntryRowsPlugin extends ApiPlugin {

    /**
     * 执行前处理请求数据（键为业务对象属性），返回要执行的数据
     */
    default List<Map<String, Object>> preHandleRequestData(List<Map<String, Object>> dataList) {
        return dataList;
    }
}
