/*
 * Reads an incoming open API HTTP request into the shared OpenApiContext and later hands it back
 * as a parameter map. processParameter handles language, path variables, then exactly one of
 * multipart, form/query or raw-body parsing, storing values as context parameters or data.
 * getRequestParameter reads what processParameter stored, so it must run afterwards: a parsed body
 * under "Request.Arg0" wins, otherwise the whole context map is reshaped. getOpenApiRequest wraps
 * that map with the URL, query string, headers and service data. A MockHttpServletRequest bypasses
 * all parsing and supplies its own data.
 */
package kd.bos.openapi.kcf.context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.ApiUriModel;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.HttpParameterUtil;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.common.util.ParamCaseInsensitiveUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.XmlJsonUtil;
import kd.bos.openapi.common.wsdl.SoapUtil;
import kd.bos.openapi.kcf.mock.MockHttpServletRequest;
import kd.bos.openapi.kcf.utils.ApiPluginRpcHelper;
import kd.bos.openapi.kcf.utils.ApiStreamUtil;
import kd.bos.openapi.kcf.utils.ApiUtil;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 获取参数辅助类
 */
public class ParameterHelper {
	
	/**
	 * 获取请求参数
	 * 
	 * @return
	 */
	public static Map<String, Object> getRequestParameter() {
		try {
			// Mock requests return their data as is, without path variables merged in.
			if (OpenApiContext.getRequest() instanceof MockHttpServletRequest) {
				return ((MockHttpServletRequest) OpenApiContext.getRequest()).getData();
			}
			Map<String, Object> requestData = null;
			// getInputStreamContent stores the parsed body under this key; a plain string body is
			// wrapped as {"data": body}.
			Object requestParaData = OpenApiContext.contextMap().get("Request.Arg0");
			if (requestParaData instanceof String) {
				requestData = new HashMap<String, Object>(1);
				requestData.put("data", requestParaData);
			} else {
				requestData = (Map<String, Object>) requestParaData;
			}

			// OPERATION services expect arguments nested under a "data" node, so path variables
			// are merged straight into a body map only for other service types.
			boolean includeDataNode = OpenApiContext.getOpenApiData().getApiServiceType() == ApiServiceType.OPERATION;
			if (requestData != null && !includeDataNode) {
				// putAll changes the map object held in the context, not a copy.
				requestData.putAll(getPathVariableValues());
			}

			// No body was parsed, so path variables are written into context data first and then
			// become part of the context map reshaped below.
			if (requestData == null) {
				Map<String, String> pathVariableValues = getPathVariableValues();
				for (Entry<String, String> entry : pathVariableValues.entrySet()) {
					OpenApiContext.setData(entry.getKey(), entry.getValue());
				}
				if (includeDataNode) {
					// For example, a context of {pageNo, name} becomes {pageNo:
					// DataUtil.i(pageNo), data: {name}}.
					requestData = getQueryParameter(OpenApiContext.contextMap());
				} else {
					requestData = getQueryParaWithoutDataNode(OpenApiContext.contextMap());
				}
			}
			return requestData;
		} catch (Exception ex) {
			// Any failure, including a ClassCastException from a body that is neither String nor
			// Map, is reported as a bad request.
			throw new OpenApiException(ex, ApiErrorCode.HTTP_BAD_REQUEST,
					"An error occurred while getting the request parameters: " + ex.getMessage());
		}
	}
	
	/**
	 * 处理请求参数
	 */
	public static void processParameter() {
		try {
			HttpServletRequest request = OpenApiContext.getRequest();
			if (OpenApiContext.getRequest() instanceof MockHttpServletRequest) {
				return;
			}
			// Under the servlet rules the encoding must be set before parameters or the body are
			// first read, or it has no effect on their decoding.
			request.setCharacterEncoding(ApiStreamUtil.getAcceptCharset().displayName());
			String headerLang = request == null ? "" : request.getHeader("Accept-Language");
			if (StringUtil.isNotEmpty(headerLang)) {
				// The Accept-Language header, when present, sets the language of the current
				// request context.
				RequestContext.get().setLang(Lang.from(headerLang));
			}

			// Path variables are added before the body so later branches run on top of them.
			if (ApiDataUtil.isPathVarUrl(request)) {
				getPathVarContent(request);
			}

			// Multipart is checked first; GET or form-urlencoded requests use the parameter API;
			// anything else is read as a raw body.
			if (ServletFileUpload.isMultipartContent(request)) {
				getMultipartContent(request);
			} else if (isCommmonParameter(request)) {
				getFormContent(request);
			} else {
				getInputStreamContent(request);
			}
		} catch (Exception ex) {
			throw new OpenApiException(ex, ApiErrorCode.HTTP_BAD_REQUEST,
					"An error occurred while getting the request parameters: " + ex.getMessage());
		}

	}

	/**
	 * 获取URL中的参数
	 * 
	 * @return
	 */
	private static Map<String, String> getPathVariableValues() {
		ApiUriModel apiUriModel = OpenApiContext.getOpenApiData().getApiUriModel(); 
		if (apiUriModel != null && apiUriModel.isPathVariable()) {
			// Values are matched from the context URL against the API's URI pattern; non-pattern
			// APIs get an empty map.
			return apiUriModel.getMatchValues(OpenApiContext.getContext().getUrl());
		}
		return Collections.<String, String> emptyMap();
	}

	/**
	 * 带路径参数的url
	 * 
	 * @param request
	 */
	public static void getPathVarContent(HttpServletRequest request) {
		String pathStr = ApiDataUtil.getPathVarString(request);
		if (!StringUtil.isEmpty(pathStr)) {
			// Each extracted path pair becomes a context parameter; a null map adds nothing.
			Map<String, String> map = ApiDataUtil.getPathVarMap(pathStr);
			if (map != null) {
				for (Entry<String, String> entry : map.entrySet()) {
					OpenApiContext.addParameter(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Request.* 常规请求 不需要解析xml/json
	 * 
	 * @param request
	 * @throws Exception
	 */
	public static void getFormContent(HttpServletRequest request) throws Exception {
		Enumeration<?> paramNames = request.getParameterNames();
		if ("GET".equalsIgnoreCase(request.getMethod())) {
			// For GET the raw query string is kept as the input parameter alongside the split
			// values.
			OpenApiContext.setInputParameter(request.getQueryString());
		}
		while (paramNames.hasMoreElements()) {
			String fieldName = (String) paramNames.nextElement();
			String[] fieldValues = request.getParameterValues(fieldName);
			// A field with no values is skipped; one value is stored as a String, several as the
			// String array.
			if (CollectionUtil.isEmpty(fieldValues)) {
				continue;
			}
			if (fieldValues.length == 1) {
				String fieldValue = fieldValues[0];
				OpenApiContext.addParameter(fieldName, fieldValue);
			} else {
				OpenApiContext.addParameter(fieldName, fieldValues);
			}
		}
	}

	/**
	 * 输入流接收
	 * 
	 * @param request
	 * @throws Exception
	 */
	public static void getInputStreamContent(HttpServletRequest request) throws Exception {
		String str;
		StringBuilder sb = new StringBuilder();
		InputStream is = request.getInputStream();
		InputStreamReader isr = new InputStreamReader(is, ApiStreamUtil.getAcceptCharset());
		BufferedReader br = new BufferedReader(isr);
		// readLine drops the original line ending, so every line, the last included, gets CRLF
		// appended: "a\nb" becomes "a\r\nb\r\n".
		while ((str = br.readLine()) != null) {
			sb.append(str);
			sb.append("\r\n");
		}
		String data = sb.toString();
		// The raw text is saved before parsing, so it is kept even when parsing throws.
		OpenApiContext.setInputParameter(data);
		Object paraValue = getXMLJsonData(data);
		// A null result leaves "Request.Arg0" unset, so getRequestParameter falls back to the
		// context map.
		if (paraValue != null) {
			OpenApiContext.addParameter("Request.Arg0", paraValue);
		}
	}

	/**
	 * 文件
	 * 
	 * @param request
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static void getMultipartContent(HttpServletRequest request) throws Exception {
		DiskFileItemFactory diskFilefactoy = new DiskFileItemFactory();
		ServletFileUpload sfu = new ServletFileUpload(diskFilefactoy);
		List<FileItem> list = sfu.parseRequest(request);
		Iterator<FileItem> iterator = list.iterator();
		try {
			while (iterator.hasNext()) {
				FileItem fileItem = iterator.next();
				fileItem.getFieldName();
				if (fileItem.isFormField()) {
					// Form fields are decoded with the request charset set in processParameter, or
					// the item default when none is set.
					String charset = request.getCharacterEncoding();
					String value = charset != null ? fileItem.getString(charset) : fileItem.getString();
					OpenApiContext.addParameter(fileItem.getFieldName(), value);
				} else {
					// Only file parts with a non-empty file name are kept, stored as context data
					// rather than as parameters.
					if (StringUtil.isNotEmpty(fileItem.getName())) {
						byte[] fileData = ApiStreamUtil.getBytesByFileItem(fileItem);
						OpenApiFile fileInfo = new OpenApiFile(fileItem.getName(), fileItem.getContentType(), false,
								fileData);
						OpenApiContext.setData(fileItem.getFieldName(), fileInfo);
					}
				}
			}
		} finally {
			// Runs even when handling an item fails, so every parsed item's storage is released.
			for (FileItem item : list) {
				item.delete();
			}
		}
	}

	/**
	 * 获取在url后添加参数和application/x-www-form-urlencoded方式提交的参数
	 * 
	 * @param request
	 * @return
	 */
	public static boolean isCommmonParameter(HttpServletRequest request) {
		// GET counts as common regardless of content type; otherwise a missing Content-Type yields
		// "" and so false.
		if ("GET".equalsIgnoreCase(request.getMethod())) {
			return true;
		}
		return getHeader(request, "Content-Type").startsWith("application/x-www-form-urlencoded");
	}
	
	/**
	 * 获取请求头
	 * 
	 * @param request
	 * @param key
	 * @return
	 */
	private static String getHeader(HttpServletRequest request, String key) {
		// Never returns null, so callers can call string methods on the result directly.
		if (request == null) {
			return "";
		}
		String value = request.getHeader(key);
		return value == null ? "" : value;
	}

	/**
	 * 获取参数(参数不进入data节点)
	 * 
	 * @param requestData
	 * @return
	 */
	public static Map<String, Object> getQueryParaWithoutDataNode(Map<String, Object> requestData) {

		// Shallow copy: values are shared with the source map.
		Map<String, Object> para = new HashMap<String, Object>(requestData.size());
		for (Entry<String, Object> entry : requestData.entrySet()) {
			para.put(entry.getKey(), entry.getValue());
		}
		return para;
	}

	/**
	 * 获取参数(参数进入data节点)
	 * 
	 * @param requestData
	 * @return
	 */
	public static Map<String, Object> getQueryParameter(Map<String, Object> requestData) {
		Map<String, Object> para = new HashMap<String, Object>();
		Map<String, Object> data = new HashMap<String, Object>();
		para.put("data", data);
		for (Entry<String, Object> entry : requestData.entrySet()) {
			// Only the exact keys "pageNo" and "pageSize" stay at the top level; every other key
			// goes under "data".
			if (entry.getKey().equals("pageNo")) {
				para.put("pageNo", DataUtil.i(entry.getValue()));
			} else if (entry.getKey().equals("pageSize")) {
				para.put("pageSize", DataUtil.i(entry.getValue()));
			} else {
				data.put(entry.getKey(), entry.getValue());
			}
		}
		return para;
	}
	
	/**
	 * 获取http头
	 * @param request
	 * @return
	 */
	public static Map<String, String> getHttpHeaders(HttpServletRequest request) {
		Map<String, String> headers = new HashMap<String, String>(16);
		Enumeration<?> headerNames = request.getHeaderNames();
		if (headerNames != null) {
			while (headerNames.hasMoreElements()) {
				String headerName = (String) headerNames.nextElement();
				// A header name is lowercased only when its lowercased form is a case-insensitive
				// key; names equal apart from case then share one entry, the last read winning.
				if (ParamCaseInsensitiveUtil.isCaseInsensitiveKey(headerName.toLowerCase(Locale.ENGLISH))) {
					headerName = headerName.toLowerCase(Locale.ENGLISH);
				}
				headers.put(headerName, request.getHeader(headerName));
			}
		}
		return headers;
	}
	
	/**
	 * 回写头部
	 * @param response
	 * @param headers
	 */
	public static void setResponseHeaders(HttpServletResponse response, Map<String, String> headers) {
		// A null map sets nothing; setHeader replaces any existing value for the same name.
		if (headers != null) {
			for (Entry<String, String> header : headers.entrySet()) {
				response.setHeader(header.getKey(), header.getValue());
			}
		}
	}
	
	/**
	 * 获取请求数据
	 * @return
	 */
	public static OpenApiRequest<Map<String, Object>> getOpenApiRequest() {
		// Depends on processParameter having filled the context first.
		Map<String, Object> reqData = getRequestParameter();
		OpenApiContext.getContext().getUrl();
		String requestUrl = OpenApiContext.getRequest().getRequestURL().toString();
		// The query string is split again here, independent of how the body was parsed.
		Map<String, String> queryStringMap = HttpParameterUtil.getQueryStringMap(OpenApiContext.getRequest().getQueryString());
		Map<String, String> reqHeaders = ParameterHelper.getHttpHeaders(OpenApiContext.getRequest());
		OpenApiData openApiData = OpenApiContext.getOpenApiData();
		ServiceApiData serviceApiData = ApiUtil.getServiceApiData(openApiData);
		return new OpenApiRequest<Map<String, Object>>(
				requestUrl,
				queryStringMap, serviceApiData, reqData, reqHeaders);
	}
	
	/**
	 * 转换请求数据
	 * @param objValue
	 * @return
	 */
	private static Object getXMLJsonData(String objValue) {
		Object result = null;
		try {
			// Request JSON ; XML
			String contentType = OpenApiContext.getRequest() == null ? ""
					: OpenApiContext.getRequest().getHeader("Content-Type");
			String deserializerPlugin = null;
			if (OpenApiContext.getOpenApiData() != null) {
				deserializerPlugin = OpenApiContext.getOpenApiData().getDeserializerPlugin();
			}
			// A deserializer plugin takes priority over every content-type rule below.
			if (deserializerPlugin != null) {
				result = ApiPluginRpcHelper.deserializer(OpenApiContext.getOpenApiData().getAppId(),
						deserializerPlugin, objValue, contentType);
			} else if (StringUtil.isEmpty(contentType)) {
				// A missing Content-Type is treated as JSON.
				result = OpenJsonUtil.fromJson(objValue);
			} else if (ApiUtil.isContentType("application/json", contentType)) {
				result = OpenJsonUtil.fromJson(objValue);
			} else if (ApiUtil.isContentType("application/xml", contentType)
					|| (ApiUtil.isContentType("text/xml", contentType) && !SoapUtil.isSoapBody(objValue))) {
				result = XmlJsonUtil.documentToJSONObject(objValue, getReqMultiValueParams(), false);
				// XML requests also set the response Accept header to XML.
				setReponseAcceptType("application/xml");
			} else if (ApiUtil.isContentType("text/xml", contentType)
					|| ApiUtil.isContentType("application/soap+xml", contentType)) {
				// soap报文
				result = SoapUtil.readSoapToJson(objValue, getReqMultiValueParams());
			} else {
				// Unrecognised content types keep the raw string, which getRequestParameter wraps
				// under "data".
				result = objValue;
			}

		} catch (Exception ex) {
			// Parser or plugin failures surface as a bad request naming invalid JSON/XML.
			throw new OpenApiException(ex, ApiErrorCode.HTTP_BAD_REQUEST, "JSON/XML data is invalid - " + ex.getMessage());
		}
		return result;
	}
	
	/**
	 * 设置返回类型
	 * @param acceptType
	 */
	private static void setReponseAcceptType(String acceptType) {
		HttpServletResponse reponse = OpenApiContext.getResponse();
		// No response in the context means the header is not set.
		if (reponse != null) {
			reponse.setHeader("Accept", acceptType);
		}
	}
	
	/**
	 * 多次出现参数
	 * @return
	 */
	private static Set<String> getReqMultiValueParams() {
		if (OpenApiContext.getOpenApiData() != null) {
			String url = OpenApiContext.getOpenApiData().getUrl();
			// Names of parameters that may repeat are looked up by the API URL so the XML and SOAP
			// converters can treat them as multi-valued.
			return OpenApiDataServiceFactory.getOpenApiDataService().getReqMulValParams(url);
		}
		// Without open API data the converters receive null instead of a set.
		return null;
	}
	
}
