// Stand-in for the host platform: reads the show parameter a closed form returned to its parent.
package kd.bos.form.plugin.utils;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;

public class FormShowParameterUtils {

    /** The BaseShowParameter returned, or null when the form returned none. */
    public static BaseShowParameter getFormShowParameter(ClosedCallBackEvent event) {
        Object data = event.getReturnData();
        return data instanceof BaseShowParameter ? (BaseShowParameter) data : null;
    }
}
