// Stand-in for the host platform: a primary-key field.
package kd.bos.entity.property;

public interface PKFieldProp {

    /** Whether the key is the id of another record (never, in this stand-in). */
    default boolean isRefId() {
        return false;
    }
}
