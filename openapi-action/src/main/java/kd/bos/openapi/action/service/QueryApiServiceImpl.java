/*
 * Pages through bills matching the request's condition. All matching pks are fetched in the
 * requested order, the requested page is cut from that list, and only those bills are loaded with
 * the selected fields. Each bill becomes either a serialized map of the whole object or a map that
 * readRow builds from the selected property paths.
 */
package kd.bos.openapi.action.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.EntryProp;
import kd.bos.openapi.action.util.ApiFilterBuilder;
import kd.bos.openapi.action.util.ApiServiceUtil;
import kd.bos.openapi.api.QueryApiService;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.params.ApiQueyParam;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询服务：按请求条件、接口的排序分页查询单据；每行以属性（完整路径）为键，分录为行的数组
 */
public class QueryApiServiceImpl implements QueryApiService {

    @Override
    public ApiServiceData<ApiQueryResult> invoke(ApiQueyParam param) {
        long start = System.currentTimeMillis();
        String formId = param.getFormId();
        QFilter filter = ApiFilterBuilder.build(ApiServiceUtil.getApiModel(param.getRequest()),
                ApiServiceUtil.getCondition(param.getRequest()));
        // A null filter is passed on as null rather than refused.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(formId, filter == null ? null : filter.toArray(), param.getOrderBys(), -1);
        // pageNo is 1-based. For example, pageNo 3 with pageSize 20 over 45 pks gives from 40 and
        // to 45, a five-row page. A page past the end gives an empty list.
        int from = (param.getPageNo() - 1) * param.getPageSize();
        int to = Math.min(from + param.getPageSize(), pks.size());
        List<Object> page = from >= to ? Collections.emptyList() : pks.subList(from, to);
        List<Map<String, Object>> rows = new ArrayList<>(page.size());
        if (!page.isEmpty()) {
            DynamicObject[] objects = BusinessDataServiceHelper.load(formId, param.getQuerySelect(),
                    new QFilter("id", "in", page).toArray(), param.getOrderBys());
            for (DynamicObject object : objects) {
                rows.add(param.isDyObjResult() ? DynamicObjectUtil.serializeToMap(object) : readRow(object, param.getSelectSet()));
            }
        }
        ApiQueryResult result = new ApiQueryResult();
        result.setFilter(filter == null ? "" : filter.toString());
        result.setTotalCount(pks.size());
        // lastPage is true when the page reaches the end of the pk list, which includes the case
        // of no results.
        result.setLastPage(to >= pks.size());
        result.setPageNo(param.getPageNo());
        result.setPageSize(param.getPageSize());
        result.setRows(rows);
        return ApiServiceData.of(true, new OpenApiResponse<>(result, null), (int) (System.currentTimeMillis() - start), null);
    }

    /**
     * 读出这些属性；分录下的属性读到分录每一行，行中以去掉分录前缀的属性为键
     */
    private Map<String, Object> readRow(DynamicObject object, Collection<String> props) {
        Map<String, Object> row = new LinkedHashMap<>();
        Map<String, List<String>> entries = new LinkedHashMap<>();
        for (String prop : props) {
            int dot = prop.indexOf('.');
            String head = dot < 0 ? prop : prop.substring(0, dot);
            if (object.getDynamicObjectType().getProperty(head) instanceof EntryProp) {
                // An entry named on its own, with no sub-property, still yields a list with one
                // empty map per row.
                List<String> children = entries.computeIfAbsent(head, k -> new ArrayList<>());
                if (dot > 0) {
                    children.add(prop.substring(dot + 1));
                }
            } else {
                // Non-entry paths are read with the full path, such as customer.number, and stored
                // under that same key.
                row.put(prop, ApiServiceUtil.plain(object.get(prop)));
            }
        }
        // Entry rows are read recursively with the remaining paths. For example, a.b.c under entry
        // a reads b.c from each row, and b may itself be an entry.
        entries.forEach((entry, children) -> row.put(entry, object.getDynamicObjectCollection(entry).stream()
                .map(it -> readRow(it, children)).collect(Collectors.toList())));
        return row;
    }
}
