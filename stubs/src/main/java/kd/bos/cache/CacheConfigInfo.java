// Stand-in for the host platform: the size and timeout of a local memory cache.
package kd.bos.cache;

public class CacheConfigInfo {

    private int maxItemSize = 10000;
    private int timeout = 3600;

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    /** Seconds an item lives after it is put. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
