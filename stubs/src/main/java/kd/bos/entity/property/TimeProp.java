// Stand-in for the host platform: a time-of-day field, held as seconds of the day.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {

    public TimeProp() {
        super(Integer.class);
    }
}
