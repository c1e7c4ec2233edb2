// Stand-in for the host platform: the grid of an entry (its key is the entry's key unless set):
// the selected rows, paging, and the user's cell and row clicks. Selecting rows makes the last
// one the entry's current row.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Container {

    private String entryKey;
    private int[] selectRows = new int[0];
    private int pageRows = 20;
    private int pageIndex = 1;
    private final Map<Integer, String> rowBackcolors = new HashMap<>();
    private final List<CellClickListener> cellListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void addCellClickListener(CellClickListener listener) {
        cellListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        if (focusRow >= 0) {
            view.getModel().setEntryCurrentRowIndex(getEntryKey(), focusRow);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int row, boolean focus) {
        selectRows(new int[] {row}, focus ? row : -1);
    }

    public void focusCell(int row, String fieldKey) {
        view.getModel().setEntryCurrentRowIndex(getEntryKey(), row);
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }

    public Map<Integer, String> getRowBackcolors() {
        return rowBackcolors;
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(getEntryKey()).toArray(new DynamicObject[0]));
    }

    public void setSplitPage(boolean splitPage) {
    }

    public int getPageRow() {
        return pageRows;
    }

    public void setPageRows(int rows) {
        pageRows = rows;
    }

    /** Shows a page: the grid reads it with onFetchPageData. */
    public void setPageIndex(int index) {
        if (onFetchPageData(index, pageRows)) {
            pageIndex = index;
        }
    }

    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return true;
    }

    public GridState getEntryState() {
        return new GridState(pageIndex);
    }

    /** The user clicks (or double-clicks) a cell; the row becomes the current row. */
    public void cellClick(String fieldKey, int row, boolean doubleClick) {
        selectRows(row);
        CellClickEvent e = new CellClickEvent(this, fieldKey, row);
        new ArrayList<>(cellListeners).forEach(l -> {
            if (doubleClick) {
                l.cellDoubleClick(e);
            } else {
                l.cellClick(e);
            }
        });
    }

    /** The user clicks (or double-clicks) a row; it becomes the selected and current row. */
    public void rowClick(int row, boolean doubleClick) {
        selectRows(row);
        RowClickEvent e = new RowClickEvent(this, row);
        new ArrayList<>(rowListeners).forEach(l -> {
            if (doubleClick) {
                l.entryRowDoubleClick(e);
            } else {
                l.entryRowClick(e);
            }
        });
    }

    /** The user ticks or unticks the row clicked of a multi-select grid: the rows checked are then these. */
    public void checkRows(int clicked, int[] checked) {
        selectRows(checked, clicked);
        RowClickEvent e = new RowClickEvent(this, clicked);
        new ArrayList<>(rowListeners).forEach(l -> l.entryRowClick(e));
    }

    /** The user clicks a link cell. */
    public void hyperLinkClick(String fieldKey, int row) {
        selectRows(row);
        new ArrayList<>(hyperListeners).forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(this, fieldKey, row)));
    }

    public static class GridState {

        private final int currentPageIndex;

        public GridState(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }
    }
}
