package welroren.secsignerext;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

/**
 * The pseudo random function of PBKDF2: HMAC over the given digest.
 */
public class Pbkdf2Prf {

	private final Mac mac;

	public Pbkdf2Prf(@NotNull Digest digest) {
		try {
			mac = Mac.getInstance("Hmac" + digest.getAlgorithmName().replace("-", ""));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("No HMAC for " + digest.getAlgorithmName(), e);
		}
	}

	/** Keys the HMAC with the password. */
	public void init(@NotNull byte[] password) {
		try {
			mac.init(new SecretKeySpec(password, mac.getAlgorithm()));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the HMAC of data under the password given to init */
	public byte[] apply(@NotNull byte[] data) {
		return mac.doFinal(data);
	}

	public int getLength() {
		return mac.getMacLength();
	}
}
