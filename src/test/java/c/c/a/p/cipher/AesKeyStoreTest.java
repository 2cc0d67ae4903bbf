/*
 * Tests that a new AesKeyStore sends its calls on to the session key store device. A DES key for
 * slot 0 is refused by the store with code 1. A write to slot 1 is refused with the device's code
 * 2. A key written to slot 30 through the store can be read straight from the device, and the test
 * also checks that the dispatcher's reader is that same device.
 */
package c.c.a.p.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import app.error.CodedException;
import app.nfc.TagDispatcher;
import c.c.a.p.keystore.KeyStoreDevice;
import c.c.a.p.keystore.KeyStoreManager;
import c.c.a.p.keystore.KeyType;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class AesKeyStoreTest {

    /**
     * Returns the code of the CodedException the call must throw; the test fails if none is
     * thrown.
     */
    private static int code(ThrowingRunnable call) {
        return assertThrows(CodedException.class, call).getCode();
    }

    @Test
    public void newStoreForwardsToTheSessionKeyStore() throws Exception {
        AesKeyStore store = new AesKeyStore();
        KeyStoreDevice device = KeyStoreManager.getInstance().getDevice();
        byte[] key = new byte[16];
        key[0] = 9;
        // Slot 0 takes only AES128 or AES192 keys; the device's own refusals keep their code.
        assertEquals(1, code(() -> store.createKey(0, KeyType.KEYSTORE_KEY_TYPE_DES)));
        assertEquals(2, code(() -> store.writeKey(1, (byte) 1, KeyType.KEYSTORE_KEY_TYPE_AES128, key)));

        store.createKey(30, KeyType.KEYSTORE_KEY_TYPE_AES128);
        store.writeKey(30, (byte) 1, KeyType.KEYSTORE_KEY_TYPE_AES128, key);
        // Read from the device, not the store, so a match shows the write went through to it.
        assertArrayEquals(key, device.readKey(30, (byte) 1));
        // Same object, so the store and the tag dispatcher share one device.
        assertSame(device, TagDispatcher.getInstance().getReader());
    }
}
