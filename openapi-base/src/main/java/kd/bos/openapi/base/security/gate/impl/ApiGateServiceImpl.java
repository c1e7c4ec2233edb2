/*
 * Checks a client IP, or a comma-separated chain of proxy addresses, against the third-party app's
 * cached IP rules for the account. Each non-local hop is typed as IPv4 or IPv6. It is tested
 * against that family's black list, which rejects the request at once, and then against the white
 * list unless that family's sense is BLACK. The request fails as forbidden if any hop falls short
 * of the white list.
 */
package kd.bos.openapi.base.security.gate.impl;

import java.util.List;

import kd.bos.openapi.base.acl.IplimitManager;
import kd.bos.openapi.base.model.IpconfigSenseEnum;
import kd.bos.openapi.base.model.IpinfoModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.IpTypeEnum;
import kd.bos.openapi.common.util.IPWhiteListUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.security.ApiGateService;
import kd.bos.openapi.security.model.ApiIpInfoDto;

/**
 * 第三方应用的IP校验：本机地址不校验；多级代理时任一地址在黑名单中即拒绝，任一地址在白名单中
 * （或只配置了黑名单）即通过
 */
public class ApiGateServiceImpl implements ApiGateService {

    @Override
    public void checkIP(ApiIpInfoDto apiIpInfoDto) {
        String ip = apiIpInfoDto.getIp();
        // With no IP or no app id there is nothing to match, so the call returns without loading
        // any rules.
        if (StringUtil.isEmpty(ip) || apiIpInfoDto.getThirdId() == null) {
            return;
        }
        IpinfoModel model = IplimitManager.getIpInfoModelFromCacheByAccountId(apiIpInfoDto.getThirdId().toString(), apiIpInfoDto.getAccountId());
        if (model.isNoLimitAccess()) {
            return;
        }
        boolean passed = true;
        for (String hop : ip.split(",")) {
            String address = hop.trim();
            if (address.isEmpty() || IPWhiteListUtil.LOCAL_IP_127.equals(address) || IPWhiteListUtil.LOCAL_IP.equals(address)) {
                continue;
            }
            IpTypeEnum ipType = IPWhiteListUtil.getIpType(address);
            if (ipType == null) {
                throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, "invalid ipType for ip:" + address);
            }
            boolean v4 = ipType == IpTypeEnum.IPV4;
            List<String[]> black = v4 ? model.getMapBlackList() : model.getIpv6BlackList();
            if (v4 ? IPWhiteListUtil.checkIp(address, black) : IPWhiteListUtil.checkIpv6(address, black)) {
                throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, String.format("Client's IP: %s is in black IP list", address));
            }
            String sense = v4 ? model.getSense() : model.getIpv6Sense();
            passed = passed && (IpconfigSenseEnum.BLACK.getSense().equals(sense)
                    || (v4 ? IPWhiteListUtil.checkIp(address, model.getMapList()) : IPWhiteListUtil.checkIpv6(address, model.getMapIPv6WhiteList())));
        }
        if (!passed) {
            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, String.format("Client's IP: %s is not in white IP list", ip));
        }
    }
}
