package welroren.secsignerext;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (DES-EDE3) in CBC mode with PKCS#5 padding; the 24-byte key is set by setKey.
 */
public class TripleDesCipher implements SymmetricCipher {

	private byte[] key;

	public void setKey(byte[] key) {
		this.key = key.clone();
	}

	@Override
	public byte[] decrypt(byte[] iv, byte[] data) throws GeneralSecurityException {
		if (key == null) {
			throw new IllegalStateException("Triple DES key not set");
		}
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
