/*
 * Adds the request position to a per-bill result. billIndex stays 0 until set.
 */
package kd.bos.openapi.api.result;

/**
 * 保存类接口中一条请求数据的结果，billIndex为其在请求data中的序号（从0开始）
 */
public class ApiSaveItemData extends BaseFilterItemData {

    private static final long serialVersionUID = 2951047438806517362L;

    private int billIndex;

    public int getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(int billIndex) {
        this.billIndex = billIndex;
    }
}
