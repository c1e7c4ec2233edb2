/*
 * Runs the script typed in "script_code" when the "execute" operation finishes, and writes the
 * outcome into "script_result". Expression scripts are evaluated with an empty variable map. Other
 * scripts are compiled and run with a 60000 ms timeout. A CharSequence result is shown as-is, and
 * any other result as JSON. In the production environment the execute control is disabled once
 * data is bound.
 */
package kd.bos.openapi.form.plugin.script;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Json2;
import kd.bos.openapi.base.script.OpenApiScript;
import kd.bos.openapi.base.script.OpenApiScriptUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.SysUtil;

/**
 *  脚本调试界面
 * 
 */
public class OpenApiScriptDebugPlugin extends AbstractFormPlugin {

    private static final String EXECUTE = "execute";
    private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";

    /**
     *  生产环境禁止执行
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (SysUtil.isProdEnv()) {
            this.getView().setEnable(Boolean.FALSE, EXECUTE);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        if (EXECUTE.equals( event.getOperateKey())) {
            CodeEdit scriptCode = this.getView().getControl("script_code");
            String script =  D.s(scriptCode.getText());
            // An empty script stops here with a notice, so nothing is compiled or run.
            if (StringUtil.isEmpty(script)) {
                this.getView().showTipNotification(ResManager.loadKDString("脚本为空。", "OpenApiScriptDebugPlugin_0", BOS_OPEN_FORMPLUGIN, new Object[0]));
                return;
            }
            CodeEdit scriptResult = this.getView().getControl("script_result");
            try{
                Object result;
                if (OpenApiScriptUtil.isExprScript(script)) {
                    result = OpenApiScriptUtil.handleExpr(script, Collections.emptyMap());
                } else {
                    OpenApiScript openApiScript = OpenApiScript.compile(script);
                    // 调试执行的脚本，设置执行时间为60s
                    openApiScript.setTimeout(60000);
                    result = openApiScript.eval();
                }
                // Text results are shown raw rather than JSON-quoted; for example, the string abc
                // appears as abc, while a map appears as a JSON object.
                String json = result instanceof CharSequence? result.toString() : Json2.toString(result);
                scriptResult.setText(json);
                this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "OpenApiScriptDebugPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]));

            } catch (Exception e) {
                // Any exception from compiling or running the script is written to the result box
                // as text, and a failure notice is shown.
                scriptResult.setText(DataUtil.toString(e));
                this.getView().showTipNotification(ResManager.loadKDString("执行失败。", "OpenApiScriptDebugPlugin_2", BOS_OPEN_FORMPLUGIN, new Object[0]));
            }
        }
    }
}
