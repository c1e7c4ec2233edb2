package kd.bos.openapi.base.custom.info;

import java.io.Serializable;
import java.util.List;

/**
 * 自定义API的一个方法：编码、名称与请求、响应参数
 */
public class CustomApiInfo implements Serializable {

    private static final long serialVersionUID = 6436087066146624187L;

    private String number;
    private String name;
    private List<CustomApiParam> request;
    private List<CustomApiParam> response;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CustomApiParam> getRequest() {
        return request;
    }

    public void setRequest(List<CustomApiParam> request) {
        this.request = request;
    }

    public List<CustomApiParam> getResponse() {
        return response;
    }

    public void setResponse(List<CustomApiParam> response) {
        this.response = response;
    }
}
