// Stand-in for the host platform: a report column, handed to setSortAndFilter.
package kd.bos.report.events;

public class SortAndFilterEvent {

    private final String columnName;

    public SortAndFilterEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setFilter(boolean filter) {
    }
}
