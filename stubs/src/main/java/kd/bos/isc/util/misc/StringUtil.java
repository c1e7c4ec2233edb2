// Stand-in for the host platform: text helpers of the integration service.
package kd.bos.isc.util.misc;

public class StringUtil {

    /**
     * The exception and its causes, outermost first, joined by " <- ".
     */
    public static String getCascadeMessage(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            sb.append(sb.length() == 0 ? "" : " <- ").append(t);
        }
        return sb.toString();
    }
}
