package app.crypto.session;

import app.nfc.NfcSessionManager;

/**
 * Creates the Ultralight cards, whose constructors are package-private.
 */
public final class UltralightFactory {

	/**
	 * Each call returns a new card bound to the given manager.
	 */
	public static UltralightCard createUltralight(NfcSessionManager manager) {
		return new DefaultUltralight(manager);
	}

	public static UltralightAuth createUltralightC(NfcSessionManager manager) {
		return new UltralightC(manager);
	}

	public static UltralightReader createUltralightEv1(NfcSessionManager manager) {
		return new UltralightEv1(manager);
	}
}
