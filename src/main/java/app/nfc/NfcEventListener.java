package app.nfc;

import android.nfc.Tag;

import app.crypto.session.UltralightAuth;
import app.crypto.session.UltralightCard;
import app.crypto.session.UltralightReader;
import app.desfire.session.AuthenticatedSession;
import app.desfire.session.Session;
import app.flags.AdvancedTagCommands;
import app.flags.AuthTagCommands;
import app.flags.BasicTagCommands;
import app.flags.ExtendedTagCommands;
import app.flags.TagAccess;
import app.flags.TagDriver;
import app.state.LargeHandlerResult;
import app.state.PlainHandlerResult;
import app.state.SlixLargeResult;
import app.state.SlixResult;
import app.state.SlixSmallResult;
import app.state.SmallHandlerResult;
import app.state.Verifier;
import lib.nfc.app.secure.SecureCard;
import lib.nfc.app.secure.SecureCardHandle;
import lib.nfc.app.secure.SecureCardSession;
import lib.nfc.app.secure.SecureCardVariant;
import nfc.tag.mifare.MifareAccess;
import nfc.tag.mifare.MifareReadyAccess;

/**
 * The dispatcher's events: onTagDiscovered for every tag, then one typed event for its family.
 */
public interface NfcEventListener {
	/**
	 * This arrives first for every tag, even when no typed event follows.
	 */
	void onTagDiscovered(Tag nfcTag);
	void onPlainHandlerResult(PlainHandlerResult result);
	void onSlixSmallResult(SlixSmallResult result);
	void onLargeHandlerResult(LargeHandlerResult result);
	void onAuthTagCommands(AuthTagCommands result);
	void onAdvancedTagCommands(AdvancedTagCommands result);
	void onBasicTagCommands(BasicTagCommands result);
	void onSlixLargeResult(SlixLargeResult result);
	void onMifareAccess(MifareAccess result);
	void onTagDriver(TagDriver result);
	void onSecureCardSession(SecureCardSession result);
	void onSlixResult(SlixResult result);
	void onSmallHandlerResult(SmallHandlerResult result);
	void onMifareReadyAccess(MifareReadyAccess result);
	void onVerifier(Verifier result);
	/**
	 * Ultralight C, found by Android's MifareUltralight type.
	 */
	void onUltralightAuth(UltralightAuth result);
	void onTagAccess(TagAccess result);
	/**
	 * A plain Ultralight, which has no page 16.
	 */
	void onUltralightCard(UltralightCard result);
	/**
	 * An Ultralight EV1, found by its GET_VERSION product type.
	 */
	void onUltralightReader(UltralightReader result);
	/**
	 * The dispatcher sends a driver only the first event its type matches, checked from
	 * ExtendedTagCommands down to TagAccess.
	 */
	void onExtendedTagCommands(ExtendedTagCommands result);
	void onSecureCard(SecureCard result);
	/**
	 * Every IsoDep tag arrives here as a DesfireEv2Protocol.
	 */
	void onDesfireSession(Session desfire);
	void onAuthenticatedSession(AuthenticatedSession desfire);
	void onSecureCardHandle(SecureCardHandle result);
	void onSecureCardVariant(SecureCardVariant result);
}
