// Stand-in for the host platform: a flow-control entry, held while the guarded call runs.
package kd.bos.mservice.spi.circuitbreaker;

public interface Circuitbreaker extends AutoCloseable {

    @Override
    void close();
}
