package welroren.secsignerext;

import java.security.GeneralSecurityException;

/**
 * A block cipher in CBC mode with PKCS#5 padding, keyed at construction or by setKey, as PBES2
 * (PKCS#5 v2) uses it for encrypted PKCS#8 keys.
 */
public interface SymmetricCipher {

	/** Decrypts CBC-encrypted, PKCS#5-padded data with the given initialisation vector. */
	byte[] decrypt(byte[] iv, byte[] data) throws GeneralSecurityException;
}
