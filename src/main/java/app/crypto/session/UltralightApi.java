/*
 * Declares the page operations that AbstractUltralight implements: opening a session, lock
 * queries, and page reads and writes.
 */
package app.crypto.session;

import app.crypto.api.CardSession;
import java.io.IOException;

public interface UltralightApi {
	CardSession openSession();

	boolean isLocked(int page) throws IOException;

	byte[] readPage(int pageAddress) throws IOException;

	void writePage(int pageIndex, byte[] data) throws IOException;
}
