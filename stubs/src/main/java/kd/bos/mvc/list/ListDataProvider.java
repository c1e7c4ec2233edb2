// Stand-in for the host platform: reads the rows of a list: the selected fields of the records of
// its entity that pass its filters, in its order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {

    private MainEntityType entityType;
    private String selectFields = "id";
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private final QueryResult queryResult = new QueryResult();

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    /** limit < 0: every row from start. */
    public DynamicObjectCollection getData(int start, int limit) {
        QFilter[] filters = qFilters.toArray(new QFilter[0]);
        DynamicObjectCollection all = QueryServiceHelper.query(entityType.getName(), selectFields, filters, orderByExpr);
        queryResult.setBillDataCount(all.size());
        queryResult.setDataCount(all.size());
        DynamicObjectCollection rows = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        int end = limit < 0 ? all.size() : Math.min(all.size(), start + limit);
        for (int i = Math.max(0, start); i < end; i++) {
            rows.add(all.get(i));
        }
        return rows;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }
}
