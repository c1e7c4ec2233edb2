/*
 * Holds one row of a query-condition entry as seven immutable strings: brackets, column, label,
 * compare, value and link. Values are set once through the constructor and read through getters.
 * There are no setters, so changing a row means building a new object, and no argument is checked
 * for null.
 */
package kd.bos.form.plugin.open.entity;

/**
 * 查询条件分录（filter_entity）的一行：左括号、条件字段、字段名称、比较方式、比较值、右括号、连接方式
 */
public class FilterEntity {

    private final String filterLeftBracket;
    private final String filterColumn;
    private final String filterLabel;
    private final String filterCompare;
    private final String filterValue;
    private final String filterRightBracket;
    private final String filterLink;

    /**
     * Argument order matches the field order. Swapping two adjacent strings, such as label and
     * compare, compiles without error but stores wrong values.
     */
    public FilterEntity(String filterLeftBracket, String filterColumn, String filterLabel, String filterCompare,
                        String filterValue, String filterRightBracket, String filterLink) {
        this.filterLeftBracket = filterLeftBracket;
        this.filterColumn = filterColumn;
        this.filterLabel = filterLabel;
        this.filterCompare = filterCompare;
        this.filterValue = filterValue;
        this.filterRightBracket = filterRightBracket;
        this.filterLink = filterLink;
    }

    public String getFilterLeftBracket() {
        return filterLeftBracket;
    }

    public String getFilterColumn() {
        return filterColumn;
    }

    public String getFilterLabel() {
        return filterLabel;
    }

    public String getFilterCompare() {
        return filterCompare;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public String getFilterRightBracket() {
        return filterRightBracket;
    }

    public String getFilterLink() {
        return filterLink;
    }
}
