/*
 * Maps an invocation-strategy code to the object that edits that strategy on the third-party app
 * form, and to the object that validates it. The update lookup turns the string code into a
 * StrategyTypeCodeEnum and reads a map that is filled once at class load, so every caller gets the
 * same shared instance for a type. The validator lookup switches on the raw code and builds a
 * fresh instance on every call. Both lookups raise Data_NotFound for a code they do not handle.
 */
package kd.bos.openapi.form.plugin.thirdapp.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeCodeEnum;
import kd.bos.openapi.form.plugin.thirdapp.service.impl.AccessTokenUpdateServiceImpl;
import kd.bos.openapi.form.plugin.thirdapp.service.impl.ApiAuthExtUpdateServiceImpl;
import kd.bos.openapi.form.plugin.thirdapp.service.impl.BasicAuthUpdateServiceImpl;
import kd.bos.openapi.form.plugin.thirdapp.service.impl.DigestAuthUpdateServiceImpl;
import kd.bos.openapi.form.plugin.thirdapp.service.impl.EncryptUpdateServiceImpl;
import kd.bos.openapi.form.plugin.thirdapp.service.impl.IpListUpdateServiceImpl;
import kd.bos.openapi.form.plugin.thirdapp.service.impl.SignAuthUpdateServiceImpl;

/**
 * 用于根据调用策略编码找到对应的策略更新实现类
 */
public class StrategyUpdateRouteService {

    /**
     * Filled only by the static block below and only read afterwards. AES and SM4 point to two
     * separate instances of the same EncryptUpdateServiceImpl class.
     */
    private static final Map<StrategyTypeCodeEnum, StrategyUpdateService> strategyUpdateServiceMap = new ConcurrentHashMap<>();

    static {

        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.ACCESS_TOKEN, new AccessTokenUpdateServiceImpl());
        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.DIGEST_AUTH, new DigestAuthUpdateServiceImpl());
        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.BASIC_AUTH, new BasicAuthUpdateServiceImpl());
        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.SIGN_AUTH, new SignAuthUpdateServiceImpl());
        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.API_AUTH_EXT, new ApiAuthExtUpdateServiceImpl());
        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.ENCRYPT_AES, new EncryptUpdateServiceImpl());
        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.ENCRYPT_SM4, new EncryptUpdateServiceImpl());
        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.IP_POLICY, new IpListUpdateServiceImpl());

    }

    /**
     * Returns the instance held in the map, so any state kept inside an implementation is seen by
     * every caller that asks for the same type.
     */
    public static StrategyUpdateService getStrategyUpdateService(String typeCode) {
        return getStrategyUpdateService(StrategyTypeCodeEnum.getByType(typeCode));
    }

    private static StrategyUpdateService getStrategyUpdateService(StrategyTypeCodeEnum type) {
        // A type with no map entry is reported as Data_NotFound instead of being returned as null,
        // so callers never receive null from this method.
        if (strategyUpdateServiceMap.get(type) == null) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, String.format("cann't find any strategyUpdateService for %s, please check it.", type));
        }
        return strategyUpdateServiceMap.get(type);
    }

    /**
     * 根据策略编码获取策略校验实现类
     * 无需校验的策略返回null，未知编码抛出异常
     */
    public static StrategyValidateService getValidatorByStrategyCode(String strategyCode) {
        // Stays null only for the "3" case. StrategyValidateChain.addValidator drops null, so that
        // strategy gets no check.
        StrategyValidateService validateService = null;
        // Java throws NullPointerException when a switch is given a null String, before any case
        // is tried.
        switch (strategyCode) {
            case StrategyTypeCodeEnum.ACCESS_TOKEN_CODE:
                //token
                validateService = new AccessTokenUpdateServiceImpl();
                break;
            case StrategyTypeCodeEnum.DIGEST_AUTH_CODE:
                //digest
                validateService = new DigestAuthUpdateServiceImpl();
                break;
            case "3":
                //userAndPwd ClientLogin
                //ignore the ClientLogin validator;
                break;
            case StrategyTypeCodeEnum.BASIC_AUTH_CODE:
                //basic
                validateService = new BasicAuthUpdateServiceImpl();
                break;
            case StrategyTypeCodeEnum.SIGN_AUTH_CODE:
                //sign
                validateService = new SignAuthUpdateServiceImpl();
                break;
            case StrategyTypeCodeEnum.API_AUTH_EXT_CODE:
                //apiauth
                validateService = new ApiAuthExtUpdateServiceImpl();
                break;
            // Both encryption codes fall through to one branch and get the same validator class.
            case StrategyTypeCodeEnum.ENCRYPT_AES_CODE:
            case StrategyTypeCodeEnum.ENCRYPT_SM4_CODE:
                //encrypt
                validateService = new EncryptUpdateServiceImpl();
                break;
            case StrategyTypeCodeEnum.IP_POLICY_CODE:
                //ip list
                validateService = new IpListUpdateServiceImpl();
                break;
            // Any code outside the listed cases ends here. The message reuses the update-service
            // wording even though a validator was requested.
            default:
                throw new OpenApiException(ApiErrorCode.Data_NotFound, String.format("cann't find any strategyUpdateService for %s, please check it.", strategyCode));
        }
        return validateService;
    }
}
