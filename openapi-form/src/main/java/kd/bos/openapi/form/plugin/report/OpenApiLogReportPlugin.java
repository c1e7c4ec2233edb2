/*
 * Runs a report whose rows are grouped by day, by third-party app or by API, as picked in the
 * "listboxap" listbox. A click stores the choice in the page cache under "type" as "0", "1" or
 * "2". It then refreshes the view, so beforeQuery reads the new value and passes it to the report
 * query as an Integer custom parameter. Each choice also saves a per-user column map, serialized
 * to Base64, under the report's column-settings key. afterCreateNewData fills the listbox and
 * applies the "day" columns without writing the cache.
 */
package kd.bos.openapi.form.plugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * 统计日志动态分组统计
 * 
 */

public class OpenApiLogReportPlugin extends AbstractReportFormPlugin implements ListboxClickListener {

	/**
	 * Codes for the three groupings: kept as strings ("0", "1", "2") in the page cache and as
	 * Integers in the query parameter.
	 */
	private static final Integer THIRD = 0;
	private static final Integer API = 1;
	private static final Integer DAY = 2;

	/**
	 * 在查询运营导出页面所要显示的数据之前，处理所要传递的参数
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		Map<String, Object> map = new HashMap<String, Object>(1);
		// Before the first listbox click no "type" is cached, so the custom parameter map is set
		// empty even though "day" is shown as active.
		if (null != this.getPageCache().get("type")) {
			if (this.getPageCache().get("type").equals("0")) {
				map.put("type", THIRD);
			} else if (this.getPageCache().get("type").equals("1")) {
				map.put("type", API);
			} else {
				map.put("type", DAY);
			}
		}
		queryParam.setCustomParam(map);
	}

	/**
	 * 在构建页面控件时注册监听器
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The listener must be registered here so that listboxClick receives the item clicks on
		// "listboxap".
		Listbox box = this.getView().getControl("listboxap");
		box.addListboxClickListener(this);
	}
	
   
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Listbox box = this.getView().getControl("listboxap");
		ListboxItem listboxItem1 = new ListboxItem("3rd",
				ResManager.loadKDString("第三方应用", "OpenApiLogReportPlugin_0", "bos-open-formplugin", new Object[0]));
		ListboxItem listboxItem2 = new ListboxItem("api", "API");
		ListboxItem listboxItem3 = new ListboxItem("day",
				ResManager.loadKDString("天", "OpenApiLogReportPlugin_1", "bos-open-formplugin", new Object[0]));
		List<ListboxItem> itemlist = new ArrayList<>();
		// Items are added in the order day, third-party app, API, so "day" is listed first and is
		// the one activated below.
		itemlist.add(listboxItem3);
		itemlist.add(listboxItem1);
		itemlist.add(listboxItem2);
		box.addItems(itemlist);
		box.activeItem("day");
		// 表格字段显示
		setTableFieldVisible("day");
	}

	/**
	 * 当动态分组用户框中的分组条件指标被选中时回调此方法
	 */
	@Override
	public void listboxClick(ListboxEvent arg) {

		// 表格字段显示
		setTableFieldVisible(arg.getItemId());

		// The cache is written before view.refresh() because the refresh runs beforeQuery, which
		// reads "type". Any item id other than "3rd" or "api" falls back to DAY.
		if (arg.getItemId().equals("3rd")) {
			this.getPageCache().put("type", THIRD.toString());
		} else if (arg.getItemId().equals("api")) {
			this.getPageCache().put("type", API.toString());
		} else {
			this.getPageCache().put("type", DAY.toString());
		}
		ReportView view = (ReportView) this.getView();
		view.refresh();
		this.getView().updateView();
	}

	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		super.setSortAndFilter(allColumns);
		for (SortAndFilterEvent event : allColumns) {
			// Only the "apiid" and "thirdid" columns are made filterable; every other column keeps
			// what the superclass set.
			if ("apiid".equals(event.getColumnName()) || "thirdid".equals(event.getColumnName())) {
				event.setFilter(true);
			}
		}

	}

	/**
	 * Builds a map from column key to Boolean for the chosen grouping and stores it for the
	 * current user id under a fixed setting key. Each call replaces the whole stored map. For
	 * "3rd", thirdid and thirdname get FALSE and date gets TRUE. For "api", those three all get
	 * TRUE. Any other id, including "day", sets thirdid, thirdname, apiid, apiname, apiservicetype
	 * and appname to TRUE.
	 */
	private void setTableFieldVisible(String boxItemId) {
		// 3rd
		if (boxItemId.equals("3rd")) {
			Map<String, Boolean> map = new HashMap<String, Boolean>();
			map.put("thirdid", Boolean.FALSE);
			map.put("thirdname", Boolean.FALSE);
			map.put("date", Boolean.TRUE);
			// { billformId}_reportlistap_reportcolumnsmap
			UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(),
					"openapi_statdata_report_reportlistap_reportcolumnsmap",
					SerializationUtils.serializeToBase64(map));

		} else if (boxItemId.equals("api")) {
			// API
			Map<String, Boolean> map = new HashMap<String, Boolean>();
			map.put("thirdid", Boolean.TRUE);
			map.put("thirdname", Boolean.TRUE);
			map.put("date", Boolean.TRUE);
			// { billformId}_reportlistap_reportcolumnsmap
			UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(),
					"openapi_statdata_report_reportlistap_reportcolumnsmap",
					SerializationUtils.serializeToBase64(map));
		} else {
			// 天
			Map<String, Boolean> map = new HashMap<String, Boolean>();
			map.put("thirdid", Boolean.TRUE);
			map.put("thirdname", Boolean.TRUE);
			map.put("apiid", Boolean.TRUE);
			map.put("apiname", Boolean.TRUE);
			map.put("apiservicetype", Boolean.TRUE);
			map.put("appname", Boolean.TRUE);
			// { billformId}_reportlistap_reportcolumnsmap
			UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(),
					"openapi_statdata_report_reportlistap_reportcolumnsmap",
					SerializationUtils.serializeToBase64(map));
		}
	}
}
