// Stand-in for the host platform: topology tags of a web call.
package kd.bos.trace.reporter.topology;

import kd.bos.trace.TraceSpan;

public class TopologyTagInject {

    public static String getClient(String client) {
        return client == null ? "unknown" : client;
    }

    public static void setWebTag(TraceSpan span, String client, String destAppId) {
        span.tag("client", client);
        span.tag("destApp", destAppId);
    }
}
