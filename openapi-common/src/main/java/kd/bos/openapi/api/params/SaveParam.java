/*
 * Being a LinkedHashMap, it keeps options in insertion order.
 */
package kd.bos.openapi.api.params;

import java.util.LinkedHashMap;

/**
 * 保存参数：操作选项名与值，执行保存时传给操作
 */
public class SaveParam extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = -3317846505963241652L;
}
