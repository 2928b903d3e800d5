package welroren.secsignerext;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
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

	/** The sessions of the issued access tokens, by token. */
	private final Map<String, OAuthSession> sessionsByAccessToken = new ConcurrentHashMap<>();

	/** The sessions of the issued refresh tokens, by token. */
	private final Map<String, OAuthSession> sessionsByRefreshToken = new ConcurrentHashMap<>();

	/** The expiry (milliseconds) of the issued access and refresh tokens, by token. */
	private final Map<String, Long> expiries = new ConcurrentHashMap<>();

	/** The RSA key pair the tokens are signed with (RS256); made at start. */
	private final KeyPair keyPair;

	/** The key id ("kid") of the signing key. */
	private final String keyId = Base64Codec.encodeBase64Url(randomBytes(9));

	private OAuthTokenService() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048, RANDOM);
			keyPair = generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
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

	/**
	 * Redeems an authorization code once: the session it was issued for and the time the code was
	 * issued. The redirect URI must be the client's configured one.
	 */
	public AuthorizationCodeResult exchangeAuthorizationCode(String code, String redirectUri) throws OAuthRequestException {
		OAuthSession session = sessionsByCode.remove(code);
		if (session == null || session.getAuthorizationCode().isExpired()) {
			throw new OAuthRequestException("The supplied OAuth authorization code '" + StringUtils.truncate(code, 7) + "' is unknown or expired.", 1);
		}
		if (!redirectUri.equals(session.getClient().getRedirectUri())) {
			throw new OAuthRequestException("The 'redirect_uri' '" + redirectUri + "' does not match the one of the authorization request.", 1);
		}
		return new AuthorizationCodeResult(session, session.getAuthTime().getTime());
	}

	/** The session of a valid access token. */
	public OAuthSession findToken(String token) throws OAuthRequestException {
		return findValid(sessionsByAccessToken, token);
	}

	/** The session of a valid refresh token, for issuing new tokens. */
	public OAuthSession refreshToken(String refreshToken) throws OAuthRequestException {
		return findValid(sessionsByRefreshToken, refreshToken);
	}

	private OAuthSession findValid(Map<String, OAuthSession> sessions, String token) throws OAuthRequestException {
		OAuthSession session = sessions.get(token);
		Long expiry = expiries.get(token);
		if (session == null || expiry == null || expiry < System.currentTimeMillis()) {
			throw new OAuthRequestException("The OAuth token '" + StringUtils.truncate(token, 7) + "' is unknown or expired.", 1);
		}
		return session;
	}

	/** Keeps the issued tokens of a session for their lifetimes; the refresh token may be null. */
	public void storeTokens(OAuthSession session, String accessToken, String refreshToken) {
		purgeExpired();
		long now = System.currentTimeMillis();
		sessionsByAccessToken.put(accessToken, session);
		expiries.put(accessToken, now + getAccessTokenLifetime() * 1000L);
		if (refreshToken != null) {
			sessionsByRefreshToken.put(refreshToken, session);
			expiries.put(refreshToken, now + getRefreshTokenLifetime() * 1000L);
		}
	}

	public void revokeRefreshToken(String refreshToken) {
		sessionsByRefreshToken.remove(refreshToken);
		expiries.remove(refreshToken);
	}

	/** Drops the expired authorization codes and the expired access and refresh tokens. */
	private void purgeExpired() {
		long now = System.currentTimeMillis();
		sessionsByCode.values().removeIf(s -> s.getAuthorizationCode().isExpired());
		expiries.entrySet().removeIf(e -> {
			if (e.getValue() >= now) {
				return false;
			}
			sessionsByAccessToken.remove(e.getKey());
			sessionsByRefreshToken.remove(e.getKey());
			return true;
		});
	}

	/** Revokes the given tokens and every other access and refresh token of the session. */
	public void revokeTokens(OAuthSession session, String accessToken, String refreshToken) {
		sessionsByAccessToken.values().removeIf(session::equals);
		sessionsByRefreshToken.values().removeIf(session::equals);
		expiries.keySet().removeIf(token -> !sessionsByAccessToken.containsKey(token) && !sessionsByRefreshToken.containsKey(token));
		sessionsByAccessToken.remove(accessToken);
		expiries.remove(accessToken);
		if (refreshToken != null) {
			revokeRefreshToken(refreshToken);
		}
	}

	/** The seconds an access (and id) token stays valid. */
	public int getAccessTokenLifetime() {
		return 3600;
	}

	/** The seconds a refresh token stays valid. */
	public int getRefreshTokenLifetime() {
		return 86400;
	}

	public KeyPair getKeyPair() {
		return keyPair;
	}

	public String getKeyId() {
		return keyId;
	}

	/**
	 * The issuer of the identity provider: the URL its endpoints lie under, on this server's URL
	 * (the organisation's base URL where it has one).
	 *
	 * @throws OAuthRequestException if the request names no identity provider
	 */
	public static String getIssuerUrl(Long idProviderId) throws OAuthRequestException {
		if (idProviderId == null) {
			throw new OAuthRequestException("The OpenID Connect request names no identity provider.", 1);
		}
		return UrlUtils.getServiceUrl(idProviderId) + OidcRequestRouter.BASE_PATH + idProviderId;
	}

	public static String getAuthorizationEndpoint(Long idProviderId) throws OAuthRequestException {
		return getIssuerUrl(idProviderId) + "/authorize";
	}

	public static String getUserInfoEndpoint(Long idProviderId) throws OAuthRequestException {
		return getIssuerUrl(idProviderId) + "/userinfo";
	}

	public static String getEndSessionEndpoint(Long idProviderId) throws OAuthRequestException {
		return getIssuerUrl(idProviderId) + "/end-session";
	}

	public static String getJwksUri(Long idProviderId) throws OAuthRequestException {
		return getIssuerUrl(idProviderId) + "/jwks";
	}

	/** Characters of a generated token: letters and digits. */
	private static final byte[] TOKEN_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

	/** @return a random token of the length: letters and digits as ASCII bytes, so it is text in any ASCII-based charset */
	public static byte[] generateBytes(int length) {
		byte[] token = new byte[length];
		for (int i = 0; i < length; i++) {
			token[i] = TOKEN_CHARACTERS[RANDOM.nextInt(TOKEN_CHARACTERS.length)];
		}
		return token;
	}

	/** Returns {@code length} bytes from a cryptographically strong random source. */
	public static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}
