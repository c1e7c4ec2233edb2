// Stand-in for the host platform: how a distributed cache behaves when its server fails; the
// stand-in's cache lives in this process and never fails, so the policy changes nothing.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean localCacheOnFail, boolean ignoreOnFail) {
    }
}
