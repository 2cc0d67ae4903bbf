/*
 * Joins CipherBase's apply with the BlockCipher operations. Each override here returns null or
 * does nothing, so AesKeyStore's calls get no data back.
 */
package c.c.a.p.cipher;

public class CipherEngine extends CipherBase implements BlockCipher {

    @Override
    public byte[] update(byte[] input, int length) {
        return null;
    }

    @Override
    public void init(byte algo, byte[] key) {
    }

    @Override
    public byte[] encryptBlock(byte algo, byte[] input) {
        return null;
    }

    @Override
    public byte[] decryptBlock(byte algo, byte[] input) {
        return null;
    }
}
