/*
 * Supports the editing form for an API operation definition. It keeps the model's application,
 * business object, operation, HTTP method and URL fields consistent as they are edited, and fills
 * the request, response, filter, order-by and save-parameter entry grids. Framework hooks drive
 * it: afterCreateNewData, afterLoadData or afterCopyData seed values and combo lists,
 * afterBindData sets visibility, propertyChanged reacts to single-field edits, and
 * beforeDoOperation runs a chain of save checks that stop the operation by throwing. Property
 * pickers are opened with an action id, and closedCallBack turns their returned $data lists into
 * grid rows whose pid and level come from the dotted full_number. The page cache carries state
 * between events: isNew, isSaveIgnoreIsvId, and a mapping from custom operation keys to save that
 * opTypeCheck writes.
 */
package kd.bos.openapi.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.util.ApiService;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.util.CompareTypeUtil;
import kd.bos.openapi.base.util.DynamicPropertyUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiStatus;
import kd.bos.openapi.common.constant.ApiSystemSaveParam;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.filter.FilterBuilderUtil;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.openapi.form.util.OpenApiDataPreviewUtil;
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.openapi.form.util.PathvariablePluginUtil;
import kd.bos.openapi.form.util.WsdlExportUtil;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.xdb.util.Pair;

/**
 * OpenApi表单插件
 */
public class OpenApiFormPlugin extends AbstractBasePlugIn implements CellClickListener, BeforeF7SelectListener,
        TreeNodeClickListener {

    /**
     * Used for one warning only: a failure while auto-adding a filter row in addTreeEntryProps is
     * logged here and swallowed, so the property row itself still gets added.
     */
    private static final Log LOG = LogFactory.getLog(OpenApiFormPlugin.class);

    /**
     * Data-type marker for reference properties. getParamType maps it to Long, and inside
     * parent_data_type and parent_all_type strings it steers the level and name arithmetic in
     * isFirstLevel, getDotCount and getParamName.
     */
    public static final String REF = "REF";

    // 富文本控件Key
    private static final String KEY_RICHTEXT = "richtexteditorap";

    //金蝶接口
    private static final String ISV_KINGDEE = "kingdee";

    // 备注字段Key
    private static final String KEY_REMARK = "remark";

    /**
     * Tab on tabap that is activated after an operation change has cleared the grids, so the
     * request page is shown first.
     */
    private static final String BODYTAB = "bodytab";

    // 查询条件页签Key
    private static final String QUERY_FILTER_TAB = "queryfiltertab";

    private static final String ORDER_BY_TAB = "orderbytab";

    // 保存参数页签Key
    private static final String SAVE_PARAM_TAB = "saveparamtab";

    // 接口URL Key
    private static final String KEY_URLFORMAT = "urlformat";

    /**
     * Field holding the registered plugins, normally as a JSON array string; click opens the
     * plugin form with its parsed value, and closedCallBack under pluginRegister writes the
     * returned list back as JSON.
     */
    private static final String KEY_PLUGIN = "plugin";

    // 操作类型字段Key
    private static final String KEY_OPERATION = "operation";

    // 业务对象字段Key
    private static final String KEY_BIZOBJECT = "bizobject";

    private static final String KEY_ALLOWGUEST = "allowguest";

    private static final String KEY_IS_ONLY_THIRDAPP_AUTH = "isonlythirdappauth";

    /**
     * Hidden, together with customsort and addchildentry, by afterBindData when the service type
     * is "0".
     */
    private static final String KEY_CUSTOMMETHOD = "custommethod";

    private static final String KEY_CUSTOM_SORT = "customsort";

    // 操作编码字段Key
    private static final String KEY_NUMBER = "number";

    // 是否动态对象结果字段Key
    private static final String KEY_ISDYOBJRESULT = "isdyobjresult";

    /**
     * Service type; the value "0" turns on the business-object behaviour across the class: default
     * URL, an operation combo built per object, and the extra save checks. A new form reads it
     * from the custom parameter, later events read it from the model.
     */
    private static final String KEY_APISERVICETYPE = "apiservicetype";

    /**
     * Application basedata field. Its number fills the third URL segment in updateUrlFormat, and
     * its id and bizcloud restrict the business-object list in beforeF7Select.
     */
    private static final String KEY_APPID = "appid";

    /**
     * Custom parameter that preselects the business object on a new form; it is honoured only when
     * the service type is "0" and an appid parameter is passed as well.
     */
    private static final String KEY_BIZID = "bizid";

    //header的内容字段
    private static final String KEY_HEADER_CONTENT_TYPE = "contenttype";

    //请求头headerentryentity字段
    private static final String KEY_HEADER_ENTRY = "headerentryentity";

    //保存参数entryentity
    private static final String KEY_SAVE_PARAM_ENTRY = "saveparamentryentity";

    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    // 查询操作
    private static final String QUERY = "query";

    //生成WSDL操作
    private static final String GEN_WSDL = "genwsdl";

    //httpmethod请求方式
    private static final String HTTPMETHOD = "httpmethod";

    //删除操作Key
    private static final String DELETE_OPERATION = "delete";

    /**
     * Operation key of plain saving, and also what opTypeCheck returns for a custom operation
     * whose metadata type is save, so comparisons with SAVE after opTypeCheck cover those custom
     * operations too.
     */
    private static final String SAVE = "save";

    // 请求参数分录实体Key
    public static final String BODYENTRYENTITY = "bodyentryentity";

    // 页签控件Key
    public static final String TABAP = "tabap";

    /**
     * Inner tab that holds the query-filter and save-parameter pages; visibleByOperation activates
     * one of them, and registerListener refreshes the filter variables when the filter page is
     * selected.
     */
    public static final String TABAP1 = "tabap1";

    // 条件模式KSQL字段标识
    public static final String ISKSQL = "isksql";

    // Filter分录实体
    public static final String FILTER_ENTITY = "filter_entity";

    /**
     * Same key as KEY_BIZOBJECT; both constants address the business-object field.
     */
    public static final String BIZOBJECT = "bizobject";

    // 弹窗参数Key(业务实体Id)
    public static final String ENTITY_ID = "entityId";

    // form OpenApi 实体对象弹出表单标识
    public static final String OPENAPI_ENTITY_PROPERTY = "openapi_entity_property";

    /**
     * Form opened by the addsaveparam operation to pick system save parameters; closedCallBack
     * expects its result under GET_PROP_FROM_OBJ with $type naming the save-parameter grid.
     */
    public static final String OPENAPI_SYS_SAVEPARAM ="openapi_sys_saveparam";

    /**
     * Form for editing a filter constant, opened by a double-click on the constant cell; it
     * returns codeText under the filterValue action.
     */
    public static final String OPENAPI_FILTER_VALUE = "openapi_filter_value";

    // 弹窗参数Key(是否是多选)
    private static final String IS_BATCH = "$isBatch";

    // 弹窗页面传递参数类型Key
    private static final String PARAM_TYPE = "$type";

    // 弹窗页面传递参数数据Key
    private static final String PARAM_DATA = "$data";

    /**
     * Action id shared by the object-property and system-save-parameter pickers; closedCallBack
     * dispatches on the returned $type to decide which grid receives the rows.
     */
    public static final String GET_PROP_FROM_OBJ = "getPropFromObj";

    /**
     * Used both as this form's service-number field and as the number property read from the
     * application and business-object basedata.
     */
    private static final String NUMBER = "number";

    /**
     * Dot-separated property path returned by the picker, for example a.b.c; it becomes the object
     * property name of a request or response row and the filter or order column, and its segments
     * drive the level computations.
     */
    private static final String FULL_NUMBER = "full_number";

    public static final String NAME = "name";

    /**
     * Picker flag read with DataUtil.x; it sets the must column for save and append, and for
     * response rows of entry-row deletion, while other cases get "1".
     */
    public static final String REQUIRED = "required";

    private static final String DATA_TYPE = "data_type";

    // 收集对象属性Key
    public static final String API_ADDFORMOBJ = "api_addformobj";

    /**
     * Parent row id inside a tree grid; 0 marks a top-level row, which isRootOrEntryProp,
     * setCustomObjPropName and setNewRowDefaultValue test for.
     */
    public static final String PID = "pid";

    public static final String ID = "id";

    /**
     * Picker value of the form grandparentType@parentType, for example Entries@REF;
     * getParentDataType and getParamName split it on @ and read both halves, so it needs at least
     * one @.
     */
    public static final String PARENT_DATA_TYPE = "parent_data_type";

    /**
     * Data-type marker for multilingual text; getParamType maps it to String, and isFirstLevel and
     * getDotCount treat it as an extra path level.
     */
    public static final String ML_STRING = "ml_string";

    // 输入参数预览Key
    public static final String BODYPREVIEW = "bodypreview";

    // 收集返回对象
    public static final String ADDRESPFROMOBJ = "addrespfromobj";

    // 响应参数分录实体Key
    public static final String RESPENTRYENTITY = "respentryentity";

    // 添加参数Key
    public static final String ADDSAVEPARAM = "addsaveparam";

    // 删除请求参数行
    public static final String DELETEBODYENTRY ="delbodyentry";

    // 响应结果预览
    public static final String RESPPREVIEW = "resppreview";

    // 过滤条件Key
    public static final String FILTER_COLUMN = "filter_column";

    // 添加查询条件
    public static final String ADDQUERYFILTER ="addqueryfilter";

    /**
     * Row index sent to the picker and expected back in the returned data, so the picked property
     * lands in the row that was clicked; when it is missing, closedCallBack ignores the result.
     */
    public static final String S_ROW="$row";

    // 过滤条件名称
    public static final String FILTER_LABEL = "filter_label";

    // 过滤条件数据类型
    public static final String FILTER_TYPE = "filter_type";

    // 比较符
    public static final String FILTER_COMPARE = "filter_compare";

    // 动态比较变量字段Key
    public static final String FILTER_VALUE = "filter_value";

    // 静态比较常量字段Key
    public static final String FILTER_CONSTANT = "filter_constant";

    public static final String PARAMNAME = "paramname";

    // 请求参数层级Key
    public static final String BODY_LEVEL = "body_level";

    // 响应参数名Key
    public static final String RESPPARAMNAME = "respparamname";

    // 响应参数层级Key
    public static final String RESP_LEVEL = "resp_level";

    //自定义header头字段
    private static final String HEADERNAME = "headername";

    private static final String HIDE_INPUT_SELECT_PARAM = "selectparam";

    private static final String HIDE_INPUT_FILTER_PARAM = "filterparam";

    /**
     * Shown instead of the filter grid when isksql is ticked; see conditionMode.
     */
    private static final String KSQL_FILTER = "ksqlfilter";


    //自定义对象属性名字段Key
    public static final String OBJPROPNAME = "objpropname";

    //自定义请求追加行字段
    public static final String IS_BODY_CUSTOM = "is_body_custom";

    //返回参数对象属性名
    public static final String RESPOBJPROPNAME = "respobjpropname";

    //自定义返回追加行字段
    public static final String IS_RESP_CUSTOM = "is_resp_custom";

    //请求参数类型字段Key
    public static final String PARAMTYPE = "paramtype";

    //返回参数类型字段Key
    public static final String RESPPARAMTYPE ="respparamtype";

    /**
     * Batch-append operation key, treated like save in the candidate-key, default-value and
     * filter-clearing checks and when copying required flags; buildComboItem leaves it out of the
     * operation list.
     */
    public static final String APPENDENTRYROWS="appendentryrows";


    public static final String ORDER_BY = "orderBy";

    /**
     * Order column key; also the action id of the picker opened from an order-field cell, which
     * closedCallBack uses to fill that row.
     */
    public static final String ORDER_FIELD = "order_field";

    public static final String ORDERBY_ENTRY = "orderby_entry";

    public static final String ORDER_DESC = "order_desc";

    /**
     * Sort direction column, appended after the field name in getOrderBy.
     */
    public static final String ORDER_MODE = "order_mode";

    /**
     * Hidden field that receives the comma-joined order clause from getOrderBy when a query
     * operation is saved.
     */
    public static final String ORDER_BY_HIDE = "order_by_hide";

    /**
     * Sample value column of request rows; it is reset to the type's default when the type changes
     * and checked against the type when edited.
     */
    public static final String EXAMPLE ="example";

    public static final String RESPEXAMPLE = "respexample";


    public static final String BODYPARAMDES= "bodyparamdes";

    public static final String RESPDES = "respdes";

    /**
     * Required flag stored as "1" or "0". Setting it to "1" clears the row's default value, and
     * for non-save operations checkParamDefaultValue rejects a row whose default is empty unless
     * this flag is "1".
     */
    public static final String MUST = "must";

    public static final String RESPPARAMMUST ="respparammust";

    private static final Integer MAP_SIZE_5 = 5;

    /**
     * Same bracketed-array pattern that isUseNewVersionPlugin writes inline to tell a JSON plugin
     * list from other content.
     */
    private static final String PLUGIN_MATCH = "\\[.+\\]";

    //状态值判断
    private static final String STATUS = "status";

    //特殊保存参数
    private static final String SAVAPARAMENTITY ="savaparamentity";

    private static final String SAVEPARAMKEY ="saveparamkey";

    private static final String SAVEPARAMVALUE ="saveparamvalue";

    /**
     * "1" marks a system save parameter whose value must be one of ApiSystemSaveParam's allowed
     * values; "0" marks a user parameter with a free-text remark.
     */
    private static final String SAVEPARAMTYPE ="saveparamtype";

    private static final String SAVEPARAMREMARK = "saveparamremark";

    /**
     * Button for adding system save parameters, shown by visibleByOperation only when the resolved
     * operation is save.
     */
    private static final String ADDSYSSAVEPARAM = "addsyssaveparam";

    /**
     * Five URL segments joined in order: version, ISV, application number, form number, service
     * number. The ISV slot stays empty for the default ISV constant. Callers clone the array
     * before overwriting slots, so this shared static copy keeps its placeholders. Example: ISV
     * abc, application fi, form bd_x and number q1 give /v2/abc/fi/bd_x/q1.
     */
    private static final String[] urlformatArr = new String[]{"/v2", "", "/{appId}", "/{formId}", "/{servicename}"};

    public static final String INPUTPARAM="wsinputparam";

    public static final String OUTPUTPARAM ="wsoutputparam";

    /**
     * Operations that get extra data at save time in dealHideParam; of these, dealHideParam acts
     * only on query.
     */
    private static final Set<String> conditionOp = new HashSet<>();

    public static final String OPENAPI_SCRIPT = "openapi_script";

    public static final String SCRIPT_CODE_TAG = "script_code_tag";

    /**
     * Web-service panel key; propertyChanged hides it for HTTP method "0" and shows it for other
     * methods.
     */
    private static final String WEBSERVICE_LAB ="flexpanelap2";

    static {
        // Filled once when the class loads; afterwards the set is only read.
        conditionOp.add(ApiOperationType.QUERY.getOp());
        conditionOp.add(ApiOperationType.DELETE.getOp());
        conditionOp.add(ApiOperationType.SUBMIT.getOp());
        conditionOp.add(ApiOperationType.AUDIT.getOp());
        conditionOp.add(ApiOperationType.UNAUDIT.getOp());
    }

    // region 重写父类方法

    @Override
    public void registerListener(EventObject e) {
        // Registers click handling for the plugin field and the filter cells, the business-object
        // F7 hook, and cell clicks on the filter, request and order grids. All three grids share
        // cellClickHandle, which acts only on the filter and order column cells.
        super.registerListener(e);
        // 给插件、条件字段、比较常量绑定单击事件
        this.addClickListeners("plugin", FILTER_COLUMN, FILTER_CONSTANT);

        // 业务实体Key
        BasedataEdit edit = (BasedataEdit) getControl(BIZOBJECT);
        // 为业务实体添加BeforeF7SelectListener监听
        edit.addBeforeF7SelectListener(this);

        //filter分录实体
        EntryGrid sortEntries = (EntryGrid) this.getView().getControl(FILTER_ENTITY);
        // 添加分录实体行单击事件监听
        sortEntries.addCellClickListener(this);

        //请求参数分录实体
        EntryGrid bodyEntries = (EntryGrid) this.getView().getControl("bodyentryentity");
        // 添加分录实体行单击事件监听
        bodyEntries.addCellClickListener(this);

        EntryGrid orderEntries = (EntryGrid) this.getView().getControl(ORDERBY_ENTRY);
        // 添加分录实体行单击事件监听
        orderEntries.addCellClickListener(this);

        //切换到查询条件页签时刷新比较变量
        Tab tab = (Tab) getView().getControl("tabap1");
        // Keeps filter variables in step with the request grid: initFilterValue clears filter rows
        // whose variable names a request property that was renamed or removed since the last
        // refresh.
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent evt) {
                String tabKey = evt.getTabKey();
                if (tabKey.equals(QUERY_FILTER_TAB)) {
                    initFilterValue();
                }
            }
        });
    }

    /**
     * 查询条件比较符
     * */
    private void initFilterCompare() {
        // initCompareTypeMap must run before ALL_COMPARE_TYPE is read. The combo stores the enum
        // name and shows its description, and that name is what checkCompare and the
        // ISNULL/ISNOTNULL tests in propertyChanged compare against.
        CompareTypeUtil.initCompareTypeMap();
        Map<CompareTypeEnum, String> typeMap = CompareTypeUtil.ALL_COMPARE_TYPE;
        ComboEdit combo = (ComboEdit) getView().getControl("filter_compare");
        List<ComboItem> items = new ArrayList<>(typeMap.size());
        for (Map.Entry<CompareTypeEnum, String> entryMap : typeMap.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue(entryMap.getKey().name());
            item.setCaption(new LocaleString(entryMap.getValue()));
            items.add(item);
        }
        combo.setComboItems(items);
    }

    /**
     * Rebuilds the filter-variable combo from the request rows and drops stale references. Each
     * option is captioned objpropname〔paramname〕 and valued by objpropname. Example: with request
     * rows a and b, a filter row pointing at c is cleared and one pointing at a is kept; rows with
     * no variable are set to null again, which changes nothing.
     */
    private void initFilterValue() {
        // 获取当前表单的请求分录实体集合
        DynamicObjectCollection objects = this.getModel().getDataEntity(true).getDynamicObjectCollection("bodyentryentity");
        // 获取查询条件比较变量下拉列表对象
        ComboEdit combo = (ComboEdit) getView().getControl(FILTER_VALUE);
        // 创建一个集合来存储下拉列表的数据
        List<ComboItem> items = new ArrayList<>(objects.size());
        //存储参数名的
        List<String> values = new ArrayList<>(objects.size());
        // 遍历请求分录集合
        for (DynamicObject object : objects) {
            // 获取请求分录的对象属性值
            String objpropname = object.getString(OBJPROPNAME);
            // 添加一个新的下拉列表选项到集合中
            items.add(new ComboItem(new LocaleString(objpropname + "〔" + object.getString(PARAMNAME) + "〕"), objpropname));
            // Plain list of the offered values, used below for the membership test against each
            // filter row.
            values.add(objpropname);
        }
        // 设置下拉列表的数据
        combo.setComboItems(items);
        //更新实体查询条件
        // 获取当前表单的过滤条件分录实体集合
        DynamicObjectCollection filters = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_entity");
        if (!CollectionUtils.isEmpty(filters)) {
            filters.forEach(filter -> {
                String filterValue = filter.getString(FILTER_VALUE);
                if (!values.contains(filterValue)) {
                    //清空值
                    filter.set(FILTER_VALUE, null);
                }
            });
        }
        // Writes the collection back and refreshes the grid so cleared cells show at once.
        this.getModel().getDataEntity(true).set("filter_entity", filters);
        // 更新指定实体的视图
        this.getView().updateView("filter_entity");
    }
    /**
     * 初始化事件
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 重写AbstractFormPlugIn类的preOpenForm()方法
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 设置标题
        BaseShowParameter showParameter = (BaseShowParameter) e.getFormShowParameter();
        // The caption is replaced on each open, whatever the caller set.
        showParameter.setCaption(ResManager.loadKDString("操作服务", "OpenApiFormPlugin_0", "bos-open-formplugin",
                new Object[0]));
    }

    /**
     * Runs for a new record. Upgrade parameters are copied first and the current ISV id is
     * stamped. For service type "0" the URL and default operation are seeded, and when an appid
     * parameter exists the application is applied and locked, plus the optional business object.
     * Headers, version and save-size defaults follow, and the page cache marks the record as new.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 旧的Api升级到新版本Api界面赋值
        upgradeApi(formShowParameter, this.getModel());
        // 获取自定义参数中的服务类型
        Object apiServiceType = formShowParameter.getCustomParam(KEY_APISERVICETYPE);
        // The authorize button stays hidden on a new record.
        getView().setVisible(Boolean.FALSE, new String[]{"bar_apiauthorize"});
        //设置isvid
        String isvId = ISVServiceHelper.getISVInfo().getId();
        getModel().setValue("isvid", isvId);
        // 判断服务类型不为空
        if (StringUtils.isNotBlank(apiServiceType)) {
            // 将服务类型保存到实体对象中
            getModel().setValue(KEY_APISERVICETYPE, apiServiceType);
            // 保存的Url
            String urlformat = "";
            // 判断服务类型是否为0
            if ("0".equals(apiServiceType)) {
                // 获取URL格式数组
                String[] urlArr = urlformatArr.clone();
                // For an ISV other than the default constant, slot 1 becomes "/" plus the id, so
                // abc gives /v2/abc/{appId}/{formId}/{servicename}; otherwise the slot stays empty
                // and the URL is /v2/{appId}/{formId}/{servicename}.
                if (!ISV_KINGDEE.equals(isvId)) {
                    urlArr[1] = "/" + isvId;
                }
                urlformat = String.join("", urlArr);
                // 将URL格式保存到实体对象中
                getModel().setValue(KEY_URLFORMAT, urlformat);
                // 操作类型是否是升级过来
                String isUpgrade = (String) formShowParameter.getCustomParam("isUpgrade");
                // An upgraded API keeps its passed operation; anything else starts as query.
                if ("true".equalsIgnoreCase(isUpgrade)) {
                    getModel().setValue(KEY_OPERATION, formShowParameter.getCustomParam(KEY_OPERATION));
                } else {
                    //默认查询
                    getModel().setValue(KEY_OPERATION, QUERY);
                }
                // All custom parameters; appid and bizid below are optional entries in this map.
                Map<String, Object> creMap = formShowParameter.getCustomParams();
                Object paramAppid = creMap.get(KEY_APPID);
                // 判断自定义参数不为空,且包含appid
                if (StringUtils.isNotBlank(creMap) && paramAppid != null) {
                    // 将appid存入model
                    getModel().setValue(KEY_APPID, paramAppid);
                    // 页面锁定
                    getView().setEnable(Boolean.FALSE, new String[]{KEY_APPID});
                    // 初始化URL字段
                    String apiServiceTypeStr = apiServiceType.toString();
                    // The first refresh puts the application number into the URL even if no bizid
                    // follows; the second refresh, after the business object is applied, adds the
                    // form number.
                    updateUrlFormat();
                    // 获取业务bizid
                    Object paramBizid = creMap.get(KEY_BIZID);
                    if (paramBizid != null) {
                        // The business object is applied by id; updateBizObject then derives the
                        // application and rebuilds the operation combo from it.
                        getModel().setValue(KEY_BIZOBJECT, paramBizid);
                        // 初始化bizobject字段
                        updateBizObject(apiServiceTypeStr);
                    }
                    updateUrlFormat();
                }
            }
        }
        //初始化构建Header
        ApiPluginUtil.buildHeader(this.getModel());
        //设置云星版本
        this.getModel().setValue("cosmicver", ApiPluginUtil.getCosmicVer());
        //设置批量保存数量初始值为0
        this.getModel().setValue("maxsaveentrysize", 0);
        //新增数据时增加新建标识
        getView().getPageCache().put("isNew", "true");
        //插件隐藏字段放到新增状态
        this.getView().setVisible(false, new String[]{"hiddenplugin"});
        //路径字段隐藏
        this.getView().setVisible(false, new String[]{"pvurlformat"});

        //初始化授权参数栏位
        orgAuthorFilterControl();

    }

    /** 旧的Api升级到新版本Api界面赋值 */
    public void upgradeApi(FormShowParameter baseShowParameter, IDataModel iDataModel) {
        // 操作类型是否是升级过来
        String isUpgrade = (String) baseShowParameter.getCustomParam("isUpgrade");
        // Only a case-insensitive "true" isUpgrade parameter triggers the copy; the legacy name,
        // application, method, description, business object and operation are written into the
        // model, and the operation combo is rebuilt for that object.
        if ("true".equalsIgnoreCase(isUpgrade)) {
            iDataModel.setValue(KEY_BIZOBJECT, baseShowParameter.getCustomParam(KEY_BIZOBJECT));
            iDataModel.setValue(NAME, baseShowParameter.getCustomParam(NAME));
            iDataModel.setValue(KEY_APPID, baseShowParameter.getCustomParam(KEY_APPID));
            iDataModel.setValue(HTTPMETHOD, baseShowParameter.getCustomParam(HTTPMETHOD));
            iDataModel.setValue("discription", baseShowParameter.getCustomParam("discription"));
            // Stays null when no business object came through, in which case buildComboItem offers
            // query alone once a method is set.
            String entityNumber = null;
            // 获取业务对象对象
            DynamicObject bizObject = ((DynamicObject) getModel().getValue(KEY_BIZOBJECT));
            if (bizObject != null) {
                entityNumber = bizObject.getPkValue().toString();
            }
            // 操作类型下拉列表
            ComboEdit opCombo = (ComboEdit) getControl(KEY_OPERATION);
            iDataModel.setValue(KEY_OPERATION, baseShowParameter.getCustomParam(KEY_OPERATION));
            //根据操作类型过滤下拉列表类表
            opCombo.setComboItems(buildComboItem(entityNumber));
        }
    }

    /**
     * Runs when a saved record opens: it rebuilds the operation combo from the stored business
     * object, locks the identity fields, restores the save-parameter grid from the saveoperation
     * JSON, presets headers and reads the extension form before fields are processed.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 服务类型
        String apiServiceType = (String) getModel().getValue(KEY_APISERVICETYPE);
        //按业务对象构建操作类型下拉列表
        if ("0".equals(apiServiceType)) {
            DynamicObject bizObject = ((DynamicObject) getModel().getValue(KEY_BIZOBJECT));
            if (bizObject != null) {
                String entityNumber = bizObject.getPkValue().toString();
                // 操作类型下拉列表
                ComboEdit opCombo = (ComboEdit) getControl(KEY_OPERATION);
                opCombo.setComboItems(buildComboItem(entityNumber));
            }
        }

        // Number, business object, application and operation are locked once loaded; the first
        // three feed the URL.
        getView().setEnable(Boolean.FALSE, new String[]{NUMBER, KEY_BIZOBJECT, KEY_APPID, KEY_OPERATION});
        //如果操作类型不是"query" 则请求方式不可修改
        if (!QUERY.equals(getModel().getValue(KEY_OPERATION))) {
            // Only query definitions may switch the HTTP method.
            getView().setEnable(Boolean.FALSE, new String[]{HTTPMETHOD});
        }
        // 保存参数json
        this.saveOperationToEntry();
        //预设Header
        ApiPluginUtil.preSetHeader(getModel());
        //处理字段之前读取扩展表单
        ApiPluginUtil.beforeLoadGetExtEntry(getModel(), "openapi_apilist");

        //隐藏禁用按钮
        getView().setVisible(false,new String[]{"forbidden"});
        //插件隐藏字段保证始终不可见
        this.getView().setVisible(false, new String[]{"hiddenplugin"});
        //路径字段隐藏
        this.getView().setVisible(false, new String[]{"pvurlformat"});
    }

    /**
     * Runs after data binding on new and loaded records. For service type "0" it hides the
     * custom-method fields, makes business object and operation mandatory and applies the
     * operation's visibility; then it hides testing in production and initialises the compare and
     * response-type combos.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 获取当前的视图对象中的表单显示参数对象，并将其强制转换为 `BaseShowParameter` 类型。
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();

        // 尝试从表单显示参数中获取名为 "apiservicetype" 的自定义参数。
        String type = (String) showParameter.getCustomParam("apiservicetype");

        // 如果从表单显示参数中获取的类型值为空或未定义, 则尝试从模型中获取值。
        if (StringUtils.isEmpty(type)) {
            // Falls back to the stored service type when the form was opened without one.
            type = getModel().getValue(KEY_APISERVICETYPE).toString();
        }

        // 判断类型是否为服务类型“0”。
        if ("0".equals(type)) {
            // 设置自定义字段不可见, 根据服务类型为“0”的逻辑需求。
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{KEY_CUSTOMMETHOD, KEY_CUSTOM_SORT, "addchildentry"});

            // 获取业务对象和操作符的控件。
            // 强制将控件转换为相应的类型。
            BasedataEdit sort = (BasedataEdit) this.getControl(BIZOBJECT);
            ComboEdit operation = (ComboEdit) this.getControl(KEY_OPERATION);

            // 设置业务对象和操作符控件为必填项。
            sort.setMustInput(true);
            operation.setMustInput(true);

            // 检查模型中是否已设置业务对象值。
            if (null == getModel().getValue(KEY_BIZOBJECT)) {
                // 如果未设置, 获取操作符控件, 并基于空的业务对象值构建操作项。
                ComboEdit opCombo = (ComboEdit) getControl(KEY_OPERATION);
                // With no business object and a set method, the combo offers query alone.
                opCombo.setComboItems(buildComboItem(null));
            }

            // 如果模型中已设置操作符值, 则根据操作符进行视图的可见性处理。
            if (null != getModel().getValue(KEY_OPERATION)) {
                // Operation-dependent visibility is applied only once an operation exists.
                visibleByOperation();
            }
        }

        // 获取系统属性 'env.type' 的值, 这可以指示当前运行的环境。
        String envType = System.getProperty("env.type");

        // 如果环境是生产环境（即'prod'), 则设置 'testapi' 项为不可见。
        if ("prod".equals(envType)) {
            // The test button is hidden when the env.type system property is prod.
            getView().setVisible(false, "testapi");
        }

        // 根据特定条件处理视图中可见或隐藏的 Tab 项。
        this.codeOrRespVisible();
        // Shows the body or query tab according to the HTTP method.
        ApiPluginUtil.bodyOrQueryTabVisible(this.getView());

        // 根据条件模式设置可见性。
        conditionMode(true);

        //初始化条件栏位
        initFilterCompare();

        //初始化返回参数类型下拉项
        initParamType("respparamtype",null);
    }

    /**
     * Runs before each form operation. The validators below signal failure by throwing; a
     * KDException has its message shown, other exceptions go through FormOpener.showErrorMessage,
     * and in both cases the operation is cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            // Only AbstractOperate sources are checked; other sources pass through.
            if (args.getSource() instanceof AbstractOperate) {
                // 事件源
                AbstractOperate operate = (AbstractOperate) args.getSource();
                // 获取操作键值
                String operateKey = operate.getOperateKey();
                // 服务类型
                Object apiServiceType = getModel().getValue(KEY_APISERVICETYPE);
                // 保存操作
                if (SAVE.equals(operateKey)) {

                    //未标记忽略时校验是否为合作伙伴
                    if (!"true".equals(getView().getPageCache().get("isSaveIgnoreIsvId"))) {
                        //校验是否为合作伙伴
                        ApiPluginUtil.checkIsKingdee(this.getModel());
                    }
                    // 校验业务对象和操作类型
                    saveApiOperation(args);
                    // 校验Header头
                    ApiPluginUtil.checkHeaderBeforeSave(this.getModel());
                    // 校验请求分录
                    OpenApiDataPreviewUtil.checkBeforeSaveOrPreview(
                            ResManager.loadKDString("请求参数", "OpenApiFormPlugin_1", "bos-open-formplugin", new Object[0]),
                            BODYENTRYENTITY, this.getModel().getEntryEntity(BODYENTRYENTITY));
                    // 校验默认值
                    checkParamDefaultValue(args);
                    // 校验条件
                    checkFilterCondition(args);
                    // 校验返回分录
                    OpenApiDataPreviewUtil.checkBeforeSaveOrPreview(
                            ResManager.loadKDString("返回参数", "OpenApiFormPlugin_2", "bos-open-formplugin", new Object[0]),
                            RESPENTRYENTITY, this.getModel().getEntryEntity(RESPENTRYENTITY));

                    // Business-object checks for service type "0", in order: reserved paging
                    // names, response rows for queries, removal of filter and order rows for save
                    // and append, then candidate keys. Each one throws to stop the save.
                    if(getModel().getValue(KEY_APISERVICETYPE).equals("0")){
                         //保存时校验Query的时候是否含有系统默认value值
                            checkQueryParams();

                         //如果操作类型是查询, 检查返回参数分录是否为空
                         checkOpAndRespentry();

                        //保存类操作清空查询条件和排序分录
                        deleteFilterEntity();
                        //保存时唯一性检测
                        checkUniqueBeforeSave();

                    }

                    // Stores the order clause for query operations before the save proceeds.
                    this.dealHideParam( );

                    // 检测操作类型设置的参数是否正确。
                    checkSaveOperationParam(args);

                    // 获取界面系统保存参数列表, 保存成JSON
                    this.saveOperationParamJson();


                    // A null version is checked as an empty string.
                    String ver = this.getModel().getValue("cosmicver") == null ? "" : this.getModel().getValue("cosmicver").toString();
                    // 检查云星版本
                    ApiPluginUtil.matchCosmicVer(ver, this.getView());

                    //校验插件
                    String appId = this.getAppId();
                    // The plugin check needs the application number; getAppId throws when no
                    // application is chosen, which cancels the save through the catch below.
                    String operation = (String)this.getModel().getValue("operation");
                    String pluginInfoStr = (String)this.getModel().getValue("plugin");
                    ApiPluginUtil.checkPlugin(appId, operation, pluginInfoStr,args, this.getView(), this.getModel());

                    //保存前更新扩展表单
                    ApiPluginUtil.beforeSaveSetExtEntry(getModel(), "openapi_apilist");


                    //权限检测
                    ApiPluginUtil.isAllowEdit(this.getModel(), this.getView());

                    // 关闭操作
                } else if ("close".equals(operateKey)) {
                    //关闭时清除框架的变更提示
                    this.getModel().setDataChanged(false);

                } else if (operateKey.equals("deleteentrysaveparam")){
                    // 保存参数配置选中框
                    EntryGrid saveEntry = this.getControl(KEY_SAVE_PARAM_ENTRY);
                    // 确认是否有选中行
                    if (saveEntry.getSelectRows().length > 0) {
                    }

                    //删除行时删除相关联的查询条件字段
                } else if(DELETEBODYENTRY.equalsIgnoreCase(operateKey)){
                    // 请求参数分录
                    EntryGrid bodyEntry = this.getControl(BODYENTRYENTITY);
                    // 确认是否有选中行
                    if (bodyEntry.getSelectRows().length > 0) {
                       //获取过滤条件中的field
                        DynamicObjectCollection filterParams = this.getModel().getEntryEntity(FILTER_ENTITY);
                        // A null filter grid leaves the delete unchecked.
                        if (filterParams == null ){
                            return;
                        }
                        //将它变成一个Set集合
                        Set<String> filterNameSet = filterParams.stream().map(it-> it.getString("filter_value")).collect(Collectors.toSet());
                        //选中行已被查询条件引用时取消删除
                        for (int index:bodyEntry.getSelectRows()){
                            // Each selected row's objpropname is looked up among the filter
                            // variables; the first match cancels the delete and names the
                            // property, so deleting row qty while a filter uses qty is refused.
                            String paramName = this.getModel().getValue(OBJPROPNAME, index).toString();
                            if (filterNameSet.contains(paramName)){
                                args.setCancel(true);
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s 在查询条件中已存在，请先删除对应的查询条件。", "OpenApiFormPlugin_3", "bos-open-formplugin", new Object[0]),paramName));
                                return;
                            }

                        }
                    }
                    //解决添加查询条件后的值过滤问题
                } else if (ADDQUERYFILTER.equalsIgnoreCase(operateKey)){
                    //改变未进行分录修改的比较变量值
                    initFilterValue();
                } else if ("deleteheaderentry".equalsIgnoreCase(operateKey)) {
                    // The header delete check receives the args so it can cancel the operation
                    // itself.
                    EntryGrid headerEntry = this.getControl(KEY_HEADER_ENTRY);
                    ApiPluginUtil.beforeDeleteHeader(headerEntry,this.getModel(),args,this.getView());

                }else if ("genwsdl".equals(operateKey)){
                    // WSDL generation first checks the namespace and the web-service input and
                    // output parameters.
                    WsdlExportUtil.checkWebserviceInfo((String)this.getModel().getValue("namespace"),(String)this.getModel().getValue(INPUTPARAM),(String)this.getModel().getValue("wsoutputparam"));
                }
            }
        }catch(KDException e){
            // KDException messages are shown as they are.
            args.setCancel(true);
            this.getView().showErrorNotification(e.getMessage());
        }  catch (Exception e) {
            // Other exceptions are shown through FormOpener, again cancelling the operation.
            args.setCancel(true);
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * Returns the application number for the plugin check; throws OpenApiException when no
     * application is chosen.
     */
    private String getAppId() {
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue("appid");
        if (bizApp == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请选择所属应用!",
                    "OpenApiFormPlugin_91", "bos-open-formplugin", new Object[0]));
        }
        return bizApp.getString("number");
    }

    /**
    * 描述: 保存前唯一性检测
    **/
    private void checkUniqueBeforeSave() {
        //保存、新增分录行、删除分录行操作需检测候选键
        String op = opTypeCheck();
        // For save, appendentryrows and deleteentryrows, every group of sibling rows sharing a pid
        // needs a candidate key, with rows of empty paramname left out. The top-level group (pid
        // "0") must have one; a nested group fails only when its parent row is an entry. Example:
        // a and b under pid 0 with b keyed pass; an entry e whose children all have is_unique_key
        // false fails with e's level and name.
        if (ApiOperationType.SAVE.getOp().equalsIgnoreCase(op) || ApiOperationType.APPENDENTRYROWS.getOp().equalsIgnoreCase(op) || ApiOperationType.DELETEENTRYROWS.getOp().equalsIgnoreCase(op)) {
            DynamicObjectCollection body = this.getModel().getEntryEntity(BODYENTRYENTITY);
            // A save-style definition with no request rows is rejected.
            if (CollectionUtils.isEmpty(body)) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求体不能为空。", "OpenApiFormPlugin_5", "bos-open-formplugin", new Object[0]));
            }
            //获取属性名不为空的数组
            Supplier<Stream<DynamicObject>> supplier = () -> body.stream().filter(it -> StringUtils.isNotEmpty(it.getString(PARAMNAME)));
            //获取pid的候选键情况
            Map<String, Set<Boolean>> pidKeyMap = supplier.get()
                    .collect(Collectors.groupingBy(it -> it.getString(PID), Collectors.mapping(it -> it.getBoolean("is_unique_key"), Collectors.toSet())));
            //以id为key的父级分录行map
            Map<String, DynamicObject> pidMap = supplier.get().filter(it -> pidKeyMap.containsKey(it.getString(ID)))
                    .collect(Collectors.toMap(it -> it.getString(ID), Function.identity()));
            //遍历 键情况的集合,看候选键
            for (Map.Entry<String, Set<Boolean>> entry : pidKeyMap.entrySet()) {
                // The group has no true among its key flags.
                if (!entry.getValue().contains(true)) {
                    if ("0".equals(entry.getKey())) {
                        throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("层级为 %1$d 的属性未选择候选键。", "OpenApiFormPlugin_6", "bos-open-formplugin", new Object[0]),1));
                    } else {
                        //没有候选键的情况
                        DynamicObject obj = pidMap.get(entry.getKey());
                        //父级为分录时报错
                        if (!DynamicPropertyUtil.isEntry(obj.getString("body_data_model"))) {
                            // Groups under a non-entry parent, such as a reference, are skipped.
                            continue;
                        }
                        // Reports the parent's level and property name.
                        throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("层级为 %1$s 的分录属性 %2$s 未选择候选键。", "OpenApiFormPlugin_7", "bos-open-formplugin", new Object[0]),obj.getString(BODY_LEVEL),obj.getString(OBJPROPNAME)));
                    }
                }
            }
        }
    }

    /**
     * For save and append, filter and order rows are deleted before saving; an empty request body
     * is rejected first.
     */
    private void deleteFilterEntity() {
        if (null!=this.getModel().getValue("operation")) {

            String op = this.opTypeCheck();
            if (op.equals(SAVE) || op.equals(APPENDENTRYROWS)) {
                DynamicObjectCollection body = this.getModel().getEntryEntity(BODYENTRYENTITY);
                if (CollectionUtils.isEmpty(body)) {
                    throw new OpenApiException(ApiErrorCode.Data_Invalid,
                            ResManager.loadKDString("请求体不能为空。", "OpenApiFormPlugin_5", "bos-open-formplugin", new Object[0]));
                }
                //清空分录
                getModel().deleteEntryData("filter_entity");
                getModel().deleteEntryData(ORDERBY_ENTRY);
            }
        }
    }

    /**
     * Query definitions need at least one response row.
     */
    private void checkOpAndRespentry() {

        String operation = this.getModel().getValue("operation").toString();
        if (null!=operation && operation.equals(QUERY)){
            DynamicObjectCollection res = this.getModel().getEntryEntity(RESPENTRYENTITY);
            if (CollectionUtils.isEmpty(res)){
                throw new OpenApiException(ApiErrorCode.Data_Invalid,ResManager.loadKDString("操作方式为“查询”时，返回参数不能为空。", "OpenApiFormPlugin_8", "bos-open-formplugin", new Object[0]));
            }
        }
    }

    /**
     * For a query over HTTP method "0", pageSize and pageNo are preset by the system, so a request
     * row with either name stops the save; other methods and operations pass.
     */
    private void checkQueryParams() {
        if (getModel().getValue("apiservicetype").equals("0")) {
            String operation = this.getModel().getValue("operation").toString();
            String meth = this.getModel().getValue(HTTPMETHOD).toString();
            if (null != operation && operation.equals(QUERY) && meth.equals("0")) {
                DynamicObjectCollection bodys = this.getModel().getEntryEntity(BODYENTRYENTITY);
                // No request rows means nothing to check.
                if (CollectionUtils.isEmpty(bodys)) { return; }
                String name = null;
                for (DynamicObject body : bodys) {
                    name = body.getString(PARAMNAME);
                    if ("pageSize".equals(name) || "pageNo".equals(name)) {
                        throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("请求参数->Query参数%1$s %2$s参数名称:%3$s已由系统预置，请手动移除。", "OpenApiFormPlugin_9", "bos-open-formplugin", new Object[0]),"\\r","\\n",name));
                    }
                }
            }
        }
    }

    /**
     * 获取过滤条件构造器
     *
     * @return FilterBuilder
     */
    private FilterBuilder getFilterBuilder() {
        // The filter builder needs the business object's id as entity number; without one the user
        // is told to pick it.
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue(BIZOBJECT);

        // 判断是否为空，若为空则抛出异常
        if (bizObject == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请选择业务对象。", "OpenApiFormPlugin_11", "bos-open-formplugin", new Object[0]));
        }

        // Built from the current filter rows, so the result reflects unsaved edits.
        return FilterBuilderUtil
                .getFilterBuilder(bizObject.getPkValue()
                        .toString(), this.getModel()
                        .getDataEntity(true)
                        .getDynamicObjectCollection(FILTER_ENTITY));
    }

    /**
     * 检查过滤条件是否合法
     * @param args
     */
    private void checkFilterCondition(final BeforeDoOperationEventArgs args) {
        // 获取实体集合
        DynamicObjectCollection entryCollection = this.getModel()
                .getDataEntity(true)
                .getDynamicObjectCollection(FILTER_ENTITY);
        // 判断实体集合是否为空
        if (CollectionUtils.isEmpty(entryCollection)) {
            // An empty filter grid is rejected only for these seven operations; query and
            // save-style operations pass with no filter.
            List<String> operations = new ArrayList<>(7);
            operations.add(ApiOperationType.DELETE.getOp());
            operations.add(ApiOperationType.SUBMIT.getOp());
            operations.add(ApiOperationType.UNSUBMIT.getOp());
            operations.add(ApiOperationType.AUDIT.getOp());
            operations.add(ApiOperationType.UNAUDIT.getOp());
            operations.add(ApiOperationType.ENABLE.getOp());
            operations.add(ApiOperationType.DISABLE.getOp());
            if (operations.contains(this.getModel().getValue(KEY_OPERATION).toString())) {
                args.setCancel(true);
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString(
                        "查询条件不能为空", "OpenApiFormPlugin_12", "bos-open-formplugin", new Object[0]));
            }
            // Nothing else to check without filter rows.
            return;
        }
        // 遍历实体集合
        for (DynamicObject object : entryCollection) {
            // 获取过滤字段
            String filterColumn = object.getString(FILTER_COLUMN);
            // 判断过滤字段是否为空，若为空则抛出异常
            if (StringUtils.isEmpty(filterColumn)) {
                // Each failure names the row by its seq.
                args.setCancel(true);
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString(
                        "查询条件序号 %1$s 【条件字段】为空。", "OpenApiFormPlugin_13", "bos-open-formplugin", new Object[0]),
                        object.getString("seq")));
            }
            // 获取过滤比较方式
            String filterCompare = object.getString(FILTER_COMPARE);
            // 判断过滤比较方式是否为空，若为空则抛出异常
            if (StringUtils.isEmpty(filterCompare)) {
                args.setCancel(true);
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString(
                        "查询条件序号 %1$s 【比较方式】为空。", "OpenApiFormPlugin_14", "bos-open-formplugin", new Object[0]),
                        object.getString("seq")));
            }
            // 判断比较变量或比较常量是否为空，若均为空则抛出异常
            if (CompareTypeUtil.isMustInput(filterCompare)) {
                // Compare types that need an operand require a variable or a constant; types that
                // need none skip this test.
                if (StringUtils.isEmpty(object.getString(FILTER_VALUE)) && StringUtils
                        .isEmpty(object.getString(FILTER_CONSTANT))) {
                    args.setCancel(true);
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString(
                            "查询条件序号 %1$s 【比较变量】和【比较常量】同时为空", "OpenApiFormPlugin_15",
                            "bos-open-formplugin", new Object[0]), object.getString("seq")));
                }
            }
            // 判断比较常量是否为空，若不为空则判断常量格式是否正确，否则抛出异常
            if (StringUtils.isNotEmpty(object.getString(FILTER_CONSTANT))) {
                try {
                    // A constant must parse as JSON.
                    JsonUtil.parseJson(object.getString(FILTER_CONSTANT));
                } catch (Exception e) {
                    args.setCancel(true);
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString(
                            "查询条件序号 %1$s 【比较常量】格式不正确", "OpenApiFormPlugin_16", "bos-open-formplugin",
                            new Object[0]), object.getString("seq")));
                }
            }
            // 获取过滤字段类型
            String filterType = object.getString(FILTER_TYPE);
            // 判断过滤类型、比较方式、过滤字段和业务对象是否匹配，若不匹配则抛出异常
            if (!CompareTypeUtil.checkCompare(filterType, filterCompare, filterColumn, this.getBizEntityNumber())) {
                // Column type, compare type and field must fit the business object according to
                // CompareTypeUtil.
                args.setCancel(true);
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(
                        ResManager.loadKDString("查询条件序号 %1$s 【条件字段】不支持比较方式 %2$s 。",
                                "OpenApiFormPlugin_17", "bos-open-formplugin", new Object[0]),
                        object.getString("seq"), CompareTypeUtil.getDesc(filterCompare)));
            }
        }

        // Builds the filter once more so a failure inside the builder also stops the save; the SQL
        // string itself is not used here.
        getFilterSql();
    }


    /**
     * Business object id used as entity number, or null when none is chosen.
     */
    private String getBizEntityNumber() {
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue(BIZOBJECT);
        if (bizObject != null) {
            return bizObject.getPkValue().toString();
        }
        return null;
    }
     /*
     * 描述: 非保存类操作中,默认值为空的参数必须为必填
     **/
    private void checkParamDefaultValue(BeforeDoOperationEventArgs args) {
        // Save-style operations skip this check.
        String op = this.opTypeCheck();
        if (op.equalsIgnoreCase(SAVE) || op.equalsIgnoreCase(APPENDENTRYROWS) || ApiOperationType.DELETEENTRYROWS.getOp().equalsIgnoreCase(op)) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(BODYENTRYENTITY);
        dynamicObjectCollection.stream().forEach(it -> {
            // A row with an empty default must be required: must "0" with no default cancels with
            // that row's seq, while must "1" or a filled default passes.
            if (StringUtil.isEmpty(it.getString("param_default_value"))
                    && !"1".equals(it.getString("must"))) {
                args.setCancel(true);
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("请求体序号 %1$s 当【默认值】为空时，参数必须为必填。", "OpenApiFormPlugin_18", "bos-open-formplugin", new Object[0]), it.getString("seq")));
            }
        });
    }

    /**
     * Runs after each form operation. Picker operations open forms, save, publish and forbid drop
     * the cached access-control entry for the URL, and WSDL export builds the full URL. Exceptions
     * are shown rather than rethrown.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 操作Key
        String opKey = args.getOperateKey();
        try {
            // 收集参数
            if (API_ADDFORMOBJ.equals(opKey) || ADDRESPFROMOBJ.equals(opKey)) {
                // Both collect operations need a business object whose properties can be listed.
                DynamicObject bizObject = (DynamicObject) this.getModel().getValue(BIZOBJECT);
                // 业务实体为空判断
                if (bizObject == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象。", "OpenApiFormPlugin_11",
                            "bos-open-formplugin", new Object[0]));
                    return;
                }
                // 打开对象属性收集页面
                Map<String, Object> param = new HashMap<>(5);
                // 业务实体Id
                param.put(ENTITY_ID, bizObject.getPkValue());
                // 多选
                param.put(IS_BATCH, Boolean.TRUE);
                // 设置参数类型
                String paramType = null;

                String show;

                // Uses the resolved operation, so a custom save-type operation counts as save.
                String operation = DataUtil.s(opTypeCheck());

                if (API_ADDFORMOBJ.equalsIgnoreCase(opKey)) {
                    // Save shows real entries and links entries; append and entry-row deletion
                    // show real entries; other operations get plain properties.
                    if (SAVE.equals(operation)) {
                        show=OpenApiEntityPropertyPlugin.ShowProperty.REAL_ENTRIES.name();
                        param.put("islinkentry", "true");
                    } else if (APPENDENTRYROWS.equals(operation) || ApiOperationType.DELETEENTRYROWS.getOp().equalsIgnoreCase(operation)) {
                        show=OpenApiEntityPropertyPlugin.ShowProperty.REAL_ENTRIES.name();
                    } else {
                        //其他情况显示简单属性
                        show = OpenApiEntityPropertyPlugin.ShowProperty.PROPERTY.name();
                    }
                    paramType = BODYENTRYENTITY;
                } else {
                    // Response collection shows reference entries and allows references; for
                    // query, entries are linked too.
                    show = OpenApiEntityPropertyPlugin.ShowProperty.REF_ENTRIES.name();
                    paramType = RESPENTRYENTITY;
                    param.put("enable_ref", Boolean.TRUE);
                    if (QUERY.equals(operation)) {
                        param.put("islinkentry", "true");
                    }
                }
                param.put(PARAM_TYPE, paramType);
                param.put("$ShowProperty",show);
                // The picker's result returns through closedCallBack under GET_PROP_FROM_OBJ, with
                // $type naming the target grid.
                FormOpener.showForm(this, OPENAPI_ENTITY_PROPERTY,
                        ResManager.loadKDString("选择对象属性", "OpenApiFormPlugin_19", "bos-open-formplugin", new Object[0]), param,
                        GET_PROP_FROM_OBJ);

            }else if (ADDSAVEPARAM.equals(opKey)){
                Map<String, Object> param = new HashMap<>(2);
                param.put(PARAM_TYPE, KEY_SAVE_PARAM_ENTRY);
                FormOpener.showForm(this, OPENAPI_SYS_SAVEPARAM,
                        ResManager.loadKDString("选择系统保存参数", "OpenApiFormPlugin_20", "bos-open-formplugin", new Object[0]), param,
                        GET_PROP_FROM_OBJ);

            }else if (BODYPREVIEW.equals(opKey)){
                this.paramPreview(ResManager.loadKDString("请求参数", "OpenApiFormPlugin_1", "bos-open-formplugin", new Object[0]),BODYENTRYENTITY);

            } else if(RESPPREVIEW.equals(opKey)){
                this.paramPreview(ResManager.loadKDString("返回参数", "OpenApiFormPlugin_2", "bos-open-formplugin", new Object[0]),RESPENTRYENTITY);

            }
            //点击x关闭向parent 传递参数
            else if ("close".equals(opKey)) {
                // Primary key "0" means the record was never saved, so the parent is told not to
                // refresh.
                if ("0".equals(this.getModel().getDataEntity().getPkValue().toString())) {
                    this.getView().returnDataToParent("norefresh");
                }
            } else if ("previewfilter".equals(opKey)) {
                Map<String, Object> param = new HashMap<>(1);
                // The preview shows the SQL of the current filter rows.
                param.put("preData", this.getFilterSql());
                FormOpener.showForm(this, "openapi_preview",
                        ResManager.loadKDString("查询条件预览", "OpenApiFormPlugin_21", "bos-open-formplugin", new Object[0]), param, null);
            } else if(SAVE.equals(opKey)){
                // After a successful save the cached access-control entry for the URL is dropped,
                // the operation is locked and the record no longer counts as new.
                if(args.getOperationResult().isSuccess()){
                        String url = (String) getModel().getValue(KEY_URLFORMAT);
                        // 移除远程校验认证信息
                        ApilAclManager.removeApiAclModel(url);
                        this.getView().setEnable(false, new String[]{KEY_OPERATION});
                        getView().getPageCache().put("isNew", "false");
                }
            }else if ("addbodyentry".equals(opKey)){
                // The row added by addbodyentry starts as required.
                getModel().setValue(MUST,1);
            } else if ("forbidden".equals(opKey)){
                if (args.getOperationResult().isSuccess()){
                    // Forbid chains into the disable operation and drops the cached access-control
                    // entry.
                    this.getView().invokeOperation("disable");
                    String url = (String) getModel().getValue(KEY_URLFORMAT);
                    // 移除远程校验认证信息
                    ApilAclManager.removeApiAclModel(url);
                }
            } else if ("publish".equals(opKey)){
                if (args.getOperationResult().isSuccess()){
                    // Publish chains into enable the same way.
                    this.getView().invokeOperation("enable");
                    String url = (String) getModel().getValue(KEY_URLFORMAT);
                    // 移除远程校验认证信息
                    ApilAclManager.removeApiAclModel(url);
                }
            } else if (("disable".equals(opKey) || "enable".equals(opKey)) && args.getOperationResult().isSuccess()){
                //切换按钮消息框
                args.getOperationResult().setShowMessage(false);
            }else if (GEN_WSDL.equals(opKey)){
                //导出合约wsdl文件
                String urlformat = (String) getModel().getValue(KEY_URLFORMAT);
                // Path variables are replaced by sample values; the final URL is the client
                // context path, kapi, that path and ?wsdl, and the session id and number go to the
                // exporter.
                urlformat = PathvariablePluginUtil.replaceUrlPathVariableToExample(this.getModel(),urlformat);
                String url = RequestContext.get().getClientFullContextPath() + "kapi" + urlformat + "?wsdl";
                WsdlExportUtil.exportWsdl(this.getView(),url,RequestContext.get().getGlobalSessionId(),(String) this.getModel().getValue(NUMBER));
            }else if ("upbodyentry".equals(opKey) || "downbodyentry".equals(opKey)){
                // The URL is rebuilt after rows move, since updateUrlFormat splices path variables
                // from the model.
                this.updateUrlFormat();
            }
        }catch (KDException ke){
            this.getView().showErrorNotification(ke.getMessage());
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(),e);
        }
    }

    /**
     * Builds the structure preview: getDataPair turns the grid into a sample map (key) and a GET
     * flag (value), which go with the URL and web-service settings to the preview form;
     * previewType tells it which grid was used.
     */
    private void  paramPreview(String title, String entryKey){
        String operation = DataUtil.s(opTypeCheck());
        int httpMethod = DataUtil.i( getModel().getValue(HTTPMETHOD));
        String inputParam = (String) getModel().getValue(INPUTPARAM);
        String outputParam = (String) getModel().getValue("wsoutputparam");
        String nameSpace = (String)getModel().getValue("namespace");
        Pair<Map<String,Object>,Boolean> result = OpenApiDataPreviewUtil.getDataPair(title,entryKey,getModel().getEntryEntity(entryKey),operation,httpMethod);
        Map<String,Object> param = new HashMap<>(1);
        param.put("preData", JsonUtil.toJsonString(result.getKey(),SerializerFeature.EMPTY));
        param.put("isGetMethod",result.getValue());
        param.put("preUrl",getModel().getValue(KEY_URLFORMAT));
        param.put("previewType",entryKey);
        param.put(INPUTPARAM,inputParam);
        param.put(OUTPUTPARAM,outputParam);
        param.put("namespace",nameSpace);
        FormOpener.showForm(this, "openapi_struct_preview",
                ResManager.loadKDString("数据预览", "OpenApiFormPlugin_28", "bos-open-formplugin", new Object[0]), param, null);
    }

    /**
     * Same inputs as paramPreview, but the sample JSON has sorted fields and map keys and goes to
     * the API test form, without previewType.
     */
    private void testApi(String title,String entryKey){
        String operation = DataUtil.s(opTypeCheck());
        int httpMethod = DataUtil.i( getModel().getValue(HTTPMETHOD));
        String inputParam = (String) getModel().getValue(INPUTPARAM);
        String outputParam = (String) getModel().getValue("wsoutputparam");
        String nameSpace = (String)getModel().getValue("namespace");
        Pair<Map<String,Object>,Boolean> result = OpenApiDataPreviewUtil.getDataPair(title,entryKey,getModel().getEntryEntity(entryKey),operation,httpMethod);
        Map<String,Object> param = new HashMap<>(1);
        param.put("preData", JsonUtil.toJsonString(result.getKey(),SerializerFeature.SortField,SerializerFeature.MapSortField));
        param.put("isGetMethod",result.getValue());
        param.put("preUrl",getModel().getValue(KEY_URLFORMAT));
        param.put(INPUTPARAM,inputParam);
        param.put(OUTPUTPARAM,outputParam);
        param.put("namespace",nameSpace);
        FormOpener.showApiTestForm(this,
                ResManager.loadKDString("API测试", "OpenApiFormPlugin_29", "bos-open-formplugin", new Object[0]), param, null);
    }

    /**
     * Keeps a given value; otherwise returns the JSON text of DataType's default for the type,
     * which propertyChanged uses to reset the example when the type changes.
     */
    private Object setDefaultValue(String dateType, Object obj) {
        if (obj != null) {
            return obj;
        }
        return JsonUtil.toJsonString(DataType.getDefaultValue(dateType), SerializerFeature.EMPTY);
    }

    // endregion

    // region CallBack处理

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        // Hides the test panel when the test form closes; it sits before the null check so it runs
        // even without return data.
        if (event.getActionId().equals("openapi_testapi_l")){
            getView().setVisible(false, "flex_test");
        }
        Object object = event.getReturnData();
        if (object == null) {
            return;
        }
        String actionId = event.getActionId();
        try {
            // Pickers return a map with $data (the selected items), $type (the target grid) and,
            // for single picks, $row.
            Map<String, Object> returnData = (Map<String, Object>) object;
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData.get(PARAM_DATA);
            String entryKey = DataUtil.s(returnData.get(PARAM_TYPE));
            if (GET_PROP_FROM_OBJ.equals(actionId)) {
                if (BODYENTRYENTITY.equals(entryKey)) {
                    this.addTreeEntryProps(entryKey, (List<Map<String, Object>>) returnData.get(PARAM_DATA));
                    // New request rows add possible filter variables, so the combo is refreshed.
                    initFilterValue();
                } else if (RESPENTRYENTITY.equals(entryKey)) {
                    this.addTreeEntryProps(entryKey, (List<Map<String, Object>>) returnData.get(PARAM_DATA));
                }else if (KEY_SAVE_PARAM_ENTRY.equals(entryKey)) {
                    this.addSaveParamEntry(entryKey, (List<Map<String, Object>>) returnData.get(PARAM_DATA));
                }
            } else if (FILTER_COLUMN.equals(actionId)) {
                // Without a row index the pick is ignored.
                Object row = returnData.get(S_ROW);
                if (row == null) return;

                // Single pick: only the first item is used.
                if (isSeq(dataList.get(0), ResManager.loadKDString("条件字段",
                        "OpenApiFormPlugin_30", "bos-open-formplugin", new Object[0]))) {
                    return;
                }

                String dataType = DataUtil.s(dataList.get(0).get(DATA_TYPE));
                // Reference and entry properties are refused as filter columns.
                if (REF.equals(dataType) || "Entries".equals(dataType)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("只能选择引用或分录的属性字段。",
                                    "OpenApiFormPlugin_31", "bos-open-formplugin", new Object[0]));
                    return;
                }
                int index = DataUtil.i(row);
                DynamicObject entry = this.getModel().getEntryRowEntity(entryKey, index);
                Object fullNumber = dataList.get(0).get(FULL_NUMBER);
                // Picking a different column clears the compare type; picking the same column
                // keeps it.
                if (!fullNumber.equals(entry.get(FILTER_COLUMN))) {
                    entry.set(FILTER_COMPARE, null);
                }
                entry.set(FILTER_COLUMN, fullNumber);

                // Stores the mapped type, for example REF as Long, which checkCompare reads later.
                String paramType = getParamType(dataType);

                entry.set(FILTER_TYPE, paramType);
                entry.set(FILTER_LABEL, dataList.get(0).get(NAME));
                this.getView().updateView(entryKey);
            } else if (ORDER_FIELD.equals(actionId)) {
                Object row = returnData.get(S_ROW);
                if (row == null) return;
                if (isSeq(dataList.get(0),
                        ResManager.loadKDString("排序字段。", "OpenApiFormPlugin_32", "bos-open-formplugin", new Object[0])))
                    return;
                // Order fields must be unique across the order grid; a duplicate only shows a tip.
                DynamicObjectCollection entryList = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
                Set<String> propSet = entryList.stream().map(it -> it.getString(ORDER_FIELD)).collect(Collectors.toSet());
                String fullNumber = DataUtil.s(dataList.get(0).get(FULL_NUMBER));
                if (!propSet.contains(fullNumber)) {
                    int index = DataUtil.i(row);
                    DynamicObject entry = this.getModel().getEntryRowEntity(entryKey, index);
                    entry.set(ORDER_FIELD, fullNumber);
                    entry.set(ORDER_DESC, dataList.get(0).get(NAME));
                    this.getView().updateView(entryKey);
                } else {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("排序字段%1$s 已存在。", "OpenApiFormPlugin_33", "bos-open-formplugin", new Object[0]), fullNumber));
                }
            } else if ("pluginRegister".equals(actionId)) {
                // An empty map leaves the plugin field as it was.
                if (!returnData.isEmpty()) {
                    List<Map<String, Object>> pluginList = (List<Map<String, Object>>) returnData.get("value");
                    this.getModel().setValue(KEY_PLUGIN, SerializationUtils.toJsonString(pluginList));
                }
            } else if ("filterValue".equals(actionId)) {
                // Writes the edited constant into the current filter row.
                String codeText = (String) returnData.get("codeText");
                this.getModel().setValue(FILTER_CONSTANT, codeText);
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * 判断是否序号
     * @param data
     * @param tittle
     * @return
     */
    private boolean isSeq(Map<String, Object> data, String tittle) {
        // A property named seq under an entry parent (parent type ending in @Entries) is the entry
        // row number; it is refused with a message built from the title. Example: number seq with
        // parent type REF@Entries returns true, seq under REF@REF returns false.
        String parentType = DataUtil.s(data.get(PARENT_DATA_TYPE));
        String num = DataUtil.s(data.get(NUMBER));
        if ("seq".equals(num) && parentType.endsWith("@Entries")) {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("%1$s不支持分录行号 seq。", "OpenApiFormPlugin_34", "bos-open-formplugin", new Object[0]), tittle));
            return true;
        }
        return false;
    }

    /**
     * 选择对象属性返回后, 请求参数/响应参数构建DynamicObject, 并添加到分录列表
     *
     * @param entryKey 页面参数类型
     * @param dataList 收集的对象属性数据
     */
    private void addTreeEntryProps(String entryKey, List<Map<String, Object>> dataList) {
        // Column keys differ between request and response grids; these selections let one loop
        // fill either grid.
        String paramName = BODYENTRYENTITY.equals(entryKey) ? PARAMNAME : RESPPARAMNAME;
        String objPropName = BODYENTRYENTITY.equals(entryKey) ? OBJPROPNAME : RESPOBJPROPNAME;
        String paramType = BODYENTRYENTITY.equals(entryKey) ? PARAMTYPE : RESPPARAMTYPE;
        String isMust = BODYENTRYENTITY.equals(entryKey) ? MUST : RESPPARAMMUST;
        String example = BODYENTRYENTITY.equals(entryKey) ? EXAMPLE : RESPEXAMPLE;
        String desc = BODYENTRYENTITY.equals(entryKey) ? BODYPARAMDES : RESPDES;
        String levelName = BODYENTRYENTITY.equals(entryKey) ? BODY_LEVEL : RESP_LEVEL;
        String dataModel = BODYENTRYENTITY.equals(entryKey) ? "body_data_model" : "resp_data_model";
        // 已添加的属性全名称(p.pf.id) 集合
        DynamicObjectCollection entryList = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        // Properties already present by full name are skipped, so picking them again does not
        // duplicate rows.
        Set<String> propSet = entryList.stream().map(it -> it.getString(objPropName)).collect(Collectors.toSet());

        // Row type used to build detached rows before inserting them.
        DynamicObjectType objectType = this.getModel().getEntryEntity(entryKey).getDynamicObjectType();
        // 对象属性ID(p.pf.id) : pid + level(int)
        Map<String, Pair<Long, Integer>> parentPid = new HashMap<>();
        // getPid searches the grid's current rows for a parent, so a parent has to be in the grid,
        // or earlier in this list, before its child; otherwise getPid throws and the remaining
        // items are not added.
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> data = dataList.get(i);
            String fullNumber = DataUtil.s(data.get(FULL_NUMBER));
            if (!propSet.contains(fullNumber)) {
                Pair<Long, Integer> pair = getPid(entryKey, data, objPropName, paramType, levelName, parentPid);
                DynamicObject entry = new DynamicObject(objectType);
                // The parameter name comes from path and level; entry.qty at level 2 under Entries
                // becomes qty.
                entry.set(paramName, getParamName(fullNumber, pair.getValue(), data));
                entry.set(objPropName,fullNumber);

                String dataType = DataUtil.s(data.get(DATA_TYPE));
                String type = getParamType(dataType);

                entry.set(paramType, type);
                // Resolved per item, so a custom save-type operation counts as save.
                String op = opTypeCheck();
                //保存类操作按属性本身是否必填设置,其他情况均为必填
                if (op.equalsIgnoreCase(SAVE) || op.equalsIgnoreCase(APPENDENTRYROWS) || (ApiOperationType.DELETEENTRYROWS.getOp().equalsIgnoreCase(op) && !BODYENTRYENTITY.equals(entryKey))) {
                    // Save and append copy the property's own required flag as "1" or "0",
                    // entry-row deletion does so for response rows, and everything else becomes
                    // required.
                    entry.set(isMust, DataUtil.x(data.get(REQUIRED))?"1":"0");
                } else {
                    entry.set(isMust, "1");
                }
                Object value;
                // Flex values get a dash as example instead of a typed default.
                if (DataType.FLEX.type().equals(type)) {
                    value = "-";
                } else {
                    value = setDefaultValue(type, data.get("value"));
                }
                entry.set(example, value);

                entry.set(desc, DataUtil.s(data.get("name")));
                // Pid and level come from getPid; top-level rows get 0 and 1.
                entry.set(PID, pair.getKey());
                entry.set(levelName, pair.getValue());
                // data_schema goes into the data-model column, which later checks read with
                // DynamicPropertyUtil to tell entry, Mb and flex properties apart.
                entry.set(dataModel,data.get("data_schema"));
                this.getModel().createNewEntryRow(entryKey, entry);
                // 添加过滤条件
                try {
                    //保存类操作不生成查询条件
                    if (BODYENTRYENTITY.equals(entryKey) && !ApiOperationType.SAVE.getOp().equalsIgnoreCase(op) && !ApiOperationType.APPENDENTRYROWS.getOp().equalsIgnoreCase(op) && !ApiOperationType.DELETEENTRYROWS.getOp().equalsIgnoreCase(op)) {
                        // For non-save request properties a filter row is added per column; seq
                        // under entries, references and entries get none, and the compare type is
                        // left empty for the user.
                        if (!isSeq(data, ResManager.loadKDString("条件字段",
                                "OpenApiFormPlugin_30", "bos-open-formplugin", new Object[0])) && !REF.equals(dataType) && !"Entries".equals(dataType) ) {
                            DynamicObjectCollection filterEntry = this.getModel().getEntryEntity(FILTER_ENTITY);
                            // Only when no filter row already uses this column.
                            if (!filterEntry.stream().anyMatch(it -> it.getString(FILTER_COLUMN).equals(fullNumber))) {
                                DynamicObject filter = filterEntry.addNew();
                                filter.set(FILTER_COLUMN, fullNumber);
                                filter.set(FILTER_COMPARE, null);
                                filter.set(FILTER_TYPE, type);
                                filter.set(FILTER_LABEL, data.get(NAME));
                                this.getView().updateView(FILTER_ENTITY);
                            }
                        }
                    }
                }catch (Exception e) {
                    LOG.warn(e);
                }
            }
        }


    }

    /**
     * Splits grandparentType@parentType into a pair; Entries@REF gives (Entries, REF). Index 1 is
     * read, so the input needs an @.
     */
    public static Pair<String, String> getParentDataType(String parentDataType) {
        String[] dataType = parentDataType.split("@");
        return new Pair(dataType[0], dataType[1]);
    }

    /**
     * 根据parent_data_type和parent_all_type计算属性的父级id与层级:
     * 第一层级的属性pid=0,level=1;
     * 父级为分录时, 关联对应的分录行, 层级加1;
     * 其他情况按getDotCount计算的层数向上查找已添加的属性行.
     *
     * @param entryKey      前端返回参数类型(是请求参数或者响应参数)
     * @param map           属性映射
     * @param objPropName   对象属性字段绑定前端视图的参数类型
     * @param paramTypeName 参数类型字段
     * @param levelName     层级字段
     * @param parentPidMap  父级属性ID Map
     * @return 属性ID与层级
     */
    private Pair<Long, Integer> getPid(String entryKey, Map<String, Object> map, String objPropName, String paramTypeName, String levelName, Map<String, Pair<Long, Integer>> parentPidMap) {
        // Computes a row's pid and level. Example: full number entry.ref.name with parent type
        // Entries@REF and parent_all_type @Entries@REF is not first level; its parent entry.ref is
        // a reference, so getDotCount gives 2 and the ancestor is entry; since that row is an
        // entry, the result is entry's id and entry's level plus 1.
        String fullNumber = DataUtil.s(map.get(FULL_NUMBER));
        Pair<String, String> dataType = getParentDataType(DataUtil.s(map.get(PARENT_DATA_TYPE)));
        String ppDataType = dataType.getKey(), parentDataType = dataType.getValue();
        String[] nums = fullNumber.split("\\.");
        String parentAllType = DataUtil.s(map.get("parent_all_type"));
        // 层级为1的情况, pid=0,level=1
        if (isFirstLevel(ppDataType, parentDataType, nums, parentAllType)) return new Pair<>(0L, 1);
        String parentNum = fullNumber.substring(0, fullNumber.lastIndexOf('.'));
        // parentPidMap caches results by path within one addTreeEntryProps call, so siblings skip
        // the grid search.
        Pair<Long, Integer> pair = parentPidMap.get(parentNum);
        // 已计算过的父级直接返回
        if (pair != null) return pair;
        Supplier<Stream<DynamicObject>> supplier = () -> this.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey).stream();
        // Direct entry parent: the child sits one level under that entry row, which must already
        // exist.
        if ("Entries".equals(parentDataType)) {
            Optional<DynamicObject> optional = supplier.get().filter(it -> it.getString(objPropName).equals(parentNum)).findFirst();
            if (optional.isPresent()) {
                pair = new Pair<>(optional.get().getLong(ID), optional.get().getInt(levelName) + 1);
                parentPidMap.put(parentNum, pair);
                return pair;
            }
            throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("请先添加上级属性 %1$s。", "OpenApiFormPlugin_35", "bos-open-formplugin", new Object[0]), parentNum));
        }
        // Otherwise climb dotCount segments to the nearest ancestor row, which has to exist in the
        // grid.
        int dotCount = getDotCount(ppDataType, parentDataType, parentAllType);
        String upNum = String.join(".", Arrays.copyOfRange(nums, 0, nums.length - dotCount));
        pair = parentPidMap.get(upNum);
        if (pair != null) return pair;
        Optional<DynamicObject> optional = supplier.get().filter(it -> it.getString(objPropName).equals(upNum)).findFirst();
        if (optional.isPresent()) {
            DynamicObject up = optional.get();
            // An entry ancestor takes the child one level down; any other ancestor makes the child
            // its sibling, sharing its pid and level.
            pair = "Entries".equals(up.getString(paramTypeName)) ? new Pair<>(up.getLong(ID), up.getInt(levelName) + 1) : new Pair<>(up.getLong(PID), up.getInt(levelName));
            parentPidMap.put(upNum, pair);
        } else {
            // A missing ancestor stops the whole batch and names its path.
            throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("请先添加上级分录 %1$s。", "OpenApiFormPlugin_36", "bos-open-formplugin", new Object[0]), upNum));
        }
        return pair;
    }

    /**
     * 获取需要查找上层属性的计数
     * @param ppDataType
     * @param parentDataType
     * @param parentAllType
     * @return 计数
     */
    public static int getDotCount(String ppDataType, String parentDataType, String parentAllType) {
        // Number of path segments to strip to reach the ancestor row. Multilingual parent: 3 under
        // a reference grandparent, else 2. Reference under reference: the count of @ in
        // parent_all_type, less one when it starts with @Entries@Entries, so @REF@REF gives 2 and
        // @Entries@Entries@REF gives 2. Reference parent: 2. Otherwise 1.
        int dotCount;
        // 多语言属性
        if (ML_STRING.equals(parentDataType)) {
            if (REF.equals(ppDataType)) {
                dotCount = 3;
            } else {
                dotCount = 2;
            }
        } else if (REF.equals(ppDataType) && REF.equals(parentDataType)) {
            // 多级引用, 按parent_all_type中@的数量计算
            dotCount = StringUtil.countMatches(parentAllType, '@');
            if (parentAllType.startsWith("@Entries@Entries")) {
                dotCount--;
            }
        } else if (REF.equals(parentDataType)) {
            dotCount = 2;
        } else {
            dotCount = 1;
        }
        return dotCount;
    }

    /**
     * 返回是否为第一层级
     * @param ppDataType
     * @param parentDataType
     * @param nums 全名称array
     * @param parentAllType
     * @return
     */
    public static boolean isFirstLevel(String ppDataType, String parentDataType, String[] nums, String parentAllType) {
        // A single-segment path is top level.
        if (nums.length == 1) {
            return true;
        }
        // Distinct non-empty types from parent_all_type; a chain made only of references, such as
        // @REF@REF, counts as top level.
        List<String> list = Arrays.stream(parentAllType.split("@")).filter(StringUtil::isNotEmpty).distinct().collect(Collectors.toList());
        if (list.size() == 1 && REF.equals(list.get(0))) {
            return true;
        }
        // Under a reference or multilingual parent, a two-segment path such as ref.name is top
        // level, and a three-segment path is too when the grandparent is also a reference or
        // multilingual.
        if (REF.equals(parentDataType) || ML_STRING.equals(parentDataType)) {
            if (nums.length == 2) {
                return true;
            } else if (nums.length == 3 && (REF.equals(ppDataType) || ML_STRING.equals(ppDataType))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取参数属性字段中属性名称
     *
     * @param name
     * @param level
     * @param data
     * @return
     */
    public String getParamName(String name, int level, Map<String, Object> data) {
        // Below level 2 the whole path is kept with underscores, so ref.name becomes ref_name.
        // Deeper rows keep the tail starting at from: entry.ref.name with parent Entries@REF
        // starts at 1 and gives ref_name, and entry.qty under Entries gives qty.
        if (name == null) return null;
        String[] nums = name.split("\\.");
        if (level < 2) return name.replace('.', '_');
        String[] dataType = DataUtil.s(data.get(PARENT_DATA_TYPE)).split("@");
        String ppDataType = dataType[0], parentDataType = dataType[1];
        int from;
        if ("Entries".equals(ppDataType) && (REF.equals(parentDataType) || ML_STRING.equals(parentDataType))) {
            // 引用,多语言的分录
            from = nums.length - 2;
        } else if (ML_STRING.equals(parentDataType)) {
            // 多语言
            from = nums.length - 3;
        } else if ("Entries".equals(parentDataType)) {
            // 分录
            from = nums.length - 1;
        } else {
            // 引用,一般属性
            from = level - 1;
        }
        return String.join("_", Arrays.copyOfRange(nums, from, nums.length));
    }

    /**
     * 获取参数类型
     *
     * @param type
     * @return
     */
    public String getParamType(String type) {
        // Maps picker data types to parameter types: multilingual to String, reference to Long,
        // anything else unchanged.
        switch (type) {
            case ML_STRING:
                return "String";
            case REF:
                return "Long";
            default:
                return type;
        }
    }

    // endregion

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The testapi button runs testApi on the request grid.
        if (evt.getItemKey().equals("testapi")) {
            testApi(ResManager.loadKDString("测试用例", "OpenApiFormPlugin_37", "bos-open-formplugin", new Object[0]),BODYENTRYENTITY);
        } else if (evt.getItemKey().equals("callbackurl")) {
            ApiPluginUtil.callbackUrl(this);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Deleting request rows rebuilds the URL, since updateUrlFormat splices path variables
        // from the model.
        String name = e.getEntryProp().getName();
        if (BODYENTRYENTITY.equals(name)) {
            updateUrlFormat();
        }
    }

    @Override
    public void click(EventObject evt) {
        // 事件源控件
        Control control = (Control) evt.getSource();
        // 判断KEY是否为插件字段
        if (KEY_PLUGIN.equals(control.getKey())) {
            // The plugin field opens the plugin registry modally; its result returns under
            // pluginRegister.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ide_plugins");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "pluginRegister"));
            // 添加应用id
            String plugins = (String) this.getModel().getValue(KEY_PLUGIN);
            DynamicObject app = (DynamicObject) this.getModel().getValue(KEY_APPID);
            // The application id limits the registry, and scriptfiltertype webapi asks for web API
            // session plugins.
            if (StringUtils.isNotBlank(app)) {
                String bizAppId = app.getString("id");
                if (StringUtils.isNotBlank(bizAppId)) {
                    formShowParameter.setCustomParam("bizappid", bizAppId);
                    //显示webapi会话插件信息
                    formShowParameter.setCustomParam("scriptfiltertype", "webapi");
                }
            }
            // The current list is passed back only when it is a bracketed JSON array; a blank
            // value passes nothing.
            if (this.isUseNewVersionPlugin() && StringUtils.isNotBlank(plugins)) {
                formShowParameter.setCustomParam("value", SerializationUtils.fromJsonString(plugins, List.class));
            }
            // 打开插件注册界面
            this.getView().showForm(formShowParameter);
        }
    }

    private boolean isUseNewVersionPlugin() {
        String pluginInfoStr = (String) this.getModel().getValue(KEY_PLUGIN);
        // Blank counts as the array form; [{"a":1}] matches, a bare class name does not.
        return StringUtils.isBlank(pluginInfoStr) || pluginInfoStr.matches("\\[.+\\]");
    }

    // region beforePropertyChanged && propertyChanged

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
    }

    /**
     * Dispatches on the changed field. Before any branch it updates isSaveIgnoreIsvId, which
     * decides whether save skips the ISV check. Several branches validate a single cell and, on
     * failure, clear it and show a tip.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        String apiServiceType = (String) getModel().getValue(KEY_APISERVICETYPE);
        //更换自定义api/业务对象前,不校验是否为合作伙伴
        if (ApiPluginUtil.isSaveIgnoreIsvId(propName)) {
            // Once another field has set the flag to "false", later changes to ignore-listed
            // fields keep it "false".
            if (!"false".equals(this.getView().getPageCache().get("isSaveIgnoreIsvId"))) {
                this.getView().getPageCache().put("isSaveIgnoreIsvId", "true");
            }
        }else{
            // Changing any other field brings the ISV check back at save.
            this.getView().getPageCache().put("isSaveIgnoreIsvId", "false");
        }

        if (KEY_BIZOBJECT.equals(propName)) {
            // 业务对象变化
            updateBizObject(apiServiceType);
            //更新Url字段
            updateUrlFormat();
            // 清空请求参数、返回参数和参数条件
            initJsonBody();
        } else if (KEY_APPID.equals(propName)) {
            // 应用变化
            updateUrlFormat();
        } else if (NUMBER.equals(propName)) {
            //编码更新,UrlFormat可用
            if (ApiPluginUtil.validateNumberAndUrlFormat(null, this)) {
                // The URL is refreshed only when the number validates.
                updateUrlFormat();
            }
        } else if (KEY_OPERATION.equals(propName)) {
            // A cleared operation changes nothing.
            if (null!=this.getModel().getValue("operation")) {
                // 操作方式变化
                visibleByOperation();
                // Visibility, tab and org filter follow the new operation, and request, filter,
                // response and order rows are deleted.
                codeOrRespVisible();
                //清空分录
                this.deleteEntry();
                Tab tabap = getView().getControl(TABAP);
                tabap.activeTab(BODYTAB);
                //控制权限栏位
                orgAuthorFilterControl();
            }
        }else if (HTTPMETHOD.equals(propName)) {
            // 改变请求方法时重新构建操作类型
            if(null!=this.getModel().getValue("bizobject")) {

                // A new method can change which operations the combo offers.
                DynamicObject bizObject = ((DynamicObject) getModel().getValue(BIZOBJECT));
                String entityNumber = bizObject.getPkValue().toString();

                // 操作类型下拉列表
                ComboEdit opCombo = (ComboEdit) getControl(KEY_OPERATION);
                opCombo.setComboItems(buildComboItem(entityNumber));
            }
            // 清空请求参数
            if(null!=this.getModel().getValue(HTTPMETHOD)){
                String httpmethod = this.getModel().getValue(HTTPMETHOD).toString();
                // Method "0" forces the query operation and hides the web-service panel; other
                // methods show it and the add-from-object button. Request rows are cleared in both
                // cases.
                if (httpmethod.equals("0")) {
                    this.getModel().setValue(KEY_OPERATION, QUERY);
                    this.getView().setVisible(Boolean.FALSE, new String[]{WEBSERVICE_LAB});
                    this.getModel().deleteEntryData(BODYENTRYENTITY);
                } else {
                    //当请求方式为post时才显示
                    this.getView().setVisible(Boolean.TRUE, new String[]{API_ADDFORMOBJ, WEBSERVICE_LAB});
                    this.getModel().deleteEntryData(BODYENTRYENTITY);
                }
            }
            //根据请求方式进行查询配置可见性变化
            ApiPluginUtil.bodyOrQueryTabVisible(this.getView());
            //增加请求方式刷新url
            this.updateUrlFormat();
        }else if(ISKSQL.equals(propName)) {
            // 条件模式切换不做处理
        } else if (PARAMNAME.equals(propName)) {
            // Custom rows rebuild their object property name from the new parameter name, and
            // filter variables are refreshed because they use that name.
            this.setCustomObjPropName(e, IS_BODY_CUSTOM, OBJPROPNAME);
            // 修改请求体的属性值(参数名)动态同步查询中的字段的比较变量
            initFilterValue();
        } else if (RESPPARAMNAME.equals(propName)) {
            this.setCustomObjPropName(e, IS_RESP_CUSTOM, RESPOBJPROPNAME);
        } else if(PARAMTYPE.equals(propName) || RESPPARAMTYPE.equals(propName)){
            // Only the first change is read; the example in that row is reset to the new type's
            // default.
            ChangeData changeData = e.getChangeSet()[0];
            String type = DataUtil.s(changeData.getNewValue());
            if(StringUtils.isNotEmpty(type)){
                getModel().setValue(PARAMTYPE.equals(propName) ? EXAMPLE : RESPEXAMPLE, setDefaultValue(type, null), changeData.getRowIndex());
            }
        } else if(EXAMPLE.equals(propName) || RESPEXAMPLE.equals(propName)){
            // 请求参数和返回参数示例值校验数据类型
            ChangeData changeData = e.getChangeSet()[0];
            // Clearing the example is allowed.
            String newValue = DataUtil.s(changeData.getNewValue());
            if (kd.bos.util.StringUtils.isEmpty(newValue)) {
                return;
            }
            String dataTypeName = EXAMPLE.equals(propName) ? PARAMTYPE : RESPPARAMTYPE;
            String dataType = changeData.getDataEntity().getString(dataTypeName);
            if(StringUtils.isNotEmpty(dataType)){
                DataType type = DataType.getByType(dataType);
                try {
                    // The example is parsed as JSON and checked by the type's validator; on
                    // failure the cell is cleared and the correct format is shown.
                    type.validator(JSON.parse(newValue));
                } catch (Exception exception) {
                    String defaultText = JSON.toJSONString(type.defaultValue(), SerializerFeature.WriteDateUseDateFormat);
                    getModel().setValue(propName, null, changeData.getRowIndex());
                    getView().showTipNotification(String.format(ResManager.loadKDString("示例数据格式错误, 正确格式为: %1$s", "OpenApiFormPlugin_39", "bos-open-formplugin", new Object[0]), defaultText));
                }
            }
        } else if (FILTER_COMPARE.equals(propName)) {
            // 查询比较方式
            ChangeData changeData = e.getChangeSet()[0];
            // Clearing the compare type skips the checks.
            String newValue = DataUtil.s(changeData.getNewValue());
            if (StringUtil.isEmpty(newValue)) {
                return;
            }
            String filterColumn = changeData.getDataEntity().getString(FILTER_COLUMN);
            String filterCompare = changeData.getDataEntity().getString(propName);
            String filterType = changeData.getDataEntity().getString(FILTER_TYPE);
            if (StringUtil.isNotEmpty(filterCompare)) {
                // A compare type needs a column first.
                if (StringUtil.isEmpty(filterColumn)) {
                    getModel().setValue(propName, null, changeData.getRowIndex());
                    this.getView().updateView(FILTER_ENTITY);
                    getView().showErrorNotification(ResManager.loadKDString("请先选择条件字段。",
                            "OpenApiFormPlugin_40", "bos-open-formplugin", new Object[0]));
                    return;
                }
                // ISNULL and ISNOTNULL are refused for id columns, such as id or entry.id.
                if (("id".equals(filterColumn) || filterColumn
                        .endsWith(".id"))
                    && (CompareTypeEnum.ISNULL.name()
                    .equals(filterCompare) || CompareTypeEnum.ISNOTNULL.name()
                    .equals(filterCompare))) {
                    getModel().setValue(propName, null, changeData.getRowIndex());
                    this.getView().updateView(FILTER_ENTITY);
                    getView().showErrorNotification(
                            String.format(
                                    ResManager.loadKDString("条件字段 %1$s 不支持比较方式 “%2$s“", "OpenApiFormPlugin_41",
                                            "bos-open-formplugin", new Object[0]), filterColumn,
                                    CompareTypeUtil.getDesc(filterCompare)));
                    return;
                }
                // Otherwise the type-specific check from CompareTypeUtil decides.
                if (!CompareTypeUtil.checkCompare(filterType, filterCompare, filterColumn, this.getBizEntityNumber())) {
                    getModel().setValue(propName, null, changeData.getRowIndex());
                    this.getView().updateView(FILTER_ENTITY);
                    getView().showErrorNotification(
                            String.format(
                                    ResManager.loadKDString("条件字段 %1$s 不支持比较方式 “%2$s“", "OpenApiFormPlugin_41",
                                            "bos-open-formplugin", new Object[0]), filterColumn,
                                    CompareTypeUtil.getDesc(filterCompare)));
                    return;
                }
                if (CompareTypeEnum.ISNULL.name().equals(filterCompare)
                    || CompareTypeEnum.ISNOTNULL.name().equals(filterCompare)) {
                    // Null checks take no operand, so variable and constant are cleared.
                    getModel().setValue(FILTER_VALUE, null, changeData.getRowIndex());
                    getModel().setValue(FILTER_CONSTANT, null, changeData.getRowIndex());
                }
            }
        }else if(KEY_ISDYOBJRESULT.equals(propName)){
            //如果返回是动态对象，则不进行返回对象的收集
            setVisibleByisdyobjresult();
            //当不返回动态对象时,参数序列化默认值改为false
            if (!(Boolean)(getModel().getValue(KEY_ISDYOBJRESULT))) {
                this.getModel().setValue("isserializedefaultvalue",false);
            }

        } else if (SAVEPARAMVALUE.equals(propName)){
            // Uses the first selected row as the edited save-parameter row.
            EntryGrid saveEntry = this.getControl(KEY_SAVE_PARAM_ENTRY);
            // 确认是否有选中行
            if (saveEntry.getSelectRows().length > 0) {
                //获取当前选择行
                int focusIndex = saveEntry.getSelectRows()[0];
                // Only system parameters with a non-empty value are checked.
                if ("1".equals(this.getModel().getValue(SAVEPARAMTYPE,focusIndex)) && !"".equals(this.getModel().getValue(SAVEPARAMVALUE,focusIndex))) {
                    String saveparamkey = this.getModel().getValue(SAVEPARAMKEY,focusIndex).toString();
                    String value = this.getModel().getValue(SAVEPARAMVALUE,focusIndex).toString();
                    ApiSystemSaveParam byName = ApiSystemSaveParam.getByName(saveparamkey);
                    // The value must be contained in the parameter's allowed values; unknown keys
                    // pass here and are rejected at save by checkSaveOperationParam.
                    if (byName != null && !byName.getValue().contains(value)) {
                        this.getView().showTipNotification(ResManager.loadKDString("值填写有误，请参照说明。", "OpenApiFormPlugin_42", "bos-open-formplugin", new Object[0]));
                        getModel().setValue(SAVEPARAMVALUE,"",focusIndex);
                    }
                }
            }

        } else if("is_unique_key".equals(propName)){
            //检测是否在可选范围内
            ChangeData changeData = e.getChangeSet()[0];
            //判断新的候选键是否正确
            boolean newValue = DataUtil.x(changeData.getNewValue());
            // Both checks can fire for one edit; the key flag is reset in either case.
            if (newValue) {
                DynamicObject dataEntity = changeData.getDataEntity();
                //候选键不能为分录、复杂对象或Flex
                String bodyDataModel = dataEntity.getString("body_data_model");
                if (DynamicPropertyUtil.isEntry(bodyDataModel)
                        || DynamicPropertyUtil.isMb(bodyDataModel)
                    || DynamicPropertyUtil.isFlex(bodyDataModel)) {
                    getModel().setValue("is_unique_key", Boolean.FALSE, changeData.getRowIndex());
                    this.getView()
                        .showTipNotification(String.format(ResManager.loadKDString("属性 %1$s 不能作为候选键。",
                                "OpenApiFormPlugin_43", "bos-open-formplugin", new Object[0]),
                            dataEntity.getString(OBJPROPNAME)));
                }
                 //只有顶层或分录下的属性能作为候选键
                 if (!isRootOrEntryProp(dataEntity)) {
                     getModel().setValue("is_unique_key", Boolean.FALSE, changeData.getRowIndex());
                     this.getView()
                             .showTipNotification(String.format(ResManager.loadKDString("非准分录属性 %1$s 不能作为候选键。",
                                             "OpenApiFormPlugin_44", "bos-open-formplugin", new Object[0]),
                                     dataEntity.getString(OBJPROPNAME)));
                 }
            }
        }else if (FILTER_CONSTANT.equals(propName)){
            //过滤变化时取消过滤变量
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            if (StringUtil.isNotEmpty(newValue)) {
                // Variable and constant exclude each other: a non-empty constant clears the
                // variable, and invalid JSON clears the constant.
                getModel().setValue(FILTER_VALUE,null);
                try {
                    JsonUtil.parseJson(newValue);
                } catch (Exception ex) {
                    this.getView().showTipNotification(ResManager.loadKDString("比较常量格式错误, 请参照说明。", "OpenApiFormPlugin_45", "bos-open-formplugin", new Object[0]));
                    getModel().setValue(FILTER_CONSTANT, null);
                }
            }
        }else if (FILTER_VALUE.equals(propName)){
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            //比较变量变化时取消常量变量
            if (StringUtil.isNotEmpty(newValue)){
                // The variable must match an object property name in the request grid; an unknown
                // one is cleared.
                if (!this.getModel().getDataEntity(true).getDynamicObjectCollection(BODYENTRYENTITY).stream()
                        .anyMatch(it -> newValue.equals(it.getString(OBJPROPNAME)))) {
                    getModel().setValue(FILTER_VALUE,null);
                    this.getView().showTipNotification(ResManager.loadKDString("比较变量 {0} 不存在。", "OpenApiFormPlugin_84",
                            "bos-open-formplugin", new Object[]{newValue}));
                    return;
                }
                // A valid variable clears the constant.
                getModel().setValue(FILTER_CONSTANT,null);
            }
        } else if ("param_default_value".equals(propName)){
            // 校验数据类型
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            if (kd.bos.util.StringUtils.isEmpty(newValue)) {
                return;
            }
            //默认值使用*时不做校验
            if ("\"*\"".equals(newValue)){
                return;
            }
            //利用校验器进行校验
            String dataType = changeData.getDataEntity().getString(PARAMTYPE);
            if(StringUtils.isNotEmpty(dataType)){
                DataType type = DataType.getByType(dataType);
                try {
                    // Same JSON and validator check as for examples.
                    type.validator(JSON.parse(newValue));
                } catch (Exception exception) {
                    String defaultText = JSON.toJSONString(type.defaultValue(), SerializerFeature.WriteDateUseDateFormat);
                    getModel().setValue(propName, null, changeData.getRowIndex());
                    getView().showTipNotification(String.format(ResManager.loadKDString("默认值格式错误, 正确格式为: %1$s", "OpenApiFormPlugin_46", "bos-open-formplugin", new Object[0]), defaultText));
                }
            }
        } else if (MUST.equals(propName)){
            //如果必填的时候就清空默认值栏
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            if (kd.bos.util.StringUtils.isEmpty(newValue)) {
                return;
            }
            // Required rows need no default, so it is cleared.
            if ("1".equals(newValue)){
                getModel().setValue("param_default_value",null);
            }
        } else if(HEADERNAME.equals(propName)){
            //请求头变化
            String headerName =DataUtil.s(e.getChangeSet()[0].getNewValue());
            ApiPluginUtil.dealHeaderWhenChanged(this.getModel(),this.getView(),headerName);
        }else if ("cosmicver".equals(propName)) {
            //现在的云星版本
            try {
                // A version mismatch is shown rather than thrown.
                ApiPluginUtil.matchCosmicVer(DataUtil.s(e.getChangeSet()[0].getNewValue()), this.getView());
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        }else if("ispathvariable".equals(propName)){
            if((Boolean) getModel().getValue("ispathvariable")){
                //勾选
                try {
                    // The path-variable check only warns; the URL is rebuilt either way.
                    PathvariablePluginUtil.checkPvButInvalid(getModel());
                } catch (Exception exception) {
                    this.getView().showTipNotification(exception.getMessage());
                }
            }
            this.updateUrlFormat();
        }
    }


    /**
     * 方法: isRootOrEntryProp 层级为第一层的属性或者父级为分录
     */
    private boolean isRootOrEntryProp(DynamicObject dataEntity) {
        // Top-level rows (pid not positive) qualify. Other rows qualify only when their parent
        // request row is an entry; a missing parent gives false.
        long pid = dataEntity.getLong(PID);
        if (pid>0L) {
            DynamicObjectCollection objects = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(BODYENTRYENTITY);
            Optional<DynamicObject> parent = objects.stream().filter(it -> pid == it.getLong(ID)).findFirst();
            if (parent.isPresent()) {
                return DynamicPropertyUtil.isEntry(parent.get().getString("body_data_model"));
            }
            return false;
        } else {
            return true;
        }
    }

    private void visibleByOperation() {
        // Save-style operations allow complex parameter types, show the save-parameter page,
        // candidate-key and batch-size fields, and hide filters, ordering and default values;
        // other operations do the reverse and exclude the Entries and Flex types.
        String op = opTypeCheck();
        //保存类操作的参数类型包含复杂类型
        if (op.equalsIgnoreCase(SAVE) || op.equalsIgnoreCase(APPENDENTRYROWS) || ApiOperationType.DELETEENTRYROWS.getOp().equalsIgnoreCase(op)) {
            initParamType("paramtype",null);
            getView().setVisible(false, "queryfiltertab", "addbodyentry", "orderbytab" ,"param_default_value");
            getView().setVisible(true, SAVE_PARAM_TAB, "isfailcontinue","is_unique_key","maxsaveentrysize");
            Tab tabap1 = (Tab) getView().getControl(TABAP1);
            tabap1.activeTab(SAVE_PARAM_TAB);

        }else {
            initParamType("paramtype",EnumSet.of(DataType.ENTRIES,DataType.FLEX));
            getView().setVisible(true, "queryfiltertab", "addbodyentry", "orderbytab" ,"param_default_value");
            getView().setVisible(false, SAVE_PARAM_TAB, "isfailcontinue","is_unique_key","maxsaveentrysize");
            Tab tabap1 = (Tab) getView().getControl(TABAP1);
            tabap1.activeTab(QUERY_FILTER_TAB);
        }

        // Query also shows ordering, dynamic-result and org-filter fields and hides manual
        // response rows.
        if (op.equals(QUERY)) {
            //检测是否动态返回对象
            setVisibleByisdyobjresult();
            getView().setVisible(Boolean.FALSE, "addrespentry","addrespchildentry");
            getView().setVisible(Boolean.TRUE, new String[]{"orderbytab","isdyobjresult","org_author_filter"});
        }else {
            //非查询时隐藏排序、动态对象结果和组织授权过滤
            getView().setVisible(Boolean.TRUE, "addrespentry","addrespchildentry");
            getView().setVisible(Boolean.FALSE, new String[]{"orderbytab","isdyobjresult","org_author_filter"});
        }
        if (!op.equals(SAVE)){
            getView().setVisible(Boolean.FALSE,ADDSYSSAVEPARAM);
        }else{
            getView().setVisible(Boolean.TRUE,ADDSYSSAVEPARAM);
        }

        // Desensitisation is offered for save and query only.
        if (!op.equals(SAVE) && !op.equals(QUERY)){
            getView().setVisible(Boolean.FALSE, "isdesensitize");
        }else {
            getView().setVisible(Boolean.TRUE, "isdesensitize");
        }
    }

    /**
     * 过滤参数类型下拉选择框
     * */
    private void initParamType(String controlName,EnumSet<DataType> excludes) {
        // Lists the service data types with the same text as value and caption, skipping excluded
        // ones; null excludes nothing.
        ComboEdit combo = (ComboEdit) getView().getControl(controlName);
        EnumSet<DataType> dataTypes = DataType.getServiceDataType();
        List<ComboItem> items = new ArrayList<>(dataTypes.size());
        for (DataType dataType : dataTypes) {
            if (excludes!=null && excludes.contains(dataType)) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setValue(dataType.type());
            item.setCaption(new LocaleString(dataType.type()));
            items.add(item);
        }
        combo.setComboItems(items);
    }

    /**
     * 如果用户自定义了text参数名,系统将text参数名组合覆盖原有参数名
     *
     * @param e               事件参数
     * @param isCustomName    是否自定义参数名字段
     * @param objPropNameName 对象属性名字段
     */
    public void setCustomObjPropName(PropertyChangedArgs e, String isCustomName, String objPropNameName) {
        // 用户自定义了text参数名
        ChangeData changeData = e.getChangeSet()[0];
        // Only rows flagged custom are touched. A top-level row takes the new name as object
        // property name; a child prefixes its parent's, so parent head and new name qty give
        // head.qty. If the parent has no name yet, the edit is undone.
        DynamicObject entry = changeData.getDataEntity();
        if (!entry.getBoolean(isCustomName)) return;
        long pid = entry.getLong(PID);
        String objStr;
        if (pid == 0) {
            objStr = DataUtil.s(changeData.getNewValue());
        } else {
            DynamicObject parent = getParentEntry(entry.getDataEntityType().getName(), pid);
            String parentObj = parent.getString(objPropNameName);
            if (StringUtils.isEmpty(parentObj)) {
                getModel().setValue(e.getProperty().getName(), null, changeData.getRowIndex());
                getView().showTipNotification(ResManager.loadKDString("请先填写父级参数名称。", "OpenApiFormPlugin_47", "bos-open-formplugin", new Object[0]));
                return;
            }
            objStr = parentObj + "." + DataUtil.s(changeData.getNewValue());
        }
        getModel().setValue(objPropNameName, objStr, changeData.getRowIndex());

    }

    /**
     * 业务对象变更时清空请求参数、响应参数和查询条件
     */
    private void initJsonBody() {

        // A business-object change clears request, response and filter rows; order rows are left.
        getModel().deleteEntryData(BODYENTRYENTITY);
        getModel().deleteEntryData(RESPENTRYENTITY);
        getModel().deleteEntryData(FILTER_ENTITY);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // 按钮Key
        String key = evt.getItemKey();
        // Save asks for confirmation through ApiPluginUtil.
        if ("bar_save".equals(key)) {
            // 保存前确认
            ApiPluginUtil.confirmBeforeSave(this.getView(), evt);
        }else if ("testapi".equals(key)) {
            // Testing needs a saved record and a status other than disabled; each failure cancels
            // the click with a tip.
            Long pk =(Long) this.getModel().getDataEntity().getPkValue();
            if (pk <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存API。", "OpenApiFormPlugin_48", "bos-open-formplugin", new Object[0]));
                evt.setCancel(true);
            }
            String enable = this.getModel().getDataEntity().getString(STATUS);
            if (ApiStatus.DISABLE.getCode().equals(enable)) {
                this.getView().showTipNotification(ResManager.loadKDString("禁用状态无法测试。", "OpenApiFormPlugin_49", "bos-open-formplugin", new Object[0]));
                evt.setCancel(true);
            }
            ApiPluginUtil.createTest3rdApp(evt,this);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // apitest: on Yes the unit-test application is created and the test form opened.
        // update_api: on Yes save is invoked.
        if (evt.getCallBackId().equals("apitest")) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                OpenApiTestUtil util = new OpenApiTestUtil();
                util.createUnittestApp();
                testApi(ResManager.loadKDString("测试用例", "OpenApiFormPlugin_37", "bos-open-formplugin", new Object[0]),BODYENTRYENTITY);
            }
        }else if (evt.getCallBackId().equals("update_api")){
            // 确认后执行保存
            if (evt.getResult() == MessageBoxResult.Yes){
                this.getView().invokeOperation("save",OperateOption.create());
            }
        }
    }

    /**
     * 根据KSQL模式切换条件分录与KSQL条件的可见性
     * */
    private void conditionMode( boolean isView) {
        // KSQL模式
        Boolean isKsql = DataUtil.x(getModel().getValue(ISKSQL));
        // KSQL mode shows the KSQL field and hides the filter grid; otherwise the reverse.
        getView().setVisible(!isKsql,FILTER_ENTITY);
        getView().setVisible(isKsql, KSQL_FILTER);
    }

    /**
     * 获取查询条件输入的KSQL或基本属性SQL
     * */
    private String getFilterSql() {
        // Returns the QFilter text of the current filter rows, or an empty string when the builder
        // produces none.
        FilterBuilder fb = getFilterBuilder();
        if (fb.getQFilter() != null) {
            return fb.getQFilter().toString();
        }
        return "";
    }

    /**
     * 更新业务对象字段，如果字段发生改变，则更新相关字段和请求参数
     */
    private void updateBizObject(String apiServiceType) {
        // With no business object nothing changes.
        DynamicObject bizObject = (DynamicObject) getModel().getValue(BIZOBJECT);

        if (bizObject == null) {
            //如果业务对象为空,直接返回
            return;
        }

            String formNumber = bizObject.getString(NUMBER);
            // The application is looked up by form number; when none is found, the object's own
            // bizappid is used.
            String appId = BizAppServiceHelp.getAppIdByFormNum(formNumber);
            // 获取所属应用
        if (appId != null) {
            getModel().setValue(KEY_APPID, appId);
        }else {
            // 如果应用为空，则从业务对象中获取
            DynamicObject app = (DynamicObject) bizObject.get("bizappid");
            getModel().setValue(KEY_APPID, app);
        }

        // 根据业务对象设置操作类型下拉列表对象
        if ("0".equals(apiServiceType)) {
            // For service type "0" the operation combo follows the object.
            String entityNumber = bizObject.getPkValue().toString();
            // 操作类型下拉列表
            ComboEdit opCombo = (ComboEdit) getControl(KEY_OPERATION);
            opCombo.setComboItems(buildComboItem(entityNumber));
        }
    }

    /**
     * 根据操作方式构建下拉列表对象
     *
     * @param formId 业务对象id
     * @return 下拉列表对象集合
     */
    private List<ComboItem> buildComboItem(String formId) {
        // GET (method "0") or no business object offers query alone; balance and log models
        // likewise. Otherwise built-in types defined on the object come first, with query always
        // included, then other entity operations of the object with a (beta) suffix. A null method
        // returns an empty list.
        List<ComboItem> items = new ArrayList<>(10);

        if (null != this.getModel().getValue(HTTPMETHOD)) {
            String httpmethod = this.getModel().getValue(HTTPMETHOD).toString();
            //如果是查询只允许query
            if (httpmethod.equals("0") || this.getModel().getValue(BIZOBJECT) == null) {
                items.add(new ComboItem(new LocaleString(ApiOperationType.QUERY.getName()), ApiOperationType.QUERY.getOp()));
            } else {
                DynamicObject bizObject = (DynamicObject) this.getModel().getValue(BIZOBJECT);
                // 余额模型和日志单据只允许查询
                boolean isBalOrLogType = bizObject.get("modeltype").equals("BalanceModel") || bizObject.get("modeltype").equals("LogBillFormModel");

                if (isBalOrLogType) {
                    items.add(new ComboItem(new LocaleString(ApiOperationType.QUERY.getName()), ApiOperationType.QUERY.getOp()));
                } else {
                    Set<String> set = new HashSet<>();
                    // 对出可能没有选择业务对象
                    if (this.getModel().getValue(BIZOBJECT) != null) {
                        // Keys of the operations defined on the business object.
                        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(bizObject.getString("number"));
                        if (dataEntityOperate != null) {
                            dataEntityOperate.stream().forEach(it -> set.add(it.get("key").toString()));
                        }
                    }

                    // A built-in type is offered when it is query or defined on the object;
                    // appendentryrows and deleteentryrows are skipped.
                    for (ApiOperationType type : ApiOperationType.values()) {
                        // 批量新增分录、批量删除分录不在下拉列表中显示
                        if (type.getOp().equalsIgnoreCase(APPENDENTRYROWS) || type.getOp().equalsIgnoreCase("deleteentryrows"))  {
                            continue;
                        }
                        if (type.getOp().equalsIgnoreCase(QUERY) || set.contains(type.getOp())) {
                            items.add(new ComboItem(new LocaleString(type.getName()), type.getOp()));
                        }
                    }
                    // 内置操作项, 按当前语言存放
                    Map<Lang, List<ComboItem>> EMBED_OPEATION = new HashMap<>();
                    // 当前用户的区域语言, 以获取名称
                    Lang lang = RequestContext.get().getLang();
                    if (EMBED_OPEATION.get(lang) == null) {
                        EMBED_OPEATION.put(lang, items);
                    }
                    // Extra operations must be entity operations and not already offered under the
                    // same key.
                    Predicate<Map<String, Object>> predicate = operationMeta->{
                        // 实体操作且不在内置操作项中
                        String operationKey = (String) operationMeta.get("key");
                        String operationType = (String) operationMeta.get("type");
                        boolean isEntityOperation = OperationTypeCache.isEntityOperation(operationType);
                        return isEntityOperation && !EMBED_OPEATION.get(lang).stream().anyMatch(opItem -> Objects.equals(operationKey, opItem.getValue()));
                    };
                    Function<Map<String, Object>, ComboItem> mapper = operationMeta-> {
                        ComboItem comboItem = new ComboItem();
                        // Caption is the operation's localized name plus (beta).
                        comboItem.setCaption(new LocaleString(LocaleString.fromMap((Map) operationMeta.get("name")).getLocaleValue() + "(beta)"));
                        comboItem.setValue((String) operationMeta.get("key"));
                        return comboItem;
                    };
                    // 业务对象上的其他操作项
                    List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(formId);

                    List<ComboItem> tempList = new ArrayList<>(10);
                    // Example: an object defining two built-in operations and a custom entity
                    // operation x gets query and those two in enum order, then x (beta).
                    List<ComboItem> opList = dataEntityOperate.stream().filter(predicate).map(mapper).collect(Collectors.toList());
                    // 加入系统原有操作项
                    tempList.addAll(EMBED_OPEATION.get(lang));
                    tempList.addAll(opList);
                    return tempList;
                }
            }
        }

        return items;
    }

    /**
     *
     * OpenApi保存api操作
     *
     * @param evt 事件参数
     */
    private void saveApiOperation(BeforeDoOperationEventArgs evt) {
        // The number and URL check runs first. A missing object or operation cancels with a
        // message but does not throw, so the remaining save checks still run.
        ApiPluginUtil.validateNumberAndUrlFormat(evt, this);
        // 业务对象
        DynamicObject object = (DynamicObject) this.getModel().getValue(BIZOBJECT);
        //操作方式
        String operation = (String) this.getModel().getValue(KEY_OPERATION);
        // 进行校验
        if (object == null || operation == null) {
            // errorMsg
            this.getView().showErrorNotification(ResManager.loadKDString("业务对象或操作类型未填写。", "OpenApiFormPlugin_55", "bos-open-formplugin", new Object[0]));
            // 取消保存API
            evt.setCancel(true);
        }
    }

    private void dealHideParam() throws KDException {
        // 操作方式
        String operation = (String) getView().getModel().getValue(KEY_OPERATION);
        //分录收集
        if (conditionOp.contains(operation)) {
            //排序收集
            if (QUERY.equals(operation)) {
                // Only query stores the order clause.
                getModel().setValue(ORDER_BY_HIDE,this.getOrderBy());
            }
        }
    }

    /**
     * 拼接排序分录为排序字符串
     * @return 排序字符串
     */

    private String getOrderBy(){
        // Joins order rows as "field mode" separated by ", ", so rows (a, x) and (b, y) give "a x,
        // b y"; no rows give an empty string.
        StringBuilder orderBy = new StringBuilder();
        DynamicObjectCollection orderEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(ORDERBY_ENTRY);
        for (DynamicObject object : orderEntry) {
            orderBy.append(orderBy.length() == 0 ? "" : ", ");
            orderBy.append(object.getString(ORDER_FIELD)).append(' ')
                    .append(object.getString(ORDER_MODE));
        }
        return orderBy.toString();
    }


    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
        BasedataEdit edit = (BasedataEdit)event.getSource();
        // With an application chosen, the business-object list switches to a form filtered by that
        // application and its cloud.
        if (edit.getFieldKey().equals(BIZOBJECT) && null!=this.getModel().getValue(KEY_APPID)) {
            ListShowParameter show = (ListShowParameter) event.getFormShowParameter();
            DynamicObject app = (DynamicObject) this.getModel().getValue(KEY_APPID);
            String cloudId = app.getDynamicObject("bizcloud").getString("Id");
            String appId = app.getString("Id");
            show.setFormId("openapi_bizobjlist_tmpf7");
            show.setCustomParam("AppId", appId);
            show.setCustomParam("CloudId", cloudId);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String parentFormId = "";
        if (null != this.getView().getParentView()) {
            parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
        }
        // When opened from the API list, the parent refreshes unless the record was never saved
        // (pk "0").
        if (parentFormId.equals("openapi_apilist_tmp")) {
            if ("0".equals(this.getModel().getDataEntity().getPkValue().toString())) {
                this.getView().returnDataToParent("norefresh");
            }else{
                this.getView().returnDataToParent("refresh");
            }
        }
        //防止切换时候的残留
        this.getModel().deleteEntryData("save_respentity");
        // Closing skips the unsaved-changes prompt.
        e.setCheckDataChange(false);
    }

    // region cell click event

    @Override
    public void cellClick(CellClickEvent evt) {
        cellClickHandle(evt);
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        // A double-click also opens the constant editor on the constant cell.
        cellClickHandle(evt);
        String fieldKey = evt.getFieldKey();
        if (FILTER_CONSTANT.equals(fieldKey)) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId(OPENAPI_FILTER_VALUE);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCloseCallBack(new CloseCallBack(this, "filterValue"));
            param.setCaption(ResManager.loadKDString("输入比较常量", "OpenApiFormPlugin_88", "bos-open-formplugin", new Object[0]));
            String entryValue = (String) getModel().getValue(FILTER_CONSTANT);
            param.setCustomParam("entryValue", entryValue);
            this.getView().showForm(param);
        }
    }

    private void cellClickHandle(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        // Filter and order columns open the single-pick property picker; the action id is the
        // field key, which closedCallBack dispatches on.
        if (FILTER_COLUMN.equals(fieldKey) || ORDER_FIELD.equals(fieldKey)) {
            DynamicObject bizObject = (DynamicObject) getModel().getValue(BIZOBJECT);
            // 业务实体为空判断
            if (bizObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象。", "OpenApiFormPlugin_57", "bos-open-formplugin", new Object[0]));
                return;
            }
            // 打开对象属性收集页面
            Map<String, Object> param = new HashMap<>(5);
            // 业务实体Id
            param.put(ENTITY_ID, bizObject.getPkValue());
            // 不多选
            param.put(IS_BATCH, Boolean.FALSE);

            // 设置参数类型
            String paramType = null;
            if (FILTER_COLUMN.equals(fieldKey)) {
                paramType = FILTER_ENTITY;
                // Filter columns list real entries; order columns use NOT_MB_PROPERTY.
                param.put("$ShowProperty", OpenApiEntityPropertyPlugin.ShowProperty.REAL_ENTRIES.name());
            } else {
                paramType = ORDERBY_ENTRY;
                param.put("$ShowProperty", OpenApiEntityPropertyPlugin.ShowProperty.NOT_MB_PROPERTY.name());
            }
            param.put(PARAM_TYPE, paramType);
            // The row index comes back as $row.
            param.put(S_ROW, evt.getRow());
            FormOpener.showForm(this, OPENAPI_ENTITY_PROPERTY,
                    ResManager.loadKDString("选择对象属性", "OpenApiFormPlugin_58", "bos-open-formplugin", new Object[0]), param,
                    fieldKey);
        }
    }

    // endregion

    /**
     * 描述: 新增分录行时设置默认值
     *
     * @param args 添加行的事件
     */
    @Override
    public void afterAddRow(final AfterAddRowEventArgs args) {
        // Only request and response rows get defaults.
        String entryKey = args.getEntryProp().getName();
        switch (entryKey) {
            case BODYENTRYENTITY:
                setNewRowDefaultValue(args, OBJPROPNAME, IS_BODY_CUSTOM, BODY_LEVEL);
                break;
            case RESPENTRYENTITY:
                setNewRowDefaultValue(args, RESPOBJPROPNAME, IS_RESP_CUSTOM, RESP_LEVEL);
                break;
            default:
                break;
        }
    }

    // 添加行，赋默认值
    private void setNewRowDefaultValue(final AfterAddRowEventArgs args, String objPropName,  String isCustomName, String levelName) {
        // 设置属性层级
        RowDataEntity rowDataEntity = args.getRowDataEntities()[0];
        DynamicObject entry = rowDataEntity.getDataEntity();
        // Rows from the picker already carry an object property name and are left alone; an empty
        // one marks a manually added row, which is flagged custom and given a level.
        boolean isCustom = StringUtils.isEmpty(entry.getString(objPropName));
        if (!isCustom) return;
        getModel().setValue(isCustomName, Boolean.TRUE, rowDataEntity.getRowIndex());
        long pid = entry.getLong(PID);
        int level;
        if (pid == 0) {
            level = 1;
        } else {
            // A child's level is its parent's level plus 1; a parent with no level stops the add.
            Integer pLevel = getParentEntry(args.getEntryProp().getName(), pid).getInt(levelName);
            if (pLevel == null || pLevel == 0) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("获取上级层级失败。", "OpenApiFormPlugin_59", "bos-open-formplugin", new Object[0]));
            }
            level = pLevel + 1;
        }
        getModel().setValue(levelName, level, rowDataEntity.getRowIndex());

    }

    // 父级属性的分录实体行
    public DynamicObject getParentEntry(String entryKey, long pid) {
        // Finds the row with the given id in the named grid; throws when it is absent.
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        return entrys.stream().filter(it -> it.getLong(ID) == pid).findFirst()
                .orElseThrow(() -> new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("获取上级失败。", "OpenApiFormPlugin_60", "bos-open-formplugin", new Object[0])));

    }


    /**
     * 描述: 根据操作方式,判断代码或者返回参数可见
     **/
    private void codeOrRespVisible() {
        // Query shows the editable response grid; other operations show save_respentity, filled
        // from the operation's result shape.
        String operation = null!=this.getModel().getValue("operation") ? this.getModel().getValue("operation").toString(): "";
        if (!operation.equalsIgnoreCase(ApiOperationType.QUERY.getOp())) {
            getView().setVisible(false, new String[]{"respentryentity","addrespfromobj","addrespentry","addrespchildentry","delrespentry","uprespentry","downrespentry"});
            getView().setVisible(true, new String[]{"save_respentity"});
            buildSaveEntryData(operation);
        }else{
            getView().setVisible(true, new String[]{"respentryentity","addrespfromobj","addrespentry","addrespchildentry","delrespentry","uprespentry","downrespentry"});
            getView().setVisible(false, new String[]{"save_respentity"});
        }
    }

    private void saveOperationParamJson() {
        // Save-type operations serialise the save-parameter grid; others clear saveoperation.
        String op = opTypeCheck();
        if (op.equals(SAVE)){
            DynamicObjectCollection saveParams =this.getModel().getEntryEntity(KEY_SAVE_PARAM_ENTRY);
            List<Map<String, String>> sysList = new ArrayList<>();
            List<Map<String, String>> userList = new ArrayList<>();
            for (DynamicObject saveParam : saveParams) {
                Map<String, String> map = new HashMap<>();
                map.put("key", saveParam.getString("saveparamkey"));
                map.put("values",saveParam.getString("saveparamvalue"));
                map.put("type",saveParam.getString("saveparamtype"));
                // Shape: {"option":[{key,values,type}],"userOptions":[{key,values,type,desc}]};
                // type "1" rows go to option.
                if (saveParam.getString("saveparamtype").equals("1")){
                    sysList.add(map);
                }else {
                    map.put("desc", saveParam.getString("saveparamremark"));
                    userList.add(map);
                }
            }
            Map<String,Object> paramMap = new HashMap<>();
            paramMap.put("option",sysList);
            paramMap.put("userOptions",userList);
            this.getModel().setValue("saveoperation", JSON.toJSONString(paramMap));

        }else {
            this.getModel().setValue("saveoperation","");
        }
    }

    private void saveOperationToEntry(){
        // Reverse of saveOperationParamJson: rows are recreated from both lists, system ones
        // first.
        if (null!= getModel().getValue("saveoperation") && !getModel().getValue("saveoperation").equals("")) {
            String saveoperation = getModel().getValue("saveoperation").toString();
            Map<String, Object> saveoperationMap = (Map)JSON.parse(saveoperation);
            if (null!=saveoperationMap.get("option") || null!=saveoperationMap.get("userOptions")){
                List<Map<String, Object>> sysList = (List<Map<String, Object>>)saveoperationMap.get("option");
                List<Map<String, Object>> userList = (List<Map<String, Object>>)saveoperationMap.get("userOptions");
                // User entries are appended to the system list so one loop fills the grid.
                sysList.addAll(userList);
                if (CollectionUtil.isNotEmpty(sysList)) {
                    this.getModel().batchCreateNewEntryRow("saveparamentryentity", sysList.size());
                    for (int i = 0; i < sysList.size();i++) {
                        if (sysList.get(i) != null) {
                            this.getModel().setValue("saveparamvalue", sysList.get(i).get("values"), i);
                            this.getModel().setValue("saveparamkey", sysList.get(i).get("key"), i);
                            this.getModel().setValue("saveparamtype", sysList.get(i).get("type"), i);
                            // User rows take their stored desc; system rows take the description
                            // from ApiSystemSaveParam, or empty when the key is unknown.
                            if (sysList.get(i).get("type").toString().equals("0")) {
                                this.getModel().setValue(SAVEPARAMREMARK, sysList.get(i).get("desc"), i);
                            } else {
                                ApiSystemSaveParam apiSystemSaveParam = ApiSystemSaveParam.getByName(sysList.get(i).get("key").toString());
                                this.getModel().setValue(SAVEPARAMREMARK, apiSystemSaveParam != null ? apiSystemSaveParam.getDesc() : "" , i);
                            }
                        }
                     }
                }
            }
            getView().updateView(KEY_SAVE_PARAM_ENTRY);
        }
    }

    /**
     * Dynamic-object results hide the response name column and preview.
     */
    private void setVisibleByisdyobjresult() {
        boolean isdy = (boolean)getModel().getValue(KEY_ISDYOBJRESULT);
        if (isdy) {
            getView().setVisible(Boolean.FALSE, new String[]{RESPPARAMNAME,RESPPREVIEW});
        }else {
            getView().setVisible(Boolean.TRUE, new String[]{RESPPARAMNAME,RESPPREVIEW});
        }
    }
    /**
     * Clears request, filter, response and order rows.
     */
    private void deleteEntry() {
        getModel().deleteEntryData(BODYENTRYENTITY);
        getModel().deleteEntryData(FILTER_ENTITY);
        getModel().deleteEntryData(RESPENTRYENTITY);
        getModel().deleteEntryData(ORDERBY_ENTRY);
    }

    /**
     * Adds picked save parameters, skipping keys already present.
     */
    private void addSaveParamEntry(String entryKey, List<Map<String, Object>> dataList){
        DynamicObjectCollection entryList = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        //查询已构建的属性
        Set<String> propSet = entryList.stream().map(it -> it.getString(SAVEPARAMKEY)).collect(Collectors.toSet());
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> data = dataList.get(i);
            String saveparamkey = DataUtil.s(data.get(SAVEPARAMKEY));
            if (!propSet.contains(saveparamkey)) {
                int row = this.getModel().createNewEntryRow(KEY_SAVE_PARAM_ENTRY);
                this.getModel().setValue(SAVEPARAMKEY, data.get(SAVEPARAMKEY), row);
                this.getModel().setValue(SAVEPARAMVALUE, data.get(SAVEPARAMVALUE), row);
                this.getModel().setValue(SAVEPARAMREMARK, data.get(SAVEPARAMREMARK), row);
                this.getModel().setValue(SAVEPARAMTYPE, data.get(SAVEPARAMTYPE), row);
            }
        }
    }

    private void checkSaveOperationParam(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection saveParams =this.getModel().getEntryEntity(KEY_SAVE_PARAM_ENTRY);
        for (DynamicObject saveParam : saveParams) {
            // System rows must name a known parameter and use one of its allowed values; user rows
            // pass.
            if ("1".equals(saveParam.getString("saveparamtype"))) {
                if (null == ApiSystemSaveParam.getByName(saveParam.getString("saveparamkey"))) {
                    args.setCancel(true);
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("参数项%1$s 不是系统保存参数。", "OpenApiFormPlugin_61", "bos-open-formplugin", new Object[0]), saveParam.getString("saveparamkey")));
                }
                if (!ApiSystemSaveParam.getByName(saveParam.getString("saveparamkey")).getValue().contains(saveParam.getString("saveparamvalue"))){
                    args.setCancel(true);
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("参数值%1$s 不是系统预设值。", "OpenApiFormPlugin_62", "bos-open-formplugin", new Object[0]), saveParam.getString("saveparamvalue")));
                }
            }
        }
    }

    private void updateUrlFormat(){
        // 按 "/v2", "/{isv}", "/{appId}", "/{formId}", "/{servicename}" 拼接Url, 再拼接路径变量
        String isvId = ISVServiceHelper.getISVInfo().getId();
        // Works on a copy so urlformatArr keeps its placeholders; a missing application, object or
        // number leaves its placeholder.
        String [] urlFormatClone =  urlformatArr.clone();
        DynamicObject bizApp = (DynamicObject) getModel().getValue(KEY_APPID);
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue(KEY_BIZOBJECT);
        String appId = null;
        String bizId = null;
        if (bizApp != null) {
            appId = bizApp.getString(NUMBER);
        }
        if (bizObject != null) {
            bizId = bizObject.getString(NUMBER);
        }
        String serviceName = (String) getModel().getValue(NUMBER);
        //金蝶不变,非金蝶变
        if (!ISV_KINGDEE.equalsIgnoreCase(isvId)) {
            // ISVs other than the default constant get their id as segment; this comparison
            // ignores case.
            urlFormatClone[1] = '/' + isvId;
        }
        if (StringUtil.isNotEmpty(appId))urlFormatClone[2] = '/' + appId;
        if (StringUtil.isNotEmpty(bizId))urlFormatClone[3] = '/' + bizId;
        if (StringUtil.isNotEmpty(serviceName))urlFormatClone[4] = '/' + serviceName;
        // Path variables from the model are appended; with an empty ISV slot, application fi, form
        // bd_x and number q1 the base is /v2/fi/bd_x/q1 before that step.
        String urlFormat = PathvariablePluginUtil.splicePathVariable(String.join("", urlFormatClone),getModel());
        getModel().setValue(KEY_URLFORMAT,urlFormat);
    }

    /**
     * A copy gets the current ISV id, a fresh URL, restored save parameters and operation combo,
     * and counts as new.
     */
    @Override
    public void afterCopyData(EventObject e) {
        String isvId = ISVServiceHelper.getISVInfo().getId();
        getModel().setValue("isvid", isvId);

        //更新Url
        updateUrlFormat();
        //保存参数
        saveOperationToEntry();
        //构建操作类型
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue("bizobject");
        if (bizObject != null) {
            String entityNumber = bizObject.getPkValue().toString();
            // 操作类型下拉列表
            ComboEdit opCombo = (ComboEdit) this.getControl(KEY_OPERATION);
            opCombo.setComboItems(buildComboItem(entityNumber));
        }
        //新增数据时增加新建标识
        getView().getPageCache().put("isNew", "true");

        //插件隐藏字段放到新增状态
        this.getView().setVisible(false, new String[]{"hiddenplugin"});
        //路径字段隐藏
        this.getView().setVisible(false, new String[]{"pvurlformat"});
    }
    /*
     * 解析当前操作类型: 内置操作直接返回;
     * 其他操作按业务对象上的操作元数据判断, 保存类操作统一按 save 处理并缓存
     * */
    private String opTypeCheck() {
        // An empty operation gives "".
        if (!ObjectUtils.isEmpty(this.getModel().getValue(KEY_OPERATION))) {
            String op = this.getModel().getValue(KEY_OPERATION).toString();
            // Built-in operations other than $_COMMON_OP come back unchanged.
            if (ApiOperationType.getTypeByOp(op) != null
                    && ApiOperationType.getTypeByOp(op) !=  ApiOperationType.$_COMMON_OP) {
                return op;
            }
            //已缓存的操作类型
            if (null != getPageCache().get(op)) {
                // Cached custom operations, whose cached value is save, also show the
                // candidate-key and batch-size fields.
                getView().setVisible(true, new String[]{"is_unique_key"});
                getView().setVisible(true, new String[]{"maxsaveentrysize"});
                return getPageCache().get(op);
            }
            DynamicObject bizObject = (DynamicObject) this.getModel().getValue("bizobject");
            // A custom operation is looked up in the business object's metadata; a save-type one
            // is cached and returned as save, any other type is returned as is.
            Map<String, Object> opMap =  EntityMetadataCache.getDataEntityOperate(bizObject.getString("number"), op);
            if (opMap.get("type").toString().equalsIgnoreCase(SAVE)) {
                this.getPageCache().put(op, SAVE);
                op = SAVE;
                getView().setVisible(true, new String[]{"is_unique_key"});
                getView().setVisible(true, new String[]{"maxsaveentrysize"});
            }
           return op;
        }
        return "";
    }

    /**
     * 初始化用户授权参数栏位
     */
    private void orgAuthorFilterControl() {
        // Org authorisation filtering is switched on for query and off for other operations.
        if (!ObjectUtils.isEmpty(this.getModel().getValue("operation"))) {
            String op = this.getModel().getValue("operation").toString();
            if (ApiOperationType.getTypeByOp(op) != null
                && ApiOperationType.getTypeByOp(op) == ApiOperationType.QUERY) {
                this.getModel().setValue("org_author_filter", true);
            } else {
                this.getModel().setValue("org_author_filter", false);
            }
        }
    }
    /*
    * 描述: 增加返回参数响应显示
    * */
    private void buildSaveEntryData(String op) {
        // The argument is replaced by the resolved operation.
        op = opTypeCheck();
        if (StringUtil.isEmpty(op)) {
            return;
        }
        //清空原有数据
        this.getModel().deleteEntryData("save_respentity");
        // The ApiOperationType constant at ordinal 11, and any custom key that matches no constant,
        // uses the AUDIT result shape. This depends on the declaration order of that enum, so
        // reordering it changes which operation is mapped.
        if (ApiOperationType.getTypeByOp(op) == null || ApiOperationType.getTypeByOp(op).ordinal() == 11) {
            op = ApiOperationType.AUDIT.getOp();
        }
        // The operation key in upper case names the ApiService constant whose result type is
        // wrapped in a success result and flattened to a map.
        Object  data  = ApiService.valueOf(op.toUpperCase()).getResultType();
        Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.toJSON(OpenApiResult.builder().success(data));

        DynamicObjectCollection saveRes = this.getModel().getEntryEntity("save_respentity");

        // Each top-level key gets one row; data also gets level-2 children.
        for (Map.Entry<String, Object> entryMap : resultMap.entrySet()) {
            DynamicObject row = new DynamicObject(saveRes.getDynamicObjectType());
            //如果为数据单独处理
            if (entryMap.getKey().equals("data")) {

                row.set("respparamname_s", entryMap.getKey());
                row.set("respparamtype_s", "Object");
                row.set("respdes_s", ResManager.loadKDString("结果数据", "OpenApiFormPlugin_63",
                        "bos-open-formplugin", new Object[0]));
                row.set("resp_level_s", "1");
                row.set("respexample_s", "{}");
                this.getModel().createNewEntryRow("save_respentity", row);
                Map<String, Object> dataChild = (Map<String, Object>) entryMap.getValue();
                for (Map.Entry<String, Object> childEntry : dataChild.entrySet()) {
                    DynamicObject child = new DynamicObject(saveRes.getDynamicObjectType());
                    // Children point at the data row's Id through Pid.
                    child.set("Pid", row.get("Id"));
                    child.set("respparamname_s", childEntry.getKey());
                    if (childEntry.getKey().equals("result")) {
                        child.set("respparamtype_s", "Array<Map>");
                        child.set("respdes_s", ResManager.loadKDString("返回结果详细信息", "OpenApiFormPlugin_64",
                                "bos-open-formplugin", new Object[0]));
                        child.set("respexample_s", "\"" + childEntry.getValue() + "\"");
                    } else if (childEntry.getKey().equals("failCount")) {
                        child.set("respparamtype_s", "String");
                        child.set("respdes_s", ResManager.loadKDString("操作失败数量", "OpenApiFormPlugin_65",
                                "bos-open-formplugin", new Object[0]));
                        child.set("respexample_s", "\"2\"");
                    } else if (childEntry.getKey().equals("filter")) {
                        child.set("respparamtype_s", "String");
                        child.set("respdes_s", ResManager.loadKDString("过滤条件", "OpenApiFormPlugin_66",
                                "bos-open-formplugin", new Object[0]));
                        child.set("respexample_s", ResManager.loadKDString("操作执行的过滤条件，如：billno in ('CGSQ-220228-000258','CGSQ-220228-000259')", "OpenApiFormPlugin_67",
                                "bos-open-formplugin", new Object[0]));
                    } else if (childEntry.getKey().equals("successCount")) {
                        child.set("respparamtype_s", "String");
                        child.set("respdes_s", ResManager.loadKDString("操作成功数量", "OpenApiFormPlugin_68",
                                "bos-open-formplugin", new Object[0]));
                        child.set("respexample_s", "\"1\"");
                    } else if (childEntry.getKey().equals("totalCount")) {
                        child.set("respparamtype_s", "String");
                        child.set("respdes_s", ResManager.loadKDString("总数", "OpenApiFormPlugin_69",
                                "bos-open-formplugin", new Object[0]));
                        child.set("respexample_s", "\"3\"");
                    } else if (childEntry.getKey().equals("message")) {
                        child.set("respparamtype_s", "String");
                        child.set("respdes_s", ResManager.loadKDString("接口调用错误信息", "OpenApiFormPlugin_72",
                                "bos-open-formplugin", new Object[0]));
                        child.set("resp_level_s", "1");
                        child.set("respexample_s", ResManager.loadKDString("成功时为空，失败时会返回错误信息如“操作失败”", "OpenApiFormPlugin_73",
                                "bos-open-formplugin", new Object[0]));
                    }
                    // Children end at level 2.
                    child.set("resp_level_s", "2");
                    this.getModel().createNewEntryRow("save_respentity", child);
                }

            } else {
                row.set("respparamname_s", entryMap.getKey());
                //errorCode message
                if (entryMap.getKey().equals("errorCode")) {
                    row.set("respparamtype_s", "String");
                    row.set("respdes_s", ResManager.loadKDString("错误码", "OpenApiFormPlugin_70",
                            "bos-open-formplugin", new Object[0]));
                    row.set("resp_level_s", "1");
                    row.set("respexample_s", ResManager.loadKDString("成功时为0，失败时会返回错误码如400", "OpenApiFormPlugin_71",
                            "bos-open-formplugin", new Object[0]));
                } else if (entryMap.getKey().equals("message")) {
                    row.set("respparamtype_s", "String");
                    row.set("respdes_s", ResManager.loadKDString("接口调用错误信息", "OpenApiFormPlugin_72",
                            "bos-open-formplugin", new Object[0]));
                    row.set("resp_level_s", "1");
                    row.set("respexample_s", ResManager.loadKDString("成功时为空，失败时会返回错误信息如“操作失败”", "OpenApiFormPlugin_73",
                            "bos-open-formplugin", new Object[0]));
                } else if (entryMap.getKey().equals("status")) {
                    row.set("respparamtype_s", "Boolean");
                    row.set("respdes_s", ResManager.loadKDString("接口访问是否成功", "OpenApiFormPlugin_74",
                            "bos-open-formplugin", new Object[0]));
                    row.set("resp_level_s", "1");
                    row.set("respexample_s", "true/false");
                }
                // Every top-level key except data adds its row here.
                this.getModel().createNewEntryRow("save_respentity", row);
            }
        }
    }

}
