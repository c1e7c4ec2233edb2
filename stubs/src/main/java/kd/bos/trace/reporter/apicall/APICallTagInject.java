// Stand-in for the host platform: tags of an incoming HTTP API call.
package kd.bos.trace.reporter.apicall;

import kd.bos.trace.TraceSpan;

public class APICallTagInject {

    public static void setHttpTag(TraceSpan span, String remoteAddr, String localIp, String scheme, String uri,
                                  String destAppId) {
        span.tag("remote", remoteAddr);
        span.tag("local", localIp);
        span.tag("url", scheme + "://" + localIp + uri);
        span.tag("destApp", destAppId);
    }
}
