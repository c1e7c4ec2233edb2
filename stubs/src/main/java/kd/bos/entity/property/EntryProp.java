// Stand-in for the host platform: an entry: the rows of a child table of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {

    public boolean isEntryMustInput() {
        return isMustInput();
    }
}
