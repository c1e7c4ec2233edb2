// Stand-in for the host platform: a long field, also the long primary key.
package kd.bos.entity.property;

public class LongProp extends FieldProp implements PKFieldProp {

    public LongProp() {
        super(Long.class);
    }
}
