/*
 * Seeds retention settings and dated log rows, runs the openapi_fulllog_clean job twice, and
 * checks which rows survive. Each row's url holds its age in days.
 */
package kd.bos.openapi.base.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.schedule.executor.JobScheduler;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 日志清理作业（调度的作业数据 openapi_fulllog_clean）：按保留天数删除调用日志与日志明细
 */
class OpenApiFullLogCleanTaskTest {

    @Test
    void scheduledCleanDeletesLogsBeforeTheCutOff() {
        AccountUtils.addAccount(new Account("100001", "openapi"));
        // api_log_days governs openapi_log_data and fulllog_days governs openapi_log_detail, as
        // the assertions below bear out.
        parameter("api_log_days", "30");
        parameter("fulllog_days", "5");
        for (int days : new int[]{100, 40, 20}) {
            log("openapi_log_data", days);
        }
        for (int days : new int[]{6, 4}) {
            log("openapi_log_detail", days);
        }

        JobScheduler.runJob("openapi_fulllog_clean");
        // 截止为最早日志那天加15天（85天前）与30天前中较早的：40天前的还在
        assertEquals(List.of("40", "20"), urls("openapi_log_data"));
        // Details older than 5 days go in one run: the 6-day row is removed and the 4-day row is
        // kept.
        assertEquals(List.of("4"), urls("openapi_log_detail"));

        // On the second run the oldest log is 40 days old, so oldest plus 15 days is 25 days ago,
        // and the earlier of that and 30 days ago is 30 days ago. The 40-day log goes and the
        // 20-day one stays.
        JobScheduler.runJob("openapi_fulllog_clean");
        assertEquals(List.of("20"), urls("openapi_log_data"));
    }

    private static void parameter(String key, String value) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("openapi_common_config");
        config.set("common_key", key);
        config.set("common_value", value);
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    private static void log(String entity, int daysAgo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(entity);
        log.set("url", String.valueOf(daysAgo));
        log.set("opdate", DateUtil.getDateAdd(new Date(), 6, -daysAgo));
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * Ordered by opdate, so rows come back oldest first, matching the expected lists.
     */
    private static List<String> urls(String entity) {
        return QueryServiceHelper.query(entity, "url", null, "opdate").stream().map(row -> row.getString("url")).collect(Collectors.toList());
    }
}
