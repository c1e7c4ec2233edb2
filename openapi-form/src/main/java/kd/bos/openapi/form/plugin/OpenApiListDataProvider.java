package kd.bos.openapi.form.plugin;

import kd.bos.mvc.list.ListDataProvider;

/**
 * 接口列表的数据：按列表的实体、字段、过滤条件与排序读取（平台的默认方式）
 */
public class OpenApiListDataProvider extends ListDataProvider {
}
