/*
 * Sends a JSON payload to a remote OpenAPI endpoint inside an encrypted, signed envelope, then
 * checks and unpacks the reply, which arrives the same way. The payload is encrypted with a fresh
 * random key under an AES or SM4 GCM transformation, and that key is wrapped with an RSA public
 * key as a digital envelope. The whole request is then HMAC-SHA256 signed with an app secret over
 * body, timestamp and nonce. The reply goes through the reverse steps: its signature is recomputed
 * and compared, its envelope is opened with the same public key, and its data is decrypted and
 * bound to the requested type. Connection settings come from enabled rows of t_openapi_common,
 * chosen by account ID.
 */
package kd.bos.open.res.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.crypto.EncryptorFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SignUtils;
import kd.bos.openapi.base.util.HttpClientOpenUtils;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.security.model.EncryptInfo;
import kd.bos.openapi.security.model.EncryptionEnum;
import kd.bos.openapi.security.model.RequestSecurityDto;
import kd.bos.openapi.security.model.ResponseSecurityDto;
import kd.bos.openapi.security.model.SignInfoDto;
import kd.bos.openapi.security.model.TestInfoRequest;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class OpenApiSecurityUtil {
    private static Log logger = LogFactory.getLog(OpenApiSecurityUtil.class);
    /**
     * Length in characters of each per-request random key; since only letters are drawn, a key is
     * 16 alphabetic characters.
     */
    private static int DEFAULT_RANDOM_KEY_LENGTH = 16;
    /**
     * Passed as encryptLength on every encrypt and decrypt here, and also the lowest value
     * encryptOrDecrypt accepts.
     */
    private static int DEFAULT_ENCRYPT_LENGTH = 128;
    /**
     * Maps the short algorithm names callers pass to cipher transformations; only the two keys put
     * in the static block pass the support check.
     */
    private static Map<String, String> algorithmMap = new HashMap();
    /**
     * One shared strong random source, reused for every generated key.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Relative endpoint paths on the third-party apply server; they carry no scheme or host.
     */
    public static final String URL_CREATE_RES_APPLY = "kapi/v2/kdec/kdec_public_resource/thirdapplyserver/createOrUpdate";
    public static final String URL_CHECK_EMAIL_EXITS = "kapi/v2/kdec/kdec_public_resource/thirdapplyserver/checkEmailExits";
    public static final String URL_FIND_APPLY_INFO = "kapi/v2/kdec/kdec_public_resource/thirdapplyserver/findApplyInfo";
    public static final String URL_FIND_THIRD_CODE_EXITS = "kapi/v2/kdec/kdec_public_resource/thirdapplyserver/findThirdCodeExits";
    
   static {
        // Both entries use GCM with no padding, so the name a caller picks only changes the block
        // cipher.
        algorithmMap.put("AES", "AES/GCM/NoPadding");
        algorithmMap.put("SM4", "SM4/GCM/NoPadding");
    }


    /**
     * Returns the ciphertext together with the random key wrapped by signByPublicKey. When
     * publicKeyBase64 is null or empty, the envelope is an empty string and the random key travels
     * nowhere.
     */
    public static EncryptInfo encrypt(String content, String algorithm, String publicKeyBase64) throws OpenApiException {
        // random alphabetic key drawn from a cryptographically strong source
        String randomKey = RandomStringUtils.random(DEFAULT_RANDOM_KEY_LENGTH, 0, 0, true, false, null, SECURE_RANDOM);
        
        // Uses the fixed 128 length; empty content yields an empty result without the key being
        // used.
        String result = encryptOrDecrypt(true, content, algorithm, randomKey, DEFAULT_ENCRYPT_LENGTH);

        String dgtlEnvlp = "";
        if (StringUtils.isNotEmpty(publicKeyBase64)) {
            dgtlEnvlp = signByPublicKey(randomKey, publicKeyBase64);
        }
        return EncryptInfo.valueOf(result, dgtlEnvlp);
    }

    /**
     * Inverse of encrypt, but randomKey must be the plain key already recovered from an envelope;
     * doSignApiRequest unwraps it with unSignByPublicKey before calling this.
     */
    public static String decrypt(String content, String algorithm, String randomKey) throws Exception {
        return encryptOrDecrypt(false, content, algorithm, randomKey, DEFAULT_ENCRYPT_LENGTH);
    }

    public static String encryptOrDecrypt(boolean isEncrypt, String content, String algorithm, String randomKey, int encryptLength) throws OpenApiException {
        // Empty or null content returns an empty string before any other check, so an unsupported
        // algorithm or an empty key is not reported for empty input.
        if (StringUtils.isEmpty(content)) {
            return "";
        }
        // The lookup is case-sensitive: "AES" passes, while "aes" or "AES/GCM/NoPadding" throws.
        if (!algorithmMap.containsKey(algorithm)) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "not support algorithm:" + algorithm, new Object[0]);
        }
        if (StringUtils.isEmpty(randomKey)) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "not support randomKey, the randomKey is null", new Object[0]);
        }
        // Lengths below 128 are rejected: 64 throws, while 128 or 256 go on to the encryptor.
        if (encryptLength < DEFAULT_ENCRYPT_LENGTH) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "not support encryptLength, the length should not be less 128, encryptLength:" + encryptLength, new Object[0]);
        }
        try {
            // The encryptor is looked up by the mapped transformation, and one key string and
            // length drive both directions, so a round trip needs the same key and length on both
            // sides.
            return isEncrypt ? EncryptorFactory.getEncryptor(algorithmMap.get(algorithm)).encrypt(content, randomKey, encryptLength) : EncryptorFactory.getEncryptor(algorithmMap.get(algorithm)).decrypt(content, randomKey, encryptLength);
        } catch (EncryptException e) {
            // Only EncryptException is converted here, keeping just its message text; other
            // runtime exceptions escape unchanged.
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "encrypt or decrypt error: " + e.getMessage(), new Object[0]);
        }
    }

    /**
     * RSA-encrypts content with the public key decoded from publicKeyBase64; encrypt uses it to
     * wrap the random key into the envelope. Any failure, including a malformed key, becomes an
     * OpenApiException carrying the original exception as an argument.
     */
    public static String signByPublicKey(String content, String publicKeyBase64) throws OpenApiException {
        String result = "";
        try {
            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(publicKeyBase64);
            result = RSAEncrypterUtil.encrypt(content, publicKey);
            return  result;
        } catch (Exception e) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "signByPublicKey error:" + e.getMessage(), new Object[]{e});
        }
    }

    /**
     * RSA-decrypts with the public key decoded from publicKeyBase64; doSignApiRequest uses it to
     * recover the reply's random key from its envelope.
     */
    public static String unSignByPublicKey(String content, String publicKeyBase64) throws OpenApiException {
        String result = "";
        try {
            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(publicKeyBase64);
            result = RSAEncrypterUtil.decrypt(content, publicKey);
            return  result;
        } catch (Exception e) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "unSignByPublicKey error:" + e.getMessage(), new Object[]{e});
        }
    }

	/**
	 * Concatenates body, then timestamp, then nonce, which is not the parameter order. For
	 * example, body "{}", timestamp "T1" and nonce "N1" give "{}T1N1". Request signing and reply
	 * checking both go through here, so they share this order.
	 */
	private static StringBuilder getSignatureString(
            String datetimeString, String signatureNonce,
            String body) {
        StringBuilder sb = new StringBuilder();
        sb.append(body);
        sb.append(datetimeString);
        sb.append(signatureNonce);
        return sb;
    }

    /**
     * Computes the HMAC-SHA256 of the concatenated string, keyed by appSecret. Any exception is
     * logged and an empty string is returned instead of being thrown.
     */
    private static String signing(String appSecret,String content, String uuid, String timestamp){
        String encyptString = "";
        try {
            StringBuilder sb = getSignatureString(timestamp, uuid, content);
            encyptString = SignUtils.HMACSHA256StrByKey(sb.toString(), appSecret);
        } catch (Exception e) {
            logger.error("signing error:" + e.getMessage(),e);
        }
        return encyptString;
    }

    /**
     * Checks accountId before baseCode, so when both are empty the account error is the one
     * thrown; either check raises Data_Invalid before EncryptUtil derives the header value.
     */
    private static String getOpenApiSign(String baseCode, String accountId) {
        if (StringUtil.isEmpty(accountId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the server accountId is invalid.", new Object[0]);
        }
        if (StringUtil.isEmpty(baseCode)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the clientToServer.openApiSign is invalid.", new Object[0]);
        }
        return EncryptUtil.genSignWithAccountId(baseCode, accountId);
    }

    /**
     * Expects params to hold the resourceClientToServer.appSecret, .bosPublickBase64Key and
     * .openApiSign entries, as loaded by getConnectParams. A missing openApiSign fails while the
     * headers are built, after encryption and signing but before anything is sent; a missing
     * public key leaves the request without an envelope. Returns the inner CustomApiResult of the
     * verified reply.
     */
    public static <T> CustomApiResult<T> doSignApiRequest(String jsonContent, String url, Class<T> clazz, String accountId, Map<String, String> params) throws OpenApiException {
        String appSecret = params.get("resourceClientToServer.appSecret");
        String bosPublickBase64Key = params.get("resourceClientToServer.bosPublickBase64Key");
        String openApiSign = params.get("resourceClientToServer.openApiSign");

        // The reply is later decrypted with the same getEncryption(1L) choice, so the two calls
        // must stay in step.
        EncryptInfo encodeInfo = encrypt(jsonContent, EncryptionEnum.getEncryption(1L),bosPublickBase64Key);
        RequestSecurityDto<TestInfoRequest> requestSec = new RequestSecurityDto<>();
        requestSec.setEncryptData(encodeInfo.getEncryptInfo());
        
        requestSec.setDgtlEnvlp(encodeInfo.getDgtlEnvlp());

        // A fresh nonce and a timestamp in the signature time format go into the envelope itself,
        // so the signature computed below covers them.
        String uuid = UUID.randomUUID().toString();
        String timestamp = DateUtil.convertToStr(SignUtils.SIGNATUR_TIME_FORMAT, new Date());
        requestSec.setSignatureNonce(uuid);
        requestSec.setTimestamp(timestamp);

        // Serialized before the signature is set, so the signed text is the envelope without a
        // signature field; fastjson omits null fields by default.
        String signString = JSON.toJSONString(requestSec);
        
        SignInfoDto signInfoDto = new SignInfoDto();
        signInfoDto.setContent(signString);
        signInfoDto.setSignatureNonce(uuid);
        signInfoDto.setDateTime(timestamp);

        // Signs that JSON text plus timestamp plus nonce; the reply is checked the same way
        // further down.
        String sign = signing(appSecret, signString, uuid, timestamp);
        requestSec.setSignature(sign);

        // This second serialization now includes the signature and is the body actually posted.
        String requestString = JSON.toJSONString(requestSec);
        
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("openApiAuth", "5");
        headerMap.put("Content-Type", "application/json");
        // getOpenApiSign throws here if the configured sign or the account ID is empty.
        headerMap.put("openApiSign", getOpenApiSign(openApiSign, accountId));
        String responseString = "";
        try {
            // Any transport failure is logged with the request body and rethrown as a localized
            // message saying the cloud address cannot be reached; the original exception is not
            // attached to it.
            responseString = HttpClientOpenUtils.post(url, headerMap, requestString);
        } catch (Exception e) {
            logger.info("request.body:" + requestString
                    + " response-=" + responseString +  " doSignApiRequest send post error:" + e.getMessage(), e);
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, 
            		ResManager.loadKDString("您填写的云端地址无法连接，请填写正确的云端地址。", "ThirdAppApplyFormPlugin_23", ResSystemType.PUB_FORM_PLUGIN.getType(), new Object[0]), new Object[0]);
        }
        
        // Error replies are recognized by substring before any parsing or verification; a login
        // business exception is reported as a mismatch between the cloud address and the cloud
        // account ID.
        if (responseString.contains("login.loginBizException")) {
        	JSONObject errorResponse = JSON.parseObject(responseString);
        	logger.error("doSignApiRequest error:" + errorResponse.getString("errorMsg"));
        	
        	throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, 
        			ResManager.loadKDString("云端地址和云端账套ID不匹配，建议检查云端账套ID是否填写正确。", "OpenApiSecurityUtil_0", ResSystemType.PUB_FORM_PLUGIN.getType(), new Object[0]), new Object[0]);
        	
        }
        
        // A wrong-account login error is reported as the cloud account ID not existing.
        if (responseString.contains("login.loginWrongAccountException")) {
        	throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, 
        			ResManager.loadKDString("云端账套ID不存在，请确认后重试。",
        					"ThirdAppApplyFormPlugin_27", ResSystemType.PUB_FORM_PLUGIN.getType(), new Object[0]), new Object[0]);
        }
        
        // An HTML page titled Error is treated as an invalid cloud address only when it also
        // contains "Access denied".
        if (responseString.contains("<TITLE>Error</TITLE>") && responseString.contains("Access denied")) {
        	logger.error("invalid url:" + url + ", the responseString is:" + responseString);
        	throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, 
        			ResManager.loadKDString("云端地址是非法地址，请修改后提交。",
        					"ThirdAppApplyFormPlugin_24", ResSystemType.PUB_FORM_PLUGIN.getType(), new Object[0]), new Object[0]);
        	
        }
       ResponseSecurityDto<CustomApiResult> result = null;
        try {
            // Parsing, verification and binding all run inside this try, so any failure, including
            // the signature mismatch thrown below, is rewrapped with the cascade message and the
            // raw reply text.
            result = JSON.parseObject(responseString, new TypeReference<ResponseSecurityDto<CustomApiResult>>() {
            }, new Feature[0]);
            timestamp = result.getTimestamp();
            uuid = result.getSignatureNonce();
            signString = result.getSignature();
            // The signature is cleared before re-serializing so the recomputed HMAC covers the
            // same text the sender signed, mirroring the request side.
            result.setSignature(null);
            String signContent = JSON.toJSONString(result);
            
            String signStr = signing(appSecret, signContent, uuid, timestamp);
            // The comparison ignores case, so values differing only in letter case still match.
            boolean signCheckResult = signString.equalsIgnoreCase(signStr);
            if (!signCheckResult) {
                logger.error("the post of signString:" + signString + " the signing of string:" + signStr + ", it's not equal.");
                throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "doSignApiRequest the result check sign error.", new Object[0]);
            }

            String dgtlEnvlp = result.getDgtlEnvlp();

            String encryptData = result.getEncryptData();
            // Decryption runs only when both encrypted data and an envelope are present; otherwise
            // the parsed reply's data is returned as received.
            if(encryptData != null && dgtlEnvlp != null){
                // Opens the envelope with the same configured public key to get the random key,
                // then decrypts the payload with that key.
                String dgtlEnvlpStr = unSignByPublicKey(dgtlEnvlp, bosPublickBase64Key);
                String decryptData = decrypt(encryptData, EncryptionEnum.getEncryption(1L), dgtlEnvlpStr);
                if (result.getData() != null) {
                    CustomApiResult customApiResult = result.getData();
                    // When the reply already carries a CustomApiResult, only its data is replaced
                    // and its other fields are kept. A String target receives the decrypted text
                    // as is; any other class is parsed as a JSON object and converted.
                    if (clazz.getSimpleName().equalsIgnoreCase("String")) {
                        customApiResult.setData(decryptData);
                    } else {
                        T data = JSON.toJavaObject(JSON.parseObject(decryptData), clazz);
                        customApiResult.setData(data);
                    }
                } else if (clazz.getSimpleName().equalsIgnoreCase("String")) {
                    // With no result wrapper in the reply, a success result is built around the
                    // decrypted value.
                    result.setData(CustomApiResult.success(decryptData));
                } else {
                    T data = JSON.toJavaObject(JSON.parseObject(decryptData), clazz);
                    result.setData(CustomApiResult.success(data));
                }
                // Ciphertext and envelope are cleared once the data has been decrypted.
                result.setEncryptData(null);
                result.setDgtlEnvlp(null);
            }
        }catch (Exception e) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, 
            		"doSignApiRequest receive post error:" + kd.bos.isc.util.misc.StringUtil.getCascadeMessage(e) + " responseString:" + responseString, new Object[]{e});
        }

        // When no decryption ran, the data is left as fastjson parsed it from the reply and was
        // never converted to clazz.
        return (CustomApiResult<T>) result.getData();
    }

    /**
     * Overload that loads the connection settings for accountId from the database on every call.
     */
    public static <T, E> CustomApiResult<E> sendSignApiRequest(
    		T dto, String url, Class<E> clazz, String accountId) throws OpenApiException {
    	Map<String, String> params = getConnectParams(accountId);
    	return sendSignApiRequest(dto, url, clazz, accountId, params);
    }
    
    /**
     * Wraps dto in a one-entry map keyed by StringUtil.captureName of its simple class name, so
     * the posted JSON nests the DTO under that name; dto must not be null, because its class is
     * read.
     */
    public static <T, E> CustomApiResult<E> sendSignApiRequest(
    		T dto, String url, Class<E> clazz, String accountId, Map<String, String> params) throws OpenApiException {
        Map<String, T> paramsDto = new HashMap<>();
        paramsDto.put(StringUtil.captureName(dto.getClass().getSimpleName()), dto);
        String content = JSON.toJSONString(paramsDto);
        
        return doSignApiRequest(content, url, clazz, accountId, params);
    }

    /**
     * Returns a map from fcomkey to fcomvalue, built from the enabled rows of t_openapi_common
     * whose type matches the account ID.
     */
    private static Map<String, String> getConnectParams(String accountId) {
    	
        String sql = "SELECT fcomkey, fcomvalue, fdesc FROM t_openapi_common where ftype=? and fenable='1' ";
        int type = 2;
        // Four known account IDs each select their own config type; any other ID falls back to
        // type 2, the same as the first case. accountId must not be null, since a switch on a null
        // String throws.
        switch (accountId) {
			case "1335527015687654400":
				type = 2;
				break;
			case "1335512780043717632":
				type = 3;
				break;
			case "1315295202205190910":
				type = 4;
				break;
			case "143244152805884929":
				type = 5;
				break;
			default:
				type = 2;
				break;
		}
        // Runs on the basedata route; a row with an fcomkey already seen overwrites the earlier
        // value.
        Map<String, String> result = DB.query(DBRoute.basedata, sql, 
        		new SqlParameter[]{ new SqlParameter(":ftype", java.sql.Types.INTEGER, type)}, (rs) -> {
			Map<String,String> params = new HashMap<>(3);
			while (rs.next()) {
				String value = rs.getString("fcomvalue");
				// Values stored encrypted are decoded before use, while plain values pass through
				// unchanged.
				if(EncrypterFactory.getEncrypter().isEncrypted(value)){
					value = EncrypterFactory.getEncrypter().decode(value);
				}
				params.put(rs.getString("fcomkey"), value);
			}
			return params;
		});
		
       
        // Finding no enabled rows for the chosen type is treated as missing security
        // configuration.
        if (result == null || result.isEmpty()) {
        	throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "please check security config. ", new Object[0]);
        }
        
        return result;
    }

}
