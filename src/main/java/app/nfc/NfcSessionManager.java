package app.nfc;

import app.crypto.api.ByteUtils;
import app.crypto.api.CryptoProvider;
import app.crypto.api.DefaultByteUtils;
import app.crypto.api.DefaultCipherFactory;
import app.crypto.api.Logger2;
import c.c.a.p.cache.KeyCacheStore;
import c.c.a.p.keystore.KeyStoreDevice;

/**
 * One card's session: the open connection, the library's logger, the shared byte helpers and the
 * key store device.
 */
public class NfcSessionManager {

	/**
	 * Both are static, so every session shares one ByteUtils and one logger. getSharedTransport
	 * and getByteUtils return the same object.
	 */
	private static final ByteUtils byteUtils = new DefaultByteUtils();
	private static final Logger2 logger = new support.util.Logger2();

	CryptoProvider listener;
	private KeyStoreDevice processor;

	/**
	 * Built this way, the listener stays null, so getListener returns null.
	 */
	public NfcSessionManager() {
	}

	NfcSessionManager(CryptoProvider listener) {
		this.listener = listener;
	}

	public static ByteUtils getSharedTransport() {
		return byteUtils;
	}

	public static ByteUtils getByteUtils() {
		return byteUtils;
	}

	public CryptoProvider getListener() {
		return listener;
	}

	/**
	 * This returns the same logger as getLogger.
	 */
	public Logger2 getRequestBuffer() {
		return logger;
	}

	public Logger2 getLogger() {
		return logger;
	}

	/**
	 * The session's key store, made on first use.
	 */
	public KeyStoreDevice getProcessor() {
		// The store is made once per manager and then kept.
		if (processor == null) {
			processor = new KeyCacheStore(logger, byteUtils, new DefaultCipherFactory());
		}
		return processor;
	}
}
