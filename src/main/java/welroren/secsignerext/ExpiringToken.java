package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * An expiring authentication token
 */
public class ExpiringToken {
	private Date expiry;
	private String token;

	/**
	 * Creates a new expiring token valid for a number of seconds
	 *
	 * @param expirySecs The number of seconds, the token should be valid
	 */
	public ExpiringToken(int expirySecs) {
		// 33 bytes is a multiple of 3, so the Base64 form is exactly 44 characters with no padding
		// before normalization.
		byte[] bytesArr = OAuthTokenService.randomBytes(33);
		String base64 = new String(Base64Codec.encode(bytesArr, false), StandardCharsets.UTF_8);
		token = StringUtils.normalize(base64);
		expiry = DateUtils.addSeconds(expirySecs);
	}

	/**
	 * Whether the token is already expired or still in use
	 *
	 * @return True, if the token's expiry is in the past, false otherwise
	 */
	public boolean isExpired(){
		Date now = new Date();
		// The comparison is strict, so a token whose expiry equals the current millisecond is not
		// yet expired.
		return expiry.before(now);
	}

	/**
	 * Returns the token's value
	 *
	 * @return The token's value
	 */
	public String getToken(){
		return token;
	}

	@Override
	public int hashCode() {
		// Hashes the token only. This stays consistent with equals, because equal objects always
		// have equal tokens.
		return token.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) return false;
		ExpiringToken other = (ExpiringToken)obj;
		if (!token.equals(other.token)) return false;
		// Two tokens with the same value but different expiries are not equal.
		return expiry.equals(other.expiry);
	}
}
