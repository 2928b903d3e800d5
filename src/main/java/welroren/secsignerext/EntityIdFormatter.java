package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session type 23: a login of a SAML service provider at the server as SAML identity provider.
 */
public class EntityIdFormatter extends BaseSession {

	public EntityIdFormatter(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
	}

	/** The SAML log-in request of the service provider that this session answers. */
	private SamlLoginRequest samlLoginRequest;

	/** Starts the log-in of the service provider's request on this session. */
	public void startSamlLogin(SamlLoginRequest request) {
		samlLoginRequest = request;
		Logger.debug("SAML log-in started on session " + getSessionId() + ".");
	}

	/** The SAML log-in request of the service provider, or null before the log-in started. */
	public SamlLoginRequest getSamlLoginRequest() {
		return samlLoginRequest;
	}

	@Override
	public int getSessionType() {
		return 23;
	}

	@Override
	protected String getSessionIdName() {
		return "secsign-saml-session-id";
	}
}
