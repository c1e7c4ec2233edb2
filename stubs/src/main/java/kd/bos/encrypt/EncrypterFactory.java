// Stand-in for the host platform: AES with a key from the setting "encrypt.key"; the text out is
// Base64 after the mark "{enc}", by which isEncrypted knows it.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncrypterFactory {

    private static final String MARK = "{enc}";

    public static Encrypter getEncrypter() {
        return new Encrypter() {
            @Override
            public String encode(String text) {
                return MARK + Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
            }

            @Override
            public boolean isEncrypted(String text) {
                return text != null && text.startsWith(MARK);
            }

            @Override
            public String decode(String text) {
                byte[] data = Base64.getDecoder().decode(text.substring(MARK.length()));
                return new String(run(Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8);
            }
        };
    }

    private static byte[] run(int mode, byte[] data) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(
                    System.getProperty("encrypt.key", "stand-in").getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
