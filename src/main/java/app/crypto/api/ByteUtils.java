/*
 * Declares byte-array helpers for hex and ASCII conversion, concatenation, XOR, shifting and
 * checks. AbstractUltralight reaches them through NfcSessionManager.getSharedTransport(): it uses
 * pair and concat to build its read and write frames, inRange to bound page numbers, and toHex to
 * format data for the log.
 */
package app.crypto.api;

public interface ByteUtils {

	boolean isEmpty(byte[] data);

	byte[] reverse(byte[] data);

	String replace(byte[] data, String oldWord, String newWord);

	int indexOf(byte[] data);

	byte[] fillWith(byte[] data, byte value);

	byte[] copyBytes(byte[] fromBytes);

	int lastIndexOf(byte[] data);

	byte[] fromHex(String data);

	byte[] concat(byte command, byte argument, byte[]... varargs);

	byte[] prepend(byte first, byte[]... data);

	boolean inRange(int low, int high, int value);

	byte[] pair(byte command, byte argument);

	byte[] fromAscii(String input);

	String formatWith(byte data, String suffix);

	byte[] shiftLeft(byte[] data, int n);

	byte[] prependByte(byte first, byte[] data);

	byte[] makeBlock(int n, int length);

	byte[] concatAll(byte[]... varargs);

	byte[] xor(byte[] a, byte[] b);

	String toHex(byte[] data);

	boolean isAllZero(byte[] bytes);

	int checksum(byte[] data);

	String toAscii(byte[] b);

}
