// Stand-in for the host platform: an exporter of preset data of one form, called by the data-set tool.
package kd.bos.designer.baserecordset;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public interface IDataSetOperater {

    String getNumber();

    JSONObject expBaseData(String relativePath);

    /** Per id: "sql" (the script that puts the record back), "exp", "number", "xml". */
    List<Map<String, Object>> getExpDataSetSqlWithIds(List<String> ids);

    JSONObject commitBaseDataToSvn();

    JSONObject impBaseData(String relativePath, String version);

    JSONObject expBaseDataWithIds(String relativePath, JSONArray ids);

    JSONObject commitBaseDataToSvnWithIds(JSONArray ids);

    JSONObject deleteBaseDataFromSvnWithIds();
}
