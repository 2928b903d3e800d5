package welroren.secsignerext;

import java.security.SecureRandom;

/**
 * The process's source of secure random numbers.
 */
public class SecureRandomSource extends SecureRandom {

	private static final long serialVersionUID = 1L;

	/**
	 * @return n fresh random bytes
	 */
	public byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		nextBytes(b);
		return b;
	}
}
