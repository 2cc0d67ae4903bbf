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
	void onTagDiscovered(Tag nfcTag);
	void onNdef(PlainHandlerResult result);
	void onTagLost(SlixSmallResult result);
	void onDataRead(LargeHandlerResult result);
	void onTagRead(AuthTagCommands result);
	void onTagWrite(AdvancedTagCommands result);
	void onRawRead(BasicTagCommands result);
	void onPing(SlixLargeResult result);
	void onAuthKeyA(MifareAccess result);
	void onStart(TagDriver result);
	void onResult(SecureCardSession result);
	void onStop(SlixResult result);
	void onRetry(SmallHandlerResult result);
	void onReady(MifareReadyAccess result);
	void onClose(Verifier result);
	void onTimeout(UltralightAuth result);
	void onSend(TagAccess result);
	void onReceive(UltralightCard result);
	void onRequest(UltralightReader result);
	void onResponse(ExtendedTagCommands result);
	void onProgress(SecureCard result);
	void onConfig(Session desfire);
	void onState(AuthenticatedSession desfire);
	void onDone(SecureCardHandle result);
	void onFinish(SecureCardVariant result);
}
