/*
 * Bean holding one base URL for the document's servers list.
 */
package kd.bos.openapi.form.util.swagger.model;

/**
 * 服务地址，各路径相对于它
 */
public class Server {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
