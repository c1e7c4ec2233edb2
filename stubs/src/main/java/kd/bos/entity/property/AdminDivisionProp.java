// Stand-in for the host platform: an administrative-division field (its code).
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {

    public AdminDivisionProp() {
        super(String.class);
    }
}
