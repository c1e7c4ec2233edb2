// Stand-in for the host platform: the model of a bill or base-data card.
package kd.bos.mvc.bill;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.base.BaseModel;

public class BillModel extends BaseModel {

    public BillModel(MainEntityType type, List<IFormPlugin> plugins) {
        super(type, plugins);
    }

    /** The id of the record (0 until it is saved). */
    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }
}
