/*
 * Response to the fetch-by-id call: a list of strings, each holding one API's data as JSON text.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.entity;

import java.util.List;

/**
 * 按API id取得的API数据，每项为可导入的JSON文本
 */
public class ApiInfoResultDto {

    private List<String> apiDataList;

    public List<String> getApiDataList() {
        return apiDataList;
    }

    public void setApiDataList(List<String> apiDataList) {
        this.apiDataList = apiDataList;
    }
}
