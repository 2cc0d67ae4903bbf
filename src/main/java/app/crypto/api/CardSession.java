/*
 * Declares a card link that connects, exchanges byte frames, closes, and takes a timeout in
 * milliseconds.
 */
package app.crypto.api;

import app.error.WrappedException;

public interface CardSession {
	boolean isConnected();

	void connect() throws WrappedException;

	byte[] transceive(byte[] data) throws WrappedException;

	void close() throws WrappedException;

	void setTimeout(long milliseconds);
}
