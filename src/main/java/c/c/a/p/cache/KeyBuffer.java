/*
 * Holds a fixed set of key slots for one key type, each paired with a one-byte tag where 0 marks a
 * free slot. The constructor sizes and zero-fills the slots from the type, storeKey puts a key in
 * the first free slot and tags it, and findKey looks a slot up by that tag.
 */
package c.c.a.p.cache;

import c.c.a.p.keystore.KeyInfo;
import c.c.a.p.keystore.KeyType;

import java.util.ArrayList;
import java.util.Arrays;

public class KeyBuffer extends KeyInfo {
    /**
     * Key bytes per slot, kept at the same position as the slot's tag in slotTags.
     */
    protected ArrayList<byte[]> keys = null;
    /**
     * One tag per slot: 0 means free, any other value is the index the key was stored under.
     */
    protected ArrayList<Byte> slotTags = null;

    /**
     * KeyInfo's constructor keeps only the type, so the slot count and block size come from the
     * switch below: AES192 and 3K3DES get 2 slots of 24 bytes, MIFARE gets 3 of 6, and every other
     * type gets 3 of 16.
     */
    public KeyBuffer(KeyType type, int cipherMode, int address){
        super(type, cipherMode, address);
        keys = new ArrayList<>();
        slotTags = new ArrayList<>();
        switch (type) {
            case KEYSTORE_KEY_TYPE_AES192:
            case KEYSTORE_KEY_TYPE_3K3DES:
            {
                slotCount = 2;
                blockSize = 24;
            }
            break;
            case KEYSTORE_KEY_TYPE_MIFARE:
            {
                slotCount = 3;
                blockSize = 6;
            }
            break;
            default:
            {
                slotCount = 3;
                blockSize = 16;
            }
            break;
        }

        for (byte i = 0; i < slotCount; i = (byte) (i + 1)) {
            byte[] tmp = new byte[blockSize];
            Arrays.fill(tmp, (byte) 0);
            keys.add(tmp);
            slotTags.add((byte) 0);
        }
    }

    /**
     * Returns the first slot whose tag equals index cast to a byte, as storeKey tags it, or null if
     * none does. findKey(0) returns the first free slot's buffer.
     */
    public byte[] findKey(int index){
        for (int i = 0; i < slotTags.size(); i++) {
            if (slotTags.get(i) == (byte) index) {
                return keys.get(i);
            }
        }

        return null;
    }

    /**
     * Indexes are compared as bytes, so 257 tags a slot the same way 1 does. A key stored under 0
     * leaves its slot counted as free for the next store. When no slot is free, the key is not
     * stored and no error is raised.
     */
    public void storeKey(int index, byte[] keyData){
        for (int i = 0; i < slotTags.size(); i++) {
            if (slotTags.get(i) == (byte) 0) {
                keys.set(i, keyData);
                slotTags.set(i, (byte) index);
                return;
            }
        }
    }

}
