/*
 * Receives each kind of result the reader produces for a tag, one method per result type.
 * NfcReader.readTag delivers these through its CallbackForwarder, so an implementation gets some
 * results straight from the dispatcher and others only after a check passed.
 */
package nfc.reader;

import android.nfc.Tag;

import app.crypto.session.UltralightAuth;
import app.crypto.session.UltralightCard;
import app.crypto.session.UltralightReader;
import app.flags.AdvancedTagCommands;
import app.flags.AuthTagCommands;
import app.flags.BasicTagCommands;
import app.flags.ExtendedTagCommands;
import app.flags.TagAccess;
import app.flags.TagDriver;
import nfc.tag.mifare.MifareAccess;
import nfc.tag.mifare.MifareReadyAccess;
import lib.nfc.app.secure.SecureCardSession;
import app.state.LargeHandlerResult;
import app.state.PlainHandlerResult;
import app.state.SlixLargeResult;
import app.state.SlixResult;
import app.state.SlixSmallResult;
import app.state.SmallHandlerResult;
import app.state.Verifier;
import lib.nfc.reader.result.DesfireResult;
import lib.nfc.reader.result.ResultCard;

public interface NfcCallback {

	/**
	 * Called with the raw Tag, forwarded unchanged.
	 */
	void onTagDiscovered(Tag tag);
	/**
	 * Called only for secure-card events whose converted card reports isOriginal true, after its
	 * connection was closed.
	 */
	void onResultCard(ResultCard result);
	/**
	 * Gets desfire sessions already converted by ResultAdapter.
	 */
	void onDesfireResult(DesfireResult result);
	void onPlainHandlerResult(PlainHandlerResult result);
	void onSlixSmallResult(SlixSmallResult result);
	void onLargeHandlerResult(LargeHandlerResult result);
	/**
	 * Reached only after authenticate returns true and the connection is closed.
	 */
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
	/**
	 * Reached only after process ran and verify returned true.
	 */
	void onVerifier(Verifier result);
	void onUltralightAuth(UltralightAuth result);
	void onTagAccess(TagAccess result);
	void onUltralightCard(UltralightCard result);
	void onUltralightReader(UltralightReader result);
	void onExtendedTagCommands(ExtendedTagCommands result);
}
