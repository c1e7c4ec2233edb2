// Stand-in for the host platform: the row type of an entry (or of a multi-select base-data field),
// named as the entry; its table holds the header's id in the foreign-key column.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    private final String foreignKey;

    public EntryType(String name, String foreignKey) {
        super(name);
        this.foreignKey = foreignKey;
    }

    public String getForeignKey() {
        return foreignKey;
    }
}
