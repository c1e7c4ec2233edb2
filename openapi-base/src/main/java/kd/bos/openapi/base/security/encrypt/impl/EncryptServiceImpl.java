/*
 * Encrypts and decrypts message text with AES or SM4 in GCM mode through the BouncyCastle
 * provider. Both directions build a new Cipher from the same helper, which derives the key from
 * the caller's key string and takes a 12-byte IV. encrypt draws a random IV and prepends it to the
 * output, and decrypt splits it off the decoded bytes. Failures while encrypting are reported as
 * internal errors, and failures while decrypting as invalid data.
 */
package kd.bos.openapi.base.security.encrypt.impl;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import kd.bos.openapi.base.security.encrypt.EncryptService;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * 密钥为 key 的 SHA-256 摘要的前16字节；SM4 由 BouncyCastle 提供
 */
public class EncryptServiceImpl implements EncryptService {

    private static final Provider PROVIDER = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int IV_LENGTH = 12;

    @Override
    public String encrypt(String algorithm, String content, String key) {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE, algorithm, key, iv).doFinal(content.getBytes(StandardCharsets.UTF_8));
            // Example: "abc" gives 3 bytes of ciphertext plus the 16-byte GCM tag that doFinal
            // appends, so the buffer holds 12 + 19 = 31 bytes, which Base64 renders as 44
            // characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + data.length).put(iv).put(data).array());
        } catch (GeneralSecurityException e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, "encrypt error:%s", e.getMessage());
        }
    }

    @Override
    public String decrypt(String algorithm, String content, String key) {
        try {
            byte[] bytes = Base64.getDecoder().decode(content);
            return new String(cipher(Cipher.DECRYPT_MODE, algorithm, key, Arrays.copyOf(bytes, IV_LENGTH))
                    .doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException covers bad Base64 and input shorter than the IV, where
            // doFinal receives a negative length. A wrong key or altered text fails the GCM tag
            // check and arrives as a GeneralSecurityException.
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "decrypt error:%s", e.getMessage());
        }
    }

    private static Cipher cipher(int mode, String algorithm, String key, byte[] iv) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(algorithm + "/GCM/NoPadding", PROVIDER);
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), algorithm), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
