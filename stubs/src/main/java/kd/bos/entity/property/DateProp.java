// Stand-in for the host platform: a date field.
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {

    public DateProp() {
        super(Date.class);
    }
}
