/*
 * Wraps one NfcA or IsoDep tag connection so that it is both a crypto provider and the single card
 * session that provider opens. process connects on demand and sends the raw frame over whichever
 * technology the tag has. transceive, connect and close turn IOException into WrappedException for
 * callers of the session interface.
 */
package app.nfc;

import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;

import app.crypto.api.CardSession;
import app.crypto.api.CryptoProvider;
import app.error.WrappedException;

import java.io.IOException;

/**
 * The open connection to a tag, over its NfcA or IsoDep technology.
 */
public class TransceiveResult implements CryptoProvider, CardSession {

	private final TagTechnology tech;

	public TransceiveResult(TagTechnology tech) {
		this.tech = tech;
	}

	@Override
	public CardSession openSession() {
		// The provider and its session are one object, so every call hands back the same
		// connection.
		return this;
	}

	@Override
	public byte[] process(byte[] request) throws IOException {
		if (!tech.isConnected()) {
			tech.connect();
		}
		// The technology must be IsoDep or NfcA, because anything that is not IsoDep is cast to
		// NfcA.
		return tech instanceof IsoDep ? ((IsoDep) tech).transceive(request) : ((NfcA) tech).transceive(request);
	}

	@Override
	public boolean isConnected() {
		return tech.isConnected();
	}

	/**
	 * Does nothing when the connection is already open.
	 */
	@Override
	public void connect() throws WrappedException {
		try {
			if (!tech.isConnected()) {
				tech.connect();
			}
		} catch (IOException e) {
			throw new WrappedException(e);
		}
	}

	@Override
	public byte[] transceive(byte[] data) throws WrappedException {
		try {
			// process already connects when needed, so transceive can be the first call on a fresh
			// tag.
			return process(data);
		} catch (IOException e) {
			throw new WrappedException(e);
		}
	}

	@Override
	public void close() throws WrappedException {
		try {
			tech.close();
		} catch (IOException e) {
			throw new WrappedException(e);
		}
	}

	@Override
	public void setTimeout(long milliseconds) {
		if (tech instanceof IsoDep) {
			((IsoDep) tech).setTimeout((int) milliseconds);
		} else {
			((NfcA) tech).setTimeout((int) milliseconds);
		}
	}
}
