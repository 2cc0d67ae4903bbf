package app.desfire.session;

import app.nfc.NfcSessionManager;

/**
 * The session of the DESFire card that is being worked with.
 */
final class ReaderHolder {
	/**
	 * It is null until the first BaseProtocol is built, and each later one replaces it.
	 */
	static NfcSessionManager reader;
}
