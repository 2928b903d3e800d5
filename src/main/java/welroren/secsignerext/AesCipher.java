package welroren.secsignerext;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS#5 padding; the key length (16, 24 or 32 bytes) picks AES-128/192/256.
 */
public class AesCipher implements SymmetricCipher {

	private final byte[] key;

	public AesCipher(byte[] key) {
		this.key = key.clone();
	}

	@Override
	public byte[] decrypt(byte[] iv, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
