/*
 * Derives keyLength bytes by PBKDF2: each block hashes the salt plus a big-endian block index with
 * the password-keyed PRF, chains iterations-1 more PRF calls and XORs all their outputs together.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * PBKDF2 key derivation (RFC 8018, section 5.2).
 */
public final class Pbkdf2Hasher {

	private Pbkdf2Hasher() {
	}

	/** @return keyLength bytes derived from password and salt with the given number of iterations */
	public static byte[] deriveKey(@NotNull Pbkdf2Prf prf, @NotNull byte[] password, @NotNull byte[] salt, int iterations, int keyLength) {
		prf.init(password);
		int hLen = prf.getLength();
		byte[] out = new byte[keyLength];
		for (int block = 1, off = 0; off < keyLength; block++, off += hLen) {
			byte[] u = new byte[salt.length + 4];
			System.arraycopy(salt, 0, u, 0, salt.length);
			u[salt.length] = (byte) (block >>> 24);
			u[salt.length + 1] = (byte) (block >>> 16);
			u[salt.length + 2] = (byte) (block >>> 8);
			u[salt.length + 3] = (byte) block;
			u = prf.apply(u);
			byte[] t = u.clone();
			for (int i = 1; i < iterations; i++) {
				u = prf.apply(u);
				for (int j = 0; j < t.length; j++) {
					t[j] ^= u[j];
				}
			}
			// The last block is cut short: with a 32-byte PRF and keyLength 40, block 2 copies
			// only 8 bytes at offset 32.
			System.arraycopy(t, 0, out, off, Math.min(hLen, keyLength - off));
		}
		return out;
	}
}
