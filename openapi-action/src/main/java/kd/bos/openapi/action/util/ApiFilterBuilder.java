/*
 * Turns an API's configured filter rows plus the request data into one QFilter. build first maps
 * each request property to its parameter name. It then walks the rows in order, builds each row's
 * condition with condition() and folds it into a running filter with join(). A stack saves the
 * outer filter and its pending link at every "(" and restores them at every ")". A row whose
 * condition is null drops out without breaking the chain, because join keeps whichever side is
 * non-null.
 */
package kd.bos.openapi.action.util;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.model.ApiRequestModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;

/**
 * 按接口的查询条件（filter_entity）与请求参数构建过滤条件。每行：条件字段、比较方式、比较变量
 * （请求参数对应的属性，取该参数的值）或比较常量（JSON），左右括号与和下一行的连接（and/or）。
 * 变量没有传值或值为"*"的条件不参与过滤。
 */
public class ApiFilterBuilder {

    /**
     * Maps the stored compare codes, looked up in upper case, to QFilter operators; any other code
     * is rejected as a bad request.
     */
    private static final Map<String, String> COMPARES = new HashMap<>();

    static {
        COMPARES.put("EQUAL", "=");
        COMPARES.put("NOTEQUAL", "!=");
        COMPARES.put("GREATER", ">");
        COMPARES.put("GREATEROREQUAL", ">=");
        COMPARES.put("LESS", "<");
        COMPARES.put("LESSOREQUAL", "<=");
        COMPARES.put("LIKE", "like");
        COMPARES.put("NOTLIKE", "not like");
        COMPARES.put("IN", "in");
        COMPARES.put("NOTIN", "not in");
        COMPARES.put("ISNULL", "is null");
        COMPARES.put("ISNOTNULL", "is not null");
    }

    /**
     * 没有生效的条件时为 null
     */
    public static QFilter build(ApiModel api, Map<String, Object> data) {
        // Filter variables name request properties, so this maps property name to parameter name
        // to find the value in the request data.
        Map<String, String> params = new HashMap<>();
        for (ApiRequestModel model : api.getRequestList()) {
            if (StringUtil.isNotEmpty(model.getPropName())) {
                params.put(model.getPropName(), model.getParamName());
            }
        }
        Deque<Object[]> groups = new ArrayDeque<>();
        QFilter current = null;
        String link = "and";
        for (DynamicObject row : api.getApi().getDynamicObjectCollection("filter_entity")) {
            // Each "(" pushes the filter built so far and the link that will join it to the group,
            // then starts the group empty. Example: row A with "(" and link or, row B with ")" and
            // link and, then row C, give (A or B) and C.
            for (int i = count(row.getString("filter_left_bracket"), '('); i > 0; i--) {
                groups.push(new Object[] {current, link});
                current = null;
                link = "and";
            }
            current = join(current, condition(row, data, params), link);
            // Each ")" joins the group onto the saved outer filter with the saved link; a ")" with
            // no open group is ignored.
            for (int i = count(row.getString("filter_right_bracket"), ')'); i > 0 && !groups.isEmpty(); i--) {
                Object[] outer = groups.pop();
                current = join((QFilter) outer[0], current, (String) outer[1]);
            }
            // A row's link joins it to the next row, so the last row's link has no effect.
            link = row.getString("filter_link");
        }
        return current;
    }

    private static QFilter condition(DynamicObject row, Map<String, Object> data, Map<String, String> params) {
        String column = row.getString("filter_column");
        String compare = row.getString("filter_compare");
        String cp = compare == null ? null : COMPARES.get(compare.toUpperCase());
        if (cp == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("条件字段 %1$s 不支持比较方式 %2$s。",
                    "ApiFilterBuilder_0", "bos-open-action"), column, compare);
        }
        // "is null" and "is not null" take no value, so they apply even when the request sends
        // nothing.
        if (cp.startsWith("is")) {
            return new QFilter(column, cp, null);
        }
        Object value;
        String variable = row.getString("filter_value");
        if (StringUtil.isNotEmpty(variable)) {
            value = data.get(params.get(variable));
        } else {
            String constant = row.getString("filter_constant");
            value = StringUtil.isEmpty(constant) ? null : JsonUtil.parseJson(constant);
        }
        if (value == null || "*".equals(value)) {
            return null;
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            // A list or array value turns = into in and != into not in; for example [1,2] with
            // EQUAL gives in (1,2).
            cp = "=".equals(cp) ? "in" : "!=".equals(cp) ? "not in" : cp;
        } else if (cp.endsWith("like")) {
            // A single like value matches anywhere: ab becomes %ab%.
            value = "%" + value + "%";
        }
        return new QFilter(column, cp, value);
    }

    private static QFilter join(QFilter left, QFilter right, String link) {
        if (left == null || right == null) {
            return left == null ? right : left;
        }
        return "or".equalsIgnoreCase(link) ? left.or(right) : left.and(right);
    }

    private static int count(String text, char c) {
        return text == null ? 0 : (int) text.chars().filter(it -> it == c).count();
    }
}
