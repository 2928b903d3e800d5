package welroren.secsignerext;

import java.net.InetAddress;

import welroren.mobile.bo.OidcIdentityProv;

/**
 * Session type 7: a dashboard session started by a login through Azure AD.
 */
public class AzureAdSession extends BaseSession {

	/** The Graph client of the login's tokens, for later directory lookups. */
	private AzureAdUserSearch userSearch;

	/** The OAuth client of the login's tokens, when the provider is no Azure AD. */
	private OAuthClient oAuthClient;

	/** The OpenID Connect provider the user logged in through. */
	private OidcIdentityProv identityProvider;

	/** The user's name at the identity provider. */
	private String externalUser;

	public AzureAdSession(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
	}

	@Override
	public int getSessionType() {
		return 7;
	}

	@Override
	protected String getSessionIdName() {
		return "secsign-server-session-id";
	}

	public AzureAdUserSearch getUserSearch() {
		return userSearch;
	}

	public void setUserSearch(AzureAdUserSearch userSearch) {
		this.userSearch = userSearch;
	}

	public OAuthClient getOAuthClient() {
		return oAuthClient;
	}

	public void setOAuthClient(OAuthClient oAuthClient) {
		this.oAuthClient = oAuthClient;
	}

	public OidcIdentityProv getIdentityProvider() {
		return identityProvider;
	}

	public void setIdentityProvider(OidcIdentityProv identityProvider) {
		this.identityProvider = identityProvider;
	}

	public String getExternalUser() {
		return externalUser;
	}

	public void setExternalUser(String externalUser) {
		this.externalUser = externalUser;
	}
}
