// Stand-in for the host platform: per-user settings; nothing here reads them back, so they are not kept.
package kd.bos.servicehelper.user;

public class UserConfigServiceHelper {

    public static void setSetting(long userId, String key, String value) {
    }
}
