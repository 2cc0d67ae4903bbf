package app.desfire.session;

import app.crypto.api.ByteUtils;
import app.error.WriteException;
import app.nfc.NfcSessionManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The DESFire exchange: commands go out in frames, longer ones continued in 0xAF frames; replies
 * that end in 0xAF are fetched on with 0xAF until the card ends with 0x00. Under a session key,
 * data is enciphered and MACed in the session's crypto mode.
 */
public abstract class BaseProtocol {

	/**
	 * EV2 is the only card type known here.
	 */
	enum CardType { DESFIRE_EV2 }

	/**
	 * Native is DES in the legacy send mode, ISO is 3DES, AES is AES-128.
	 */
	enum CryptoMode { Native, ISO, AES }

	/**
	 * Native frames start with the instruction; ISO frames are wrapped as 90 INS 00 00 Lc data 00.
	 */
	enum CommandSet { Native, ISO }

	enum CommMode { Plain, MACed, Enciphered }

	/**
	 * Largest frame sent in one go.
	 */
	static final int FRAME_SIZE = 60;

	CardType cardType;
	CryptoMode cryptoMode = CryptoMode.Native;
	CommandSet commandSet = CommandSet.Native;
	/**
	 * The iv is 16 bytes for AES; DES uses only its first 8 bytes.
	 */
	byte[] iv = new byte[16];
	byte[] sessionKey;
	boolean macRequired;

	BaseProtocol(NfcSessionManager manager) {
		// The holder is static, so the last protocol built decides which manager Log2 talks to.
		ReaderHolder.reader = manager;
	}

	/**
	 * One command: its header (for ISO, starting with CLA 0x90 and INS), data and MAC trailer.
	 */
	static class Command {
		final CommandSet commandSet;
		final CommMode commMode;
		final byte[] header;
		byte[] data;
		byte[] trailer;
		/**
		 * True once the command has gone on in a 0xAF frame.
		 */
		boolean chained;
		boolean hasMore = true;
		private int sent;

		Command(CommandSet commandSet, CommMode commMode, byte[] header, byte[] data) {
			this.commandSet = commandSet;
			this.commMode = commMode;
			this.header = header;
			this.data = data;
		}

		byte peekInstruction() {
			// An ISO header starts with CLA 0x90, so INS is at index 1.
			return commandSet == CommandSet.ISO ? header[1] : header[0];
		}

		/**
		 * The next frame to send; an ISO command is sent whole, a native one in frames of at most
		 * FRAME_SIZE bytes.
		 */
		byte[] buildFrame() {
			ByteUtils bytes = NfcSessionManager.getByteUtils();
			// The MAC trailer follows the data, and null parts are skipped.
			byte[] body = bytes.concatAll(data, trailer);
			if (commandSet == CommandSet.ISO) {
				hasMore = false;
				// Lc is one byte, so the body must stay within 255 bytes. Lc is left out when the
				// body is empty, and Le 0x00 always ends the frame.
				return bytes.concatAll(header, body.length == 0 ? null : new byte[]{(byte) body.length}, body, new byte[1]);
			}
			// Only the first frame carries the header. For a 1-byte header and a 100-byte body,
			// the frames are header + 59 bytes, then 0xAF + 41 bytes.
			byte[] start = sent == 0 && !chained ? header : new byte[]{(byte) 0xAF};
			int length = Math.min(FRAME_SIZE - start.length, body.length - sent);
			byte[] frame = bytes.concatAll(start, Arrays.copyOfRange(body, sent, sent + length));
			chained = start != header;
			sent += length;
			// With an empty body, the first frame is the header alone and hasMore turns false.
			hasMore = sent < body.length;
			return frame;
		}
	}

	/**
	 * The card's reply: the data of all frames, the last status (sw2; sw1 is 0x91 for ISO, or 0x90
	 * for an ISO 7816 command's 90 00), and complete once the card has no more frames to give.
	 */
	static class Response {
		final CommandSet commandSet;
		final CommMode commMode;
		final int expectedLength;
		byte[] data = new byte[0];
		byte sw1;
		byte sw2;
		boolean complete;

		Response(CommandSet commandSet, CommMode commMode, int expectedLength) {
			this.commandSet = commandSet;
			this.commMode = commMode;
			this.expectedLength = expectedLength;
		}

		/**
		 * Adds one frame; a status other than 0x00 and 0xAF fails with that status as the code.
		 */
		void addFrame(byte[] frame) throws WriteException {
			// ISO replies end with two status bytes, while native replies start with one.
			int end = commandSet == CommandSet.ISO ? frame.length - 2 : frame.length;
			if (end < 0 || frame.length == 0) {
				throw new WriteException("Short reply", 1);
			}
			// Native replies take sw1 0x91 so that the status check below applies to both command
			// sets.
			sw1 = commandSet == CommandSet.ISO ? frame[end] : (byte) 0x91;
			sw2 = commandSet == CommandSet.ISO ? frame[end + 1] : frame[0];
			data = NfcSessionManager.getByteUtils().concatAll(data,
					Arrays.copyOfRange(frame, commandSet == CommandSet.ISO ? 0 : 1, end));
			complete = sw2 != (byte) 0xAF;
			// Accepted are 91 00, 91 AF and 90 00. The error code is sw2 read unsigned.
			if ((sw1 != (byte) 0x91 && (sw1 != (byte) 0x90 || sw2 != 0)) || (sw2 != 0 && complete)) {
				throw new WriteException("Card status " + NfcSessionManager.getByteUtils().toHex(new byte[]{sw1, sw2}), sw2 & 0xFF);
			}
		}

		byte[] nextRequest() {
			// The ISO continuation is 90 AF 00 00 Le, with no Lc.
			return commandSet == CommandSet.ISO ? new byte[]{(byte) 0x90, (byte) 0xAF, 0, 0, 0} : new byte[]{(byte) 0xAF};
		}
	}

	/**
	 * An enciphered command cannot go out without a session key.
	 */
	void encipherCommand(Command command) throws WriteException {
		// This only checks that a session key exists; the command is left unchanged.
		if (sessionKey == null) {
			throw new WriteException("No session key to encipher the command", 1);
		}
	}

	abstract void processFrame(Command command, Response reply) throws WriteException, IOException;

	abstract byte[] padData(byte[] data, int addlBytes);

	/**
	 * Checks and strips the 8-byte MAC at the end of the reply, computed over the data and the
	 * status.
	 */
	boolean verifyMac(Response r) {
		// Without a key, or with fewer than 8 bytes, the reply is left untouched and false is
		// returned.
		if (sessionKey == null || r.data.length < 8) {
			return false;
		}
		byte[] body = Arrays.copyOfRange(r.data, 0, r.data.length - 8);
		byte[] mac = mac(NfcSessionManager.getByteUtils().concatAll(body, new byte[]{r.sw2}));
		// MessageDigest.isEqual compares in time independent of where the bytes differ.
		if (MessageDigest.isEqual(mac, Arrays.copyOfRange(r.data, r.data.length - 8, r.data.length))) {
			// Data is stripped only when the MAC matches.
			r.data = body;
			return true;
		}
		return false;
	}

	/**
	 * The 8-byte MAC of the command's header and data, or null without a session key.
	 */
	byte[] wrapCommand(Command command) {
		if (sessionKey == null) {
			return null;
		}
		// The trailer is not part of the MACed input.
		return mac(NfcSessionManager.getByteUtils().concatAll(command.header, command.data));
	}

	/**
	 * Enciphers the input block from the current iv; used to derive the session IVs.
	 */
	byte[] prepareSession(byte[] input, int cfgNumber) {
		return encryptData(input);
	}

	byte[] prepareData(byte[] data, int offset) {
		return padData(data, offset);
	}

	/**
	 * Enciphers padded data in the session's crypto mode.
	 */
	byte[] encryptData(byte[] data) {
		if (cryptoMode == CryptoMode.AES) {
			return CipherUtil.encryptCbc(sessionKey, data, iv);
		}
		return cryptoMode == CryptoMode.ISO ? isoTransform(data) : nativeTransform(data);
	}

	byte[] decryptPayload(byte[] data) throws GeneralSecurityException {
		return cipher(Cipher.DECRYPT_MODE).doFinal(data);
	}

	/**
	 * 3DES in CBC, enciphering.
	 */
	byte[] isoTransform(byte[] data) {
		return des(Cipher.ENCRYPT_MODE, data);
	}

	/**
	 * The legacy native send mode: 3DES in CBC, deciphering.
	 */
	byte[] nativeTransform(byte[] data) {
		return des(Cipher.DECRYPT_MODE, data);
	}

	/**
	 * The counter as a little-endian block of the given length.
	 */
	static byte[] counterBlock(int counter, int length) {
		// For example, counterBlock(1, 4) gives {0x01, 0x00, 0x00, 0x00}.
		return NfcSessionManager.getByteUtils().makeBlock(counter, length);
	}

	/**
	 * GET_VERSION (0x60): hardware, software and production data, fetched on with 0xAF.
	 */
	byte[] readVersion() throws WriteException, IOException {
		byte[] header = commandSet == CommandSet.ISO ? new byte[]{(byte) 0x90, 0x60, 0, 0} : new byte[]{0x60};
		// An expected length of -1 leaves the reply length unchecked.
		Response reply = new Response(commandSet, CommMode.Plain, -1);
		processFrame(new Command(commandSet, CommMode.Plain, header, null), reply);
		return reply.data;
	}

	private byte[] mac(byte[] input) {
		byte[] enciphered = encryptData(padData(input, 0));
		int block = cryptoMode == CryptoMode.AES ? 16 : 8;
		// The MAC is the first 8 bytes of the last cipher block. For 32 bytes under AES, those are
		// bytes 16 to 23.
		return Arrays.copyOfRange(enciphered, enciphered.length - block, enciphered.length - block + 8);
	}

	private byte[] des(int mode, byte[] data) {
		try {
			return cipher(mode).doFinal(data);
		} catch (GeneralSecurityException e) {
			// Failures become unchecked here, unlike decryptPayload, which declares
			// GeneralSecurityException.
			throw new IllegalStateException(e);
		}
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		if (cryptoMode == CryptoMode.AES) {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			// The cipher starts from the iv field as it is; doFinal does not update that field.
			cipher.init(mode, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(iv, 0, 16));
			return cipher;
		}
		// K1, K1 K2 and K1 K2 K3 keys all become the 24-byte key their first bytes repeat into.
		byte[] key = NfcSessionManager.getByteUtils().concatAll(sessionKey, sessionKey, sessionKey);
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		// For example, a 16-byte K1 K2 repeats to 48 bytes and is cut to K1 K2 K1.
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 24), "DESede"), new IvParameterSpec(iv, 0, 8));
		return cipher;
	}
}
