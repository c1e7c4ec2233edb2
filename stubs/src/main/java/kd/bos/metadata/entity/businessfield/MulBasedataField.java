// Stand-in for the host platform: a multi-select base data field, kept in its own table.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field<Object> {

    private final String tableName;

    public MulBasedataField(String id, String tableName) {
        super(id, null);
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
