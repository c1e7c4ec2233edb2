// Stand-in for the host platform: the ORM of log entities, on the same database as the others.
package kd.bos.logorm;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public int delete(String entity, QFilter[] filters) {
        return DeleteServiceHelper.delete(entity, filters);
    }
}
