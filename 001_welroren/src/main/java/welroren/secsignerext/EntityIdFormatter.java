package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session type 23: a login of a SAML service provider at the server as SAML identity provider.
 */
public class EntityIdFormatter extends BaseSession {

	public EntityIdFormatter(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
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
