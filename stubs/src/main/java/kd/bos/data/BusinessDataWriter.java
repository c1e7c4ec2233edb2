// Stand-in for the host platform: writes and deletes records without any operation rules.
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.OrmEngine;

public class BusinessDataWriter {

    public static void save(MainEntityType type, DynamicObject[] objects) {
        OrmEngine.save(objects);
    }

    /** Null ids are skipped. */
    public static void delete(MainEntityType type, Object[] pks) {
        OrmEngine.delete(type, Arrays.asList(pks));
    }
}
