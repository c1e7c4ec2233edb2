/*
 * Runs API test cases from a list view. Toolbar clicks first check the selection (one to twenty
 * rows) and that the unit-test third-party app exists. Each selected case is then loaded, and its
 * request is built from its parameter rows, sent with an access token through Apache HttpClient,
 * and timed. The status header, the body and the case's assertion rules decide pass or fail. The
 * result is written onto the case and into one test record whose bill number is the case number
 * plus "_record". The test-record operation later finds that record by this bill number, and
 * deleting cases first deletes their records. apiTest and urlFormart are public; with isForm true,
 * apiTest returns the saved record instead of showing a success notice.
 */
package kd.bos.openapi.form.plugin.test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.OpenApiTestApiPlugin;
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Extends the tree list plugin, so the list's item clicks, operations and confirm callbacks arrive
 * through the overridden hooks below; the class holds only static constants and keeps no state
 * between events.
 */
public class OpenApiTestCaseListPlugin extends AbstractTreeListPlugin {

    private static final Log log = LogFactory.getLog(OpenApiTestApiPlugin.class);

    private static final String ID = "id";
    private static final String BTN_DOTEST = "dotest";
    private static final String TBLDEL = "delete";
    private static final String BTN_APIDATA = "apidata";

    /**
     * Milliseconds; getRequestConfig uses it for the connect, connection-pool wait and socket
     * timeouts alike.
     */
    private static final Integer TIME_OUT = 60000;

    /**
     * The value "0" in this API field marks a GET request; every other value is sent as POST.
     */
    private static final String HTTPMETHOD = "httpmethod";

    /**
     * In this API field, "2" selects custom-service handling and "3" the script form; any other
     * value is treated as an operation service.
     */
    private static final String APISERVICETYPE = "apiServiceType";

    /**
     * Serves both as the operation key handled in afterDoOperation and as the test-case field that
     * apiTest and checkAssertionsRules set to "0" for pass or "1" for fail.
     */
    private static final String KEY_TESTRECORD = "testrecord";

    private static final String KEY_BILLLISTAP = "billlistap";

    private static final String KEY_BILLNO = "billno";

    private static final String KEY_NUMBER = "number";

    private static final String KEY_TESTCASE = "testcase";

    private static final String KEY_API = "api";

    private static final String KEY_BD_TYPE = "bd_type";

    private static final String KEY_BD_TEXT_TAG = "bd_text_tag";

    private static final String KEY_URLFORMAT = "urlformat";

    /**
     * Record field holding "0" for pass and "1" for fail; the assertion checks only ever move it
     * to "1".
     */
    private static final String KEY_TESTRESULT = "testresult";

    private static final String KEY_TESTFAILREASON = "testfailreason";

    private static final String KEY_RESPONSEPARAM = "responseparam";

    private static final String KEY_REQUESTPARAM = "requestparam";

    private static final String KEY_EXECUTIONTIME = "executiontime";

    private static final String KEY_CREATOR = "creator";

    private static final String KEY_CREATETIME = "createtime";

    private static final String KEY_HTTPSTATUS = "httpstatus";

    private static final String KEY_TESTTIME = "testtime";

    private static final String KEY_URLPARAMENTRYENTITY = "urlparamentryentity";

    private static final String KEY_BODYENTRYENTITY = "bodyentryentity";

    private static final String KEY_URLPARAMVALUE = "urlparamvalue";

    private static final String KEY_URLPARAMKEY = "urlparamkey";

    private static final String KEY_PARAMKEY = "paramkey";

    private static final String KEY_PARAMVALUE = "paramvalue";

    private static final String KEY_HTTPCODEENTRYENTITY = "httpcodeentryentity";

    private static final String KEY_HTTPCODE = "httpcode";

    private static final String KEY_ISHTTPCODECHECK = "ishttpcodecheck";

    private static final String KEY_TIMEOUTCHECK = "timeoutcheck";

    /**
     * The response-time assertion runs only when this case field is "1" and timeoutcheck is on.
     */
    private static final String KEY_TIMELIMIT_BASIS = "timelimit_basis";

    private static final String KEY_TIMELIMIT = "timelimit";

    private static final String KEY_RESPONSEBODY = "responsebody";

    private static final String KEY_MUSTCONTAIN = "mustcontain";

    private static final String KEY_RESPKEY = "respkey";

    private static final String KEY_TYPECHECK = "typecheck";

    private static final String KEY_DATATYPE = "datatype";

    private static final String KEY_CONTENTCHECK = "contentcheck";

    private static final String KEY_COMPARETYPE = "comparetype";

    /**
     * Expected value for a content check; contentToMap quotes it with the response key into a
     * "key":"value" fragment.
     */
    private static final String KEY_EX_RESULTS = "ex_results";


    private static final String MESSAGE = "message";

    private static final String ACCESS_TOKEN = "accessToken";

    private static final String CONTENT_TYPE = "Content-Type";

    private static final String DATA = "data";

    /**
     * Entity of saved test results; each record's billno is the case number plus "_record", which
     * is how afterDoOperation finds it.
     */
    private static final String FORM_OPENAPI_TEST_RECORD = "openapi_test_record";

    private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When the system property env.type equals "prod", the run-test button is hidden; any
        // other value, or no value, leaves it shown.
        String envType = System.getProperty("env.type");
        if ("prod".equals(envType)) {
            this.getView().setVisible(Boolean.FALSE, BTN_DOTEST);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Both the run-test and the open-API buttons need one to twenty selected rows, and the
        // open-API button needs exactly one. Setting cancel stops itemClick from firing for that
        // click.
        if (BTN_DOTEST.equals(evt.getItemKey()) || BTN_APIDATA.equals(evt.getItemKey())) {
            if (this.getSelectedRows().size() <= 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请勾选测试用例。", "OpenApiTestCaseListPlugin_0",
                                BOS_OPEN_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
            } else if (this.getSelectedRows().size() > 20) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择20条以内用例测试。", "OpenApiTestCaseListPlugin_20",
                                BOS_OPEN_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
            } else {
                if (BTN_APIDATA.equals(evt.getItemKey()) && this.getSelectedRows().size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选1条测试用例。", "OpenApiTestCaseListPlugin_21",
                            BOS_OPEN_FORMPLUGIN, new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // When the check returns "no3rdApp", the click is cancelled and a confirm dialog
                // with callback id "apitest" asks to create the app. On "hasSelf3rdApp", the click
                // is cancelled with a message. Any other result lets the click reach itemClick.
                OpenApiTestUtil util = new OpenApiTestUtil();
                if ("no3rdApp".equals(util.checkIsHasApitest3rdApp())) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("apitest", this);
                    this.getView().showConfirm(ResManager.loadKDString("API测试请求创建第三方应用（openapi_unittest）", "OpenApiFormPlugin_89", BOS_OPEN_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                    evt.setCancel(true);
                } else if ("hasSelf3rdApp".equals(util.checkIsHasApitest3rdApp())) {
                    this.getView().showMessage(ResManager.loadKDString("第三方应用（openapi_unittest）已存在，请修改第三方应用编码", "OpenApiFormPlugin_90", BOS_OPEN_FORMPLUGIN, new Object[0]));
                    evt.setCancel(true);
                }


            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (BTN_DOTEST.equals(evt.getItemKey())) {
            this.dotest();
        } else if (BTN_APIDATA.equals(evt.getItemKey())) {
            // Opens the definition form of each selected case's API in a new main tab.
            // apiServiceType "2" picks the custom service form, "3" the script form with no
            // caption set, and any other value the operation service form.
            DynamicObject[] testCases = getAllSelectData();
            ListView view = (ListView) this.getView();
            for (DynamicObject testCase : testCases) {
                DynamicObject kapi = testCase.getDynamicObject(KEY_API);
                BaseShowParameter showParameter = new BaseShowParameter();
                // The API's own id opens the chosen form on that API record.
                showParameter.setPkId(kapi.get(ID));
                if ("2".equals(kapi.getString(APISERVICETYPE))) {
                    showParameter.setFormId(ApiServiceType.CUSTOM.getEntityName());
                    showParameter.setCaption(ResManager.loadKDString("自定义服务", "OpenApiCustomApiFormPlugin_0", BOS_OPEN_FORMPLUGIN, new Object[0]));

                } else if ("3".equals(kapi.getString(APISERVICETYPE))) {
                    showParameter.setFormId(ApiServiceType.SCRIPT.getEntityName());
                } else {
                    showParameter.setFormId(ApiServiceType.OPERATION.getEntityName());
                    showParameter.setCaption(ResManager.loadKDString("操作服务", "OpenApiFormPlugin_0", BOS_OPEN_FORMPLUGIN, new Object[0]));
                }

                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                view.showForm(showParameter);
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            // Before the list delete runs, the test records whose testcase id is among the
            // selected primary keys are deleted, so no record is left pointing at a removed case.
            if (TBLDEL.equals(operateKey)) {
                QFilter qFilter = new QFilter("testcase.id", "in", args.getListSelectedData().getPrimaryKeyValues());
                DeleteServiceHelper.delete(FORM_OPENAPI_TEST_RECORD, qFilter.toArray());
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // The record is looked up by the same billno rule apiTest uses: the current row's number
        // plus "_record". With no saved run, the user gets a no-result tip instead of a form.
        if (args.getOperateKey().equals(KEY_TESTRECORD)) {
            BillList billList = this.getControl(KEY_BILLLISTAP);
            String number = billList.getCurrentSelectedRowInfo().getNumber();
            DynamicObject record = QueryServiceHelper.queryOne(FORM_OPENAPI_TEST_RECORD, ID, new QFilter(KEY_BILLNO, "=", number + "_record").toArray());
            if (null != record) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(FORM_OPENAPI_TEST_RECORD);
                showParameter.setPkId(record.get(ID));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("暂无测试结果。", "OpenApiTestCaseListPlugin_2", BOS_OPEN_FORMPLUGIN, new Object[0]));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only the "apitest" callback is handled. On Yes, the unit-test app is created and the
        // selected cases are tested at once, whichever button raised the dialog.
        if (evt.getCallBackId().equals("apitest")) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                OpenApiTestUtil util = new OpenApiTestUtil();
                util.createUnittestApp();
                this.dotest();
            }
        }
    }

    /*
     *@description  获取所有选中行DyanmicObject
     */
    private DynamicObject[] getAllSelectData() {
        // Reloads the selected rows as full objects through the list's entity type, so their entry
        // rows and the referenced API object can be read.
        ListSelectedRowCollection rows = this.getSelectedRows();
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            pks.add(row.getPrimaryKeyValue());
        }
        BillList billList = this.getControl(KEY_BILLLISTAP);
        return BusinessDataServiceHelper.load(pks.toArray(), billList.getEntityType());
    }

    /*
     *@description  测试
     */
    private void dotest() {
        // Runs the selected cases one after another with isForm false, so each case shows its own
        // success or failure notice; the list is then refreshed to show the new pass/fail state.
        DynamicObject[] testCases = getAllSelectData();
        BillList billList = this.getControl(KEY_BILLLISTAP);
        Arrays.asList(testCases).stream().forEach(t -> this.apiTest(t, false));
        billList.refresh();
    }

    /*
     *@description 测试用例
     */
    public Object apiTest(DynamicObject testCase, boolean isForm) {
        // A case whose API has status "D" is reported and skipped; no request is sent and no
        // record is written.
        if (testCase.getDynamicObject(KEY_API).get("status").equals("D")) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("API已禁用无法调用。", "OpenApiTestCaseListPlugin_22",
                            BOS_OPEN_FORMPLUGIN, new Object[0]));
            return null;
        }
        Object preData = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = null;
        try {
            OpenApiTestUtil util = new OpenApiTestUtil();
            // If the token map lacks access_token, the run stops. The exception carries the map's
            // "request" value and ends in the catch below as a failure notice.
            Map<String, Object> map = util.getAccessTokenByAppId();
            if (null == map.get("access_token")) {
                throw new KDBizException(map.get("request").toString());
            }
            // This client is used only for POST requests; doGet opens and closes its own client.
            httpClient = HttpClientBuilder.create().build();
            // For GET, the request data is the parameter map, which later becomes the query
            // string. For POST, bd_type "1" sends the body rows as a JSON object, and any other
            // bd_type sends the free text in bd_text_tag unchanged.
            boolean isGetMethod = testCase.getDynamicObject(KEY_API).getString(HTTPMETHOD).equals("0");
            if (isGetMethod) {
                //在GET方法时，前置条件是URL后面的参数需要通过GET处理
                preData = buildPreData(testCase);
            } else {
                //在POST方法时，前置条件有BODY参数和结构体
                preData = !testCase.get(KEY_BD_TYPE).equals("1") ? testCase.get(KEY_BD_TEXT_TAG) : JsonUtil.toJsonString(buildPreData(testCase));
            }
            String fullUrl = urlFormart(isGetMethod, testCase.getDynamicObject(KEY_API).getString(KEY_URLFORMAT), preData, false);
            // The measured time covers only the request, in milliseconds, from just before sending
            // to the returned response.
            Long startTime = System.currentTimeMillis();
            response = doApiTestCase(httpClient, fullUrl, preData, isGetMethod, map.get("access_token").toString());
            Long endTime = System.currentTimeMillis();
            if (response == null) {
                throw new KDBizException(ResManager.loadKDString("接口异常。", "OpenApiTestApiPlugin_0", "bos-open-formplugin", new Object[0]));
            }
            //状态从消息头 OpenApi-Status 获取
            boolean isSuccess = false;
            // Success depends only on the OpenApi-Status header being "true", not on the HTTP
            // code. With several such headers the last one decides, and with none the run counts
            // as failed.
            Header[] status = response.getHeaders("OpenApi-Status");
            for (Header header : status) {
                if (header.getName().equals("OpenApi-Status")) {
                    isSuccess = header.getValue().equals("true");
                }
            }
            // The body is read once as text. If it is not a JSON object (plain text, or an array,
            // which fails the cast), jsonObject stays null: assertion rules are skipped and the
            // raw text is stored.
            String result = EntityUtils.toString(response.getEntity());
            JSONObject jsonObject = null;
            try {
                jsonObject = (JSONObject) JsonUtil.parseJson(result);

            } catch (Exception ex) {
                log.info(ResManager.loadKDString("测试API时，返回结果不是json对象 ", "OpenApiTestApiPlugin_3",
                        "bos-open-formplugin", new Object[0]) + ex);
            }
            // Earlier records of this case are deleted first, so after the save only the latest
            // run's record carries the case's "_record" billno.
            boolean hasRecord = QueryServiceHelper.exists(FORM_OPENAPI_TEST_RECORD, new QFilter("testcase.id", "=", testCase.get(ID)).toArray());
            if (hasRecord) {
                DeleteServiceHelper.delete(FORM_OPENAPI_TEST_RECORD, new QFilter("testcase.id", "=", testCase.get(ID)).toArray());
            }
            // The record copies the case, its API and the HTTP status code; testresult uses the
            // same "0" pass / "1" fail scheme as the case flag.
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(FORM_OPENAPI_TEST_RECORD);
            record.set("billno", testCase.getString(KEY_NUMBER) + "_record");
            record.set(KEY_TESTCASE, testCase);
            record.set(KEY_API, testCase.getDynamicObject(KEY_API));
            record.set(KEY_HTTPSTATUS, response.getStatusLine().getStatusCode());
            record.set("testresult", isSuccess ? "0" : "1");
            Object message = null;
            // For custom services (apiServiceType "2"), the message comes from the JSON body's
            // message key whenever the body parsed, even if that key is absent; otherwise it comes
            // from the URL-decoded OpenApi-Message header. Other services use a message key in the
            // body first and fall back to the header.
            if (testCase.getDynamicObject(KEY_API).getString(APISERVICETYPE).equals("2")) {

                if (null == jsonObject) {
                    Header[] messages = response.getHeaders("OpenApi-Message");

                    for (Header header : messages) {
                        if (header.getName().equals("OpenApi-Message")) {
                            message = URLDecoder.decode(header.getValue(), "UTF-8");
                        }
                    }

                } else {
                    message = jsonObject.get(MESSAGE);
                }

            } else {
                if (null != jsonObject && jsonObject.containsKey(MESSAGE)) {
                    message = jsonObject.get(MESSAGE);

                } else {
                    Header[] messages = response.getHeaders("OpenApi-Message");

                    for (Header header : messages) {
                        if (header.getName().equals("OpenApi-Message")) {
                            message = URLDecoder.decode(header.getValue(), "UTF-8");
                        }
                    }
                }
            }

            // A failed request gets a reason built from the message cut to 1000 characters. A
            // passed request starts with the "1." line, which checkAssertionsRules then extends
            // with its numbered sections.
            record.set(KEY_TESTFAILREASON, !isSuccess ? ResManager.loadKDString(String.format("1.正常请求报错 %1$s %2$s %3$s", StringUtil.substring(message, 1000), "\\r", "\\n"), "OpenApiTestCaseListPlugin_5", BOS_OPEN_FORMPLUGIN, new Object[0])
                    : String.format(ResManager.loadKDString("1.请求通过%1$s",
                    "OpenApiTestCaseListPlugin_9", BOS_OPEN_FORMPLUGIN, new Object[0]), "\\r\\n"));
            // The case's pass/fail flag starts from the status header; the assertion checks may
            // later lower it to "1".
            testCase.set(KEY_TESTRECORD, isSuccess ? "0" : "1");
            record.set(KEY_EXECUTIONTIME, endTime - startTime);
            // Parsed JSON is stored cut to 2000 characters; non-JSON text is stored whole.
            record.set(KEY_RESPONSEPARAM, null != jsonObject ? StringUtil.substring(jsonObject, 2000) : result);
            // Assertions run only for a passed request with a JSON body. Afterwards, if the case
            // is still "0", the detailed report is replaced by a plain pass text, so the numbered
            // breakdown is kept only when some assertion failed.
            if (testCase.get(KEY_TESTRECORD).equals("0") && null != jsonObject) {
                this.checkAssertionsRules(record, testCase, jsonObject);
                if (testCase.getString(KEY_TESTRECORD).equals("0") || StringUtil.isEmpty(record.getString(KEY_TESTFAILREASON))) {
                    record.set(KEY_TESTFAILREASON, ResManager.loadKDString("通过", "OpenApiTestCaseListPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]));
                }
            }
            record.set(KEY_CREATOR, RequestContext.get().getUserId());
            record.set(KEY_CREATETIME, new Date());
            // For GET, the stored request is only the query string (isQueryParam true), for
            // example "id=5"; for POST, it is the body text that was sent.
            record.set(KEY_REQUESTPARAM, isGetMethod ? urlFormart(isGetMethod, testCase.getDynamicObject(KEY_API).getString(KEY_URLFORMAT), preData, true) : preData);
            // After the record, the case is saved with its new flag and test time. With isForm
            // true and a non-empty save result, the first saved object is returned and no success
            // notice is shown; otherwise the method shows success and returns null.
            if (null != record.get(KEY_TESTCASE)) {
                Object[] records = SaveServiceHelper.save(new DynamicObject[]{record});
                if (records.length <= 0) {
                    log.info("save record fail");
                }
                testCase.set(KEY_TESTTIME, new Date());
                SaveServiceHelper.save(new DynamicObject[]{testCase});
                if (records.length > 0 && isForm) {
                    return records[0];
                }
            }
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("调用成功。", "OpenApiTestApiPlugin_1", "bos-open-formplugin", new Object[0]));
        } catch (Exception e) {
            log.info(e.getMessage());
            this.getView().showErrorNotification(
                    ResManager.loadKDString("调用失败。", "OpenApiTestApiPlugin_2", "bos-open-formplugin", new Object[0]));
            return null;
        } finally {
            // The response and the client are closed on every exit path, including the early
            // return of a saved record.
            IOUtil.closeQuietly(response);
            IOUtil.closeQuietly(httpClient);
        }
        return null;
    }

    private CloseableHttpResponse doApiTestCase(CloseableHttpClient httpClient, String url, Object data, boolean isGetMethod, String token) throws Exception {
        // When the request context has no third-app id, the id of the third_app numbered
        // "openapi_unittest" is put into it before any request is sent.
        if (null == RequestContext.get().getApi3rdAppId()) {
            RequestContext.get().setApi3rdAppId(QueryServiceHelper.queryOne("third_app", "id", new QFilter("number", "=", "openapi_unittest").toArray()).getString(ID));
        }
        // GET goes through doGet with only the URL and token, so the header map built here reaches
        // the server only for POST. There it carries a JSON content type and the token in the
        // accessToken header.
        Map<String, String> header = new HashMap(2);

        if (isGetMethod) {
            header.put(CONTENT_TYPE, "application/x-www-form-urlencoded");
            // Spaces become '+' and double quotes are removed before URIBuilder parses the URL,
            // since raw spaces are not legal in a URI; for example "a=x y" is sent as "a=x+y".
            String fullUrl = url.replace(' ', '+').replace("\"", "");
            return doGet(fullUrl, token);
        } else {
            String protocolType = "";
            header.put(CONTENT_TYPE, getHeaderValue(protocolType));
            header.put(ACCESS_TOKEN, token);
            return doPost(httpClient, url, header, data.toString());
        }
    }

    /**
     * Returns "application/json" whatever protocol type is passed.
     */
    private String getHeaderValue(String protocolType) {
        String header = null;
        header = "application/json";
        return header;
    }

    /***
     * 设置请求超时时间
     */
    private RequestConfig getRequestConfig() {
        // All three timeouts use TIME_OUT (60000 ms), and redirects are followed.
        return RequestConfig.custom().setConnectTimeout(TIME_OUT).setConnectionRequestTimeout(TIME_OUT).setSocketTimeout(TIME_OUT).setRedirectsEnabled(true).build();
    }

    private CloseableHttpResponse doGet(String url, String accessToken) throws Exception {
        URIBuilder uriBuilder = new URIBuilder(url);
        HttpGet httpGet = new HttpGet(uriBuilder.build());
        httpGet.setHeader(CONTENT_TYPE, "application/x-www-form-urlencoded");
        // A non-null token of at most 50 characters is replaced by the request context's
        // getYzjAppTicket value before it goes into the accessToken header; longer tokens are sent
        // as given.
        if (null != accessToken && accessToken.length() <= 50) {
            accessToken = RequestContext.get().getYzjAppTicket();
        }
        httpGet.setHeader(ACCESS_TOKEN, accessToken);
        RequestConfig requestConfig = getRequestConfig();
        httpGet.setConfig(requestConfig);
        // The entity is buffered into memory before the client is closed in finally, so the caller
        // can still read the body from the returned response.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            CloseableHttpResponse response = httpClient.execute(httpGet);
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        } finally {
            IOUtil.closeQuietly(httpClient);
        }
    }

    private CloseableHttpResponse doPost(CloseableHttpClient httpClient, String url, Map<String, String> header, String reqStr) throws IOException {
        // Sends the string as a UTF-8 entity on the caller's client, with every header from the
        // map; closing the response and the client is left to the caller.
        HttpPost httpPost = new HttpPost(url);
        StringEntity entity = new StringEntity(reqStr, "UTF-8");
        RequestConfig requestConfig = getRequestConfig();
        httpPost.setConfig(requestConfig);
        httpPost.setEntity(entity);
        Set<Map.Entry<String, String>> entrySet = header.entrySet();
        entrySet.stream().forEach(it -> httpPost.setHeader(it.getKey(), it.getValue()));
        return httpClient.execute(httpPost);
    }

    private Object buildPreData(DynamicObject testCase) {
        // GET cases read urlparamentryentity rows, and a name seen more than once becomes a
        // JSONArray of its values: rows id=1, id=2, id=3 give {"id":1}, then {"id":[1,2]}, then
        // {"id":[1,2,3]}.
        boolean isGetMethod = testCase.getDynamicObject(KEY_API).getString(HTTPMETHOD).equals("0");
        if (isGetMethod) {
            Map<String, Object> preMap = new HashMap<>();
            DynamicObjectCollection urlparm = testCase.getDynamicObjectCollection(KEY_URLPARAMENTRYENTITY);
            for (DynamicObject param : urlparm) {
                String name = param.getString(KEY_URLPARAMKEY);
                Object value = param.get(KEY_URLPARAMVALUE);
                Object old = preMap.get(name);
                if (old instanceof JSONArray) {
                    ((JSONArray) old).add(value);
                } else if (preMap.containsKey(name)) {
                    preMap.put(name, new JSONArray(new ArrayList<>(Arrays.asList(old, value))));
                } else {
                    preMap.put(name, value);
                }
            }
            return preMap;
        } else {
            // POST cases read bodyentryentity rows into a flat map; a repeated paramkey keeps only
            // its last value.
            Map<String, Object> preMap = new HashMap<>();
            DynamicObjectCollection bodys = testCase.getDynamicObjectCollection(KEY_BODYENTRYENTITY);
            for (DynamicObject body : bodys) {
                preMap.put(body.getString(KEY_PARAMKEY), body.get(KEY_PARAMVALUE));
            }
            return preMap;
        }

    }

    /*
     *@description 拼接请求地址，GET请求时附带查询参数
     */
    public String urlFormart(boolean isGetMethod, String urlFormat, Object preData, boolean isQueryParam) {
        // The URL is the domain context URL, then "/kapi", then the API's urlFormat. For example,
        // urlFormat "/v2/demo" with GET data {"a":"1"} gives domain + "/kapi/v2/demo?a=1"; POST
        // returns the same base URL with no query.
        String urlCosmic = UrlService.getDomainContextUrl();
        String preUrl = new StringBuilder("/kapi").append(urlFormat).toString();
        if (isGetMethod) {
            // The GET map from buildPreData holds each parameter name as its key and the
            // parameter value as its value; a name given more than once holds a JSONArray of its
            // values. Example: a row with name "id" and value "5" becomes {"id":"5"} and is
            // written as "id=5". Values are not URL-encoded here.
            Map<String, Object> getDataMap = getMethodData(preData);
            StringBuilder sb = new StringBuilder();
            // Entries come in HashMap order, so parameter order in the query is not fixed. An
            // empty map still leaves a trailing '?' on the full URL.
            for (Map.Entry<String, Object> entry : getDataMap.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                Object value = entry.getValue();

                if (value instanceof JSONArray) {
                    JSONArray valArray = (JSONArray) value;
                    for (int i = 0; i < valArray.size(); i++) {
                        // Each array element is written as its own key=value pair; for example
                        // {"id":[1,2]} becomes "id=1&id=2".
                        sb.append(i == 0 ? "" : '&').append(entry.getKey()).append('=').append(valArray.get(i));
                    }
                } else {
                    sb.append(entry.getKey()).append('=').append(value);
                }

            }
            // With isQueryParam true, only the query string is returned; this is the form stored
            // in the test record.
            if (isQueryParam) {
                return sb.toString().trim();
            }
            sb.insert(0, '?');
            sb.insert(0, preUrl);
            sb.insert(0, urlCosmic);
            return sb.toString().trim();
        } else {
            return new StringBuilder(urlCosmic).append(preUrl).toString();
        }
    }

    /*
     *@description 合并data下的参数与顶层参数
     */
    private Map<String, Object> getMethodData(Object preData) {
        // Only a Map is accepted. A nested "data" entry, which must then be a Map itself, becomes
        // the base, and every other top-level entry is copied onto it, overriding equal keys:
        // {"data":{"a":1},"b":2} gives {"a":1,"b":2}. The nested map is changed in place, not
        // copied.
        if (!(preData instanceof Map)) {
            throw new KDBizException(
                    ResManager.loadKDString("参数格式错误。", "OpenApiTestApiPlugin_5", "bos-open-formplugin", new Object[0]));
        }
        Map<String, Object> map = (Map<String, Object>) preData;
        Map<String, Object> getDataMap = (Map<String, Object>) map.get(DATA);
        if (getDataMap == null) {
            getDataMap = new HashMap<>(map.size());
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (DATA.equals(entry.getKey())) {
                continue;
            }
            getDataMap.put(entry.getKey(), entry.getValue());
        }
        return getDataMap;
    }

    /*
     *@description 断言规则校验
     */
    private void checkAssertionsRules(DynamicObject record, DynamicObject testCase, JSONObject jsonObject) {
        // Appends to the "1." reason already on the record and adds sections 2 to 4. Each failing
        // check sets both the record result and the case flag to "1", and the finished text
        // replaces the record's reason.
        StringBuilder reason = new StringBuilder();
        reason.append(record.getString(KEY_TESTFAILREASON));
        //HTTP状态码
        DynamicObjectCollection httpCodesEntry = testCase.getDynamicObjectCollection(KEY_HTTPCODEENTRYENTITY);
        reason.append(ResManager.loadKDString("2.断言规则 - HTTP状态码：", "OpenApiTestCaseListPlugin_10", BOS_OPEN_FORMPLUGIN, new Object[0]));
        if (CollectionUtil.isNotEmpty(httpCodesEntry)) {
            // Only rows with the check box on count, and the record's status, read back as a
            // string, must be in the set. With codes {"200","201"}, status 500 fails; an empty set
            // passes.
            Set<String> httpCodes = httpCodesEntry.stream().filter(hc -> hc.getBoolean(KEY_ISHTTPCODECHECK))
                    .map(it -> it.getString(KEY_HTTPCODE)).collect(Collectors.toSet());
            if (httpCodes.size() > 0 && !httpCodes.contains(record.getString(KEY_HTTPSTATUS))) {
                record.set(KEY_TESTRESULT, "1");
                reason.append(String.format(
                        ResManager.loadKDString("不通过，匹配规则为: %1$s ，实际返回: %2$s %3$s %4$s", "OpenApiTestCaseListPlugin_3", BOS_OPEN_FORMPLUGIN, new Object[0]),
                        httpCodes.toString(), record.getString(KEY_HTTPSTATUS), "\\r", "\\n"));
                testCase.set(KEY_TESTRECORD, "1");
            } else {
                reason.append(ResManager.loadKDString("通过", "OpenApiTestCaseListPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]));
                reason.append("\r\n");
            }
        } else {
            reason.append(ResManager.loadKDString("通过", "OpenApiTestCaseListPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]));
            reason.append("\r\n");
        }
        //返回参数
        DynamicObjectCollection respEntry = testCase.getDynamicObjectCollection(KEY_RESPONSEBODY);
        // Without response rules, section 3 is left out of the report entirely.
        if (CollectionUtil.isNotEmpty(respEntry)) {
            Map<String, Object> respMap = new HashMap<>();
            // The response is flattened into one key map before the checks, so a rule key is found
            // at any depth.
            this.respJsonToMap(jsonObject, respMap);
            reason.append(ResManager.loadKDString("3.断言规则 - 返回参数：", "OpenApiTestCaseListPlugin_7", BOS_OPEN_FORMPLUGIN, new Object[0]));
            reason.append("\r\n\t");
            //包含校验
            Set<String> respMust = respEntry.stream().filter(t -> t.getBoolean(KEY_MUSTCONTAIN)).map(it -> it.getString(KEY_RESPKEY)).collect(Collectors.toSet());
            if (respMust.size() > 0) {
                reason.append(ResManager.loadKDString("a. 包含校验：  ", "OpenApiTestCaseListPlugin_12", BOS_OPEN_FORMPLUGIN, new Object[0]));
                // startSize marks where failure text would begin; if nothing was appended after
                // it, the section reports a pass.
                int startSize = reason.length();
                for (String field : respMust) {
                    if (!respMap.containsKey(field)) {
                        reason.append(String.format(ResManager.loadKDString("参数名：%s不存在 ", "OpenApiTestCaseListPlugin_13", BOS_OPEN_FORMPLUGIN, new Object[0]), field));
                        testCase.set(KEY_TESTRECORD, "1");
                        record.set(KEY_TESTRESULT, "1");
                    }
                }
                if (reason.length() <= startSize) {
                    reason.append(ResManager.loadKDString("通过", "OpenApiTestCaseListPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]));
                }

            } else {
                reason.append(ResManager.loadKDString("a. 包含校验：  ", "OpenApiTestCaseListPlugin_12", BOS_OPEN_FORMPLUGIN, new Object[0]));
                reason.append(ResManager.loadKDString("通过", "OpenApiTestCaseListPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]));
            }
            //格式校验
            reason.append("\r\n\t");
            // The type check compares the Java class name of the flattened value with datatype;
            // for example, a JSON number 5 has class java.lang.Integer. Keys missing from the
            // response do not fail here. Two typecheck rows with the same respkey make
            // Collectors.toMap throw, which ends the run in apiTest's catch.
            Map<String, String> respType = respEntry.stream().filter(t -> t.getBoolean(KEY_TYPECHECK)).collect(Collectors.toMap(it -> it.getString(KEY_RESPKEY), it -> it.getString(KEY_DATATYPE)));
            if (respType.size() > 0) {
                reason.append(ResManager.loadKDString("b. 格式校验：  ", "OpenApiTestCaseListPlugin_14", BOS_OPEN_FORMPLUGIN, new Object[0]));
                int startSize = reason.length();
                for (Map.Entry<String, String> entry : respType.entrySet()) {
                    if (respMap.containsKey(entry.getKey()) && !respMap.get(entry.getKey()).getClass().getName().equals(entry.getValue())) {
                        reason.append(String.format(ResManager.loadKDString("参数名：%s格式不正确 ", "OpenApiTestCaseListPlugin_15", BOS_OPEN_FORMPLUGIN, new Object[0]), entry.getKey()));
                        record.set(KEY_TESTRESULT, "1");
                        testCase.set(KEY_TESTRECORD, "1");
                    }
                }
                if (reason.length() <= startSize) {
                    reason.append(ResManager.loadKDString("通过", "OpenApiTestCaseListPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]));
                }

            } else {
                reason.append(ResManager.loadKDString("b. 格式校验：  ", "OpenApiTestCaseListPlugin_14", BOS_OPEN_FORMPLUGIN, new Object[0]));
                reason.append(ResManager.loadKDString("通过", "OpenApiTestCaseListPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]));
            }
            //内容校验
            reason.append("\r\n\t");
            Map<String, String> respCons = contentToMap(respEntry);
            if (respCons.size() > 0) {
                reason.append(ResManager.loadKDString("c. 内容校验：  ", "OpenApiTestCaseListPlugin_16", BOS_OPEN_FORMPLUGIN, new Object[0]));
                int startSize = reason.length();
                for (Map.Entry<String, String> respCon : respCons.entrySet()) {
                    // The content check is a substring test on the whole serialized response: "="
                    // fails when the fragment is absent, "!=" fails when it is present, and any
                    // other compare type never fails. The fragment "code":"0" matches a string
                    // value "0" but not the number 0, which serializes as "code":0.
                    String result = jsonObject.toJSONString();
                    boolean isCancel = respCon.getValue().equals("!=") && result.contains(respCon.getKey()) || respCon.getValue().equals("=") && !result.contains(respCon.getKey());
                    if (isCancel) {
                        reason.append(String.format(ResManager.loadKDString("参数内容：%s校验不通过", "OpenApiTestCaseListPlugin_17", BOS_OPEN_FORMPLUGIN, new Object[0]), respCon.getKey()));
                        testCase.set(KEY_TESTRECORD, "1");
                        record.set(KEY_TESTRESULT, "1");
                    }
                }
                if (reason.length() <= startSize) {
                    reason.append(ResManager.loadKDString("通过", "OpenApiTestCaseListPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]));
                }


            } else {
                reason.append(ResManager.loadKDString("c. 内容校验：  ", "OpenApiTestCaseListPlugin_16", BOS_OPEN_FORMPLUGIN, new Object[0]));
                reason.append(ResManager.loadKDString("通过", "OpenApiTestCaseListPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]));
            }
            reason.append("\r\n");
        }
        //时长
        reason.append(ResManager.loadKDString("4.断言规则 - 响应时间：", "OpenApiTestCaseListPlugin_18", BOS_OPEN_FORMPLUGIN, new Object[0]));
        // The time rule applies only when timeoutcheck is on and timelimit_basis is "1", and a
        // limit of 0 or less turns it off. With a limit of 500 and 730 ms measured, the run fails.
        if (testCase.getBoolean(KEY_TIMEOUTCHECK) && testCase.getString(KEY_TIMELIMIT_BASIS).equals("1")) {
            if (testCase.getInt(KEY_TIMELIMIT) > 0 && record.getInt(KEY_EXECUTIONTIME) > testCase.getInt(KEY_TIMELIMIT)) {
                record.set(KEY_TESTRESULT, "1");
                reason.append(String.format(ResManager.loadKDString("响应时间超时，时间限制为：%1$sms，实际时间：%2$sms", "OpenApiTestCaseListPlugin_4", BOS_OPEN_FORMPLUGIN, new Object[0]), testCase.getInt(KEY_TIMELIMIT), record.getInt(KEY_EXECUTIONTIME)));
                testCase.set(KEY_TESTRECORD, "1");
                record.set(KEY_TESTRESULT, "1");
            } else {
                reason.append(ResManager.loadKDString("通过", "OpenApiTestCaseListPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]));
            }
        } else {
            reason.append(ResManager.loadKDString("通过", "OpenApiTestCaseListPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]));
        }
        record.set(KEY_TESTFAILREASON, reason.toString());
    }

    /**
     * ex_results 内容校验
     */
    private Map<String, String> contentToMap(DynamicObjectCollection respEntry) {
        // Only contentcheck rows are kept. Each becomes the quoted fragment
        // "respkey":"ex_results", mapped to its compare type; rows that produce the same fragment
        // keep the last compare type.
        List<DynamicObject> resps = respEntry.stream().filter(t -> t.getBoolean(KEY_CONTENTCHECK)).collect(Collectors.toList());
        Map<String, String> kvMap = new HashMap<>(resps.size());
        for (DynamicObject resp : resps) {
            StringBuilder kv = new StringBuilder();
            kv.append("\"").append(resp.getString(KEY_RESPKEY)).append("\"");
            kv.append(":");
            kv.append("\"").append(resp.getString(KEY_EX_RESULTS)).append("\"");
            kvMap.put(kv.toString(), resp.getString(KEY_COMPARETYPE));
        }
        return kvMap;
    }

    /**
     * respJson转Map
     */
    private void respJsonToMap(JSONObject jsonObject, Map<String, Object> respMap) {
        // Flattens recursively into one map. Every key except "data" and "rows" is stored at
        // whatever depth it appears, and later keys overwrite earlier ones with the same name.
        // Objects and object elements of arrays are walked into, and scalar array items are stored
        // under their own string form. For example,
        // {"status":true,"data":{"id":5,"rows":[{"name":"x"}]}} yields status, id and name.
        for (String key : jsonObject.keySet()) {
            if (!key.equals(DATA) && !key.equals("rows")) {
                respMap.put(key, jsonObject.get(key));
            }
            if (jsonObject.get(key) instanceof JSONArray) {
                for (Object item : (JSONArray) jsonObject.get(key)) {
                    if (item instanceof JSONObject) {
                        respJsonToMap((JSONObject) item, respMap);
                    } else {
                        respMap.put(item.toString(), item);
                    }
                }
            } else {
                if (jsonObject.get(key) instanceof JSONObject) {
                    respJsonToMap((JSONObject) jsonObject.get(key), respMap);
                }
            }
        }
    }

}
