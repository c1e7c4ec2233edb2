// Stand-in for the host platform: the creator field of an entity.
package kd.bos.entity.property;

public class CreaterProp extends UserProp {
}
