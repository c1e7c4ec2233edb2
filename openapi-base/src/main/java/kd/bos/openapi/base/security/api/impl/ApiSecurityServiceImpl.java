/*
 * Decides per call whether to return an API result as is or wrapped in an encrypted, signed
 * envelope, using the third-party app named in the request context.
 */
package kd.bos.openapi.base.security.api.impl;

import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.RandomStringUtils;

import kd.bos.context.RequestContext;
import kd.bos.openapi.base.security.encrypt.EncryptService;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.openapi.security.model.ResponseSecurityDto;

/**
 * 本程序的安全服务提供者。返回加密：应用启用签名认证与加密策略（apiencryption 1 AES，2 SM4），且加密全部接口或该接口
 * 在加密接口中时，data 以随机密钥加密为 encryptData，随机密钥以应用的签名密钥加密为 dgtlEnvlp，
 * 去掉 data 的返回报文为 data；再以签名密钥对其 json 加签（timestamp、signatureNonce）
 */
public class ApiSecurityServiceImpl implements ApiSecurityService {

    private static final Map<Long, String> ALGORITHMS = Map.of(1L, "AES", 2L, "SM4");

    @Override
    public Object secureResult(String apiUrl, OpenApiResult result) {
        String thirdId = RequestContext.get().getApi3rdAppId();
        Open3rdappsDto app = StringUtil.isEmpty(thirdId) ? null
                : ThirdAppSecurityUtil.getThirdByAccountAndThirdId(RequestContext.get().getAccountId(), Long.valueOf(thirdId));
        // Encryption codes other than 1 or 2 leave algorithm null, which returns the plain result.
        // Because && binds tighter than ||, the last test returns the plain result only when
        // neither all APIs nor this "/kapi" path are set for encryption.
        String algorithm = app == null || app.getEncryption() == null ? null : ALGORITHMS.get(app.getEncryption());
        if (algorithm == null || !app.isSignAuthEnable() || StringUtil.isEmpty(app.getSignShaKey())
                || !app.isEncryptAllApi() && !app.isEncryptApi("/kapi" + apiUrl)) {
            return result;
        }
        EncryptService encryptService = ApiSecurityFactory.getEncryptService();
        // A fresh 16-character key is made per response; only its encrypted form, under the app's
        // signing key, travels in the envelope.
        String randomKey = RandomStringUtils.randomAlphanumeric(16);
        ResponseSecurityDto<OpenApiResult> answer = ResponseSecurityDto.valueOf(encryptService.encrypt(algorithm, JSON.toJSONString(result.getData()), randomKey),
                encryptService.encrypt(algorithm, randomKey, app.getSignShaKey()), null);
        // Data is cleared before the result is nested, so the envelope carries the result's other
        // fields but no plaintext data.
        result.setData(null);
        answer.setData(result);
        answer.setEncrypt(true);
        answer.setSign(true);
        answer.setSignatureNonce(UUID.randomUUID().toString());
        answer.setTimestamp(String.valueOf(System.currentTimeMillis()));
        // Signing comes last. The timestamp and nonce must already be set for the JSON text to
        // include them, and the signature field is still empty while that text is built.
        answer.setSignature(ApiSecurityFactory.getSignService().sign(app.getSignShaKey(), JSON.toJSONString(answer),
                answer.getTimestamp(), answer.getSignatureNonce()));
        return answer;
    }
}
