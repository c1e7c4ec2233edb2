// Stand-in for the host platform: a multi-language text field; one column holds the text.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
        super(ILocaleString.class);
    }
}
