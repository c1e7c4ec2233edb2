// Stand-in for the host platform: AES helpers.
package kd.bos.util;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.KeyGenerator;

public class AESUtils {

    /** A new random 128-bit AES key, Base64 encoded. */
    public static String getBase64EncodeKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
    }
}
