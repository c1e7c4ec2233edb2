// Stand-in for the host platform: a drop-down field; its value is the text of the chosen item.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super(String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    @Override
    public String getDefValue() {
        return defValue == null ? null : defValue.toString();
    }
}
