/*
 * Runs a paged query of a business object through the open API. The constructor reads pageNo and
 * pageSize from the request data and validates them once, so each instance holds fixed paging
 * values. pageNo defaults to 1 and must be positive, while pageSize is required and must lie
 * between 1 and a maximum taken from the system parameter api_query_maxpagesize. invoke rejects
 * paging whose offset product exceeds the int range, then dispatches to the query service. Unless
 * the API returns dynamic objects, it maps the returned rows onto the configured response
 * parameters.
 */
package kd.bos.openapi.action.api.operation;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.action.api.operation.upper.AbstractEntryApiOperation;
import kd.bos.openapi.action.util.DataMappingUtil;
import kd.bos.openapi.api.QueryApiService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.params.ApiQueyParam;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

public class ApiQuery extends AbstractEntryApiOperation<Void, ApiQueryResult> {

	/**
	 * Default maximum page size, used when the system parameter is absent or returns null.
	 */
	public static final int MAX_PAGE_SIZE = 10000;

	/**
	 * Resource project name for the localized error messages.
	 */
	private final static String BOS_OPEN_ACTION = "bos-open-action";
	private final int pageSize;
	private final int pageNum;

	public ApiQuery(OpenApiRequest<Map<String, Object>> request) {
		super(request);
		// pageNo is optional; a missing value means the first page.
		Object pageNumObj = requestData.get("pageNo");
		if (null != pageNumObj) {
			try {
				// Any value DataUtil.i cannot convert gets the same range message as a
				// non-positive one, with bounds 1 and Integer.MAX_VALUE.
				pageNum = DataUtil.i(pageNumObj);
			} catch (Exception e) {
				throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
					ResManager.loadKDString("页码pageNo的取值范围是[%1$s, %2$s]的正整数。", "ApiQuery_0", BOS_OPEN_ACTION, new Object[0]),
					1, Integer.MAX_VALUE);
			}
			if (pageNum <= 0) {
				throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
					ResManager.loadKDString("页码pageNo的取值范围是[%1$s, %2$s]的正整数。", "ApiQuery_0", BOS_OPEN_ACTION, new Object[0]),
					1, Integer.MAX_VALUE);
			}
		} else {
			pageNum = 1;
		}
		// The default argument is the string form of MAX_PAGE_SIZE; a null return is still handled
		// below by falling back to the constant.
		String maxPageSizeStr = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_query_maxpagesize", String.valueOf(MAX_PAGE_SIZE));
		int maxPageSize;
		try {
			if(null == maxPageSizeStr) {
				maxPageSize = MAX_PAGE_SIZE;
			} else {
				maxPageSize = DataUtil.i(maxPageSizeStr);
			}
		} catch (Exception e) {
			throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
					ResManager.loadKDString("参数面板设置最大页大小非法，必须是大于0的正整数。", "ApiQuery_1", BOS_OPEN_ACTION, new Object[0]));
		}
		// A configured value of 0 or less fails every query here, before pageSize is even
		// examined.
		if (maxPageSize < 1) {
			throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
				ResManager.loadKDString("参数面板设置最大页大小非法，必须是大于0的正整数。", "ApiQuery_1", BOS_OPEN_ACTION, new Object[0]));
		}

		// pageSize has no default and a missing value is an error. With a maximum of 10000,
		// pageSize 10000 passes and 10001 is rejected.
		Object pageSizeObj = requestData.get("pageSize");
		if (null != pageSizeObj) {
			try {
				pageSize = DataUtil.i(pageSizeObj);
			} catch (Exception e) {
				throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("页大小pageSize的取值范围是[%1$s, %2$s]的正整数。", "ApiQuery_3", BOS_OPEN_ACTION, new Object[0]), 1, maxPageSize);
			}
			if (pageSize < 1 || pageSize > maxPageSize) {
				throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("页大小pageSize的取值范围是[%1$s, %2$s]的正整数。", "ApiQuery_3", BOS_OPEN_ACTION, new Object[0]), 1, maxPageSize);
			}
		} else {
			throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("页大小pageSize不能为空。", "ApiQuery_2", BOS_OPEN_ACTION, new Object[0]));
		}
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getPageNum() {
		return pageNum;
	}

	@Override
	public void validator() {
		super.validator();

	}

	@Override
	public ApiServiceData<ApiQueryResult> invoke(Void aVoid) {
		ApiQueyParam param = new ApiQueyParam(request);
		param.setPlugins(this.getApiPlugin());
		param.setFormId(api.getFormId());
		param.setOrderBys(api.getOrderBy());
		param.setPageSize(getPageSize());
		param.setPageNo(getPageNum());
		param.setDyObjResult(api.isDyObjResult());
		param.setSelectSet(api.getSelectSet());
		param.setQuerySelect(api.getQuerySelect());
		// The product is computed in BigInteger so two ints cannot overflow. For example, pageNo
		// 300000 times pageSize 10000 gives 3,000,000,000, which is above Integer.MAX_VALUE
		// (2147483647), so the request is rejected.
		long offset = BigInteger.valueOf(getPageNum()).multiply(BigInteger.valueOf(getPageSize())).longValue();
		if (offset > Integer.MAX_VALUE || offset < 0) {
			throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
				ResManager.loadKDString("分页参数[%1$s, %2$s]的数据偏移量超过最大值 %3$s。", "ApiQuery_5",
					"bos-open-action", new Object[0]),
				getPageSize(), getPageNum(), Integer.MAX_VALUE);
		}
		ApiServiceData<ApiQueryResult> queryResult = DispatchApiServiceHelper.invokeApiService(QueryApiService.class.getSimpleName(), param);
		// For dynamic-object results, the raw service result is returned without
		// response-parameter mapping.
		if (param.isDyObjResult()) {
			return queryResult;
		}
		// 查询结果类型适配
		List<Map<String, Object>> mappingResult = DataMappingUtil.mappingResult(queryResult.getResponse().getData().getRows(), api.getResponseList());
		// The mapped rows replace the original rows inside the same result object, which is
		// returned as is.
		queryResult.getResponse().getData().setRows(mappingResult);
		return queryResult;
	}
}
