/*
 * Turns the rows of an entity's filter entry into a FilterBuilder for that entity, adding them in
 * row order. Each row's compare text must name a CompareTypeEnum constant. Its value is either a
 * ${name} placeholder for a request variable or a constant parsed from JSON. buildFilter runs
 * once, after all rows are added.
 */
package kd.bos.openapi.form.plugin.filter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 由接口的查询条件分录构建过滤条件：比较变量（请求参数）显示为 ${变量}，比较常量为其json值
 */
public class FilterBuilderUtil {

    /**
     * 已构建的过滤条件构造器；没有条件行时其过滤条件为 null
     */
    public static FilterBuilder getFilterBuilder(String entityNumber, DynamicObjectCollection filterRows) {
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber));
        for (DynamicObject row : filterRows) {
            String compare = row.getString("filter_compare");
            CompareTypeEnum compareType;
            try {
                // valueOf is case-sensitive and throws for null or unknown names. Both cases
                // become a Data_Invalid error that names the column and the compare text.
                compareType = CompareTypeEnum.valueOf(compare);
            } catch (RuntimeException e) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("条件字段 %1$s 不支持比较方式 %2$s。",
                        "FilterBuilderUtil_0", ResSystemType.FORM_PLUGIN.getType()), row.getString("filter_column"), compare);
            }
            String variable = row.getString("filter_value");
            String constant = row.getString("filter_constant");
            // A variable takes precedence over a constant: variable billno gives "${billno}".
            // Otherwise a constant such as 5 is parsed as JSON, and both empty gives null.
            Object value = StringUtil.isNotEmpty(variable) ? "${" + variable + "}"
                    : StringUtil.isEmpty(constant) ? null : JsonUtil.parseJson(constant);
            builder.addFilterRow(row.getString("filter_left_bracket"), row.getString("filter_column"), compareType, value,
                    row.getString("filter_right_bracket"), row.getString("filter_link"));
        }
        // Building once after the loop lets brackets and links across rows combine into one
        // condition. With no rows, the resulting filter is null.
        builder.buildFilter();
        return builder;
    }
}
