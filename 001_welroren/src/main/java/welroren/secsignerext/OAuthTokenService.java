package welroren.secsignerext;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.OidcClient;

/**
 * The token service of the OpenID provider: random values for codes and tokens.
 */
public class OAuthTokenService {

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final OAuthTokenService INSTANCE = new OAuthTokenService();

	/** The sessions waiting for their authorization code to be redeemed, by code. */
	private final Map<String, OAuthSession> sessionsByCode = new ConcurrentHashMap<>();

	private OAuthTokenService() {
	}

	public static OAuthTokenService getInstance() {
		return INSTANCE;
	}

	/**
	 * Opens an OAuth session for a subject that has logged in and issues its authorization code.
	 *
	 * @param trusted whether the login is trusted (stay logged in), null if unknown
	 * @param codeLifetime the seconds the authorization code stays valid
	 */
	public OAuthSession createSession(String subject, String externalGuid, String nonce, String codeChallenge, OidcClient client,
			Boolean trusted, int codeLifetime) {
		OAuthSession session = new OAuthSession(subject, externalGuid, nonce, codeChallenge, null, client, trusted, null);
		session.setAuthorizationCode(new ExpiringToken(codeLifetime));
		sessionsByCode.put(session.getAuthorizationCode().getToken(), session);
		return session;
	}

	/** Returns {@code length} bytes from a cryptographically strong random source. */
	public static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}
