// Stand-in for the host platform: thrown when a flow rule refuses a call.
package kd.bos.mservice.circuitbreaker;

public class ArmorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ArmorException(String resource) {
        super("Flow limit of " + resource + " is exceeded.");
    }
}
