package lib.nfc.reader.result;

import app.crypto.api.CardSession;

/**
 * A secure card as the callback gets it.
 */
public interface ResultCard {

	/**
	 * Whether the card passed its originality check.
	 */
	boolean isOriginal();

	CardSession getConnection();
}
