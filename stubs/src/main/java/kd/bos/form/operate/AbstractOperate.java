// Stand-in for the host platform: an operation of a form (the source of the operation events):
// its key and type, the view it runs on and its options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class AbstractOperate {

    private String operateKey;
    private String operateType;
    private IFormView view;
    private OperateOption option = OperateOption.create();

    public void init(String operateKey, String operateType, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.view = view;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }
}
