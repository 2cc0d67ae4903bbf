package app.desfire.session;

import app.crypto.api.CipherFactory;
import app.crypto.api.DefaultCipherFactory;

/**
 * AES without padding, in ECB or CBC.
 */
final class CipherUtil {

	/**
	 * One factory serves all calls, and each call gets a new cipher.
	 */
	private static final CipherFactory factory = new DefaultCipherFactory();

	/**
	 * The data must be a multiple of 16 bytes.
	 */
	static byte[] encryptEcb(byte[] key, byte[] data) {
		return factory.createCipher(CipherFactory.CipherMode.ECB).encrypt(key, data, null);
	}

	static byte[] encryptCbc(byte[] key, byte[] data, byte[] iv) {
		return factory.createCipher(CipherFactory.CipherMode.CBC).encryptWithIv(key, iv, data);
	}
}
