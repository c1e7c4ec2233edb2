/*
 * Drives a dialog that edits a third-party app's encryption strategy. It loads data through the
 * service picked by the "strategycode" custom parameter and lets the user choose which API
 * services are encrypted. On "confirm_ext" it hands the service-built ThirdAppEditDto back to the
 * parent form and closes. App state travels as a JSON string in "thirdAppModel", which each
 * handler parses again to get the app id. Certificate download and rebuild both require a saved
 * app (id not null and not 0), and rebuild runs in two steps: afterDoOperation asks for
 * confirmation and confirmCallBack does the regeneration.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeCodeEnum;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateRouteService;
import kd.bos.openapi.form.util.CertUtil;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.openapi.form.util.pdf.ExportAndDownloadUtil;
import kd.bos.orm.query.QFilter;

/**
 * 加密策略编辑页面
 */
public class EncryptStrategyEditPlugin extends AbstractFormPlugin implements RowClickEventListener, ItemClickListener, ClickListener {

    /**
     * Used only to log certificate download failures.
     */
    private static final Log log = LogFactory.getLog(EncryptStrategyEditPlugin.class);

    public static final String ENCRYPT_STRATEGY_EDIT = "encrypt_strategy_edit";


    private static final String BUTTON_NEXT = "btnok";

    private static final String BUTTON_CANCEL = "btncancel";

    private static final String BUTTON_ADD = "btnadd";

    private static final String BUTTON_DELETE = "btndelete";

    /**
     * Entry field holding each encrypted-API row's own id; propertyChanged fills it from the
     * TB_ENCRYPTAPI sequence while it is still 0.
     */
    public static final String ENTRY_ENCRYPT_API_ID = "thirdencryptapiid";

    public static final String DOWNLOADCERT = "downloadcert";

    public static final String OP_DOWNLOADCERT = "downloadcert";

    public static final String OP_REBUILDCERT = "rebuild";

    public static final String REBUILD_CONFIRM = "rebuild_confirm";

    public static final String CERT_FILE_NAME = "cert_%s.txt";

    public static final String TB_ENCRYPTAPI = "t_open_3rdapps_encryptapi";

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // Only the cancel and OK buttons get click listeners here; the add and delete buttons are
        // only shown or hidden by updateEncryptEntry.
        addClickListeners(BUTTON_CANCEL, BUTTON_NEXT);
        BasedataEdit control = this.getControl("apiservice1");
        // Narrows the API service picker to enabled services not already used in any
        // "enstrategyentity" row, so one API cannot be added twice; with rows holding 101 and 102
        // the filter is id not in [101, 102] and enable = "1".
        control.addBeforeF7SelectListener(o -> {
            ListShowParameter parameter = (ListShowParameter) o.getFormShowParameter();
            List<Long> apiIdList = new ArrayList<>(16);
            DynamicObjectCollection encryptCollections = this.getModel().getEntryEntity("enstrategyentity");
            encryptCollections.forEach(dynamicObject -> apiIdList.add(dynamicObject.getLong("apiservice1.id")));
            parameter.getListFilterParameter().setFilter(new QFilter("id", "not in", apiIdList.toArray()).and(new QFilter("enable", "=", "1")));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final FormShowParameter billShowParameter = this.getView().getFormShowParameter();
        String strategyCode = (String)billShowParameter.getCustomParam("strategycode");
        // The code is written into the model before loadData, so it is part of the model handed to
        // the strategy service.
        this.getModel().setValue("strategycode", strategyCode);
        this.getModel().setValue("thirdAppModel", billShowParameter.getCustomParam("thirdAppModel"));
        // The "apiencryption" field is always read-only in this dialog.
        this.getView().setEnable(Boolean.FALSE, "apiencryption");

        StrategyUpdateRouteService.getStrategyUpdateService(strategyCode)
                .loadData(this.getModel());

        // Must run after loadData, because the loaded "encryptallapi" value decides what is
        // visible.
        this.updateEncryptEntry();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Row index of the first change; it is only used for the entry field "apiservice1", not
        // for the header checkbox.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if(StringUtils.equals("encryptallapi", name)) {
            this.updateEncryptEntry();
        } else if (StringUtils.equals("apiservice1", name)) {
            Long id = (Long)this.getModel().getValue(ENTRY_ENCRYPT_API_ID, rowIndex);
            // A row still at id 0 gets a fresh id the first time its API service is set; a row
            // that already has an id keeps it when the service is changed.
            if(id == 0) {
                // 重新获取一个新id
                id = DB.genLongId(TB_ENCRYPTAPI);
                this.getModel().setValue(ENTRY_ENCRYPT_API_ID, id, rowIndex);
            }
        }
    }

    /**
     * When "encryptallapi" is checked every API is encrypted, so the per-API entry and its
     * add/delete buttons are hidden; unchecking shows them again.
     */
    private void updateEncryptEntry() {
        boolean encryptAll = (Boolean) this.getModel().getValue("encryptallapi");
        if (encryptAll) {
            this.getView().setVisible(false, "enstrategyentity");
            this.getView().setVisible(false, BUTTON_ADD, BUTTON_DELETE);
        } else {
            this.getView().setVisible(true, "enstrategyentity");
            this.getView().setVisible(true, BUTTON_ADD, BUTTON_DELETE);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate operate = (AbstractOperate)args.getSource();

        try {
            if ("confirm_ext".equals(operate.getOperateKey())) {
                final FormShowParameter billShowParameter = this.getView().getFormShowParameter();
                String strategyCode = (String)billShowParameter.getCustomParam("strategycode");
                ThirdAppEditDto thirdAppEditDto = JSON.parseObject((String)this.getModel().getValue("thirdAppModel"), ThirdAppEditDto.class);
                // Only the AES and SM4 strategies require a saved app here; other strategy codes
                // go straight to the service. Cancelling stops the operation, so nothing is
                // returned to the parent.
                if ((StrategyTypeCodeEnum.ENCRYPT_AES_CODE.equals(strategyCode) || StrategyTypeCodeEnum.ENCRYPT_SM4_CODE.equals(strategyCode)) && (thirdAppEditDto.getId() == null || thirdAppEditDto.getId() == 0)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先执行保存操作。", "OpenApi3rdappsPlugin_3", "bos-open-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The service's confirm result replaces the parsed DTO, and the dialog caption
                // becomes its title before it goes to the parent.
                thirdAppEditDto = StrategyUpdateRouteService.getStrategyUpdateService(strategyCode).confirm(this.getModel());
                thirdAppEditDto.setTitle(billShowParameter.getCaption());
                this.getView().returnDataToParent(thirdAppEditDto);
                this.getView().close();
                return;
            }
            else if (EncryptStrategyEditPlugin.OP_REBUILDCERT.equals(operate.getOperateKey())) {
                final ThirdAppEditDto thirdAppEditDto = JSON.parseObject((String)this.getModel().getValue("thirdAppModel"), ThirdAppEditDto.class);
                if (thirdAppEditDto.getId() != null && thirdAppEditDto.getId() != 0) {
                    return;
                }
                this.getView().showTipNotification(ResManager.loadKDString("请先执行保存操作。", "OpenApi3rdappsPlugin_3", "bos-open-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
        catch (OpenApiException ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final AbstractOperate operate = (AbstractOperate)args.getSource();
        // A certificate is written out only when CertUtil returns a non-empty value that the
        // platform encrypter reports as encrypted. It is decoded, saved as a text file and
        // downloaded with a name like cert_<current millis>.txt.
        if (EncryptStrategyEditPlugin.OP_DOWNLOADCERT.equals(operate.getOperateKey())) {
            final ThirdAppEditDto thirdAppEditDto = JSON.parseObject((String)this.getModel().getValue("thirdAppModel"), ThirdAppEditDto.class);
            if (thirdAppEditDto.getId() == null || thirdAppEditDto.getId() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先执行保存操作。", "OpenApi3rdappsPlugin_9", "bos-open-formplugin", new Object[0]));
                return;
            }
            try {
                final String bosOpenCert = CertUtil.createBosOpenCert(thirdAppEditDto.getId());
                if (StringUtils.isNotEmpty(bosOpenCert)) {
                    if (EncrypterFactory.getEncrypter().isEncrypted(bosOpenCert)) {
                        final String decode = EncrypterFactory.getEncrypter().decode(bosOpenCert);
                        final String fp = ExportUtil.createTxt(decode);
                        final String fileName = String.format("cert_%s.txt", System.currentTimeMillis());
                        ExportAndDownloadUtil.download(this.getView(), fp, fileName);
                    }
                }
            }
            catch (Exception e) {
                EncryptStrategyEditPlugin.log.error("download cert error", e);
                this.getView().showErrorNotification(e.getMessage());
            }
        }
        else if (EncryptStrategyEditPlugin.OP_REBUILDCERT.equals(operate.getOperateKey())) {
            // The callback id "rebuild_confirm" is the one confirmCallBack matches, so the
            // certificate is only regenerated after the user answers Yes to this warning.
            this.getView().showConfirm(ResManager.loadKDString("重新生成证书后，将影响所有加密API的请求业务内容和响应内容的加解密，OPENAPI加解密均会即时使用更新的证书。请确保所有加密接口重新调试并能正常使用。", "OpenApi3rdappsPlugin_14", "bos-open-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("rebuild_confirm"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt)
    {
        // Closing any child form opened from this dialog also closes the dialog itself.
        super.closedCallBack(evt);
        this.getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        final String eventId = event.getCallBackId();
        // The id is compared ignoring case; answering No, or any other callback, does nothing.
        if ("rebuild_confirm".equalsIgnoreCase(eventId) && event.getResult() == MessageBoxResult.Yes) {
            final ThirdAppEditDto thirdAppEditDto = JSON.parseObject((String)this.getModel().getValue("thirdAppModel"), ThirdAppEditDto.class);
            try {
                // A false result and a thrown exception both end in an error notification; only
                // the exception case includes the cause message.
                final boolean newBosOpenCert = CertUtil.createNewBosOpenCert(thirdAppEditDto.getId());
                if (newBosOpenCert) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("生成证书成功。", "OpenApi3rdappsPlugin_16", "bos-open-formplugin", new Object[0]));
                }
                else {
                    this.getView().showErrorNotification(ResManager.loadKDString("生成证书失败。", "OpenApi3rdappsPlugin_17", "bos-open-formplugin", new Object[0]));
                }
            }
            catch (Exception e) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("生成证书失败,失败原因：%1$s。", "OpenApi3rdappsPlugin_15", "bos-open-formplugin", new Object[0]), e.getMessage()));
            }
        }
    }
}
