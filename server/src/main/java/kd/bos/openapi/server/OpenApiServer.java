/*
 * Boots a local OpenAPI host. start fixes the default account and tenant as system properties and
 * registers that account, starts local servers for any unset resource-server URLs, and runs the
 * flow-limit setup and the job scheduler. It then starts Jetty with the classpath web app and sets
 * domain.contextUrl from the actually bound port. main calls start and blocks on join.
 */
package kd.bos.openapi.server;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.gateway.GatewayFilter;
import kd.bos.gateway.res.ApiResourceServer;
import kd.bos.gateway.res.ThirdAppApplyServer;
import kd.bos.open.res.service.impl.ThirdAppApplyClientServiceImpl;
import kd.bos.openapi.base.limit.TenantLimitFlowRuleConfigService;
import kd.bos.openapi.form.plugin.cloudUpdate.service.ApiResourceServiceFactory;
import kd.bos.schedule.executor.JobScheduler;

/**
 * 启动：在 127.0.0.1 上用 Jetty 运行 web 应用（WEB-INF/web.xml），上下文 /ierp。
 * 端口取系统属性 server.port（默认 8080，0 为任一空闲端口），默认数据中心取 server.accountId / server.tenantId。
 * 未配置 OpenApi.ResourceServerUrl 时，在本机启动三方应用申请资源服务器的替身并以它的地址为该配置；
 * 未配置 OpenApi.ApiResourceServerUrl 时，同样启动云端API资源服务的替身；
 * 未配置 domain.contextUrl（界面给出的本服务地址）时以所启动的地址为它。
 */
public class OpenApiServer {

    public static final String CONTEXT_PATH = "/ierp";

    public static void main(String[] args) throws Exception {
        // Integer.getInteger reads the server.port system property, defaulting to 8080.
        Server server = start(Integer.getInteger("server.port", 8080));
        // getPort reports the bound port, which differs from the requested one when 0 is used.
        System.out.println("OpenAPI server started: http://127.0.0.1:" + getPort(server) + CONTEXT_PATH);
        server.join();
    }

    public static Server start(int port) throws Exception {
        // Reading and then writing back the same properties pins the defaults, so later readers of
        // ACCOUNT_ID and TENANT_ID see 100001 and openapi when nothing was set.
        String accountId = System.getProperty(GatewayFilter.ACCOUNT_ID, "100001");
        String tenantId = System.getProperty(GatewayFilter.TENANT_ID, "openapi");
        System.setProperty(GatewayFilter.ACCOUNT_ID, accountId);
        System.setProperty(GatewayFilter.TENANT_ID, tenantId);
        AccountUtils.addAccount(new Account(accountId, tenantId));
        // Only an unset property starts the local server, and the URL returned by start(0) becomes
        // the setting, so an explicit value always wins.
        if (System.getProperty(ThirdAppApplyClientServiceImpl.SERVER_URL) == null) {
            System.setProperty(ThirdAppApplyClientServiceImpl.SERVER_URL, ThirdAppApplyServer.start(0));
        }
        if (System.getProperty(ApiResourceServiceFactory.SERVER_URL) == null) {
            System.setProperty(ApiResourceServiceFactory.SERVER_URL, ApiResourceServer.start(0));
        }
        // 主机启动时的启动项：按租户配置限流规则，开始调度作业
        TenantLimitFlowRuleConfigService.initConfig();
        JobScheduler.start();

        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath(CONTEXT_PATH);
        // Web content is read from /webapp on the classpath rather than from a directory.
        webapp.setBaseResource(Resource.newClassPathResource("/webapp"));
        // Parent-first class loading makes the web app use the launcher's classes, so it shares
        // the static state set up above.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        if (System.getProperty("domain.contextUrl") == null) {
            System.setProperty("domain.contextUrl", "http://127.0.0.1:" + getPort(server) + CONTEXT_PATH);
        }
        return server;
    }

    public static int getPort(Server server) {
        // A Server built from an InetSocketAddress gets one ServerConnector, so the cast holds;
        // getLocalPort is the bound port once the server has started.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}
