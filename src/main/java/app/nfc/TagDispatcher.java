package app.nfc;

import android.app.Activity;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;

import app.crypto.session.UltralightFactory;
import app.desfire.session.DesfireEv2Protocol;
import app.error.ReadException;
import app.flags.AdvancedTagCommands;
import app.flags.AuthTagCommands;
import app.flags.BasicTagCommands;
import app.flags.ExtendedTagCommands;
import app.flags.NtagFactory;
import app.flags.TagAccess;
import app.flags.TagCommands;
import app.flags.TagDriver;
import c.c.a.p.keystore.KeyStoreDevice;

import java.io.IOException;

/**
 * Tells a tag's family and hands the listener one typed result for it.
 */
public class TagDispatcher {

	/**
	 * There is one dispatcher per process, so initialize and setReader change state that every
	 * caller shares.
	 */
	private static final TagDispatcher instance = new TagDispatcher();

	private Activity activity;
	private String key;
	private KeyStoreDevice reader;

	public static TagDispatcher getInstance() {
		return instance;
	}

	public void initialize(Activity activity, String key) {
		this.activity = activity;
		this.key = key;
	}

	/**
	 * True once initialize has run.
	 */
	public boolean isReady() {
		return activity != null;
	}

	public KeyStoreDevice getReader() {
		return reader;
	}

	public void setReader(KeyStoreDevice reader) {
		this.reader = reader;
	}

	/**
	 * DESFire (IsoDep) goes to onDesfireSession, Ultralight C to onUltralightAuth; the other NXP type 2
	 * tags are told apart by GET_VERSION. Other cards get onTagDiscovered only.
	 */
	public void start(Tag tag, NfcEventListener listener) throws ReadException {
		// This is sent before any typed event, including for tags that get nothing else.
		listener.onTagDiscovered(tag);
		IsoDep isoDep = IsoDep.get(tag);
		// IsoDep is checked first, so an IsoDep tag never reaches the Ultralight checks.
		if (isoDep != null) {
			// The same connection serves as both the manager's listener and the protocol's link.
			TransceiveResult connection = new TransceiveResult(isoDep);
			listener.onDesfireSession(new DesfireEv2Protocol(new NfcSessionManager(connection), connection));
			return;
		}
		MifareUltralight ultralight = MifareUltralight.get(tag);
		// A tag with neither IsoDep nor Ultralight gets no typed event.
		if (ultralight == null) {
			return;
		}
		// Ultralight-family commands go out over NfcA.
		TransceiveResult connection = new TransceiveResult(NfcA.get(tag));
		NfcSessionManager manager = new NfcSessionManager(connection);
		if (ultralight.getType() == MifareUltralight.TYPE_ULTRALIGHT_C) {
			listener.onUltralightAuth(UltralightFactory.createUltralightC(manager));
			return;
		}
		TagCommands.TagType type = NtagFactory.detectTagType(manager, connection);
		// With no type found, only an EV1 gets an event; anything else returns silently.
		if (type == null) {
			// Product type 0x03 in the GET_VERSION reply is an Ultralight EV1.
			if (answers(connection, new byte[]{0x60}, 3)) {
				listener.onUltralightReader(UltralightFactory.createUltralightEv1(manager));
			}
			return;
		}
		// No GET_VERSION answer: a plain Ultralight has no page 16, an NTAG203 has.
		if (type == TagCommands.TagType.NTAG203 && !answers(connection, new byte[]{0x30, 16}, -1)) {
			listener.onUltralightCard(UltralightFactory.createUltralight(manager));
			return;
		}
		TagCommands driver = NtagFactory.getInstance().createTagReader(manager, connection, type);
		// Most specific first: Ntag21xTag extends Ntag21xTagBase, which extends Ntag210Tag, so
		// checking a broader interface first would hide the narrower one.
		if (driver instanceof ExtendedTagCommands) {
			listener.onExtendedTagCommands((ExtendedTagCommands) driver);
		} else if (driver instanceof AdvancedTagCommands) {
			listener.onAdvancedTagCommands((AdvancedTagCommands) driver);
		} else if (driver instanceof AuthTagCommands) {
			listener.onAuthTagCommands((AuthTagCommands) driver);
		} else if (driver instanceof BasicTagCommands) {
			listener.onBasicTagCommands((BasicTagCommands) driver);
		} else if (driver instanceof TagDriver) {
			listener.onTagDriver((TagDriver) driver);
		} else if (driver instanceof TagAccess) {
			// A driver that matches none of these gets no typed event.
			listener.onTagAccess((TagAccess) driver);
		}
	}

	/**
	 * Whether the tag answers the frame; with productType >= 0, also whether byte 2 of the answer
	 * is that product type.
	 */
	private static boolean answers(TransceiveResult connection, byte[] frame, int productType) {
		try {
			byte[] reply = connection.process(frame);
			// Any reply of three or more bytes counts as an answer. Byte 2 is compared as a signed
			// byte, so only product types 0 to 127 can match.
			return reply.length > 2 && (productType < 0 || reply[2] == productType);
		} catch (IOException e) {
			// An IOException counts as no answer; other exceptions propagate.
			return false;
		}
	}
}
