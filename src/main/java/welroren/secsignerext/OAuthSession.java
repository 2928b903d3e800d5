package welroren.secsignerext;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.OidcClient;

/**
 * The authorization of an OIDC client to act for a subject, as issued by the server's OpenID
 * provider: the client, the login's values and the authorization code it is redeemed with.
 */
public class OAuthSession {

	private final String subject;
	private final String externalGuid;
	private final String nonce;
	private final String codeChallenge;
	private final String sessionState;
	private final OidcClient client;
	private final Boolean verified;
	private final Long ldapConfigId;
	private final Date authTime = new Date();
	private ExpiringToken authorizationCode;

	/**
	 * @param verified whether the login is trusted (stay logged in), null if unknown
	 * @param ldapConfigId the LDAP directory the subject logged in through, or null
	 */
	public OAuthSession(String subject, String externalGuid, @Nullable String nonce, @Nullable String codeChallenge,
			@Nullable String sessionState, OidcClient client, @Nullable Boolean verified, @Nullable Long ldapConfigId) {
		this.subject = subject;
		this.externalGuid = externalGuid;
		this.nonce = nonce;
		this.codeChallenge = codeChallenge;
		this.sessionState = sessionState;
		this.client = client;
		this.verified = verified;
		this.ldapConfigId = ldapConfigId;
	}

	public String getSubject() {
		return subject;
	}

	public String getNonce() {
		return nonce;
	}

	public String getCodeChallenge() {
		return codeChallenge;
	}

	public String getSessionState() {
		return sessionState;
	}

	public OidcClient getClient() {
		return client;
	}

	public Boolean getVerified() {
		return verified;
	}

	public Long getLdapConfigId() {
		return ldapConfigId;
	}

	/** The time the subject was authenticated: the creation of this session. */
	public Date getAuthTime() {
		return authTime;
	}

	public ExpiringToken getAuthorizationCode() {
		return authorizationCode;
	}

	public void setAuthorizationCode(ExpiringToken authorizationCode) {
		this.authorizationCode = authorizationCode;
	}
}
