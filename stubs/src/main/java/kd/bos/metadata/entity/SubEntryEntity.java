// Stand-in for the host platform: an entry of an entry.
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryEntity extends EntryEntity {

    private final String parentId;

    public SubEntryEntity(DynamicObjectType type, String parentId) {
        super(type);
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }
}
