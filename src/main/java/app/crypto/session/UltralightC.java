package app.crypto.session;

import app.error.CodedException;
import app.nfc.NfcSessionManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MIFARE Ultralight C with pages 0 to 47 and 3DES mutual authentication.
 */
public class UltralightC extends AbstractUltralight implements UltralightAuth {

	UltralightC(NfcSessionManager manager) {
		this.manager = manager;
		this.pageLimit = 47;
		this.pageStart = 0;
		this.pageEnd = 47;
	}

	/**
	 * AUTHENTICATE (0x1A) with the 16-byte key: the card sends ek(RndB), the reader answers
	 * ek(RndA + RndB rotated left by one byte) and checks the card's ek(RndA rotated).
	 */
	@Override
	public void authenticate(byte[] pwdBuffer) throws CodedException, IOException, GeneralSecurityException {
		byte[] reply = manager.getListener().process(new byte[]{0x1A, 0x00});
		if (reply.length != 9 || reply[0] != (byte) 0xAF) {
			throw new CodedException("Authentication refused", 1);
		}
		byte[] encRndB = Arrays.copyOfRange(reply, 1, 9);
		// The card's first block is deciphered with a zero IV.
		byte[] rndB = des(Cipher.DECRYPT_MODE, pwdBuffer, new byte[8], encRndB);
		byte[] rndA = new byte[8];
		// A fresh RndA is drawn on every call.
		new SecureRandom().nextBytes(rndA);
		// CBC chains across the exchange: the card's ciphertext is the IV for the reader's token.
		byte[] token = des(Cipher.ENCRYPT_MODE, pwdBuffer, encRndB,
				NfcSessionManager.getByteUtils().concatAll(rndA, NfcSessionManager.getByteUtils().shiftLeft(rndB, 1)));
		reply = manager.getListener().process(NfcSessionManager.getByteUtils().prependByte((byte) 0xAF, token));
		if (reply.length != 9 || reply[0] != 0x00) {
			throw new CodedException("Authentication refused", 1);
		}
		// The card's answer chains on from the last 8 bytes of the reader's token.
		byte[] rndA2 = des(Cipher.DECRYPT_MODE, pwdBuffer, Arrays.copyOfRange(token, 8, 16), Arrays.copyOfRange(reply, 1, 9));
		// Only a card holding the same key can return RndA rotated.
		if (!Arrays.equals(rndA2, NfcSessionManager.getByteUtils().shiftLeft(rndA, 1))) {
			throw new CodedException("Authentication failed", 1);
		}
	}

	/**
	 * Two-key 3DES in CBC mode, as the card computes it.
	 */
	static byte[] des(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
		// K1 K2 becomes K1 K2 K1. A key shorter than 16 bytes is zero-filled, and a longer one is
		// cut to 16.
		byte[] key24 = NfcSessionManager.getByteUtils().concatAll(Arrays.copyOf(key, 16), Arrays.copyOf(key, 8));
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
