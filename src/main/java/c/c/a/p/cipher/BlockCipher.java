/*
 * Declares block operations chosen by an algorithm byte: init with a key, encrypt, decrypt and
 * update.
 */
package c.c.a.p.cipher;

public interface BlockCipher {
    void init(byte algo, byte[] key);
    byte[] encryptBlock(byte algo, byte[] input);
    byte[] decryptBlock(byte algo, byte[] input);
    byte[] update(byte[] input, int length);
}
