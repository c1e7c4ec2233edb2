/*
 * Shows a popup that lists the enabled access strategies and opens the chosen one's edit page. The
 * list is built in updateList, both when the form first loads and whenever a toolbar type button
 * or a type-named property changes. That method also highlights the matching button, after
 * itemClick has first reset all four buttons to grey. Strategies whose number is flagged true in
 * the opener's selectedStrategy map are left out, and the same map blocks picking AES and SM4
 * together. The chosen strategy is opened as a modal whose callback relays returned data to this
 * form's parent and then closes this popup.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeCodeEnum;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeEnum;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateRouteService;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 选择策略弹出页面
 */
public class StrategySelectPlugin extends AbstractFormPlugin implements IFormPlugin, ClickListener {

    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(StrategySelectPlugin.class);

    /**
     * 表单id
     */
    public static final String SELECT_STRATEGY_FORM = "select_strategy";

    /**
     * 控件key
     */
    private static final String ACCESS_STRATEGY_ENTRY = "entryaccessstrategy";

    /**
     * 策略类型
     */
    public static final String ACCESS_STRATEGY_TYPE = "access_strategy_type";

    /**
     * Columns read from access_strategy_type; "number" is the strategy code that the
     * selectedStrategy map and StrategyTypeCodeEnum are matched against.
     */
    public static final String ACCESS_STRATEGY_TYPE_FIELDS = "id,number,type,name,desc,group";

    /**
     * 是否启用
     */
    public static final String ACCESS_STRATEGY_TYPE_ENABLE = "enable";

    /**
     * 类型
     */
    public static final String ACCESS_STRATEGY_TYPE_TYPE = "type";

    /**
     * 全部策略
     */
    private static final String BUTTON_ALL_STRATEGY = "btallstrategy";

    /**
     * 确定
     */
    private static final String BUTTON_NEXT = "btnok";

    /**
     * 工具栏，顶部按钮栏
     */
    private static final String TOOL_BAR = "toolbarap";

    /**
     * 回调回来的事件
     */
    private static final String ACCESS_STRATEGY_CALLBACK = "accessStragegyCallback";

    /**
     * 策略id
     */
    public static final String STRATEGY_ID = "strategyid";

    /**
     * 策略名称
     */
    public static final String STRATEGY_NAME = "strategyname";
    /**
     * 策略类型
     */
    public static final String STRATEGY_TYPE = "strategytype";

    /**
     * 策略描述
     */
    public static final String STRATEGY_DESC = "strategydesc";

    /**
     * 策略编码
     */
    public static final String STRATEGY_CODE = "strategycode";

    /**
     * 没选择按钮时字体颜色的
     */
    public static final String NO_SELECTED_FORCE_COLOR = "#666666";

    /**
     * 选择按钮之后字体颜色
     */
    public static final String WHITE_COLOR = "#FFFFFF";
    /**
     * 选择按钮之后的底颜色
     */
    public static final String BACK_COLOR_THEME = "themeColor";


    /**
     * 绑定事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the confirm button gets a click listener; the type filter buttons are toolbar items
        // handled by itemClick.
        this.addClickListeners(new String[]{BUTTON_NEXT});
        this.addItemClickListeners(new String[]{TOOL_BAR});
    }

    /**
     * 新建数据后加载策略列表
     *
     * @param e the event which has been triggered.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            // A null type means no type filter, so the first view lists every enabled strategy and
            // highlights the all-strategies button.
            updateList(null);
        } catch (OpenApiException ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * 刷新页面的数据
     */
    private void updateList(StrategyTypeEnum strategyType) {
        // The entry is emptied first so each filter change rebuilds the grid instead of appending
        // to the previous rows.
        this.getModel().deleteEntryData(ACCESS_STRATEGY_ENTRY);
        List<QFilter> qFilterList = new ArrayList<>();
        qFilterList.add(new QFilter(ACCESS_STRATEGY_TYPE_ENABLE, "=", "1"));
        //设置按钮样式
        String btnName = BUTTON_ALL_STRATEGY;
        // When a type is given, its enum name doubles as the toolbar button key, so that button is
        // the one highlighted below.
        if (strategyType != null) {
            qFilterList.add(new QFilter(ACCESS_STRATEGY_TYPE_TYPE, "=", strategyType.getType()));
            //设置按钮样式
            Map<String, Object> params = new HashMap<>();
            params.put("fc", WHITE_COLOR);
            params.put("bc", BACK_COLOR_THEME);
            this.getView().updateControlMetadata(strategyType.getName(), params);
            btnName = strategyType.getName();
        }
        setButtonStyle(btnName, WHITE_COLOR, BACK_COLOR_THEME);
        QFilter[] filters = qFilterList.toArray(new QFilter[0]);

        // Loads every enabled strategy type, or only those of the given type when the extra filter
        // was added.
        DynamicObject[] typeList = BusinessDataServiceHelper.load(ACCESS_STRATEGY_TYPE, ACCESS_STRATEGY_TYPE_FIELDS, filters);


        FormShowParameter billShowParameter = this.getView().getFormShowParameter();
        //先判断合集是否有选中
        Map<String, Boolean> exitsMap = (Map<String, Boolean>) billShowParameter.getCustomParam("selectedStrategy");

        if (typeList != null && typeList.length > 0) {
            for (DynamicObject dynamicObject : typeList) {
                String strategyCode = dynamicObject.getString("number");
                // Numbers mapped to true are skipped, while a false or missing entry still lists
                // the strategy; for example, with AES mapped to true the AES row is never added.
                if (exitsMap.get(strategyCode) != null && exitsMap.get(strategyCode)) {
                    continue;
                }

                // Each loaded strategy gets a new row, and its id, code, name, type and
                // description are copied into that row by index.
                int index = getModel().createNewEntryRow(ACCESS_STRATEGY_ENTRY);
                getModel().setValue(STRATEGY_ID, dynamicObject.getLong("id"), index);

                getModel().setValue(STRATEGY_CODE, dynamicObject.getString("number"), index);
                getModel().setValue(STRATEGY_NAME, dynamicObject.getString("name"), index);
                getModel().setValue(STRATEGY_TYPE, dynamicObject.getString("type"), index);
                getModel().setValue(STRATEGY_DESC, dynamicObject.getString("desc"), index);
            }
        }
        //设置选中行
        EntryGrid entryGrid = this.getControl(ACCESS_STRATEGY_ENTRY);
        // The first row is preselected so that pressing confirm straight away already has a
        // choice.
        entryGrid.selectRows(0, true);
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();

        try {
            if (BUTTON_NEXT.equals(control.getKey())) {
                EntryGrid entryGrid = (EntryGrid) this.getControl(ACCESS_STRATEGY_ENTRY);
                // Only the first selected row is used, because selectRows[0] indexes straight into
                // the entry collection.
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择一种策略", "AccessStrategyCreatePlugin_0", ResSystemType.FORM_PLUGIN.getType()));
                    return;
                }
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ACCESS_STRATEGY_ENTRY);
                DynamicObject selectedStrategy = dynamicObjectCollection.get(selectRows[0]);

                String type = selectedStrategy.getString(STRATEGY_TYPE);
                String code = selectedStrategy.getString(STRATEGY_CODE);
                Long strategyId = selectedStrategy.getLong(STRATEGY_ID);
                // The edit form is chosen by strategy type; a type matching none of the three enum
                // values falls back to access_strategy.
                String page = "access_strategy";

                if (StrategyTypeEnum.AUTH.getType().equals(type)) {
                    page = "access_strategy";
                } else if (StrategyTypeEnum.ENCRYPT.getType().equals(type)) {
                    page = "encrypt_strategy_edit";
                }else if (StrategyTypeEnum.ACCESSCONTROL.getType().equals(type)) {
                    page = "acesscl_strategy_edit";
                }

                //判断加密策略是否可用
                FormShowParameter billShowParameter = this.getView().getFormShowParameter();
                //先判断合集是否有选中
                Map<String, Boolean> exitsMap = (Map<String, Boolean>) billShowParameter.getCustomParam("selectedStrategy");
                //只允许选一个
                if ((StrategyTypeCodeEnum.ENCRYPT_AES_CODE.equals(code) && exitsMap.get(StrategyTypeCodeEnum.ENCRYPT_SM4_CODE) != null && exitsMap.get(StrategyTypeCodeEnum.ENCRYPT_SM4_CODE))
                        || (StrategyTypeCodeEnum.ENCRYPT_SM4_CODE.equals(code) && exitsMap.get(StrategyTypeCodeEnum.ENCRYPT_AES_CODE) != null && exitsMap.get(StrategyTypeCodeEnum.ENCRYPT_AES_CODE))) {
                    this.getView().showTipNotification(ResManager.loadKDString("只允许同时使用1种加密策略，若需要修改，请删除当前加密策略。", "StrategySelectPlugin_0", ResSystemType.FORM_PLUGIN.getType()));
                    return;
                }
                Map<String, Object> param = new HashMap<>(2);
                //在（编辑）页面获取当前这个策略所有信息
                param.put("strategycode", code);
                // The opener must also pass the third-party app id as a Long under thirdId; it is
                // carried into the DTO.
                Long thirdId = (Long) billShowParameter.getCustomParam("thirdId");
                ThirdAppEditDto thirdAppDto = new ThirdAppEditDto();
                thirdAppDto.setId(thirdId);
                thirdAppDto.setStrategyType(type);
                thirdAppDto.setStrategyCode(code);
                thirdAppDto.setStrategyId(strategyId);
                // isNew "1" marks the DTO as a new strategy.
                thirdAppDto.setIsNew("1");
                //初始化一下
                StrategyUpdateRouteService.getStrategyUpdateService(code).init(null, thirdAppDto);
                param.put("thirdAppModel", JSON.toJSONString(thirdAppDto));
                // Registering ACCESS_STRATEGY_CALLBACK here is what routes the edit page's close
                // back into closedCallBack.
                FormShowParameter p = FormOpener.getFormShowParameter(this, page, selectedStrategy.getString("strategyname"), param, ACCESS_STRATEGY_CALLBACK);
                p.getOpenStyle().setShowType(ShowType.Modal);

                //编码为4、5的策略使用小弹窗
                if (StrategyTypeCodeEnum.BASIC_AUTH_CODE.equals(code) || StrategyTypeCodeEnum.SIGN_AUTH_CODE.equals(code)) {
                    StyleCss css = new StyleCss();
                    css.setWidth("554");
                    css.setHeight("332");
                    p.getOpenStyle().setInlineStyleCss(css);
                }

                this.getView().showForm(p);

            }
        } catch (OpenApiException ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * 控件值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The changed property's name is compared with the enum names, so a field named after a
        // strategy type refreshes the list for that type.
        if (StrategyTypeEnum.AUTH.getName().equals(name)) {
            updateList(StrategyTypeEnum.AUTH);
        } else if (StrategyTypeEnum.ENCRYPT.getName().equals(name)) {
            updateList(StrategyTypeEnum.ENCRYPT);
        }else if (StrategyTypeEnum.ACCESSCONTROL.getName().equals(name)) {
            updateList(StrategyTypeEnum.ACCESSCONTROL);
        }
    }

    /**
     * 策略编辑页面关闭回调，将返回数据传回父页面
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        if (ACCESS_STRATEGY_CALLBACK.equals(action)) {
            // A null return means the edit page closed without saving, so this popup stays open
            // for another choice.
            if (evt.getReturnData() == null) {
                return;
            }
            // The edit page's data is handed up unchanged, and this popup then closes, so the
            // parent gets the result in one step.
            this.getView().returnDataToParent(evt.getReturnData());
            this.getView().close();
        }
    }

    /**
     * 设置按钮样式
     *
     * @param btnKey    按钮key
     * @param foreColor 字体颜色
     * @param backColor 背景颜色
     */
    private void setButtonStyle(String btnKey, String foreColor, String backColor) {
        // Keys fc and bc carry the foreground and background colours to updateControlMetadata for
        // the control with this key.
        Map<String, Object> params = new HashMap<>();
        params.put("fc", foreColor);
        params.put("bc", backColor);
        this.getView().updateControlMetadata(btnKey, params);
    }

    /**
     * 工具条事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // All four filter buttons are first reset to grey text on white; updateList then recolours
        // only the selected one, so only one stays highlighted.
        setButtonStyle(BUTTON_ALL_STRATEGY, NO_SELECTED_FORCE_COLOR, WHITE_COLOR);
        setButtonStyle(StrategyTypeEnum.AUTH.getName(), NO_SELECTED_FORCE_COLOR, WHITE_COLOR);
        setButtonStyle(StrategyTypeEnum.ENCRYPT.getName(), NO_SELECTED_FORCE_COLOR, WHITE_COLOR);
        setButtonStyle(StrategyTypeEnum.ACCESSCONTROL.getName(), NO_SELECTED_FORCE_COLOR, WHITE_COLOR);

        // Item keys that match none of the four buttons leave every button grey and the list
        // unchanged.
        if (BUTTON_ALL_STRATEGY.equals(evt.getItemKey())) {
            updateList(null);
        } else if (StrategyTypeEnum.AUTH.getName().equals(evt.getItemKey())) {
            updateList(StrategyTypeEnum.AUTH);
        } else if (StrategyTypeEnum.ENCRYPT.getName().equals(evt.getItemKey())) {

            updateList(StrategyTypeEnum.ENCRYPT);
        } else if (StrategyTypeEnum.ACCESSCONTROL.getName().equals(evt.getItemKey())) {
            updateList(StrategyTypeEnum.ACCESSCONTROL);
        }

    }


}
