/*
 * Lets a user send a sample request to an OpenAPI endpoint from a test form and shows the
 * response. afterCreateNewData reads the custom parameters preData, preUrl and isGetMethod and
 * builds the target URL into the url_text field: for GET it adds a query string and fills path
 * placeholders, and for POST it fills the jsoncode editor with pretty JSON. propertyChanged
 * rebuilds the request body when the protocol field changes. Clicking send gets an access token,
 * then testApi checks the URL against the current domain and sends a GET or POST. The status,
 * message, traceId and body are then shown in the form's editors.
 */
package kd.bos.openapi.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.RestSoapType;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.PathVariableUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.openapi.common.util.XmlUtil;
import kd.bos.openapi.common.wsdl.SoapUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class OpenApiTestApiPlugin extends AbstractFormPlugin {
	/**
	 * The Constant log.
	 */
	private final static Log log = LogFactory.getLog(OpenApiTestApiPlugin.class);

	/**
	 * 采样数据(request)
	 */
	private final static String PRE_DATA = "preData";

	/**
	 * URL采集地址(require)
	 */
	private final static String PRE_URL = "preUrl";

	/**
	 * 是否为get请求(require)
	 */
	private final static String IS_GET_METHOD = "isGetMethod";

	// 超时时间
	private static final Integer TIME_OUT = 60 * 1000;

	/**
	 * Protocol keys are compared case-insensitively with the model's protocol value in getReqStr
	 * and getHeaderValue; JSON_2 is used whenever protocol is null.
	 */
	public static final String JSON_2 = "json";
	public static final String XML = "xml";
	public static final String SOAP_1_1 = "soap1_1";
	public static final String SOAP_1_2 = "soap1_2";
	/** 令牌 */
	public static final String ACCESSTOKEN = "accessToken";
	/**
	 * Registered in registerListener; click acts only on the "send" key.
	 */
	private String[] buttons = new String[] { "send" };

	/**
	 * getReqStr reads these two custom parameters through the same literal keys rather than
	 * through these constants.
	 */
	public static final String INPUTPARAM = "wsinputparam";// webService参数
	public static final String NAMESPACE = "namespace";// webService参数

	/**
	 * Resource project name passed to every ResManager.loadKDString call in this class.
	 */
	private final static String BOS_FORM_BUSINESS = "bos-form-business";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(buttons);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (key.equals("send")) {
			FormShowParameter parameter = getView().getFormShowParameter();
			// Text in the editor takes precedence, so user edits are what gets sent; the PRE_DATA
			// custom parameter is used only when getText returns null.
			CodeEdit jsonCode = (CodeEdit) getView().getControl("jsoncode");
			// 直接读取页面的请求数据值，允许修改后再重新请求
			Object preData = jsonCode.getText() != null ? jsonCode.getText() : parameter.getCustomParam(PRE_DATA);
			boolean isGetMethod = DataUtil.x(parameter.getCustomParam(IS_GET_METHOD));

			CodeEdit edit = (CodeEdit) getView().getControl("jsonresult");
			CodeEdit messageEdit = (CodeEdit) getView().getControl("jsonmessage");

			CloseableHttpResponse response = null;
			CloseableHttpClient httpClient = null;
			try {
				OpenApiTestUtil util = new OpenApiTestUtil();
				// If the token map has no access_token, its "request" entry is put into the error
				// text; the second and third placeholders receive the literal two-character
				// sequences \r and \n.
				Map<String, Object> map = util.getAccessTokenByAppId();
				if (null == map.get("access_token")) {
					throw new KDBizException(String
							.format(ResManager.loadKDString("未经授权的访问，请启用第三方应用“openapi_unittest”。%1$s %2$s详细信息：%3$s",
									"OpenApiTestApiPlugin_6",BOS_FORM_BUSINESS,new Object[0]),"\\r","\\n",map.get("request")));
				}
				// This client is used by doPost and closed in the finally block; doGet ignores it
				// and creates its own.
				httpClient = HttpClientBuilder.create().build();
				response = testApi(httpClient, parameter, preData, isGetMethod, map.get("access_token").toString());
				if (response == null) {
					throw new KDBizException(ResManager.loadKDString("接口异常。","OpenApiTestApiPlugin_0",BOS_FORM_BUSINESS,new Object[0]));
				}
				// The response must carry a traceId header; if it is absent, the array access
				// throws and the catch below shows that exception's message.
				String traceId = response.getHeaders("traceId")[0].getElements()[0].getName();
				// Reading the entity here works for GET as well, because doGet buffered the body
				// before closing its own client.
				String result = EntityUtils.toString(response.getEntity());

				// Any status below 400, including redirect codes, counts as success.
				if (response.getStatusLine().getStatusCode() < 400) {
					getView().showSuccessNotification(ResManager.loadKDString("调用成功。","OpenApiTestApiPlugin_1",BOS_FORM_BUSINESS,new Object[0]));
				} else {
					String msg = String.format(ResManager.loadKDString("调用失败 - %1$s。","OpenApiTestApiPlugin_7",BOS_FORM_BUSINESS,new Object[0]), result);
					getView().showErrorNotification(msg);
				}
				// 返回结果处理
				JSONObject jsonObject = null;
				try {
					// A body that is not a JSON object, such as an array or plain text, fails here
					// and is only logged, so jsonObject stays null and the header branch below is
					// used.
					jsonObject = (JSONObject) JsonUtil.parseJson(result);
				} catch (Exception ex) {
					log.info(ResManager.loadKDString("测试API时，返回结果不是json对象 ","OpenApiTestApiPlugin_3",BOS_FORM_BUSINESS,new Object[0]) + ex);
				}
				// A "message" field in the body, from a business or service error, takes priority
				// over the OpenApi-Message header.
				if (jsonObject != null && jsonObject.get("message") != null) {
					// 业务异常或服务异常处理
					String stack = jsonObject.get("message").toString();
					messageEdit.setText(stack.concat("\n").concat(traceId));
				} else {
					Header header = response.getFirstHeader("OpenApi-Message");
					String message = "";
					if (header != null) {
						message = header.getValue();
						// Splits a flattened stack trace so that each frame is on its own line,
						// e.g. "Err  at  A  at  B" becomes "Err\n  at A\n  at B".
						message = message.replace("  at  ", "\n  at ");
					}
					messageEdit.setText(message.concat("\n").concat("traceId:" + traceId));
				}
				// 更新结果
				edit.setText(result);
			} catch (Exception e) {
				// On any failure the result editor shows the exception message instead of a
				// response body.
				edit.setText(e.getMessage());
				String msg = String.format(ResManager.loadKDString("调用失败 - %1$s。","OpenApiTestApiPlugin_7",BOS_FORM_BUSINESS,new Object[0]), e.getMessage());
				getView().showErrorNotification(msg);
			} finally {
				IOUtil.closeQuietly(response);
				IOUtil.closeQuietly(httpClient);
			}
		}

	}

	@Override
	public void afterCreateNewData(EventObject eventObject) {
		super.afterCreateNewData(eventObject);
		try {
			FormShowParameter parameter = getView().getFormShowParameter();
			// PRE_DATA is expected to be a JSON string; afterCreateNewData parses it again from
			// the custom parameter each time it runs.
			Object preData = JsonUtil.parseJson((String) parameter.getCustomParam(PRE_DATA));
			boolean isGetMethod = DataUtil.x(parameter.getCustomParam(IS_GET_METHOD));
			String urlCosmic = UrlService.getDomainContextUrl();
			// The collected path gets the "/kapi" prefix, e.g. "/v2/x/{id}" becomes
			// "/kapi/v2/x/{id}".
			String preUrl = "/kapi" + parameter.getCustomParam(PRE_URL);
			Label meth = (Label)getControl("httpmethod");
			Label url = (Label) this.getControl("url");
			// 之前采集的API是GET请求(@HttpGet)时，隐藏消息协议、请求数据text区块，显示URL区块
			if (isGetMethod) {
				this.getView().setVisible(Boolean.FALSE, "flexpanelap3","protocol");
				this.getView().setVisible(Boolean.TRUE, "url_text");
				meth.setText("GET");
				// 获取GET请求参数map
				Map<String, Object> getDataMap = this.getMethodData(preData);
				// ""值的orderBy丢弃掉
				if ("".equals(getDataMap.get("orderBy")))
					getDataMap.remove("orderBy");
				/* 判断URL中是否有占位符（/xxxx/{xxx}），有的话直接替换占位符，不用拼接参数 */
				StringBuilder sb = new StringBuilder();
				// Map order is not guaranteed. Trace with entries select=[f1,f2], id=5, name=a and
				// preUrl "/kapi/x/{id}": select adds "select=f1&select=f2", id drops the '&' just
				// added and turns the path into "/kapi/x/5", and name adds "&name=a".
				for (Map.Entry<String, Object> entry : getDataMap.entrySet()) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					// 处理类似select字段，它的value已经是JSONArray数组，只需要遍历+拼接即可
					Object value = entry.getValue();
					// Array values become repeated key=value pairs; the first has no leading '&'
					// because the separator was already added above.
					if (value instanceof JSONArray) {
						JSONArray valArray = (JSONArray) value;
						for (int i = 0; i < valArray.size(); i++) {
							sb.append((i == 0) ? "" : '&').append(entry.getKey()).append('=').append(valArray.get(i));
						}
						continue;
					}
					String key = entry.getKey();
					String pathvariable = "{" + key + "}";
					// A key that matches a placeholder goes into the path instead of the query
					// string.
					if (preUrl.contains(pathvariable)) {
						if (sb.length() > 0) {
							// Removes the '&' added at the top of this iteration, so the query
							// string never gets a doubled or trailing separator.
							sb.replace(sb.length() - 1, sb.length(), "");
						}
						preUrl = preUrl.replace(pathvariable, String.valueOf(value));
					} else {
						sb.append(key).append('=').append(value);
					}
				}
				// A '?' is added only when at least one query pair exists.
				if (StringUtil.isNotEmpty(sb.toString())) {
					sb.insert(0, '?');
				}
				// The final URL is domain context URL + "/kapi" path + optional query string.
				sb.insert(0, preUrl);
				sb.insert(0, urlCosmic);
				String json = sb.toString().trim();
				// testApi later reads url_text as the request target; the same URL is also kept in
				// the page cache under "GetUrl".
				this.getModel().setValue("url_text", json);
				this.getPageCache().put("GetUrl", json);
				Container con = (Container) getControl("splitpanelap");
				con.setCollapse(true);
			} else { // 之前采集的API是POST请求(@HttpPost)时，显示消息协议、请求数据text区块，隐藏URL区块
				this.getView().setVisible(Boolean.TRUE,"protocol","url_text");
				this.getView().setVisible(Boolean.FALSE,"flexpanelap3");
				CodeEdit jsonCode = (CodeEdit) getView().getControl("jsoncode");
				// When preData is null, the editor keeps its current text.
				if (preData != null) {
					String json = JSON.toJSONString(preData,SerializerFeature.PrettyFormat,
							SerializerFeature.WriteMapNullValue, // 输出空置字段
							SerializerFeature.WriteDateUseDateFormat);
					jsonCode.setText(json);
				}
				//校验一下url是不是带路径变量
				

				String urlvalue=urlCosmic+preUrl;
				// Placeholders are filled from the same merged map that GET uses, but the values
				// stay in the JSON body as well; a non-Map preData makes getMethodData throw, and
				// that error is shown by the catch below.
				if (PathVariableUtil.isPathVariableUri(urlvalue)) {
					// 获取POST请求参数map
					Map<String, Object> getDataMap = this.getMethodData(preData);
					// 用参数值替换路径变量
					for (Map.Entry<String, Object> entry : getDataMap.entrySet()) {
						Object value = entry.getValue();
						String key = entry.getKey();
						String pathvariable = "{" + key + "}";
						if (urlvalue.contains(pathvariable)) {
							urlvalue = urlvalue.replace(pathvariable, String.valueOf(value));
						}
					}
				}
				
				this.getModel().setValue("url_text", urlvalue);
				meth.setText("POST");
			}
		}catch(KDException e) {
			// KDException messages appear as a notification; any other exception goes through
			// FormOpener.showErrorMessage.
			this.getView().showErrorNotification(e.getMessage());
		}catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The send button is disabled whenever SysUtil.isProdEnv() returns true.
		if (SysUtil.isProdEnv()) {
			this.getView().setEnable(Boolean.FALSE, "send");
		}
	}


	/**
	 * propertyChanged修改的话 select xml json 改变值字符串正确反映成相对应字符串 defaultSelect soap
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Rebuilds from the original PRE_DATA parameter, so switching protocol replaces any edits
		// made in jsoncode.
		if (propName.equalsIgnoreCase("protocol")) {
			FormShowParameter parameter = this.getView().getFormShowParameter();
			Object preData = JsonUtil.parseJson((String) parameter.getCustomParam(PRE_DATA));
			String protocolType = getModel().getValue("protocol") == null ? JSON_2
					: this.getModel().getValue("protocol").toString();
			CodeEdit jsonCode = (CodeEdit) getView().getControl("jsoncode");
			jsonCode.setText(getReqStr(protocolType, preData));
		}
	}

	/**
	 * 测试api
	 */
	private CloseableHttpResponse testApi(CloseableHttpClient httpClient, FormShowParameter parameter, Object data,
			boolean isGetMethod, String token) throws Exception {
		// When the request context has no third-party app id, the id of the third_app record
		// numbered "openapi_unittest" is set.
		if(null==RequestContext.get().getApi3rdAppId()) {
			RequestContext.get().setApi3rdAppId(QueryServiceHelper.queryOne("third_app", "Id", new QFilter("number", "=", "openapi_unittest").toArray()).getString("Id"));
		}
		Map<String, String> header = new HashMap<>(2);
		if (isGetMethod) {
			// Spaces become '+' and double quotes are stripped, e.g. url_text `/kapi/a?q="x y"` is
			// sent as "/kapi/a?q=x+y".
			String fullUrl = this.getModel().getValue("url_text").toString().replace(' ', '+').replace("\"", "");
			this.checkRequestUrl(fullUrl);
			// The GET path ignores the header map and the passed client; the token is set inside
			// doGet.
			return this.doGet(fullUrl, token);
		}
		String protocolType = getModel().getValue("protocol") == null ? JSON_2
				: this.getModel().getValue("protocol").toString();
		header.put("Content-Type", this.getHeaderValue(protocolType));
		header.put(ACCESSTOKEN, token);
		String fullUrl = this.getModel().getValue("url_text").toString().replace(' ', '+').replace("\"", "");
		this.checkRequestUrl(fullUrl);
		return this.doPost(httpClient, fullUrl, header, data.toString());

	}

	/**
	 * 校验请求地址与当前服务域名一致
	 */
	private void checkRequestUrl(String fullUrl) throws URISyntaxException {
		// The target must match the current domain context URL in host (case-insensitive), scheme
		// and effective port. For example, an https base with no port and a target on the same
		// host with an explicit :443 pass, because portOf gives 443 for both.
		URI base = new URI(UrlService.getDomainContextUrl());
		URI target = new URI(fullUrl);
		// Relative URLs have a null host and are rejected.
		if (target.getHost() == null || !target.getHost().equalsIgnoreCase(base.getHost())
				|| !String.valueOf(target.getScheme()).equalsIgnoreCase(String.valueOf(base.getScheme()))
				|| portOf(target) != portOf(base)) {
			throw new KDBizException(ResManager.loadKDString("参数格式错误。","OpenApiTestApiPlugin_5",BOS_FORM_BUSINESS,new Object[0]));
		}
	}

	private int portOf(URI uri) {
		if (uri.getPort() != -1) {
			return uri.getPort();
		}
		// Implicit ports: 443 for https and 80 for every other scheme.
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	/**
	 * 请求数据格式处理，用于显示
	 */
	private String getReqStr(String protocolType, Object preData) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String nameSpace = (String) parameter.getCustomParam("namespace");
		String inputParam = (String) parameter.getCustomParam("wsinputparam");
		String reqStr;
		// Conversion errors are not thrown; their message becomes the displayed body.
		if (XML.equalsIgnoreCase(protocolType)) {
			try {
				reqStr = XmlUtil.objectToXml(preData,inputParam);
			} catch (Exception e) {
				reqStr = e.getMessage();
			}
			// Only the XML and JSON branches re-enable send (outside production); the SOAP
			// branches can disable it but never enable it.
			this.getView().setEnable(Boolean.valueOf(!SysUtil.isProdEnv()), "send");
		} else if (SOAP_1_1.equalsIgnoreCase(protocolType)) {
			// SOAP requires the input parameter name when there is data; with null preData,
			// getSoapXml is called even without it.
			if (preData != null && StringUtil.isEmpty(inputParam)) {
				reqStr = ResManager.loadKDString("若要使用soap报文，请填写webService信息的输入参数名。","OpenApiTestApiPlugin_4",BOS_FORM_BUSINESS,new Object[0]);
				this.getView().setEnable(Boolean.valueOf(false), "send");
			} else {
				try {
					reqStr = SoapUtil.getSoapXml(preData, RestSoapType.SOAP1_1, nameSpace,inputParam);
				} catch (Exception e) {
					reqStr = e.getMessage();
				}
			}
		} else if (SOAP_1_2.equalsIgnoreCase(protocolType)) {
			if (preData != null && StringUtil.isEmpty(inputParam)) {
				reqStr = ResManager.loadKDString("若要使用soap报文，请填写webService信息的输入参数名。","OpenApiTestApiPlugin_4",BOS_FORM_BUSINESS,new Object[0]);
				this.getView().setEnable(Boolean.valueOf(false), "send");
			} else {
				try {
					reqStr = SoapUtil.getSoapXml(preData,RestSoapType.SOAP1_2, nameSpace, inputParam);
				} catch (Exception e) {
					reqStr = e.getMessage();
				}
			}
		} else {
			this.getView().setEnable(Boolean.valueOf(!SysUtil.isProdEnv()), "send");
			reqStr =JSON.toJSONString(preData,
					SerializerFeature.PrettyFormat,
					SerializerFeature.WriteMapNullValue, // 输出空置字段
					SerializerFeature.WriteDateUseDateFormat);
		}

		return reqStr;
	}

	/**
	 * 消息头处理
	 */
	private String getHeaderValue(String protocolType) {
		// Content-Type per protocol: xml → application/xml, soap1_1 → text/xml, soap1_2 →
		// application/soap+xml, anything else → application/json.
		String header = null;
		if (XML.equalsIgnoreCase(protocolType)) {
			header = "application/xml";
		} else if (SOAP_1_1.equalsIgnoreCase(protocolType)) {
			header = "text/xml";
		} else if (SOAP_1_2.equalsIgnoreCase(protocolType)) {
			header = "application/soap+xml";
		} else
			header = "application/json";
		return header;
	}

	/**
	 * 获取method请求参数map
	 */
	private Map<String, Object> getMethodData(Object preData) {
		// preData must be a Map; anything else, including null, ends with KDBizException.
		if (!(preData instanceof Map)) {
			throw new KDBizException(ResManager.loadKDString("参数格式错误。","OpenApiTestApiPlugin_5",BOS_FORM_BUSINESS,new Object[0]));
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) preData;
		@SuppressWarnings("unchecked")
		Map<String, Object> getDataMap = (Map<String, Object>) map.get("data");
		if (getDataMap == null) {
			// With no "data" key, a new map holds a copy of the top-level entries.
			getDataMap = new HashMap<>(map.size());
		}
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			// 把data内的参数提取出来
			if ("data".equals(entry.getKey())) {
				continue;
			} else {
				getDataMap.put(entry.getKey(), entry.getValue());
			}
		}
		return getDataMap;
	}

	/**
	 * 获取requestConfig
	 * 
	 * @return request config
	 */
	private RequestConfig getRequestConfig() {
		// Connect, connection-pool request and socket read each time out after 60 seconds, and
		// redirects are followed.
		return RequestConfig.custom().setConnectTimeout(TIME_OUT).setConnectionRequestTimeout(TIME_OUT)
				.setSocketTimeout(TIME_OUT).setRedirectsEnabled(true).build();
	}

	/**
	 * 发送get请求
	 */
	private CloseableHttpResponse doGet(String url, String token) throws Exception {
		// URIBuilder throws URISyntaxException for a malformed URL, which reaches the catch in
		// click.
		URIBuilder uriBuilder = new URIBuilder(url);
		HttpGet httpGet = new HttpGet(uriBuilder.build());
		httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded");
		httpGet.setHeader(ACCESSTOKEN, token);
		RequestConfig requestConfig = getRequestConfig();
		httpGet.setConfig(requestConfig);
		// This client is closed when the method returns, so the response body is first read into
		// memory by BufferedHttpEntity and stays readable for the caller.
		CloseableHttpClient httpClient = HttpClients.createDefault();
		try {
			CloseableHttpResponse response = httpClient.execute(httpGet);
			if (response.getEntity() != null) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		} finally {
			IOUtil.closeQuietly(httpClient);
		}
	}

	/**
	 * Uses the caller's client; the caller closes both the response and the client.
	 */
	private CloseableHttpResponse doPost(CloseableHttpClient httpClient, String url, Map<String, String> header,
			String reqStr) throws IOException {
		HttpPost httpPost = new HttpPost(url);

		// The body is encoded as UTF-8.
		StringEntity entity = new StringEntity(reqStr, "UTF-8");
		RequestConfig requestConfig = getRequestConfig();
		httpPost.setConfig(requestConfig);
		httpPost.setEntity(entity);
		Set<Map.Entry<String, String>> entrySet = header.entrySet();
		// setHeader replaces any earlier header with the same name, so each map key gives exactly
		// one header.
		entrySet.stream().forEach(it -> {
			httpPost.setHeader(it.getKey(), it.getValue());
		});
		return httpClient.execute(httpPost);
	}
}
