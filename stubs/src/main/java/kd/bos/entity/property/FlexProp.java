// Stand-in for the host platform: a flex field; its value is a data entity of the flex data type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FlexProp extends DynamicProperty {

    private final DynamicObjectType flexDataType;

    public FlexProp(DynamicObjectType flexDataType) {
        super(DynamicObject.class);
        this.flexDataType = flexDataType;
    }

    public DynamicObjectType getFlexDataType() {
        return flexDataType;
    }
}
