// Stand-in for the host platform: a trace span; nothing here reads its tags, so they are not kept.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    public TraceSpan getInnerSpan() {
        return this;
    }

    public void tag(String key, String value) {
    }

    @Override
    public void close() {
    }
}
