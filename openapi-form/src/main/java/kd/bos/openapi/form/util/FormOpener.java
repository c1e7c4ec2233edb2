/*
 * Helpers for opening child forms from a form plugin and for showing error notifications.
 * getFormShowParameter builds a modal FormShowParameter, setting caption, custom params and a
 * close callback to the plugin only when each is non-null. showForm opens that parameter
 * unchanged. showApiTestForm switches it to open inside the flex_test panel of the current view,
 * after making that panel visible.
 */
package kd.bos.openapi.form.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.util.DataUtil;

/**
 * 打开子表单与显示错误信息
 */
public class FormOpener {

    /**
     * The form opened by showApiTestForm and the container key it is placed in.
     */
    private static final String TEST_FORM = "openapi_testapi_l";
    private static final String TEST_PANEL = "flex_test";

    /**
     * 模态打开；actionId 不为空时关闭后回调插件的 closedCallBack
     */
    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId) {
        plugin.getView().showForm(getFormShowParameter(plugin, formId, caption, params, actionId));
    }

    /**
     * 在当前表单的面板 flex_test 中打开接口测试表单，关闭时回调的 actionId 默认为该表单编码
     */
    public static void showApiTestForm(AbstractFormPlugin plugin, String caption, Map<String, Object> params, String actionId) {
        // A null actionId falls back to the form id, so the test form always gets a close
        // callback, reported with actionId openapi_testapi_l in that case.
        FormShowParameter parameter = getFormShowParameter(plugin, TEST_FORM, caption, params, actionId == null ? TEST_FORM : actionId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(TEST_PANEL);
        // The panel is made visible before the form is shown into it.
        plugin.getView().setVisible(Boolean.TRUE, TEST_PANEL);
        plugin.getView().showForm(parameter);
    }

    /**
     * 模态打开的参数，调用方可再修改打开方式
     */
    public static FormShowParameter getFormShowParameter(AbstractFormPlugin plugin, String formId, String caption,
                                                         Map<String, Object> params, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (caption != null) {
            parameter.setCaption(caption);
        }
        if (params != null) {
            parameter.setCustomParams(params);
        }
        if (actionId != null) {
            // Without an actionId no callback is set, so the plugin is not told when the form
            // closes.
            parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    public static void showErrorMessage(IFormView view, Throwable e) {
        view.showErrorNotification(DataUtil.getMessage(e));
    }

    public static void showErrorMessage(IFormView view, String title, String message) {
        // Joined with a full-width colon, e.g. title Save and message failed show "Save：failed"; a
        // null part appears as "null".
        view.showErrorNotification(title + "：" + message);
    }
}
