/*
 * Key types known to the key stores, each given an int code from -1 for INVALID to 6; the
 * constructor does not store the code.
 */
package c.c.a.p.keystore;

public enum KeyType {
    KEYSTORE_KEY_TYPE_INVALID(-1),
    KEYSTORE_KEY_TYPE_AES128(0),
    KEYSTORE_KEY_TYPE_AES192(1),
    KEYSTORE_KEY_TYPE_AES256(2),
    KEYSTORE_KEY_TYPE_DES(3),
    KEYSTORE_KEY_TYPE_2K3DES(4),
    KEYSTORE_KEY_TYPE_3K3DES(5),
    KEYSTORE_KEY_TYPE_MIFARE(6);

    KeyType(int value) {
    }
}
