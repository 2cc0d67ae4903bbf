/*
 * Singleton that starts the tag dispatcher and turns its events for one tag into NfcCallback
 * calls. startSession hands the activity and a key, rebuilt at class load by decodeString, to
 * TagDispatcher.initialize. readTag passes a tag to TagDispatcher.start together with a fresh
 * CallbackForwarder wrapping the caller's callback. The forwarder passes most events straight
 * through, gates authentication, verifier and secure-card events on a check, closes their
 * connection, and stores any caught exception in its failure field, which readTag then rethrows as
 * a ReadException.
 */
package nfc.reader;

import android.app.Activity;
import android.nfc.Tag;

import app.nfc.NfcEventListener;
import app.nfc.NfcReaderHolder;
import app.nfc.TagDispatcher;
import app.crypto.session.UltralightAuth;
import app.crypto.session.UltralightCard;
import app.crypto.session.UltralightReader;
import app.desfire.session.AuthenticatedSession;
import app.desfire.session.Session;
import app.error.CodedException;
import app.error.ReadException;
import app.error.WrappedException;
import app.flags.AdvancedTagCommands;
import app.flags.AuthTagCommands;
import app.flags.BasicTagCommands;
import app.flags.ExtendedTagCommands;
import app.flags.TagAccess;
import app.flags.TagDriver;
import nfc.tag.mifare.MifareAccess;
import nfc.tag.mifare.MifareReadyAccess;
import lib.nfc.app.secure.SecureCard;
import lib.nfc.app.secure.SecureCardHandle;
import lib.nfc.app.secure.SecureCardSession;
import lib.nfc.app.secure.SecureCardVariant;
import app.state.LargeHandlerResult;
import app.state.PlainHandlerResult;
import app.state.SlixLargeResult;
import app.state.SlixResult;
import app.state.SlixSmallResult;
import app.state.SmallHandlerResult;
import app.state.Verifier;
import support.util.Logger2;
import lib.nfc.reader.result.ResultAdapter;
import lib.nfc.reader.result.ResultCard;
import lib.nfc.reader.result.ResultFactory;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public final class NfcReader {

	/**
	 * Length argument when key is decoded; decodeString adds 7 to it, so 0x19 yields 32
	 * characters.
	 */
	private static int seed = 0x19;
	/**
	 * Read only by decodeString; entry 0x3B also supplies the starting value for key, besides the
	 * run of differences that is walked.
	 */
	private static final byte[] payload = {51, 4, -71, -73, -6, 19, -6, 21, 2, -3, 6, -6, 6, -3, -5, 5, 1, -6, 19, -6, 21, 1,
			-5, -6, 19, -6, 21, 1, -4, -6, 19, -6, 21, 1, -2, -6, 19, -6, 21, 1, 1, -6, 19, -6, -2, 23, -17, 35, -80, 4,
			-9, 2, -6, 19, -6, -2, 23, -17, 4, 3, 5, -17, 13, 37, -53, -23, -8, 2, 17, -11, 3, 2, -1, -12, 4, 3, 5, -17,
			13, 37, -53, -23, -8, 2, 17, -11, 3, 2, -1, -12, 84, -35, 4, 3, 5, -17, 13, 37, -36, -1, -14, 13, -35, -9,
			13, 69, -37, -17, 37, 6, -12, 11, -1, 37, -51, 7, 3, -15, 38, 6, -12, 11, -1, 37, -51, 7, 3, -15, 43, -38,
			6, -12, 11, -1, 37, -51, 7, 3, -15, 43, -31, -28, 7, 4, -18, 14, 69, -50, -19, -2, -2, -10, -1, 15, -13, 82,
			-89, 10, -6, 3, 82, -33, -34, -17, 11, -13, 13, -11, -5, 89, -66, -3, -1, -9, -3, 13, 69, -67, 2, -11, 0, 3,
			-5, 7, 71, -65, -13, -11, 89, -33, -15, 7, -42, 69, -2, 13, -14, 14, -9, 11, -2, 4, 3, 5, -17, 13, 37, -35,
			-41, 11, -18, 0, 10, 6, 67, -8, -37, -28, 2, -1, -12, 84, -78, -1, -5, 84, -66, -3, 69, -83, -2, 5, 0, 1,
			-3, -2, 15, 1, 68, -73, -5, 78, -78, -1, 1, 65, -33, -10, 8, 48, -67, -12, 1, -6, 2, 3, 3, 0, 7, -13, 73, 0,
			0, -1, 1, -1, 7, -7, 6, -6, 3, -1, -46, 48, -3, 1, -43, -3, 51, -3, -5, -40, 49, -7, 1, -46, 46, -45, 2, -2,
			51, 0, 6, -12, 11, -1, 37, -51, 7, 3, 6, -12, 11, -1, 37, -51, 7, 3, 28, -38, 6, -12, 11, -1, 37, -51, 7, 3,
			28, -31, -9, 13, -1, -10, 7, 19, -19, 4, -3, -1, -13, 37, -34, 11, -1, 69, -33, -15, 7, 41, -73, -10, 83,
			-46, -33, -5, 84, -51, -34, 5, 0, 1, -3, -2, 15, 1, 68, -66, -3, -7, -3, -8, 87, -33, -15, 7, 41, -44, 7,
			-17, 17, -7, 44, -17, -8, 4, 3, 5, -17, 13, 37, -48, -28, -9, 2, 4, 3, 5, -17, 13, 37, -53, -23, -8, 2, 17,
			-11, 3, 2, -1, -12, 84, -37, -17, 37, -6, 19, -6, 21, 1, -2, -19, 6, -12, 11, -1, 37, -51, 7, 3, -15, -6,
			19, -6, 21, 2, -3, -19, -6, 19, -6, 21, 1, -5, -16};

	private static NfcReader instance = null;
	/**
	 * Dispatcher taken once at class load; both readTag and startSession go through it.
	 */
	private static TagDispatcher nfcManager = TagDispatcher.getInstance();
	/**
	 * Must stay declared after seed and payload: static initializers run in text order, and
	 * payload would still be null earlier. With these arguments the walk starts at index 0x1AC -
	 * 0xA7 = 261 and produces 0x19 + 7 = 32 characters.
	 */
	private static String key = decodeString(0xA7, seed, payload[0x3B]);

	private Tag tag = null;
	private Activity activity = null;
	private NfcCallback callback = null;

	private NfcReader() { }

	/**
	 * Creates the reader on the first call and returns that same object afterwards; a
	 * NfcReaderHolder is constructed only on that first call and its reference is not kept.
	 */
	public static NfcReader getInstance() {

		if ( null == instance ) {

			instance = new NfcReader();

			new NfcReaderHolder();

		}

		return instance;
	}

	// Rebuilds a string from the payload table: each next char is the previous one minus a table entry.
	private static String decodeString( int start, int length, int initial ) {

		int offset = 0;
    	byte[] bytes = payload;
    	// The table index counts back from 0x1AC, so a larger start begins earlier in payload;
    	// length + 7 is the output size.
    	int i = 0x1AC - start, len = length + 7;
    	// The starting character is the given table entry offset by 52, truncated to a byte on
    	// each store.
    	initial += 52;

    	byte[] dest = new byte[len];

		do {
			// Stores the current value, then subtracts the next entry; exactly len entries are
			// read, from i up to i + len - 1.
			dest[offset++] = (byte) initial; initial -= bytes[i++];

		} while ( offset != len );

		// The hibyte constructor with 0 maps each byte to the char with those low eight bits, so
		// every character lies in 0 to 255; intern returns the canonical instance.
		return new String( dest, 0 ).intern();
	}

    public final void readTag( Tag tag, NfcCallback callback ) throws ReadException {

    	// Events for this tag reach callback only through the forwarder, which filters some of
    	// them. A check that throws in the forwarder reaches the caller as a ReadException.
    	CallbackForwarder forwarder = new CallbackForwarder( callback );
    	nfcManager.start( tag, forwarder );
    	// Only failures recorded by the time start returns are seen here, and each recording
    	// replaces the previous, so only the last is thrown; its toString becomes the message and
    	// the original stays attached as the cause.
    	if ( forwarder.failure != null ) {
    		ReadException error = new ReadException( forwarder.failure.toString() );
    		error.initCause( forwarder.failure );
    		throw error;
    	}
    }

    /**
     * Stores the activity and initializes the dispatcher with it and the key decoded at class
     * load.
     */
    public final void startSession( Activity activity ) {

		this.activity = activity;

    	nfcManager.initialize( activity, key );
    }
    
    /**
     * One instance per readTag call, so failure belongs to that call only.
     */
    static final class CallbackForwarder implements NfcEventListener {

    	private final NfcCallback delegate;
    	/**
    	 * What a handler's check or close threw, instead of a result; readTag throws it on.
    	 */
    	Exception failure = null;

    	public CallbackForwarder( NfcCallback callback ) {
    		delegate = callback;
    	}

		/**
		 * Pass-through handlers like this one call the delegate with the same object and record no
		 * failure.
		 */
		@Override
		public final void onPlainHandlerResult( PlainHandlerResult result ) {
			delegate.onPlainHandlerResult( result );
		}   	

		@Override
		public final void onSlixSmallResult( SlixSmallResult result ) {
			delegate.onSlixSmallResult( result );
		}

		@Override
		public final void onLargeHandlerResult( LargeHandlerResult result ) {
			delegate.onLargeHandlerResult( result );
		}
		
		/**
		 * On success the connection is closed before the delegate gets the result. On failure or
		 * exception the delegate is not called; the connection is closed after the try on every path.
		 */
		@Override
		public final void onAuthTagCommands( AuthTagCommands result ) {
			try {
				// An exception from authenticate or the first close is kept in failure, and the
				// delegate is skipped.
				if(result.authenticate()){
				result.getInfo().close();
				delegate.onAuthTagCommands( result );
				}else {
					// A failed check only logs; readTag sees no failure and returns normally.
					Logger2.error("NXPNFCLIBLITE","Card did not pass NXP Originality check hence you cannot use this library");
				}
			} catch (NoSuchAlgorithmException e) {
				failure = e;
			} catch (CodedException e) {
				failure = e;
			} catch (IOException e) {
				failure = e;
			} catch (WrappedException e) {
				failure = e;
			}

			// Runs after every outcome; a WrappedException from this close is discarded and never
			// replaces failure.
			try {
				result.getInfo().close();
			} catch (WrappedException e) {
				e.getMessage();
			}

		}
		
		@Override
		public final void onAdvancedTagCommands( AdvancedTagCommands result ) {
			try {
				// Same flow as onAuthTagCommands, except the failed branch also closes before
				// logging.
				if(result.authenticate()) {
					result.getInfo().close();
					delegate.onAdvancedTagCommands( result );
				}else{
					result.getInfo().close();
					Logger2.error("NXPNFCLIBLITE","Card did not pass NXP Originality check hence you cannot use this library");
				}
			} catch (NoSuchAlgorithmException e) {
				failure = e;
			} catch (CodedException e) {
				failure = e;
			} catch (IOException e) {
				failure = e;
			} catch (WrappedException e) {
				failure = e;
			}

			// As above, a close error here is discarded.
			try {
				result.getInfo().close();
			} catch (WrappedException e) {
				e.getMessage();
			}
		}

		@Override
		public final void onTagDiscovered( Tag nfcTag ) {				
			delegate.onTagDiscovered( nfcTag );
		}

		@Override
		public final void onBasicTagCommands( BasicTagCommands result ) {
			delegate.onBasicTagCommands( result );
		}

		@Override
		public final void onSlixLargeResult( SlixLargeResult result ) {
			delegate.onSlixLargeResult( result );
		}

		@Override
		public final void onMifareAccess( MifareAccess result ) {
			delegate.onMifareAccess( result );
		}

		@Override
		public final void onTagDriver( TagDriver result ) {
			delegate.onTagDriver( result );
		}

		@Override
		public final void onSecureCardSession( SecureCardSession result ) {
			delegate.onSecureCardSession( result );
		}

		@Override
		public final void onSlixResult( SlixResult result ) {
			delegate.onSlixResult( result );
		}

		@Override
		public final void onSmallHandlerResult( SmallHandlerResult result ) {
			delegate.onSmallHandlerResult( result );			
		}

		@Override
		public final void onMifareReadyAccess( MifareReadyAccess result ) {
			delegate.onMifareReadyAccess( result );
		}

		@Override
		public final void onVerifier( Verifier result ) {
			try {

				// process must run before verify; only a true verify closes the processor and
				// passes the result on, and a false verify is dropped without logging.
				result.getProcessor().process();

				if(result.verify()) {

					result.getProcessor().close();

					delegate.onVerifier(result);
				}
			}
			catch ( WrappedException | CodedException | IOException e ) {
				failure = e;
			}
			finally {

				// Closes again on every path and ignores any exception, so a close error never
				// reaches failure.
				try {
					result.getProcessor().close();
				}
				catch (Exception ignored) {

				}
			}
		}

		@Override
		public final void onUltralightAuth( UltralightAuth result ) {	
			delegate.onUltralightAuth( result );
		}

		@Override
		public final void onTagAccess( TagAccess result ) {
			delegate.onTagAccess( result );
		}

		@Override
		public final void onUltralightCard( UltralightCard result ) {
			delegate.onUltralightCard( result );	
		}

		@Override
		public final void onUltralightReader( UltralightReader result ) {	
			delegate.onUltralightReader( result );
		}

		@Override
		public final void onExtendedTagCommands( ExtendedTagCommands result ) {		
			try {
				// Same check, close, deliver order as onAdvancedTagCommands.
				if (result.authenticate()) {
					result.getInfo().close();
					delegate.onExtendedTagCommands(result);
				}else{
					result.getInfo().close();
					Logger2.error("NXPNFCLIBLITE","Card did not pass NXP Originality check hence you cannot use this library");

				}
			}
			catch (NoSuchAlgorithmException e) {
				failure = e;
			}
			catch (CodedException e) {
				failure = e;
			}
			catch (WrappedException e) {
				failure = e;
			}catch (IOException e){
				failure = e;
			}

			// A close error here is discarded.
			try {
				result.getInfo().close();
			}
			catch (WrappedException e) {
				e.getMessage();
			}
		}

		@Override
		public final void onSecureCard( SecureCard result ) {

			// The three secure-card events converge here: each is converted to a ResultCard and
			// delivered through onResultCard only when isOriginal is true.
			ResultCard card = ResultFactory.fromSecureCard( result );

			if (card.isOriginal()) {
				try {
					// Close comes first inside the try, so a WrappedException from it records
					// failure and skips the delegate.
					card.getConnection().close();
					delegate.onResultCard( card );
				} catch (WrappedException e) {
					failure = e;
				}
			}else{
				try {
					// A close error on a non-original card is discarded; the card is only logged.
					card.getConnection().close();
				} catch (WrappedException e) {
					e.getMessage();
				}
				Logger2.error("NXPNFCLIBLITE","Card did not pass NXP Originality check hence you cannot use this library");

			}
		}

		@Override
		public final void onDesfireSession( Session desfire ) {
			// No check: the session is adapted to a DesfireResult and delivered directly.
			delegate.onDesfireResult( ResultAdapter.adapt(desfire) );
		}

		/**
		 * NfcCallback has no method for this event, so nothing is delivered.
		 */
		@Override
		public final void onAuthenticatedSession( AuthenticatedSession desfire ) {}

		@Override
		public final void onSecureCardHandle( SecureCardHandle result ) {

			ResultCard card = ResultFactory.fromSecureCardHandle( result );
			if(card.isOriginal()) {
				try {
					// Unlike the other two card events, this closes the handle's own connection
					// rather than the converted card's.
					result.getConnection().close();
					delegate.onResultCard(card);

				} catch (WrappedException e) {
					failure = e;
				}
			}else {
				try {
					result.getConnection().close();
				} catch (WrappedException e) {
					e.getMessage();
				}
				Logger2.error("NXPNFCLIBLITE","Card did not pass NXP Originality check hence you cannot use this library");

			}
		}

		@Override
		public final void onSecureCardVariant( SecureCardVariant result ) {

			// Same flow as onSecureCard.
			ResultCard card = ResultFactory.fromSecureCardVariant( result );

			if (card.isOriginal()) {
				try {
					card.getConnection().close();
					delegate.onResultCard( card );

				} catch (WrappedException e) {
					failure = e;
				}
			}else{
				try {
					card.getConnection().close();
				} catch (WrappedException e) {
					e.getMessage();
				}
				Logger2.error("NXPNFCLIBLITE","Card did not pass NXP Originality check hence you cannot use this library");

			}
		}
    }
}
