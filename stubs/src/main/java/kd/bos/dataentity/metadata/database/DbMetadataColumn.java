// Stand-in for the host platform: a database column.
package kd.bos.dataentity.metadata.database;

public class DbMetadataColumn {

    private final String name;

    public DbMetadataColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
