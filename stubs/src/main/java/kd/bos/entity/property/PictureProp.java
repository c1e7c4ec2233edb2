// Stand-in for the host platform: a picture field (its URL).
package kd.bos.entity.property;

public class PictureProp extends FieldProp {

    public PictureProp() {
        super(String.class);
    }
}
