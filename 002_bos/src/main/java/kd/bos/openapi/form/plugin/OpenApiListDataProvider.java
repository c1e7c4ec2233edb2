package kd.bos.openapi.form.plugin;

import kd.bos.mvc.list.ListDataProvider;

/**
 * API列表的数据提供者：按列表的字段、过滤与排序取 openapi_apilist 的行
 */
public class OpenApiListDataProvider extends ListDataProvider {
}
