/*
 * Masks sensitive values inside an incoming API request and returns the request text in the same
 * format. The public entry decides from the API's settings whether masking applies, then picks a
 * route by HTTP method and Content-Type: a GET query string is handled pair by pair, while JSON,
 * XML and SOAP bodies are parsed into fastjson objects whose data element is handed to
 * updateJsonObjectValue. That walker maps each key to an entity field name through
 * findObjectFieldName and replaces the value with the result of
 * PrivacyCenterServiceHelper.getDesensitizeValue, changing the parsed objects in place. Each route
 * then serializes the changed objects back to text, so the walk must finish before serialization.
 */
package kd.bos.openapi.kcf.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.RestSoapType;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.XmlJsonUtil;
import kd.bos.openapi.common.util.XmlUtil;
import kd.bos.openapi.common.wsdl.SoapUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 入参脱敏
 */
public class DesensitizeUtil
{
    private final static Log log = LogFactory.getLog(DesensitizeUtil.class);

    /**
     * Takes the Content-Type from the request held in OpenApiContext and hands over to the
     * three-argument overload, which does all the work.
     */
    public static String handleRequestDesensitize(String request, OpenApiData openApiData)
    {
        OpenApiContext.getContext();
        // This reads the Content-Type without a null check, so a current request must be present.
        return handleRequestDesensitize(request, openApiData, OpenApiContext.getRequest()
                .getContentType());
    }

    /**
     * The method is checked before the Content-Type, so a GET is always treated as a query string
     * whatever its Content-Type says. For other methods an empty Content-Type takes the JSON
     * route, since ApiUtil.isContentType treats it as JSON. A type that matches none of the four
     * branches, such as a form body, comes back unchanged even with masking on.
     */
    public static String handleRequestDesensitize(String request, OpenApiData openApiData,
            String contextType)
    {
        // Empty bodies and missing API data are returned unchanged.
        if (StringUtils.isEmpty(request) || openApiData == null)
        {
            return request;
        }
        // 接口类型
        boolean isGet = "GET".equalsIgnoreCase(openApiData.getHttpMethod().getName());
        // Masking applies only when it is switched on for the API, the API is an operation API,
        // and its operation is query or save, compared ignoring case. Anything else returns the
        // request untouched.
        boolean isDesensitize =
                openApiData.isDesensitize()
                        && ApiServiceType.OPERATION == openApiData.getApiServiceType()
                        && (ApiOperationType.QUERY.getOp().equalsIgnoreCase(
                                openApiData.getApiOperationType()) || ApiOperationType.SAVE.getOp()
                                .equalsIgnoreCase(openApiData.getApiOperationType()));
        // 接口脱敏关闭&脱敏接口类型不为查询与保存
        if (!isDesensitize)
        {
            return request;
        }
        // 处理get请求的参数
        if (isGet)
        {
            // Splitting on & gives one piece per pair, for example "a=1&b=x" gives "a=1" and
            // "b=x".
            String[] params = request.split("&");
            if (params != null && params.length > 0)
            {
                StringBuilder paramsBuilder = new StringBuilder();
                int i = 0;
                for (String param : params)
                {
                    i++;
                    // The limit of 2 keeps later = signs in the value: "t=a=b" gives name "t" and
                    // value "a=b". A piece without = is not copied to the output, so such a
                    // parameter disappears from the returned query string.
                    String[] nameValue = param.split("=", 2);
                    if (nameValue != null && nameValue.length == 2)
                    {
                        // The parameter name is mapped to an entity field name, while the value is
                        // passed exactly as written in the query string, with no URL decoding. The
                        // name itself is written back unchanged.
                        String fieldName = findObjectFieldName(openApiData.getApiId(), nameValue[0]);
                        String value = nameValue[1];
                        // The same masking call is used on every route: business object, mapped
                        // field name, current language as text, the literal "api", null, and the
                        // raw value.
                        Object desensitizeValue =
                                PrivacyCenterServiceHelper.getDesensitizeValue(
                                        openApiData.getBizObject(), fieldName, Lang.get()
                                                .toString(), "api", null, value);
                        paramsBuilder.append(nameValue[0]).append("=").append(desensitizeValue);
                        // i counts every piece, including pieces dropped above, so whether & is
                        // added depends on the position in the original list rather than in the
                        // output.
                        if (i < params.length)
                        {
                            paramsBuilder.append("&");
                        }
                    }
                }
                // The rebuilt string replaces the request, so the shared return at the end gives
                // the masked query string.
                request = paramsBuilder.toString();
            }
        }
        else if (ApiUtil.isContentType("application/json", contextType))
        {
            // This route is also taken for a non-GET request that has no Content-Type.
            request = jsonRequestDesensitive(request, openApiData);
        }
        else if (ApiUtil.isContentType("application/xml", contextType))
        {
            // Only the element named data is masked. The whole document is then rebuilt from the
            // parsed object.
            JSONObject jsonObject = XmlJsonUtil.documentToJSONObject(request);
            Object dataObj = jsonObject.get("data");
            // The data element can be one object or a list of them. Any other shape, including a
            // missing data element, leaves the values as they were, but the document is still
            // rebuilt below.
            if (dataObj instanceof JSONObject)
            {
                updateJsonObjectValue((JSONObject) dataObj, openApiData);
            }
            else if (dataObj instanceof JSONArray)
            {
                for (int i = 0; i < ((JSONArray) dataObj).size(); i++)
                {
                    // getJSONObject gives null for a null element, and updateJsonObjectValue
                    // returns at once on null.
                    JSONObject oneData = ((JSONArray) dataObj).getJSONObject(i);
                    updateJsonObjectValue(oneData, openApiData);
                }
            }
            request = XmlUtil.objectToXml(jsonObject);
        }
        else if (ApiUtil.isContentType("text/xml", contextType)
                || ApiUtil.isContentType("application/soap+xml", contextType))
        {
            // The envelope is read into a JSONObject and, as on the XML route, only its data
            // member is masked.
            JSONObject jsonObject = SoapUtil.readSoapToJson(request);
            Object dataObj = jsonObject.get("data");
            // The SOAP version follows the Content-Type. The envelope is rebuilt with the API's
            // namespace and input parameter, so the output text need not match the input.
            RestSoapType soapType =
                    ApiUtil.isContentType("text/xml", contextType) ? RestSoapType.SOAP1_1
                            : RestSoapType.SOAP1_2;
            // Masking has to happen before getSoapXml, because the new envelope is built from the
            // changed jsonObject.
            if (dataObj instanceof JSONObject)
            {
                updateJsonObjectValue((JSONObject) dataObj, openApiData);
            }
            else if (dataObj instanceof JSONArray)
            {
                for (int i = 0; i < ((JSONArray) dataObj).size(); i++)
                {
                    JSONObject oneData = ((JSONArray) dataObj).getJSONObject(i);
                    updateJsonObjectValue(oneData, openApiData);
                }
            }
            request =
                    SoapUtil.getSoapXml(jsonObject, soapType,
                            openApiData.getNamespace(), openApiData.getWsInputParam());
        }
        // When no route matched, this is the original text; otherwise it is the text rebuilt by
        // the chosen route.
        return request;
    }

    /**
     * 如果请求是json， 解析json
     */
    private static String jsonRequestDesensitive(String request, OpenApiData openApiData)
    {
        // For a top-level object, only its data member is masked, and an object without data is
        // left as it is. For a top-level array, each element is masked. Any other parse result is
        // only re-serialized.
        Object requestObj = JsonUtil.parseJson(request);
        if (requestObj instanceof JSONObject)
        {
            // 如果为jsonObject 解析data(可能不存在data)
            JSONObject reqJson = (JSONObject) requestObj;
            // A data value that is a string or number is not masked either, because only arrays
            // and objects are handled here.
            Object data = reqJson.get("data");
            if (data instanceof JSONArray)
            {
                // 批量
                for (int i = 0; i < ((JSONArray) data).size(); i++)
                {
                    // Null elements reach updateJsonObjectValue as null and are skipped by its
                    // null check.
                    JSONObject oneData = ((JSONArray) data).getJSONObject(i);
                    updateJsonObjectValue(oneData, openApiData);
                }
            }
            else if (data instanceof JSONObject)
            {
                updateJsonObjectValue((JSONObject) data, openApiData);
            }
        }
        else if (requestObj instanceof JSONArray)
        {
            // 如果为jsonArray 解析
            JSONArray reqJsonArray = (JSONArray) requestObj;
            for (int i = 0; i < reqJsonArray.size(); i++)
            {
                JSONObject oneData = reqJsonArray.getJSONObject(i);
                updateJsonObjectValue(oneData, openApiData);
            }
        }
        // Output is pretty-printed, so its whitespace differs from the request even when nothing
        // was masked.
        return JSON.toJSONString(requestObj, true);
    }

    /**
     * 将data中的元素（最多三层）更新为脱敏值
     */
    private static void updateJsonObjectValue(JSONObject oneData, OpenApiData openApiData)
    {
       
        // Returning here leaves the record untouched. Null records arise from null array elements
        // passed in by the callers.
        if(oneData == null || openApiData == null) {
            return;
        }
        
        // 字段展开
        for (Map.Entry<String, Object> entry : oneData.entrySet())
        {
            // The key is mapped for every member, even when the value is an object and the mapped
            // name goes unused. For an array value the name is kept to mask its non-object
            // elements. Example: with data {"name":"a","items":[{"tel":"1"}],"tags":["x"]}, name
            // is masked under name's field, items[0].tel under tel's field, and tags[0] under
            // tags' field.
            String fieldName = findObjectFieldName(openApiData.getApiId(), entry.getKey());
            Object entryValue = entry.getValue();
            // Each member of an object element is handled as a second-level field. Other non-null
            // elements are masked with the array's field name.
            if (entryValue instanceof JSONArray)
            {
                JSONArray entryValueArray = (JSONArray) entryValue;
                for (int i = 0; i < entryValueArray.size(); i++)
                {
                    if (!(entryValueArray.get(i) instanceof JSONObject))
                    {
                        maskArrayElement(entryValueArray, i, openApiData, fieldName);
                        continue;
                    }
                    JSONObject entryValueArrayData = entryValueArray.getJSONObject(i);
                    for (Map.Entry<String, Object> entryValueArrayDataEntry : entryValueArrayData
                            .entrySet())
                    {
                        String entryValueArrayDataEntryFieldName =
                                findObjectFieldName(openApiData.getApiId(),
                                        entryValueArrayDataEntry.getKey());
                        Object entryValueArrayDataEntryValue = entryValueArrayDataEntry.getValue();
                        if (entryValueArrayDataEntryValue instanceof JSONArray)
                        {
                            JSONArray entryValueArrayDataEntryValueArray =
                                    (JSONArray) entryValueArrayDataEntryValue;
                            // Third level: each member of an object element is masked whole,
                            // whatever its type, and nothing deeper is visited. Other non-null
                            // elements are masked with the array's field name.
                            for (int j = 0; j < entryValueArrayDataEntryValueArray.size(); j++)
                            {
                                if (!(entryValueArrayDataEntryValueArray.get(j) instanceof JSONObject))
                                {
                                    maskArrayElement(entryValueArrayDataEntryValueArray, j, openApiData, entryValueArrayDataEntryFieldName);
                                    continue;
                                }
                                JSONObject entryValueArrayDataEntryValueArrayData = entryValueArrayDataEntryValueArray.getJSONObject(j);
                                for (Map.Entry<String, Object> entryValueArrayDataEntryValueArrayDataEntry : entryValueArrayDataEntryValueArrayData
                                        .entrySet())
                                {
                                    String entryValueArrayDataEntryValueArrayDataEntryFieldName =
                                            findObjectFieldName(openApiData.getApiId(),
                                                    entryValueArrayDataEntryValueArrayDataEntry
                                                            .getKey());
                                    Object desensitizeValue =
                                            PrivacyCenterServiceHelper.getDesensitizeValue(
                                                    openApiData.getBizObject(),
                                                    entryValueArrayDataEntryValueArrayDataEntryFieldName,
                                                    Lang.get().toString(), "api", null,
                                                    entryValueArrayDataEntryValueArrayDataEntry
                                                            .getValue());
                                    entryValueArrayDataEntryValueArrayDataEntry
                                            .setValue(desensitizeValue);
                                }
                            }
                        }
                        else if (entryValueArrayDataEntryValue instanceof JSONObject)
                        {
                            // A second-level object value has each member masked whole under that
                            // member's own field name. A nested object or array inside it is
                            // passed to the masking call as a single value.
                            for (Map.Entry<String, Object> entryValueArrayDataEntryValueArrayDataEntry : ((JSONObject) entryValueArrayDataEntryValue)
                                    .entrySet())
                            {
                                String entryValueArrayDataEntryValueArrayDataEntryFieldName =
                                        findObjectFieldName(openApiData.getApiId(),
                                                entryValueArrayDataEntryValueArrayDataEntry.getKey());
                                Object desensitizeValue =
                                        PrivacyCenterServiceHelper
                                                .getDesensitizeValue(
                                                        openApiData.getBizObject(),
                                                        entryValueArrayDataEntryValueArrayDataEntryFieldName,
                                                        Lang.get().toString(), "api", null,
                                                        entryValueArrayDataEntryValueArrayDataEntry
                                                                .getValue());
                                entryValueArrayDataEntryValueArrayDataEntry.setValue(desensitizeValue);
                            }
                        }
                        else
                        {
                            // A second-level scalar or null value is masked under its own key's
                            // field name.
                            Object desensitizeValue =
                                    PrivacyCenterServiceHelper.getDesensitizeValue(
                                            openApiData.getBizObject(),
                                            entryValueArrayDataEntryFieldName, Lang.get().toString(),
                                            "api", null, entryValueArrayDataEntry.getValue());
                            entryValueArrayDataEntry.setValue(desensitizeValue);
                        }
                    }

                }
            }
            // This is an else-if, so an array value whose elements were masked above does not
            // reach the else below. The same holds for the checks one level down.
            else if (entryValue instanceof JSONObject)
            {
                // An object value at the first level is opened one level, and its members are
                // handled like the members of an object array element above: arrays and objects go
                // one level further, and scalars are masked directly.
                for (Map.Entry<String, Object> entryValueArrayDataEntry : ((JSONObject) entryValue)
                        .entrySet())
                {
                    String entryValueArrayDataEntryFieldName =
                            findObjectFieldName(openApiData.getApiId(), entryValueArrayDataEntry
                                    .getKey());
                    Object entryValueArrayDataEntryValue = entryValueArrayDataEntry.getValue();
                    if (entryValueArrayDataEntryValue instanceof JSONArray)
                    {
                        JSONArray entryValueArrayDataEntryValueArray =
                                (JSONArray) entryValueArrayDataEntryValue;
                        for (int i = 0; i < entryValueArrayDataEntryValueArray.size(); i++)
                        {
                            if (!(entryValueArrayDataEntryValueArray.get(i) instanceof JSONObject))
                            {
                                maskArrayElement(entryValueArrayDataEntryValueArray, i, openApiData, entryValueArrayDataEntryFieldName);
                                continue;
                            }
                            JSONObject entryValueArrayDataEntryValueArrayData = entryValueArrayDataEntryValueArray.getJSONObject(i);
                            for (Map.Entry<String, Object> entryValueArrayDataEntryValueArrayDataEntry : entryValueArrayDataEntryValueArrayData
                                    .entrySet())
                            {
                                String entryValueArrayDataEntryValueArrayDataEntryFieldName =
                                        findObjectFieldName(openApiData.getApiId(),
                                                entryValueArrayDataEntryValueArrayDataEntry
                                                        .getKey());
                                Object desensitizeValue =
                                        PrivacyCenterServiceHelper
                                                .getDesensitizeValue(
                                                        openApiData.getBizObject(),
                                                        entryValueArrayDataEntryValueArrayDataEntryFieldName,
                                                        Lang.get().toString(), "api", null,
                                                        entryValueArrayDataEntryValueArrayDataEntry
                                                                .getValue());
                                entryValueArrayDataEntryValueArrayDataEntry.setValue(desensitizeValue);
                            }
                        }
                    }
                    else if (entryValueArrayDataEntryValue instanceof JSONObject)
                    {
                        // Members of this nested object are the deepest level reached on this
                        // path. They are masked whole, even when they are objects or arrays
                        // themselves.
                        for (Map.Entry<String, Object> entryValueArrayDataEntryValueArrayDataEntry : ((JSONObject) entryValueArrayDataEntryValue)
                                .entrySet())
                        {
                            String entryValueArrayDataEntryValueArrayDataEntryFieldName =
                                    findObjectFieldName(openApiData.getApiId(),
                                            entryValueArrayDataEntryValueArrayDataEntry.getKey());
                            Object desensitizeValue =
                                    PrivacyCenterServiceHelper.getDesensitizeValue(
                                            openApiData.getBizObject(),
                                            entryValueArrayDataEntryValueArrayDataEntryFieldName,
                                            Lang.get().toString(), "api", null,
                                            entryValueArrayDataEntryValueArrayDataEntry.getValue());
                            entryValueArrayDataEntryValueArrayDataEntry.setValue(desensitizeValue);
                        }
                    }
                    else
                    {
                        Object desensitizeValue =
                                PrivacyCenterServiceHelper.getDesensitizeValue(
                                        openApiData.getBizObject(),
                                        entryValueArrayDataEntryFieldName, Lang.get().toString(),
                                        "api", null, entryValueArrayDataEntry.getValue());
                        entryValueArrayDataEntry.setValue(desensitizeValue);
                    }
                }
            }
            else
            {
                // First-level scalar and null values are masked under the field name mapped at the
                // top of the loop. Unlike a null array element, a null value still goes through
                // the masking call.
                Object desensitizeValue =
                        PrivacyCenterServiceHelper.getDesensitizeValue(openApiData.getBizObject(),
                                fieldName, Lang.get().toString(), "api", null, entry.getValue());
                // Writing through Map.Entry.setValue changes only the value during iteration and
                // adds or removes no keys, so the loop over entrySet keeps working.
                entry.setValue(desensitizeValue);
            }
        }

    }

    /**
     * 根据入参字段名获取实体字段名
     */
    private static String findObjectFieldName(Long apiId, String fieldName)
    {
        // The service is looked up on every call, so each key of each element costs one field-name
        // lookup.
        OpenApiDataService openApiDataService = OpenApiDataServiceFactory.getOpenApiDataService();
        return openApiDataService.findObjectFieldName(apiId, fieldName);
    }

    /**
     * Masks a non-object array element in place with the array's field name; a null element stays.
     */
    private static void maskArrayElement(JSONArray array, int index, OpenApiData openApiData, String fieldName)
    {
        // The element is read and written by index, so the masked value goes back into the same
        // position and the array keeps its order and length.
        Object element = array.get(index);
        if (element != null)
        {
            array.set(index, PrivacyCenterServiceHelper.getDesensitizeValue(openApiData.getBizObject(), fieldName,
                    Lang.get().toString(), "api", null, element));
        }
    }
}
