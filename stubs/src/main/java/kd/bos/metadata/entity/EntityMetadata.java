// Stand-in for the host platform: the design metadata of an entity: the header (a bill entity)
// and its entries and sub-entries.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadata {

    private final List<Entity<?, ?>> entitys = new ArrayList<>();

    public EntityMetadata(MainEntityType type) {
        entitys.add(new BillEntity(type));
        addEntries(type, null);
    }

    private void addEntries(DynamicObjectType type, String parentId) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                DynamicObjectType entry = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                entitys.add(parentId == null ? new EntryEntity(entry) : new SubEntryEntity(entry, parentId));
                addEntries(entry, entry.getName());
            }
        }
    }

    public MainEntity getRootEntity() {
        return (MainEntity) entitys.get(0);
    }

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }

    public EntryEntity getEntryById(String id) {
        return (EntryEntity) entitys.stream().filter(e -> e.getId().equals(id) && e instanceof EntryEntity).findFirst().orElse(null);
    }
}
