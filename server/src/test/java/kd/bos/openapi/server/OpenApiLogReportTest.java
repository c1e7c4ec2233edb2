/*
 * Makes three HTTP calls: report_a once with the default token and once with a second app's token,
 * and report_b once with the second app's token. It then opens the statistics report as user 1 and
 * switches its listbox between the day, api and 3rd views, checking each view's summed counts.
 * Rows are compared as sorted strings, so row order does not matter.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.host.FormHost;

/**
 * 调用统计报表（openapi_statdata_report）：接口经http调用后，按天、按API、按第三方应用与API汇总
 */
class OpenApiLogReportTest {

    @Test
    void reportSumsCallsByDayApiAndApp() throws Exception {
        ApiFixture.saveApi("report_a", "/v2/test/report/a", "1", "1");
        ApiFixture.saveApi("report_b", "/v2/test/report/b", "1", "1");
        // The second app makes two of the three calls; the default token's app appears as pipe_app
        // in the 3rd view.
        String other = ApiFixture.accessToken(ApiFixture.createApp("report_app"));
        call("/v2/test/report/a", "access_token", ApiFixture.accessToken());
        call("/v2/test/report/a", "access_token", other);
        call("/v2/test/report/b", "access_token", other);
        // The report is opened under user 1, placed in the thread's request context before
        // FormHost.open.
        RequestContext context = new RequestContext();
        context.setCurrUserId(1L);
        RequestContext.set(context);

        FormHost report = FormHost.open("openapi_statdata_report", null);
        // The day view gives a single row holding the total of 3 calls.
        assertEquals(List.of("3"), columns(report.reportRows(), "count"));
        assertEquals("day", ((Listbox) report.control("listboxap")).getActiveItem());

        report.clickListbox("listboxap", "api");
        assertEquals(List.of("report_a 2", "report_b 1"), columns(report.reportRows(), "apiname", "count"));
        // The api view carries no third-party name, and in the 3rd view the date is empty in turn.
        assertEquals(null, report.reportRows().get(0).get("thirdname"));
        report.clickListbox("listboxap", "3rd");
        assertEquals(List.of("pipe_app report_a 1", "report_app report_a 1", "report_app report_b 1"),
                columns(report.reportRows(), "thirdname", "apiname", "count"));
        assertEquals(null, report.reportRows().get(0).get("date"));
    }

    private static List<String> columns(List<Row> rows, String... names) {
        // Joins the named columns of each row with spaces and sorts the strings, e.g. a row for
        // report_a with count 2 becomes "report_a 2".
        return rows.stream().map(r -> String.join(" ", Arrays.stream(names).map(r::getString).toList()))
                .sorted().toList();
    }

    private static void call(String url, String... headers) throws Exception {
        // Posts straight to /kapi with the given headers; on a non-200 status the body becomes the
        // failure message.
        HttpResponse<String> response = TestServer.send("POST", "/kapi" + url, "{}", headers);
        assertEquals(200, response.statusCode(), response.body());
    }
}
