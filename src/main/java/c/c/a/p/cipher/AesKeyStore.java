/*
 * Forwards key creation and key writing to the device from KeyStoreManager. It then makes that
 * device the TagDispatcher's reader and applies a key length from getKeyLength to its
 * CipherEngine. Before each forward it saves the current reader. If apply throws a
 * GeneralSecurityException, it puts that reader back and rethrows as a CodedException with code 1.
 * Error texts are built by decodeString from stringTable, and the engine is exposed through
 * getInfo.
 */
package c.c.a.p.cipher;

import app.nfc.TagDispatcher;
import app.error.CodedException;
import c.c.a.p.keystore.KeyStoreDevice;
import c.c.a.p.keystore.KeyStoreManager;
import c.c.a.p.keystore.KeyType;

import java.security.GeneralSecurityException;

public class AesKeyStore implements KeyStoreDevice {
    /**
     * Byte deltas read by decodeString, starting four bytes past the offset it is given.
     */
    private static final byte[] stringTable = {
            121, -45, -110, 126, -33, -12, 6, -16, 14, -14, 22, -21, -1, -21, 0, 6,
            -14, -8, 49, -54, 18, -5, -14, -7, 8, -9, -2, 75, -50, -23, -3, -21,
            0, 10, -2, 51, 11, -28, -20, 11, -22, 19, -20, 10, 66, -46, -29, -23,
            86, -54, -36, 2, -6, 10, 66, -76, -13, 80, -49, -36, -8, 81, -68, -23,
            -2, 9, 0, -12, -9, 8, 3, -1, -22, 12, -2, 51, -1, -18, 38, -29,
            -23, 86, -76, -8, 75, -43, -28, -20, 11, -22, 19, -20, 10, 66, -46, -29,
            -23, 86, -54, -36, 2, -6, 10, 66, -76, -13, 80, -49, -36, -8, 81, -54,
            -37, 2, -3, -2, -6, -5, 12, -2, 51, -1, -18, 38, -29, -23, 49, -44,
            -9, -1, -10, 86, -76, -13, 80, -81, -4, -8, 81, -86, -5, 2, -3, -2,
            -6, -5, 12, -2, 65, -43, -28, -20, 11, -22, 19, -20, 10, 66, -46, -29,
            -23, 86, -54, -36, 2, -6, 10, 52, -29, -23, 86, -49, -42, 5, 8, -6,
            -16, 79, -19, 13, -80, -11, -1, -4, 81, -69, -6, 66, -36, -7, -17, 48,
            -68, -16, 7, 65, -44, -46, 81, -80, -11, -1, -4, 81, -69, -6, 66, -43,
            -42, -7, -4, 81, -46, -29, -23, 86, -82, -2, -1, -16, 72, -1, -18, 45,
            -40, -16, 14, -16, -4, 7, 0, -6, 1, -2, 22, -29, -23, 86, -76, -8,
            75, -43, -28, -20, 11, -22, 19, -20, 10, 66, -46, -29, -23, 86, -54, -36,
            2, -6, 10, 66, -76, -13, 80, -49, -36, -8, 81, -54, -37, 2, -3, -2,
            -6, -5, 12, -2, 51
    };
    /**
     * The key store from KeyStoreManager that receives every create and write.
     */
    private KeyStoreDevice device;
    /**
     * The constructor sets this true and nothing in this class clears it.
     */
    private boolean initialized;
    /**
     * The engine that gets the key length after each successful forward; callers share it through
     * getInfo.
     */
    private CipherEngine info;

    /**
     * Wraps the key store device that KeyStoreManager hands out, with a new cipher engine.
     */
    public AesKeyStore() {
        device = KeyStoreManager.getInstance().getDevice();
        info = new CipherEngine();
        initialized = true;
    }

    /**
     * Builds a string of len + 34 chars. The first char is 103 - seed, and each next char is the
     * previous one minus table[index] minus 3, with index starting at offset + 4. For len 10 it
     * makes 44 chars from 43 deltas.
     */
    private static String decodeString(int len, short seed, short offset) {
        int value = 103 - seed;
        int index = offset + 4;
        int size = len + 34;
        byte[] table = AesKeyStore.stringTable;
        byte[] out = new byte[size];
        int last = size - 1;
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            int next = pos + 1;
            if (pos == last) {
                return new String(out, 0).intern();
            }
            byte delta = table[index];
            index++;
            value = value - delta - 3;
            pos = next;
        }
    }

    /**
     * AES256 and INVALID have no length set here and return -1.
     */
    private static short getKeyLength(KeyType type) {
        short keySz = (short) -1;
        switch (type) {
            case KEYSTORE_KEY_TYPE_AES128:  /* Set the key length to 32 for AES-128*/
            {
                keySz = (short) 32;
            }
            break;
            case KEYSTORE_KEY_TYPE_DES: /* Set the key length to 0 for default DES key*/
            {
                keySz = (short) 0;
            }
            break;
            case KEYSTORE_KEY_TYPE_AES192: /* Set the key length to 40 for AES-192*/
            {
                keySz = (short) 40;
            }
            break;
            case KEYSTORE_KEY_TYPE_AES256:
                break;
            case KEYSTORE_KEY_TYPE_MIFARE: /* Set the key length to 16 for MIFARE */
            {
                keySz = (short) 16;
            }
            break;
            case KEYSTORE_KEY_TYPE_2K3DES: /* Set the key length to 48 for Two key 3DES */
            {
                keySz = (short) 48;
            }
            break;
            case KEYSTORE_KEY_TYPE_3K3DES: /* Set the key length to 24 for Three key 3DES */
            {
                keySz = (short) 24;
            }
            break;
        }

        return keySz;
    }

    @Override
    public void writeKey(int slot, byte mode, KeyType keyType, byte[] value) throws CodedException {
        if (!initialized) {
            throw new CodedException(AesKeyStore.decodeString(stringTable[6], (byte) (stringTable[6] | 0x19), (short) -stringTable[4]), 1);
        }

        // Kept so the catch below can restore the reader that was active before this call.
        KeyStoreDevice previousReader = null;
        try {
            previousReader = TagDispatcher.getInstance().getReader();
            // A CodedException from the device leaves this method here, before the reader has been
            // replaced.
            device.writeKey(slot, mode, keyType, value);
            /* Register the device as the current reader */
            TagDispatcher.getInstance().setReader(device);
            /* Initializing the engine with the key */
            if (keyType != KeyType.KEYSTORE_KEY_TYPE_DES) {
                // Non-DES types pass 4 as a second length; DES passes only its length of 0.
                info.apply(getKeyLength(keyType), (short)4);
            } else {
                info.apply(getKeyLength(keyType));
            }
        } catch (GeneralSecurityException e) {
            // On failure the slot is created again on the device before the old reader is
            // restored.
            device.createKey(slot, keyType);
            /* Restore the previous reader */
            TagDispatcher.getInstance().setReader(previousReader);
            // The cause is kept, and its message is appended to the decoded prefix.
            throw new CodedException(e, AesKeyStore.decodeString(stringTable[14], (byte) (stringTable[14] | 0x20), (short) stringTable[14]) + e.getMessage(), 1);
        }
    }

    @Override
    public void createKey(int slot, KeyType keyType) throws CodedException {
        if (!initialized) {
            throw new CodedException(AesKeyStore.decodeString(stringTable[6], (byte) (stringTable[6] | 0x19), (short) -stringTable[4]), 1);
        }

        // This check runs before the device or the reader is touched, so a rejected type leaves
        // both unchanged.
        if (slot == 0) /* Allows only 128/192 bit keys */ {
            if (keyType != KeyType.KEYSTORE_KEY_TYPE_AES128 && keyType != KeyType.KEYSTORE_KEY_TYPE_AES192) {
                /* Invalid Key type is specified */
                throw new CodedException(AesKeyStore.decodeString((byte) -stringTable[38], (byte) -stringTable[37], (short)164),
                        1);
            }
        }

        KeyStoreDevice previousReader = null;
        // Same order as writeKey: save the reader, forward, register the device, then apply the
        // length. Its catch only restores the reader and does not call device.createKey again.
        try {
            previousReader = TagDispatcher.getInstance().getReader();
            this.device.createKey(slot, keyType);
            /* Register the device as the current reader */
            TagDispatcher.getInstance().setReader(this.device);
            /* Initializing the engine with the key */
            if (keyType != KeyType.KEYSTORE_KEY_TYPE_DES) {
                info.apply(getKeyLength(keyType), (short) 4);
            } else {
                info.apply(getKeyLength(keyType));
            }
        } catch (GeneralSecurityException e) {
            /* Restore the previous reader */
            TagDispatcher.getInstance().setReader(previousReader);
            throw new CodedException(e, AesKeyStore.decodeString(stringTable[14], (byte) (stringTable[14] | 0x20), (short) stringTable[14]) + e.getMessage(), 1);
        }
    }

    @Override
    public byte[] readKey(int slot, byte mode) throws CodedException {
        if (!initialized) {
            throw new CodedException(AesKeyStore.decodeString(stringTable[73], (byte) stringTable[14], (short) stringTable[220]), 1);
        }

        return null;
    }

    /**
     * Returns the same engine that createKey and writeKey apply key lengths to.
     */
    public CipherEngine getInfo() {
        return info;
    }
}
