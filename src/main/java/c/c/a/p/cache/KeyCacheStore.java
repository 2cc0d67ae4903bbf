/*
 * Keeps key material in memory as a map from slot number to KeyBuffer, behind the KeyStoreDevice
 * interface. The constructor pre-creates slots 0 to 15 as 2K3DES buffers. createKey and
 * allocateSlot add or replace slots. writeKey checks the slot, the type and the length before
 * handing the blob to KeyBuffer.storeKey, and readKey looks a key up by its tag. Each failure
 * throws a CodedException with code 2 whose text decodeString builds from decodeTable.
 */
package c.c.a.p.cache;

import app.crypto.api.ByteUtils;
import app.crypto.api.CipherFactory;
import app.crypto.api.Logger2;
import app.error.CodedException;
import c.c.a.p.keystore.KeyStoreDevice;
import c.c.a.p.keystore.KeyType;

import java.util.HashMap;

public class KeyCacheStore implements KeyStoreDevice {
    /**
     * Byte deltas read by decodeString; each call walks a run of this table starting four bytes
     * past the offset it is given.
     */
    private static final byte[] decodeTable = {
            77, -90, -24, 101, 7, 15, -43, 39, 4, 7,
            1, -82, 79, 10, 0, 3, -82, 68, 5, -67,
            78, -5, 11, -5, 15, -10, -70, 81, -7, -68,
            19, 7, -20, 68, 25, -3, -13, 16, -81, 81,
            5, -80, 78, -5, 16, 2, -67, 3, 16, 20,
            1, 3, -52, 24, 0, 1, -17, 33, 35, -29,
            19, 5, 2, 7, 7, -5, 31, -9, 0, 8,
            -1, 5, -2, 1, -66, 45, 28, 22, -87, 53,
            24, 19, -19, -67, 75, 12, -81, 80, 3, 7,
            -82, 71, 14, 6, -18, 13, -74, 86, -3, -77,
            86, -10, -1, -67, 72, 11, 5, -3, -10, 21,
            2, -13, 1, -66, 77, -4, 22, -87, 86, 7,
            -7, -9, -53, 6, 16, -34, 24, 0, 1, -17,
            33, 35, -29, 19, 5, 2, 7, 7, -5, 28,
            22, -87, 54, 39, -7, -9, -67, 75, 12, -81,
            43, 39, 10, -19, 13, -1, -3, -52, 7, 15,
            -43, 39, 4, 7, 1, -82, 79, 10, 0, 3,
            -82, 68, 5, -67, 78, -5, 11, -5, 15, -10,
            -70, 81, -7, -68, 26, -22, 68, 25, -3, -13,
            16, -81, 81, 5, -80, 78, -5, 16, 2, -67,
            6, 16, -34, 22, 1, 3, -18, 33, 35, -29,
            19, 5, 2, 7, 7, -5, 8, 9, -6, -1,
            15, -80, 80, 3, 7, -82, 75, 7, -3, 13,
            -9, 13, -17, 13, -1, 19, -19, 1, 4, -9,
            3, -67, 75, 12, -81, -4, 22, -87, 86, 7,
            -7, -9, -67, 75, 12, -81, 31, -9, 0, 8,
            -1, 5, -2, 1, -66, 45, 28, 22, -87, 70,
            13, -8, 16, -81, 80, 3, 7, -82, 71, 21,
            -13, 12, 3, -82, 75, 7, -76, 86, -10, -1,
            -67, 77, -4, 22, -87, 85, 3, -3, 5, -11,
            -53, -4, 22, -87, 79, 10, 0, 3, -82, 68,
            5, -67, 78, -5, 11, -5, 15, -10, -70, 81,
            -7, -68, 20, 4, -18, 68, 25, -3, -13, 16,
            -81, 67, 15, -8, -66, 70, 7, 15, -43, 39,
            4, 7, 1, -82, 79, 10, 0, 3, -82, 68,
            5, -67, 78, -5, 11, -5, 15, -10, -70, 81,
            -7, -68, 26, -22, 68, 25, -3, -13, 16, 30,
            -7, 16, 5, -20, 19, -11, -24, 28, 22, -36,
            35, -3, 5, -11, 6, 16, 28, 22, -87, 53,
            35, -3, 5, -11, -67, 67, 13, 8, -11, -2,
            5, 23, -87, 37, 46, 1, 8, -17, 10, 7,
            7, -81, 86, -10, -1, -67, 53, 31, -9, 0,
            8, -1, 5, -2, 1, -66, 45, 28, 22, 7,
            15, -43, 39, 4, 7, 1, -82, 79, 10, 0,
            3, -82, 68, 5, -67, 78, -5, 16, 2, -81,
            86, -10, -5, 15, -76, 81, 5, -80, 71, 14,
            6, -18, 13, -74, 86, -3, -77, 28, -24, 21,
            0, -15, 68, 25, -3, -13, 16, -67, 31, -9,
            0, 8, -1, 5, -2, 1, -66, 45, 28, 22,
            -87, 86, 7, -7, -9, -67, 75, 12, -81, 70,
            7, -1, 2, 1, 15, -11, 11, 8, -82, 72,
            14, -1, 0, -75, 86, -10, -1, -67, 72, 11,
            5, -3, -10, 21, 2, -13, 1, -66, 81, 1,
            -7, -53, 12, -41, 27, 13, -4, -25, 28, 22,
            -51, 39, 15, -15, 15, 3, -8, -1, 5, -4,
            0, 21, -9, 8, 1, -76, 75, 12, -81, 48,
            35, 7, -82, 67, 17, 2, -2, -1, -4, 0,
            3, 12, -5, -67, 85, -12, 17, -82, 75, 13,
            -82, 86, -3, -77, 72, -3, 13, 9, -12, -53,
            3, 16, 20, 1, 3, -4, 22, -87, 79, 10,
            0, 3, -82, 68, 5, -67, 78, -5, 11, -5,
            15, -10, -70, 81, -7, -68, 19, 7, -20, 68,
            25, -3, -13, 16
    };
    /**
     * Maps a slot number to its buffer; this is the only place keys are held, and the constructor
     * fills it first.
     */
    private HashMap<Integer, KeyBuffer> slots = null;
    private CipherFactory cipher = null;

    /**
     * Builds a string of len + 3 chars. The first char is seed + 65, and each next char is the
     * previous one plus table[index] minus 2, with index starting at offset + 4. For offset 62 and
     * len 55 it reads 57 deltas, table[66] to table[122], and makes 58 chars.
     */
    private static String decodeString(int offset, short len, short seed) {
        byte[] table = KeyCacheStore.decodeTable;
        int index = offset + 4;
        int size = len + 3;
        int value = seed + 65;
        byte[] out = new byte[size];
        int last = size - 1;
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            if (pos == last) {
                // String(byte[], int) with high byte 0 maps each byte to the char 0–255 of its
                // unsigned value; intern then returns the pooled copy.
                return new String(out, 0).intern();
            }
            pos++;
            int next = value + table[index];
            index++;
            value = next - 2;
        }
    }

    @Override
    public void writeKey(int slot, byte index, KeyType type, byte[] blob) throws CodedException {
        // Slots exist only if the constructor, createKey or allocateSlot made them; any other
        // number fails here.
        if (slots.get(slot) == null) {
            throw new CodedException(KeyCacheStore.decodeString(252, (byte) decodeTable[150], (byte) -decodeTable[94]), 2);
        }

        KeyBuffer buffer = slots.get(slot);
        // A slot accepts only blobs of the type it was created with.
        if (buffer.getType() != type) {
            throw new CodedException(KeyCacheStore.decodeString(474, (byte) -decodeTable[52], (byte) -decodeTable[94]), 2);
        }

        // The blob length must equal the slot's block size, for example 16 bytes for the
        // pre-created 2K3DES slots and 24 for AES192.
        if (buffer.getBlockSize() != blob.length) {
            throw new CodedException(KeyCacheStore.decodeString(62, (short) 55, (byte) -decodeTable[94]), 2);
        }

        // Fills the first free slot and tags it with index; when every slot is taken, the blob is
        // dropped without an error.
        buffer.storeKey(index, blob);
        slots.put(slot, buffer);
    }

    @Override
    public void createKey(int slot, KeyType type) throws CodedException {
        // A missing slot is allocated first and is then replaced below by a fresh buffer.
        if (slots.get(slot) == null) {
            allocateSlot(slot, type);
        }

        // Any valid type, even on an existing slot, replaces that slot with a new zero-filled
        // buffer, discarding the keys stored in it.
        if (type != KeyType.KEYSTORE_KEY_TYPE_INVALID) {
            KeyBuffer buff = new KeyBuffer(type, 0, slot);
            slots.put(slot, buff);
        } else {
            // When the slot was missing, the buffer that allocateSlot stored above stays in the
            // map after this throw.
            throw new CodedException(KeyCacheStore.decodeString(135, (byte) decodeTable[564], (byte) decodeTable[13]), 2);
        }
    }

    @Override
    public byte[] readKey(int slot, byte index) throws CodedException {
        if (slots.get(slot) == null) {
            throw new CodedException(KeyCacheStore.decodeString(252, (byte) decodeTable[150], (byte) -decodeTable[94]), 2);
        }

        KeyBuffer buffer = slots.get(slot);
        // Returns null when no slot of the buffer carries this tag.
        return buffer.findKey(index);
    }

    /**
     * Adds a buffer only for an unused slot number and throws code 2 if the number is taken, so
     * unlike createKey it never overwrites a slot.
     */
    public void allocateSlot(int slot, KeyType type) throws CodedException {
        if (slots.get(slot) != null) {
            throw new CodedException(KeyCacheStore.decodeString(382, (byte) -decodeTable[533], (byte) decodeTable[13]), 2);
        }

        KeyBuffer buffer = new KeyBuffer(type, 0, slot);
        slots.put(slot, buffer);
    }


    /**
     * The three cipher factory calls run before the map exists, and their results are not kept.
     */
    public KeyCacheStore(Logger2 logger, ByteUtils utils, CipherFactory cipher) {
        this.cipher = cipher;
        this.cipher.createCipher(CipherFactory.CipherMode.ECB);
        this.cipher.createCipher(CipherFactory.CipherMode.CBC);
        this.cipher.createSigner(CipherFactory.CipherMode.ECB);
        slots = new HashMap<>();
        // Pre-creates slots 0 to 15, each a 2K3DES buffer of three 16-byte slots.
        for (int index = 0; index < 16; index++) {
            KeyBuffer tmp = new KeyBuffer(KeyType.KEYSTORE_KEY_TYPE_2K3DES, 0, index);
            slots.put(index, tmp);
        }
    }
}
