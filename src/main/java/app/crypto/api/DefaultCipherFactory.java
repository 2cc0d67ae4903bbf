package app.crypto.api;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES ciphers and CBC-MAC signers over javax.crypto, and the ECDSA check of an originality
 * signature on the secp128r1 curve, which the platform's providers do not offer.
 */
public class DefaultCipherFactory implements CipherFactory {

	/**
	 * As used below, P is the field modulus, A is the curve coefficient a, N is the group order
	 * and G is the base point (x, y).
	 */
	private static final BigInteger P = new BigInteger("FFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF", 16);
	private static final BigInteger A = new BigInteger("FFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFC", 16);
	private static final BigInteger N = new BigInteger("FFFFFFFE0000000075A30D1B9038A115", 16);
	private static final BigInteger[] G = {new BigInteger("161FF7528B899B2D0C28607CA52C5B86", 16),
			new BigInteger("CF5AC8395BAFEB13C02DA292DDED7A83", 16)};

	@Override
	public Cipher2 createCipher(CipherMode mode) {
		return new AesCipher(mode);
	}

	@Override
	public Cipher2 createSigner(CipherMode mode) {
		return new AesCipher(mode);
	}

	/**
	 * Checks the 32-byte signature r || s over the message given in hex against the uncompressed
	 * public key 04 || x || y; the message is used as it is, without hashing.
	 */
	@Override
	public boolean verify(String input, byte[] key, byte[] check) throws NoSuchAlgorithmException {
		// A malformed key throws, while a malformed signature only returns false.
		if (key.length != 33 || key[0] != 0x04) {
			throw new NoSuchAlgorithmException("Not a secp128r1 public key");
		}
		if (check == null || check.length != 32) {
			return false;
		}
		BigInteger r = new BigInteger(1, Arrays.copyOfRange(check, 0, 16));
		BigInteger s = new BigInteger(1, Arrays.copyOfRange(check, 16, 32));
		// r and s must lie in 1 to N-1. This also keeps modInverse away from zero, where it would
		// throw.
		if (r.signum() == 0 || s.signum() == 0 || r.compareTo(N) >= 0 || s.compareTo(N) >= 0) {
			return false;
		}
		BigInteger[] q = {new BigInteger(1, Arrays.copyOfRange(key, 1, 17)), new BigInteger(1, Arrays.copyOfRange(key, 17, 33))};
		// The input is read as a hex number. Empty or non-hex input throws NumberFormatException.
		BigInteger e = new BigInteger(input, 16);
		BigInteger w = s.modInverse(N);
		// This computes u1 = e·w mod N and u2 = r·w mod N, then the point u1·G + u2·Q. A null
		// point stands for infinity.
		BigInteger[] x = add(multiply(G, e.multiply(w).mod(N)), multiply(q, r.multiply(w).mod(N)));
		// A result at infinity is rejected; otherwise the x coordinate, reduced mod N, must equal
		// r.
		return x != null && x[0].mod(N).equals(r);
	}

	private static BigInteger[] add(BigInteger[] p1, BigInteger[] p2) {
		// A null point is the identity, so adding it returns the other point.
		if (p1 == null) return p2;
		if (p2 == null) return p1;
		BigInteger slope;
		if (p1[0].equals(p2[0])) {
			// P plus its negation, or doubling a point whose y is 0, gives infinity.
			if (p1[1].add(p2[1]).mod(P).signum() == 0) return null;
			// The doubling slope is (3x² + a) / 2y mod P.
			slope = p1[0].pow(2).multiply(BigInteger.valueOf(3)).add(A).multiply(p1[1].shiftLeft(1).modInverse(P));
		} else {
			// The chord slope is (y2 − y1) / (x2 − x1) mod P.
			slope = p2[1].subtract(p1[1]).multiply(p2[0].subtract(p1[0]).modInverse(P));
		}
		slope = slope.mod(P);
		BigInteger x = slope.pow(2).subtract(p1[0]).subtract(p2[0]).mod(P);
		return new BigInteger[]{x, slope.multiply(p1[0].subtract(x)).subtract(p1[1]).mod(P)};
	}

	private static BigInteger[] multiply(BigInteger[] point, BigInteger k) {
		BigInteger[] result = null;
		// This is left-to-right double-and-add. For k = 5 (binary 101), the steps are G, 2G, then
		// 4G + G. A k of zero gives null.
		for (int i = k.bitLength() - 1; i >= 0; i--) {
			result = add(result, result);
			if (k.testBit(i)) result = add(result, point);
		}
		return result;
	}

	/**
	 * AES without padding; a failure of the platform cipher comes back as an IllegalStateException.
	 */
	static final class AesCipher implements Cipher2 {

		private final CipherMode mode;

		AesCipher(CipherMode mode) {
			this.mode = mode;
		}

		private byte[] run(int op, byte[] key, byte[] iv, byte[] data) {
			try {
				// Without padding, the data must be a whole number of 16-byte blocks, or doFinal
				// fails.
				Cipher cipher = Cipher.getInstance(mode == CipherMode.ECB ? "AES/ECB/NoPadding" : "AES/CBC/NoPadding");
				if (mode == CipherMode.ECB) {
					cipher.init(op, new SecretKeySpec(key, "AES"));
				} else {
					// A null IV means an all-zero 16-byte IV.
					cipher.init(op, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv == null ? new byte[16] : iv));
				}
				return cipher.doFinal(data);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		private static byte[] into(byte[] result, byte[] out) {
			// The whole result is returned; out only receives as many bytes as it can hold.
			if (out != null) System.arraycopy(result, 0, out, 0, Math.min(result.length, out.length));
			return result;
		}

		@Override
		public byte[] encrypt(byte[] key, byte[] in, byte[] out) {
			// No IV is passed, so in CBC mode encrypt and decrypt use a zero IV.
			return into(run(Cipher.ENCRYPT_MODE, key, null, in), out);
		}

		@Override
		public byte[] decrypt(byte[] key, byte[] in, byte[] out) {
			return into(run(Cipher.DECRYPT_MODE, key, null, in), out);
		}

		/**
		 * CBC-MAC: the last block of the zero-padded message encrypted in CBC with a zero IV.
		 */
		@Override
		public byte[] computeMac(byte[] key, byte[] message) {
			// The message is zero-filled up to a multiple of 16, so 20 bytes become 32. An empty
			// message gives no blocks and a MAC of 16 zero bytes.
			byte[] padded = Arrays.copyOf(message, (message.length + 15) / 16 * 16);
			byte[] mac = new byte[16];
			for (int i = 0; i < padded.length; i += 16) {
				for (int j = 0; j < 16; j++) mac[j] ^= padded[i + j];
				// Running each block through ECB on the running value equals CBC with a zero IV.
				mac = new AesCipher(CipherMode.ECB).encrypt(key, mac, null);
			}
			return mac;
		}

		@Override
		public byte[] encryptWithIv(byte[] sessionKey, byte[] iv, byte[] data) {
			return run(Cipher.ENCRYPT_MODE, sessionKey, iv, data);
		}

		@Override
		public byte[] decryptWithIv(byte[] sessionKey, byte[] iv, byte[] data) {
			return run(Cipher.DECRYPT_MODE, sessionKey, iv, data);
		}

		@Override
		public int getBlockSize() {
			return 16;
		}
	}
}
