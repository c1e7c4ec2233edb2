// Stand-in for the host platform: the view of a report. On opening: afterCreateNewData,
// setSortAndFilter with its columns, then the query. refresh asks for the query; as the client asks
// for the rows after the event that refreshed, the query runs when the rows are read: it fires
// beforeQuery and reads the rows from the report's query class (metadata "query", an
// AbstractReportListDataPlugin).
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.host.FormMeta;
import kd.bos.mvc.form.FormView;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView {

    private final List<Row> rows = new ArrayList<>();
    private boolean pending;

    public ReportView(FormMeta meta, FormShowParameter param, FormView parent) {
        super(meta, param, parent);
    }

    @Override
    protected void loadData() {
        createNewData();
        List<SortAndFilterEvent> columns = new ArrayList<>();
        meta.getColumns().forEach(c -> columns.add(new SortAndFilterEvent(c)));
        fire(AbstractReportFormPlugin.class, p -> p.setSortAndFilter(columns));
        refresh();
    }

    public void refresh() {
        pending = true;
    }

    private void query() {
        pending = false;
        ReportQueryParam q = new ReportQueryParam();
        fire(AbstractReportFormPlugin.class, p -> p.beforeQuery(q));
        rows.clear();
        String query = meta.getString("query");
        if (query == null) {
            return;
        }
        try {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(query, true,
                    Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
            try (DataSet data = plugin.query(q, null)) {
                data.forEach(rows::add);
            }
        } catch (Throwable e) {
            throw new KDException(String.format("The query of report %s failed: %s", getFormId(), e.getMessage()), e);
        }
    }

    /** The rows of the last query. */
    public List<Row> getRows() {
        if (pending) {
            query();
        }
        return rows;
    }
}
