/*
 * Singleton whose getInstance builds the instance on the first call and returns that same one
 * afterwards. getDevice asks its NfcSessionManager for the processor on every call, and
 * AesKeyStore wraps that device.
 */
package c.c.a.p.keystore;

import app.nfc.NfcSessionManager;

public class KeyStoreManager {
    private static KeyStoreManager instance = null;
    private NfcSessionManager channel = new NfcSessionManager();

    protected KeyStoreManager(){

    }

    public static KeyStoreManager getInstance(){
        if (instance == null) {
            instance = new KeyStoreManager();
        }

        return instance;
    }

    public static enum StorageType {
        SOFTWARE,
        HARDWARE
    }

    public KeyStoreDevice getDevice(){
        return channel.getProcessor();
    }
}
