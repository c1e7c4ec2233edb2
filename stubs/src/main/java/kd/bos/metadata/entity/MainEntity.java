// Stand-in for the host platform: the header entity of design metadata.
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

public class MainEntity extends Entity<MainEntityType, Object> {

    public MainEntity(MainEntityType type) {
        super(type);
    }
}
