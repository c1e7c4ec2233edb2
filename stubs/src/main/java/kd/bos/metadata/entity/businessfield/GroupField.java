// Stand-in for the host platform: a group field, kept in its own table.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class GroupField extends Field<Object> {

    private final String groupTableName;

    public GroupField(String id, String fieldName, String groupTableName) {
        super(id, fieldName);
        this.groupTableName = groupTableName;
    }

    public String getGroupTableName() {
        return groupTableName;
    }
}
