/*
 * Resolves an API definition from a request address and serves the runtime checks and records
 * around a call. Lookup first tries an exact address match, then path-variable templates held in a
 * shared cache. That cache is refreshed from the database on a miss and corrected when it points
 * at a stale record. Repeat-call detection for both idempotency variants uses a distributed
 * counter per account, where a count above one means the key was already seen. Logging writes a
 * main record and, depending on a system parameter, a detail record; statistics add to one row per
 * API, third-party app and day.
 */
package kd.bos.openapi.base.dataservice;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.acl.ThirdAclExtManager;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.util.ApiUriModelCacheUtil;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.constant.PluginType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.ApiUriModel;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.security.model.ApiIpInfoDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;

/**
 * 接口定义（openapi_apilist）、系统参数、IP与访问控制、幂等、调用日志与统计。
 * 系统参数为参数配置（openapi_common_config，表 t_openapi_common）中启用的同名参数。
 */
public class OpenApiDataServiceImpl implements OpenApiDataService {

    private static final String API = "openapi_apilist";
    private static final String LOG = "openapi_log_data";
    private static final String LOG_DETAIL = "openapi_log_detail";
    private static final String STAT = "openapi_statdata";
    /**
     * 24 * 60 * 60 = 86400 seconds, the window passed to the distributed counter for
     * client-supplied idempotency keys.
     */
    private static final int IDEMPOTENCY_SECONDS = 24 * 60 * 60;
    private static final int REPEAT_REQ_SECONDS = 10;

    @Override
    public OpenApiData getOpenApiData(String apiUrl) {
        // Only when no record has exactly this address are path templates tried; an exact match
        // that is disabled still yields null and does not fall back to a template.
        Object id = OpenApiDataUtil.findApiId(apiUrl);
        return id == null ? matchPathVariable(apiUrl) : toOpenApiData(BusinessDataServiceHelper.loadSingle(id, API));
    }

    /**
     * 路径变量地址：先查缓存中的地址模板，没有匹配时按库中的模板更新缓存后再查；
     * 匹配到的接口已删除或已改地址时，更新它的缓存后重查
     */
    private OpenApiData matchPathVariable(String apiUrl) {
        // The cache is consulted first so an ordinary path-variable call needs no database query.
        String id = match(ApiUriModelCacheUtil.getAllApiUriModelCache(), apiUrl);
        if (id == null) {
            // On a miss, every address containing "{" is reloaded into the cache, then the match
            // is retried once, so templates added since the last load are found.
            DB.query(DBRoute.base, "select fid, furlformat from t_open_apiservice where furlformat like ?", new Object[]{"%{%"}, rs -> {
                while (rs.next()) {
                    ApiUriModelCacheUtil.removeAndSetApiUriModelCache(rs.getString("fid"), rs.getString("furlformat"));
                }
                return null;
            });
            id = match(ApiUriModelCacheUtil.getAllApiUriModelCache(), apiUrl);
        }
        // Cache keys are id strings, so they are turned back into Long before loading the record.
        DynamicObject api = id == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(id), API);
        String url = api == null ? null : api.getString("urlformat");
        // The matched cache entry is checked against the current record: a deleted record (no
        // address) is dropped from the cache, a changed address is re-cached, and the whole lookup
        // then restarts.
        if (id != null && (url == null || new ApiUriModel(url).getMatchValues(apiUrl).isEmpty())) {
            if (url == null) {
                ApiUriModelCacheUtil.removeApiUriModelCache(id);
            } else {
                ApiUriModelCacheUtil.removeAndSetApiUriModelCache(id, url);
            }
            return matchPathVariable(apiUrl);
        }
        return toOpenApiData(api);
    }

    private static String match(Map<String, ApiUriModel> models, String apiUrl) {
        // Returns the first key in the map's iteration order whose template is a path-variable one
        // and yields match values, so when several templates fit the address, map order decides
        // the winner.
        return models.entrySet().stream().filter(e -> e.getValue().isPathVariable() && !e.getValue().getMatchValues(apiUrl).isEmpty())
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /**
     * 未启用或已禁用（状态 D）的接口为 null
     */
    private static OpenApiData toOpenApiData(DynamicObject api) {
        // The enable field must be exactly "1"; any other value, like status D, hides the API.
        if (api == null || !"1".equals(api.getString("enable")) || "D".equals(api.getString("status"))) {
            return null;
        }
        OpenApiData data = new OpenApiData();
        data.setApiId(api.getLong("id"));
        data.setApiNumber(api.getString("number"));
        data.setBizObject(api.getString("bizobject_id"));
        // With no application linked, the application number, id and cloud id stay unset.
        DynamicObject app = api.getDynamicObject("appid");
        if (app != null) {
            data.setAppId(app.getString("number"));
            data.setAppRealId(app.getString("id"));
            data.setCloudId(app.getString("bizcloud_id"));
        }
        data.setUrl(api.getString("urlformat"));
        // The stored numbers are ordinals: httpmethod 0 selects the first HttpMethod constant, and
        // a value past the last constant throws ArrayIndexOutOfBoundsException.
        data.setHttpMethod(HttpMethod.values()[api.getInt("httpmethod")]);
        data.setApiServiceType(ApiServiceType.values()[api.getInt("apiservicetype")]);
        data.setClassName(api.getString("classname"));
        data.setMethodName(api.getString("methodname"));
        data.setDesensitize(api.getBoolean("isdesensitize"));
        data.setApiOperationType(api.getString("operation"));
        data.setMuliLang(api.getBoolean("ismulilang"));
        data.setCheckRepeatReq(api.getBoolean("check_repeat_req"));
        // Only the first deserializer plugin found on the API is used.
        data.setDeserializerPlugin(ApiModel.getPlugins(api, PluginType.ApiDeserializerPlugin).stream().findFirst().orElse(null));
        data.setNamespace(api.getString("namespace"));
        data.setWsInputParam(api.getString("wsinputparam"));
        data.setWsOutputParam(api.getString("wsoutputparam"));
        return data;
    }

    @Override
    public OpenApiData getOpenApiOldData(Map<String, String> routeParams) {
        // Only the "url" entry of the route parameters is read; a null map yields null.
        return routeParams == null ? null : getOpenApiData(routeParams.get("url"));
    }

    @Override
    public String getSysParameter(String key, String defaultValue) {
        // Only enabled rows are read, and when several enabled rows share a key, the first
        // returned row wins.
        String value = DB.query(DBRoute.basedata, "select fcomvalue from t_openapi_common where fcomkey = ? and fenable = '1'",
                new Object[]{key}, rs -> rs.next() ? rs.getString(1) : null);
        // A missing row or an empty value both fall back to defaultValue.
        return StringUtil.isEmpty(value) ? defaultValue : value;
    }

    @Override
    public void checkClientIP() {
        String thirdId = RequestContext.get().getApi3rdAppId();
        // Calls without a third-party app id, or with no HTTP request in context, skip the IP
        // check entirely.
        if (StringUtil.isEmpty(thirdId) || OpenApiContext.getRequest() == null) {
            return;
        }
        ApiIpInfoDto ipInfo = new ApiIpInfoDto();
        ipInfo.setIp(NetAddressUtils.getRemoteHost(OpenApiContext.getRequest()));
        // A non-numeric app id makes Long.valueOf throw NumberFormatException here.
        ipInfo.setThirdId(Long.valueOf(thirdId));
        ipInfo.setAccountId(RequestContext.get().getAccountId());
        ApiSecurityFactory.getApiGateService().checkIP(ipInfo);
    }

    /**
     * 第三方应用须启用，且可调用全部接口、该接口在其可调用接口中或访问控制扩展允许；没有第三方应用或接口不存在时不校验
     */
    @Override
    public void checkThirdACL(String url, Map<String, Object> options) {
        String thirdId = RequestContext.get().getApi3rdAppId();
        if (StringUtil.isEmpty(thirdId)) {
            return;
        }
        // 本次调用的接口已在上下文中
        OpenApiData data = OpenApiContext.getOpenApiData();
        // The context's API data is reused only when its address equals the requested one, which
        // saves a reload on the normal path.
        data = data != null && Objects.equals(url, data.getUrl()) ? data : getOpenApiData(url);
        if (data == null) {
            return;
        }
        String apiId = String.valueOf(data.getApiId());
        // Either grant is enough; because of the short-circuit, the extension check runs only when
        // the ACL manager refuses.
        if (!ApilAclManager.isApiAllowed(Long.valueOf(thirdId), apiId) && !ThirdAclExtManager.checkAcl(thirdId, apiId, RequestContext.get().getAccountId())) {
            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, "The third app has no permission to call the API, url:%s", url);
        }
    }

    /**
     * 调用日志：api_log_level 为 detail 时请求与响应记在日志中，为 full 时另记入日志明细
     */
    @Override
    public void writeApiOperationLog(String url, OpenApiLogModel logModel) {
        // Only the exact value "full" selects detail records; "summary" (the default), "detail" or
        // any other value stores the request and response on the main log row.
        boolean full = "full".equals(getSysParameter("api_log_level", "summary"));
        // One timestamp is shared by the log and its detail so both carry the same operation date.
        Date now = new Date();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
        log.set("apiid", logModel.getApiId() == null ? null : logModel.getApiId().toString());
        log.set("apinumber", logModel.getApiNumber());
        log.set("url", url);
        log.set("cloudid", logModel.getCloudId());
        log.set("appid", logModel.getAppId());
        log.set("bizobject", logModel.getBizObject());
        String thirdId = RequestContext.get().getApi3rdAppId();
        log.set("thirdid", StringUtil.isEmpty(thirdId) ? null : Long.valueOf(thirdId));
        log.set("userid", RequestContext.get().getCurrUserId());
        log.set("ip", OpenApiContext.getRequest() == null ? null : NetAddressUtils.getRemoteHost(OpenApiContext.getRequest()));
        log.set("httpstatus", logModel.getHttpStatus());
        log.set("status", logModel.isStatus());
        log.set("errorcode", logModel.getErrorCode());
        log.set("errmsg", logModel.getErrMsg());
        log.set("timecost", logModel.getTimeCost());
        log.set("modeltimecost", logModel.getModelTimeCost());
        log.set("signauth", logModel.isSignAuth());
        log.set("opdate", now);
        if (!full) {
            log.set("request", logModel.getRequest());
            log.set("response", logModel.getResponse());
        }
        // The main log is saved before the detail so its primary key exists for the detail's
        // logid.
        SaveServiceHelper.save(new DynamicObject[]{log});
        // In full mode, no detail row is written when both request and response are null.
        if (full && (logModel.getRequest() != null || logModel.getResponse() != null)) {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(LOG_DETAIL);
            detail.set("logid", log.getPkValue());
            detail.set("url", url);
            detail.set("request", logModel.getRequest());
            detail.set("response", logModel.getResponse());
            detail.set("opdate", now);
            SaveServiceHelper.save(new DynamicObject[]{detail});
        }
    }

    /**
     * 按接口、第三方应用与日期累计调用次数、成功与失败次数和耗时
     */
    @Override
    public synchronized void writeApiStatData(Long apiId, OpenApiStatModel statModel) {
        String thirdId = RequestContext.get().getApi3rdAppId();
        // Calls without a third-party app are counted under thirdid 0.
        long third = StringUtil.isEmpty(thirdId) ? 0L : Long.parseLong(thirdId);
        // The time of day is dropped, so every call on one calendar day adds to the same row.
        Date today = DateUtil.getDateWithoutHour(new Date());
        DynamicObject stat = BusinessDataServiceHelper.loadSingle(STAT, "id,apiid,apinumber,thirdid,date,count,successcount,failcount,timecost",
                new QFilter[]{new QFilter("apiid", "=", apiId), new QFilter("thirdid", "=", third), new QFilter("date", "=", today)});
        // The first call of the day for an API and app pair creates the row; later calls load and
        // update it.
        if (stat == null) {
            stat = BusinessDataServiceHelper.newDynamicObject(STAT);
            stat.set("apiid", apiId);
            stat.set("thirdid", third);
            stat.set("date", today);
        }
        stat.set("apinumber", statModel.getApiNumber());
        stat.set("count", stat.getInt("count") + 1);
        // Example: a row with count 4, successcount 3, failcount 1 and timecost 900 becomes count
        // 5, failcount 2 and timecost 1020 after a failed call costing 120.
        stat.set(statModel.isStatus() ? "successcount" : "failcount", stat.getInt(statModel.isStatus() ? "successcount" : "failcount") + 1);
        stat.set("timecost", stat.getLong("timecost") + statModel.getTimeCost());
        SaveServiceHelper.save(new DynamicObject[]{stat});
    }

    @Override
    public boolean checkIdempotency(String apiUrl, String idempotencyKey) {
        // The key joins address and client key and is counted per account: the first call gets 1
        // and returns false, and a repeat inside the window gets 2 and returns true.
        return DistributeCacheUtil.inc("Idempotency_" + apiUrl + "_" + idempotencyKey, RequestContext.get().getAccountId(), IDEMPOTENCY_SECONDS) > 1;
    }

    /**
     * 同一调用方（第三方应用与用户）的相同请求在 10 秒内再次出现为重复请求
     */
    @Override
    public boolean checkIdempotency(String apiUrl, InputStream body, String queryString) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The app id, user id, address and query string are hashed with "|" between them, so
            // the same body from another caller gives another key.
            digest.update((RequestContext.get().getApi3rdAppId() + "|" + RequestContext.get().getCurrUserId() + "|" + apiUrl + "|" + queryString + "|")
                    .getBytes(StandardCharsets.UTF_8));
            // The body stream is read to its end; a null body contributes no bytes.
            digest.update(body == null ? new byte[0] : body.readAllBytes());
            // The 32-byte SHA-256 digest is Base64-encoded to make a text cache key.
            String key = "RepeatReq_" + Base64.getEncoder().encodeToString(digest.digest());
            return DistributeCacheUtil.inc(key, RequestContext.get().getAccountId(), REPEAT_REQ_SECONDS) > 1;
        } catch (Exception e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, "checkIdempotency error:%s", e.getMessage());
        }
    }

    @Override
    public String findObjectFieldName(Long apiId, String requestParamName) {
        // A null apiId or an API that cannot be loaded yields null; the record comes from the data
        // cache, not the database.
        DynamicObject api = apiId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(apiId, API);
        if (api == null) {
            return null;
        }
        // Returns the object property of the first body row whose paramname equals
        // requestParamName and whose objpropname is non-empty; requestParamName must not be null
        // because equals is called on it.
        return api.getDynamicObjectCollection("bodyentryentity").stream().filter(row -> requestParamName.equals(row.getString("paramname")))
                .map(row -> row.getString("objpropname")).filter(StringUtil::isNotEmpty).findFirst().orElse(null);
    }

    @Override
    public Set<String> getReqMulValParams(String apiUrl) {
        Set<String> names = new HashSet<>();
        // Only exact address matches are looked up here, so an address resolved through a path
        // template gives an empty set.
        Object id = OpenApiDataUtil.findApiId(apiUrl);
        if (id != null) {
            BusinessDataServiceHelper.loadSingle(id, API).getDynamicObjectCollection("bodyentryentity").stream()
                    .filter(row -> row.getBoolean("is_req_mul_value")).forEach(row -> names.add(row.getString("paramname")));
        }
        return names;
    }
}
