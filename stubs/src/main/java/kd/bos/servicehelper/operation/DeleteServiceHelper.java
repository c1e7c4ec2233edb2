// Stand-in for the host platform: deletes the records that pass the filters, with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return OrmEngine.delete(type, OrmEngine.queryPrimaryKeys(type, filters, null, -1));
    }
}
