// Stand-in for the host platform: a multi-select drop-down field.
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
