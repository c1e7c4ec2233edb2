// Stand-in for the host platform: a user field (base data bos_user).
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
