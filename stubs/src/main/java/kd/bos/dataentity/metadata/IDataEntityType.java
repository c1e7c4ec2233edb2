// Stand-in for the host platform: a data entity type (an entity, an entry, a query row).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    /** The type that holds this one (the header of an entry), or null. */
    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();
}
