// Stand-in for the host platform: an item (field or entity) of design metadata.
package kd.bos.metadata.entity;

public abstract class EntityItem<T> {

    private final String id;

    protected EntityItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
