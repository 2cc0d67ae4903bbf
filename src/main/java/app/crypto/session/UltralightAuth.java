/*
 * Adds to the page operations an authentication step from a password buffer, which can fail with a
 * CodedException.
 */
package app.crypto.session;

import app.error.CodedException;
import java.io.IOException;
import java.security.GeneralSecurityException;

public interface UltralightAuth extends UltralightApi {
	void authenticate(byte[] pwdBuffer) throws CodedException, IOException, GeneralSecurityException;
}
