package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session type 9: a dashboard session started by a login through an external SAML identity provider.
 */
public class Type9Session extends BaseSession {

	/** The name of the SAML identity provider the user logged in through. */
	private String idpName;

	/** The LDAP directory (its id) that holds the user's details, or null. */
	private Long directoryRef;

	public Type9Session(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
	}

	@Override
	public int getSessionType() {
		return 9;
	}

	@Override
	protected String getSessionIdName() {
		return "secsign-server-session-id";
	}

	public String getIdpName() {
		return idpName;
	}

	public void setIdpName(String idpName) {
		this.idpName = idpName;
	}

	public Long getDirectoryRef() {
		return directoryRef;
	}

	public void setDirectoryRef(Long directoryRef) {
		this.directoryRef = directoryRef;
	}
}
