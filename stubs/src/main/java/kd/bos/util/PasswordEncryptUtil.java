// Stand-in for the host platform: one-way password hashing (SHA-256 with a fixed salt, Base64).
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * A null password is hashed as the text "null", because String.valueOf turns null into that text.
 */
public class PasswordEncryptUtil {

    public static String getEncryptePasswordWithSalt(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("kd.salt".getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
