package welroren.secsignerext;

/**
 * The tokens an OAuth token endpoint hands out for access in the name of a user: the access and
 * refresh token, the redirect URI they were requested with and, for signing services, the
 * credential ID.
 */
public class DelegatedTokenInfo {

	private final String accessToken;

	private final String refreshToken;

	private final String redirectUri;

	private final String credentialId;

	public DelegatedTokenInfo(String accessToken, String refreshToken, String redirectUri, String credentialId) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.redirectUri = redirectUri;
		this.credentialId = credentialId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public String getCredentialId() {
		return credentialId;
	}
}
