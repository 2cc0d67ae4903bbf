/*
 * Tests the key store device from KeyStoreManager and the KeyBuffer cache. The first test creates
 * slot 20 as AES128, writes a key with version 5 and reads it back. It then checks that each
 * refused call throws a CodedException with code 2: an uncreated slot, a type that does not match
 * the slot, a key of the wrong length, and an invalid type. The second test checks a buffer lookup
 * by an index above 127.
 */
package c.c.a.p.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import app.error.CodedException;
import c.c.a.p.keystore.KeyStoreDevice;
import c.c.a.p.keystore.KeyStoreManager;
import c.c.a.p.keystore.KeyType;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class KeyCacheStoreTest {

    /**
     * Fails the test unless the call throws a CodedException, and returns that exception's code.
     */
    private static int code(ThrowingRunnable call) {
        return assertThrows(CodedException.class, call).getCode();
    }

    @Test
    public void sessionKeyStoreCreatesWritesAndReadsKeysAndRefusesWithCode2() throws Exception {
        KeyStoreDevice device = KeyStoreManager.getInstance().getDevice();
        byte[] key = new byte[16];
        // Bytes 0, 7, 14 … 105 give a key that is not all zeros, so a round trip that lost data
        // would show.
        for (int i = 0; i < 16; i++) key[i] = (byte) (i * 7);
        device.createKey(20, KeyType.KEYSTORE_KEY_TYPE_AES128);
        device.writeKey(20, (byte) 5, KeyType.KEYSTORE_KEY_TYPE_AES128, key);
        assertArrayEquals(key, device.readKey(20, (byte) 5));

        // Slot 21 was never created here.
        assertEquals(2, code(() -> device.readKey(21, (byte) 5)));
        assertEquals(2, code(() -> device.writeKey(21, (byte) 5, KeyType.KEYSTORE_KEY_TYPE_AES128, key)));
        // Slot 20 was created as AES128, so an AES192 write is refused.
        assertEquals(2, code(() -> device.writeKey(20, (byte) 6, KeyType.KEYSTORE_KEY_TYPE_AES192, key)));
        // 24 bytes is the wrong length for an AES128 key.
        assertEquals(2, code(() -> device.writeKey(20, (byte) 6, KeyType.KEYSTORE_KEY_TYPE_AES128, new byte[24])));
        assertEquals(2, code(() -> device.createKey(22, KeyType.KEYSTORE_KEY_TYPE_INVALID)));
    }

    @Test
    public void keyBufferFindsAKeyStoredWithAnIndexAbove127() {
        // Index 200 is above the largest signed byte value, 127.
        KeyBuffer buffer = new KeyBuffer(KeyType.KEYSTORE_KEY_TYPE_AES128, 0, 0);
        byte[] key = new byte[16];
        buffer.storeKey(200, key);
        // assertSame requires the stored array object itself, not an equal copy.
        assertSame(key, buffer.findKey(200));
    }
}
