// Stand-in for the host platform: the schema of a database table.
package kd.bos.metadata.dao;

import java.util.List;

import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;

public class AlterTableUtil {

    /** The table's columns, null when there is no such table. */
    public static DbMetadataTable getTableSchema(String routeKey, String tableName) {
        List<FieldInfo> fields = DB.getFieldInfo(new DBRoute(routeKey), tableName);
        return fields.isEmpty() ? null : new DbMetadataTable(tableName, fields);
    }
}
