/*
 * Drives a dialog that edits a third-party app's access-control strategy, which includes a grid of
 * IP ranges. When the data is created, it reads the strategy code from the show parameters and
 * lets a service chosen by that code fill the model. It then locks or unlocks the IP controls from
 * the allowip flag. Changing that flag drops blank IP rows. IPv6 start and end values with eight
 * colon-separated groups are rewritten in full form. On confirm_ext, the same service builds a
 * result that is passed back to the parent form before the dialog closes.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.IpTypeEnum;
import kd.bos.openapi.common.util.IPWhiteListUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateRouteService;

/**
 * 访问策略编辑基础插件
 */
public class AccessControlStrategyEditPlugin extends AbstractFormPlugin implements RowClickEventListener, ItemClickListener,ClickListener {
    private static final Log log = LogFactory.getLog(AccessControlStrategyEditPlugin.class);

    //访问策略编辑页面编码
    public final static String ACCESS_CONTROL_STRATEGY_EDIT = "acesscl_strategy_edit";
    //下一步按钮
    private static final String BUTTON_NEXT = "btnok";
    //取消按钮
    private static final String BUTTON_CANCEL = "btncancel";



    //第三方应用accesstoken字段
    public static final String ACCESS_TOKEN = "accesstoken";

    //第三方应用ipid字段
    public static final String THIRD_IP_ID = "thirdipid";

    //新增ip段按钮
    private static final String BUTTON_ADD = "btnadd";

    //删除ip段按钮
    private static final String BUTTON_DELETE = "btndelete";

    //应用ip段表
    public final static String TB_IPS = "t_open_3rdapps_ips";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BUTTON_CANCEL,BUTTON_NEXT,BUTTON_ADD);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter billShowParameter = this.getView().getFormShowParameter();
        //加载访问策略策略编码
        String strategyCode = (String)billShowParameter.getCustomParam("strategycode");
        // The same code also picks the update service below, so loading and confirming route
        // through one implementation.
        this.getModel().setValue("strategycode",strategyCode);
        //传第三方应用基本参数（弹框上显示）
        this.getModel().setValue("thirdAppModel",billShowParameter.getCustomParam("thirdAppModel"));
        //加载访问策略数据
        StrategyUpdateRouteService.getStrategyUpdateService(strategyCode).loadData(this.getModel());
        // The enable state is refreshed after loading, so it follows the allowip value now in the
        // model.
        this.getView().setEnable(false,"policytype");
        //更新按钮控件状态
        updateButtonEnable();
    }

    /**
     * 更新按钮控件状态
     */
    private void updateButtonEnable()
    {
        // 是否允许所有ip范围内访问
        Boolean isallowip = (Boolean)this.getModel().getValue("allowip");
        // The value is unboxed here, so allowip must hold a non-null Boolean.
        if(isallowip)
        {
            this.getView().setEnable(false, new String[] {BUTTON_ADD,BUTTON_DELETE}); // 按钮不可编辑
            this.getView().setEnable(false,-1, new String[] { "startip", "endip","policytype","iptype" });// 文本框不可编辑
            // Grey text marks the add and delete buttons as inactive, and themeColor in the else
            // branch restores their normal look.
            setButtonStyle(BUTTON_ADD, "#999999",null);
            setButtonStyle(BUTTON_DELETE, "#999999",null);
        }
        else
        {
            this.getView().setEnable(true, new String[] {BUTTON_ADD,BUTTON_DELETE}); // 按钮可编辑
            this.getView().setEnable(true,-1, new String[] { "startip", "endip","policytype","iptype" });// 文本框可编辑
            setButtonStyle(BUTTON_ADD, "themeColor",null);
            setButtonStyle(BUTTON_DELETE, "themeColor",null);
        }
        // Pushes the enable and style changes made above to the client in one refresh.
        this.getView().updateView();
    }

    /**
     * 更新按钮样式
     * @param btnKey
     * @param foreColor
     * @param backColor
     */
    private void setButtonStyle(String btnKey,String foreColor,String backColor)
    {
        // Only non-empty colours are sent, as fc for foreground and bc for background. Every
        // caller passes a null background, so in practice only fc is sent.
        Map<String,Object> params=new HashMap<>();
        if(StringUtil.isNotEmpty(foreColor)) {
            params.put("fc",foreColor);
        }
        if(StringUtil.isNotEmpty(backColor)) {
            params.put("bc",backColor);
        }
        getView().updateControlMetadata(btnKey,params);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change is read. For the allowip branch the row index is not used.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        try {
            if("allowip".equals(name)) { //是否允许所有ip范围内登录
                // 清除空的ip段信息
                DynamicObjectCollection iplist = getModel().getEntryEntity("entryentity_ip");
                // A row is dropped only when both startip and endip are empty. seq is 1-based and
                // deleteEntryRows takes 0-based indexes, so blank rows with seq 2 and 4 become
                // indexes 1 and 3.
                List<Integer> deleteIndexList = iplist.stream().filter(dy -> StringUtil.isEmpty(dy.getString("startip"))
                        && StringUtil.isEmpty(dy.getString("endip"))).map(dynamicObject -> dynamicObject.getInt("seq") - 1).collect(Collectors.toList());
                getModel().deleteEntryRows("entryentity_ip",deleteIndexList.stream().mapToInt(Integer::intValue).toArray());

                // Rows are removed before the controls are locked or unlocked, so the refresh
                // applies to the remaining rows.
                updateButtonEnable();
                return;
            }

            if("startip".equals(name)) { // 起始ip
                Long  id = (Long)getModel().getValue(THIRD_IP_ID,rowIndex);
                // An id of 0 marks a row that has no key yet. A new id is taken from the sequence
                // of t_open_3rdapps_ips and stored on the row, so the row is keyed once its start
                // IP is entered.
                if(id == 0L) { // 没有主键，生成新的主键
                    id = DB.genLongId(TB_IPS);
                    getModel().setValue(THIRD_IP_ID,id,rowIndex);
                }
                // 获取ip类型
                String ipType = D.s(getModel().getValue("iptype",rowIndex));
                if(IpTypeEnum.IPV6.getType().equals(ipType))
                {
                    // 将IPV6转换为完整格式：xxxx:xxxx:xxxx:xxxx:xxxx:xxxx:xxxx:xxxx
                    String newValue =   e.getChangeSet()[0].getNewValue().toString();

                    // ipv6转化
                    if (StringUtil.isNotEmpty(newValue)){
                        String[] ipv6Strings = newValue.split(":");
                        // Only addresses with exactly eight groups are expanded. For example,
                        // fe80::1 splits into three parts and is left as typed, while
                        // 1:2:3:4:5:6:7:8 is expanded.
                        if(ipv6Strings.length != 8 ) {
                            return;
                        }
                        getModel().setValue("startip",IPWhiteListUtil.getFullIpv6(newValue),rowIndex);
                    }
                }
                return;

            }
            if("endip".equals(name)) { //结束ip
                // 获取ip类型
                String ipType = D.s(getModel().getValue("iptype",rowIndex));
                // End IPs are only rewritten for IPv6 rows, and unlike start IPs they never
                // trigger key generation.
                if(!IpTypeEnum.IPV6.getType().equals(ipType)){
                    return;
                }
                String newValue =   e.getChangeSet()[0].getNewValue().toString();
                if (!StringUtil.isNotEmpty(newValue)){
                    return ;
                }
                // Uses the same eight-group check as the start IP, so compressed addresses are
                // kept as entered.
                String[] ipv6Strings = newValue.split(":");
                if(ipv6Strings.length != 8 ) {
                    return;
                }
                getModel().setValue("endip",IPWhiteListUtil.getFullIpv6(newValue),rowIndex);
            }

        } catch (OpenApiException ex)
        {
            // An OpenApiException from IPv6 expansion or from row handling is shown to the user
            // and not propagated.
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        try {
            // Only confirm_ext is handled here, and other operations pass through unchanged.
            if("confirm_ext".equals(operate.getOperateKey())) { //确认保存访问策略
                FormShowParameter billShowParameter = this.getView().getFormShowParameter();
                //加载访问策略编码
                String strategyCode = (String)billShowParameter.getCustomParam("strategycode");


                // confirm reads the edited model and builds the DTO. If it throws, the catch below
                // shows the message and the dialog stays open.
                ThirdAppEditDto thirdAppEditDto = StrategyUpdateRouteService.getStrategyUpdateService(strategyCode).confirm(this.getModel());
                // The dialog caption becomes the DTO title, so the parent receives the strategy's
                // display name with the data.
                thirdAppEditDto.setTitle(billShowParameter.getCaption());
                // The data is returned before close so that it reaches the parent's callback.
                this.getView().returnDataToParent(thirdAppEditDto);
                this.getView().close();
            }

        } catch (OpenApiException ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Whenever a form opened from this dialog closes, this dialog closes too.
        this.getView().close();
    }




}
