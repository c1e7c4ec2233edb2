/*
 * Scheduled task that deletes old OpenAPI log rows in two independent passes, each wrapped in its
 * own try/catch so that a failure in one still lets the other run. First, rows in
 * openapi_log_detail are deleted through LogORM when their opdate is older than the system
 * parameter fulllog_days (default 5). Second, rows in t_openapi_log_data are deleted through the
 * log DB route, using a cutoff from api_log_days (default 30). The second pass is skipped when the
 * data center reports Elasticsearch storage for the current tenant and account.
 */
package kd.bos.openapi.base.task;

import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.logorm.datasource.dc.MCApi;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

/**
 * OPENAPI日志定时清理任务
 */
public class OpenApiFullLogCleanTask extends AbstractTask {
	private static final Log log = LogFactory.getLog(OpenApiFullLogCleanTask.class);
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		//清理文本日志（logdb）
		cleanFullLog();
		//清理轻量日志
		cleanApiLog();

	}

	private void cleanFullLog(){
		OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_log_level", "summary");
		// The value is parsed inside the try below, so a non-numeric setting raises
		// NumberFormatException there and is only logged.
		String fulllog_days = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("fulllog_days", "5");
		try {
			LogORM logORM = LogORM.create();
			//采用getDateWithoutHour方法清除小时和分钟，精确到天
			Date timeBeforeNDay = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -Integer.parseInt(fulllog_days)));
			// Example: with 5 days and a run on the 10th at 14:00, the cutoff is midnight on the
			// 5th, and only rows dated before that day are removed.
			QFilter[] qFilters = new QFilter[]{new QFilter("opdate", "<",timeBeforeNDay)};
			//数据操作大文本表：批量删除超过系统设置天数的大文本数据
			int count = logORM.delete("openapi_log_detail", qFilters);
			log.info(String.format("OpenApi大文本日志清理任务执行成功,清理了 %s 条记录。", count));
		} catch (Exception e) {
			log.error("OpenApi大文本日志清理定时任务执行失败", e);
		}
	}

	private void cleanApiLog(){
		String accountId;
		RequestContext requestContext = RequestContext.get();
		String currTenantId = requestContext.getTenantId();
		//数据中心尝试使用ES存储
		accountId=requestContext.getAccountId();
		// When Elasticsearch storage is enabled, the method returns before the timing log, so no
		// elapsed time is reported.
		if(MCApi.create().enableElastic(currTenantId,accountId)){//启用数据中心存储
			log.info("OpenApi 调用日志使用ES存储，结束定时任务");
			return;
		}
		String api_log_days = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_log_days", "30");
		log.info("OpenApi 调用日志保存天数 =="  + api_log_days);
		long starTime = System.currentTimeMillis();
		try {
			//保留天数之前的时间点，精确到天
			Date timeBeforeNDay = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -Integer.parseInt(api_log_days)));
			//查询所有需要删除的日志日期+15天的最小日期，如果日期小于当前日期-天数 则使用此日期
			String querySql = "select min(fopdate) from t_openapi_log_data ";
			// The cutoff is the earlier of the retention date and the oldest fopdate plus 15 days.
			// This limits one run to about 15 days of rows. Example: the oldest row is Jan 1 and
			// retention gives Mar 1, so the cutoff is Jan 16.
			Date dateBefore = DB.query(DBRoute.log, querySql, rs -> {
				Date minDate = timeBeforeNDay;
				while (rs.next()){
					Date date = rs.getDate(1);
					Date dateAdd = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(date, Calendar.DAY_OF_YEAR, 15));
					minDate = DateUtil.getMinDate(timeBeforeNDay,dateAdd);
				}
				return minDate;
			});
			log.info("OpenApi 调用日志清理定时任务 需要删除日志的时间点是== "  + dateBefore);
			String delSql = "DELETE from t_openapi_log_data where fopdate < ?";
			// The single placeholder is bound to dateBefore as a SQL DATE.
			DB.execute(DBRoute.log,delSql,new SqlParameter[]{new SqlParameter(":FTime", Types.DATE, dateBefore)});
		} catch (Exception e) {
			log.error("OpenApi 调用日志清理定时任务执行失败",e);
		}finally {
			// Runs on both success and failure, logging elapsed milliseconds.
			log.info("OpenApi 调用日志清理定时任务执行耗费时间== " + (System.currentTimeMillis() - starTime));
		}
	}
}
