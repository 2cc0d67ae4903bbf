/*
 * Pins down the byte helpers by example. pair and concat build frames, and concatAll skips null
 * parts. makeBlock writes 0x1234 low byte first and then zero-fills or truncates it to the length.
 * inRange includes both of its ends.
 */
package app.crypto.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefaultByteUtilsTest {

	private final ByteUtils bytes = new DefaultByteUtils();

	@Test
	public void buildsFramesAndBlocksAsCallersNeed() {
		assertArrayEquals(new byte[]{0x30, 5}, bytes.pair((byte) 0x30, (byte) 5));
		assertArrayEquals(new byte[]{(byte) 0xA2, 4, 1, 2, 3, 4}, bytes.concat((byte) 0xA2, (byte) 4, new byte[]{1, 2, 3, 4}));
		assertArrayEquals(new byte[]{1, 2, 3}, bytes.concatAll(new byte[]{1}, null, new byte[]{2, 3}, null));
		assertArrayEquals(new byte[]{0x34, 0x12, 0, 0, 0}, bytes.makeBlock(0x1234, 5));
		assertArrayEquals(new byte[]{0x34}, bytes.makeBlock(0x1234, 1));
		assertTrue(bytes.inRange(0, 15, 0) && bytes.inRange(0, 15, 15));
		assertFalse(bytes.inRange(0, 15, 16) || bytes.inRange(0, 15, -1) || bytes.inRange(4, 15, 3));
	}
}
