/*
 * Builds the IP access rules of a third-party app as an IpinfoModel and caches them. One path
 * reads the app through the business-data cache and stores the result in a local cache keyed by
 * thirdId. The other path sets the thread to the tenant of the given account, reads the app and
 * its IP rows by SQL, and stores the result under thirdId plus accountId. Both paths sort rows
 * into IPv4 allow and deny ranges and IPv6 lists. Each then derives a sense value per address
 * family from which of those lists are empty. An account-keyed entry can be dropped by thirdId and
 * accountId.
 */
package kd.bos.openapi.base.acl;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.SqlParameter;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.model.IpconfigSenseEnum;
import kd.bos.openapi.base.model.IpinfoModel;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.IpTypeEnum;
import kd.bos.openapi.common.util.CacheUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IplimitManager {

    private static final Log log = LogFactory.getLog(IplimitManager.class);

    /**
     * Keys of the third-app entity and its IP entry rows, read only by getIpInfoModelFromDb; the
     * SQL path reads table columns by their own names.
     */
    private static final String OPENAPI_3RDAPPS = "third_app";
    private static final String THIRD_ENTRY_IP = "entryentity_ip";
    private static final String THIRD_ENTRY_IP_FROM_IP = "startip";
    private static final String THIRD_ENTRY_IP_TO_IP  = "endip";
    private static final String THIRD_NO_LIMIT_IP  = "allowip";
    private static final String THIRD_ENTRY_IP_POLICY_TYPE = "policytype";
    private static final String THIRD_ENTRY_IP_TYPE = "iptype";

    private static IpinfoModel getIpInfoModelFromDb(String thirdId) {
        if (thirdId == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, "The thirdId cannot be null!");
        }

        // thirdId must be a decimal long; any other text fails in Long.parseLong with a
        // NumberFormatException rather than an OpenApiException.
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(thirdId)), OPENAPI_3RDAPPS);
        if (object == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, "Can't find data by thirdId:%s.", thirdId);
        }
        IpinfoModel model = new IpinfoModel();
        model.setNoLimitAccess(false);
        // When the app allows any IP, the model returns early with an empty IPv4 list and
        // noLimitAccess true; no sense values are set and the IP rows are not read.
        if (object.getBoolean(THIRD_NO_LIMIT_IP)) {
            model.setList(new ArrayList<>());
            model.setNoLimitAccess(true);
            return model;
        }

        DynamicObjectCollection ipObjectList = object.getDynamicObjectCollection(THIRD_ENTRY_IP);

        // An IPv4 row is kept only when start, end and policy type are all non-blank. Policy "0"
        // goes to the list read by getList, "1" goes to the black map, and any other value is
        // dropped. A blank ip type counts as IPv4, as the editor treats it. Rows of any other ip
        // type go to the IPv6 lists with the policy passed through unchanged.
        ipObjectList.forEach(dynamicObject -> {
            String startIp = dynamicObject.getString(THIRD_ENTRY_IP_FROM_IP);
            String endIp = dynamicObject.getString(THIRD_ENTRY_IP_TO_IP);
            String policyType = dynamicObject.getString(THIRD_ENTRY_IP_POLICY_TYPE);
            String ipType = dynamicObject.getString(THIRD_ENTRY_IP_TYPE);
            if(StringUtils.isBlank(ipType) || IpTypeEnum.IPV4.getType().equals(ipType)){
                if (StringUtils.isNotBlank(startIp) && StringUtils.isNotBlank(endIp) && StringUtils.isNotBlank(policyType)) {
                    if ("0".equals(policyType)) {
                        model.add(startIp, endIp);
                    } else if ("1".equals(policyType)) {
                        model.addBlack(startIp, endIp);
                    }
                }
            }else {
                if (StringUtils.isNotBlank(startIp) && StringUtils.isNotBlank(endIp) && StringUtils.isNotBlank(policyType)) {
                    model.addIPv6(policyType,startIp, endIp);
                }
            }

        });
        // Sense comes only from which IPv4 lists are empty: for example, one policy "0" row and no
        // policy "1" row gives WHITE, both kinds give WHITE_AND_BLACK, and neither gives
        // NO_CONFIG.
        boolean isWhiteEmpty = CollectionUtil.isEmpty(model.getList());
        boolean isBlackEmpty = CollectionUtil.isEmpty(model.getMapBlackList());
        if (isWhiteEmpty && isBlackEmpty) {
            model.setSense(IpconfigSenseEnum.NO_CONFIG.getSense());
        } else if (!isWhiteEmpty && isBlackEmpty) {
            model.setSense(IpconfigSenseEnum.WHITE.getSense());
        } else if (isWhiteEmpty && !isBlackEmpty) {
            model.setSense(IpconfigSenseEnum.BLACK.getSense());
        } else {
            model.setSense(IpconfigSenseEnum.WHITE_AND_BLACK.getSense());
        }
        // IPv6 sense is derived the same way from the IPv6 lists alone, independent of the IPv4
        // result.
        boolean ipv6IsWhiteEmpty = CollectionUtil.isEmpty(model.getIpv6WhiteList());
        boolean ipv6IsBlackEmpty = CollectionUtil.isEmpty(model.getIpv6BlackList());
        if(ipv6IsWhiteEmpty && ipv6IsBlackEmpty){
            model.setIpv6Sense(IpconfigSenseEnum.NO_CONFIG.getSense());
        }else if (!ipv6IsWhiteEmpty && ipv6IsBlackEmpty) {
            model.setIpv6Sense(IpconfigSenseEnum.WHITE.getSense());
        } else if (ipv6IsWhiteEmpty && !ipv6IsBlackEmpty) {
            model.setIpv6Sense(IpconfigSenseEnum.BLACK.getSense());
        }else {
            model.setIpv6Sense(IpconfigSenseEnum.WHITE_AND_BLACK.getSense());
        }
        return model;
    }

    public static IpinfoModel getIpInfoModelFromCache(String thirdId) {

        // Cache-aside on the local cache keyed by thirdId only; a failed load throws before the
        // put, so failures are not cached and are retried on the next call.
        IpinfoModel model = (IpinfoModel) LocalCacheUtil.getCacheByKey("IpinfoModel", thirdId);
        if (model != null) {
            return model;
        }
        model = getIpInfoModelFromDb(thirdId);
        LocalCacheUtil.setCacheByKey("IpinfoModel", thirdId, model);
        return model;
    }

    private static IpinfoModel getIpInfoModelFromDbByAccountId(String thirdId, String accountId) {
        // The account lookup and context construction run outside the try, so errors here are not
        // turned into the HTTP_FORBIDDEN exception below.
        Account account = AccountUtils.getAccountById(accountId);
        RequestContextInfo requestContextInfo = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        IpinfoModel model = new IpinfoModel();
        // The DB queries need the account's tenant context on this thread; try-with-resources
        // closes the handle returned by setupThreadRequestContext once loading ends, on success or
        // failure.
        try (AutoCloseable ignored = requestContextInfo.setupThreadRequestContext()) {
            String sql_third = " select fid,fallowip from t_open_3rdapps t where t.fid = ? and t.fenable ='1'  ";

            // Only the first matching row is read; when the app is missing or not enabled no row
            // matches and the lambda returns true, which is stored as unrestricted access.
            boolean allowIpAccess  = (boolean) DB.query(DBRoute.basedata, sql_third, new SqlParameter[] { new SqlParameter(":fid", java.sql.Types.BIGINT, Long.valueOf(thirdId))}, rs ->{
                while (rs.next()) {
                    return rs.getBoolean("fallowip");
                }
                return true;
            });

            // Unlike the entity path, the IP rows are still loaded and senses set even when access
            // is unrestricted.
            model.setNoLimitAccess(allowIpAccess);
            model.setList(new ArrayList<>());


            String sql = " select fid,fstartip,fendip,fpolicytype,fiptype  from t_open_3rdapps_ips t where t.fid=?  ";
            DB.query(DBRoute.basedata, sql, new SqlParameter[] { new SqlParameter(":fid", java.sql.Types.BIGINT, Long.valueOf(thirdId))}, rs -> {
                while (rs.next()) {
                    String startIp = rs.getString("fstartip");
                    String endIp = rs.getString("fendip");
                    String policyType = rs.getString("fpolicytype");
                    String ipType = rs.getString("fiptype");
                    // Here IPv4 rows are filtered only by policy value, while IPv6 rows also need
                    // a non-blank start, end and policy before addIPv6.
                    if(StringUtils.isBlank(ipType) || IpTypeEnum.IPV4.getType().equals(ipType)){
                        if ("0".equals(policyType)) {
                            model.add(startIp, endIp);
                        } else if ("1".equals(policyType)) {
                            model.addBlack(startIp, endIp);
                        }
                    }else {
                        if(StringUtils.isNotBlank(startIp) && StringUtils.isNotBlank(endIp) && StringUtils.isNotBlank(policyType)){
                            model.addIPv6(policyType,startIp,endIp);
                        }

                    }

                }
                // The result of this query is not used; the rows reach the model as a side effect
                // of the callback.
                return null;
            });

            // Senses are derived after both queries, so when access is unrestricted they still
            // describe the stored rows rather than being left unset.
            boolean isWhiteEmpty = CollectionUtil.isEmpty(model.getList());
            boolean isBlackEmpty = CollectionUtil.isEmpty(model.getMapBlackList());
            if (isWhiteEmpty && isBlackEmpty) {
                model.setSense(IpconfigSenseEnum.NO_CONFIG.getSense());
            } else if (!isWhiteEmpty && isBlackEmpty) {
                model.setSense(IpconfigSenseEnum.WHITE.getSense());
            } else if (isWhiteEmpty && !isBlackEmpty) {
                model.setSense(IpconfigSenseEnum.BLACK.getSense());
            } else {
                model.setSense(IpconfigSenseEnum.WHITE_AND_BLACK.getSense());
            }
            boolean ipv6IsWhiteEmpty = CollectionUtil.isEmpty(model.getIpv6WhiteList());
            boolean ipv6IsBlackEmpty = CollectionUtil.isEmpty(model.getIpv6BlackList());
            if(ipv6IsWhiteEmpty && ipv6IsBlackEmpty){
                model.setIpv6Sense(IpconfigSenseEnum.NO_CONFIG.getSense());
            }else if (!ipv6IsWhiteEmpty && ipv6IsBlackEmpty) {
                model.setIpv6Sense(IpconfigSenseEnum.WHITE.getSense());
            } else if (ipv6IsWhiteEmpty && !ipv6IsBlackEmpty) {
                model.setIpv6Sense(IpconfigSenseEnum.BLACK.getSense());
            }else {
                model.setIpv6Sense(IpconfigSenseEnum.WHITE_AND_BLACK.getSense());
            }
        }
        catch (Exception e) {
            // Any failure inside the try, including SQL errors, is logged with its cause and
            // rethrown as HTTP_FORBIDDEN naming the thirdId.
            log.error("getIpInfoModelFromDbByAccountId.getValue error:" + e.getMessage(), e);
            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, "Can't load ip rules by thirdId:%s.", thirdId);
        }


        return model;
    }

    /**
     * Caches per thirdId and accountId. A failed load is logged and thrown, and nothing is cached
     * when it fails.
     */
    public static IpinfoModel getIpInfoModelFromCacheByAccountId(String thirdId , String accountId) {

        // The key is thirdId plus accountId, so the same app loaded for different accounts is
        // cached separately.
        IpinfoModel model = (IpinfoModel) CacheUtil.getCacheByKey("IpinfoModel", thirdId , accountId);
        if (model != null) {
            return model;
        }
        model = getIpInfoModelFromDbByAccountId(thirdId , accountId);
        // Here the model is passed before accountId, unlike the argument order used by
        // getCacheByKey and removeCacheByKey.
        CacheUtil.setCacheByKey("IpinfoModel", thirdId, model , accountId);
        return model;
    }

    /**
     * 应用保存后清除其缓存的IP规则，下次调用按保存后的名单校验
     */
    public static void removeIpInfoModelCache(String thirdId, String accountId) {
        // Clears only the account-keyed entry; the model stored by getIpInfoModelFromCache under
        // thirdId alone lives in LocalCacheUtil and is not touched here.
        CacheUtil.removeCacheByKey("IpinfoModel", thirdId, accountId);
    }

}
