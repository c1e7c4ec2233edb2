/*
 * Generates and stores an RSA key pair for each third-party app id. createNewBosOpenCert builds a
 * 2048-bit pair and wraps the X.509-encoded public key in PEM text. It passes each half through
 * EncryptUtil.encode and writes it to CommonConfigUtil under the app id. createBosOpenCert reads
 * the stored certificate, generates a pair only when none is stored, and then reads again.
 * createJWTCert reduces that to whether any text came back.
 */
package kd.bos.openapi.form.util;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.base.util.CommonConfigUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 第三方应用的 RSA 证书：平台为应用生成密钥对，公钥证书（PEM）给应用下载，私钥留在平台；
 * 二者加密后保存在参数配置中（类型 8 证书、类型 9 私钥，参数名为应用id）
 */
public class CertUtil {

    /**
     * Config type keys; both entries use String.valueOf(thirdId) as their name, so the certificate
     * and private key pair up per app.
     */
    private static final int TYPE_CERT = 8;
    private static final int TYPE_PRIVATE_KEY = 9;

    /**
     * JWT 使用非对称签名时确保应用有证书
     */
    public static boolean createJWTCert(Long thirdId) {
        // False when nothing is stored and generation is refused, as it is for a null or 0 id.
        return StringUtil.isNotEmpty(createBosOpenCert(thirdId));
    }

    /**
     * 应用的证书（加密后的文本），没有时先生成
     */
    public static String createBosOpenCert(Long thirdId) {
        String cert = CommonConfigUtil.getValue(TYPE_CERT, String.valueOf(thirdId));
        // Generation runs only when nothing is stored, because of the short-circuit; the second
        // read returns the text as stored, already encoded, not the plain PEM.
        if (StringUtil.isEmpty(cert) && createNewBosOpenCert(thirdId)) {
            cert = CommonConfigUtil.getValue(TYPE_CERT, String.valueOf(thirdId));
        }
        return cert;
    }

    /**
     * 重新生成应用的证书，替换原有的
     */
    public static boolean createNewBosOpenCert(Long thirdId) {
        // Null and 0 are rejected before any key is generated or config is touched.
        if (thirdId == null || thirdId == 0L) {
            return false;
        }
        KeyPair pair;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            pair = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new OpenApiException(e, ApiErrorCode.ERROR, ResManager.loadKDString("生成证书失败：%s", "CertUtil_0",
                    ResSystemType.FORM_PLUGIN.getType()), e.getMessage());
        }
        // The MIME encoder breaks the Base64 body into 64-character lines joined by \n and adds no
        // trailing separator, so the "\n" before the END line is needed; a 2048-bit public key
        // encodes to 294 bytes, i.e. 392 characters, giving 6 full lines plus one of 8.
        Base64.Encoder encoder = Base64.getMimeEncoder(64, "\n".getBytes());
        String cert = "-----BEGIN PUBLIC KEY-----\n" + encoder.encodeToString(pair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
        // The private key is written first, as plain single-line Base64; if the certificate write
        // after it throws, no certificate is stored and the next createBosOpenCert call generates
        // a new pair.
        CommonConfigUtil.setValue(TYPE_PRIVATE_KEY, String.valueOf(thirdId),
                EncryptUtil.encode(Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded())));
        CommonConfigUtil.setValue(TYPE_CERT, String.valueOf(thirdId), EncryptUtil.encode(cert));
        return true;
    }
}
