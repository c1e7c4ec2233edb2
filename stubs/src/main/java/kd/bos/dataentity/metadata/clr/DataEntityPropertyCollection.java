// Stand-in for the host platform: the properties of a data entity type, found by name ignoring case.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    private final transient IDataEntityType owner;

    public DataEntityPropertyCollection(IDataEntityType owner) {
        this.owner = owner;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public boolean add(IDataEntityProperty property) {
        if (owner != null && property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(owner);
        }
        return super.add(property);
    }
}
