/*
 * The result for one bill. The errors list is created once and returned live, so callers append
 * messages to it. billStatus is false until set, and nothing ties it to whether errors is empty.
 */
package kd.bos.openapi.api.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一张单据的执行结果：内码、编码、是否成功与错误信息
 */
public class BaseFilterItemData implements Serializable {

    private static final long serialVersionUID = -1585102316446012874L;

    private Object id;
    private String number;
    private boolean billStatus;
    private final List<String> errors = new ArrayList<>();

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public void setBillStatus(boolean billStatus) {
        this.billStatus = billStatus;
    }

    public List<String> getErrors() {
        return errors;
    }
}
