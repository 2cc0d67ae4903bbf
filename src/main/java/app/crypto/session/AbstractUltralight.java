/*
 * Provides page-level access to an Ultralight-style card through the manager's listener. readPage
 * sends a 0x30 read frame, writePage sends a 0xA2 frame with exactly four data bytes, and isLocked
 * reads page 2 and tests lock bits in its bytes 2 and 3. The first four bytes of page 2 stay
 * cached between isLocked calls until a write to page 2 clears them. Subclasses must assign
 * manager and set the three page bounds, because the constructor leaves the bounds at zero and
 * never sets manager. Each page method and each bounds check logs at DEBUG, with tags and messages
 * built by decodeLabel.
 */
package app.crypto.session;

import app.nfc.NfcSessionManager;
import app.crypto.api.CardSession;
import app.crypto.api.Logger2.LogLevel;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

public abstract class AbstractUltralight implements UltralightApi {
	/**
	 * Byte table that decodeLabel walks to build log tags and messages; call sites also read
	 * single entries from it to use as the length and key arguments.
	 */
	private static final byte[] stringTable = {103, -108, 122, -111, 19, -4, 3, -68, 44, 21, 18, 1, -84, 48, 17, 6, -2, -69, 46,
			39, -8, -11, 3, 13, -81, 25, -26, 9, -7, -4, 17, -13, -1, -36, 45, -8, 8, 2, 3, 7, 30, 17, -14, -68, 68, 5,
			-5, -68, 78, 1, 5, -84, 80, -15, 18, 0, -83, 46, 10, -8, -48, 47, 35, -9, -2, 2, 5, -13, 11, -3, 11, 5, -89,
			67, 5, -3, -2, 8, -75, 72, -3, 9, -11, 2, -69, 89, -10, 6, -85, 67, -2, 13, 0, 1, 5, -84, 85, -2, -14, -69,
			84, -12, 1, 10, -83, 76, -3, -7, 16, -17, 17, 7, 10, 3, -12, 8, -24, 33, -19, 19, -11, -6, -23, 35, -12, 8,
			-2, 5, -7, -71, 0, 73, 10, -83, 46, 33, 5, -84, 80, -1, 4, 0, -10, -7, 10, -7, -69, 70, 9, 3, -82, 84, -12,
			-3, -69, 80, -15, 6, -2, -69, 65, 3, 0, 14, -13, 14, 0, -83, 71, 11, -13, -4, 19, -15, 13, -82, 84, -12, -7,
			13, -78, 17, 4, -21, 79, 3, -82, 76, -7, 14, 0, -83, 84, -12, -7, 13, -78, 19, -7, -12, 85, -2, -14, -69,
			66, 10, 3, -12, 8, -39, 53, -11, -13, 12, -4, -6, -23, 35, -12, 8, -2, 5, -7, -71, 65, 15, -7, -59, -2, 15,
			1, -12, -5, 10, 3, -12, 8, -24, 33, -19, 19, -11, -6, -23, 35, -12, 8, -2, 5, -7, -71, 0, 50, -13, 14, 2,
			-9, 8, -1, 2, -18, 0, 2, 14, 0, 30, 15, -84, 52, 27, 5, -19, 11, -76, 45, 24, 8, 2, 3, 7, 34, 55, -5, -15,
			14, -13, -4, 3, -36, 33, 11, 0, -44, 36, -3, 19, -19, 9, 3, -5, -12, 19, -52, 52, -34, 34, -5, -9, 11, -15,
			-69, 50, -13, 14, 2, -9, 8, -26, -26, 51, 2, -18, 0, 2, 14, 0, -51, 42, -83, 54, 11, 11, -3, -5, -68, 50,
			19, -4, 3, -68, 48, 17, 6, -2, -69, 48, 17, 17, -17, 12, -8, 15, -15, 13, 1, -57, -26, 48, 17, 6, -2, -69,
			46, 39, -8, -11, 3, 13, -56, -26, 30, 15, -84, 53, 30, -14, 13, -82, 45, 24, 8, 2, 3, 7, -89, 38, 35, 9, 1,
			1, -84, 48, 17, 6, -2, -43, -26, 35, -12, 8, -27, 17, 6, -2, -69, 48, 17, 17, -17, 12, -8, 15, -15, 13, -56,
			-26, 48, 17, 6, -2, -23, 33, -53, -26, 30, 15, -32, 37, -9, -11, -69, 50, -13, 14, 2, -9, 8, -26, -26, 77,
			-25, 13, 6, -19, 37, -9, -11, -43, -26, 27, 5, -19, 11, -76, 45, 24, 8, 2, 3, 7, -89, 51, 22, 17, -21, -43,
			-26, 10, 3, -12, 8, -24, 33, -19, 19, -11, -6, -23, 35, -12, 8, -2, 5, -7, -71, 48, -15, 17, -17, 12, -8,
			15, -15, 13, 1, -25, -26, 65, 3, 0, 14, -13, 14, 0, -57, -26, 23, 8, -2, -17, 11, -3, -2, 1, 12, -84, 35,
			37, 8, -21, 11, -3, -5, -68, 48, 17, 6, -2, -69, 46, 39, -8, -11, 3, 13, 42, -83, 48, 17, 6, -2, -25, 35,
			-12, 8, -6, -1, -68, 48, 17, 17, -17, 12, -8, 15, -15, 13, -56, -26, 48, 17, 6, -2, -23, 33, -53, -26, 37,
			8, -21, 11, -3, -5, -68, 48, 17, 6, -2, -69, 46, 39, -8, -11, 3, 13, -82, -2, 15, 1, -12, -5, -36, 50, -13,
			14, 2, -9, 8, -26, -26, 30, 15, -84, 53, 30, -14, 13, -82, 45, 24, 8, 2, 3, 7, -89, 44, 21, 18, 1, -84, 48,
			17, 6, -2, -43, -26, 29, 19, -19, -65, 76, -7, 9, -7, 13, -12, -72, 51, 21, 7, 6, -9, -8, -68, 66, 3, -69,
			20, -20, 66, 23, -5, -15, 14, 23, 8, -2, -17, 11, -3, -2, 1, 12, -84, 35, -35, 46, -10, 1, 1, -38, 51, 22,
			17, -21, -69, 77, 8, -2, 1, -84, 66, 3, -69, 76, -7, 14, 0, -83, 84, -12, -7, 13, -78, 12, -1, -8, 3, -2,
			-16, 27, -9, 11, -15, -43, -26, 36, 29, 19, -19, -65, 84, -5, -79, 66, 3, -69, 84, -2, -17, 13, 5, -16, 6,
			13, -17, -1, -42, -26, -10, 1, 1, -38, 45, 24, 14, 0, -18, 6, -2, -69, 44, 25, 9, -7, 13, -12, -72, 84, -5,
			-79, 66, 3, -69, 50, 19, -4, 3, -68, 26, -26, 30, 15, -84, 53, 30, -14, 13, -82, 45, 24, 8, 2, 3, 7, -89,
			47, 23, -70, 52, 13, 6, -45, -26, 19, -4, 3, -68, 38, 35, 9, 1, 1, -84, 48, 17, 6, -2, -69, 46, 39, -8, -11,
			3, 13, -81, 25, -26, 19, -4, 3, -68, 48, -15, 17, -17, 12, -8, 15, -15, 13, 1, -25, -26, 83, 1, -19, 17, 2,
			-36, 17, 6, -2, -43, -26, 19, -4, 3, -68, 48, 17, 17, -17, 12, -8, 15, -15, 13, -56, -26, 48, 17, 6, -2,
			-23, 33, -53, -26, 10, -51, 52, -34, 34, 27, -9, 11, -15, -23, -10, 1, 1, -38, 48, -15, 17, -17, 12, -8, 15,
			-15, 13, -24, -26, 46, 22, 1, 1, -25, 24, 14, 0, -18, 6, -2, -69, 77, 6, -12, -45, -26, 27, -9, 11, -11, 5,
			-7, -71, 84, -12, -3, -69, 67, 12, -1, -8, 3, -2, 14, -3, -17, 19, -11, 6, -1, -78, 73, 10, -83, 70, -5, 8,
			3, -7, -1, -54, 0, 0, 42, -83, 54, 11, 11, -3, -5, -68, 55, 27, -9, 11, -15, -69, 48, 17, 6, -2, -69, 48,
			17, 17, -17, 12, -8, 15, -15, 13, 1, -57, -26, 48, 17, 6, -2, -23, 33, -53, -26, -3, 19, -19, 27, 5, -19,
			11, -76, 36, 29, 19, -19, -65, 87, -5, -9, 11, -15, -69, 76, -7, 9, -7, 13, -12, -72, 73, 10, 0, 2, -16,
			-68, 23, 8, -2, -17, 11, -3, -2, 1, 12, -84, 37, 17, -37, -17, 46, -10, 1, 1, -38, 51, 22, 17, -21, -69, 77,
			8, -2, 1, -84, 66, 3, -69, 76, -7, 14, 0, -83, 84, -12, -7, 13, -78, 9, -10, -20, 17, 6, -2, -43, -26, 23,
			8, -2, -17, 11, -3, -2, 1, 12, 27, -9, 11, -15, -69, 48, 17, 17, -17, 12, -8, 15, -15, 13, 1, -57, -26, 48,
			17, 6, -2, -23, 33, -53, -26, 23, 8, -2, -17, 11, -3, -2, 1, 12, -84, 37, 17, -37, -5, -9, 11, -15, -69, 48,
			-15, 17, -17, 12, -8, 15, -15, 13, 1, -25, -26, 65, 3, 0, 14, -13, 14, 0, -57, -26, 33, -79, 46, 22, 1, 1,
			-70, 45, 24, 14, 0, -18, 6, -2, -69, 52, -8, 10, -54, 73, 10, -83, 70, 9, 6, -7, -10, -68, 12, -12, 35, 30,
			17, -14, -68, 73, 10, -83, 78, 1, 5, -84, 78, -10, 1, 1, -70, 70, 9, 3, -5, -12, 19, -15, 0, -1, -54, 10,
			-5, 10, -8, 17, 6, -2, -69, 65, 3, 0, 14, -13, 14, 0, -83, 73, 10, -83, 78, 1, 5, -84, 86, -21, 11, -3, -5,
			-68, 12, -12, 54, 11, 11, -3, -5, -68, 80, -15, 6, -2, -69, 65, 3, 0, 14, -13, 14, 0, -83, 73, 10, -83, 70,
			12, -3, -2, -77, 5, 63, -68, 84, -5, -79, 5, 63, -68, 65, 13, -10, -15, 30, -14, 13, -82, 80, -15, 6, -2,
			-69, 65, 3, 0, 14, -13, 14, 0, -83, 73, 10, -83, 70, 12, -3, -2, -77, 5, 63, -68, 84, -5, -79, 5, 63, -3,
			19, -19, -39, -26, 29, 19, -19, -65, 76, -7, 9, -7, 13, -12, -72, 83, -11, 7, 6, -9, -8, -68, 66, 3, -69,
			20, -20, 66, 23, -5, -15, 14, 12, -1, -8, 3, -2, -16, 27, -9, 11, -15, -43, -26, 36, 29, 19, -19, -65, 84,
			-5, -79, 66, 3, -69, 82, -13, -4, 3, -35, 38, -6, 8, 5, -52, -26, 29, 19, -19, -65, 44, 25, 9, -7, 13, -12,
			-72, 73, 10, -83, 55, 27, -3, -1, -7, -9, -10, 31, 18, -14, -13, -4, 3, -68, 50, -13, 14, 2, -9, 8, -26,
			-26, 68, -3, 19, -19, 42, -83, 52, -34, 34, -52, 38, 27, 8, 3, -7, -1, 23, 8, -2, -17, 11, -3, -2, 1, 12,
			-84, 46, -10, 1, 1, -38, 51, 22, 17, -21, -69, 77, 8, -2, 1, -84, 66, 3, -69, 76, -7, 14, 0, -83, 84, -12,
			-7, 13, -78, 41, 3, -5, -12, 19, -84, 38, 27, 8, 3, -7, -1, -54, 35, -9, -2, 2, 5, -13, 11, -3, 11, 5, -89,
			35, 37, -3, -2, 8, -75, 73, 10, -83, 38, 27, 8, 3, -7, -1, -54, 6, -47, 37, 51, -21, 2, 11, 4, -11, 6, -1,
			-78, 47, 20, 0, 18, -3, -13, -1, -54, 0, 0};
	/**
	 * Source of the listener that carries frames and the logger used by every page method; it
	 * stays null until a subclass constructor assigns it.
	 */
	NfcSessionManager manager;
	// Cache storage
	byte[] cachedConfig = null;
	/**
	 * isLocked overwrites this with the config array it tests on every call, whether that array
	 * came from the cache or from a fresh read.
	 */
	@SuppressWarnings("unused")
	private byte[] lastConfig = null;
	/**
	 * Upper bound that isPageWithinLimit passes to inRange with 0 as the lower bound; only
	 * readPage is gated by it.
	 */
	int pageLimit;
	/**
	 * pageStart and pageEnd bound isPageInRange, which gates both isLocked and writePage.
	 */
	int pageStart;
	int pageEnd;
	/**
	 * All three bounds start at zero, so until a subclass widens them the range checks admit no
	 * page beyond 0.
	 */
	AbstractUltralight(){
		this.pageLimit = 0;
		this.pageStart = 0;
		this.pageEnd = 0;
	}
	/**
	 * Builds a string of len + 4 characters: the first is 0x77 - key, and each later one adds
	 * stringTable[off + 4 + i] to the running value, truncated to a byte. String(byte[], int) with
	 * high byte 0 turns each byte into a char from 0 to 255, and the result is interned so
	 * repeated calls share one instance. For example, len 3 gives 7 characters and reads table
	 * entries off + 4 through off + 9.
	 */
	private static String decodeLabel(byte len, int key, short off) {
		byte[] chars = new byte[len + 4];
		int decryptKey = 0x77 - key;
		// The loop has no condition and exits only through the return after the last slot is
		// filled, so the table must reach index off + len + 6.
		for (int i = 0, j = off + 4; ; i++, j++) {
			chars[i] = (byte) decryptKey;
			if (i == chars.length - 1) {
				return new String(chars, 0).intern();
			}
			decryptKey += stringTable[j];
		}
	}

	/**
	 * Hands session creation to the manager's listener without logging or any page checks.
	 */
	@Override
	public CardSession openSession() {
		return manager.getListener().openSession();
	}

	@Override
	public boolean isLocked(int page) throws IOException {
		// Logs the requested page before validation, so rejected pages still appear in the debug
		// log.
		manager.getLogger().log(LogLevel.DEBUG, decodeLabel((byte) stringTable[37], (byte) stringTable[280], (short) 1374), decodeLabel((byte) stringTable[626], (byte) stringTable[18], (short) 531) + page);

		// Pages below 2 are rejected along with anything isPageInRange refuses, so the bit mapping
		// further down starts at bit 2 of config[2].
		if (!this.isPageInRange(page) || page < 2) {
			throw new IllegalArgumentException(decodeLabel((byte) stringTable[225], (byte) stringTable[18], (short) 513));
		}

		// Load config page once, and again after writePage wrote page 2
		byte[] config;
		if (this.cachedConfig != null) {
			config = this.cachedConfig;
		} else {
			// Reads page 2 with command 0x30; the reply may be longer than four bytes, and only
			// the first four are kept as config.
			byte[] readCmd = NfcSessionManager.getSharedTransport().pair((byte) 0x30, (byte) 2);
			byte[] full = manager.getListener().process(readCmd);
			// copyOfRange pads with zeros when the reply is shorter than four bytes, so missing
			// bytes read as clear lock bits instead of throwing.
			config = Arrays.copyOfRange(full, 0, 4);
			this.cachedConfig = config;
		}
		this.lastConfig = config;

		// Pages 2 to 7 use bits 2 to 7 of config[2], and pages from 8 use config[3] starting at
		// bit 0. For example, page 5 tests mask 0x20 in config[2], and page 10 tests 1 << 2 = 0x04
		// in config[3]. For page 15 the mask becomes (byte) -128, and because both operands
		// sign-extend, the test is still true exactly when bit 7 is set.
		if (page < 8) {
			return (config[2] & (byte) (1 << page)) != 0;
		} else {
			return (config[3] & (byte) (1 << (page - 8))) != 0;
		}
	}

	@Override
	public byte[] readPage(int page) throws IOException {
		manager.getLogger().log(LogLevel.DEBUG, decodeLabel((byte) stringTable[37], (byte) stringTable[280], (short) 1374), decodeLabel((byte) stringTable[647], (byte) stringTable[427], (short) (stringTable[427] | 0x31a)) + page);

		// Checks against 0..pageLimit instead of pageStart..pageEnd, so a subclass can give reads
		// a different range from writes and lock queries.
		if (!this.isPageWithinLimit(page)) {
			throw new IllegalArgumentException(decodeLabel((byte) stringTable[225], (byte) stringTable[18], (short) 513));
		}

		// The page number is cast to a byte to form the 0x30 read pair, and the listener's reply
		// is returned as received, with no length check.
		byte[] readCommand = NfcSessionManager.getSharedTransport().pair((byte) 0x30, (byte) page);
		return manager.getListener().process(readCommand);
	}

	@Override
	public void writePage(int page, byte[] data) throws IOException {
		// Logs the page and the data in hex before any argument is validated.
		manager.getLogger().log(LogLevel.DEBUG, decodeLabel((byte) stringTable[37], (byte) stringTable[280], (short) 1374), decodeLabel((byte) stringTable[462], (byte) -stringTable[426], (short) ((byte) -stringTable[426] | 0x407)) + page
				+ decodeLabel((byte) stringTable[55], (byte) stringTable[4], (short) 972) + NfcSessionManager.getSharedTransport().toHex(data));

		Objects.requireNonNull(data);

		if (!this.isPageInRange(page)) {
			throw new IllegalArgumentException(decodeLabel((byte) stringTable[108], (byte) stringTable[18], (short) 563));
		}

		// Accepts exactly four bytes per call, so a caller with a longer buffer must split it into
		// separate page writes.
		if (data.length != 4) {
			throw new IllegalArgumentException(decodeLabel((byte) stringTable[108], (byte) stringTable[319], (short) 1355));
		}

		// Builds the frame from 0xA2, the page byte and the four data bytes. The listener's reply
		// is discarded, so a failure shows up only as an exception from process.
		byte[] frame = NfcSessionManager.getSharedTransport().concat((byte) 0xA2, (byte) page, data);
		manager.getListener().process(frame);
		// A write of page 2 may set lock bits, so isLocked reads it again.
		if (page == 2) {
			this.cachedConfig = null;
		}
	}

	/**
	 * Being final, every subclass keeps this read bound; each check logs a line, so each readPage
	 * call produces at least two debug entries.
	 */
	final boolean isPageWithinLimit(int page) {
		manager.getLogger().log(LogLevel.DEBUG, decodeLabel((byte) stringTable[37], (byte) stringTable[280], (short) 1374), decodeLabel((byte) (stringTable[1449] - 1), (byte) stringTable[18], (short) 323) + page);
		return NfcSessionManager.getSharedTransport().inRange(0, this.pageLimit, page);
	}

	/**
	 * Being final, every subclass keeps this bound for isLocked and writePage; each check logs a
	 * line of its own on top of the caller's entry.
	 */
	final boolean isPageInRange(int page) {
		manager.getLogger().log(LogLevel.DEBUG, decodeLabel((byte) stringTable[37], (byte) stringTable[280], (short) 1374), decodeLabel((byte) stringTable[293], (byte) stringTable[18], (short) 933) + page);
		return NfcSessionManager.getSharedTransport().inRange(this.pageStart, this.pageEnd, page);
	}
	/**
	 * Card variants declared here; none of the methods in this class selects among them.
	 */
	public enum UltralightType {
		ULTRALIGHT,
		ULTRALIGHT_C,
		ULTRALIGHT_EV1,
		UNKNOWN
	}

}
