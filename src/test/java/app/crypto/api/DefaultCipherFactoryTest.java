/*
 * Checks the ECDSA verification of DefaultCipherFactory against a signature built by hand, and
 * checks its AES ciphers in ECB and CBC modes by a fixed expected output and by round trips.
 */
package app.crypto.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

public class DefaultCipherFactoryTest {

	private static final ByteUtils HEX = new DefaultByteUtils();

	/**
	 * A secp128r1 signature made without point arithmetic: private key n - 1 (public key -G) and
	 * nonce 1 give r = x(G) and s = e - r mod n.
	 */
	@Test
	public void verifyAcceptsAValidSignatureAndRejectsATamperedOne() throws Exception {
		BigInteger p = new BigInteger("FFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF", 16);
		BigInteger n = new BigInteger("FFFFFFFE0000000075A30D1B9038A115", 16);
		BigInteger gx = new BigInteger("161FF7528B899B2D0C28607CA52C5B86", 16);
		BigInteger gy = new BigInteger("CF5AC8395BAFEB13C02DA292DDED7A83", 16);
		String uid = "04112233445566";
		// Uncompressed key: prefix 04, then x(G) and p - y(G), which together are the point -G,
		// each as 32 hex digits.
		byte[] key = HEX.fromHex("04" + String.format("%032X%032X", gx, p.subtract(gy)));
		// The uid read as a number serves as e, giving s = uid - x(G) mod n; r and s take 16 bytes
		// each.
		byte[] signature = HEX.fromHex(String.format("%032X%032X", gx, new BigInteger(uid, 16).subtract(gx).mod(n)));
		DefaultCipherFactory factory = new DefaultCipherFactory();
		assertTrue(factory.verify(uid, key, signature));
		assertFalse(factory.verify("04112233445567", key, signature));
		// Byte 31 is the last byte of s, so flipping its low bit must break verification.
		signature[31] ^= 1;
		assertFalse(factory.verify(uid, key, signature));
	}

	@Test
	public void aesCipherRoundTripsWithAndWithoutIv() {
		byte[] key = HEX.fromHex("000102030405060708090A0B0C0D0E0F");
		byte[] plain = HEX.fromHex("00112233445566778899AABBCCDDEEFF");
		Cipher2 ecb = new DefaultCipherFactory().createCipher(CipherFactory.CipherMode.ECB);
		byte[] encrypted = ecb.encrypt(key, plain, null);
		assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", HEX.toHex(encrypted));
		assertArrayEquals(plain, ecb.decrypt(key, encrypted, null));
		Cipher2 cbc = new DefaultCipherFactory().createCipher(CipherFactory.CipherMode.CBC);
		byte[] iv = HEX.fromHex("F0E1D2C3B4A5968778695A4B3C2D1E0F");
		byte[] data = HEX.concatAll(plain, key);
		byte[] sealed = cbc.encryptWithIv(key, iv, data);
		// A different IV gives a different ciphertext for the same 32 bytes, which shows the IV
		// reaches the cipher.
		assertFalse(HEX.toHex(sealed).equals(HEX.toHex(cbc.encryptWithIv(key, new byte[16], data))));
		assertArrayEquals(data, cbc.decryptWithIv(key, iv, sealed));
	}
}
