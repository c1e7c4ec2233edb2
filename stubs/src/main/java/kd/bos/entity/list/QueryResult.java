// Stand-in for the host platform: the counts of a list query.
package kd.bos.entity.list;

public class QueryResult {

    private long billDataCount;
    private long dataCount;

    public long getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(long billDataCount) {
        this.billDataCount = billDataCount;
    }

    public long getDataCount() {
        return dataCount;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }
}
