// Stand-in for the host platform: installed product versions, from the setting "version.<product>".
package kd.bos.servicehelper.dbversion;

import kd.bos.dbversion.IndustryVersionInfo;

public class IndustryVersionServiceHelper {

    public static IndustryVersionInfo getVersion(String product, String isv) {
        return new IndustryVersionInfo(System.getProperty("version." + product, "5.0.001.1"));
    }
}
