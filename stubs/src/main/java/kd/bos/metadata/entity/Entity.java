// Stand-in for the host platform: an entity (header or entry) of design metadata, made from its
// runtime type: its table, fields and (never here) split tables.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;

public class Entity<T extends DynamicObjectType, P> extends EntityItem<T> {

    private final T type;
    private final List<EntityItem<?>> items = new ArrayList<>();

    protected Entity(T type) {
        super(type.getName());
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof MulBasedataProp) {
                items.add(new MulBasedataField(p.getName(), ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getAlias()));
            } else if (p instanceof MuliLangTextProp) {
                items.add(new MuliLangTextField(p.getName(), p.getAlias()));
            } else if (!(p instanceof DynamicCollectionProperty) && p != type.getPrimaryKey()) {
                items.add(new Field<>(p.getName(), p.getAlias()));
            }
        }
    }

    public T buildDataEntityType() {
        return type;
    }

    public String getTableName() {
        return type.getAlias();
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public List<SplitTable> getSplitTables() {
        return new ArrayList<>();
    }
}
