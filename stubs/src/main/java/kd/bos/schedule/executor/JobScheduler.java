// Stand-in for the host platform: the scheduler. A job is a row of sch_job (task class, period in
// seconds); start() runs every enabled job once a period, runJob runs one now. A job runs in every
// data centre, with that data centre's request context bound to the thread.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tenant.TenantInfo;

public class JobScheduler {

    private static final Log log = LogFactory.getLog(JobScheduler.class);
    private static final String JOB = "sch_job";
    private static ScheduledExecutorService executor;

    public static synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "JobScheduler");
            thread.setDaemon(true);
            return thread;
        });
        for (DynamicObject job : QueryServiceHelper.query(JOB, "number,period", new QFilter[]{new QFilter("enable", "=", "1")})) {
            String number = job.getString("number");
            long period = job.getLong("period");
            executor.scheduleAtFixedRate(() -> {
                try {
                    runJob(number);
                } catch (RuntimeException e) {
                    log.error("Job " + number + " failed.", e);
                }
            }, period, period, TimeUnit.SECONDS);
        }
    }

    public static void runJob(String number) {
        DynamicObject job = QueryServiceHelper.queryOne(JOB, "taskclassname", new QFilter[]{new QFilter("number", "=", number)});
        if (job == null) {
            throw new KDException("Job " + number + " does not exist.");
        }
        for (TenantInfo tenant : AccountUtils.getAllTenantsByCurrentEnv()) {
            for (Account account : AccountUtils.getAllAccounts(tenant.getId())) {
                try (AutoCloseable context = new RequestContextInfo(account.getTenantId(), account.getAccountId()).setupThreadRequestContext()) {
                    AbstractTask task = (AbstractTask) Class.forName(job.getString("taskclassname")).getDeclaredConstructor().newInstance();
                    // Execute gets an empty map here, whereas the platform's scheduler passes the
                    // parameters configured on the job.
                    task.execute(RequestContext.get(), new HashMap<>());
                } catch (Exception e) {
                    throw e instanceof KDException ? (KDException) e : new KDException("Job " + number + " failed.", e);
                }
            }
        }
    }
}
