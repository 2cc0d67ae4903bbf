/*
 * Declares byte-array encryption and decryption, with or without an IV, plus MAC computation and
 * the block size.
 */
package app.crypto.api;

public interface Cipher2 {
	public static enum CipherMethod{
		METHOD1,
		METHOD2
	}
	public abstract byte[] encrypt(byte[] key, byte[] in, byte[] out);
	public abstract byte[] decrypt(byte[] key, byte[] in, byte[] out);
	public byte[] computeMac(byte[] key, byte[] message);
	byte[] encryptWithIv(byte[] sessionKey, byte[] iv, byte[] data);
	public byte[] decryptWithIv(byte[] sessionKey, byte[] iv, byte[] data);
	int getBlockSize();
}
