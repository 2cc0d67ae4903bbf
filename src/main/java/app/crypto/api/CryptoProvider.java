/*
 * Declares opening a CardSession and exchanging one request array for a response array.
 */
package app.crypto.api;

import java.io.IOException;

public interface CryptoProvider {
	CardSession openSession();

	byte[] process(byte[] request) throws IOException;
}
