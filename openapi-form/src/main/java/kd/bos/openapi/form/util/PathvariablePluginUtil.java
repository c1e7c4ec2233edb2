/*
 * Validates and derives path-variable request addresses on an API configuration form through its
 * data model. handlePvUrlformat checks the types of flagged body parameters, checks that the
 * derived path-variable format is not used by another record, and stores it in pvurlformat, or
 * clears that field for a plain address. checkPvButInvalid guards the current parameter when it is
 * flagged as a path variable, resetting the flag before each rejection.
 * replaceUrlPathVariableToExample and splicePathVariable turn the body parameter rows into a
 * sample URL or a URL template.
 */
package kd.bos.openapi.form.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.PathVariableUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PathvariablePluginUtil
{

    /**
     * 处理带路径变量的请求地址
     *
     * @param model apiconfig的模型
     * @param view apiconfig的view
     * @param entityName apiconfig的entity
     */
    public static void handlePvUrlformat(IDataModel model, IFormView view, String entityName) {
        String urlformat = (String) model.getValue("urlformat");
        // Only addresses that PathVariableUtil recognises as path-variable URIs are checked; any
        // other address goes to the else branch, which empties pvurlformat so a format from an
        // earlier edit does not stay behind.
        if (PathVariableUtil.isPathVariableUri(urlformat)) {
            //检验请求参数中的位于路径变量的参数类型是否合法
            DynamicObjectCollection bodyEntity = model.getEntryEntity("bodyentryentity");
            for (DynamicObject obj : bodyEntity) {
                String paramtype = obj.getString("paramtype");
                // Besides the three DataType names this list also accepts the literal "int"; a
                // flagged row with any other type, or a null type, stops the save with an
                // exception before the uniqueness check runs.
                List<String> types = Arrays.asList(DataType.STRING.type(), DataType.INTEGER.type(), DataType.LONG.type(), "int");
                if (obj.getBoolean("ispathvariable") && !types.contains(paramtype)) {
                    throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("参与路径变量的请求参数类型只能为String、Long、Integer。", "PathvariablePluginUtil_3", "bos-open-formplugin"));
                }
            }
            //请求地址有效性校验
            String pvurlformat = PathVariableUtil.getPathVariableFormat(urlformat);
            // The page cache flag chooses between create and edit: a new record must not share
            // pvurlformat with any stored record, while an edited record may match itself.
            String isNew = view.getPageCache().get("isNew");
            if ("true".equals(isNew)) {
                boolean pvurlformatExists = QueryServiceHelper.exists(entityName, new QFilter[] {new QFilter("extentity.ext_value", "=", pvurlformat)});
                if (pvurlformatExists) {
                    throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("存在相同格式含路径变量的请求地址，请修改。", "PathvariablePluginUtil_0", "bos-open-formplugin"));
                }
            } else {
                Object pkValue = model.getDataEntity().getPkValue();
                // All matching primary keys are fetched with no cap so the current record's key
                // can be looked for among them; for example, saving record 100 when the query
                // returns [200] is rejected, while [100] passes.
                List<Object> pvurlformatKeys = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[] {new QFilter("extentity.ext_value", "=", pvurlformat)}, null, Integer.MAX_VALUE);
                if (CollectionUtil.isNotEmpty(pvurlformatKeys) && !pvurlformatKeys.contains(pkValue)) {
                    throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("存在相同格式含路径变量的请求地址，请修改。", "PathvariablePluginUtil_0", "bos-open-formplugin"));
                }
            }
            // Stored only after both checks pass, so a rejected save leaves pvurlformat unchanged.
            model.setValue("pvurlformat", pvurlformat);
        } else {
            model.setValue("pvurlformat", "");
        }
    }

    /**
     * 校验请求参数中是否存在参与路径变量的参数
     *
     * @param model apiconfig的模型
     */
    public static void checkPvButInvalid(IDataModel model) {
        //参与路径变量的请求参数的编码不能为空
        String number = (String) model.getValue("number");
        // The checks run in a fixed order and the first failure wins; each sets ispathvariable
        // back to false before throwing, so the flag the user just ticked does not stay set on an
        // invalid parameter.
        if (StringUtil.isEmpty(number)) {
            model.setValue("ispathvariable", false);
            throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("请先填写编码。", "PathvariablePluginUtil_1", "bos-open-formplugin"));
        }
        //参与路径变量的请求参数的参数名称不能为空
        String paramname = (String) model.getValue("paramname");
        if (StringUtil.isEmpty(paramname)) {
            model.setValue("ispathvariable", false);
            throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("参与路径变量的请求参数不能为空。", "PathvariablePluginUtil_2", "bos-open-formplugin"));
        }
        //参与路径变量的请求参数的参数的参数类型必须为String、Long、Integer
        String paramtype = (String) model.getValue("paramtype");
        // Unlike the list in handlePvUrlformat, this one does not include "int".
        List<String> types = Arrays.asList(DataType.STRING.type(), DataType.INTEGER.type(), DataType.LONG.type());
        if (!types.contains(paramtype)) {
            model.setValue("ispathvariable", false);
            throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("参与路径变量的请求参数类型只能为String、Long、Integer。", "PathvariablePluginUtil_3", "bos-open-formplugin"));
        }
        //参与路径变量的请求参数层级值只能为1
        String bodyLevel = (String) model.getValue("body_level");
        // Only top-level parameters, whose body_level is the string "1", may be path variables; a
        // null level also fails.
        if (!"1".equals(bodyLevel)) {
            model.setValue("ispathvariable", false);
            throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("参与路径变量的请求参数层级只能为1。", "PathvariablePluginUtil_4", "bos-open-formplugin"));
        }
        //参与路径变量的请求参数的值不能为多值
        boolean is_req_mul_value = (boolean) model.getValue("is_req_mul_value");
        if (is_req_mul_value) {
            model.setValue("ispathvariable", false);
            throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("参与路径变量的请求参数不能为多值。", "PathvariablePluginUtil_5", "bos-open-formplugin"));
        }
    }

    /**
     * 替换请求地址路径变量为示例值
     *
     * @param model apiconfig的模型
     * @param urlformat 请求地址
     * @return requrl
     */
    public static String replaceUrlPathVariableToExample(IDataModel model, String urlformat) {
        String requrl;
        DynamicObjectCollection bodyEntity = model.getEntryEntity("bodyentryentity");
        // A plain address is returned as given without reading any row's example.
        if (!PathVariableUtil.isPathVariableUri(urlformat)) {
            requrl = urlformat;
        } else {
            Iterator iterator = bodyEntity.iterator();
            while (iterator.hasNext()) {
                DynamicObject obj = (DynamicObject) iterator.next();
                String paramname = obj.getString("paramname");
                // 去掉示例值中的双引号
                String example = obj.getString("example").replace("\"", "");
                String pathvariable = "{" + paramname + "}";
                if (urlformat.contains(pathvariable)) {
                    urlformat = urlformat.replace(pathvariable, example);
                }
            }
            requrl = urlformat;
        }
        return requrl;
    }

    /**
     * 将带路径变量的请求地址和请求参数表拼接
     *
     * @param urlFormat 请求地址
     * @param model apiconfig的模型
     * @return urlFormat
     */
    public static String splicePathVariable(String urlFormat, IDataModel model) {
        // Each body row flagged as a path variable adds "/{paramname}" in row order, so "/order"
        // with flagged rows id and type becomes "/order/{id}/{type}"; with no flagged rows the
        // address is returned as given.
        StringBuilder builder = new StringBuilder(urlFormat);
        DynamicObjectCollection entryEntity = model.getDataEntity(true).getDynamicObjectCollection("bodyentryentity");
        if (CollectionUtil.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                if ((boolean) object.get("ispathvariable")) {
                    builder.append("/").append("{").append(object.get("paramname")).append("}");
                }
            }
        }
        return builder.toString();
    }

}
