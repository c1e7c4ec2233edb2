/*
 * Static helpers shared by the OpenAPI definition form plugins. On save, beforeSaveSetExtEntry
 * copies the form fields listed in saveInEntryMap into the "extentity" key/value entry through
 * setValueToExtEntry. On load, beforeLoadGetExtEntry reads them back through getValueFromExtEntry.
 * The header methods share KEY_HEADER_ENTRY and HEADERNAME, and they assume buildHeader places the
 * three preset headers in the first rows. The other methods check numbers, URLs, version strings,
 * extension plugins and resource references before an operation, cancelling it on failure, and
 * buildQueryEntryData rebuilds the response-parameter tree for query operations.
 */
package kd.bos.openapi.form.util;

import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.openapi.api.plugin.ApiDeserializerPlugin;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.openapi.api.util.ApiService;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.base.dts.EntityDts;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.PluginType;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.graph.DirectedGraph;
import kd.bos.openapi.common.graph.DirectedGraph.GraphBuilder;
import kd.bos.openapi.common.model.PluginInfo;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.PluginUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.Triple;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;

/**
 * Stateless utility: every member is static, and the two static collections are filled only in the
 * static block and only read afterwards.
 */
public class ApiPluginUtil {

    /**
     * Written to only in checkPlugin, when resolving a plugin class throws.
     */
    private static Log log = LogFactory.getLog(ApiPluginUtil.class);

    /**
     * Entry holding the request headers; each row carries headername, headervalue and headerdes.
     */
    private static final String KEY_HEADER_ENTRY = "headerentryentity";

    private static final String HEADERNAME = "headername";

    public static final String ID = "id";

    /**
     * Developer id compared against the API's isvid in checkIsKingdee.
     */
    private static final String ISV_KINGDEE = "kingdee";

    private static final String KEY_NUMBER  = "number";

    private static final String KEY_URLFORMAT  = "urlformat";

    /**
     * Pattern used by matchCosmicVer, which needs the whole string to match: three dot-separated
     * numeric parts with no leading zero in the first part, so "5.0.002" passes while "05.0.002"
     * and "5.0" fail.
     */
    private static final String COSMIC_MATCH = "[1-9]\\d*[.]\\d+[.]\\d+";

    private static final String KEY_ALLOWGUEST = "allowguest";

    /**
     * Field names of each extentity row; one row stores one form field under its key.
     */
    private static final String EXT_KEY = "ext_key";

    private static final String EXT_VALUE = "ext_value";

    /**
     * Tab page whose caption bodyOrQueryTabVisible switches, inside the TABAP tab container.
     */
    private static final String BODYTAB = "bodytab";

    public static final String TABAP = "tabap";

    // 保存时忽略开发商校验的属性
    private static final Set<String> saveIgnoreStatusSet = new HashSet<>();

    /**
     * Maps a form id to a comma-joined list of field keys that are kept in extentity; readers
     * split on ",", so a key must not contain a comma.
     */
    private static final Map<String,String>  saveInEntryMap = new HashMap<>();

    static {
        // Read through isSaveIgnoreIsvId; the set is only populated here.
        saveIgnoreStatusSet.add("isdyobjresult");
        saveIgnoreStatusSet.add("isonlythirdappauth");
        saveIgnoreStatusSet.add("isoutparawithoutstatus");
        saveIgnoreStatusSet.add("org_author_filter");
        saveIgnoreStatusSet.add("maxsaveentrysize");
        saveIgnoreStatusSet.add("allowguest");
        saveIgnoreStatusSet.add("check_repeat_req");
        saveIgnoreStatusSet.add("ismulilang");
        saveIgnoreStatusSet.add("isserializedefaultvalue");

        // Joined into
        // "maxsaveentrysize,hiddenplugin,ismulilang,pvurlformat,isserializedefaultvalue"; the load
        // methods convert maxsaveentrysize with DataUtil.i.
        List<String> openapi_apilist_keys = Arrays.asList("maxsaveentrysize", "hiddenplugin", "ismulilang", "pvurlformat", "isserializedefaultvalue");

        List<String> openapi_customapi_keys = Arrays.asList("hiddenplugin", "pvurlformat");

        List<String> openapi_scriptapi_keys = Arrays.asList("hiddenplugin", "pvurlformat");

        saveInEntryMap.put("openapi_apilist", String.join(",", openapi_apilist_keys));
        saveInEntryMap.put("openapi_customapi", String.join(",", openapi_customapi_keys));
        saveInEntryMap.put("openapi_scriptapi", String.join(",", openapi_scriptapi_keys));
    }

    /**
     * 保存数据时设置附加数据
     *
     * @param model
     */
    public static void beforeSaveSetExtEntry(IDataModel model,String formId){
        // Every map entry is visited, but only the one keyed by formId goes on, so an unlisted
        // form id changes nothing. The current value of each listed field, null included, is
        // written to extentity.
        saveInEntryMap.forEach((mapKey,mapValue) -> {
            if (!mapKey.equals(formId)){
                return;
            }
            String[] splitKey = mapValue.split(",");
            Arrays.stream(splitKey).forEach(key -> setValueToExtEntry(key,model.getValue(key),model));
        });
    }

    /**
     * 加载数据时获取附加数据
     *
     * @param model
     */
    public static void beforeLoadGetExtEntry(IDataModel model){
        // Takes the form id from the data entity type name instead of a parameter, and unlike the
        // two-argument overload it does not wrap the setValue calls in beginInit/endInit.
        saveInEntryMap.forEach((mapKey,mapValue) -> {
            if (!mapKey.equals(model.getDataEntityType().getName())){
                return;
            }
            for (String key : mapValue.split(",")) {
                Object value = getValueFromExtEntry(key, model);
                // The stored value is converted to an int through DataUtil.i before being set;
                // every other key is set back unchanged.
                if (key.equals("maxsaveentrysize")){
                    model.setValue("maxsaveentrysize",DataUtil.i(value));
                } else {
                    model.setValue(key,value);
                }
            }
        });
    }

    /**
     * 加载数据时获取附加数据
     *
     * @param model
     */
    public static void beforeLoadGetExtEntry(IDataModel model,String formId){
        // Values are set between beginInit and endInit; endInit must be reached for the model to
        // leave init mode.
        model.beginInit();
        saveInEntryMap.forEach((mapKey,mapValue) -> {
            //mapKey 等于 formId 的情况下才需要处理
            if (!mapKey.equals(formId)){
                return;
            }
            //有可能mapValue为多个key值,切割后一个一个赋值
            String[] splitKey = mapValue.split(",");
            // Same conversion as the one-argument overload: maxsaveentrysize goes through
            // DataUtil.i and every other key is set as read.
            Arrays.stream(splitKey).forEach(key -> {
                Object value = getValueFromExtEntry(key, model);
                if (key.equals("maxsaveentrysize")){
                    model.setValue("maxsaveentrysize",DataUtil.i(value));
                } else {
                    model.setValue(key,value);
                }
            });
        });
        model.endInit();
    }

    /**
     * 从附加数据获取对应数据
     *
     * @param key
     * @param model
     * @return
     */
    public static Object getValueFromExtEntry(String key,IDataModel model){
        DynamicObjectCollection extEntity = model.getDataEntity(true).getDynamicObjectCollection("extentity");
        // An empty entry gives null, which the load methods then pass to setValue.
        if (CollectionUtils.isEmpty(extEntity)){
            return null;
        }

        Object value = null;
        // The loop does not stop at the first match, so when several rows share a key the last one
        // wins; with no matching key the result stays null.
        for (DynamicObject obj : extEntity) {
            if (key.equals(obj.getString(EXT_KEY))){
                value = obj.get(EXT_VALUE);
            }
        }
        return value;
    }

    /**
     * 向附加数据设置对应数据
     *
     * @param key
     * @param value
     * @param model
     */
    public static void setValueToExtEntry(String key,Object value,IDataModel model){
        DynamicObjectCollection extEntity = model.getDataEntity(true).getDynamicObjectCollection("extentity");
        // On an empty entry a new row is appended straight away, with no search needed.
        if (CollectionUtils.isEmpty(extEntity)){
            DynamicObject row = extEntity.addNew();
            row.set(EXT_KEY,key);
            row.set(EXT_VALUE,value);
            return;
        }

        // Stays true only when no row has the key. Every matching row is overwritten, so one call
        // appends at most one row.
        boolean flag = true;
        for (DynamicObject obj : extEntity) {
            if (key.equals(obj.getString(EXT_KEY))){
                obj.set(EXT_VALUE,value);
                flag = false;
            }
        }
        if (flag){
            DynamicObject row = extEntity.addNew();
            row.set(EXT_KEY,key);
            row.set(EXT_VALUE,value);
        }
    }

    /**
     *
     * 加载数据时，根据系统配置是否开发匿名访问功能入口
     *
     * @param view
     */

    public static void isVisiableAnonymous(IFormView view) {
        // Read on every call. Only the exact text "true" shows the allowguest field; an absent
        // property or any other value hides it.
        String login_api_support_anonymous = System.getProperty("login_api_support_anonymous");
        if ("true".equals(login_api_support_anonymous)) {
            view.setVisible(Boolean.TRUE, KEY_ALLOWGUEST);
        } else {
            view.setVisible(Boolean.FALSE, KEY_ALLOWGUEST);
        }
    }

    /**
     *
     * 根据请求方法改变查询参数和请求体页签显示名称
     */

    public static void bodyOrQueryTabVisible(IFormView view) {
        // When no HTTP method is set, the caption is left alone and no tab is activated.
        if (view.getModel().getValue("httpmethod") != null) {
            String httpMethod = view.getModel().getValue("httpmethod").toString();
            TabPage bodyTab = view.getControl(BODYTAB);
            // Method value "0" labels the tab as query parameters, and any other value labels it
            // as request body. The tab is activated in both cases.
            if ("0".equals(httpMethod)) {
                bodyTab.setText(new LocaleString(ResManager.loadKDString("Query参数", "OpenApiCustomApiFormPlugin_23", "bos-open-formplugin")));
            } else {
                bodyTab.setText(new LocaleString(ResManager.loadKDString("请求体", "OpenApiCustomApiFormPlugin_22", "bos-open-formplugin")));
            }
            Tab tabap = view.getControl(TABAP);
            tabap.activeTab(BODYTAB);
        }
    }

    /**
     *
     * 加载预置请求头信息
     */

    public static void buildHeader(IDataModel model) {
        DynamicObjectCollection header = model.getDataEntity(false).getDynamicObjectCollection(KEY_HEADER_ENTRY);

        // Taken before deleteEntryData clears the entry, so the user's own rows can be appended
        // again afterwards.
        DynamicObjectCollection headerCopy = (DynamicObjectCollection) header.clone();
        // 已有前置 不再添加
        int flag = 0;
        // Counts rows whose names match a preset header, ignoring case. Example: Content-Type,
        // accesstoken, Idempotency-Key and X-Foo give 3, so the entry is left as it is.
        // Content-Type, access_token and X-Foo give 2, so the entry is rebuilt.
        for (DynamicObject dynamicObject : header) {
            if (isPreHeader(dynamicObject.getString(HEADERNAME))) {
                flag++;
            }
        }
        if (flag == 3) {
            return;
        }
        // Rebuilding puts the three presets in the first rows, which checkHeaderBeforeSave (seq ≤
        // 3) and beforeDeleteHeader (index < 3) rely on.
        model.deleteEntryData(KEY_HEADER_ENTRY);
        int headerIndex1 =   model.createNewEntryRow(KEY_HEADER_ENTRY);
        model.setValue(HEADERNAME,"Content-Type",headerIndex1);
        model.setValue("headervalue","application/json",headerIndex1);
        model.setValue("headerdes", ResManager.loadKDString("内容格式", "OpenApiFormPlugin_78", "bos-open-formplugin"),headerIndex1 );
        int headerIndex2 =  model.createNewEntryRow(KEY_HEADER_ENTRY);
        model.setValue(HEADERNAME,"accesstoken",headerIndex2);
        model.setValue("headervalue", ResManager.loadKDString("获取的accesstoken值", "OpenApiFormPlugin_76", "bos-open-formplugin"),headerIndex2);
        model.setValue("headerdes", ResManager.loadKDString("请求令牌", "OpenApiFormPlugin_77", "bos-open-formplugin"),headerIndex2 );
        int headerIndex3 = model.createNewEntryRow(KEY_HEADER_ENTRY);
        model.setValue(HEADERNAME,"Idempotency-Key",headerIndex3);
        model.setValue("headervalue",ResManager.loadKDString("唯一的requestId", "OpenApiFormPlugin_94", "bos-open-formplugin"),headerIndex3);
        model.setValue("headerdes", ResManager.loadKDString("非必传参数，防止接口被重复调用", "OpenApiFormPlugin_75", "bos-open-formplugin"),headerIndex3 );

        //回填业务预置 请求头数据
        headerCopy.forEach(i->{
            if (isPreHeader(i.getString(HEADERNAME))) {
                return;
            }
            int index = model.createNewEntryRow(KEY_HEADER_ENTRY);
            model.setValue(HEADERNAME,i.getString(HEADERNAME),index);
            model.setValue("headervalue",i.getString("headervalue"),index);
            model.setValue("headerdes",i.getString("headerdes"),index);
        });
    }

    /**
     *
     * 请求参数保存时校验是否修改了预置请求头信息
     */

    public static void checkHeaderBeforeSave(IDataModel model) {
        // An empty or missing header entry passes without checks.
        DynamicObjectCollection headers = model.getEntryEntity(KEY_HEADER_ENTRY);
        if (CollectionUtils.isEmpty(headers)) {
            return;
        }

        String name = null;

        for (DynamicObject header : headers) {
            int seq = header.getInt("seq");
            // The first three rows by seq are treated as the presets and are not checked.
            if (seq <= 3) {
                continue;
            }
            name = header.getString(HEADERNAME);
            // A later row using a preset name in any case, such as "content-type" at seq 4, aborts
            // the save. The message placeholders 1 and 2 receive the literal two-character texts
            // backslash-r and backslash-n.
            if (isPreHeader(name)) {
                throw new OpenApiException(ApiErrorCode.Data_Duplicate,
                        String.format(ResManager.loadKDString("请求参数->请求头部%1$s %2$s参数名称:%3$s已由系统预置，请手动移除。",
                                "OpenApiFormPlugin_10", "bos-open-formplugin"),
                                "\\r","\\n",name));
            }
        }
    }

    /**
     *
     * 预置请求头
     */
    public static void preSetHeader(IDataModel dataModel) {
        buildHeader(dataModel);
    }

    /**
     * Case-insensitive match on four names, both access token spellings included; a null name
     * returns false.
     */
    public static boolean isPreHeader(String name) {
        if ("Content-Type".equalsIgnoreCase(name) ||
                "accesstoken".equalsIgnoreCase(name) ||
                "access_token".equalsIgnoreCase(name) ||
                "Idempotency-Key".equalsIgnoreCase(name)) {
            return true;
        }

        return false;
    }

    /**
     * 检查 新增的请求头 参数是否重复
     */

    public static boolean checkHeaderRepeat(IDataModel dataModel, String val) {
        // Counts how often each header name occurs across all rows, the just-edited row included,
        // and null names share one null key.
        DynamicObjectCollection header = dataModel.getDataEntity(true).getDynamicObjectCollection(KEY_HEADER_ENTRY);

        Map<String, Integer> map = new HashMap<>(header.size());

        header.stream().forEach(it -> {
            String headerName = it.getString(HEADERNAME);
            if (map.containsKey(headerName)) {
                map.put(headerName, map.get(headerName) + 1);
            } else {
                map.put(headerName, 1);
            }
        });
        // True only when val occurs at least twice. Example: rows A, B, A with val "A" give a
        // count of 2, so the result is true; a single A gives false.
        if (map.containsKey(val) && map.get(val) > 1) {
            return true;
        }
        return false;
    }

    /**
     *
     * 当修改请求头信息时进行提示。
     */
    public static void dealHeaderWhenChanged(IDataModel dataModel, IFormView view, String newVal) {
        // A null new value skips the check. On a duplicate, the header name is reset through the
        // setValue call that takes no row index, and a tip is shown.
        if (newVal != null && checkHeaderRepeat(dataModel, newVal)) {
            dataModel.setValue(HEADERNAME, null);
            view.showTipNotification(String.format(ResManager.loadKDString("%s 参数已存在", "OpenApiFormPlugin_81", "bos-open-formplugin"), newVal));
        }
    }

    /**
     *
     * 删除请求头部前校验是否有预设行
     */
    public static void beforeDeleteHeader(EntryGrid headerEntry, IDataModel model, BeforeDoOperationEventArgs args, IFormView formView) {
        if (headerEntry.getSelectRows().length > 0) {
            // Selected indexes are zero-based row indexes. Only a preset name in rows 0 to 2
            // blocks the delete, so a preset name further down can still be deleted. The first hit
            // cancels the whole operation and stops the loop.
            for (int index : headerEntry.getSelectRows()) {
                String headername = model.getValue(HEADERNAME, index).toString();
                if (index < 3 && isPreHeader(headername)) {
                    args.setCancel(true);
                    formView.showErrorNotification(ResManager.loadKDString("系统预置项，不能删除。", "OpenApiFormPlugin_79", "bos-open-formplugin"));
                    return;
                }
            }
        }
    }

    /**
     *
     * 第三方授权应用
     */
    public static void createTest3rdApp(BeforeItemClickEvent evt, AbstractBasePlugIn plugin) {
        OpenApiTestUtil util = new OpenApiTestUtil();
        // The check runs once per branch, so up to twice. "no3rdApp" asks for confirmation with
        // callback id "apitest" handled by the plugin. "hasSelf3rdApp" shows a message. Both
        // cancel the click; any other result lets the click proceed.
        if ("no3rdApp".equals(util.checkIsHasApitest3rdApp())) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("apitest", plugin);
            plugin.getView().showConfirm(ResManager.loadKDString("API测试请求创建第三方应用（openapi_unittest）", "OpenApiFormPlugin_89", "bos-open-formplugin"),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            evt.setCancel(true);
        } else if (("hasSelf3rdApp").equals(util.checkIsHasApitest3rdApp())) {
            plugin.getView().showMessage(ResManager.loadKDString("第三方应用（openapi_unittest）已存在，请修改第三方应用编码", "OpenApiFormPlugin_90", "bos-open-formplugin"));
            evt.setCancel(true);
        }
    }

    /**
     * 回调地址维护
     *
     * @param form
     */
    public static void callbackUrl(AbstractFormPlugin form) {
        Map<String, Object> param = new HashMap<>(2);
        // Passes the current record's id to the callback list form under the "apiid" parameter.
        param.put("apiid", form.getView().getModel().getValue(ApiPluginUtil.ID));
        FormOpener.showForm(form, "openapi_callback_list",
                ResManager.loadKDString("回调地址列表","OpenApiFormPlugin_80","bos-open-formplugin"), param, null);
    }

    /**
     * 判断是否允许发布和修改
     * true可编辑
     * @return
     */
    @Deprecated
    public static Boolean isAllowEdit(IDataModel dataModel,IFormView formView){
        // Returns true whatever the arguments are.
        return true;
    }


    public static Boolean confirmBeforeSave(IFormView formView,BeforeItemClickEvent evt) {
        // A page flagged as new, with the cache holding exactly "true", skips the confirmation.
        if ("true".equals(formView.getPageCache().get("isNew"))) {
            return true;
        }
        String status = formView.getModel().getValue("status").toString();
        // Statuses "B" and "C" show a Yes/No confirm whose callback id is "update_api", cancel the
        // click and return false. Every other status returns true.
        if ("B".equals(status) || "C".equals(status)) {  // 当已发布或者维护中，修改需提醒是否确认
            formView.showConfirm(ResManager.loadKDString("更改接口信息可能会影响已发布或维护中的接口调用，请确认是否要修改？",
                    "ApiPluginUtil_8", "bos-open-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("update_api"));
            evt.setCancel(true);
            return false;
        }
        return true;
    }

    public static String getVisibleSysApi(IFormView formView) {
        // The value is cached per page as a string, so only the first call per page reads the
        // system parameter, which defaults to "false".
        String isVisibleSysApi = formView.getPageCache().get("isVisibleSysApi");
        if (isVisibleSysApi == null) {
            isVisibleSysApi = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("is_view_sysapi", "false");
            formView.getPageCache().put("isVisibleSysApi", isVisibleSysApi);
        }
        return isVisibleSysApi;
    }

    /**
     *
     * 系统预置api
     */
    public static void checkIsKingdee(IDataModel model) {
        String isvId = ISVServiceHelper.getISVInfo().getId();
        // A missing isvid is treated as "".
        String apiIsvId = model.getValue("isvid") == null ? "" : (String)model.getValue("isvid");
        // Throws only when the API belongs to "kingdee" and the current developer is not
        // "kingdee". Example: api "kingdee" with current "abc" throws; api "abc" with any current
        // developer, or api "kingdee" with current "kingdee", returns.
        if (!(ISV_KINGDEE.equals(apiIsvId) && !ISV_KINGDEE.equals(isvId))) {
            return;
        }
        throw new OpenApiException(ApiErrorCode.ERROR,
                ResManager.loadKDString("接口不属于当前开发商，请通过列表中的复制按钮，新增后再进行编辑。", "ApiPluginUtil_9", "bos-open-formplugin"));
    }

    public static Boolean isSaveIgnoreIsvId(String propName) {
        // Only names in saveIgnoreStatusSet return true.
        if (saveIgnoreStatusSet.contains(propName)) {
            return true;
        }
        return false;
    }

    /**
     * Runs three checks in order: Chinese characters in the number, Chinese characters in the URL
     * format, then a space in the number. The first failure cancels evt (when one is given), shows
     * an error and returns false. A null number or URL passes every check, and only the plain
     * space character is rejected.
     */
    public static boolean validateNumberAndUrlFormat(BeforeDoOperationEventArgs evt, AbstractFormPlugin plugin) {
        String number = (String) plugin.getView().getModel().getValue(KEY_NUMBER);
        String urlFormat = (String)plugin.getView().getModel().getValue(KEY_URLFORMAT);
        //校验输入的编码和请求地址
        if(isChinese(number)){
            if (evt != null){
                evt.setCancel(true);
            }
            plugin.getView().showErrorNotification(ResManager.loadKDString("API编码不能包含中文，请重新输入。",
                    "OpenApiFormPlugin_53", "bos-open-formplugin"));

            return false;
        }

        if(isChinese(urlFormat)){
            if (evt != null){
                evt.setCancel(true);
            }
            plugin.getView().showErrorNotification(ResManager.loadKDString("请求地址不能包含中文，请重新输入。",
                    "OpenApiFormPlugin_54", "bos-open-formplugin"));
            return false;
        }

        if (number != null && number.contains(" ")) {
            if (evt != null){
                evt.setCancel(true);
            }
            plugin.getView().showErrorNotification(ResManager.loadKDString("编码不能包含空格，请重新输入。",
                    "OpenApiFormPlugin_82", "bos-open-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 判断字符串中是否包含中文。
     *
     * @param str 要判断的字符串。
     * @return 如果有中文，返回true；否则返回false。
     */
    private static boolean isChinese(String str) {
        // Null counts as containing no Chinese.
        if (str == null) {
            return false;
        }

        // 中文字符的Unicode编码范围在\u4e00到\u9fa5之间
        char[] chars = str.toCharArray();
        for (char c : chars) {
            if (isChinese(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only code points U+4E00 to U+9FA5 count, so full-width punctuation such as "，" (U+FF0C) is
     * not detected.
     */
    private static boolean isChinese(char c) {
        // 中文字符的Unicode编码范围在\u4e00到\u9fa5之间
        return c >= '\u4e00' && c <= '\u9fa5';
    }

    public static String getCosmicVer() {
        // Reads the "cosmic_bos" version under developer "kingdee" and trims a four-part version
        // to three parts.
        IndustryVersionInfo csVersion = IndustryVersionServiceHelper.getVersion("cosmic_bos", "kingdee");
        return removeLastVersion(csVersion.getVersion());
    }

    public static void matchCosmicVer(String ver, IFormView formView) {
        // An empty or null version is accepted without checking; any other text must match
        // COSMIC_MATCH or an exception is thrown.
        if (StringUtil.isEmpty(ver)) {
            return;
        }
        if (!ver.matches(COSMIC_MATCH)) {
            throw new OpenApiException(ApiErrorCode.ERROR,
                    ResManager.loadKDString("适用版本号格式错误, 正确格式参考: 5.0.002。", "OpenApiFormPlugin_83", "bos-open-formplugin"));
        }
    }

    private static String removeLastVersion(String version) {
        if (StringUtils.isNotEmpty(version)) {
            String[] split = version.split("\\.");
            if (split.length == 4) {
                version = String.join(".", Arrays.copyOf(split, split.length - 1));
            }
        }
        return version;
    }

    /**
     * Builds a directed graph with an edge from the current API to each referenced script API.
     * putEdge then adds the edges of those resources' own references, transitively. Each reference
     * visited costs one loadSingle call on openapi_scriptapi.
     */
    public static void checkCycleRef(BeforeDoOperationEventArgs event, IDataModel dataModel, IFormView view) {
        DynamicObjectCollection resources = dataModel.getEntryEntity("resourceentity");
        if (CollectionUtil.isEmpty(resources)) {
            return;
        }

        // The current API node is built from the unsaved form values, so newly added references
        // are included in the check.
        long id = DataUtil.l(dataModel.getValue("id"));
        String number = DataUtil.s(dataModel.getValue("number"));
        String name = DataUtil.s(dataModel.getValue("name"));
        ApiResource from = new ApiResource(id, number, name);
        GraphBuilder<ApiResource> graphBuilder = DirectedGraph.builder(true);

        for (DynamicObject resource : resources) {
            DynamicObject ref = resource.getDynamicObject("res_ref");
            if (ref == null) { continue; }
            DynamicObject res = BusinessDataServiceHelper.loadSingle(ref.getPkValue(), EntityDts.openapi_scriptapi.name());

            ApiResource to = new ApiResource(res);
            graphBuilder.putEdge(from, to);

            // Extends the graph with the references of the loaded resource.
            putEdge(graphBuilder, to, res);
        }

        DirectedGraph<ApiResource> graph = graphBuilder.build();
        Map<List<ApiResource>, ApiResource> cycles = graph.getCycles();
        // Without cycles the operation proceeds untouched.
        if (CollectionUtil.isEmpty(cycles)) { return; }

        // Any cycle cancels the operation before the message is built.
        event.setCancel(true);

        // 目前只返回一组循环
        Optional<Map.Entry<List<ApiResource>, ApiResource>> optional = cycles.entrySet().stream().findFirst();
        if (!optional.isPresent()) { return; }

        // The message lists the first cycle's nodes by their getB values joined with " -> ",
        // followed by the map value.
        String title = ResManager.loadKDString("资源存在循环引用", "ApiPluginUtil_0", ResSystemType.FORM_PLUGIN.getType());
        FormOpener.showErrorMessage(view, title,
                "【" + optional.get().getKey().stream().map(Triple::getB).collect(Collectors.joining(" -> "))
                        + "】 => " + optional.get().getValue());
    }

    private static void putEdge(GraphBuilder<ApiResource> graphBuilder, ApiResource from, DynamicObject fromObj) {
        // A loaded entity without a resourceentity property, or with an empty one, adds no
        // outgoing edges.
        if (!fromObj.containsProperty("resourceentity")) { return; }

        DynamicObjectCollection resources = fromObj.getDynamicObjectCollection("resourceentity");
        if (CollectionUtil.isEmpty(resources)) { return; }

        for (DynamicObject resource : resources) {
            DynamicObject ref = resource.getDynamicObject("res_ref");
            if (ref == null) { continue; }
            DynamicObject res = BusinessDataServiceHelper.loadSingle(ref.getPkValue(), EntityDts.openapi_scriptapi.name());
            ApiResource to = new ApiResource(res);

            graphBuilder.putEdge(from, to);

            putEdge(graphBuilder, to, res);
        }
    }

    public static void checkPlugin(String appid, String operation,
                                      String pluginInfoStr, BeforeDoOperationEventArgs args
                                    , IFormView view, IDataModel model) {
        // Only enabled plugins are examined; with none enabled, hiddenplugin is cleared to "".
        List<Plugin> plugins = PluginUtil.getPlugins(pluginInfoStr);
        List<Plugin> enablePlugins = plugins.stream().filter(Plugin::isEnabled).collect(Collectors.toList());
        if (CollectionUtil.isNotEmpty(enablePlugins)) {
            List<String> serializerClassList = new ArrayList<>();
            List<String> deserializerClassList = new ArrayList<>();
            ArrayList<PluginInfo> pluginInfoList = new ArrayList<>();
            for (Plugin plugin : enablePlugins) {
                String className = plugin.getClassName();
                Map<Class<?>,Boolean> pluginResult;
                try {
                    // The returned map tells, per plugin interface class, whether the class
                    // implements it. Any Throwable logs the failure, shows its message, cancels
                    // and stops.
                    pluginResult = CustomApiUtil.getApiPluginResult(appid, operation, className);
                } catch (Throwable e) {
                    log.info("获取插件失败:", e);
                    view.showTipNotification(e.getMessage());
                    args.setCancel(true);
                    return;
                }
                Set<PluginType> plugintypeSet = new HashSet<>();
                // A null result skips all checks and records the plugin with an empty type set.
                if (pluginResult != null) {
                    // With an operation, the plugin must implement that operation's plugin
                    // interface, ApiSerializerPlugin or ApiDeserializerPlugin. Without one it must
                    // implement one of the last two.
                    if (StringUtil.isNotEmpty(operation)) {
                        ApiOperationType curOpt = ApiOperationType.getTypeByOp(operation);
                        Class<? extends ApiPlugin> pluginClass = curOpt.getPluginClass();
                        if (!pluginResult.get(pluginClass) && !pluginResult.get(ApiSerializerPlugin.class) && !pluginResult.get(ApiDeserializerPlugin.class)) {
                            view.showTipNotification(String.format(ResManager.loadKDString("扩展插件中插件“%1$s”没有实现“%2$s”或“ApiSerializerPlugin”或“ApiDeserializerPlugin”接口。",
                                    "ApiPluginUtil_4", "bos-open-formplugin"), className, pluginClass.getSimpleName()));
                            args.setCancel(true);
                            return;
                        } else if (pluginResult.get(pluginClass)) {
                            plugintypeSet.add(PluginType.ApiPlugin);
                        }
                    } else {
                        if (!pluginResult.get(ApiSerializerPlugin.class) && !pluginResult.get(ApiDeserializerPlugin.class)) {
                            view.showTipNotification(String.format(ResManager.loadKDString("扩展插件中插件“%1$s”没有实现“ApiSerializerPlugin”或“ApiDeserializerPlugin”接口。",
                                    "ApiPluginUtil_5", "bos-open-formplugin"), className));
                            args.setCancel(true);
                            return;
                        }
                    }
                    // One class can register as both serializer and deserializer; the lists are
                    // used to allow at most one of each across all plugins.
                    if (pluginResult.get(ApiSerializerPlugin.class)) {
                        serializerClassList.add(className);
                        plugintypeSet.add(PluginType.ApiSerializerPlugin);
                    }
                    if (pluginResult.get(ApiDeserializerPlugin.class)) {
                        deserializerClassList.add(className);
                        plugintypeSet.add(PluginType.ApiDeserializerPlugin);
                    }
                }
                pluginInfoList.add(new PluginInfo(className,plugintypeSet));
            }
            // The serializer check comes first, so when both lists exceed one only the serializer
            // tip is shown. Example: P1 a serializer and P2 both kinds gives two serializers, so
            // the operation is cancelled and “P1“ “P2“ is listed.
            if (serializerClassList.size() > 1) {
                String tips = splicePluginName(serializerClassList);
                view.showTipNotification(String.format(ResManager.loadKDString("扩展插件中存在多个插件实现了序列化“ApiSerializerPlugin”接口，如下：%1$s 。",
                        "ApiPluginUtil_6", "bos-open-formplugin"), tips));
                args.setCancel(true);
                return;
            } else if (deserializerClassList.size() > 1) {
                String tips = splicePluginName(deserializerClassList);
                view.showTipNotification(String.format(ResManager.loadKDString("扩展插件中存在多个插件实现了反序列化“ApiDeserializerPlugin”接口，如下：%1$s 。",
                        "ApiPluginUtil_7", "bos-open-formplugin"), tips));
                args.setCancel(true);
                return;
            } else {
                // Reached only when every plugin passed; the full plugin list with its types is
                // stored in hiddenplugin as JSON.
                model.setValue("hiddenplugin", JsonUtil.toJsonString(pluginInfoList, SerializerFeature.EMPTY));
            }

        } else {
            model.setValue("hiddenplugin", "");
        }
    }

    /**
     * Each name is enclosed in two “ marks and followed by a space, so ["a","b"] gives “a“ “b“
     * with a trailing space.
     */
    private static String splicePluginName(List<String> list) {
        StringBuilder tips = new StringBuilder();
        for (String str : list) {
            tips.append("“").append(str).append("“ ");
        }
        return tips.toString();
    }

    public static void visitButtonControl(IDataModel model, IFormView view) {
        // When only third-party app auth is on, allowguest is forced false and locked. Otherwise
        // the field is unlocked and its value kept.
        Boolean isOnlyThirdAppAuth = (Boolean) model.getValue("isonlythirdappauth");
        if (isOnlyThirdAppAuth) {
            model.setValue(KEY_ALLOWGUEST,Boolean.FALSE);
            view.setEnable(Boolean.valueOf(false), new String[]{KEY_ALLOWGUEST});
        } else {
            view.setEnable(Boolean.valueOf(true), new String[]{KEY_ALLOWGUEST});
        }
    }

    /**
     * Rebuilds queryResp in place and returns the same collection. The user-defined rows are
     * copied out, the collection is cleared, and then fixed rows are added for each top-level
     * field of the success result built for op's result type.
     */
    public static DynamicObjectCollection buildQueryEntryData(String op , DynamicObjectCollection queryResp) {
        // 创建副本
        DynamicObjectCollection cloneQueryResp = (DynamicObjectCollection) queryResp.clone();
        queryResp.clear();
        Object resultType = ApiService.getTypeByOp(op.toUpperCase()).getResultType();
        // The keys of this map decide which rows are produced, and their iteration order decides
        // the row order. The "data" value is read as a nested map.
        Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.toJSON(OpenApiResult.builder().success(resultType));
        for (Map.Entry<String, Object> entryMap : resultMap.entrySet()) {
            DynamicObject row = new DynamicObject(queryResp.getDynamicObjectType());
            //构建data参数
            if (entryMap.getKey().equals("data")){
                // Fixed ids link the rows: data 1, errorCode 2, message 3, status 4, and data's
                // children filter 9, totalCount 10, lastPage 11, pageNo 12, pageSize 13, rows 14;
                // pid 0 marks a top-level row.
                row.set("Id",1l);
                row.set("pid",0l);
                row.set("respparamname",entryMap.getKey());
                row.set("respparamtype","Array");
                row.set("respdes", ResManager.loadKDString("结果数据","OpenApiFormPlugin_63","bos-open-formplugin"));
                row.set("resp_level","1");
                row.set("respexample","{}");
                row.set("respobjpropname", entryMap.getKey());
                queryResp.add(row);
                Map<String, Object> dataChild = (Map<String, Object>)entryMap.getValue();
                // Data keys outside the six handled ones still produce a row, with only pid, name,
                // path and level set.
                for (Map.Entry<String, Object> entryMap1 : dataChild.entrySet()){
                    DynamicObject child = new DynamicObject(queryResp.getDynamicObjectType());
                    child.set("pid",row.get("Id"));
                    child.set("respparamname",entryMap1.getKey());
                    if (entryMap1.getKey().equals("filter")) {
                        child.set("Id",9l);
                        child.set("respparamtype","String");
                        child.set("respdes", ResManager.loadKDString("过滤条件","OpenApiFormPlugin_66","bos-open-formplugin"));
                        child.set("respexample", ResManager.loadKDString("\"操作执行的过滤条件，如：billno in ('CGSQ-220228-000258','CGSQ-220228-000259')\"","ApiPluginUtil_10","bos-open-formplugin"));
                    }else if (entryMap1.getKey().equals("totalCount")) {
                        child.set("Id",10l);
                        child.set("respparamtype","String");
                        child.set("respdes", ResManager.loadKDString("总数","OpenApiFormPlugin_69","bos-open-formplugin"));
                        child.set("respexample", "\"-1\"");
                    } else if (entryMap1.getKey().equals("lastPage")) {
                        child.set("Id",11l);
                        child.set("respparamtype","Boolean");
                        child.set("respdes", ResManager.loadKDString("是否最后一页","OpenApiFormPlugin_69","bos-open-formplugin"));
                        child.set("respexample", "\"true/false\"");
                    } else if (entryMap1.getKey().equals("pageNo")) {
                        child.set("Id",12l);
                        child.set("respparamtype","Integer");
                        child.set("respdes", ResManager.loadKDString("分页参数，查询页码","OpenApiFormPlugin_69","bos-open-formplugin"));
                        child.set("respexample", 1);
                    } else if (entryMap1.getKey().equals("pageSize")) {
                        child.set("Id",13l);
                        child.set("respparamtype","Integer");
                        child.set("respdes", ResManager.loadKDString("分页参数，分页数量","OpenApiFormPlugin_69","bos-open-formplugin"));
                        child.set("respexample", 10);
                    } else if (entryMap1.getKey().equals("rows")) {
                        child.set("Id",14l);
                        child.set("respparamtype","Array");
                        child.set("respdes", ResManager.loadKDString("结果数据列表","OpenApiFormPlugin_69","bos-open-formplugin"));
                        child.set("respexample", "[]");
                        //构建rows子项参数
                        for(DynamicObject queryRe : cloneQueryResp){
                            DynamicObject respChild = new DynamicObject(queryResp.getDynamicObjectType());
                            // Top-level user rows (pid "0") move under rows (Id 14) and nested
                            // rows keep their parent. Example: "billno" at level 1 with pid 0
                            // becomes pid 14, level 3, path "data.rows.billno".
                            respChild.set("pid",!"0".equals(queryRe.getString("pid")) ? queryRe.get("pid") : child.get("Id"));
                            respChild.set("Id",queryRe.get("Id"));
                            respChild.set("respparamname",queryRe.getString("respparamname"));
                            respChild.set("respparamtype",queryRe.getString("respparamtype"));
                            respChild.set("respdes",queryRe.getString("respdes"));
                            respChild.set("respexample",queryRe.getString("respexample"));
                            respChild.set("respobjpropname", "data.rows."+queryRe.getString("respobjpropname"));
                            respChild.set("resp_level", Integer.parseInt(queryRe.getString("resp_level")) + 2);
                            queryResp.add(respChild);
                        }
                    }
                    // Every data child gets the path "data.<name>" and level "2", set after any id
                    // or type.
                    child.set("respobjpropname", "data." +child.getString("respparamname"));
                    child.set("resp_level","2");
                    queryResp.add(child);
                }
            }else {
                // Other top-level keys get only a name and path unless they are errorCode, message
                // or status.
                row.set("respparamname",entryMap.getKey());
                //构建错误码、错误信息、接口状态
                if (entryMap.getKey().equals("errorCode")) {
                    row.set("Id",2l);
                    row.set("pid",0l);
                    row.set("respparamtype","String");
                    row.set("respdes", ResManager.loadKDString("错误码","OpenApiFormPlugin_70","bos-open-formplugin"));
                    row.set("resp_level","1");
                    row.set("respexample", ResManager.loadKDString("\"成功时为0，失败时会返回错误码如400\"","ApiPluginUtil_11","bos-open-formplugin"));
                } else if (entryMap.getKey().equals("message")) {
                    row.set("Id",3l);
                    row.set("pid",0l);
                    row.set("respparamtype","String");
                    row.set("respdes", ResManager.loadKDString("接口调用错误信息","OpenApiFormPlugin_72","bos-open-formplugin"));
                    row.set("resp_level","1");
                    row.set("respexample", ResManager.loadKDString("\"成功时为空，失败时会返回错误信息如“操作失败”\"","ApiPluginUtil_12","bos-open-formplugin"));
                } else if (entryMap.getKey().equals("status")) {
                    row.set("Id",4l);
                    row.set("pid",0l);
                    row.set("respparamtype","Boolean");
                    row.set("respdes", ResManager.loadKDString("接口访问是否成功","OpenApiFormPlugin_74","bos-open-formplugin"));
                    row.set("resp_level","1");
                    row.set("respexample", "\"true/false\"");
                }
                // A top-level row's path is just its own name, for example "status".
                row.set("respobjpropname", row.getString("respparamname"));
                queryResp.add(row);
            }
        }
        return queryResp;
    }
}
