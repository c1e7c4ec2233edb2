// Stand-in for the host platform: a field of design metadata, stored in a column of its entity's table.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {

    private final String fieldName;

    public Field(String id, String fieldName) {
        super(id);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getTableName(Entity<?, ?> entity) {
        return entity.getTableName();
    }
}
