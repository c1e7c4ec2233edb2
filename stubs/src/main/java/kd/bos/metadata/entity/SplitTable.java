// Stand-in for the host platform: a split table of an entity (its name suffix).
package kd.bos.metadata.entity;

public class SplitTable {

    private String suffix;

    public String getSuffix() {
        return suffix;
    }
}
