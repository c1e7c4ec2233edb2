// Stand-in for the host platform: flow control by resource id. A rule allows `count` calls per
// second to a resource; begin() past that throws ArmorException. Resources without a rule pass.
package kd.bos.mservice.circuitbreaker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

public class CircuitbreakerFactory {

    private static final long WINDOW_MILLIS = 1000L;
    private static final Map<String, int[]> RULES = new ConcurrentHashMap<>();
    private static final Map<String, long[]> WINDOWS = new ConcurrentHashMap<>();

    /**
     * Sets the limit of a resource; a count of 0 or less removes its rule.
     */
    public static void setFlowRule(String resource, int count) {
        WINDOWS.remove(resource);
        if (count <= 0) {
            RULES.remove(resource);
        } else {
            RULES.put(resource, new int[]{count});
        }
    }

    public static Builder get(String group, String type) {
        return new Builder();
    }

    public static class Builder {

        private String name;

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Circuitbreaker begin() {
            int[] rule = name == null ? null : RULES.get(name);
            if (rule != null) {
                // window: start time, calls so far
                long[] window = WINDOWS.computeIfAbsent(name, k -> new long[2]);
                synchronized (window) {
                    long now = System.currentTimeMillis();
                    if (now - window[0] >= WINDOW_MILLIS) {
                        window[0] = now;
                        window[1] = 0;
                    }
                    if (window[1] >= rule[0]) {
                        throw new ArmorException(name);
                    }
                    window[1]++;
                }
            }
            return () -> { };
        }
    }
}
