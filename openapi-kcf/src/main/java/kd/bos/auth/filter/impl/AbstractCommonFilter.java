/*
 * Base for the authentication filters, giving them two ways to look up a request parameter in the
 * current OpenApiAuthContext. The header value wins, and an empty or missing header falls back to
 * the context map or to the URL query map.
 */
package kd.bos.auth.filter.impl;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;

public class AbstractCommonFilter {
    private static final Log log = LogFactory.getLog(AbstractCommonFilter.class);
    
    /*
     * 1. paramName可能是OpenApiAuth、auth_type等
     * 2. 先从 Header 中获取，如果header中没有，就从上下文 Map 中获取
     */
    protected String getParamsFromHeaderAndMap(String paramName) {
	Map<String, Object> requestMap = OpenApiAuthContext.getContext().getContextMap();
	String paramValue = OpenApiAuthContext.getContext().getHeaders().get(paramName);
	if (StringUtil.isEmpty(paramValue)) {
	    // The context map holds Object values, so a non-String entry under this name makes the
	    // cast throw ClassCastException.
	    paramValue = (String)requestMap.get(paramName);
	}
	return paramValue;
    }

    /*
     * 1. paramName可能是OpenApiAuth、auth_type等
     * 2. 先从 Header 中获取，如果header中没有，就从 URL 查询参数中获取
     */
    protected String getParamsFromHeaderAndQuery(String paramName) {
	String paramValue = OpenApiAuthContext.getContext().getHeaders().get(paramName);
	if (StringUtil.isEmpty(paramValue)) {
	    paramValue = OpenApiAuthContext.getContext().getQueryMap().get(paramName);
	}
	return paramValue;
    }

}
