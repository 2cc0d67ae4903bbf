package app.crypto.api;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The ByteUtils that NfcSessionManager hands out. Null parts of a frame are skipped when joining.
 */
public class DefaultByteUtils implements ByteUtils {

	@Override
	public boolean isEmpty(byte[] data) {
		// A null array counts as empty, just as a zero-length one does.
		return data == null || data.length == 0;
	}

	@Override
	public byte[] reverse(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The bytes come out in reverse order, so {1, 2, 3} becomes {3, 2, 1}.
			out[i] = data[data.length - 1 - i];
		}
		return out;
	}

	@Override
	public String replace(byte[] data, String oldWord, String newWord) {
		// The bytes are decoded as US-ASCII first, so the replacement works on text, not on raw
		// bytes. Bytes above 0x7F decode to the replacement character.
		return toAscii(data).replace(oldWord, newWord);
	}

	/**
	 * Index of the first non-zero byte, or -1.
	 */
	@Override
	public int indexOf(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			if (data[i] != 0) return i;
		}
		return -1;
	}

	@Override
	public byte[] fillWith(byte[] data, byte value) {
		byte[] out = new byte[data.length];
		Arrays.fill(out, value);
		return out;
	}

	@Override
	public byte[] copyBytes(byte[] fromBytes) {
		return fromBytes == null ? null : fromBytes.clone();
	}

	/**
	 * Index of the last non-zero byte, or -1.
	 */
	@Override
	public int lastIndexOf(byte[] data) {
		for (int i = data.length - 1; i >= 0; i--) {
			if (data[i] != 0) return i;
		}
		return -1;
	}

	@Override
	public byte[] fromHex(String data) {
		byte[] out = new byte[data.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Each byte takes two hex digits. An odd trailing digit is dropped because the length
			// halves downward, so "0A1" gives {0x0A}. A non-hex digit throws
			// NumberFormatException.
			out[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}

	@Override
	public byte[] concat(byte command, byte argument, byte[]... varargs) {
		return concatAll(new byte[]{command, argument}, concatAll(varargs));
	}

	@Override
	public byte[] prepend(byte first, byte[]... data) {
		return prependByte(first, concatAll(data));
	}

	/**
	 * True when low <= value <= high.
	 */
	@Override
	public boolean inRange(int low, int high, int value) {
		return value >= low && value <= high;
	}

	@Override
	public byte[] pair(byte command, byte argument) {
		return support.util.ByteUtils.pair(command, argument);
	}

	@Override
	public byte[] fromAscii(String input) {
		return input.getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	public String formatWith(byte data, String suffix) {
		// A byte formats by its unsigned value here, so (byte) 0xAF gives "AF" plus the suffix.
		return String.format("%02X", data) + suffix;
	}

	/**
	 * Rotates the bytes left by n places.
	 */
	@Override
	public byte[] shiftLeft(byte[] data, int n) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The rotation wraps around, so {1, 2, 3, 4} with n = 1 gives {2, 3, 4, 1}. n must not
			// be negative. An empty array comes back empty.
			out[i] = data[(i + n) % data.length];
		}
		return out;
	}

	@Override
	public byte[] prependByte(byte first, byte[] data) {
		return concatAll(new byte[]{first}, data);
	}

	/**
	 * n as a little-endian block of length bytes.
	 */
	@Override
	public byte[] makeBlock(int n, int length) {
		byte[] out = new byte[length];
		// Only the four bytes of an int are written, and any further bytes stay zero. For example,
		// makeBlock(0x0102, 4) gives {0x02, 0x01, 0x00, 0x00}.
		for (int i = 0; i < length && i < 4; i++) {
			out[i] = (byte) (n >>> (8 * i));
		}
		return out;
	}

	@Override
	public byte[] concatAll(byte[]... varargs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : varargs) {
			// The result is always a new array. It is empty when every part is null.
			if (part != null) out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	@Override
	public byte[] xor(byte[] a, byte[] b) {
		byte[] out = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			// The output length follows a, so b must be at least as long as a.
			out[i] = (byte) (a[i] ^ b[i]);
		}
		return out;
	}

	@Override
	public String toHex(byte[] data) {
		return support.util.ByteUtils.toHex(data);
	}

	@Override
	public boolean isAllZero(byte[] bytes) {
		return indexOf(bytes) == -1;
	}

	@Override
	public int checksum(byte[] data) {
		int sum = 0;
		// Signed sums keep the same low byte as unsigned ones: {0x80, 0x80} sums to -256, which
		// gives 0.
		for (byte b : data) sum += b;
		return sum & 0xFF;
	}

	@Override
	public String toAscii(byte[] b) {
		return new String(b, StandardCharsets.US_ASCII);
	}
}
