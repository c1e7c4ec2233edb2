// Stand-in for the host platform: a database table and its columns.
package kd.bos.dataentity.metadata.database;

import java.util.List;

import kd.bos.db.FieldInfo;

public class DbMetadataTable {

    private final String name;
    private final DbMetadataColumnCollection columns = new DbMetadataColumnCollection();

    public DbMetadataTable(String name, List<FieldInfo> fields) {
        this.name = name;
        fields.forEach(f -> columns.add(new DbMetadataColumn(f.getFieldName())));
    }

    public String getName() {
        return name;
    }

    public DbMetadataColumnCollection getColumns() {
        return columns;
    }
}
