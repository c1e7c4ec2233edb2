// Stand-in for the host platform: GCM ciphers of the JDK by transformation name (e.g.
// "AES/GCM/NoPadding"). The key is the UTF-8 bytes of the text key; the text out is Base64 of a
// random 12-byte nonce followed by the cipher text.
package kd.bos.crypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.encrypt.EncryptException;

public class EncryptorFactory {

    private static final int NONCE_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static Encryptor getEncryptor(String transformation) {
        return new Encryptor() {
            @Override
            public String encrypt(String content, String key, int length) throws EncryptException {
                byte[] nonce = new byte[NONCE_LENGTH];
                RANDOM.nextBytes(nonce);
                byte[] data = run(Cipher.ENCRYPT_MODE, key, length, nonce, content.getBytes(StandardCharsets.UTF_8));
                byte[] out = Arrays.copyOf(nonce, NONCE_LENGTH + data.length);
                System.arraycopy(data, 0, out, NONCE_LENGTH, data.length);
                return Base64.getEncoder().encodeToString(out);
            }

            @Override
            public String decrypt(String content, String key, int length) throws EncryptException {
                byte[] in;
                try {
                    in = Base64.getDecoder().decode(content);
                } catch (IllegalArgumentException e) {
                    throw new EncryptException(e.getMessage(), e);
                }
                byte[] nonce = Arrays.copyOf(in, Math.min(NONCE_LENGTH, in.length));
                return new String(run(Cipher.DECRYPT_MODE, key, length, nonce, Arrays.copyOfRange(in, nonce.length, in.length)),
                        StandardCharsets.UTF_8);
            }

            private byte[] run(int mode, String key, int length, byte[] nonce, byte[] data) throws EncryptException {
                try {
                    Cipher cipher = Cipher.getInstance(transformation);
                    cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), transformation.split("/")[0]),
                            new GCMParameterSpec(length, nonce));
                    return cipher.doFinal(data);
                } catch (Exception e) {
                    throw new EncryptException(e.getMessage(), e);
                }
            }
        };
    }
}
