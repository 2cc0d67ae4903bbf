package app.crypto.session;

import app.nfc.NfcSessionManager;

/**
 * MIFARE Ultralight EV1 (MF0UL11) with pages 0 to 19.
 */
public class UltralightEv1 extends AbstractUltralight implements UltralightReader {

	UltralightEv1(NfcSessionManager manager) {
		this.manager = manager;
		// Page limit and page end both stop at 19, the last page.
		this.pageLimit = 19;
		this.pageStart = 0;
		this.pageEnd = 19;
	}
}
