// Stand-in for the host platform: the address of this web app, from the setting "domain.contextUrl".
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://127.0.0.1:8080/ierp");
    }
}
