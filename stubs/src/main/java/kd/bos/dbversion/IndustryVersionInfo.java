// Stand-in for the host platform: the installed version of a product.
package kd.bos.dbversion;

public class IndustryVersionInfo {

    private final String version;

    public IndustryVersionInfo(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
