// Stand-in for the host platform: the columns of a database table.
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

public class DbMetadataColumnCollection extends ArrayList<DbMetadataColumn> {

    private static final long serialVersionUID = 1L;
}
