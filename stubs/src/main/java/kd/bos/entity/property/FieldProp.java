// Stand-in for the host platform: a plain field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    public FieldProp(Class<?> propertyType) {
        super(propertyType);
    }

    public Object getDefValue() {
        return defValue;
    }
}
