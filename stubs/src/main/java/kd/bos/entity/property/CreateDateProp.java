// Stand-in for the host platform: the create-time field of an entity.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
