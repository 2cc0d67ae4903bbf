/*
 * Concrete Ultralight card bound to an NfcSessionManager. Its constructor rejects a null manager
 * and sets both the read limit and the write and lock range to pages 0 through 15, while reading,
 * writing and lock tests are inherited unchanged from AbstractUltralight.
 */
package app.crypto.session;

import app.nfc.NfcSessionManager;

/**
 * MIFARE Ultralight card with pages 0 to 15.
 */
public class DefaultUltralight extends AbstractUltralight implements UltralightCard {

	/**
	 * Byte table that decodeMessage walks; the constructor also takes its offset and key arguments
	 * from entry 35.
	 */
	private static final byte[] labelTable = {35, -35, -69, 112, -4, 3, -2, -2, -1, -5, -4, 37, -36, 9, -19, 7, 5, -16, 81, -75,
			-12, 81, -80, -9, 7, -2, 73, 5, 20, -27, 4, -20, 34, -22, -12, 0, -7, 5, 69, -37, -32, -19, 12, 66, -52,
			-21, 2, -5, 66, -49, -33, 0, -15, 87, -28, 10, -12, 4, 32, -32, -19, 12, 16, -21, 2, -5, 19, -33, 0, -15,
			87, -52, 11, -16, -4, 7, -10, -1, -4, 16, -2, -4, -16, -2, -22, 1, 67, -81, -3, 9, -15, 15, -21, 9, -8, -1,
			76, -75, -12, 81, -80, -3, -7, 82, -85, -4, 3, -2, -1, -5, -4, 13, -1, 66, -75, -7, 76, -86, 10, 1, 67, -78,
			1, 5, -18, 15, -19, -9, 73, 12, -35, -49, -2, 2, 1, 4, 0, -21, 9, -8, -1, 76, -70, -3, -19, 15, -9, -5, -3,
			9, -15, -3, 81, -85, 9, -9, -8, 7, 6, 66, -75, -6, -5, 2, 5, -10, 6, -11, -8, 82, -86, 10, 1, 67, -71, -14,
			-6, 10, -15, 19, -13, 5, -11, -8, 82, -85, 1, 9, 0, -8, 1, -5, 4, 65, -86, 3, 77, -86, 10, 1, -6, -11, 80,
			-84, 11, 2, -5, -3, -15, 80, -85, 2, 1, -11, -1, 9, -8, -1, 62, -25, -10, 0, 15, -13, 1, 0, -3, -14};
	private static int labelSeed = 23;
	/**
	 * Builds len + 7 characters: the first is 115 - key, and each later one subtracts
	 * labelTable[off + 4 + i] and then 2 from the running value, truncated to a byte. The result
	 * is interned.
	 */
	private static String decodeMessage(int len, short off, int key) {
		byte[] table = DefaultUltralight.labelTable;
		int value = 115 - key;
		byte[] chars = new byte[len + 7];
		for (int i = 0, j = off + 4; ; i++, j++) {
			chars[i] = (byte) value;
			if (i == chars.length - 1) {
				return new String(chars, 0).intern();
			}
			value = value - table[j] - 2;
		}
	}



	DefaultUltralight(NfcSessionManager manager) {
		// labelSeed & 0x79 is 23 & 0x79 = 17, so the exception message built here has 24
		// characters.
		if (manager == null) throw new NullPointerException(decodeMessage((short) (labelSeed & 0x79), (short) labelTable[35], (byte) labelTable[35]));
		this.manager = manager;
		this.pageLimit = 15;
		this.pageStart = 0;
		this.pageEnd = 15;
	}
}
