// Stand-in for the host platform: an item of an anchor control (a key, a caption, sub-items).
package kd.bos.entity;

import java.util.List;

public class AnchorItems {

    private final String key;
    private final String name;
    private final List<AnchorItems> children;

    public AnchorItems(String key, String name, List<AnchorItems> children) {
        this.key = key;
        this.name = name;
        this.children = children;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public List<AnchorItems> getChildren() {
        return children;
    }
}
