/*
 * Holder for the logged text of one 1.0 call: request and response headers plus request and
 * response bodies. Each is a string with a getter and setter and stays null until set.
 */
package kd.bos.kcf;

/**
 * 1.0 接口一次调用的请求头、响应头、请求与响应报文
 */
public class WebApiLogInfo {

    private String reqheader;
    private String respheader;
    private String reqtext;
    private String resptext;

    public String getReqheader() {
        return reqheader;
    }

    public void setReqheader(String reqheader) {
        this.reqheader = reqheader;
    }

    public String getRespheader() {
        return respheader;
    }

    public void setRespheader(String respheader) {
        this.respheader = respheader;
    }

    public String getReqtext() {
        return reqtext;
    }

    public void setReqtext(String reqtext) {
        this.reqtext = reqtext;
    }

    public String getResptext() {
        return resptext;
    }

    public void setResptext(String resptext) {
        this.resptext = resptext;
    }
}
