// Stand-in for the host platform: encrypts texts that must not be shown in plain, e.g. in logs.
package kd.bos.encrypt;

public interface Encrypter {

    String encode(String text);

    /** Whether the text is one that encode gave. */
    boolean isEncrypted(String text);

    String decode(String text);
}
