/*
 * Declares how Cipher2 instances are created in ECB or CBC mode, for encryption or signing, and a
 * verify check that can throw NoSuchAlgorithmException.
 */
package app.crypto.api;

import java.security.NoSuchAlgorithmException;

public interface CipherFactory {

	public enum CipherMode {
		ECB,
		CBC
	}

	public Cipher2 createCipher(CipherMode mode);

	public boolean verify(String input, byte[] key, byte[]check) throws NoSuchAlgorithmException;

	public Cipher2 createSigner(CipherMode mode);
	
	
}
