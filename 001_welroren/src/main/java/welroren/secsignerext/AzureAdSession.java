package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session type 7: a dashboard session started by a login through Azure AD.
 */
public class AzureAdSession extends BaseSession {

	/** The Graph client of the login's tokens, for later directory lookups. */
	private AzureAdUserSearch userSearch;

	/** The OAuth client of the login's tokens, when the provider is no Azure AD. */
	private OAuthClient oAuthClient;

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
}
