/*
 * Turns a flat collection of API parameter rows, linked by a pid field, into nested lists of
 * ordered maps for documentation display. getListData pulls out the rows whose pid is 0 as roots,
 * and packageListFormat then picks one of two walks. With nameKey and valueKey both null,
 * getCustomApiChildData nests every child under "items". Otherwise array and entries rows nest
 * their children through getArrayFormatData, which can instead return a packageJsonFormat result.
 * buildBodyToMap or buildResponseToMap renders each row, chosen by whether typeKey names the
 * request-body type field.
 */
package kd.bos.openapi.form.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.form.util.enums.ParamTypeEnum;

public class OpenApiDocToMapUtils {

    /**
     * 取出pid为0的顶层节点（并从集合中移除），再按层级组装为列表数据
     */
    public static List<Map<String,Object>> getListData(DynamicObjectCollection collection, String typeKey, String nameKey, String valueKey){
        // The caller's collection is changed here: root rows are removed from it, so every later
        // child scan runs over the remaining non-root rows only.
        Iterator<DynamicObject> iterator = collection.iterator();
        List<DynamicObject> tops = new ArrayList<>(10);
        while (iterator.hasNext()) {
            final DynamicObject dynamicObject = iterator.next();
            // pid is read as a long here, while the child scans compare it as a string with the
            // parent's primary key; e.g. a row with pid 0 is a root, and a row whose pid text
            // equals that root's key text becomes its child.
            if (0L == dynamicObject.getLong("pid")) {
                tops.add(dynamicObject);
                iterator.remove();
            }
        }
        return packageListFormat(collection, tops, typeKey,nameKey,valueKey);
    }


    private static List<Map<String, Object>> packageListFormat(DynamicObjectCollection dynamicObjects,
                                                               List<DynamicObject> tops,String typeKey,String nameKey, String valueKey) {
        List<Map<String,Object>> resultList = new ArrayList<>();
        // Both keys null selects the custom-API layout, where any row may nest children and
        // typeKey "customBody" means request-body rows; otherwise typeKey "paramtype" means body
        // rows and only array-like rows nest.
        if (nameKey == null && valueKey == null){
            boolean isBodyColl = "customBody".equals(typeKey);
            for (DynamicObject top : tops) {
                Map<String,Object> map = isBodyColl ? buildBodyToMap(top) :buildResponseToMap(top);
                List<Object> child = getCustomApiChildData(dynamicObjects,top,typeKey);
                // The items key is added only when at least one child exists, so leaf maps carry
                // no items entry.
                if (child.size() > 0 ){
                    map.put("items",getCustomApiChildData(dynamicObjects,top,typeKey));
                }
                resultList.add(map);
            }
        }else {
            boolean isBodyColl = "paramtype".equals(typeKey);
            for (DynamicObject top : tops) {
                String type = top.getString(typeKey);
                // The type text is mapped through ParamTypeEnum; only ARRAY and ENTRIES roots get
                // an items list, while OBJECT roots and all other types are added as flat maps.
                ParamTypeEnum typeEnum = ParamTypeEnum.getParamTypeByInputFlag(type);
                if (typeEnum == ParamTypeEnum.ENTRIES  || typeEnum == ParamTypeEnum.ARRAY ||
                        typeEnum == ParamTypeEnum.OBJECT){
                        if (typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.ENTRIES){
                            Map<String,Object> map = isBodyColl ? buildBodyToMap(top) : buildResponseToMap(top);
                            map.put("items",getArrayFormatData(dynamicObjects,typeKey,nameKey,valueKey,top));
                            resultList.add(map);
                        }else {
                            resultList.add(isBodyColl ? buildBodyToMap(top) : buildResponseToMap(top));
                        }
                }else {
                    resultList.add(isBodyColl ? buildBodyToMap(top) : buildResponseToMap(top));
                }
            }
        }
        return resultList;
    }


    /**
     * 获取卡片动态表单自定义API的子表数据
     * @param dynamicObjects 集合
     */
    private static List<Object> getCustomApiChildData(DynamicObjectCollection dynamicObjects, DynamicObject parent, String typeKey) {
        List<Object> list = new ArrayList<>(1);
        boolean isBodyColl = "customBody".equals(typeKey);
        // Each call scans the whole collection for rows whose pid text equals the parent's key,
        // then recurses on each match, so nesting depth follows the pid chain and the pid links
        // must form a tree for the recursion to end.
        for (DynamicObject dy : dynamicObjects){
            String pid = dy.getString("pid");
            if (pid.equals(parent.getPkValue().toString())){
                Map<String,Object> map =isBodyColl ? buildBodyToMap(dy) :buildResponseToMap(dy);
                List<Object> child = getCustomApiChildData(dynamicObjects,dy,typeKey);
                if (child.size() > 0 ){
                    map.put("items",getCustomApiChildData(dynamicObjects,dy,typeKey));
                }
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Collects the children of an array or entries row: OBJECT children are added flat, ARRAY or
     * ENTRIES children recurse to nest their own items, and every other type is added flat.
     */
    private static List<Object> getArrayFormatData(DynamicObjectCollection dynamicObjects, String typeKey, String nameKey, String valueKey, DynamicObject parent) {
        List<Object> list = new ArrayList<>(1);
        boolean isBodyColl = "paramtype".equals(typeKey);
        // Both counters are raised for each child row of parent; when they match, the nested list
        // is returned, otherwise it is cleared and replaced by one element holding the
        // packageJsonFormat result.
        int filedCount = 0;
        int subFiledCount = 0;
        for (DynamicObject response : dynamicObjects){
            String type = response.getString(typeKey);
            ParamTypeEnum typeEnum = ParamTypeEnum.getParamTypeByInputFlag(type);

            if (parent.getPkValue().toString().equals(response.getString("pid"))){
                subFiledCount++;
                if (parent.getPkValue().toString().equals(response.getString("pid"))){
                    filedCount++;
                    if (typeEnum == ParamTypeEnum.ENTRIES  || typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.OBJECT){
                            if (typeEnum == ParamTypeEnum.OBJECT){
                                list.add(isBodyColl ? buildBodyToMap(response) : buildResponseToMap(response));
                            }else if (typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.ENTRIES){
                                //此刻代表两个数组重复嵌套了？
                                Map<String,Object> map = isBodyColl ? buildBodyToMap(response) : buildResponseToMap(response);
                                map.put("items",getArrayFormatData(dynamicObjects,typeKey,nameKey,valueKey,response));
                                list.add(map);
                            }
                    }else {
                        list.add(isBodyColl ? buildBodyToMap(response) : buildResponseToMap(response));
                    }
                }
            }
        }
        if (filedCount == subFiledCount){
            return list;
        }
        list.clear();
        list.add(packageJsonFormat(dynamicObjects,parent,typeKey,nameKey,valueKey));
        return list;
    }


    /**
     * 打平的方式数据，则组成map格式返回
     */
    private static List<Map<String,Object>> packageJsonFormat(DynamicObjectCollection dynamicObjects, DynamicObject object, String typeKey, String nameKey, String valueKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        boolean isBodyColl = "paramtype".equals(typeKey);
        for (DynamicObject response : dynamicObjects){
            String type = response.getString(typeKey);
            ParamTypeEnum typeEnum = ParamTypeEnum.getParamTypeByInputFlag(type);
            if (object.getPkValue().toString().equals(response.getString("pid"))){
                if (typeEnum == ParamTypeEnum.ENTRIES  || typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.OBJECT){
                    if (typeEnum == ParamTypeEnum.OBJECT){
                        Map<String, Object> data  = isBodyColl ? buildBodyToMap(response) : buildResponseToMap(response);
                        data.put("items",packageJsonFormat(dynamicObjects,response,typeKey,nameKey,valueKey));
                        result.add(data);
                    }else {
                        result.add(isBodyColl ? buildBodyToMap(response) : buildResponseToMap(response));
                    }
                }else {
                    result.add(isBodyColl ? buildBodyToMap(response) : buildResponseToMap(response));
                }
            }
        }
        return result;
    }

    /**
     * The LinkedHashMap keeps keys in insertion order for display; boolean flags become "Y" when
     * true and an empty string otherwise.
     */
    public static Map<String,Object> buildResponseToMap(DynamicObject top) {
        Map<String,Object> map = new LinkedHashMap<>(16);
        map.put("Id",top.getString("Id"));
        map.put("respparamname",top.getString("respparamname"));
        map.put("respobjpropname",top.getString("respobjpropname"));
        map.put("respparamtype",top.getString("respparamtype"));
        map.put("respdes",top.getString("respdes"));
        map.put("resp_level",top.getString("resp_level"));
        map.put("is_resp_custom",top.getBoolean("is_resp_custom") ? "Y" : "");
        // The example text is serialized by fastjson into a JSON string literal and parsed back,
        // and the parsed value's toString is stored.
        map.put("respexample",JSON.parse(JSON.toJSONString(top.getString("respexample"))).toString());
        map.put("is_mul_value",top.getBoolean("is_resp_mul_value") ? "Y" : "");
        return map;
    }

    /**
     * Same shape for a request-body row; body and response maps share the is_mul_value key though
     * each reads a different field.
     */
    public static Map<String,Object> buildBodyToMap(DynamicObject dy) {
        Map<String,Object> map = new LinkedHashMap<>();
        map.put("Id",dy.getString("Id"));
        map.put("paramname",dy.getString("paramname"));
        map.put("objpropname",dy.getString("objpropname"));
        map.put("paramtype",dy.getString("paramtype"));
        // must is a text flag: only the exact text "1" gives "Y", any other value gives an empty
        // string.
        map.put("must",dy.getString("must").equals("1") ? "Y" : "");
        map.put("bodyparamdes",dy.getString("bodyparamdes"));
        map.put("is_unique_key",dy.getBoolean("is_unique_key")?"Y":"");
        map.put("body_level",dy.getString("body_level"));
        map.put("is_body_custom",dy.getBoolean("is_body_custom") ? "Y" : "");
        map.put("example",JSON.parse(JSON.toJSONString(dy.getString("example"))).toString());
        map.put("is_mul_value",dy.getBoolean("is_req_mul_value") ? "Y" : "");
        return map;
    }
}
