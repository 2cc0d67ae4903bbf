package app.crypto.api;

/**
 * Byte-array helpers. The card code uses pair, concat, inRange and toHex to build frames, check
 * page bounds and format data.
 */
public interface ByteUtils {

	boolean isEmpty(byte[] data);

	byte[] reverse(byte[] data);

	String replace(byte[] widx, String oldWord, String newWord);

	int indexOf(byte[] data);

	byte[] fillWith(byte[] data, byte value);

	byte[] copyBytes(byte[] fromBytes);

	int lastIndexOf(byte[] tempWord);

	byte[] fromHex(String data);

	byte[] concat(byte Instr, byte vbyte, byte[]... varargs);

	byte[] prepend(byte a, byte[]... data);

	boolean inRange(int k, int v, int i2);

	byte[] pair(byte data, byte instruction);

	byte[] fromAscii(String input);

	String formatWith(byte data, String suffix);

	byte[] shiftLeft(byte[] data, int n);

	byte[] prependByte(byte a, byte[] data);

	byte[] makeBlock(int n, int a);

	byte[] concatAll(byte[]... varargs);

	byte[] xor(byte[] a, byte[] b);

	String toHex(byte[] a);

	boolean isAllZero(byte[] bytes);

	int checksum(byte[] data);

	String toAscii(byte[] b);

}
