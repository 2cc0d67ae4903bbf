package c.c.a.p.cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.error.CodedException;
import c.c.a.p.keystore.KeyType;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class AesKeyStoreTest {

    private static int code(ThrowingRunnable call) {
        return assertThrows(CodedException.class, call).getCode();
    }

    @Test
    public void everyCallIsRefusedWithCode1WhileNotInitialised() {
        AesKeyStore store = new AesKeyStore();
        assertEquals(1, code(() -> store.createKey(0, KeyType.KEYSTORE_KEY_TYPE_DES)));
        assertEquals(1, code(() -> store.writeKey(1, (byte) 1, KeyType.KEYSTORE_KEY_TYPE_AES128, new byte[16])));
        assertEquals(1, code(() -> store.readKey(1, (byte) 1)));
    }
}
