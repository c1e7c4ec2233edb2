// Stand-in for the host platform: a failure to encrypt or decrypt.
package kd.bos.encrypt;

public class EncryptException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
