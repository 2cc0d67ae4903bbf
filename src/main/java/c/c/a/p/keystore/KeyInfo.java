/*
 * Holds a key's type plus its slot count and block size, which stay -1 until a subclass sets them;
 * the constructor keeps only the type.
 */
package c.c.a.p.keystore;

public class KeyInfo {
    protected KeyType type = KeyType.KEYSTORE_KEY_TYPE_INVALID;
    protected int slotCount = -1;
    protected int blockSize = -1;

    public KeyInfo(KeyType type, int slotCount, int blockSize) {
        this.type = type;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public KeyType getType() {
        return type;
    }
}
