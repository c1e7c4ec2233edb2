// Stand-in for the host platform: a text primary key.
package kd.bos.entity.property;

import kd.bos.id.ID;

public class VarcharProp extends FieldProp implements PKFieldProp {

    public VarcharProp() {
        super(String.class);
    }

    public String genPKValue() {
        return String.valueOf(ID.genLongId());
    }
}
