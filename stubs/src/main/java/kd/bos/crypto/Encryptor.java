// Stand-in for the host platform: a symmetric cipher of one transformation, keyed by a text key.
package kd.bos.crypto;

import kd.bos.encrypt.EncryptException;

public interface Encryptor {

    /**
     * @param length the GCM tag length in bits
     */
    String encrypt(String content, String key, int length) throws EncryptException;

    String decrypt(String content, String key, int length) throws EncryptException;
}
