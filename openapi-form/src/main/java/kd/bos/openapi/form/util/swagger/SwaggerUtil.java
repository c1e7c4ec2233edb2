/*
 * Builds an OpenAPI 3.0.3 document, as JSON or YAML, from the API definitions stored in
 * openapi_apilist. genSwaggerJson loads each API by id and adds one path, with a GET or POST
 * operation chosen by the stored HTTP method. Each operation gets headers as parameters, body rows
 * as query parameters (GET) or a JSON request body (POST), and a single 200 response schema. Body
 * and response rows are stored flat and linked by id/pid; packageSwaggerRequestOrResponseBody
 * rebuilds them into nested Schema trees, with types mapped by setSwaggerTypeFromParaType and
 * addItems. genSwaggerYaml reuses the JSON output, and the static arraySet is only read after
 * class initialisation.
 */
package kd.bos.openapi.form.util.swagger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.OpenApiDataPreviewUtil;
import kd.bos.openapi.form.util.OpenApiDataToJsonFormatUtils;
import kd.bos.openapi.form.util.swagger.model.Info;
import kd.bos.openapi.form.util.swagger.model.MediaType;
import kd.bos.openapi.form.util.swagger.model.Operation;
import kd.bos.openapi.form.util.swagger.model.Parameter;
import kd.bos.openapi.form.util.swagger.model.Path;
import kd.bos.openapi.form.util.swagger.model.RequestBody;
import kd.bos.openapi.form.util.swagger.model.Response;
import kd.bos.openapi.form.util.swagger.model.Schema;
import kd.bos.openapi.form.util.swagger.model.Server;
import kd.bos.openapi.form.util.swagger.model.SwaggerModel;
import kd.bos.openapi.form.util.swagger.model.Tag;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.xdb.util.Pair;

import org.yaml.snakeyaml.Yaml;

public class SwaggerUtil {

    private static final String PARAMNAME = "paramname";
    private static final String BODYENTRYENTITY = "bodyentryentity";
    private static final String RESPENTRYENTITY = "respentryentity";
    public static final String RESPPARAMNAME = "respparamname";
    /**
     * Generic spellings that setSwaggerTypeFromParaType treats as "array" even though they match
     * no switch case; it is filled once by the static block below.
     */
    private static Set<String> arraySet = new HashSet<>();

    static {
        arraySet.add("Array<String>");
        arraySet.add("Array<Long>");
        arraySet.add("Array<Integer>");
        arraySet.add("Array<Date>");
        arraySet.add("List<String>");
        arraySet.add("List<Integer>");
        arraySet.add("List<Long>");
        arraySet.add("List<Boolean>");
        arraySet.add("List<Short>");
        arraySet.add("List<Byte>");
        arraySet.add("List<Float>");
        arraySet.add("List<Double>");
        arraySet.add("List<Character>");
    }

    /**
     * Builds the whole document in one pass over apiIds, in the given order; an API whose model is
     * missing from the cache throws and aborts the whole call.
     */
    public static String genSwaggerJson(List<Long> apiIds) {
        // 封装基本信息
        SwaggerModel swaggerModel = new SwaggerModel();
        swaggerModel.setOpenapi("3.0.3");
        Info info = new Info();
        info.setDescription("Kingdee Open Api");
        info.setTitle(ResManager.loadKDString("金蝶云苍穹平台-开放平台-Api", "SwaggerUtil_0",
            "bos-open-formplugin", new Object[] {}));
        info.setVersion(ApiPluginUtil.getCosmicVer());
        swaggerModel.setInfo(info);
        swaggerModel.setTags(new ArrayList<>());

        List<Server> servers = new ArrayList<>();
        Server server = new Server();
        server.setUrl(UrlService.getDomainContextUrl());
        servers.add(server);
        swaggerModel.setServers(servers);
        // Tags are the distinct application names of the selected APIs; each operation refers back
        // to one of them through appid.name.
        swaggerModel.setTags(genTags(apiIds));

        // Paths are keyed by URL, so two APIs with the same URL leave only the last one processed.
        Map<String, Path> paths = new LinkedHashMap<>();
        swaggerModel.setPaths(paths);

        // 处理API
        apiIds.forEach(apiId -> {

            // This first load reads only a few fields, so that urlformat can be used as the key
            // into the API model cache.
            DynamicObject apiList = BusinessDataServiceHelper.loadSingle("openapi_apilist", "id,urlformat,discription,cosmicver,appid.name",
                    new QFilter[]{new QFilter("id", "=", apiId)});
            ApiModel apiModel = OpenApiDataUtil.getApiModelFromCache(apiList.getString("urlformat"));
            if (apiModel == null) {
                throw new OpenApiException(ApiErrorCode.Data_NotFound, "apiModel info not found");
            }
            // The full record is loaded here because the header, body and response entry
            // collections are needed below.
            DynamicObject api = BusinessDataServiceHelper.loadSingle(apiId, "openapi_apilist");

            DynamicObjectCollection headerentryentity = api.getDynamicObjectCollection("headerentryentity");
            DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
            DynamicObjectCollection respentryentity = api.getDynamicObjectCollection("respentryentity");
            // Only httpmethod 0 is treated as GET; any other value produces a POST operation.
            Boolean isGet = api.getInt("httpmethod") == 0 ? true : false;
            Path path = new Path();
            // Every path is prefixed with "/kapi"; a model URL of "/v2/x" becomes "/kapi/v2/x".
            paths.put("/kapi" + apiModel.getUrl(), path);
            path.setSummary(apiModel.getName());
            path.setDescription(api.getString("discription"));
            List<Parameter> parameters = new ArrayList<>();
            RequestBody requestBody = new RequestBody();
            Response response = new Response();
            Map<String, Response> codeAndResMap = new LinkedHashMap<>();
            // Only the success response is described, under status code "200"; the same response
            // object is filled in further down.
            codeAndResMap.put("200", response);

            // 切换请求类型
            if (isGet) {
                Operation get = new Operation();
                get.setSummary(apiModel.getName());
                get.setDescription("");
                get.setRequestBody(null);
                get.setResponses(codeAndResMap);
                get.setParameters(parameters);
                // The operation tag uses the same application name that genTags put into the
                // document's tag list.
                get.setTags(Collections.singletonList(api.getString("appid.name")));
                path.setGet(get);
            } else {
                Operation post = new Operation();
                post.setSummary(apiModel.getName());
                post.setDescription("");
                post.setRequestBody(requestBody);
                post.setResponses(codeAndResMap);
                post.setParameters(parameters);
                post.setTags(Collections.singletonList(api.getString("appid.name")));
                path.setPost(post);
            }
            // 封装header
            headerentryentity.forEach(header -> {
                Parameter parameter = new Parameter();
                parameter.setName(header.getString("headername"));
                parameter.setIn("header");
                // 默认不必填
                parameter.setRequired(Boolean.FALSE);
                parameter.setDescription(header.getString("headerdes"));
                parameter.setExample(header.getString("headervalue"));
                parameter.setSchema(new Schema("string"));
                parameters.add(parameter);
            });
            // request 只用body|query 其中一个有值
            if (isGet) {
                // 封装 body
                bodyentryentity.forEach(bodyEntity -> {
                    Parameter parameter = new Parameter();
                    parameter.setDescription(bodyEntity.getString("bodyparamdes"));
                    parameter.setIn("query");
                    parameter.setName(bodyEntity.getString("paramname"));
                    parameter.setRequired(bodyEntity.getBoolean("must"));
                    parameter.setExample(bodyEntity.getString("example"));
                    parameter.setSchema(new Schema(setSwaggerTypeFromParaType(bodyEntity.getString("paramtype"))));
                    parameters.add(parameter);
                });

                // Paging parameters are added only when the stored service type is OPERATION and
                // the operation is query, ignoring case; pageSize is required and pageNo is
                // optional.
                if (ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype")
                        && ApiOperationType.QUERY.getOp().equalsIgnoreCase(api.getString("operation"))) {
                    Parameter pageSize = new Parameter();
                    pageSize.setDescription(ResManager.loadKDString("分页参数，分页数量", "SwaggerUtil_4", "bos-open-formplugin", new Object[]{}));
                    pageSize.setIn("query");
                    pageSize.setName("pageSize");
                    pageSize.setRequired(true);
                    pageSize.setExample("10");
                    pageSize.setSchema(new Schema("integer"));
                    parameters.add(pageSize);

                    Parameter pageNo = new Parameter();
                    pageNo.setDescription(ResManager.loadKDString("分页参数，查询页码", "SwaggerUtil_5",
                        "bos-open-formplugin", new Object[] {}));
                    pageNo.setIn("query");
                    pageNo.setName("pageNo");
                    pageNo.setRequired(false);
                    pageNo.setExample("1");
                    pageNo.setSchema(new Schema("integer"));
                    parameters.add(pageNo);
                }
            } else {
                Map<String, MediaType> contentMap = new LinkedHashMap<>();

                MediaType mediaType = new MediaType();
                // The content map is attached before it is filled; later puts still show up
                // because the request body holds the same map.
                requestBody.setContent(contentMap);

                Schema requestSchema = new Schema();
                requestSchema.setType("object");
                requestSchema.setProperties(transferToSwaggerBody(bodyentryentity, BODYENTRYENTITY));
                // The required list covers only top-level rows (pid 0); nested objects get their
                // own required lists inside packageSwaggerRequestOrResponseBody.
                requestSchema.setRequired(findRequiredFiled(bodyentryentity, 0L));
                Map<String, Object> map = OpenApiDataToJsonFormatUtils.transferToMap(bodyentryentity, BODYENTRYENTITY);
                requestSchema.setExample(map);
                mediaType.setSchema(requestSchema);
                contentMap.put("application/json", mediaType);

                // 查询操作的示例需包上分页参数
                if (ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype")
                        && ApiOperationType.QUERY.getOp().equalsIgnoreCase(api.getString("operation"))) {
                    // For a query, the example becomes {"data": <body example>, "pageSize": 10,
                    // "pageNo": 1}, replacing the plain example set just above.
                    Map<String, Object> newMap = new HashMap<>();
                    newMap.put("data", map);
                    newMap.put("pageSize", 10);
                    newMap.put("pageNo", 1);
                    requestSchema.setExample(newMap);
                }

            }

            // 封装响应
            int apiType = apiModel.getApiServiceType().ordinal();
            response.setDescription("success");
            Map<String, MediaType> contentMap = new LinkedHashMap<>();
            MediaType mediaType = new MediaType();
            contentMap.put("application/json", mediaType);
            Schema responseSchema = new Schema();
            // 非 GET 的非查询操作单独构建被包装的响应结构，其余直接使用 respentryentity
            if (isGet  || !( apiType == 0 && !(api.getString("operation").equalsIgnoreCase(ApiOperationType.QUERY.getOp())))) {
                responseSchema.setType("object");
                if (ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype")
                        && ApiOperationType.QUERY.getOp().equalsIgnoreCase(api.getString("operation"))) {
                    // For query operations the response rows are reshaped by buildQueryEntryData
                    // before the schema is built, while the example is produced by getDataPair
                    // from the original rows.
                    DynamicObjectCollection result = ApiPluginUtil.buildQueryEntryData(ApiOperationType.QUERY.getOp(), respentryentity);
                    responseSchema.setProperties(transferToSwaggerBody(result, RESPENTRYENTITY));
                    Pair<Map<String, Object>,Boolean> res = OpenApiDataPreviewUtil.getDataPair("", RESPENTRYENTITY,
                        respentryentity, api.getString("operation"), api.getInt("httpmethod"));
                    responseSchema.setExample(res.getKey());
                } else {
                    responseSchema.setProperties(transferToSwaggerBody(respentryentity, RESPENTRYENTITY));
                    responseSchema.setExample(OpenApiDataToJsonFormatUtils.transferToMap(respentryentity, RESPENTRYENTITY));
                }
            } else {
                // 被包装类型的容器 特殊处理返回结果
                DynamicObjectCollection opResCollections = buildDcByOp(api);
                responseSchema.setProperties(transferToSwaggerBody(opResCollections, RESPENTRYENTITY));
                responseSchema.setExample(OpenApiDataToJsonFormatUtils.transferToMap(opResCollections, RESPENTRYENTITY));
                responseSchema.setType("object");
            }

            mediaType.setSchema(responseSchema);
            response.setContent(contentMap);

        });

        // MapSortField makes fastjson sort map entries by key, so the printed key order does not
        // depend on map insertion order.
        return JSON.toJSONString(swaggerModel, SerializerFeature.MapSortField);
    }

    /**
     * 把应用名字作为分类
     */
    private static List<Tag> genTags(List<Long> apiIds) {
        List<Tag> tags = new ArrayList<>(apiIds.size());
        DynamicObject[] appNames = BusinessDataServiceHelper.load("openapi_apilist", "appid.name", new QFilter[]{new QFilter("id", "in", apiIds.toArray())});
        List<String> appNameList = new ArrayList<>(appNames.length);
        for (int i = 0; i < appNames.length; i++) {
            appNameList.add(appNames[i].getString("appid.name"));
        }
        appNameList.stream().distinct().forEach(name -> {
            Tag tag = new Tag();
            tag.setName(name);
            tags.add(tag);
        });
        return tags.size() == 0 ? null : tags.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Loads the generated JSON text with SnakeYAML as a generic map and dumps it again as YAML, so
     * both outputs describe the same model.
     */
    public static String genSwaggerYaml(List<Long> apiId) {
        String json = genSwaggerJson(apiId);
        Yaml yaml = new Yaml();
        Map<String, Object> map = yaml.load(json);
        return yaml.dump(map);
    }

    /**
     * Collects the parameter names of the direct children of pid whose "must" value is "true" (any
     * case) or "1"; it returns null rather than an empty list when there are none.
     */
    private static List<String> findRequiredFiled(DynamicObjectCollection dynamicObjects, Long pid) {
        List<String> result = new ArrayList<>();
        dynamicObjects.forEach(it -> {
            if (it.getLong("pid") == pid && ("true".equalsIgnoreCase(it.getString("must")) || "1".equals(it.getString("must")))) {
                result.add(it.getString(PARAMNAME));
            }
        });
        return result.size() == 0 ? null : result;
    }

    /**
     * 把 dynamicObjectCollection 处理成SwaggerBody  核心方法
     *
     * @param collection 实体
     * @param entryType  body/response
     */
    public static Map<String, Object> transferToSwaggerBody(DynamicObjectCollection collection, String entryType) {
        Map<String, Object> resultMap = new LinkedHashMap<>(16);
        DynamicObjectCollection temp = (DynamicObjectCollection) collection.clone();
        resultMap = packageSwaggerRequestOrResponseBody(temp, "0", entryType, resultMap);
        return resultMap;
    }

    /**
     * Recursive worker: it adds to resultMap one entry per row whose pid equals Pid, and the same
     * map is also returned.
     */
    private static Map<String, Object> packageSwaggerRequestOrResponseBody(DynamicObjectCollection dynamicObjects, String Pid, String entryType, Map<String, Object> resultMap) {
        // The entry type chooses the column names: body rows use paramname/paramtype, and response
        // rows use respparamname/respparamtype.
        boolean isBodyColl = BODYENTRYENTITY.equals(entryType) ? true : false;
        // Holds every pid in use, so a row whose own id appears here has children and becomes a
        // nested schema.
        Set<String> pidSet = getPIdSet(dynamicObjects);
        for (DynamicObject top : dynamicObjects) {
            String topId = top.getString("pid");
            //第一次进入的时候获取第一级数据
            if (!Pid.equals(topId)) {
                continue;
            }
            String name = isBodyColl ? top.getString("paramname") : top.getString(RESPPARAMNAME);
            String paramType = isBodyColl ? top.getString("paramtype") : top.getString("respparamtype");
            String swaggerType = setSwaggerTypeFromParaType(paramType);
            //被 pid 包装 则递归
            if (pidSet.contains(top.getPkValue().toString())) {
                Map<String, Object> childMap = new LinkedHashMap<>();
                // The return value is not needed here because the recursion fills childMap in
                // place.
                packageSwaggerRequestOrResponseBody(dynamicObjects, top.getString("id"), entryType, childMap);
                Schema schema = new Schema();
                schema.setType(swaggerType);
                //如果bodyentryentity里面有复杂类型的数据
                if (swaggerType.equals("array")) {
                    Schema schemaItems = new Schema("object");
                    schemaItems.setProperties(childMap);
                    schema.setItems(schemaItems);
                } else {
                    schema.setProperties(childMap);
                }
                //必填字段
                if (isBodyColl) schema.setRequired(findRequiredFiled(dynamicObjects, top.getLong("id")));
                resultMap.put(name, schema);
            } else {
                Schema schema = new Schema(swaggerType);
                // A leaf array needs an items schema, whose element type addItems guesses from the
                // type name.
                if (swaggerType.equals("array")) {
                    //如果是list类型或数组类型，需要先添加 items 再赋值
                    addItems(paramType, schema);
                }
                resultMap.put(name, schema);
            }
        }
        return resultMap;
    }

    /**
     * Takes pid values as strings, in the same form used for the Pid comparison in the recursive
     * builder.
     */
    private static Set<String> getPIdSet(DynamicObjectCollection dynamicObjects) {
        Set<String> set = new HashSet<>();
        for (DynamicObject dy : dynamicObjects) {
            set.add(dy.getString("pid"));
        }
        return set;
    }

    /**
     * 封装操作类型的响应参数
     */
    private static DynamicObjectCollection buildDcByOp(DynamicObject api) {
        String op = api.getString("operation");
        DynamicObjectCollection result = new DynamicObjectCollection();
        // 获取response 子类型 dt
        DynamicObjectType resType = api.getDynamicObjectCollection(RESPENTRYENTITY).getDynamicObjectType();
        DynamicObject errorCode = new DynamicObject(resType);
        DynamicObject message = new DynamicObject(resType);
        DynamicObject status = new DynamicObject(resType);
        DynamicObject data = new DynamicObject(resType);

        // The four wrapper fields sit at top level (pid 0); each is given a freshly generated id
        // so it cannot be taken as a parent by mistake.
        status.set(RESPPARAMNAME, "status");
        status.set("respparamtype", "Boolean");
        status.set("pid", 0L);
        status.set("id", ID.genLongId());
        status.set("respexample", "\"true/false\"");

        errorCode.set(RESPPARAMNAME, "errorCode");
        errorCode.set("respparamtype", "String");
        errorCode.set("pid", 0L);
        errorCode.set("id", ID.genLongId());
        errorCode.set("respexample", ResManager.loadKDString("\"成功时为0，失败时会返回错误码如400\"", "SwaggerUtil_1",
            "bos-open-formplugin", new Object[] {}));

        message.set(RESPPARAMNAME, "message");
        message.set("respparamtype", "String");
        message.set("pid", 0L);
        message.set("id", ID.genLongId());
        message.set("respexample", ResManager.loadKDString("\"成功时为空，失败时会返回错误信息如“操作失败”\"", "SwaggerUtil_2",
            "bos-open-formplugin", new Object[] {}));

        data.set(RESPPARAMNAME, "data");
        data.set("respparamtype", "Object");
        data.set("pid", 0L);
        // data uses the fixed id 999 so that the rows below, which all use pid 999, are nested
        // under it as its properties.
        data.set("id", 999L);

        result.add(status);
        result.add(errorCode);
        result.add(message);
        result.add(data);

        // A query result adds paging fields under data, plus a "row" list with the fixed id 9999.
        if ("query".equalsIgnoreCase(op)) {
            DynamicObject filter = new DynamicObject(resType);
            filter.set(RESPPARAMNAME, "filter");
            filter.set("respparamtype", "String");
            filter.set("pid", 999L);
            filter.set("id", ID.genLongId());
            filter.set("respexample", ResManager.loadKDString("\"查询条件\"", "SwaggerUtil_3",
                "bos-open-formplugin", new Object[] {}));
            result.add(filter);

            DynamicObject lastPage = new DynamicObject(resType);
            lastPage.set(RESPPARAMNAME, "lastPage");
            lastPage.set("respparamtype", "Boolean");
            lastPage.set("pid", 999L);
            lastPage.set("id", ID.genLongId());
            lastPage.set("respexample", "\"1\"");
            result.add(lastPage);

            DynamicObject pageNo = new DynamicObject(resType);
            pageNo.set(RESPPARAMNAME, "pageNo");
            pageNo.set("respparamtype", "Integer");
            pageNo.set("respexample", "\"1\"");
            pageNo.set("pid", 999L);
            pageNo.set("id", ID.genLongId());
            result.add(pageNo);

            DynamicObject pageSize = new DynamicObject(resType);
            pageSize.set(RESPPARAMNAME, "pageSize");
            pageSize.set("respparamtype", "Integer");
            pageSize.set("respexample", "\"10\"");
            pageSize.set("pid", 999L);
            pageSize.set("id", ID.genLongId());
            result.add(pageSize);

            DynamicObject totalCount = new DynamicObject(resType);
            totalCount.set(RESPPARAMNAME, "totalCount");
            totalCount.set("respparamtype", "Integer");
            totalCount.set("respexample", "\"100\"");
            totalCount.set("pid", 999L);
            totalCount.set("id", ID.genLongId());
            result.add(totalCount);

            DynamicObject row = new DynamicObject(resType);
            row.set(RESPPARAMNAME, "row");
            row.set("respparamtype", "List");
            // Fixed id 9999 is the value used for re-parenting top-level response rows in the loop
            // below.
            row.set("id", 9999L);
            row.set("pid", 999L);
            result.add(row);

            DynamicObjectCollection body = api.getDynamicObjectCollection(RESPENTRYENTITY);
            DynamicObjectCollection bodiesClone = new DynamicObjectCollection(body.getDynamicObjectType(), body);
            // Copies each stored response row's id, pid, name, type and example into a new row of
            // the same entry type.
            for (int i = 0; i < body.size(); i++) {
                DynamicObject dy = new DynamicObject(resType);
                dy.set("id", body.get(i).get("id"));
                dy.set("pid", body.get(i).get("pid"));
                dy.set(RESPPARAMNAME, body.get(i).get(RESPPARAMNAME));
                dy.set("respparamtype", body.get(i).get("respparamtype"));
                dy.set("respexample", body.get(i).get("respexample"));
                bodiesClone.add(dy);
            }
            bodiesClone.forEach(it -> {
                // The pid is read as a string, so only top-level rows ("0") are moved under the
                // "row" list.
                if ("0".equals(it.getString("pid"))) it.set("pid", 9999L);
            });
            // The stored response rows are appended to the result as well.
            result.addAll(body);
        } else {
            // Every non-query operation reports result, failCount and successCount under data;
            // their types are mapped to "object", "string" and "string" by
            // setSwaggerTypeFromParaType.
            DynamicObject result_data = new DynamicObject(resType);
            result_data.set(RESPPARAMNAME, "result");
            result_data.set("respparamtype", "Array<Map>");
            result_data.set("respexample", "\"[]\"");
            result_data.set("pid", 999L);
            result_data.set("id", ID.genLongId());
            result.add(result_data);

            DynamicObject failCount = new DynamicObject(resType);
            failCount.set(RESPPARAMNAME, "failCount");
            failCount.set("respparamtype", "String");
            failCount.set("respexample", "\"0\"");
            failCount.set("pid", 999L);
            failCount.set("id", ID.genLongId());
            result.add(failCount);

            DynamicObject successCount = new DynamicObject(resType);
            successCount.set(RESPPARAMNAME, "successCount");
            successCount.set("respparamtype", "String");
            successCount.set("respexample", "\"0\"");
            successCount.set("pid", 999L);
            successCount.set("id", ID.genLongId());
            result.add(successCount);

            // filter and totalCount are added for every operation except save, ignoring case.
            if (!"save".equalsIgnoreCase(op)) {
                DynamicObject filter = new DynamicObject(resType);
                filter.set(RESPPARAMNAME, "filter");
                filter.set("respparamtype", "String");
                filter.set("respexample", "\"\"");
                filter.set("pid", 999L);
                filter.set("id", ID.genLongId());
                result.add(filter);
                DynamicObject totalCount = new DynamicObject(resType);
                totalCount.set(RESPPARAMNAME, "totalCount");
                totalCount.set("respparamtype", "String");
                totalCount.set("respexample", "\"100\"");
                totalCount.set("pid", 999L);
                totalCount.set("id", ID.genLongId());
                result.add(totalCount);
            }
        }
        return result;
    }

    /**
     * Exact type names are checked first, then the array patterns, and anything left is "object".
     * For example, "Long[]" and "List<Map>" give "array", while "Array<Map>" and "Map" give
     * "object". "Decimal" maps to "number". A null typeStr throws NullPointerException at the
     * switch.
     */
    public static String setSwaggerTypeFromParaType(String typeStr) {
        switch (typeStr) {
            case "Integer":
            case "int":
            case "Long":
                return "integer";
            case "String":
            case "Date":
            case "DateTime":
                return "string";
            case "Boolean":
            case "boolean":
                return "boolean";
            case "float":
            case "double":
            case "Double":
            case "Float":
            case "Decimal":
                return "number";
            case "Entries":
                return "array";
        }
        if (arraySet.contains(typeStr) || typeStr.endsWith("[]") || typeStr.startsWith("List")) {
            return "array";
        }
        return "object";
    }

    /**
     * 给数组类型的SwaggerSchema 的 items 属性赋值
     * 没有就添加
     */
    public static void addItems(String paramType, Schema schema) {
        // Matching ignores case and tests substrings in order, so "List<Integer>" gives "integer",
        // while "Long[]", "List<Long>" and "int[]" match nothing and fall back to "string".
        paramType = paramType.toLowerCase();
        if (paramType.contains("string")) {
            schema.setItems(new Schema("string"));
        } else if (paramType.contains("integer")) {
            schema.setItems(new Schema("integer"));
        } else if (paramType.contains("boolean")) {
            schema.setItems(new Schema("boolean"));
        } else if (paramType.contains("double") || paramType.contains("float") || paramType.contains("decimal")) {
            schema.setItems(new Schema("number"));
        } else {
            schema.setItems(new Schema("string"));
        }
    }


}
