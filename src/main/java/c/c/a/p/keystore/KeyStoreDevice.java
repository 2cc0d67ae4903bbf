/*
 * Contract shared by KeyCacheStore and AesKeyStore: create a typed key slot, then write or read
 * keys in it by slot and index.
 */
package c.c.a.p.keystore;

import app.error.CodedException;

public interface KeyStoreDevice {
    void writeKey(int slot, byte index, KeyType type, byte[] blob) throws CodedException;
    void createKey(int slot, KeyType type) throws CodedException;
    byte[] readKey(int slot, byte index) throws CodedException;
}
