// Stand-in for the host platform: multi-language texts. Every text is served in the language it
// is written in; args, when given, are formatted into it.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
