// Stand-in for the host platform: resource texts, served in the language they are written in.
package kd.bos.util.resource;

import kd.bos.dataentity.resource.ResManager;

public class Resources {

    public static String getString(String text, String resourceId, String project, Object... args) {
        return ResManager.loadKDString(text, resourceId, project, args);
    }
}
