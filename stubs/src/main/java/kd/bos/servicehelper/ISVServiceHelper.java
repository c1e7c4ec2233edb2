// Stand-in for the host platform: the developer (ISV) of this environment, from the setting "isv.id".
package kd.bos.servicehelper;

public class ISVServiceHelper {

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("isv.id", "isv"));
    }

    public static class ISVInfo {

        private final String id;

        ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
