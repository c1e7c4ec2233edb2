// Stand-in for the host platform: a multi-language text field.
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends Field<Object> {

    public MuliLangTextField(String id, String fieldName) {
        super(id, fieldName);
    }
}
