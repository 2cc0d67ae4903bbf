/*
 * Widens each of the three secure card types to ResultCard; every method returns its argument
 * unchanged, since each type already extends ResultCard.
 */
package lib.nfc.reader.result;

import lib.nfc.app.secure.SecureCard;
import lib.nfc.app.secure.SecureCardHandle;
import lib.nfc.app.secure.SecureCardVariant;

/**
 * Each secure card type is already a ResultCard.
 */
public final class ResultFactory {

	public static ResultCard fromSecureCard(SecureCard card) {
		return card;
	}

	public static ResultCard fromSecureCardHandle(SecureCardHandle card) {
		return card;
	}

	public static ResultCard fromSecureCardVariant(SecureCardVariant card) {
		return card;
	}
}
