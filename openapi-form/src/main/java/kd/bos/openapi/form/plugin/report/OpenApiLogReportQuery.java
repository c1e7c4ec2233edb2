/*
 * Builds one aggregate SQL query over call statistics, joined to third-party apps, API services
 * and business apps, and picks the grouping columns from the type parameter. Every result keeps
 * the same seven label columns so the report layout stays fixed, with non-grouped ones selected as
 * NULL. Sums of calls, successes, failures and time cost follow, and the query runs on the log
 * route.
 */
package kd.bos.openapi.form.plugin.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.openapi.common.util.DataUtil;

/**
 * 统计日志报表的数据：调用统计（openapi_statdata）按查询参数 type 分组汇总。
 * 0 按第三方应用与API，1 按API，其他或没有时按天；不参与分组的列为空
 */
public class OpenApiLogReportQuery extends AbstractReportListDataPlugin {

    /**
     * Each pair is the source expression and its output alias. Reordering the pairs changes the
     * index ranges used below.
     */
    private static final String[][] COLUMNS = {{"s.fthirdid", "thirdid"}, {"t.fname", "thirdname"}, {"s.fapiid", "apiid"},
            {"a.fname", "apiname"}, {"a.fapiservicetype", "apiservicetype"}, {"p.fname", "appname"}, {"s.fstatdate", "\"date\""}};

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        Object type = queryParam.getCustomParam().get("type");
        // A missing type falls to day grouping. Any value other than 0 or 1 also does.
        int group = type == null ? 2 : DataUtil.i(type);
        // 分组列的下标范围：第三方应用与API 0-5，API 2-5，天 6
        int from = group == 0 ? 0 : group == 1 ? 2 : 6;
        int to = group == 0 || group == 1 ? 5 : 6;
        List<String> select = new ArrayList<>();
        List<String> groupBy = new ArrayList<>();
        for (int i = 0; i < COLUMNS.length; i++) {
            boolean grouped = i >= from && i <= to;
            // For type 1, thirdid and thirdname become NULL, columns 2 to 5 are selected and
            // grouped, and date is NULL.
            select.add((grouped ? COLUMNS[i][0] : "NULL") + " AS " + COLUMNS[i][1]);
            if (grouped) {
                groupBy.add(COLUMNS[i][0]);
            }
        }
        // GROUP BY and ORDER BY share one list. date and count are quoted because they are
        // reserved words in SQL.
        String sql = "SELECT " + String.join(", ", select) + ", SUM(s.fcallcount) AS \"count\", SUM(s.fsuccesscount) AS successcount,"
                + " SUM(s.ffailcount) AS failcount, SUM(s.ftimecost) AS timecost FROM t_openapi_statdata s"
                + " LEFT JOIN t_open_3rdapps t ON t.fid = s.fthirdid LEFT JOIN t_open_apiservice a ON a.fid = s.fapiid"
                + " LEFT JOIN t_meta_bizapp p ON p.fid = a.fappid GROUP BY " + String.join(", ", groupBy)
                + " ORDER BY " + String.join(", ", groupBy);
        // No parameters are bound. The SQL is assembled only from constant fragments.
        return DB.queryDataSet(OpenApiLogReportQuery.class.getName(), DBRoute.log, sql, new Object[0]);
    }
}
