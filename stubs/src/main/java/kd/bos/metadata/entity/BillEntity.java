// Stand-in for the host platform: the header entity of a bill or base data record.
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

public class BillEntity extends MainEntity {

    public BillEntity(MainEntityType type) {
        super(type);
    }

    public String getPkFieldName() {
        return buildDataEntityType().getPrimaryKey().getAlias();
    }
}
