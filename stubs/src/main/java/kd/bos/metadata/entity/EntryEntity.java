// Stand-in for the host platform: an entry entity of design metadata.
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryEntity extends Entity<DynamicObjectType, Object> {

    public EntryEntity(DynamicObjectType type) {
        super(type);
    }

    public String getEntryPkFieldName() {
        return buildDataEntityType().getPrimaryKey().getAlias();
    }
}
