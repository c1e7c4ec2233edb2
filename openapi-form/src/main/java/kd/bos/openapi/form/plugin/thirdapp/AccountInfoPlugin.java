/*
 * Shows account details: after the data is created, the accountid and tenantid labels are filled
 * from the custom parameters accountId and tenantId that the opening form passed in.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 访问策略-账户信息
 */
public class AccountInfoPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter billShowParameter = this.getView().getFormShowParameter();
        //获取账户id
        Label accountId = (Label) this.getControl("accountid");
        // The parameter is cast to String, so the caller must pass a String or leave it unset.
        accountId.setText((String)billShowParameter.getCustomParam("accountId"));
        //获取租户id
        Label tenantId = (Label) this.getControl("tenantid");
        tenantId.setText((String)billShowParameter.getCustomParam("tenantId"));
    }



}
