/*
 * Backs the API service editing form. It shows or hides fields according to system properties, and
 * keeps the URL template, the header rows and the operation combo in step with the chosen API
 * type, business object and operation. It fills the URL, body, response and filter entry rows from
 * a modal field-picker list, whose closed callback routes the picked rows by the type of the
 * return data and by the current tab. Before save it removes duplicate rows, validates entries,
 * rejects an enabled duplicate API and, when KV query is on, compiles the filter rows into hidden
 * fields. API types are the strings "0" entity interface, "1" AI service and "2" custom, as
 * labelled in showUrl.
 */
package kd.bos.form.plugin.open;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.open.entity.FilterEntity;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.form.plugin.utils.ApiDataToJsonFormatUtils;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class APIServicePlugin extends AbstractBillPlugIn implements CellClickListener {
    /**
     * Compare codes that doSwitchCompare turns into text. The word codes are rewritten into
     * like/not like or null tests, and the symbolic ones are emitted as they are. A code found in
     * neither array makes its filter row produce no text at all.
     */
    private static String[] SIMPLECOMPARE = {"=", "STARTS_WITH", "CONTAINS", "ENDS_WITH", ">", ">=", "<", "<=", "<>", "NOT_STARTS_WITH", "NOT_CONTAINS", "NOT_ENDS_WITH", "IS_NULL", "IS_NOT_NULL"};
    /**
     * Set-membership codes. They are not rewritten, so doSwitchCompare recognises them afterwards
     * and wraps the value placeholder in parentheses.
     */
    private static String[] INCOMPARE = {"in", "not in"};
    private static final String RESPPREVIEW = "resppreview";
    private static final String ADDRESPFROMOBJ = "addrespfromobj";
    private static final String QUERYPARAM = "queryparam";
    private static final String BODYTAB = "bodytab";
    private static final String QUERY_FILTER_TAB = "queryfiltertab";
    private static final Log log = LogFactory.getLog(APIServicePlugin.class);
    private static final String KEY_URLFORMAT = "urlformat";
    private static final String KEY_PLUGIN = "plugin";
    /**
     * Guide form opened in place of a blank bill when the "new" operation runs; beforeDoOperation
     * cancels the normal new operation after showing it.
     */
    private static final String FORM_ID_OPEN_APISERIVCE_GUIDE = "open_apiserivce_guide_new";

    /**
     * This id also serves as the close-callback action id, which is how closedCallBack tells
     * picker results apart from the plugin dialog.
     */
    private static final String FORM_ID_API_CHOOSE_FIELD_PAGE = "api_choosefieldpage";//字段选择界面

    private static final String KEY_NAME = "name";
    private static final String KEY_OPERATION = "operation";
    private static final String KEY_BIZOBJECT = "bizobject";

    private static final String KEY_ALLOWGUEST = "allowguest";
    private static final String KEY_CUSTOMMETHOD = "custommethod";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_APISERVICETYPE = "apiservicetype";
    private static final String KEY_APPID = "appid";
    private static final String FORMID_API_SERVICE = "open_apiservice";
    private static final String KEY_HEADER_CONTENT_TYPE = "contenttype";
    private static final String KEY_HEADER_ENTRY = "headerentryentity";

    private static final String KEY_BODY_ENTRY = "bodyentryentity";

    private static final String KEY_URL_ENTRY = "urlparamentryentity";

    private static final String KEY_FILTER_ENTRY = "filter_entity";
    private static final String KEY_RESPONSE_ENTRY = "respentryentity";

    private static final String NUMBER = "number";

    private static final String API_NUMBER = "api_number";

    private static final String API_USERS = "api_users";

    private static final String OPEN_APIAUTHORIZE = "open_apiauthorize";
    private static final String BOS_FORM_BUSINESS= "bos-form-business";
    private static final String BOS_OPEN_FORMPLUGIN= "bos-open-formplugin";
    private static final String QUERY = "query";
    private static final String FILTER = "filter";
    private static final String HEADERNAME = "headername";
    private static final String RESPPARAMNAME = "respparamname";
    private static final String URLPARAMNAME = "urlparamname";
    private static final String PARAMNAME = "paramname";
    private static final String IS_ENABLE = "1";

    /**
     * Hidden fields that dealHideParam fills on save: the comma-joined response names, the
     * compiled filter expression and the comma-joined URL parameter names.
     */
    private static final String HIDE_INPUT_SELECT_PARAM = "selectparam";

    private static final String HIDE_INPUT_FILTER_PARAM = "filterparam";

    private static final String HIDE_INPUT_MUST_PARAM = "mustparam";

    private static final String KSQL_FILTER = "ksqlfilter";
    /**
     * Distributed-cache region holding query data per API id; dealHideParam removes this API's
     * entry after rewriting the hidden fields.
     */
    private static final String QUEYR_KSQL = "query_ksql";
    private static final String HTTPMETHOD = "httpmethod";

    private static final String DELETE_OPERATION = "delete";

    private static final String LOAD_OPERATION = "load";
    private static final String SAVE = "save";

    /**
     * When this property changes, the guest-access caches are cleared and the toolbar buttons are
     * refreshed.
     */
    private static final String KEY_IS_ONLY_THIRDAPP_AUTH = "isonlythirdappauth";

    /**
     * Built-in operation combo items, one list per request language, shared by every instance of
     * this plugin. getEntityOpComboItem fills it lazily the first time a language is seen.
     */
    private static Map<Lang, List<ComboItem>> EMBED_OPEATION = Collections.synchronizedMap(new HashMap<>());
    /**
     * Builds the seven built-in operations with captions localised for the current request. Their
     * values double as keys to drop same-named operations from entity metadata, so the combo never
     * lists a key twice.
     */
    private List<ComboItem> getCommonOpItem() {
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(
                new LocaleString(ResManager.loadKDString("加载", "APIServicePlugin_0", BOS_FORM_BUSINESS)), "load"));
        items.add(new ComboItem(
                new LocaleString(ResManager.loadKDString("查询", "APIServicePlugin_1", BOS_FORM_BUSINESS)), "query"));
        items.add(new ComboItem(
                new LocaleString(ResManager.loadKDString("删除", "APIServicePlugin_2", BOS_FORM_BUSINESS)), "delete"));
        items.add(new ComboItem(
                new LocaleString(ResManager.loadKDString("保存", "APIServicePlugin_3", BOS_FORM_BUSINESS)), "save"));
        items.add(new ComboItem(
                new LocaleString(ResManager.loadKDString("批量保存", "APIServicePlugin_4", BOS_FORM_BUSINESS)), "batchsave"));
        items.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("追加分录", "APIServicePlugin_13", BOS_FORM_BUSINESS)), "appendentryrows"));
        items.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("删除分录", "APIServicePlugin_39", BOS_FORM_BUSINESS)), "deleteentryrows"));
        return items;
    }

    @Override
    public void initialize() {
        super.initialize();

        String login_api_support_anonymous = System.getProperty("login_api_support_anonymous");
        // An unset property or any value other than "true" hides the anonymous-access field.
        if (login_api_support_anonymous != null && "true".equals(login_api_support_anonymous)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{KEY_ALLOWGUEST});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_ALLOWGUEST});
        }
        String api_AllowKVQuery = System.getProperty("api.AllowKVQuery");
        // The query-filter tab is shown only when KV query is allowed; beforeDoOperation reads the
        // same property to decide whether hidden filter params are compiled on save.
        if ("true".equals(api_AllowKVQuery)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{QUERY_FILTER_TAB});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{QUERY_FILTER_TAB});
        }

        // The tab is registered both for item clicks, which are routed to itemClick for the
        // insert-from-object buttons, and for tab selection.
        Tab tab = this.getControl("tabap");
        tab.addItemClickListener(this);
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent event) {
                if (QUERY_FILTER_TAB.equals(event.getTabKey())) {
                    setFilterValueCombo();
                }
            }
        });
    }

    /**
     * Makes the filter value combo list the current URL parameter names, then clears any filter
     * row whose value is no longer one of them. Example: with URL params "a" and "b", filter rows
     * valued "a" and "c" keep "a" and lose "c". With no URL params, the combo items stay as they
     * were but every row value is cleared.
     */
    private void setFilterValueCombo() {
        DynamicObjectCollection inputList = getModel().getDataEntity(true).getDynamicObjectCollection(KEY_URL_ENTRY);
        ComboEdit comboFilterValue = getView().getControl("filter_value");
        List<String> inputFieldList = new ArrayList<>(inputList.size());
        if (!CollectionUtils.isEmpty(inputList)) {
            List<ComboItem> items = new ArrayList<>(16);
            for (DynamicObject filter : inputList) {
                String inputField = filter.getString(URLPARAMNAME);
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(inputField));
                item.setValue(inputField);
                items.add(item);
                inputFieldList.add(inputField);
            }
            comboFilterValue.setComboItems(items);
        }
        // This check runs after the name list is built, so rows are compared against the
        // parameters as they are now, not as they were when the combo was last set.
        int rows = getModel().getEntryRowCount(KEY_FILTER_ENTRY);
        for (int i = 0; i < rows; i++) {
            String filter_value = (String) getModel().getValue("filter_value", i);
            if (!inputFieldList.contains(filter_value)) {
                getModel().setValue("filter_value", null, i);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners are attached before the null check; only the cell double-click handling
        // depends on the filter grid being present on the form.
        EntryGrid filterEntries = this.getView().getControl(KEY_FILTER_ENTRY);
        //注册表单点击事件
        this.addClickListeners("plugin", "filter_column");
        this.addItemClickListeners("tbmain");
        if (filterEntries == null) {
            return;
        }
        filterEntries.addCellClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Handles toolbar and tab button clicks. For "bar_save" it first rewrites the
        // authorization record; it then opens the field picker for the insert-from-object buttons.
        String itemKey = evt.getItemKey();
        // 保存 保存api插入到授权表中
        if ("bar_save".equals(evt.getItemKey())) {
            // The type passed in the form's open parameters takes precedence; the stored model
            // value is used only when no such parameter exists.
            Object apiType = this.getView().getFormShowParameter()
                    .getCustomParam(KEY_APISERVICETYPE);
            if (apiType == null) {
                apiType = this.getModel().getValue(KEY_APISERVICETYPE);
            }
            // Only entity and custom APIs keep an authorization record with user lists; AI
            // services skip this step.
            if ("0".equals(apiType) || "2".equals(apiType)) {
                DynamicObjectCollection apiUser = (DynamicObjectCollection) this.getModel()
                        .getValue(API_USERS);
                DynamicObject[] objects = new DynamicObject[1];
                Object[] pks = new Object[1];
                MainEntityType type = EntityMetadataCache.getDataEntityType(OPEN_APIAUTHORIZE);
                String apiNumber = (String) this.getModel().getValue(NUMBER);
                QFilter[] filters = new QFilter[] {
                        new QFilter(API_NUMBER, "=", apiNumber) };
                // Looks up the existing authorization row by API number so that its primary key
                // can be used for the delete below.
                DynamicObject object = BusinessDataServiceHelper
                        .loadSingleFromCache(OPEN_APIAUTHORIZE, filters);
                if (object != null) {
                    pks[0] = object.getPkValue();
                }
                // A new record is built with the number and the form's current user list, instead
                // of editing the loaded one; the loaded key is deleted and the new record saved,
                // so the stored users always mirror the form.
                object = new DynamicObject(type);
                object.set(API_NUMBER, apiNumber);
                object.set(API_USERS, apiUser);
                objects[0] = object;
                BusinessDataWriter.delete(type, pks);
                BusinessDataWriter.save(type, objects);
            }
        }
        //注册tab页插入字段事件
        String operationKey = evt.getOperationKey();
        // Only these two tab/operation pairs open the picker here. The picker is opened with a
        // null bill position, and fillParamFromEntity later chooses the target entry by whichever
        // tab is current.
        boolean isAddBodyFromBizObj = BODYTAB.equals(itemKey) && "api_addformobj".equals(operationKey);
        boolean isAddParamFromBizObj = QUERYPARAM.equals(itemKey) && "addqueryfromobj".equals(operationKey);
        if (isAddParamFromBizObj || isAddBodyFromBizObj) {
            showChooseFieldForm(null);
        }
    }

    //获取必须传入参数
    private String getMustHideParam() {
        DynamicObjectCollection urlparamentryentity = getModel().getEntryEntity("urlparamentryentity");
        if (!urlparamentryentity.isEmpty()) {
            DynamicObject object;
            List<String> mustParam = new ArrayList<>();
            for (DynamicObject o : urlparamentryentity) {
                object = o;
                mustParam.add((String) object.get("urlparamname"));
            }
            if (!mustParam.isEmpty()) {
                return String.join(",", mustParam.toArray(new String[mustParam.size()]));
            }
        }
        return "";
    }

    /**
     * Compiles the filter rows into one expression in which values are URL parameter names in
     * square brackets. Rows with an empty column are skipped. Every non-last row must have a link,
     * and every compare other than the two null tests must have a value; otherwise a KDException
     * is thrown, which beforeDoOperation shows before cancelling the save.
     */
    private String getFilterHideParam() {
        DynamicObjectCollection filterEntity = getModel().getEntryEntity("filter_entity");
        if(filterEntity.isEmpty()){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < filterEntity.size(); i++) {
            // "Last" is decided by position in the entry, not among rows that have a column, so a
            // blank final row still requires a link on the row before it.
            boolean lastFlag = i == (filterEntity.size() -1);
            DynamicObject dynamicObject = filterEntity.get(i);
            String filterColumn = (String) dynamicObject.get("filter_column");
            if (!StringUtils.isEmpty(filterColumn)) {
                String compare = (String) dynamicObject.get("filter_compare");
                String filter_link = (String) dynamicObject.get("filter_link");
                if(!lastFlag && StringUtils.isEmpty(filter_link)){
                    throw new KDException(ResManager.loadKDString("必须包含逻辑连接符 AND或者OR。", "APIServicePlugin_37", BOS_FORM_BUSINESS));
                }
                String filterValueName = dynamicObject.getString("filter_value");
                if(!compare.equals("IS_NULL") && !compare.equals("IS_NOT_NULL")
                        && StringUtils.isEmpty(filterValueName)){
                    throw new KDException(ResManager.loadKDString("请选择比较变量。", "APIServicePlugin_38", BOS_FORM_BUSINESS));
                }
                // 日期字段匹配
                if(compare.equals("=")) {
                    // An "=" against a Date-typed URL parameter becomes a closed range using the
                    // same placeholder at both ends. Example: column "createtime", parameter "d",
                    // link "AND" gives "(createtime>=[d] AND createtime<=[d]) AND ". This row's
                    // bracket columns are not emitted, since doSwitchCompare is bypassed.
                    DynamicObjectCollection urlEntity = this.getModel().getEntryEntity("urlparamentryentity");
                    // The name-to-type map is rebuilt from the URL entry for each "=" row.
                    Map paramTypeMap = dealUrlEntity(urlEntity);
                    if("Date".equals(paramTypeMap.get(filterValueName))) {
                        sb.append('(').append(filterColumn).append(">=")
                                .append('[').append(filterValueName).append(']')
                                .append(" AND ")
                                .append(filterColumn).append("<=")
                                .append('[').append(filterValueName).append(']').append(')').append(' ');
                        if (!lastFlag) {
                            sb.append(filter_link).append(' ');
                        }
                        continue;
                    }
                }
                // Every other row is delegated; doSwitchCompare appends to the same builder and
                // returns it.
                sb = doSwitchCompare(dynamicObject, filterValueName, compare, filterColumn, lastFlag, sb);
            }
        }
        return sb.toString();
    }

    /**
     * Maps each URL parameter name to its declared type. With duplicate names the later row wins,
     * because put overwrites the earlier entry.
     */
    private Map dealUrlEntity(DynamicObjectCollection getEntity) {
        Map typeMap = new HashMap();
        if (!getEntity.isEmpty()) {
            for(int i = 0; i < getEntity.size(); ++i) {
                DynamicObject object = getEntity.get(i);
                String paramType = (String)object.get("urlparamtype");
                String paramName = (String)object.get("urlparamname");
                typeMap.put(paramName, paramType);
            }
        }
        return typeMap;
    }


    /**
     * Appends one row as left bracket, column, operator, [value] and right bracket, followed by
     * the link between spaces. Example: column "name", CONTAINS, value "kw", link "AND" gives
     * "name  like  [%kw%] AND ". A compare found in neither array appends nothing and returns the
     * builder unchanged.
     */
    private static StringBuilder doSwitchCompare(DynamicObject entity, String value, String compare,
                                                 String filter_column, boolean lastFlag, StringBuilder sb) {
        String filter_left_bracket = (String) entity.get("filter_left_bracket");
        String filter_right_bracket = (String) entity.get("filter_right_bracket");
        String filter_link = (String) entity.get("filter_link");
        if (Arrays.asList(SIMPLECOMPARE).contains(compare) || Arrays.asList(INCOMPARE).contains(compare)) {
            boolean isaddEnd = false;
            boolean isaddStart = false;
            boolean isaddStartAndEnd = false;
            boolean isAppendValue = true;
            // Wildcards go where the match is open: STARTS_WITH puts % after the value, ENDS_WITH
            // before it, CONTAINS on both sides, and the NOT_ forms do the same with "not like".
            if ("STARTS_WITH".equals(compare)) {
                compare = " like ";
                isaddEnd = true;
            } else if ("CONTAINS".equals(compare)) {
                compare = " like ";
                isaddStartAndEnd = true;
            } else if ("ENDS_WITH".equals(compare)) {
                compare = " like ";
                isaddStart = true;
            } else if ("NOT_STARTS_WITH".equals(compare)) {
                compare = " not like ";
                isaddEnd = true;
            } else if ("NOT_CONTAINS".equals(compare)) {
                compare = " not like ";
                isaddStartAndEnd = true;
            } else if ("NOT_ENDS_WITH".equals(compare)) {
                compare = " not like ";
                isaddStart = true;
            } else if ("IS_NULL".equals(compare)) {
                // The null tests take no operand, so the row's value is ignored even when one was
                // chosen.
                isAppendValue = false;
                compare = " is null ";
            } else if ("IS_NOT_NULL".equals(compare)) {
                isAppendValue = false;
                compare = " is not null ";
            }
            if (!StringUtils.isEmpty(filter_left_bracket)) {
                sb.append(filter_left_bracket);
            }
            if (!StringUtils.isEmpty(filter_column)) {
                sb.append(filter_column);
            }
            if (!StringUtils.isEmpty(compare)) {
                sb.append(' ');
                sb.append(compare);
                sb.append(' ');
            }
            // IS_NOT_NULL also excludes empty strings, e.g. column "code" gives "code  is not null
            // AND code !=''".
            if( (" is not null ").equals(compare) ){
                sb.append(" AND ").append(filter_column).append(" !=''");
            }
            // "in" and "not in" pass through unchanged, so they still match here. Example: column
            // "dept", "in", value "ids" gives "dept in ([ids])".
            if ("in".equals(compare) || "not in".equals(compare)) {
                sb.append('(');
            }
            if (!StringUtils.isEmpty(value) && isAppendValue) {
                sb.append('[');
                if (isaddStart || isaddStartAndEnd) {
                    sb.append('%');
                }
                sb.append(value);
                if (isaddEnd || isaddStartAndEnd) {
                    sb.append('%');
                }
                sb.append(']');
            }
            if ("in".equals(compare) || "not in".equals(compare)) {
                sb.append(')');
            }
            if (!StringUtils.isEmpty(filter_right_bracket)) {
                sb.append(filter_right_bracket);
            }
            // 最后一行的逻辑连接符需要置空
            if (lastFlag && !StringUtils.isEmpty(filter_link)) {
                filter_link = "";
            }
            // The link is always wrapped in spaces, so a row without a link still ends with two
            // spaces before the next row starts.
            sb.append(' ').append(StringUtils.isEmpty(filter_link) ? "" : filter_link).append(' ');
        }
        return sb;
    }


    //获取可隐藏字段
    private String getSelectHideParam() {
        // Joins every response parameter name with commas in row order. An empty entry returns "",
        // which dealHideParam rejects when the operation is query.
        DynamicObjectCollection responseEntity = getModel().getEntryEntity("respentryentity");
        log.info("加载实体数据成功 {}", responseEntity);
        if (responseEntity.isEmpty()) {
            return "";
        }
        List<String> paramSet = new ArrayList<>(responseEntity.size());
        for (int i = 0; i < responseEntity.size(); i++) {
            DynamicObject object = responseEntity.get(i);
            paramSet.add((String) object.get("respparamname"));
        }
        if (!paramSet.isEmpty()) {
            return String.join(",", paramSet.toArray(new String[paramSet.size()]));
        }
        return "";
    }

    /**
     * Opens the field picker for the current API type. An entity API needs both a business object
     * and an app and passes the entity id. A custom API needs only an app, switches the form to
     * the tree list F7 and passes the app id. For any other type, including AI, nothing is opened
     * and no message is shown.
     */
    private void showChooseFieldForm(String billLocation) {
        Object app = this.getModel().getValue(KEY_APPID);
        Object apiType = this.getView().getFormShowParameter().getCustomParam(KEY_APISERVICETYPE);
        if (apiType == null) {
            apiType = this.getModel().getValue(KEY_APISERVICETYPE);
        }
        ListShowParameter fsp = getListShowParameter(billLocation);
        if ("0".equals(apiType)) {
            Object bizObj = this.getModel().getValue(KEY_BIZOBJECT);
            if (Objects.isNull(bizObj) || Objects.isNull(app)) {
                this.getView().showTipNotification(ResManager.loadKDString("“业务对象”字段信息或者“所属应用”为空，请先录入。", "APIServicePlugin_26", BOS_FORM_BUSINESS));
                return;
            }
            fsp.setCustomParam("apiType", "0");
            fsp.setCustomParam("entityId", ((DynamicObject) bizObj).getPkValue());
            this.getView().showForm(fsp);
        } else if ("2".equals(apiType)) {
            if (Objects.isNull(app)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“所属应用”字段信息。", "APIServicePlugin_27", BOS_FORM_BUSINESS));
                return;
            }
            fsp.setFormId("bos_treelistf7");
            fsp.setCustomParam("apiType", "2");
            fsp.setCustomParam("appId", ((DynamicObject) app).getPkValue());
            this.getView().showForm(fsp);
        }
    }

    /**
     * 获取 listShowParameter
     *
     * @return {@link ListShowParameter}
     */
    private ListShowParameter getListShowParameter(String billPosition) {
        // The picker's close callback uses the picker form id as its action id, which
        // closedCallBack matches. billPosition carries "responseBill" from the response insert and
        // null from every other caller.
        ListShowParameter fsp = ShowFormHelper.createShowListForm(FORM_ID_API_CHOOSE_FIELD_PAGE, true, 0, true);
        fsp.setCloseCallBack(new CloseCallBack(this, FORM_ID_API_CHOOSE_FIELD_PAGE));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("billPosition", billPosition);
        fsp.setHasRight(true);
        return fsp;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appId = (String) formShowParameter.getCustomParam("appid");
        if (StringUtils.isNotBlank(appId)) {
            this.getModel().setValue("appid", appId);
        }
        Object apiServiceType = formShowParameter.getCustomParam("apiservicetype");
        this.getView().setVisible(Boolean.FALSE, new String[] { "bar_apiauthorize" });
        if (StringUtils.isNotBlank(apiServiceType)) {
            this.getModel().setValue("apiservicetype", apiServiceType);
            String urlformat = "";
            if ("1".equals(apiServiceType)) {
                getModel().setValue(HTTPMETHOD, Integer.valueOf("1"));
                urlformat = "/ai/do";
            } else if ("0".equals(apiServiceType)){
                urlformat = "/sys/{formId}/{operationId}";
            } else if ("2".equals(apiServiceType)){
                urlformat = "/app/{appId}/{servicename}";
            }
            this.getModel().setValue(KEY_URLFORMAT, urlformat);
            this.getView().setEnable(Boolean.valueOf(false), new String[] { KEY_ALLOWGUEST });
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String apiServiceType = (String) this.getModel().getValue(KEY_APISERVICETYPE);
        if ("0".equals(apiServiceType)) {
            FieldEdit fieldEdit = this.getControl("bizobject");
            fieldEdit.setMustInput(true);
            fieldEdit = this.getControl("operation");
            fieldEdit.setMustInput(true);
        } else {
            FieldEdit fieldEdit = this.getControl("appid");
            fieldEdit.setMustInput(true);
        }
        showUrl();
        String apiSupportAnonymous = System.getProperty("login_api_support_anonymous");
        // Boolean.valueOf is true only for "true" in any case, so an unset property hides the
        // anonymous-access field.
        this.getView().setVisible(Boolean.valueOf(apiSupportAnonymous), new String[] { KEY_ALLOWGUEST });
        //设置默认展开
        TreeEntryGrid bodyGrid = this.getView().getControl("bodyentryentity");
        if (null != bodyGrid) {
            bodyGrid.setCollapse(false);
        }

        TreeEntryGrid respGrid = this.getView().getControl("respentryentity");
        if (null != respGrid) {
            respGrid.setCollapse(false);
        }

        if ("0".equals(apiServiceType) || "2".equals(apiServiceType)) {
            this.setApiUsers();
        }
        // Lifts the height limit on the four entry grids so that every row is visible.
        HashMap map = new HashMap();
        map.put("heightLimit", Boolean.FALSE);
        //分录控件拉长
        this.getView().updateControlMetadata("headerentryentity", map);
        this.getView().updateControlMetadata(KEY_URL_ENTRY, map);
        this.getView().updateControlMetadata(KEY_BODY_ENTRY, map);
        this.getView().updateControlMetadata(KEY_RESPONSE_ENTRY, map);
        // The Content-Type row is ensured first. For non-AI types initJsonBody then deletes all
        // header rows and recreates the default pair, so the final header entry is the
        // Content-Type and accesstoken rows.
        updateContentTypeToHeaderEntry(null, apiServiceType);
        if (!"1".equals(apiServiceType))
        {
            initJsonBody();
        }
    }

    /**
     * Loads the authorization users for this API number. A blank number, as on a new API, skips
     * the lookup. Only user rows that reference base data with a non-zero id are set.
     */
    private void setApiUsers() {
        String apiNumber = (String) this.getModel().getValue(NUMBER);
        if (StringUtils.isBlank(apiNumber)) {
            return;
        }
        QFilter[] filters = new QFilter[] {
                new QFilter(API_NUMBER, "=", apiNumber) };
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(OPEN_APIAUTHORIZE, filters);
        if (object != null) {
            DynamicObjectCollection users = object.getDynamicObjectCollection(API_USERS);
            DynamicObjectCollection value = new DynamicObjectCollection();
            if (users != null) {
                for (DynamicObject user : users) {
                    if (user.get("fbasedataid") != null
                            && user.getLong("fbasedataid_id") != 0L) {
                        value.add(user);
                    }
                }
            }
            // When no user row qualifies, the users field is left as it was rather than being
            // emptied.
            if (value != null && value.size() > 0) {
                this.getModel().setValue(API_USERS, value);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }

    /**
     * Operation combo items are not part of the stored data, so for entity APIs they are rebuilt
     * from the loaded business object's entity. The number field is locked once a record is
     * loaded.
     */
    public void afterLoadData(EventObject e) {
        String apiServiceType = (String) this.getModel().getValue(KEY_APISERVICETYPE);
        if ("0".equals(apiServiceType)) {
            DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
            if (bizObject != null) {
                String entityNumber = bizObject.getPkValue().toString();
                ComboEdit opCombo = this.getControl(KEY_OPERATION);
                opCombo.setComboItems(this.getEntityOpComboItem(entityNumber));
            }
        }
        this.getView().setEnable(Boolean.FALSE, new String[] { NUMBER });
        ApiPluginUtil.visitButtonControl(getModel(),getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        String apiServiceType = (String) this.getModel().getValue(KEY_APISERVICETYPE);
        String urlFormat = (String) this.getModel().getValue(KEY_URLFORMAT);
        urlFormChange(apiServiceType, propName, urlFormat);

         if ("bizobject".equals(propName)) {
            // A new business object resets the app, rebuilds the operation list and, through
            // initJsonBody, rebuilds the default header rows.
            updateBizObject(apiServiceType);
            initJsonBody();
        } else if (KEY_IS_ONLY_THIRDAPP_AUTH.equalsIgnoreCase(propName)) {
            // Changes to third-party-only auth or to guest access invalidate the cached guest-API
            // data for the current account.
            clearGustApiCache();
            ApiPluginUtil.visitButtonControl(getModel(), getView());
        } else if ("allowguest".equals(propName)) {
            // 修改API的访问权限时，清空缓存
            clearGustApiCache();
            boolean allowFlag = (boolean) this.getModel().getValue("allowguest");
            // The risk warning appears only when anonymous access is switched on, not when it is
            // switched off.
            if (allowFlag) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("启用匿名访问意味着，该API接口无需登录可以访问，请谨慎选择，由于该API匿名访问导致数据泄露您需自行承担。",
                                "APIServicePlugin_24",
                                BOS_FORM_BUSINESS));
            }
        } else if ("contenttype".equals(propName)) {
            // The displayed caption of the chosen content-type item, not its stored code, becomes
            // the header value.
            String contentTypeValue = getContentTypeValue(e);
            updateContentTypeToHeaderEntry(contentTypeValue, apiServiceType);
        } else if ("operation".equals(propName)) {
            // An operation change drops all header rows and recreates the Content-Type and
            // accesstoken defaults.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            this.getModel().deleteEntryData("headerentryentity");
            IDataModel model = this.getView().getService(IDataModel.class);
            model = this.setHeader(model);

            String httpmethod_value = (String) this.getView().getModel().getValue(HTTPMETHOD);
            DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
            if ( "delete".equals(newValue) || "load".equals(newValue) || "query".equals(newValue) || "save".equals(newValue)) {
           }
        } else if ("httpmethod".equals(propName)) {
            initJsonBody();
        }else if("isksql".equals(propName)){
            // KSQL mode relabels the switch and hides the add, delete and insert buttons for
            // filter rows; normal mode restores them. dealHideParam reads the same flag to choose
            // between the editor text and the compiled rows.
            Boolean isksql = (Boolean) getModel().getValue("isksql");
            FieldEdit fieldEdit = this.getView().getControl("isksql");
            if(isksql){
                fieldEdit.setCaption(new LocaleString(
                        ResManager.loadKDString("KSQL模式", "APIServicePlugin_0",
                                BOS_OPEN_FORMPLUGIN)));
                this.getView().setVisible(Boolean.FALSE, new String[] {"addqueryfilter","deletequeryfilter","insertqueryfilter"});
            }else{
                fieldEdit.setCaption(new LocaleString(
                        ResManager.loadKDString("普通模式", "APIServicePlugin_1",
                                BOS_OPEN_FORMPLUGIN)));
                this.getView().setVisible(Boolean.TRUE, new String[] {"addqueryfilter","deletequeryfilter","insertqueryfilter"});
            }
        }
    }

    /**
     * 清空OpenAPI匿名访问相关的本地缓存
     */
    private void clearGustApiCache() {
        // Removes the account's entry from LocalCacheUtil and clears the account's "AllowGuestApi"
        // local cache. The config of 5000 items and a timeout of 600 applies only if that cache is
        // created by this call.
        CacheConfigInfo localConfig = new CacheConfigInfo();
        localConfig.setMaxItemSize(5000);
        localConfig.setTimeout(600);
        LocalCacheUtil.remove(RequestContext.get().getAccountId());

        LocalMemoryCache localMemoryCache1OpenAPI =
                CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("OpenAPI".concat(RequestContext.get().getAccountId()), "AllowGuestApi", localConfig);
        localMemoryCache1OpenAPI.clear();
    }

    /**
     * Appends two header rows, Content-Type and accesstoken, to whatever rows already exist, so
     * callers delete the header entry first. An empty content type is set to "0" and mapped to
     * application/json; any other value maps to application/json for "0" and to text/json
     * otherwise.
     */
    private IDataModel setHeader(IDataModel model) {
        int contentTypeRow = model.createNewEntryRow(KEY_HEADER_ENTRY);
        model.setValue(HEADERNAME, "Content-Type", contentTypeRow);
        String key_header_content_type = (String) getView().getModel().getValue(KEY_HEADER_CONTENT_TYPE);
        if (StringUtils.isEmpty(key_header_content_type)) {
            getView().getModel().setValue(KEY_HEADER_CONTENT_TYPE, "0");
            model.setValue("headervalue", "application/json", contentTypeRow);
        } else {
            model.setValue("headervalue", "0".equals(key_header_content_type) ? "application/json" : "text/json", contentTypeRow);
        }
        model.setValue("headerdes", ResManager.loadKDString("内容格式", "APIServicePlugin_22", BOS_FORM_BUSINESS),
                contentTypeRow);

        int accesstokenRow = model.createNewEntryRow(KEY_HEADER_ENTRY);
        model.setValue(HEADERNAME, "accesstoken", accesstokenRow);
        model.setValue("headervalue",
                ResManager.loadKDString("获取的accesstoken值", "APIServicePlugin_21", BOS_FORM_BUSINESS),
                accesstokenRow);
        model.setValue("headerdes", ResManager.loadKDString("请求令牌", "APIServicePlugin_23", BOS_FORM_BUSINESS),
                accesstokenRow);
        return model;
    }

    private void initJsonBody() {
        // AI services carry no header rows, so they return before anything is deleted.
        String apiServiceType = (String) this.getModel().getValue(KEY_APISERVICETYPE);
        if ("1".equals(apiServiceType)) {
            return;
        }
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
        String key_operation_value = (String) this.getView().getModel().getValue(KEY_OPERATION);
        // The existing header rows are deleted before setHeader appends the defaults, which keeps
        // the entry from accumulating copies.
        this.getModel().deleteEntryData(KEY_HEADER_ENTRY);
        IDataModel model = this.getView().getService(IDataModel.class);
        model = this.setHeader(model);
        String httpmethod_value = (String) this.getView().getModel().getValue(HTTPMETHOD);
            if (bizObject != null && StringUtils.isNotBlank(key_operation_value) && "delete".equals(key_operation_value)) {
            } else if (bizObject != null && StringUtils.isNotBlank(key_operation_value) && "load"
                    .equals(key_operation_value)) {
            } else if (bizObject != null && StringUtils.isNotBlank(key_operation_value) && "query"
                    .equals(key_operation_value)) {
            } else if (bizObject != null && StringUtils.isNotBlank(key_operation_value) && "save"
                    .equals(key_operation_value)) {
            } else if (bizObject == null || !StringUtils.isNotBlank(key_operation_value)) {
            } else {
            }
    }

    /**
     * Fills the app from the first permission mapping whose business object number matches. If
     * there is no mapping, it falls back to the app recorded on the business object itself. The
     * operation combo is rebuilt only for entity APIs.
     */
    private void updateBizObject(String apiServiceType) {
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
        if (bizObject == null) {
            return;
        }
        String formNumber = bizObject.getString(NUMBER);
        QFilter[] filters =
                new QFilter[] { new QFilter("bizobj.number", "=", formNumber) };
        DynamicObject[] apps = BusinessDataServiceHelper.load("perm_bizobjapp", "bizapp", filters);
        if (apps != null && apps.length > 0 && apps[0].get("bizapp.id") != null) {
            this.getModel().setValue(KEY_APPID, apps[0].get("bizapp.id"));
        } else {
            DynamicObject app = (DynamicObject) bizObject.get("bizappid");
            this.getModel().setValue(KEY_APPID, app);
        }
        if ("0".equals(apiServiceType)) {
            String entityNumber = bizObject.getPkValue().toString();
            ComboEdit opCombo = this.getControl(KEY_OPERATION);
            opCombo.setComboItems(this.getEntityOpComboItem(entityNumber));
        }
    }

    /**
     * Updates the first header row named Content-Type, matched without regard to case. A null
     * value keeps that row's current value. If no such row exists, a new one is appended,
     * defaulting to application/json. AI services are skipped.
     */
    private void updateContentTypeToHeaderEntry(String contentTypeValue, String apiServiceType) {
        if ("1".equals(apiServiceType))
        {
            return;
        }
        boolean isInsertHeader = true;
        int rowIndex = 0;
        DynamicObjectCollection entries = this.getModel().getEntryEntity("headerentryentity");
        for (DynamicObject entry : entries) {
            String name = entry.getString(HEADERNAME);
            String value = entry.getString("headervalue");
            if ("Content-Type".equalsIgnoreCase(name)) {
                this.getModel().setValue("headervalue", contentTypeValue == null ? value : contentTypeValue, rowIndex);
                isInsertHeader = false;
                break;
            }
            // The index is advanced only for rows that do not match, so after the loop it equals
            // the position of the matching row.
            rowIndex++;
        }
        if (isInsertHeader) {
            IDataModel model = this.getView().getService(IDataModel.class);
            int row = model.createNewEntryRow("headerentryentity");
            model.setValue(HEADERNAME, "Content-Type", row);
            model.setValue("headervalue", contentTypeValue == null ? "application/json" : contentTypeValue, row);
        }
    }

    private String getContentTypeValue(PropertyChangedArgs e) {
        // Returns the localised caption of the combo item whose code equals the new value, or null
        // when none matches.
        Object newValue = e.getChangeSet()[0].getNewValue();
        List<ValueMapItem> comboItems = ((ComboProp) this.getModel().getProperty(KEY_HEADER_CONTENT_TYPE)).getComboItems();
        for (ValueMapItem comboItem : comboItems) {
            String itemValue = comboItem.getValue();
            if (itemValue.equals(newValue)) {
                return comboItem.getName().getLocaleValue();
            }
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("plugin".equals(control.getKey())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ide_plugins");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "pluginRegister"));
            String plugins = (String) this.getModel().getValue(KEY_PLUGIN);
            DynamicObject app = (DynamicObject) this.getModel().getValue(KEY_APPID);
            if (StringUtils.isNotBlank(app)) {
                String bizAppId = app.getString("id");
                if (StringUtils.isNotBlank(bizAppId)) {
                    formShowParameter.setCustomParam("bizappid", bizAppId);
                    formShowParameter.setCustomParam("scriptfiltertype", "webapi");
                }
            }
            if (isUseNewVersionPlugin() && StringUtils.isNotBlank(plugins)) {
                formShowParameter.setCustomParam("value", SerializationUtils.fromJsonString(plugins, List.class));
            }
            this.getView().showForm(formShowParameter);
        }else if(("filter_column").equals(control.getKey())){
            showChooseFieldForm(null);
        }
    }

    /**
     * Routes dialog results by action id. The plugin dialog's "value" list is stored as JSON, and
     * a null or empty result leaves the field untouched. Picker results go to fillParamFromEntity.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("pluginRegister".equals(actionId)) {
            Map<String, Object> pluginInfos = (Map<String, Object>) closedCallBackEvent
                    .getReturnData();
            if (pluginInfos == null || pluginInfos.isEmpty()) {
                return;
            }
            List<Map<String, Object>> pluginList = (List<Map<String, Object>>) pluginInfos.get("value");
            this.getModel().setValue("plugin", SerializationUtils.toJsonString(pluginList));
        } else if (FORM_ID_API_CHOOSE_FIELD_PAGE.equals(actionId)) {
            fillParamFromEntity(closedCallBackEvent);
        }
    }
// 获取选择的行页面数据
    private void fillParamFromEntity(ClosedCallBackEvent e) {
        Object retData = e.getReturnData();
        // 如果回传数据是 HashMap 类型，则说明有可能是实体对象的嵌套结构字段
        if (retData instanceof HashMap) {
            HashMap param = (HashMap) retData;
            ListSelectedRowCollection selectRows = (ListSelectedRowCollection) param.get("selectRow");
            DynamicObjectCollection entries = this.getModel().getEntryEntity(KEY_RESPONSE_ENTRY);
            Set<String> existParams = new HashSet<>(entries.size());
            Long pid = analysisExistParams(entries, existParams, KEY_RESPONSE_ENTRY, RESPPARAMNAME);
            for (ListSelectedRow row : selectRows) {
                String number = row.getNumber();
                // 参数已存在
                if (existParams.contains(number)) {
                    continue;
                }
                DynamicObject entry = getEntryDynamicObject(KEY_RESPONSE_ENTRY, row, number, "response", pid, null);
                this.getModel().createNewEntryRow(KEY_RESPONSE_ENTRY, entry);
            }
            // 列表选择返回值
        } else if (retData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) retData;
            Tab tab =this.getControl("tabap");
            String currentTab = tab.getCurrentTab();
            // 路径参数
            if (QUERYPARAM.equals(currentTab)) {
                fillQueryFormEntity(returnData);
            } else if (BODYTAB.equals(currentTab)) {
                fillBodyFormEntity(returnData);
            } else if(QUERY_FILTER_TAB.equals(currentTab)){
                fillFilterFormEntity(returnData);
            }
        }
    }

    /**
     * Rebuilds the filter entry with the picked columns inserted at the current row. Rows without
     * a column are dropped. Example: rows A, B, C with C current and X, Y picked gives A, B, X, Y,
     * C. Picked columns are not checked against existing rows, and their compare, value and link
     * start empty.
     */
    private void fillFilterFormEntity(ListSelectedRowCollection returnData){
        DynamicObjectCollection entries = this.getModel().getEntryEntity(KEY_FILTER_ENTRY);
        int row = this.getModel().getEntryCurrentRowIndex(KEY_FILTER_ENTRY);
        List<FilterEntity> filterEntityList = new LinkedList<>();
        for(DynamicObject entry : entries){
            if (!StringUtils.isEmpty(entry.getString("filter_column"))){
                filterEntityList.add(new FilterEntity(entry.getString("filter_left_bracket"), entry.getString("filter_column"),
                        entry.getString("filter_label"), entry.getString("filter_compare"), entry.getString("filter_value"),
                        entry.getString("filter_right_bracket"), entry.getString("filter_link")));
            }
        }
        int rowcount = 0;
        // With no current row the index is negative, so every non-blank row is counted and the
        // picked columns go to the end.
        for (int i = 0; i < entries.size() && (row < 0 || i < row); i++) {
            if (!StringUtils.isEmpty(entries.get(i).getString("filter_column"))) {
                rowcount++;
            }
        }
        for (ListSelectedRow selectedRow : returnData) {
            String number = selectedRow.getNumber();
            filterEntityList.add(rowcount, new FilterEntity("", number, "", "", "", "", ""));
            rowcount++;
        }
        IDataModel model = this.getView().getService(IDataModel.class);
        // The entry is emptied before the rows are recreated, so each list position becomes the
        // matching row index passed to createEntry.
        model.deleteEntryData(KEY_FILTER_ENTRY);
        for (int i=0;i<filterEntityList.size();i++){
            createEntry(KEY_FILTER_ENTRY, filterEntityList.get(i), i);
        }
    }

    /**
     * Appends a row and writes only the non-empty fields. rowIndex must be the index of the row
     * just created, which holds when rows are added in order to an emptied entry, as
     * fillFilterFormEntity does.
     */
    private void createEntry(String entryKey, FilterEntity entity, int rowIndex){
        IDataModel model = this.getView().getService(IDataModel.class);
        if(model!=null){
            model.createNewEntryRow(entryKey);
            if(StringUtils.isNotEmpty(entity.getFilterLeftBracket())){
                model.setValue("filter_left_bracket", entity.getFilterLeftBracket(), rowIndex);
            }
            if(StringUtils.isNotEmpty(entity.getFilterColumn())){
                model.setValue("filter_column", entity.getFilterColumn(), rowIndex);
            }
            if(StringUtils.isNotEmpty(entity.getFilterLabel())){
                model.setValue("filter_label", entity.getFilterLabel(), rowIndex);
            }
            if(StringUtils.isNotEmpty(entity.getFilterCompare())){
                model.setValue("filter_compare", entity.getFilterCompare(), rowIndex);
            }
            if(StringUtils.isNotEmpty(entity.getFilterValue())){
                model.setValue("filter_value", entity.getFilterValue(), rowIndex);
            }
            if(StringUtils.isNotEmpty(entity.getFilterRightBracket())){
                model.setValue("filter_right_bracket", entity.getFilterRightBracket(), rowIndex);
            }
            if(StringUtils.isNotEmpty(entity.getFilterLink())){
                model.setValue("filter_link", entity.getFilterLink(), rowIndex);
            }
        }
    }


    /**
     * Finds the parent id of the current row (0 when there is none, meaning top level) and
     * collects the names of all rows sharing that parent. Example: if the current row's pid is 5,
     * only names of rows with pid 5 count as existing. The returned pid becomes the parent of
     * newly added rows.
     */
    private Long analysisExistParams(DynamicObjectCollection entries, Set<String> existParams,String entryName,String paramName) {
        Long pid = 0L;
        DynamicObject currentRow = ((BaseModel) this.getModel()).getEntryCurrentRow(entryName);
        if (null != currentRow) {
            pid = currentRow.getLong("pid");
        }
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (pid.equals(parentId)) {
                existParams.add(entry.getString(paramName));
            }
        }
        return pid;
    }

    /**
     * Adds URL parameters for picked fields, skipping names already present anywhere in the entry.
     * The "query" branch writes its row straight into the model, so the returned object is not
     * needed.
     */
    private void fillQueryFormEntity(ListSelectedRowCollection returnData) {
        DynamicObjectCollection entries = this.getModel().getEntryEntity(KEY_URL_ENTRY);
        Set<String> existParams = new HashSet<>(entries.size());
        for (DynamicObject entry : entries) {
            existParams.add(entry.getString(URLPARAMNAME));
        }
        for (ListSelectedRow selectedRow : returnData) {
            String  number = selectedRow.getNumber();
            // 参数已存在
            if (existParams.contains(number)) {
                continue;
            }
            getEntryDynamicObject(KEY_URL_ENTRY, selectedRow, number, "query", null, null);
        }
    }

    /**
     * Turns one picked field into an entry row. The type is the third "/"-separated part of the
     * row's primary key, e.g. "x/y/String" gives "String", so the key must have at least three
     * parts. Query and filter rows are written into the model directly. Body and response rows are
     * returned detached for the caller to insert.
     */
    private DynamicObject getEntryDynamicObject(String entryKey, ListSelectedRow selectedRow, String number, String entryBill, Long pid, Integer rowIndex) {
        IDataModel model = null;
        int row = 0;
        String name = selectedRow.getName();
        String fieldInfo = selectedRow.getPrimaryKeyValue().toString();
        DynamicObject entry = new DynamicObject(this.getModel().getEntryEntity(entryKey).getDynamicObjectType());
        String type = fieldInfo.split("/")[2];
        if (QUERY.equals(entryBill)) {
            model = this.getView().getService(IDataModel.class);
            row = model.createNewEntryRow(entryKey);
            if (model != null) {
                model.setValue(URLPARAMNAME, number, row);
                model.setValue("urlparamtype", type, row);
                model.setValue("urlparamdes", name, row);
                // New URL parameters and body and response rows are marked as required by default.
                model.setValue("urlparammust", Integer.valueOf(IS_ENABLE), row);
            }
        } else if ("body".equals(entryBill)) {
            entry.set(PARAMNAME, number);
            entry.set("paramtype", type);
            entry.set("bodyparamdes", name);
            entry.set("pid", pid);
            entry.set("must", 1);
        } else if ("response".equals(entryBill)) {
            entry.set("respdes", name);
            entry.set(RESPPARAMNAME, number);
            entry.set("respparamtype", type);
            entry.set("pid", pid);
            entry.set("respparammust", 1);
        }else if (FILTER.equals(entryBill)) {
            model = this.getView().getService(IDataModel.class);
            if (model != null) {
                model.createNewEntryRow(entryKey);
                model.setValue("filter_column", number, rowIndex);
            }
        }
        return entry;
    }

    /**
     * Adds picked fields to the body tree as siblings of the current row, skipping names already
     * under the same parent, like the response path in fillParamFromEntity.
     */
    private void fillBodyFormEntity(ListSelectedRowCollection returnData) {
        DynamicObjectCollection entries = this.getModel().getEntryEntity(KEY_BODY_ENTRY);
        Set<String> existParams = new HashSet<>(entries.size());
        Long pid = analysisExistParams(entries, existParams, KEY_BODY_ENTRY, PARAMNAME);
        for (ListSelectedRow selectedRow : returnData) {
            String number = selectedRow.getNumber();
            // 参数已存在
            if (existParams.contains(number)) {
                continue;
            }
            DynamicObject entry = getEntryDynamicObject(KEY_BODY_ENTRY, selectedRow, number, "body", pid, null);
            this.getModel().createNewEntryRow(KEY_BODY_ENTRY, entry);
        }
    }

    /**
     * Lists the built-in operations first, then the entity's own operations whose type counts as
     * an entity operation and whose key is not a built-in. Each caption comes from the operation's
     * name map.
     */
    private List<ComboItem> getEntityOpComboItem(String formId) {
        Lang lang = RequestContext.get().getLang();
        if (EMBED_OPEATION.get(lang) == null) {
            EMBED_OPEATION.put(lang, getCommonOpItem());
        }
        Predicate<Map<String, Object>> predicate = operationMeta -> {
            String operationKey = (String) operationMeta.get("key");
            String operationType = (String) operationMeta.get("type");
            boolean isEntityOperation = OperationTypeCache.isEntityOperation(operationType);
            return isEntityOperation
                    && !EMBED_OPEATION.get(lang).stream().anyMatch(opItem -> Objects.equals(operationKey, opItem.getValue()));
        };
        Function<Map<String, Object>, ComboItem> mapper = operationMeta -> {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(LocaleString.fromMap((Map<String, String>) operationMeta.get("name")));
            comboItem.setValue((String) operationMeta.get("key"));
            return comboItem;
        };

        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(formId);
        List<ComboItem> tempList = new ArrayList<>(10);
        List<ComboItem> opList =
                dataEntityOperate.stream().filter(predicate).map(mapper).collect(Collectors.toList());
        // Built-ins come first so that they keep the same positions whatever the entity defines.
        tempList.addAll(EMBED_OPEATION.get(lang));
        tempList.addAll(opList);
        return tempList;
    }

    /**
     * 隐藏处理字段
     *
     * @throws KDException
     */
    private void dealHideParam() throws KDException {

        String operation = (String) this.getView().getModel().getValue("operation");

        // Hidden query params are compiled only for the query operation; other operations leave
        // the hidden fields untouched.
        if (StringUtils.isNotEmpty(operation) && "query".equals(operation)) {

            String selectHideParam = getSelectHideParam();
            log.info("selectHideParam ===== {}", selectHideParam);
            if (StringUtils.isEmpty(selectHideParam)) {
                // A query API must list at least one response field; this exception is shown by
                // beforeDoOperation, which then cancels the save.
                throw new KDException(ResManager.loadKDString("返回参数不能为空。", "APIServicePlugin_36",
                        BOS_FORM_BUSINESS));
            }
            getModel().setValue(HIDE_INPUT_SELECT_PARAM, selectHideParam);

            Boolean isksql = (Boolean) getModel().getValue("isksql");
            // An unset switch is treated as normal mode.
            if(isksql == null){
                isksql = false;
            }
            CodeEdit codeEdit = (CodeEdit) this.getView().getControl(KSQL_FILTER);
            String content = codeEdit.getText();
            log.info("ksql值是{}", content);
            // The rows are compiled even in KSQL mode, so their validation errors can still block
            // a save that would use only the editor text.
            String filterHideParam = getFilterHideParam();
            log.info("filterHideParam ===== {}", filterHideParam);
            // In normal mode the compiled filter is stored and mirrored into the KSQL editor. In
            // KSQL mode the editor text is stored as typed, and an empty editor is stored as "".
            if(!isksql){
                if (!StringUtils.isEmpty(filterHideParam)) {
                    getModel().setValue(HIDE_INPUT_FILTER_PARAM, filterHideParam);
                    codeEdit.setText(filterHideParam);
                }else {
                    getModel().setValue(HIDE_INPUT_FILTER_PARAM, "");
                    codeEdit.setText("");
                }
            }else {
                getModel().setValue(HIDE_INPUT_FILTER_PARAM,
                        StringUtils.isEmpty(content) ? "" : content);
            }
            String mustHideParam = getMustHideParam();
            log.info("mustHideParam ===== {}", mustHideParam);
            if (!StringUtils.isEmpty(mustHideParam)) {
                getModel().setValue(HIDE_INPUT_MUST_PARAM, mustHideParam);
            } else {
                getModel().setValue(HIDE_INPUT_MUST_PARAM, "");
            }
            // The primary key is read as an object and converted to text for the cache key.
            Object apiId = ((BillModel) getModel()).getPKValue();
            DistributeCacheUtil.removeCacheByKey(QUEYR_KSQL, apiId.toString());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        Object apiservicetype = getModel().getValue(KEY_APISERVICETYPE);
        AbstractOperate operate = ((AbstractOperate) evt.getSource());
        String operateKey = operate.getOperateKey();
        try {
            if (SAVE.equals(operateKey)) {
                checkRepeatItem();

                String api_AllowKVQuery = System.getProperty("api.AllowKVQuery");
                if ("true".equals(api_AllowKVQuery)) {
                    dealHideParam();
                }
                // saveApiOperation signals failure by cancelling the event and showing a
                // notification rather than by throwing.
                saveApiOperation(evt, apiservicetype);
                return;
            } else if ("new".equals(operateKey)) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId(FORM_ID_OPEN_APISERIVCE_GUIDE);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
                evt.setCancel(true);
                return;
            } else if ("close".equals(operateKey)) {
                this.getModel().setDataChanged(false);
                return;
            }
            //返回内容从单据插入
            else if (ADDRESPFROMOBJ.equals(operateKey)) {
                // Unlike the save branch, the picker and preview branches below do not cancel the
                // operation.
                showChooseFieldForm("responseBill");
            }
            //请求体预览
            else if ("bodypreview".equals(operateKey)) {
                DynamicObjectCollection bodyCollection = getModel().getEntryEntity(KEY_BODY_ENTRY);
                if (CollectionUtils.isEmpty(bodyCollection)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请求体暂无数据，请录入。", "APIServicePlugin_25", BOS_FORM_BUSINESS));
                    return;
                }
                // The preview JSON is built from the body rows' type, name and example columns.
                String jsonData = ApiDataToJsonFormatUtils.getJsonFormatData(bodyCollection, "paramtype", PARAMNAME, "example");
                showDataPreview(jsonData);
                //返回内容预览
            } else if(RESPPREVIEW.equals(operateKey)){
                DynamicObjectCollection responses = getModel().getEntryEntity(KEY_RESPONSE_ENTRY);
                if (!CollectionUtils.isEmpty(responses)) {
                    String jsonData = ApiDataToJsonFormatUtils.getJsonFormatData(responses, "respparamtype", "respparamname", "respexample");
                    showDataPreview(jsonData);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("返回内容无数据，请录入。", "APIServicePlugin_28", BOS_FORM_BUSINESS));
                }
            }
        } catch (KDException kde){
            this.getView().showErrorNotification(kde.getMessage());
            evt.setCancel(true);
        } catch (Exception e) {
            log.info("页面操作异常", e);
            evt.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs == null || afterDoOperationEventArgs.getOperationResult() == null
                || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        try {

            Object url = getModel().getValue("urlformat");
            String urlformat = url == null ? "openapi" : url.toString();
            TypesContainer.getOrRegister("kd.bos.openapi.base.acl.ApilAclManager").getMethod("removeApiAclModel", String.class)
                    .invoke(null, urlformat);

        } catch (Exception e) {
            log.info("webapi_log_new kd.bos.openapi.base.acl.ApilAclManager removeApiAclModel");
        }


        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals(SAVE)) {
            LocalCacheUtil.clear(OpenApiData.class);
            LocalCacheUtil.clear("apiserviceId");
        }
    }

    /**
     * Rejects a save when another enabled record in open_apiservice_new has the same business
     * object number and operation, excluding this record's own id and version "2" records. Without
     * an operation or a business object, no check is made.
     */
    private void checkRepeatItem() {

        String operation = (String) this.getView().getModel().getValue(KEY_OPERATION);
        if(StringUtils.isNotEmpty(operation)) {
            DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
            if (bizObject == null) {
                return;
            }
            String formNumber = bizObject.getString(NUMBER);
            QFilter[] filters =
                    new QFilter[]{new QFilter("bizobject", "=", formNumber), new QFilter("operation", "=", operation),
                            new QFilter("enable", "=", IS_ENABLE),new QFilter("id", "!=", getModel().getValue("id")),
                            new QFilter("version","!=","2")};
            DynamicObject[] apps = BusinessDataServiceHelper.load("open_apiservice_new", "id", filters);
            if (apps.length > 0) {
                throw new KDException(ResManager.loadKDString("API接口已存在，请禁用后再添加。", "APIServicePlugin_40", BOS_FORM_BUSINESS));
            }
        }
    }

    private void showDataPreview(String previewData) {
        BaseShowParameter parameter=new BaseShowParameter();
        parameter.setFormId("api_param_priview");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("previewData",previewData);
        this.getView().showForm(parameter);
    }

    /**
     * Runs every check without stopping early, so a single save can cancel for several reasons and
     * show several notifications. Entity and custom APIs lose duplicate header and URL rows and
     * must give children to their Array rows. AI and custom APIs need plugins in list form. For
     * the number and URL, only the first failing text check is reported.
     */
    private void saveApiOperation(BeforeDoOperationEventArgs evt, Object apiservicetype) {
        if ("0".equals(apiservicetype) || "2".equals(apiservicetype)) {
            deleteSameEntryRow(this.getModel().getEntryEntity("headerentryentity"), "headerentryentity", HEADERNAME);

            deleteSameEntryRow(this.getModel().getEntryEntity(KEY_URL_ENTRY), KEY_URL_ENTRY, URLPARAMNAME);
            DynamicObjectCollection bodyentity = this.getModel().getEntryEntity("bodyentryentity");
            //对Array类型的数据做校验
            checkArrayEntryRow(evt, bodyentity, "paramtype", PARAMNAME);
            DynamicObjectCollection responseentity = this.getModel().getEntryEntity(KEY_RESPONSE_ENTRY);
            //对Array类型的数据做校验
            checkArrayEntryRow(evt, responseentity, "respparamtype", RESPPARAMNAME);
        }
        boolean isAiOrCustomApi = "1".equals(apiservicetype) || "2".equals(apiservicetype);
        if (isAiOrCustomApi && !isUseNewVersionPlugin()) {
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("插件格式有误，请重新选择插件。", "APIServicePlugin_5", BOS_FORM_BUSINESS));
        }

        String number = (String) this.getModel().getValue(KEY_NUMBER);
        String urlFormat = (String) this.getModel().getValue(KEY_URLFORMAT);
        if (number != null && number.contains("/")) {
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("编码不能包含非法字符/，请重新输入。", "APIServicePlugin_29", BOS_FORM_BUSINESS));
        } else if (isChinese(number)) {
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("API编号不能包含中文，请重新输入。", "APIServicePlugin_30", BOS_FORM_BUSINESS));

        } else if (isChinese(urlFormat)) {
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("请求地址不能包含中文，请重新输入。","APIServicePlugin_31", BOS_FORM_BUSINESS));
        }

        if ("1".equals(apiservicetype)) {
            int aiCmds = this.getModel().getEntryRowCount("aicommand");
            Set<String> cmds = new HashSet<>(16);
            for (int i = 0; i < aiCmds; i++) {
                String aiCmd = (String) this.getModel().getValue("ainumber", i);
                cmds.add(aiCmd);
                if (checkAICmdExisted(aiCmd)) {
                    evt.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("AI命令重复。","APIServicePlugin_32", BOS_FORM_BUSINESS));
                }
            }
            // A set smaller than the row count means a command is repeated within this form.
            // Example: commands c1, c1, c2 give a set of 2 against 3 rows. Empty commands also
            // collapse into one entry.
            if (cmds.size() != aiCmds) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("AI命令重复。","APIServicePlugin_32", BOS_FORM_BUSINESS));
            }
            // An AI service must name its app; the other types enforce this as a mandatory field
            // set in afterBindData.
            if (this.getModel().getValue(KEY_APPID) == null) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("所属应用未填写。", "APIServicePlugin_33", BOS_FORM_BUSINESS));
            }
        } else if ("0".equals(apiservicetype)) {
            DynamicObject object = (DynamicObject)this.getModel().getValue(KEY_BIZOBJECT);
            String operation = (String)this.getModel().getValue(KEY_OPERATION);
            if (object == null || operation == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("业务对象或操作类型未填写。", "APIServicePlugin_34", BOS_FORM_BUSINESS));
                evt.setCancel(true);
            }
        } else {
            // Every type other than "0" and "1" reaches this branch, and its plugin JSON may name
            // at most one plugin.
            String pluginInfos = (String)this.getModel().getValue(KEY_PLUGIN);
            if (StringUtils.isNotBlank(pluginInfos)) {
                List<Plugin> plugins = JSON.parseArray(pluginInfos, Plugin.class);
                if (plugins.size() > 1) {
                    evt.setCancel(true);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("自定义服务最多只能有一个插件。", "APIServicePlugin_35", BOS_FORM_BUSINESS));
                }
            }
        }
    }

    /**
     * Keeps the first row for each name and deletes the later ones in a single call, so the
     * collected indexes still point at the intended rows. Example: headers Content-Type,
     * accesstoken, Content-Type delete row 2. Null names are compared like any other name.
     */
    private void deleteSameEntryRow(DynamicObjectCollection entryentityCollection, String entryKey, String paramName) {
//获取表头
        List<String> paramsList = new ArrayList<>();
        List<Integer> deleteRowIndexList = new ArrayList<>();
        int rowIndex = 0;
        //找出是否存在重复行，有则放入删除列表
        for (DynamicObject dynamicObject : entryentityCollection) {
            String headername = dynamicObject.getString(paramName);
            if (paramsList.contains(headername)) {
                // 删除当前行
                deleteRowIndexList.add(rowIndex);
            } else {
                paramsList.add(headername);
            }
            rowIndex++;
        }
        //删除指定行
        if (deleteRowIndexList.size() > 0) {
            int[] deletes = new int[deleteRowIndexList.size()];
            for (int i = 0; i < deletes.length; i++) {
                deletes[i] = deleteRowIndexList.get(i);
            }
            this.getModel().deleteEntryRows(entryKey, deletes);
        }

    }

    /**
     * 对body,返回值中类型为Array的数据进行必须填写子行的校验，如果没有填写则做提示并做取消操作
     */
    private void checkArrayEntryRow(BeforeDoOperationEventArgs evt, DynamicObjectCollection entryentityCollection, String paramType, String paramName) {
        // Ids and parent ids are compared as strings. Example: an Array row with id 10 named
        // "items" needs a row whose pid is "10"; otherwise the save is cancelled with "items" in
        // the message. One notification is shown for each childless Array row.
        Map<String, String> idNameMap = new HashMap<>();
        List<String> pidList = new ArrayList<>();
        //将所有Array数据和其他数据的pid汇总成idNameMap和pidList
        for (DynamicObject dynamicObject : entryentityCollection) {
            String headername = dynamicObject.getString(paramType);
            String paramname = dynamicObject.getString(paramName);
            String pid = dynamicObject.getString("pid");
            pidList.add(pid);
            String id = dynamicObject.getString("id");
            if ("Array".equals(headername)) {
                idNameMap.put(id, paramname);
            }
        }
        //遍历已取得的Aarray数据，如果id（父行）不在pidList中（子行父行的id），说明没有填写子行，参数名放在提示语中
        for (Map.Entry<String, String> it : idNameMap.entrySet()) {
            if (!pidList.contains(it.getKey())) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString(String.format("请为Array类型%s添加子行。",it.getValue()), "APIServicePlugin_2", BOS_OPEN_FORMPLUGIN));
            }
        }

    }

    /**
     * Checks the basic CJK Unified Ideographs range U+4E00 to U+9FA5; extension blocks and
     * full-width punctuation are not matched.
     */
    private boolean isChinese(char c) {
        return c >= 0x4E00 && c <= 0x9FA5;
    }

    // 判断一个字符串是否包含中文
    private boolean isChinese(String str) {
        // A null string counts as containing no Chinese, so a missing number or URL passes this
        // check.
        if (str == null) {
            return false;
        }
        for (char c : str.toCharArray()) {
            if (isChinese(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blank text, or text that is a whole bracketed list with at least one character inside,
     * counts as list form. Java's "." does not match line breaks, so a bracketed list spread over
     * several lines fails the match, and so does "[]".
     */
    private boolean isUseNewVersionPlugin() {
        String pluginInfoStr = (String)this.getModel().getValue(KEY_PLUGIN);
        return StringUtils.isBlank(pluginInfoStr) || (pluginInfoStr.matches("\\[.+\\]"));
    }

    /**
     * True when any open_apiservice record using this AI command has an id different from this
     * bill's primary key, so the record being edited does not conflict with itself.
     */
    public boolean checkAICmdExisted(String cmd) {
        QFilter filter = QFilter.of("aicommand.ainumber=?", cmd);
        DynamicObjectCollection items =
                QueryServiceHelper.query("open_apiservice", "id,plugin,bizobject", new QFilter[] { filter });
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        return !items.isEmpty() && items.stream().anyMatch(dynObj -> !Objects.equals(dynObj.get("id"), pkValue));
    }

    /**
     * Builds the URL from current values, keeping placeholders for missing parts. Example: a
     * custom API with app number "myapp" and number "getx" gives "/app/myapp/getx"; an entity API
     * without an operation gives "/sys/<entity id>/{operationId}". Any unknown type stores "".
     */
    private void showUrl() {
        String urlFormat = "";
        String apiServiceType = (String) this.getModel().getValue(KEY_APISERVICETYPE);
        switch (apiServiceType) {
            // 自定义
            case "2":
                DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
                String appId = "{appId}";
                String serviceName = "{serviceName}";
                if (bizApp != null) {
                    appId = bizApp.getString(NUMBER);
                }
                String number = (String) this.getModel().getValue(KEY_NUMBER);
                if (StringUtils.isNotEmpty(number)) {
                    serviceName = number;
                }
                urlFormat = "/app/" + appId + "/" + serviceName;
                break;
            // 实体接口
            case "0":
                DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
                String formId = "{formId}";
                String operationId = "{operationId}";
                if (bizObject != null) {
                    formId = bizObject.getPkValue().toString();
                }
                String operation = (String) this.getModel().getValue(KEY_OPERATION);
                if (StringUtils.isNotEmpty(operation)) {
                    operationId = operation;
                }
                urlFormat = "/sys/" + formId + "/" + operationId;
                break;
            // AI服务
            case "1":
                urlFormat = "/ai/do";
                break;
            default:
                break;
        }
        this.getModel().setValue(KEY_URLFORMAT, urlFormat);
    }

    /**
     * Patches one segment of the current template when a URL-bearing field changes: segment 2
     * holds the app number or the entity id, and segment 3 holds the service number or the
     * operation. Example: "/sys/{formId}/{operationId}" splits into "", "sys", "{formId}" and
     * "{operationId}".
     */
    private void urlFormChange(String apiServiceType, String propName, String urlFormat) {
        if ("2".equals(apiServiceType)) {
            if (KEY_APPID.equals(propName)) {
                DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
                if (bizApp != null) {
                    String appId = bizApp.getString(NUMBER);
                    urlFormat = replaceUrl(urlFormat, 2, appId);
                    this.getModel().setValue(KEY_URLFORMAT, urlFormat);
                }
            } else if (KEY_NUMBER.equals(propName)) {
                String serviceName = (String) this.getModel().getValue(KEY_NUMBER);
                urlFormat = replaceUrl(urlFormat, 3, serviceName);
                this.getModel().setValue(KEY_URLFORMAT, urlFormat);
            }
        } else if ("0".equals(apiServiceType)) {
            if (KEY_BIZOBJECT.equals(propName)) {
                DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
                if (bizObject != null) {
                    String formId = bizObject.getPkValue().toString();
                    urlFormat = replaceUrl(urlFormat, 2, formId);
                    this.getModel().setValue(KEY_URLFORMAT, urlFormat);
                }
            } else if (KEY_OPERATION.equals(propName)) {
                String operationId = (String) this.getModel().getValue(KEY_OPERATION);
                urlFormat = replaceUrl(urlFormat, 3, operationId);
                this.getModel().setValue(KEY_URLFORMAT, urlFormat);
            }
        }
    }

    /**
     * Returns the URL unchanged when the replacement is empty or the index is out of range.
     * Otherwise it replaces that segment and rejoins from segment 1, since the leading slash makes
     * segment 0 empty. Example: "/sys/bd_x/{operationId}" with index 3 and "save" gives
     * "/sys/bd_x/save".
     */
    private String replaceUrl(String url, int index, String replacement) {
        String[] strs = url.split("/");
        if (!StringUtils.isEmpty(replacement) && index < strs.length) {
            strs[index] = replacement;
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < strs.length; i++) {
                sb.append('/').append(strs[i]);
            }
            return sb.toString();
        }
        return url;
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
            String fieldKey = cellClickEvent.getFieldKey();
            // Double-clicking a filter column cell opens the same picker as the column button;
            // fillFilterFormEntity then inserts the picked columns at the current row.
            if ("filter_column".equals(fieldKey)) {
                showChooseFieldForm(null);
            }
    }

}
