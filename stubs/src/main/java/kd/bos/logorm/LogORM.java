// Stand-in for the host platform: the ORM of log entities, on the same database as the others.
package kd.bos.logorm;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public int delete(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return OrmEngine.delete(type, OrmEngine.queryPrimaryKeys(type, filters, null, -1));
    }
}
